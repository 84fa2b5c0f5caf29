package gg.melravel.lectern.effects.impl.bending;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

/**
 * One channel on the bending effect: a single element binding from the server.
 * The presets read the motion fields here each frame and turn them into
 * particles — the emitter itself never spawns anything.
 */
public final class BendEmitter {

    /** A channel with no life of its own is dropped after this many client
     *  ticks without a packet. */
    private static final int ORPHAN_TICKS = 300;

    /** The channel name this emitter is bound to. */
    public final String id;

    /** The preset from the most recent packet. */
    public BendPreset preset;

    /** Emitter position this frame, in world blocks. */
    public double x;
    public double y;
    public double z;

    /** Newest known target position, blocks (an offset from the followed
     *  entity when following). {@link #x}/{@link #y}/{@link #z} ease toward
     *  it on the client instead of snapping. */
    private double serverX;
    private double serverY;
    private double serverZ;

    /** Client ticks since the last packet touched this emitter. Steps its
     *  position between updates and tells when a looping stream has gone
     *  quiet. */
    private int sinceUpdate;

    /** This frame's emitter displacement, blocks. */
    public double mx;
    public double my;
    public double mz;

    /** Facing/travel vector from the packet. Per-tick blocks. */
    public float vx;
    public float vy;
    public float vz;

    /** Size of the effect, in blocks. */
    public float scale;

    /** 0xRRGGBB (low 24 bits) plus alpha byte; zero means the preset's own colour. */
    public int argb;

    /** Two preset-defined parameters. */
    public float p0;
    public float p1;

    /** Follow entity id, or -1 for a free-standing position. */
    public int follow;

    /** Client ticks this emitter has been alive. */
    public int age;

    /** Age this emitter dies at, or 0 to run until the next {@code STOP} or
     *  the orphan timeout. Computed from the packet's duration (or the
     *  preset's own life). */
    public int life;

    /** Set by a STOP packet: the emitter is removed on its next tick. */
    public boolean stopping;

    /**
     * False until the first update. It forces that update to snap, so a new emitter never eases in
     * from the world origin.
     */
    private boolean placed;

    BendEmitter(String id) {
        this.id = id;
    }

    /** Applies a freshly received packet to this emitter. A different preset
     *  under the same name restarts it. {@code duration} is in seconds; zero
     *  falls back to the preset's own life. */
    void update(BendPreset preset, double x, double y, double z, float vx, float vy, float vz, float scale, float duration, int argb, int follow, float p0, float p1) {
        // Identity comparison: the same preset instance means a refresh, and any other instance
        // restarts age and life.
        boolean restart = this.preset != preset;
        this.preset = preset;
        this.serverX = x;
        this.serverY = y;
        this.serverZ = z;
        this.vx = vx;
        this.vy = vy;
        this.vz = vz;
        this.scale = scale;
        this.argb = argb;
        this.follow = follow;
        this.p0 = p0;
        this.p1 = p1;
        this.sinceUpdate = 0;
        this.stopping = false;
        // Seconds become client ticks at 20 per second, rounded, so 1.5 gives 30 ticks. A zero or
        // negative duration takes the preset's life instead.
        int ticks = duration > 0.0F ? Math.round(duration * 20.0F) : preset.life();
        if (restart) {
            age = 0;
            life = ticks;
        } else if (duration > 0.0F) {
            // The packet restates the full duration, so age extends from the
            // present — a re-sent PLAY with the same key refreshes the bend.
            life = age + ticks;
        }
        // Snap onto the first position — and again whenever the preset itself
        // changed on a free-standing emitter.
        if (!placed || (restart && follow < 0)) {
            this.x = x;
            this.y = y;
            this.z = z;
            placed = true;
        }
    }

    /** Effective 0xRRGGBB colour, falling back to the preset's own. */
    public int color(int fallback) {
        // Only an all-zero value is "unset"; zero RGB with a nonzero alpha
        // byte is black.
        return (argb & 0xFFFFFF) == 0 && (argb >>> 24) == 0 ? fallback : argb & 0xFFFFFF;
    }

    /**
     * Advances the emitter one client tick toward its server target and records
     * the displacement. A followed emitter sits at the entity plus the packet
     * offset. A free-standing effect eases toward the packet position instead
     * of jumping to it, and a moving preset also carries that point on by its
     * own velocity so the eased position does not lag behind the motion.
     * Returns {@code false} once the emitter should be removed — explicitly
     * stopped, past its life, or orphaned.
     */
    boolean advance(ClientLevel level) {
        // The previous position is kept so this tick's displacement can be derived after the move.
        double px = x;
        double py = y;
        double pz = z;

        if (follow >= 0) {
            Entity followed = level.getEntity(follow);
            // If the entity is not loaded, the emitter holds its last position and the
            // displacement is zero.
            if (followed != null) {
                // The packet position is an offset from the followed entity.
                x = followed.getX() + serverX;
                y = followed.getY() + serverY;
                z = followed.getZ() + serverZ;
            }
        } else if (!preset.moving()) {
            // Static effects have no motion to predict — ease to the packet
            // position.
            x += (serverX - x) * 0.4;
            y += (serverY - y) * 0.4;
            z += (serverZ - z) * 0.4;
        } else {
            // A moving effect carries on by its own velocity between updates.
            x += vx;
            y += vy;
            z += vz;
            // Then pull toward where the effect should be by now — the latest
            // update, carried forward by one velocity step per tick it has
            // gone unannounced.
            double tx = serverX + vx * (sinceUpdate + 1);
            // With sinceUpdate 4 and vx 0.5, the target sits 2.5 blocks past serverX.
            double ty = serverY + vy * (sinceUpdate + 1);
            double tz = serverZ + vz * (sinceUpdate + 1);
            // A weaker pull than the static 0.4, so velocity rather than the correction drives the
            // motion.
            x += (tx - x) * 0.35;
            y += (ty - y) * 0.35;
            z += (tz - z) * 0.35;
        }

        mx = x - px;
        my = y - py;
        mz = z - pz;
        // Never inherit the jump from a freshly spawned effect snapping onto
        // its first position.
        if (age == 0) {
            mx = my = mz = 0.0;
        }

        // Counters advance after the displacement is recorded. With life 30, calls at ages 0 to 29
        // return true and the 31st call returns false.
        sinceUpdate++;
        age++;
        // A stopped emitter is removed before its preset emits again.
        if (stopping) {
            return false;
        }
        if (life > 0) {
            return age <= life;
        }
        // No life of its own: kept until ORPHAN_TICKS (15 s at 20 ticks/s) pass without a packet.
        return sinceUpdate < ORPHAN_TICKS;
    }
}
