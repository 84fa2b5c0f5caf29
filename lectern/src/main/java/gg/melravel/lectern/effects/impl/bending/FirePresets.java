/*
 * Registers named fire and lightning particle presets into a caller-supplied map, and holds the
 * functions that draw them. Each preset takes a BendEmitter and a Spawn, reads the emitter's
 * scale, age and velocity, and builds particles through the chained s.p(...) builder. Some presets
 * go in wrapped by BendPreset.once or BendPreset.flying, and others go in as bare method
 * references. Many presets branch on e.age, for example a one-off flash at age 1. They share the
 * ember, smokePuff, jagged and along helpers, and the six colour constants.
 */
package gg.melravel.lectern.effects.impl.bending;

import java.util.Map;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

final class FirePresets {
    // packed RGB
    static final int CORE = 0xFFF2B0;     // hot yellow-white
    static final int FLAME = 0xFF7A1A;    // fire orange
    static final int DEEP = 0xB02A0A;     // ember red
    static final int SMOKE = 0x2A2522;    // charcoal
    static final int ARC = 0xBFF4FF;      // electric blue-white
    static final int ARC_DEEP = 0x5FD4FF; // deep electric blue

    private FirePresets() {}

    /**
     * Each preset is stored under a fixed string key, so a later put on the same map with one of
     * these keys replaces the entry. Bare references such as FirePresets::charge compile only
     * because BendPreset is a functional interface that takes (BendEmitter, Spawn).
     */
    static void register(Map<String, BendPreset> into) {
        into.put("fire_burst", BendPreset.once(16, FirePresets::burst));
        into.put("fire_jet", BendPreset.once(6, FirePresets::jet));
        into.put("fire_trail", BendPreset.flying(FirePresets::trail));
        into.put("fire_charge", FirePresets::charge);
        into.put("fire_nova", BendPreset.once(10, FirePresets::nova));
        into.put("fire_sweep", BendPreset.once(8, FirePresets::sweep));
        into.put("electric_arc", BendPreset.once(6, FirePresets::arc));
        into.put("electric_stun", FirePresets::stun);
        into.put("fire_burning", FirePresets::burning);
        into.put("lightning_bolt", BendPreset.once(5, FirePresets::bolt));
        into.put("lightning_charge", FirePresets::lightningCharge);
        into.put("fire_jump_trail", BendPreset.once(10, FirePresets::jumpTrail));
        into.put("flame_wave", BendPreset.once(12, FirePresets::wave));
    }

    // A burst of fire in all directions, with embers and smoke.
    private static void burst(BendEmitter e, Spawn s) {
        // A scale that is zero, negative or NaN fails the > 0 test and falls back to 1. Every
        // offset, size and count below is multiplied by k.
        float k = e.scale > 0 ? e.scale : 1;
        // The white flash, the flames and the embers spawn only on the tick where age equals 1.
        // Smoke keeps coming through age 6, including age 1.
        if (e.age == 1) {
            if (s.n(1f) > 0) s.p(BendSprite.GLOW, e.x, e.y, e.z).emissive().color(0xFFFFFF, CORE)
                    .size(2.2f * k, 0.8f * k).alpha(1f, 0f).life(4);
            // The flame count grows with scale: at k = 2 this asks s.n for 32.
            int flames = s.n(16f * k);
            for (int i = 0; i < flames; i++)
                s.p(BendSprite.FLAME, e.x + s.s() * 0.3 * k, e.y + s.s() * 0.2 * k, e.z + s.s() * 0.3 * k)
                        .emissive().color(CORE, FLAME).size(0.9f * k, 0.4f * k).alpha(1f, 0f)
                        .velocity(s.s() * 0.18 * k, 0.1 + s.r() * 0.2 * k, s.s() * 0.18 * k)
                        .gravity(-0.12f).drag(0.9f).life(s.range(8, 14));
            int embers = s.n(12f * k);
            for (int i = 0; i < embers; i++) ember(s, e.x, e.y, e.z, k, 0.3f);
        }
        if (e.age <= 6) {
            int puffs = s.n(2f * k);
            for (int i = 0; i < puffs; i++) smokePuff(s, e.x, e.y, e.z, k);
        }
    }

    // A directed flame lance.
    private static void jet(BendEmitter e, Spawn s) {
        // dir and side come from BendPresets. Every spawn point below is the emitter position plus
        // dir times len times a fraction t.
        Vector3f dir = BendPresets.dir(e);
        Vector3f side = BendPresets.side(dir);
        float len = BendPresets.length(e);
        float k = e.scale > 0 ? e.scale : 1;
        // tip is 1/3, 2/3 and then 1 at ages 1, 2 and 3, and stays at 1 after that. Because every
        // t below is scaled by tip, the lance reaches further over its first three ticks. At age 0
        // every particle sits at the origin.
        float tip = Math.min(1f, e.age / 3f);
        // The count has a floor of 8 before scaling: len 1 gives max(8, 4) = 8, and len 5 gives
        // 20, both times k.
        int flames = s.n(Math.max(8f, len * 4f) * k);
        for (int i = 0; i < flames; i++) {
            float t = s.r() * tip;
            // w pushes each flame sideways along side, so the lance has a width of about 0.25 * k
            // instead of being a single line.
            float w = s.s() * 0.25f * k;
            s.p(BendSprite.FLAME, e.x + dir.x * len * t + side.x * w, e.y + dir.y * len * t + side.y * w,
                            e.z + dir.z * len * t + side.z * w)
                    .emissive().color(CORE, FLAME).size(0.8f * k, 0.35f * k).alpha(1f, 0f)
                    .velocity(dir.x * 0.2, dir.y * 0.2 + 0.04, dir.z * 0.2).gravity(-0.08f).drag(0.9f)
                    .life(s.range(5, 8));
        }
        int core = s.n(3f);
        for (int i = 0; i < core; i++) {
            float t = s.r() * tip;
            s.p(BendSprite.GLOW, e.x + dir.x * len * t, e.y + dir.y * len * t, e.z + dir.z * len * t)
                    .emissive().color(0xFFFFFF, CORE).size(0.6f * k, 0.2f * k).alpha(0.9f, 0f).life(3);
        }
        int embers = s.n(4f * k);
        for (int i = 0; i < embers; i++) {
            float t = s.r() * tip;
            ember(s, e.x + dir.x * len * t, e.y + dir.y * len * t, e.z + dir.z * len * t, k, 0.15f);
        }
        int smoke = s.n(k);
        for (int i = 0; i < smoke; i++) {
            float t = s.r() * tip;
            smokePuff(s, e.x + dir.x * len * t, e.y + dir.y * len * t, e.z + dir.z * len * t, k);
        }
    }

    // A streaming wake of fire behind something moving.
    private static void trail(BendEmitter e, Spawn s) {
        Vector3f dir = BendPresets.dir(e);
        // The length of the emitter's vector stands in for speed. A faster emitter leaves a longer
        // wake.
        float speed = BendPresets.length(e);
        float k = e.scale > 0 ? e.scale : 1;
        if (s.n(1f) > 0)
            s.p(BendSprite.CORE, e.x, e.y, e.z).emissive().color(0xFFFFFF, CORE)
                    .size(1.1f * k, 0.8f * k).alpha(1f, 0.2f).life(3);
        if (s.n(1f) > 0)
            s.p(BendSprite.GLOW, e.x, e.y, e.z).emissive().color(CORE, FLAME)
                    .size(2.0f * k, 1.6f * k).alpha(0.35f, 0f).life(4);
        // With k = 1, speed 0.5 gives max(1.5, 1.0) = 1.5 and speed 2 gives 4. A slow emitter
        // still gets a wake at least 1.5 * k long.
        float back = Math.max(1.5f, speed * 2f) * k;
        int tongues = s.n(8f * k);
        for (int i = 0; i < tongues; i++) {
            float d = s.r() * back;
            // Tongues are placed behind the emitter, against dir. Their drift also runs backwards
            // in x and z, while the vertical lift is a fixed 0.05 whatever dir.y is.
            s.p(BendSprite.FLAME, e.x - dir.x * d + s.s() * 0.25 * k, e.y - dir.y * d + s.s() * 0.25 * k,
                            e.z - dir.z * d + s.s() * 0.25 * k)
                    .emissive().color(FLAME, DEEP).size(0.9f * k, 0.4f * k).alpha(0.9f, 0f)
                    .velocity(-dir.x * 0.03, 0.05, -dir.z * 0.03).gravity(-0.1f).drag(0.9f)
                    .life(s.range(6, 10));
        }
        int embers = s.n(3f * k);
        for (int i = 0; i < embers; i++) {
            float d = s.r() * 2f * k;
            ember(s, e.x - dir.x * d, e.y - dir.y * d, e.z - dir.z * d, k, 0.2f);
        }
        int smoke = s.n(1.2f * k);
        for (int i = 0; i < smoke; i++) {
            float d = s.r() * 2f * k;
            smokePuff(s, e.x - dir.x * d, e.y - dir.y * d, e.z - dir.z * d, k);
        }
    }

    // A swirling fireball gathering around the caster.
    private static void charge(BendEmitter e, Spawn s) {
        // The default scale is 1.5 here, not 1, so an unscaled charge ring has a radius of 1.5.
        float k = e.scale > 0 ? e.scale : 1.5f;
        // pulse swings between 0.7 and 1.0 and repeats about every 10.5 ticks (2π / 0.6). It
        // modulates only the first size argument of the glow.
        float pulse = 0.85f + 0.15f * Mth.sin(e.age * 0.6f);
        if (s.n(0.6f) > 0)
            s.p(BendSprite.GLOW, e.x, e.y, e.z).emissive().color(CORE, FLAME)
                    .size(0.8f * k * pulse, 0.5f * k).alpha(0.35f, 0f).life(5);
        int embers = s.n(4f + 2f * k);
        for (int i = 0; i < embers; i++) {
            float ang = s.r() * (float) (Math.PI * 2);
            float cos = Mth.cos(ang), sin = Mth.sin(ang);
            // The velocity splits into an inward radial part, -0.07 along (cos, sin), and a
            // tangential part, 0.09 along (-sin, cos). Sparks born on the ring of radius k
            // therefore spiral inwards around the caster.
            s.p(BendSprite.SPARK, e.x + cos * k, e.y + s.s() * 0.6, e.z + sin * k)
                    .emissive().color(CORE, DEEP).size(0.16f, 0.03f).alpha(1f, 0f)
                    .velocity(-cos * 0.07 - sin * 0.09, 0.03, -sin * 0.07 + cos * 0.09)
                    .gravity(-0.03f).drag(0.97f).spin(s.s() * 0.2f).life(s.range(12, 20));
        }
        int tongues = s.n(2f);
        for (int i = 0; i < tongues; i++) {
            float ang = s.r() * (float) (Math.PI * 2);
            float r = k * 0.6f * s.r();
            // Tongues start 0.6 below the emitter and within 0.6 * k of it horizontally, and they
            // rise at 0.06.
            s.p(BendSprite.FLAME, e.x + Mth.cos(ang) * r, e.y - 0.6, e.z + Mth.sin(ang) * r)
                    .emissive().color(CORE, FLAME).size(0.5f, 0.25f).alpha(0.8f, 0f)
                    .velocity(0, 0.06, 0).gravity(-0.05f).life(s.range(7, 10));
        }
    }

    // A ring of fire racing outward.
    private static void nova(BendEmitter e, Spawn s) {
        // The default scale is 4, and here it is the final ring radius, not a size multiplier.
        float k = e.scale > 0 ? e.scale : 4f;
        // The radius grows linearly until age 7 and then holds. With k = 4 it is about 1.71 at age
        // 3 and 4 from age 7 on. At age 0 the radius is 0.
        float r = k * Math.min(1f, e.age / 7f);
        if (e.age == 1) {
            // The flat ring decal and the embers fire only at age 1. The embers use scale 1, not
            // k, so they keep the same size on a large nova.
            if (s.n(1f) > 0) s.p(BendSprite.RING, e.x, e.y + 0.05, e.z).facing(BendingParticle.Facing.FLAT).emissive()
                    .color(0xFFFFFF, FLAME).size(0.5f, k * 1.1f).alpha(0.9f, 0f).life(9);
            int embers = s.n(6f + 2f * k);
            for (int i = 0; i < embers; i++) ember(s, e.x, e.y + 0.5, e.z, 1f, 0.35f);
        }
        int ring = s.n(10f + 3f * k);
        for (int i = 0; i < ring; i++) {
            float ang = s.r() * (float) (Math.PI * 2);
            float cos = Mth.cos(ang), sin = Mth.sin(ang);
            // Flames fill a band from 0.8 to 1.0 of the current radius, so the ring stays thin as
            // it grows.
            float rr = r * (0.8f + s.r() * 0.2f);
            s.p(BendSprite.FLAME, e.x + cos * rr, e.y + s.r() * 0.8, e.z + sin * rr)
                    .emissive().color(CORE, FLAME).size(0.7f + k * 0.04f, 0.4f).alpha(1f, 0f)
                    .velocity(cos * 0.12, 0.05, sin * 0.12).gravity(-0.08f).drag(0.92f)
                    .life(s.range(6, 10));
        }
    }

    // A fan of fire sweeping in front of the caster.
    private static void sweep(BendEmitter e, Spawn s) {
        // The default scale of 3 is the reach of the fan. size = k / 3 makes the particle sizes
        // match the defaults exactly at that reach.
        float k = e.scale > 0 ? e.scale : 3f;
        float size = k / 3f;
        // The fan points along the horizontal part of the velocity. A near-zero horizontal
        // velocity (squared length under 1e-4) falls back to +z so that normalize never sees a
        // zero vector.
        Vector3f crossH = new Vector3f(e.vx, 0, e.vz);
        if (crossH.lengthSquared() < 1e-4f) crossH.set(0, 0, 1);
        crossH.normalize();
        // half is 60°, so the fan covers 120°, from -60° to +60° around crossH.
        float half = (float) (Math.PI / 3f);
        float reveal = Math.min(1f, e.age / 4f);
        // The two values bound the visible slice of the fan. At age 1 the slice is [0, 0.25]. At
        // age 4 it is [0.25, 1]. At age 7 and later it is [1, 1], so all flames gather at the far
        // edge. The fan sweeps open and then closes behind itself.
        float concealFrom = Math.max(0f, (e.age - 3) / 4f);
        int flames = s.n(5f * k);
        for (int i = 0; i < flames; i++) {
            // Mth.lerp(delta, start, end) gives start + delta * (end - start). The random s.r()
            // therefore picks a fraction inside the current slice.
            float f = Mth.lerp(s.r(), concealFrom, reveal);
            float ang = -half + 2f * half * f;
            float cos = Mth.cos(ang), sin = Mth.sin(ang);
            // ox and oz are crossH turned by ang about the vertical axis. With crossH = (0, 0, 1)
            // and ang = 0 they give (0, 1), straight ahead.
            float ox = crossH.x * cos + crossH.z * sin;
            float oz = -crossH.x * sin + crossH.z * cos;
            // Flames sit between 0.55 * k and 1.0 * k from the caster, which leaves a gap in front
            // of the caster.
            float d = k * (0.55f + s.r() * 0.45f);
            double px = e.x + ox * d, py = e.y + s.s() * 0.5, pz = e.z + oz * d;
            s.p(BendSprite.FLAME, px, py, pz).emissive().color(CORE, DEEP)
                    .size(0.9f * size, 0.45f * size).alpha(1f, 0f)
                    .velocity(ox * 0.12, 0.04, oz * 0.12).gravity(-0.1f).drag(0.92f)
                    .life(s.range(6, 9));
            // Only every fourth flame (i = 0, 4, 8, ...) also leaves smoke, keeping the smoke
            // density at a quarter of the flames near the camera; each puff counts against the budget.
            if (i % 4 == 0 && s.n(1f) > 0) smokePuff(s, px, py, pz, size);
        }
        // For ages up to 4, white glows mark the angle given by reveal, which is the sweep's
        // leading edge. They reuse the same rotation as the flames.
        if (e.age <= 4) {
            int leading = s.n(4f);
            float ang = -half + 2f * half * reveal;
            float cos = Mth.cos(ang), sin = Mth.sin(ang);
            for (int i = 0; i < leading; i++) {
                float d = k * (0.8f + s.r() * 0.2f);
                s.p(BendSprite.GLOW, e.x + (crossH.x * cos + crossH.z * sin) * d, e.y + s.s() * 0.3,
                                e.z + (-crossH.x * sin + crossH.z * cos) * d)
                        .emissive().color(0xFFFFFF, CORE).size(0.8f * size, 0.3f * size)
                        .alpha(0.9f, 0f).life(3);
            }
        }
    }

    // A skitter of lightning carrying its velocity.
    private static void arc(BendEmitter e, Spawn s) {
        int color = e.color(ARC);
        float k = e.scale > 0 ? e.scale : 1;
        Vector3f dir = new Vector3f(e.vx, e.vy, e.vz);
        // A near-zero velocity means there is no direction or length for the arc. The method
        // returns before spawning anything, including the impact flash.
        if (dir.lengthSquared() < 1e-6f) return;
        float len = dir.length();
        dir.normalize();
        Vector3f side = BendPresets.side(dir);
        Vector3f up = BendPresets.lift(dir, side);
        // Ten segments give 11 points. The jitter at each point is 0.5 * k * sin(πt), which is 0
        // at both ends and largest at the midpoint. At t = 0.1 it is about 0.155 * k.
        int segs = 10;
        double[][] pts = new double[segs + 1][3];
        for (int i = 0; i <= segs; i++) {
            float t = (float) i / segs;
            float jitter = (i == 0 || i == segs) ? 0f : 0.5f * k * Mth.sin(t * (float) Math.PI);
            float a = s.s() * jitter, b = s.s() * jitter;
            pts[i][0] = e.x + dir.x * len * t + side.x * a + up.x * b;
            pts[i][1] = e.y + dir.y * len * t + side.y * a + up.y * b;
            pts[i][2] = e.z + dir.z * len * t + side.z * a + up.z * b;
        }
        // The spark count has a floor of 8 before scaling. An arc of length 3 gets 8, and one of
        // length 10 gets 20.
        int sparks = s.n(Math.max(8f, len * 2f) * k);
        for (int i = 0; i < sparks; i++) {
            // along takes a value from 0 to segs and interpolates between neighbouring points, so
            // sparks land on the bent polyline rather than on the straight axis.
            double[] p = along(pts, s.r() * segs);
            s.p(BendSprite.SPARK, p[0], p[1], p[2]).emissive().color(0xFFFFFF, color)
                    .size(0.2f * k, 0.04f).alpha(1f, 0f)
                    .velocity(s.s() * 0.05, s.s() * 0.05, s.s() * 0.05)
                    .life(s.range(2, 4));
        }
        // The halo has no floor. A short arc with small k may ask s.n for less than one glow.
        int halo = s.n(len * 0.6f * k);
        for (int i = 0; i < halo; i++) {
            double[] p = along(pts, s.r() * segs);
            s.p(BendSprite.GLOW, p[0], p[1], p[2]).emissive().color(color, ARC_DEEP)
                    .size(0.35f * k, 0.2f).alpha(0.6f, 0f).life(3);
        }
        // The impact flash and its sparks appear at the arc's last point only for ages up to 2.
        // That point has no jitter, so it sits exactly at origin plus velocity.
        if (e.age <= 2 && s.n(1f) > 0) {
            double[] end = pts[segs];
            s.p(BendSprite.GLOW, end[0], end[1], end[2]).emissive().color(0xFFFFFF, color)
                    .size(1.6f * k, 0.4f).alpha(1f, 0f).life(4);
            int hit = s.n(4f);
            for (int i = 0; i < hit; i++) {
                s.p(BendSprite.SPARK, end[0], end[1], end[2]).emissive().color(0xFFFFFF, color)
                        .size(0.14f, 0.03f).alpha(1f, 0f)
                        .velocity(s.s() * 0.25, s.s() * 0.25, s.s() * 0.25)
                        .drag(0.85f).life(s.range(6, 10));
            }
        }
    }

    // A brief flicker of electricity.
    private static void stun(BendEmitter e, Spawn s) {
        // The default scale here is 0.5, which sets the spark ring's radius (0.6 to 1.0 times k)
        // and its height spread.
        float k = e.scale > 0 ? e.scale : 0.5f;
        int sparks = s.n(3f);
        for (int i = 0; i < sparks; i++) {
            float ang = s.r() * (float) (Math.PI * 2);
            float r = k * (0.6f + s.r() * 0.4f);
            s.p(BendSprite.SPARK, e.x + Mth.cos(ang) * r, e.y + s.s() * k * 0.6, e.z + Mth.sin(ang) * r)
                    .emissive().color(0xFFFFFF, ARC).size(0.14f, 0.03f).alpha(1f, 0f)
                    .velocity(s.s() * 0.03, s.s() * 0.03, s.s() * 0.03)
                    .life(s.range(4, 8));
        }
    }

    // Flame wreathing a burning target.
    private static void burning(BendEmitter e, Spawn s) {
        float k = e.scale > 0 ? e.scale : 1;
        int tongues = s.n(5f * k);
        for (int i = 0; i < tongues; i++) {
            float ang = s.r() * (float) (Math.PI * 2);
            // Tongues stay within 0.35 * k of the centre horizontally. Their heights are s.r()
            // times 1.6 whatever k is, and the single smoke puff sits 1.4 up, near their top.
            float r = 0.35f * k * s.r();
            s.p(BendSprite.FLAME, e.x + Mth.cos(ang) * r, e.y + s.r() * 1.6, e.z + Mth.sin(ang) * r)
                    .emissive().color(CORE, FLAME).size(0.5f * k, 0.25f * k).alpha(0.9f, 0f)
                    .velocity(0, 0.04, 0).gravity(-0.05f).life(s.range(8, 12));
        }
        if (s.n(1f) > 0)
            smokePuff(s, e.x + s.s() * 0.2, e.y + 1.4, e.z + s.s() * 0.2, k);
    }

    // A jagged bolt from the caster to the target direction.
    private static void bolt(BendEmitter e, Spawn s) {
        int color = e.color(ARC);
        float k = e.scale > 0 ? e.scale : 1;
        Vector3f dir = new Vector3f(e.vx, e.vy, e.vz);
        // As with arc, a near-zero velocity returns at once, because normalize and the bolt length
        // need a real vector.
        if (dir.lengthSquared() < 1e-6f) return;
        float len = dir.length();
        dir.normalize();
        // The main bolt has 12 segments (13 points) and a peak jitter of 0.5 * k. It ends exactly
        // at origin plus velocity.
        double[][] main = jagged(s, e.x, e.y, e.z, dir, len, 12, 0.5f * k);
        int core = s.n(Math.max(6f, len * 2f) * k);
        for (int i = 0; i < core; i++) {
            // Multiplying by main.length - 1, which is 12, maps the random value onto the whole
            // polyline for along.
            double[] p = along(main, s.r() * (main.length - 1));
            s.p(BendSprite.CORE, p[0], p[1], p[2]).emissive().color(0xFFFFFF, color)
                    .size(0.16f * k, 0.16f * k).alpha(1f, 0f).life(s.range(2, 4));
        }
        int halo = s.n(len * 0.5f * k);
        for (int i = 0; i < halo; i++) {
            double[] p = along(main, s.r() * (main.length - 1));
            s.p(BendSprite.GLOW, p[0], p[1], p[2]).emissive().color(color, ARC_DEEP)
                    .size(0.35f * k, 0.2f).alpha(0.5f, 0f).life(3);
        }
        int forks = s.n(3f * k);
        for (int i = 0; i < forks; i++) {
            double[] from = along(main, s.r() * (main.length - 1));
            // A fork's direction mixes dir (weighted by 0.3 * s.s()) with random amounts of side
            // and lift. The three terms can cancel, so a near-zero result is skipped at the next
            // check instead of being normalized.
            Vector3f fd = new Vector3f(dir).mul(s.s() * 0.3f)
                    .add(new Vector3f(BendPresets.side(dir)).mul(s.s()))
                    .add(new Vector3f(BendPresets.lift(dir, BendPresets.side(dir))).mul(s.s()));
            if (fd.lengthSquared() < 1e-6f) continue;
            fd.normalize();
            // Each fork is a three-segment jagged line from a random point on the main bolt, 0.8
            // to 1.6 times k long (per s.range). Each of its four points may get a spark.
            double[][] fork = jagged(s, from[0], from[1], from[2], fd, s.range(0.8f, 1.6f) * k, 3, 0.15f * k);
            for (double[] p : fork)
                if (s.n(1f) > 0) s.p(BendSprite.SPARK, p[0], p[1], p[2]).emissive().color(0xFFFFFF, color)
                        .size(0.1f, 0.03f).alpha(1f, 0f).life(s.range(2, 4));
        }
        // A glow caps the bolt's last point for ages up to 2.
        if (e.age <= 2 && s.n(1f) > 0) {
            double[] end = main[main.length - 1];
            s.p(BendSprite.GLOW, end[0], end[1], end[2]).emissive().color(0xFFFFFF, color)
                    .size(1.2f * k, 0.4f).alpha(1f, 0f).life(4);
        }
    }

    // Sparks racing in and crackling around the caster.
    private static void lightningCharge(BendEmitter e, Spawn s) {
        float k = e.scale > 0 ? e.scale : 1;
        // The fractional argument lets s.n decide per call whether the faint core glow appears.
        if (s.n(0.5f) > 0)
            s.p(BendSprite.GLOW, e.x, e.y, e.z).emissive().color(0xFFFFFF, ARC)
                    .size(0.6f * k, 0.4f * k).alpha(0.3f, 0f).life(4);
        int sparks = s.n(4f + 2f * k);
        for (int i = 0; i < sparks; i++) {
            float ang = s.r() * (float) (Math.PI * 2);
            float r = k * (0.5f + 0.5f * s.r());
            float cos = Mth.cos(ang), sin = Mth.sin(ang);
            // Sparks start on a ring between 0.5 * k and k from the centre, and the -cos, -sin
            // velocity pulls them inward.
            s.p(BendSprite.SPARK, e.x + cos * r, e.y + s.s() * k * 0.5, e.z + sin * r)
                    .emissive().color(0xFFFFFF, ARC_DEEP).size(0.14f, 0.03f).alpha(1f, 0f)
                    .velocity(-cos * 0.03, s.s() * 0.02, -sin * 0.03).life(s.range(3, 6));
        }
        int bolts = s.n(0.5f);
        for (int i = 0; i < bolts; i++) {
            float ang = s.r() * (float) (Math.PI * 2);
            // The direction mixes a random horizontal angle with a vertical part from s.s() * 0.5.
            // It is normalized, so each crackle reaches 0.8 * k from the centre.
            Vector3f out = new Vector3f(Mth.cos(ang), s.s() * 0.5f, Mth.sin(ang)).normalize();
            double[][] bolt = jagged(s, e.x, e.y, e.z, out, k * 0.8f, 3, 0.1f * k);
            for (double[] p : bolt)
                if (s.n(1f) > 0) s.p(BendSprite.SPARK, p[0], p[1], p[2]).emissive().color(0xFFFFFF, ARC)
                        .size(0.12f, 0.03f).alpha(1f, 0f).life(2);
        }
    }

    // A wake of fire behind a leap.
    private static void jumpTrail(BendEmitter e, Spawn s) {
        float k = e.scale > 0 ? e.scale : 1;
        // Flames hug the ground: they rise only s.r() times 0.15 above the emitter and spread 0.35
        // * k sideways.
        int flames = s.n(5f * k);
        for (int i = 0; i < flames; i++)
            s.p(BendSprite.FLAME, e.x + s.s() * 0.35 * k, e.y + s.r() * 0.15, e.z + s.s() * 0.35 * k)
                    .emissive().color(CORE, FLAME).size(0.7f * k, 0.35f * k).alpha(1f, 0f)
                    .velocity(s.s() * 0.02, 0.05 + s.r() * 0.05, s.s() * 0.02)
                    .gravity(-0.08f).drag(0.9f).life(s.range(6, 10));
        int embers = s.n(2f * k);
        for (int i = 0; i < embers; i++) ember(s, e.x, e.y + 0.2, e.z, k, 0.15f);
        int smoke = s.n(0.4f * k);
        for (int i = 0; i < smoke; i++) smokePuff(s, e.x, e.y + 0.3, e.z, k);
    }

    // A surging wall of fire advancing along a line.
    private static void wave(BendEmitter e, Spawn s) {
        float k = e.scale > 0 ? e.scale : 2.5f; // half-width
        Vector3f dir = new Vector3f(e.vx, 0, e.vz);
        // The wall advances along the horizontal part of the velocity. A zero vector falls back to
        // +z, and across is the side vector that spans the wall.
        if (dir.lengthSquared() < 1e-6f) dir.set(0, 0, 1);
        dir.normalize();
        Vector3f across = BendPresets.side(dir);
        if (e.age == 1) {
            // At age 1 a row of glows marks the whole width of the wall, 0.6 above the emitter.
            int wall = s.n(3f * k);
            for (int i = 0; i < wall; i++) {
                float u = s.s() * k;
                s.p(BendSprite.GLOW, e.x + across.x * u, e.y + 0.6, e.z + across.z * u)
                        .emissive().color(0xFFFFFF, CORE).size(1.0f, 0.5f).alpha(0.9f, 0f).life(3);
            }
        }
        int flames = s.n(7f * k);
        for (int i = 0; i < flames; i++) {
            float u = s.s() * k;
            // height is a tent shape that peaks at the centre. With k = 2.5, u = 0 gives 1.2, u =
            // 1.25 gives 0.6, and u = ±2.5 gives 0. Adding 0.6 keeps the ends from going flat.
            double height = 1.2 * (1f - Math.abs(u) / k);
            double h = s.r() * (0.6 + height);
            float fwd = s.s() * 0.35f;
            s.p(BendSprite.FLAME, e.x + across.x * u + dir.x * fwd, e.y + h,
                            e.z + across.z * u + dir.z * fwd)
                    .emissive().color(CORE, FLAME).size(0.9f, 0.5f).alpha(1f, 0f)
                    .velocity(dir.x * 0.12, 0.04 + s.r() * 0.05, dir.z * 0.12)
                    .gravity(-0.06f).drag(0.92f).life(s.range(6, 10));
        }
        int embers = s.n(3f * k);
        for (int i = 0; i < embers; i++) {
            float u = s.s() * k;
            s.p(BendSprite.SPARK, e.x + across.x * u, e.y + s.r() * 1.8, e.z + across.z * u)
                    .emissive().color(CORE, DEEP).size(0.14f, 0.03f).alpha(1f, 0f)
                    .velocity(dir.x * 0.2, 0.05 + s.r() * 0.1, dir.z * 0.2)
                    .gravity(-0.03f).drag(0.96f).life(s.range(10, 18));
        }
        int smoke = s.n(0.6f * k);
        for (int i = 0; i < smoke; i++) {
            float u = s.s() * k;
            // Smoke trails 0.8 behind the wall and uses scale 1, so it stays the same size on wide
            // waves.
            smokePuff(s, e.x + across.x * u - dir.x * 0.8, e.y + 0.8, e.z + across.z * u - dir.z * 0.8, 1f);
        }
    }

    // A jagged polyline from an origin along an axis, with random jitter.
    private static double[][] jagged(Spawn s, double ox, double oy, double oz, Vector3f dir,
                                     float len, int segs, float jitter) {
        Vector3f side = BendPresets.side(dir);
        Vector3f up = BendPresets.lift(dir, side);
        double[][] pts = new double[segs + 1][3];
        for (int i = 0; i <= segs; i++) {
            float t = (float) i / segs;
            // Jitter follows sin(πt), so it is zero at the end points and peaks halfway. With
            // jitter 0.15 and 3 segments, the two inner points get about 0.13.
            float j = (i == 0 || i == segs) ? 0f : jitter * Mth.sin(t * (float) Math.PI);
            float a = s.s() * j, b = s.s() * j;
            pts[i][0] = ox + dir.x * len * t + side.x * a + up.x * b;
            pts[i][1] = oy + dir.y * len * t + side.y * a + up.y * b;
            pts[i][2] = oz + dir.z * len * t + side.z * a + up.z * b;
        }
        return pts;
    }

    /**
     * A shared rising spark. spread and k scale only the horizontal velocity and the starting
     * scatter of 0.3 * k.
     */
    private static void ember(Spawn s, double x, double y, double z, float k, float spread) {
        s.p(BendSprite.SPARK, x + s.s() * 0.3 * k, y + s.s() * 0.3 * k, z + s.s() * 0.3 * k)
                .emissive().color(CORE, DEEP).size(0.14f, 0.03f).alpha(1f, 0f)
                .velocity(s.s() * spread * k, 0.08 + s.r() * 0.2 * k, s.s() * spread * k)
                .gravity(-0.04f).drag(0.94f).spin(s.s() * 0.25f).life(s.range(12, 22));
    }

    /**
     * The only particle here without emissive(). Its colour runs from SMOKE towards
     * BendPresets.dark(SMOKE, 0.5f), and its offsets and sizes scale with k.
     */
    private static void smokePuff(Spawn s, double x, double y, double z, float k) {
        s.p(BendSprite.SMOKE, x + s.s() * 0.4 * k, y + s.r() * 0.3, z + s.s() * 0.4 * k)
                .color(SMOKE, BendPresets.dark(SMOKE, 0.5f))
                .size(0.6f * k, 1.6f * k).alpha(0.3f, 0f)
                .velocity(s.s() * 0.02, 0.07 + s.r() * 0.04, s.s() * 0.02)
                .gravity(-0.02f).drag(0.98f).spin(s.s() * 0.03f).life(s.range(24, 36));
    }

    /**
     * Linear interpolation along a polyline for t from 0 to pts.length - 1. It needs at least two
     * points.
     */
    private static double[] along(double[][] pts, float t) {
        // Clamping to pts.length - 2 lets t equal the final index. With 13 points, t = 12 gives i
        // = 11 and f = 1, which is exactly the last point. With t = 3.4, i is 3 and f is 0.4.
        int i = Math.min(pts.length - 2, (int) t);
        float f = t - i;
        double[] out = new double[3];
        for (int k = 0; k < 3; k++) out[k] = pts[i][k] + (pts[i + 1][k] - pts[i][k]) * f;
        return out;
    }
}
