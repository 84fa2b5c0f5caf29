package gg.melravel.lectern.effects.impl.horror.analog;

import gg.melravel.lectern.client.shader.ManagedPostEffect;
import gg.melravel.lectern.effects.Effect;
import gg.melravel.lectern.events.Subscribe;
import gg.melravel.lectern.events.impl.NetworkEvent;
import gg.melravel.lectern.events.impl.Render3DEvent;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Blurs the world along the camera's motion through the {@code motion_blur} post pass, which
 * reprojects each pixel with the previous frame's matrices.
 *
 * <p>Wire format (the event id is this effect's name):<br>
 * {@code START strength} — float<br>
 * {@code STOP}
 */
public class MotionBlur extends Effect {
    private static final Identifier POST_EFFECT_ID = Identifier.fromNamespaceAndPath("lectern", "motion_blur");

    private final ManagedPostEffect postEffect;
    private float strength;

    private final Matrix4f viewInverse = new Matrix4f();
    private final Matrix4f projectionInverse = new Matrix4f();
    private final Vector3f cameraPos = new Vector3f();
    /** The previous frame's view, projection and camera position, as used this frame. */
    private final Matrix4f prevView = new Matrix4f();
    private final Matrix4f prevProjection = new Matrix4f();
    private final Vector3f prevCameraPos = new Vector3f();
    /**
     * Saved at the end of each frame. The world render ends before the frame's post passes run,
     * so they are copied into the prev fields only when the next frame starts.
     */
    private final Matrix4f savedView = new Matrix4f();
    private final Matrix4f savedProjection = new Matrix4f();
    private final Vector3f savedCameraPos = new Vector3f();
    private boolean saved;

    public MotionBlur() {
        super("motion_blur");
        this.postEffect = new ManagedPostEffect(POST_EFFECT_ID);
    }

    @Subscribe
    public void onNetworkEvent(NetworkEvent event) {
        if (!getName().equals(event.getEventId())) return;
        FriendlyByteBuf b = event.getData();
        switch (b.readUtf()) {
            case "START" -> {
                strength = b.readFloat();
                setActive(true);
            }
            case "STOP" -> reset();
            default -> {}
        }
    }

    /** This frame's matrices; the camera position comes wrapped so it keeps float precision. */
    public void setFrameMatrices(Matrix4f view, Matrix4f projection, Vector3f cameraPos) {
        this.viewInverse.set(view).invert();
        this.projectionInverse.set(projection).invert();
        this.cameraPos.set(cameraPos);
        // The first frame has no previous one and blurs nothing.
        if (!saved) savePreviousMatrices(view, projection, cameraPos);
        prevView.set(savedView);
        prevProjection.set(savedProjection);
        prevCameraPos.set(savedCameraPos);
    }

    public void savePreviousMatrices(Matrix4f view, Matrix4f projection, Vector3f cameraPos) {
        savedView.set(view);
        savedProjection.set(projection);
        savedCameraPos.set(cameraPos);
        saved = true;
    }

    @Subscribe
    public void onRender3D(Render3DEvent event) {
        if (!isActive()) return;
        postEffect.findUniform("ProjInverse").set(projectionInverse);
        postEffect.findUniform("ViewInverse").set(viewInverse);
        postEffect.findUniform("CameraPos").set(cameraPos.x, cameraPos.y, cameraPos.z);
        postEffect.findUniform("PrevProj").set(prevProjection);
        postEffect.findUniform("PrevView").set(prevView);
        postEffect.findUniform("CameraMotion").set(cameraPos.x - prevCameraPos.x,
                cameraPos.y - prevCameraPos.y, cameraPos.z - prevCameraPos.z);
        postEffect.findUniform("Strength").set(strength);
        postEffect.render(event.getTickDelta());
    }

    @Override
    public void reset() {
        // A restart must not blur from the frame that was current when it stopped.
        saved = false;
        super.reset();
    }
}
