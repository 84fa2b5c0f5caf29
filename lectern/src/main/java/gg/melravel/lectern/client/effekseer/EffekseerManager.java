/*
 * Wraps Effekseer's SWIG manager core, forwarding each call to it. EffekSystem creates it and
 * calls initialize. EffekDefinition.play starts emitters through play. The frame methods forward
 * BeginUpdate, the camera and projection setters, Update, both draw passes and EndUpdate.
 */
package gg.melravel.lectern.client.effekseer;

import Effekseer.swig.EffekseerEffectCore;
import Effekseer.swig.EffekseerManagerCore;

/** The Effekseer manager: one frame's camera, update and draw, and the emitters it plays. */
public final class EffekseerManager {
    private final EffekseerManagerCore impl = new EffekseerManagerCore();

    boolean initialize(int maxSprites) {
        // A false result makes EffekSystem log the failure and keep no manager.
        return impl.Initialize(maxSprites);
    }

    public EffekseerManagerCore getImpl() {
        return impl;
    }

    /** Plays {@code effect}; the no-op emitter when the runtime refuses (handle -1). */
    ParticleEmitter play(EffekseerEffectCore effect) {
        int handle = impl.Play(effect);
        // A negative handle gives the shared NOOP emitter, which EffekDefinition does not add to
        // its list.
        return handle < 0 ? ParticleEmitter.NOOP : new ParticleEmitter(handle, this);
    }

    public void startUpdate() {
        impl.BeginUpdate();
    }

    public void setViewport(int width, int height) {
        impl.SetViewProjectionMatrixWithSimpleWindow(width, height);
    }

    /** {@code m}: 16 floats, row-major. */
    public void setCameraMatrix(float[] m) {
        // Passes the 16 values in array order; an array shorter than 16 throws
        // ArrayIndexOutOfBoundsException.
        impl.SetCameraMatrix(m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7],
                m[8], m[9], m[10], m[11], m[12], m[13], m[14], m[15]);
    }

    /** {@code m}: 16 floats, row-major. */
    public void setProjectionMatrix(float[] m) {
        impl.SetProjectionMatrix(m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7],
                m[8], m[9], m[10], m[11], m[12], m[13], m[14], m[15]);
    }

    public void setCameraParameter(float frontX, float frontY, float frontZ, float posX, float posY, float posZ) {
        impl.SetCameraParameter(frontX, frontY, frontZ, posX, posY, posZ);
    }

    public void update(float deltaFrames) {
        impl.Update(deltaFrames);
    }

    public void draw() {
        // Each call draws both the back and the front pass, back first.
        impl.DrawBack();
        impl.DrawFront();
    }

    public void endUpdate() {
        impl.EndUpdate();
    }
}
