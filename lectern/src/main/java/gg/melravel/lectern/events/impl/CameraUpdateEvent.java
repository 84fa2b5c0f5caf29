package gg.melravel.lectern.events.impl;

import net.minecraft.client.Camera;

/** Posted after the camera is set up each frame, so listeners can overwrite its rotation. */
public class CameraUpdateEvent {
    private final Camera camera;

    public CameraUpdateEvent(Camera camera) {
        this.camera = camera;
    }

    public Camera getCamera() {
        return camera;
    }
}
