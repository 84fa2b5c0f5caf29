/*
 * Toggles a light cone centred on the camera on START and STOP packets and, while active, draws
 * the flashlight post pass. setFrameMatrices stores the frame's inverted view and projection and
 * the camera position, and onRender3D uploads those as uniforms before rendering. setFrameMatrices
 * should therefore run earlier in each frame, or the pass uses the previous frame's values.
 */
package gg.melravel.lectern.effects.impl.horror.analog;

import gg.melravel.lectern.client.shader.ManagedPostEffect;
import gg.melravel.lectern.effects.Effect;
import gg.melravel.lectern.events.Subscribe;
import gg.melravel.lectern.events.impl.NetworkEvent;
import gg.melravel.lectern.events.impl.Render3DEvent;

import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A light cone from the camera, drawn through the {@code flashlight} post pass.
 *
 * <p>Wire format (the event id is this effect's name):<br>
 * {@code START}<br>
 * {@code STOP}
 */
public class Flashlight extends Effect {
    private static final Identifier POST_EFFECT_ID = Identifier.fromNamespaceAndPath("lectern", "flashlight");

    private final ManagedPostEffect postEffect;
    /**
     * Until setFrameMatrices first runs, these hold JOML's identity matrices and a zero position.
     */
    private final Matrix4f viewInverse = new Matrix4f();
    private final Matrix4f projectionInverse = new Matrix4f();
    private final Vector3f cameraPos = new Vector3f();

    public Flashlight() {
        super("flashlight");
        this.postEffect = new ManagedPostEffect(POST_EFFECT_ID);
    }

    @Subscribe
    public void onNetworkEvent(NetworkEvent event) {
        // Packets for other effects return before the buffer is read, so their data stays
        // unconsumed.
        if (!getName().equals(event.getEventId())) return;
        switch (event.getData().readUtf()) {
            case "START" -> setActive(true);
            case "STOP" -> setActive(false);
            default -> {}
        }
    }

    public void setFrameMatrices(Matrix4f view, Matrix4f projection, Vector3f cameraPos) {
        // Copying into the reused field before inverting leaves the caller's matrix unchanged.
        this.viewInverse.set(view).invert();
        this.projectionInverse.set(projection).invert();
        this.cameraPos.set(cameraPos);
    }

    @Subscribe
    public void onRender3D(Render3DEvent event) {
        if (!isActive()) return;
        postEffect.findUniform("ProjInverse").set(projectionInverse);
        postEffect.findUniform("ViewInverse").set(viewInverse);
        postEffect.findUniform("CameraPos").set(cameraPos.x, cameraPos.y, cameraPos.z);
        postEffect.render(event.getTickDelta());
    }
}
