/*
 * Checks that ManagedPostEffect draws nothing for an unknown effect, draws one pass carrying a set
 * uniform, and stops drawing once an undeclared uniform is set, all without throwing.
 */
package gg.melravel.lectern.client.shader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

import standin.DrawLog;

class ManagedPostEffectTest {

    @Test
    void aMissingEffectOrAnUndeclaredUniformDisablesTheEffectWithoutFailingTheFrame() {
        new ManagedPostEffect(Identifier.fromNamespaceAndPath("lectern", "missing")).render(0);
        assertEquals(0, DrawLog.lines().size());

        ManagedPostEffect flashlight = new ManagedPostEffect(Identifier.fromNamespaceAndPath("lectern", "flashlight"));
        flashlight.findUniform("CameraPos").set(1, 2, 3);
        flashlight.render(0);
        assertEquals(1, DrawLog.lines().size());
        assertTrue(DrawLog.lines().get(0).contains(" CameraPos=[1,2,3]"), DrawLog.lines().get(0));

        // After Nope the next two renders add nothing, so the log still holds the one earlier
        // line.
        flashlight.findUniform("Nope").set(1f);
        flashlight.render(0);
        flashlight.render(0);
        assertEquals(1, DrawLog.lines().size());
    }
}
