package gg.melravel.lectern.effects.impl.bending;

import java.util.Map;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Air bending presets. Most effects are wind ribbons steered by a per-ribbon wind field; leaf,
 * debris, dust and smoke sprites fill in around them.
 */
final class AirPresets {
    static final int AIR = 0xE8F1F8;
    static final int AIR_SOFT = 0xCFE3F0;
    static final int DUST = 0xB9AE98;
    private static final int[] LEAF_COLORS = {0x5E8F3A, 0x6FA142, 0x8DB04A, 0x4C7A2E,
        0xC9A23A, 0x9A6B3A};
    private static final int[] DEBRIS_COLORS = {0x6B4A2B, 0x8A8178, 0x7A5A38, 0x6E8F3A, 0x5C544C};

    private AirPresets() {
    }

    /**
     * Keys are preset names; putting an existing name replaces that preset in the map.
     */
    static void register(Map<String, BendPreset> presets) {
        // a cone of wind streaks blown along the emitter's direction, with a burst at the start
        presets.put("air_gust", BendPreset.flying(AirPresets::gust));
        // a horizontal arc of streaks swept from one side to the other
        presets.put("air_sweep", BendPreset.once(8, AirPresets::sweep));
        // a shell of streaks, leaves and debris circling the emitter on tilted axes
        presets.put("air_shield", AirPresets::shield);
        // streaks left behind a moving source
        presets.put("air_trail", AirPresets::trail);
        // a ring of streaks flung out and up from the feet, dust at the launch point
        presets.put("air_jump", BendPreset.once(16, AirPresets::jump));
        // a short burst of streaks spraying out in all directions
        presets.put("air_hit", BendPreset.once(12, AirPresets::hit));
        // a leaning, spinning column of streaks with leaves, debris, haze and dust
        presets.put("air_tornado", BendPreset.flying(AirPresets::tornado));
        // A ring of streaks spinning at the board with dust thrown behind; registered without a
        // wrapper, like shield and trail.
        presets.put("air_scooter", AirPresets::scooter);
        // streaks drawn in along the beam toward the emitter
        presets.put("air_pull", BendPreset.once(10, AirPresets::pull));
    }

    // the wind tint: the emitter's color (air by default), lightened
    private static int wind(BendEmitter e) {
        return BendPresets.light(e.color(AIR), 0.15f);
    }

    // a burst of fast streaks on the first two ticks, then a steady cone of slower streaks
    // spiraling around the direction
    private static void gust(BendEmitter e, Spawn s) {
        int c = wind(e);
        Vector3f dir = BendPresets.dir(e);
        Vector3f right = BendPresets.side(dir);
        Vector3f up = BendPresets.lift(dir, right);
        // A scale of zero or less means the default radius; the same rule applies to every preset
        // below.
        float radius = e.scale > 0f ? e.scale : 0.6f;
        float speed = BendPresets.length(e);
        // the burst: on the first two ticks fast streaks spread out across the face
        if (e.age <= 2) {
            int burst = s.n(e.age == 1 ? 10f : 5f);
            for (int i = 0; i < burst; i++) {
                float a = s.r() * (float) Math.PI * 2f;
                Vector3f p = new Vector3f(right).mul(Mth.cos(a))
                    .add(new Vector3f(up).mul(Mth.sin(a)));
                float outward = s.range(0.30f, 0.45f); // decaying outward velocity
                float turn = s.range(0.08f, 0.16f); // turn about the travel axis
                s.ribbon(e, e.x + p.x * 0.3, e.y + p.y * 0.3, e.z + p.z * 0.3,
                        (x, y, z, age, v) -> {
                            // The outward push drops to about 0.37 at age 4 and 0.14 at age 8,
                            // while the dir * 0.08 term keeps a steady forward drift.
                            float fade = (float) Math.exp(-age / 4.0);
                            // out from the source plus a turn about the travel axis
                            float lx = dir.y * p.z - dir.z * p.y;
                            float ly = dir.z * p.x - dir.x * p.z;
                            float lz = dir.x * p.y - dir.y * p.x;
                            v.set(p.x * outward * fade + lx * turn + dir.x * 0.08f,
                                    p.y * outward * fade + ly * turn + dir.y * 0.08f,
                                    p.z * outward * fade + lz * turn + dir.z * 0.08f);
                        })
                    .color(c).width(0.26f).alpha(0.55f).length(10).life(s.range(12, 16))
                    .turbulence(0.06f);
            }
        }
        // streaks spawned on a disc across the direction, spiraling around the axis as they travel
        int n = s.n(3f);
        for (int i = 0; i < n; i++) {
            float a = s.r() * (float) Math.PI * 2f;
            float r = radius * s.range(0.4f, 1f);
            float rx = Mth.cos(a) * r;
            float ry = Mth.sin(a) * r;
            float spin = s.range(0.18f, 0.3f); // turn around the axis
            float travel = speed * s.range(0.45f, 0.7f);
            s.ribbon(e, e.x + right.x * rx + up.x * ry, e.y + right.y * rx + up.y * ry,
                    e.z + right.z * rx + up.z * ry,
                    (x, y, z, age, v) -> {
                        // split the position into its along-axis and off-axis parts
                        float along = x * dir.x + y * dir.y + z * dir.z;
                        float ox = x - dir.x * along;
                        float oy = y - dir.y * along;
                        float oz = z - dir.z * along;
                        float off = (float) Math.sqrt(ox * ox + oy * oy + oz * oz);
                        float w = travel * (float) Math.exp(-age / 14.0); // forward speed decay
                        // Guards the divisions below; a point on the axis has no radial direction.
                        if (off < 0.001f) {
                            // on the axis: no radial direction, just move forward
                            v.set(dir).mul(w);
                            return;
                        }
                        ox /= off;
                        oy /= off;
                        oz /= off;
                        // This pushes outward inside the disc and inward only beyond radius + 1/6,
                        // so streaks settle a little outside the disc; the default 0.6 settles
                        // near 0.77.
                        float push = (radius - off) * 0.12f + 0.02f; // toward the disc radius, slightly outward
                        v.set(
                                (dir.y * oz - dir.z * oy) * spin + ox * push + dir.x * w,
                                (dir.z * ox - dir.x * oz) * spin + oy * push + dir.y * w,
                                (dir.x * oy - dir.y * ox) * spin + oz * push + dir.z * w);
                    })
                .color(c).width(0.30f).alpha(0.5f).length(12).life(s.range(14, 20))
                .turbulence(0.05f);
        }
    }

    // default sweep arc in degrees when p0 isn't set
    private static final float SWEEP_ARC_DEG = 140f;
    private static final int SWEEP_CROSS_TICKS = 7; // ticks for the front to cross the arc

    // a front of streaks sweeping horizontally across the arc around the emitter; each streak
    // circles the emitter with a slight outward drift
    private static void sweep(BendEmitter e, Spawn s) {
        int c = wind(e);
        Vector3f d = BendPresets.dir(e);
        // The sweep stays horizontal; a straight-up or straight-down direction leaves nothing
        // after zeroing y, so +x is used instead, and the normalize is needed after dropping y.
        d.y = 0f;
        if (d.lengthSquared() < 1e-4f) {
            d.set(1, 0, 0);
        }
        d.normalize();
        Vector3f right = BendPresets.side(d);
        float radius = e.scale > 0f ? e.scale : 4.5f;
        // p0 is the full arc in degrees and is halved here, so the default 140 sweeps from -70° to
        // +70°.
        float arc = (float) Math.toRadians((e.p0 > 0f ? e.p0 : SWEEP_ARC_DEG) / 2f);
        // the front moves linearly from one end of the arc to the other
        float front = Mth.lerp(Math.min(1f, (e.age - 1) / (float) SWEEP_CROSS_TICKS), -arc, arc);
        int n = s.n(5f);
        for (int i = 0; i < n; i++) {
            // the streak spawns a little behind the front
            float trail = s.r() * 0.3f;
            // The clamp keeps early streaks from spawning behind -arc while the front is still
            // near its start.
            float p = Mth.clamp(front - trail, -arc, arc);
            float r = radius * s.range(0.45f, 1f);
            float cp = Mth.cos(p);
            float sp = Mth.sin(p);
            float speed = s.range(0.4f, 0.6f); // tangential speed
            s.ribbon(e, e.x + (d.x * cp + right.x * sp) * r, e.y + s.s() * 0.45,
                    e.z + (d.z * cp + right.z * sp) * r,
                    (x, y, z, age, v) -> {
                        // move along the circle around the emitter, fading, drifting slightly
                        // outward and upward
                        float ang = (float) Math.atan2(x * right.x + z * right.z,
                                x * d.x + z * d.z);
                        float ca = Mth.cos(ang);
                        float sa = Mth.sin(ang);
                        float w = speed * (float) Math.exp(-age / 14.0);
                        float lx = -d.x * sa + right.x * ca;
                        float lz = -d.z * sa + right.z * ca;
                        v.set(lx * w + (d.x * ca + right.x * sa) * 0.05f, 0.012f,
                                lz * w + (d.z * ca + right.z * sa) * 0.05f);
                    })
                .color(c).width(0.32f).alpha(0.5f).length(12).life(s.range(14, 20))
                .turbulence(0.05f);
        }
    }

    // a shell of streaks circling the emitter on random tilted axes, with leaves and debris
    // carried by the same flow
    private static void shield(BendEmitter e, Spawn s) {
        int c = wind(e);
        float radius = e.scale > 0f ? e.scale : 2.5f;
        // Counts scale with the shell area relative to the default 2.5, which gives 1; radius 5
        // would give 4 but is capped at 3, and radius 1 gives 0.16, raised to 0.2.
        float scale = Mth.clamp(radius * radius / 6.25f, 0.2f, 3f); // spawn counts follow the shell area

        // streaks near the shell radius
        int eddies = s.n(2.4f * scale);
        for (int i = 0; i < eddies; i++) {
            Vector3f axis = shieldAxis(s);
            Vector3f p = onBand(s, axis, 0.4f);
            // each streak keeps its own shell radius
            float band = s.range(0.88f, 1.06f);
            float reach = radius * band;
            s.ribbon(e, e.x + p.x * reach, e.y + p.y * reach, e.z + p.z * reach,
                    shieldFlow(e, axis, s.range(0.30f, 0.46f), band))
                .color(c).width(0.22f + radius * 0.05f).alpha(0.5f).length(16)
                .life(s.range(22, 32)).turbulence(0.035f);
        }
        // leaves carried along by the shell flow
        int leaves = s.n(1.1f * scale);
        for (int i = 0; i < leaves; i++) {
            Vector3f axis = shieldAxis(s);
            Vector3f p = onBand(s, axis, 0.7f);
            float band = s.range(0.8f, 1.08f);
            float reach = radius * band;
            s.p(BendSprite.LEAF, e.x + p.x * reach, e.y + p.y * reach, e.z + p.z * reach)
                .carry(e, shieldFlow(e, axis, s.range(0.26f, 0.4f), band), 0.3f)
                .spin(s.s() * 0.45f)
                .color(LEAF_COLORS[s.random.nextInt(LEAF_COLORS.length)])
                .size(0.14f, 0.12f)
                .alpha(1f, 0.85f)
                .fadeIn(3)
                .life(s.range(26, 40));
        }
        // debris carried by the shell flow
        int debris = s.n(0.7f * scale);
        for (int i = 0; i < debris; i++) {
            Vector3f axis = shieldAxis(s);
            Vector3f p = onBand(s, axis, 0.7f);
            float band = s.range(0.75f, 1.02f);
            float reach = radius * band;
            s.p(BendSprite.DEBRIS, e.x + p.x * reach, e.y + p.y * reach, e.z + p.z * reach)
                .carry(e, shieldFlow(e, axis, s.range(0.24f, 0.36f), band), 0.18f)
                .spin(s.s() * 0.5f)
                .color(DEBRIS_COLORS[s.random.nextInt(DEBRIS_COLORS.length)])
                .size(0.12f, 0.10f)
                .alpha(1f, 0.85f)
                .fadeIn(3)
                .life(s.range(22, 34));
        }
    }

    // a random rotation axis tilted up to 0.95 rad off vertical
    private static Vector3f shieldAxis(Spawn s) {
        float theta = s.r() * 0.95f;
        float phi = s.r() * (float) Math.PI * 2f;
        Vector3f axis = new Vector3f(Mth.sin(theta) * Mth.cos(phi), Mth.cos(theta),
            Mth.sin(theta) * Mth.sin(phi));
        if (s.r() < 0.2f) {
            axis.negate(); // some rotate the other way
        }
        return axis;
    }

    // a random unit direction near the circle around [axis], spread along the axis by up to [spread]
    private static Vector3f onBand(Spawn s, Vector3f axis, float spread) {
        Vector3f b1 = BendPresets.side(axis);
        Vector3f b2 = new Vector3f(axis).cross(b1);
        float a = s.r() * (float) Math.PI * 2f;
        // The axial spread is added before normalizing, so the result stays a unit direction and
        // callers scale it by reach.
        return new Vector3f(b1).mul(Mth.cos(a)).add(new Vector3f(b2).mul(Mth.sin(a)))
            .add(new Vector3f(axis).mul(s.s() * spread))
            .normalize();
    }

    // the shell flow for one streak: a spin about its own axis plus a radial pull back to its
    // own shell radius
    private static WindField shieldFlow(BendEmitter e, Vector3f axis, float speed, float band) {
        return (x, y, z, age, v) -> {
            float r = (float) Math.sqrt(x * x + y * y + z * z);
            // Guards the division by r below.
            if (r < 0.001f) {
                v.set(axis).mul(0.1f); // at the core, just follow the axis
                return;
            }
            // The target radius reads e.scale on every call rather than capturing it at spawn, so
            // a shell whose scale changes keeps each streak at the same fraction band of the new
            // radius.
            float reach = (e.scale > 0f ? e.scale : 2.5f) * band;
            float nx = x / r;
            float ny = y / r;
            float nz = z / r;
            // Radial correction proportional to the gap; a streak 0.5 inside its reach gets 0.15
            // outward.
            float pull = (reach - r) * 0.3f;
            v.set((axis.y * nz - axis.z * ny) * speed + nx * pull,
                (axis.z * nx - axis.x * nz) * speed + ny * pull,
                (axis.x * ny - axis.y * nx) * speed + nz * pull);
        };
    }

    // streaks spawned around a moving source that hold at their spawn point for a few ticks,
    // then drift; nothing while standing still
    private static void trail(BendEmitter e, Spawn s) {
        float speed = BendPresets.speed(e);
        if (speed < 0.08f) {
            return; // standing still leaves nothing
        }
        int c = wind(e);
        float size = e.scale > 0f ? e.scale : 1f;
        // Speed 0.3 gives vigor 0.5 and s.n(1.25); 0.6 or more gives the full s.n(2.5).
        float vigor = Math.min(1f, speed / 0.6f); // faster movement spawns more streaks
        int n = s.n(2.5f * vigor);
        for (int i = 0; i < n; i++) {
            // random offset around the source
            float rx = s.s() * 0.45f * size;
            float ry = s.s() * 0.6f * size;
            float rz = s.s() * 0.45f * size;
            int hold = s.range(3, 6);
            // for the first few ticks pull back to the spawn point, then drift free
            s.ribbon(e, e.x + rx, e.y + ry, e.z + rz, (x, y, z, a, v) -> {
                if (a <= hold) {
                    // The hold pulls the streak back by the whole gap between its spawn offset and
                    // its current position; after the hold ticks this field leaves v unset.
                    v.set(rx - x, ry - y, rz - z);
                }
            }).color(c).width(0.18f * size).alpha(0.45f).length(14).life(s.range(16, 22))
                .turbulence(0.06f);
        }
    }

    // a ring of streaks thrown outward and upward from the feet on the first two ticks, with dust
    // kicked up on the first
    private static void jump(BendEmitter e, Spawn s) {
        int c = wind(e);
        float size = e.scale > 0f ? e.scale : 1f;
        if (e.age <= 2) {
            // Counts scale with size: 10 × size on the first tick, 5 × size on the second.
            int n = s.n((e.age == 1 ? 10 : 5) * size);
            for (int i = 0; i < n; i++) {
                float a = s.r() * (float) Math.PI * 2f;
                float ox = Mth.cos(a);
                float oz = Mth.sin(a);
                float base = s.range(0.35f, 0.5f) * size; // outward speed, decaying
                float swirl = s.range(0.04f, 0.08f);
                s.ribbon(e, e.x + ox * 0.3, e.y + 0.15 + s.r() * 0.2, e.z + oz * 0.3,
                        (x, y, z, age, v) -> {
                            float fade = (float) Math.exp(-age / 5.0);
                            // the outward push fades while the rise grows, plus a small swirl
                            // along the tangent
                            float uplift = 0.02f + 0.06f * (1f - fade);
                            // (-oz, ox) is the tangent to the outward direction, giving the small
                            // swirl.
                            v.set(ox * base * fade - oz * swirl,
                                    uplift,
                                    oz * base * fade + ox * swirl);
                        })
                    .color(c).width(0.24f * size).alpha(0.5f).length(12).life(s.range(14, 20))
                    .turbulence(0.05f);
            }
        }
        // dust kicked off the ground on the first tick
        if (e.age == 1) {
            int dust = s.n(5f * size);
            for (int i = 0; i < dust; i++) {
                float a = s.r() * (float) Math.PI * 2f;
                float out = s.range(0.04f, 0.1f) * size;
                s.p(BendSprite.DUST, e.x + s.s() * 0.5, e.y + 0.1, e.z + s.s() * 0.5)
                    .color(AIR_SOFT)
                    .size(0.5f * size, 1.2f * size)
                    .alpha(0.3f, 0f)
                    .velocity(Mth.cos(a) * out, 0.03, Mth.sin(a) * out)
                    .drag(0.92f)
                    .life(s.range(14, 20));
            }
        }
    }

    // a burst of streaks spraying out in all directions over the first three ticks, strongest on
    // the first
    private static void hit(BendEmitter e, Spawn s) {
        int c = wind(e);
        float size = e.scale > 0f ? e.scale : 1f;
        // The first tick gets 12 × size streaks at 0.55 power; ticks 2 and 3 get 3 × size at 0.3.
        if (e.age > 3) {
            return; // only the first three ticks
        }
        int n = s.n((e.age == 1 ? 12 : 3) * size);
        float power = e.age == 1 ? 0.55f : 0.3f;
        for (int i = 0; i < n; i++) {
            Vector3f p = onSphere(s);
            // a small constant sideways drift so the streaks don't fly straight out
            Vector3f spin = BendPresets.side(p).mul(s.range(0.08f, 0.16f));
            float punch = power * size * s.range(0.8f, 1.1f);
            s.ribbon(e, e.x + p.x * 0.2, e.y + p.y * 0.2, e.z + p.z * 0.2,
                    (x, y, z, age, v) -> {
                        float fade = (float) Math.exp(-age / 4.0);
                        v.set(p.x * punch * fade + spin.x,
                                p.y * punch * fade + spin.y,
                                p.z * punch * fade + spin.z);
                    })
                .color(c).width(0.26f * size).alpha(0.55f).length(10).life(s.range(12, 18))
                .turbulence(0.06f);
        }
    }

    // a spinning column widening from the base to the top and leaning with the direction:
    // spiraling streaks with orbiting leaves, debris and haze, and dust kicked out at the base
    private static void tornado(BendEmitter e, Spawn s) {
        int c = wind(e);
        float top = e.scale > 0f ? e.scale : 4.5f;
        float bottom = 0.9f;
        float height = 6f;
        // the whole column leans with the direction
        Vector3f dir = BendPresets.dir(e);
        // The axis shifts by 0.15 of the horizontal direction per block of height, so at the top
        // (6) it sits 0.9 off the base.
        float lx = dir.x * 0.15f;
        float lz = dir.z * 0.15f;
        // streaks climbing the column in a spiral
        int streaks = s.n(3.5f);
        for (int i = 0; i < streaks; i++) {
            float y = s.r() * height * 0.85f;
            float a0 = s.r() * (float) Math.PI * 2f;
            float scatter = s.range(0.80f, 1.05f);
            // The radius widens linearly with height; halfway up with the default top this is (0.9
            // + 4.5) / 2 = 2.7.
            float r0 = Mth.lerp(y / height, bottom, top) * scatter;
            float spin = s.range(0.42f, 0.55f);
            s.ribbon(e, e.x + Mth.cos(a0) * r0 + lx * y, e.y + y, e.z + Mth.sin(a0) * r0 + lz * y,
                    (x, yy, z, age, v) -> {
                        // Clamped so that above the top the target radius stays at top rather than
                        // extrapolating.
                        float waist = Mth.clamp(yy / height, 0f, 1f);
                        float r = Mth.lerp(waist, bottom, top) * scatter;
                        // distance from the leaning axis
                        float ax = x - lx * yy;
                        float az = z - lz * yy;
                        float off = (float) Math.sqrt(ax * ax + az * az);
                        if (off < 0.001f) {
                            v.set(0.05f, 0.12f, 0f); // at the axis, just go up
                            return;
                        }
                        float nx = ax / off;
                        float nz = az / off;
                        // the turn strengthens toward the top; above the column streaks are
                        // pushed outward
                        float w = spin * (0.8f + 0.4f * waist);
                        float pull = (r - off) * 0.18f + (yy > height ? 0.08f : 0f);
                        v.set(-nz * w + nx * pull,
                                0.1f + 0.05f * waist,              // climbs always, quicker at the top
                                nx * w + nz * pull);
                    })
                .color(c).width(0.34f).alpha(0.45f).length(18).life(s.range(24, 34))
                .turbulence(0.05f);
        }
        // leaves orbiting the column
        int leaves = s.n(6f);
        for (int i = 0; i < leaves; i++) {
            float y = s.r() * height;
            float r0 = Mth.lerp(y / height, bottom, top) * (0.6f + s.r() * 0.45f);
            // The phase advances with age and twists with height, so orbiting sprites line up
            // along a helix that turns each tick.
            float a0 = e.age * 0.5f + y * 1.4f + s.s() * 0.6f;
            float cx = Mth.cos(a0);
            float cz = Mth.sin(a0);
            float tang = 0.3f + s.r() * 0.15f;
            s.p(BendSprite.LEAF, e.x + cx * r0 + lx * y, e.y + y, e.z + cz * r0 + lz * y)
                .spin(s.s() * 0.45f)
                .color(LEAF_COLORS[s.random.nextInt(LEAF_COLORS.length)])
                .size(0.14f, 0.12f)
                .alpha(1f, 0.8f)
                .velocity(-cz * tang, 0.08 + s.r() * 0.08, cx * tang)
                .drag(0.94f)
                .life(s.range(14, 22));
        }
        // debris orbiting the lower part of the column
        int debris = s.n(4f);
        for (int i = 0; i < debris; i++) {
            float y = s.r() * height * 0.7f;
            float r0 = Mth.lerp(y / height, bottom, top) * (0.5f + s.r() * 0.4f);
            float a0 = e.age * 0.55f + y * 1.4f + s.s() * 0.6f;
            float cx = Mth.cos(a0);
            float cz = Mth.sin(a0);
            float tang = 0.35f + s.r() * 0.15f;
            s.p(BendSprite.DEBRIS, e.x + cx * r0 + lx * y, e.y + y, e.z + cz * r0 + lz * y)
                .spin(s.s() * 0.5f)
                .color(DEBRIS_COLORS[s.random.nextInt(DEBRIS_COLORS.length)])
                .size(0.12f, 0.10f)
                .alpha(1f, 0.8f)
                .velocity(-cz * tang, 0.06 + s.r() * 0.06, cx * tang)
                .drag(0.94f)
                .life(s.range(12, 20));
        }
        // soft smoke around the column, larger toward the top
        int haze = s.n(3f);
        for (int i = 0; i < haze; i++) {
            float y = s.r() * height;
            float r0 = Mth.lerp(y / height, bottom, top) * (0.75f + s.r() * 0.25f);
            float a0 = e.age * 0.5f + y * 1.4f + s.s() * 0.4f;
            float cx = Mth.cos(a0);
            float cz = Mth.sin(a0);
            s.p(BendSprite.SMOKE, e.x + cx * r0 + lx * y, e.y + y, e.z + cz * r0 + lz * y)
                .spin(s.s() * 0.05f)
                .color(DUST, AIR_SOFT)
                .size(0.6f + y * 0.12f, 1.0f + y * 0.15f)
                .alpha(0.14f, 0f)
                .velocity(-cz * 0.25, 0.06, cx * 0.25)
                .drag(0.92f)
                .life(s.range(14, 20));
        }
        // base dust kicked out onto the ground
        int dust = s.n(4f);
        for (int i = 0; i < dust; i++) {
            float a0 = s.r() * (float) Math.PI * 2f;
            // Base dust is spread by the top radius, not the narrow base.
            float r0 = top * (0.5f + s.r() * 0.5f);
            float cx = Mth.cos(a0);
            float cz = Mth.sin(a0);
            s.p(BendSprite.DUST, e.x + cx * r0, e.y + 0.1 + s.r() * 0.4, e.z + cz * r0)
                .color(DUST)
                .size(0.4f, 0.9f)
                .alpha(0.4f, 0f)
                .velocity(-cz * 0.3 - cx * 0.08, 0.12, cx * 0.3 - cz * 0.08)
                .drag(0.9f)
                .life(s.range(14, 20));
        }
    }

    // a small ring of streaks at the board spinning about the sideways axis, with dust thrown
    // backward
    private static void scooter(BendEmitter e, Spawn s) {
        int c = wind(e);
        float size = e.scale > 0f ? e.scale : 1f;
        float r = 0.5f * size;
        Vector3f forward = BendPresets.dir(e);
        Vector3f back = new Vector3f(forward).negate();
        // the ring lies in the plane of [perp, k], normal to the spin axis
        Vector3f up = BendPresets.side(forward).negate(); // spin axis, sideways to the direction
        Vector3f perp = new Vector3f(forward);
        Vector3f k = new Vector3f(up).cross(perp);
        int n = s.n(2.5f);
        for (int i = 0; i < n; i++) {
            float ang = s.r() * (float) Math.PI * 2f;
            Vector3f p = new Vector3f(perp).mul(Mth.cos(ang))
                .add(new Vector3f(k).mul(Mth.sin(ang)))
                .add(new Vector3f(up).mul(s.s() * 0.6f))
                .normalize();
            float spin = s.range(0.26f, 0.36f); // spin speed about the axis
            s.ribbon(e, e.x + p.x * r, e.y + 0.6 + p.y * r, e.z + p.z * r,
                    (x, y, z, age, v) -> {
                        // This 0.6 must match the 0.6 added to the spawn height, or the ring
                        // center drifts off the spawn ring.
                        float ly = y - 0.6f; // the ring's center sits 0.6 above the emitter
                        float off = (float) Math.sqrt(x * x + ly * ly + z * z);
                        // Beyond 2.6 × r (1.3 at size 1) the streak is left to drift instead of
                        // being pulled back.
                        if (off < 0.001f || off > r * 2.6f) {
                            return; // at the center or far off the ring: leave the streak alone
                        }
                        float nx = x / off;
                        float ny = ly / off;
                        float nz = z / off;
                        float push = (r - off) * 0.35f; // keep riding the ring
                        // spin about the axis plus a radial pull back to the ring
                        v.set((up.y * nz - up.z * ny) * spin + nx * push,
                                (up.z * nx - up.x * nz) * spin + ny * push,
                                (up.x * ny - up.y * nx) * spin + nz * push);
                    })
                .color(c).width(0.16f * size).alpha(0.5f).length(10).life(s.range(12, 16))
                .turbulence(0.03f);
        }
        // dust thrown backward off the board
        int dust = s.n(2f);
        for (int i = 0; i < dust; i++) {
            s.p(BendSprite.DUST, e.x + s.s() * 0.4, e.y + 0.05, e.z + s.s() * 0.4)
                .color(DUST)
                .size(0.4f * size, 1.0f * size)
                .alpha(0.35f, 0f)
                .velocity(back.x * 0.08, 0.03, back.z * 0.08)
                .drag(0.9f)
                .life(s.range(10, 14));
        }
    }

    private static final float PULL_LEAD_STREAKS = 4f; // streaks per tick for the first five ticks
    private static final float PULL_SETTLE_STREAKS = 1.5f; // streaks per tick after that
    private static final int PULL_FRONT_TICKS = 4; // ticks for the spawn front to reach the target

    // streaks drawn in along the beam from the target toward the emitter; each lives about as
    // long as it needs to travel back to the emitter
    private static void pull(BendEmitter e, Spawn s) {
        int c = wind(e);
        Vector3f ray = new Vector3f(e.vx, e.vy, e.vz);
        float range = ray.length();
        // A beam shorter than 0.01 gives no direction to divide by, so nothing spawns.
        if (range < 0.01f) {
            return;
        }
        Vector3f d = new Vector3f(ray).div(range);
        Vector3f right = BendPresets.side(d);
        Vector3f up = BendPresets.lift(d, right);
        // The front reaches 0.25 of the beam at age 1 and the full beam from age 4 on.
        float front = Mth.clamp(e.age / (float) PULL_FRONT_TICKS, 0f, 1f);
        int n = s.n(e.age <= 5 ? PULL_LEAD_STREAKS : PULL_SETTLE_STREAKS);
        for (int i = 0; i < n; i++) {
            // spawn near the front, which moves out to the target over the first ticks
            float t = front * s.range(0.75f, 1f);
            float ang = s.r() * (float) Math.PI * 2f;
            float off = s.range(0.15f, 0.4f);
            float ox = Mth.cos(ang) * off;
            float oy = Mth.sin(ang) * off;
            float speed = s.range(0.5f, 0.65f);
            float spin = s.range(0.15f, 0.25f); // tangential curl
            // live long enough to travel back to the emitter
            int life = Math.max(4, Math.round(range * t / speed) + 2);
            s.ribbon(e, e.x + ray.x * t + right.x * ox + up.x * oy,
                    e.y + ray.y * t + right.y * ox + up.y * oy,
                    e.z + ray.z * t + right.z * ox + up.z * oy,
                    (x, y, z, age, v) -> {
                        // offset from the beam: curl around it and pull back toward it while
                        // moving toward the emitter
                        float along = x * d.x + y * d.y + z * d.z;
                        float rx = x - d.x * along;
                        float ry = y - d.y * along;
                        float rz = z - d.z * along;
                        float radial = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
                        float px = 0, py = 0, pz = 0;
                        if (radial > 0.001f) {
                            // (d × offset) / radial is a unit tangent around the beam, scaled by
                            // spin; on the beam no curl is added.
                            px = (d.y * rz - d.z * ry) / radial * spin;
                            py = (d.z * rx - d.x * rz) / radial * spin;
                            pz = (d.x * ry - d.y * rx) / radial * spin;
                        }
                        // Each streak moves toward the emitter at speed, curls around the beam,
                        // and is pulled back onto it in proportion to its offset.
                        v.set(-d.x * speed + px - rx * 0.15f,
                                -d.y * speed + py - ry * 0.15f,
                                -d.z * speed + pz - rz * 0.15f);
                    })
                .color(c).width(0.22f).alpha(0.55f).length(10).life(life)
                .turbulence(0.03f);
        }
    }

    /**
     * Picks a height, then an angle around that height's ring; the ring radius keeps the result on
     * the unit sphere.
     */
    private static Vector3f onSphere(Spawn s) {
        float z = s.s();
        float a = s.r() * (float) Math.PI * 2f;
        // The max keeps rounding from passing a negative value to sqrt.
        float ring = (float) Math.sqrt(Math.max(0f, 1f - z * z));
        return new Vector3f(ring * Mth.cos(a), z, ring * Mth.sin(a));
    }
}
