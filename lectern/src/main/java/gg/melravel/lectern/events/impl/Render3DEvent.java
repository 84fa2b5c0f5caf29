/*
 * Hands world-drawing listeners the frame's partial tick, the camera and a pose stack that
 * Render3DMixin fills with only the inverted camera rotation.
 */
package gg.melravel.lectern.events.impl;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;

/** Posted once the world is drawn each frame. */
public class Render3DEvent {
    private final float tickDelta;
    private final Camera camera;
    /**
     * Has no translation, so positions pushed through it must already be relative to the camera.
     */
    private final PoseStack matrices;

    public Render3DEvent(float tickDelta, Camera camera, PoseStack matrices) {
        this.tickDelta = tickDelta;
        this.camera = camera;
        this.matrices = matrices;
    }

    public float getTickDelta() {
        return tickDelta;
    }

    public Camera getCamera() {
        return camera;
    }

    public PoseStack getMatrices() {
        return matrices;
    }
}
