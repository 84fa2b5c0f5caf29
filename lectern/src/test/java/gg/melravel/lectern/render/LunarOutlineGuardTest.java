/*
 * Swaps Minecraft's levelRenderer by reflection for a subclass that carries the two outline
 * fields, then renders frames and checks what happens to them. An outline render state set without
 * transforms is cleared to null. A state set together with its transforms keeps both objects as
 * they were. The nested class's private fields can be written directly from the enclosing test.
 */
package gg.melravel.lectern.render;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;

import org.junit.jupiter.api.Test;

import standin.launch.Host;
import standin.server.PluginServer;

class LunarOutlineGuardTest {

    /** Stands in for Lunar Client's level renderer, which carries the block outline on two fields. */
    static class LunarLevelRenderer extends LevelRenderer {
        private Object lunar$blockOutlineRenderState;
        private Object lunar$blockOutlineTransforms;
    }

    @Test
    void outlineStateWithoutTransformsIsClearedBeforeTheFrame() throws ReflectiveOperationException {
        Host host = Host.start();
        assertTrue(host.handshake(new PluginServer(line -> {})));
        LunarLevelRenderer lunar = new LunarLevelRenderer();
        // getField finds only public fields, and setAccessible lets the write go through even if
        // the field is final.
        Field field = Minecraft.class.getField("levelRenderer");
        field.setAccessible(true);
        field.set(Minecraft.getInstance(), lunar);

        lunar.lunar$blockOutlineRenderState = new Object();
        host.frame();
        assertNull(lunar.lunar$blockOutlineRenderState);

        Object state = new Object();
        Object transforms = new Object();
        lunar.lunar$blockOutlineRenderState = state;
        lunar.lunar$blockOutlineTransforms = transforms;
        host.frame();
        // assertSame rather than assertEquals, because the frame must leave these very objects in
        // place and not replace them with equal ones.
        assertSame(state, lunar.lunar$blockOutlineRenderState);
        assertSame(transforms, lunar.lunar$blockOutlineTransforms);
    }
}
