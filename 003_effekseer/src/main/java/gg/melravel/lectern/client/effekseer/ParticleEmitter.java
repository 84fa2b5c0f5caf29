package gg.melravel.lectern.client.effekseer;

import Effekseer.swig.EffekseerManagerCore;

import org.jetbrains.annotations.Nullable;

/**
 * One playing instance of an effect. Cheap to hold; the actual emission state
 * lives inside the Effekseer manager, keyed by {@link #handle}.
 */
public class ParticleEmitter {
	/**
	 * Returned when the native manager is unavailable, so callers never need a
	 * {@code null} check.
	 */
	public static final ParticleEmitter NOOP = new ParticleEmitter(-1, null) { };

	/**
	 * -1 for NOOP.
	 */
	public final int handle;

	@Nullable
	private final EffekseerManager manager;
	private float speed = 1;
	// Playhead in frames, advanced by internalUpdateProgress at the current speed.
	private float frame = 0;
	/**
	 * Starts as manager != null and is only ever cleared, so when it is true core() can be called;
	 * every public call checks it first.
	 */
	private boolean isValid;

	protected ParticleEmitter(int handle, @Nullable EffekseerManager manager) {
		this.handle = handle;
		this.manager = manager;
		isValid = manager != null;

		if (isValid) {
			core().SetShown(handle, true);
			core().SetPaused(handle, false);
		}
	}

	private EffekseerManagerCore core() {
		// Checked only with assertions enabled; callers rely on isValid instead.
		assert manager != null;
		return manager.getImpl();
	}

	/**
	 * Pauses the instance until {@link #resume()} is called.
	 */
	public void pause() {
		if (isValid)
			core().SetPaused(handle, true);
	}

	/**
	 * Resumes the instance from where it was {@link #pause()}d.
	 */
	public void resume() {
		if (isValid)
			core().SetPaused(handle, false);
	}

	/**
	 * Shows or hides the instance without pausing it.
	 */
	public void setVisibility(boolean visible) {
		if (isValid)
			core().SetShown(handle, visible);
	}

	public void stop() {
		if (isValid) {
			// Cleared before Stop, so a second stop call does nothing.
			isValid = false;
			core().Stop(handle);
		}
	}

	public boolean exists() {
		// After stop this is false without asking the manager.
		return isValid && core().Exists(handle);
	}

	public void setPosition(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		toX = x;
		toY = y;
		toZ = z;
		// Any glide in progress is cancelled; fields update even for an invalid emitter.
		glideLength = 0;
		placed = true;
		if (isValid)
			core().SetEffectPosition(handle, x, y, z);
	}

	/**
	 * Move the emitter to {@code (x, y, z)} without teleporting.
	 *
	 * <p>The position is interpolated each frame by {@link #updateGlide()}:
	 *
	 * <ul>
	 *   <li>The first placement is a teleport.</li>
	 *   <li>A movement over 48 blocks is a teleport.</li>
	 *   <li>The glide lasts as long as the time since the last move, clamped
	 *       between 16ms and 300ms.</li>
	 * </ul>
	 *
	 * <p>The cost of gliding is that the emitter lags the target by up to that
	 * time, which is why it is a separate call rather than the default.
	 */
	public void glideTo(float x, float y, float z) {
		long now = System.nanoTime();
		float dx = x - this.x, dy = y - this.y, dz = z - this.z;

		// Squared distances avoid a square root: 48 blocks compares against 2304. lastMove is
		// updated even on a snap.
		if (!placed || lastMove == 0 || (dx * dx + dy * dy + dz * dz) > SNAP_DISTANCE * SNAP_DISTANCE) {
			lastMove = now;
			setPosition(x, y, z);
			return;
		}

		// The glide starts from the current position, so retargeting in the middle of a glide
		// continues from wherever the emitter is.
		fromX = this.x;
		fromY = this.y;
		fromZ = this.z;
		toX = x;
		toY = y;
		toZ = z;
		glideStart = now;
		// At least about a frame, so a move after an idle stretch is not instantaneous.
		glideLength = Math.max(16_000_000, Math.min(MAX_GLIDE, now - lastMove));
		lastMove = now;
	}

	/**
	 * Advance an active glide to this frame's position. Called each frame by
	 * {@link EffekRenderer} before the manager updates.
	 */
	void updateGlide() {
		if (glideLength <= 0) return;
		if (!isValid) return;

		// Clamped so the last step lands exactly on the target, after which the glide ends.
		float t = Math.min(1, (System.nanoTime() - glideStart) / (float) glideLength);
		x = fromX + (toX - fromX) * t;
		y = fromY + (toY - fromY) * t;
		z = fromZ + (toZ - fromZ) * t;
		core().SetEffectPosition(handle, x, y, z);

		if (t >= 1) glideLength = 0;
	}

	public void setRotation(float x, float y, float z) {
		if (isValid) core().SetEffectRotation(handle, x, y, z);
	}

	public void setScale(float x, float y, float z) {
		if (isValid) core().SetEffectScale(handle, x, y, z);
	}

	public void setProgress(float frame) {
		if (isValid) {
			this.frame = frame;
			core().UpdateHandleToMoveToFrame(handle, frame);
		}
	}

	public void setDynamicInput(int index, float value) {
		if (isValid) core().SetDynamicInput(handle, index, value);
	}

	public float getDynamicInput(int index) {
		return isValid ? core().GetDynamicInput(handle, index) : 0;
	}

	public void sendTrigger(int index) {
		if (isValid) core().SendTrigger(handle, index);
	}

	/**
	 * The factor this instance's playback rate is multiplied by when
	 * {@link #internalUpdateProgress(float)} advances it each frame.
	 */
	public float getSpeed() {
		return speed;
	}

	/**
	 * Sets the factor this instance's playback rate is multiplied by when
	 * {@link #internalUpdateProgress(float)} advances it each frame.
	 */
	public void setSpeed(float speed) {
		this.speed = speed;
	}

	/**
	 * Advance this instance's playhead by {@code deltaFrames} frames, scaled by
	 * {@link #speed}.
	 */
	void internalUpdateProgress(float deltaFrames) {
		// At speed 0.5, three frames of delta add 1.5. The count also grows at speed 1, so a later
		// speed change continues from here.
		frame += deltaFrames * speed;
		// Only move the native playhead when playing at other than normal speed.
		if (Math.abs(speed - 1f) > 1e-6)
			setProgress(frame);
	}

	private float x, y, z;
	private float fromX, fromY, fromZ;
	private float toX, toY, toZ;
	/**
	 * glideLength 0 means no glide is active; both values are in nanoseconds.
	 */
	private long glideStart, glideLength;
	private long lastMove;
	private boolean placed;

	private static final long MAX_GLIDE = 300_000_000;
	private static final float SNAP_DISTANCE = 48;
}
