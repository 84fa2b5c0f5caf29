package gg.melravel.lectern.client.effekseer;

import Effekseer.swig.EffekseerManagerCore;

import org.jetbrains.annotations.Nullable;

/**
 * Handle to a single Effekseer effect instance.
 */
public
class ParticleEmitter
{
	/**
	 * Handle -1 with no manager, so isValid is false and every call is a no-op.
	 */
	public static final ParticleEmitter NOOP = new ParticleEmitter(-1, null) {};

	public final int handle;
	private final @Nullable EffekseerManager manager;
	private float speed = 1;
	private float frame = 0;
	private boolean isValid;
	/** What the emitter wants; the renderer may force it off when culled. */
	private boolean wanted = true;
	/**
	 * The culling result. The native shown flag is always wanted && shown.
	 */
	private boolean shown = true;
	/** Largest particle-scale component; scales the culling bounds volume. */
	private float scale = 1;
	/** Tracked position, last received or mid-glide; used for culling. */
	private float x, y, z;
	// Client-side position glide (see glideTo): positions are interpolated
	// and the handle is placed once per frame in updateGlide.
	private float fromX, fromY, fromZ, toX, toY, toZ;
	private long glideStart, glideLength, lastMove;
	private boolean placed;
	/** Upper bound on a glide's length, in nanoseconds. */
	private static final long MAX_GLIDE = 300_000_000L;
	/** A jump this large is a relocation, not a track -- snap instead of glide. */
	private static final float SNAP_DISTANCE = 48f;

	protected
	ParticleEmitter(int handle, @Nullable EffekseerManager manager)
	{
		this.handle = handle;
		this.manager = manager;
		this.isValid = manager != null;
		if (this.isValid)
		{
			// A new instance starts visible and running.
			core().SetShown(handle, true);
			core().SetPaused(handle, false);
		}
	}

	private EffekseerManagerCore core()
	{
		assert this.manager != null;
		return this.manager.getImpl();
	}

	/**
	 * Pauses the effect.
	 */
	public
	void pause()
	{
		if (this.isValid) core().SetPaused(this.handle, true);
	}

	/**
	 * Allows an emitter to be resumed after pause.
	 */
	public
	void resume()
	{
		if (this.isValid) core().SetPaused(this.handle, false);
	}

	/**
	 * Sets whether this emitter should be visible; the renderer may still hide it when culled.
	 *
	 * @param visible This emitter should be visible to the user.
	 */
	public
	void setVisibility(boolean visible)
	{
		this.wanted = visible;
		if (this.isValid) core().SetShown(this.handle, this.wanted && this.shown);
	}

	/**
	 * Shows or hides the effect for this frame by horizontal distance and the
	 * frustum planes, and returns whether it ends up visible.
	 */
	boolean cull(double camX, double camY, double camZ, float[] planes, float limit, EffekBounds bounds)
	{
		if (!this.isValid) return false;
		// Before the first position is set there is nothing to test, so the caller's wish stands.
		if (!this.placed) return this.wanted;
		double dx = this.x - camX;
		double dz = this.z - camZ;
		// Example: limit 96, reach 20, scale 2 give 136.
		double sight = limit + bounds.reach() * this.scale;
		// Horizontal distance only, compared squared.
		boolean near = dx * dx + dz * dz <= sight * sight;
		boolean inView = true;
		if (near && !bounds.always())
		{
			// Sphere against the four side planes.
			float radius = bounds.radius() * this.scale;
			float px = (float) dx;
			// Camera-relative. The volume centre is shifted by centerY times scale.
			float py = (float) (this.y + bounds.centerY() * this.scale - camY);
			float pz = (float) dz;
			// Four planes of 4 floats each in 16 entries. A signed distance of at least -radius
			// keeps a partly visible sphere.
			for (int i = 0; i < 16 && inView; i += 4)
			{
				inView = planes[i] * px + planes[i + 1] * py + planes[i + 2] * pz + planes[i + 3] >= -radius;
			}
		}
		boolean show = near && inView;
		// The native call happens only when the result changes.
		if (show != this.shown)
		{
			this.shown = show;
			core().SetShown(this.handle, this.wanted && this.shown);
		}
		return this.wanted && this.shown;
	}

	/**
	 * Stops the effect and invalidates this emitter.
	 */
	public
	void stop()
	{
		if (this.isValid)
		{
			// Cleared first, so later calls, and another stop, do nothing.
			this.isValid = false;
			core().Stop(this.handle);
		}
	}

	/**
	 * @return true if this instance still represents a real underlying Effekseer effect.
	 */
	public
	boolean exists()
	{
		return this.isValid && core().Exists(this.handle);
	}

	/**
	 * Sets the position that this emitter should tie itself to.
	 */
	public
	void setPosition(float x, float y, float z)
	{
		// Authoritative placements (spawns, snaps) cancel any in-flight glide.
		this.x = x; this.y = y; this.z = z;
		this.toX = x; this.toY = y; this.toZ = z;
		// A zero length ends any glide, so updateGlide stops moving the handle.
		this.glideLength = 0L;
		this.placed = true;
		if (this.isValid) core().SetEffectPosition(this.handle, x, y, z);
	}

	/**
	 * Streamed move: glide to the target over the measured interval between the
	 * last two commands. Jumps too large to be a track snap instead.
	 */
	public
	void glideTo(float x, float y, float z)
	{
		long now = System.nanoTime();
		float ddx = x - this.x, ddy = y - this.y, ddz = z - this.z;
		// Snaps on the first placement, on the first streamed move, or on a jump over 48 units
		// (2304 squared).
		if (!this.placed || this.lastMove == 0L || ddx * ddx + ddy * ddy + ddz * ddz > SNAP_DISTANCE * SNAP_DISTANCE)
		{
			this.lastMove = now;
			this.setPosition(x, y, z);
			return;
		}
		this.fromX = this.x; this.fromY = this.y; this.fromZ = this.z;
		this.toX = x; this.toY = y; this.toZ = z;
		this.glideStart = now;
		// The glide lasts as long as the gap since the previous move, clamped to 16–300 ms. Moves
		// 50 ms apart give a 50 ms glide.
		this.glideLength = Math.max(16_000_000L, Math.min(MAX_GLIDE, now - this.lastMove));
		this.lastMove = now;
	}

	/** Advances an in-flight glide; one handle placement per frame. */
	void updateGlide()
	{
		if (this.glideLength <= 0L || !this.isValid) return;
		// Capped at 1, so a late frame lands exactly on the target.
		float t = Math.min(1f, (float) (System.nanoTime() - this.glideStart) / this.glideLength);
		this.x = this.fromX + (this.toX - this.fromX) * t;
		this.y = this.fromY + (this.toY - this.fromY) * t;
		this.z = this.fromZ + (this.toZ - this.fromZ) * t;
		core().SetEffectPosition(this.handle, this.x, this.y, this.z);
		if (t >= 1f) this.glideLength = 0L;
	}

	/**
	 * Sets the rotation in X, Y, Z euler angles.
	 */
	public
	void setRotation(float x, float y, float z)
	{
		if (this.isValid) core().SetEffectRotation(this.handle, x, y, z);
	}

	/**
	 * Sets the scale for the emitter.
	 */
	public
	void setScale(float x, float y, float z)
	{
		// Culling uses the largest magnitude: (1, -3, 2) gives 3.
		this.scale = Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z)));
		if (this.isValid) core().SetEffectScale(this.handle, x, y, z);
	}

	/**
	 * Moves the emitter to the given frame of its lifespan.
	 */
	public
	void setProgress(float frame)
	{
		if (this.isValid)
		{
			// The frame is stored only while valid.
			this.frame = frame;
			core().UpdateHandleToMoveToFrame(this.handle, frame);
		}
	}


	public
	void setDynamicInput(int index, float value)
	{
		if (this.isValid) core().SetDynamicInput(this.handle, index, value);
	}

	public
	float getDynamicInput(int index)
	{
		return this.isValid
			? core().GetDynamicInput(this.handle, index)
			: 0f;
	}

	public
	void sendTrigger(int index)
	{
		if (this.isValid) core().SendTrigger(this.handle, index);
	}

	public
	float getSpeed()
	{
		return this.speed;
	}

	public
	void setSpeed(float speed)
	{
		this.speed = speed;
	}

	void internalUpdateProgress(float deltaFrames)
	{
		this.frame += deltaFrames * this.speed;
		// At speed 1 the effect plays on its own. Any other speed seeks to the accumulated frame
		// each update.
		if (Math.abs(this.speed - 1) > 1e-6)
		{
			setProgress(this.frame);
		}
	}
}
