package gg.melravel.lectern.effects.impl.bending;

import gg.melravel.lectern.utils.LecternRenderLayers;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Single-quad particle with everything a bending shape needs that Minecraft's
 * stock particles lack: velocity-, camera- or ground-aligned facing,
 * per-particle size / colour / alpha easing, fade-in, free spin, optional
 * emissive rendering, and collision control.
 *
 * <h3>Two steering modes</h3>
 * <ul>
 *   <li><b>Carried</b> — {@link #carry} steered by a {@link WindField}: each
 *       tick the velocity is pulled a fraction of the way toward the local
 *       wind, sampled relative to the carrying emitter; {@code grip} sets how
 *       readily it follows.</li>
 *   <li><b>Ballistic</b> — no carrier: inertia with drag plus
 *       {@link #gravity}.</li>
 * </ul>
 *
 * Physics and collision are off by default; {@link #collide} opts a particle in.
 */
public class BendingParticle extends SingleQuadParticle {

    /** How a particle is oriented in world space. */
    public enum Facing {
        /** Billboarded to the camera (default). */
        CAMERA,
        /** Aligned to the travel direction — streaks read as motion. */
        VELOCITY,
        /** Lying in the ground plane instead of tilting toward the camera. */
        FLAT
    }

    /** Fixed rotation that lays the quad flat. */
    private static final Quaternionf FLAT_ROTATION = new Quaternionf(0.0f, -0.7071f, 0.7071f, 0.0f);

    /** Fixed facing for {@link Facing#FLAT}, used in place of the engine's
     *  camera billboard. */
    private static final FacingCameraMode FLAT_MODE =
        (out, camera, partial) -> out.set(FLAT_ROTATION);


    private float sizeFrom = 0.25f;
    private float sizeTo = 0.25f;
    private float r0 = 1.0f, g0 = 1.0f, b0 = 1.0f;
    private float r1 = 1.0f, g1 = 1.0f, b1 = 1.0f;
    private float alphaFrom = 1.0f;
    private float alphaTo = 0.0f;
    private int fadeIn;
    private float spin;
    private boolean emissive;
    private Facing facing = Facing.CAMERA;
    private final Vector3f scratch = new Vector3f();
    private BendEmitter carrier;
    private WindField carrierFlow;
    private float carrierGrip;

    public BendingParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z, sprite);
        // Velocity starts at zero. The provider sets the launch velocity right after construction.
        this.xd = this.yd = this.zd = 0.0;
        this.gravity = 0.0f;
        this.friction = 0.96f;
        this.hasPhysics = false;
        // Defaults to 20 ticks (one second) until life() is called.
        this.lifetime = 20;
        this.quadSize = sizeFrom;
    }

    /** Launch velocity, per-tick blocks. */
    public BendingParticle velocity(double x, double y, double z) {
        this.xd = x;
        this.yd = y;
        this.zd = z;
        return this;
    }

    /** Lifetime in client ticks. */
    public BendingParticle life(int ticks) {
        // At least 1, so the age / lifetime ratio in tick never divides by zero.
        this.lifetime = Math.max(1, ticks);
        return this;
    }

    /** Size easing from {@code from} to {@code to}. */
    public BendingParticle size(float from, float to) {
        this.sizeFrom = from;
        this.sizeTo = to;
        this.quadSize = from;
        return this;
    }

    /** Multiply the current easing by {@code factor} — for scale jitter
     *  applied after birth size was set. */
    public BendingParticle grow(float factor) {
        // Scales the stored pair, so call it after size(). Calling it before gets overwritten.
        return size(sizeFrom * factor, sizeTo * factor);
    }

    /** Constant colour. */
    public BendingParticle color(int rgb) {
        return color(rgb, rgb);
    }

    /** Colour easing from {@code from} to {@code to} over the lifetime. */
    public BendingParticle color(int from, int to) {
        r0 = ((from >> 16) & 0xFF) / 255f;
        g0 = ((from >> 8) & 0xFF) / 255f;
        b0 = (from & 0xFF) / 255f;
        r1 = ((to >> 16) & 0xFF) / 255f;
        g1 = ((to >> 8) & 0xFF) / 255f;
        b1 = (to & 0xFF) / 255f;
        // Only the start colour applies now. tick eases toward the end colour.
        setColor(r0, g0, b0);
        return this;
    }

    /** Transparency easing from {@code from} to {@code to}. */
    public BendingParticle alpha(float from, float to) {
        alphaFrom = from;
        alphaTo = to;
        // fadeIn() and alpha() may be called in either order: with a fade-in set, the visible
        // alpha stays 0 until tick recomputes it.
        alpha = fadeIn > 0 ? 0.0f : from;
        return this;
    }

    /** Fades in from invisible over the first {@code ticks} — keeps newborns
     *  from popping in at full opacity. */
    public BendingParticle fadeIn(int ticks) {
        fadeIn = ticks;
        if (ticks > 0) {
            alpha = 0.0f;
        }
        return this;
    }

    /** Downward acceleration applied by the engine every tick. */
    public BendingParticle gravity(float gravity) {
        this.gravity = gravity;
        return this;
    }

    /** Velocity retained per tick (1 = inertia, no drag). */
    public BendingParticle drag(float keep) {
        this.friction = keep;
        return this;
    }

    /** Rotates the sprite in-plane at {@code radiansPerTick}, from a random
     *  starting angle. */
    public BendingParticle spin(float radiansPerTick) {
        this.spin = radiansPerTick;
        // roll and oRoll are both set, so the first frame does not interpolate from angle zero.
        this.roll = this.oRoll = random.nextFloat() * (float) (Math.PI * 2.0);
        return this;
    }

    /** Renders at full light — glows in the dark. */
    public BendingParticle emissive() {
        this.emissive = true;
        return this;
    }

    /** Collides with blocks (the engine's movement collision). */
    public BendingParticle collide() {
        this.hasPhysics = true;
        return this;
    }

    /**
     * Puts the particle under {@link WindField} steering instead of inertia.
     *
     * @param anchor emitter the field is sampled relative to, so a moving
     *               emitter moves the whole cloud
     * @param flow   the wind field to follow
     * @param grip   share of the velocity error corrected per tick, clamped
     *               to 0..1
     */
    public BendingParticle carry(BendEmitter anchor, WindField flow, float grip) {
        this.carrier = anchor;
        this.carrierFlow = flow;
        this.carrierGrip = Mth.clamp(grip, 0.0f, 1.0f);
        // Friction is 1 so engine drag does not fight the wind. Calling drag() afterwards brings
        // drag back.
        this.friction = 1.0f; // the wind rules the velocity from here on
        return this;
    }

    /** How the particle orients in the world. Defaults to camera-facing. */
    public BendingParticle facing(Facing mode) {
        this.facing = mode;
        return this;
    }

    @Override
    public void tick() {
        if (carrierFlow != null) {
            // Sample the field at this particle's position relative to the
            // emitter, then correct a fixed fraction of the velocity error.
            carrierFlow.flow(
                (float) (x - carrier.x), (float) (y - carrier.y), (float) (z - carrier.z),
                age, scratch.zero());
            // With grip 0.25, velocity 0 chasing wind 1 goes 0.25, then 0.4375, then 0.578.
            xd += (scratch.x - xd) * carrierGrip;
            yd += (scratch.y - yd) * carrierGrip;
            zd += (scratch.z - zd) * carrierGrip;
        }

        // The engine moves, drags and ages the particle. The easing below uses the new age.
        super.tick();
        if (!isAlive()) {
            return;
        }

        // Age 5 of 20 gives t = 0.25, a quarter of the way through each easing.
        float t = Mth.clamp((float) age / lifetime, 0.0f, 1.0f);
        quadSize = Mth.lerp(t, sizeFrom, sizeTo);
        setColor(Mth.lerp(t, r0, r1), Mth.lerp(t, g0, g1), Mth.lerp(t, b0, b1));

        float a = Mth.lerp(t, alphaFrom, alphaTo);
        if (fadeIn > 0 && age < fadeIn) {
            // With fadeIn 4, age 1 shows 25% of the eased alpha.
            a *= (float) age / fadeIn;
        }
        alpha = Mth.clamp(a, 0.0f, 1.0f);

        if (spin != 0.0f) {
            // Copying the old roll lets rendering interpolate between the previous and new angle.
            oRoll = roll;
            roll += spin;
        }
    }

    @Override
    public void extract(QuadParticleRenderState state, Camera camera, float partial) {
        if (facing == Facing.VELOCITY) {
            // Velocity is stored in world space but the quad's roll is
            // relative to the camera — rotate it into that frame, then point
            // the quad's horizontal axis along the travel direction.
            scratch.set((float) xd, (float) yd, (float) zd);
            // Near-zero velocity has no direction, so the last roll is kept.
            if (scratch.lengthSquared() > 1.0e-6f) {
                // The conjugate of the unit camera rotation is its inverse. It gives the velocity
                // in camera space, and atan2 measures the angle from the camera's right axis.
                camera.rotation().conjugate(new Quaternionf()).transform(scratch);
                float angle = (float) Math.atan2(scratch.y, scratch.x);
                // Both are set, so the partial-tick interpolation does not sweep across the snap.
                oRoll = angle;
                roll = angle;
            }
        }
        super.extract(state, camera, partial);
    }

    /** Lying-flat particles keep their world orientation; everything else
     *  billboards like the engine default. */
    @Override
    public FacingCameraMode getFacingCameraMode() {
        return facing == Facing.FLAT ? FLAT_MODE : super.getFacingCameraMode();
    }

    public ParticleRenderType getGroup() {
        return ParticleRenderType.SINGLE_QUADS;
    }

    /** Emissive particles draw through Lectern's emissive layer. */
    protected SingleQuadParticle.Layer getLayer() {
        return emissive ? LecternRenderLayers.emissiveParticle() : SingleQuadParticle.Layer.TRANSLUCENT;
    }

    /** Emissive particles override light with full brightness. */
    @Override
    protected int getLightCoords(float partial) {
        // 15728880 is 0xF000F0, full block and sky light.
        return emissive ? 15728880 : super.getLightCoords(partial);
    }
}
