package gg.melravel.lectern.effects.impl.bending;

import java.util.Map;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/** Water, ice, healing and blood preset bends. */
final class WaterPresets {

    /**
     * Holder for static presets only; never instantiated.
     */
    private WaterPresets() {
    }

    /**
     * Tints are packed 0xRRGGBB ints, used as gradient endpoints and as the base tint handed to
     * e.color.
     */
    static final int WATER = 0x3FA9F5;
    static final int DEEP = 0x1C6FC4;
    static final int FOAM = 0xE4F6FF;
    static final int ICE = 0xBDEBFF;
    static final int HEAL = 0x6CF5C8;
    static final int BLOOD = 0x8E0F1E;
    static final int BLOOD_DARK = 0x4A0609;
    static final int BLOOD_LIGHT = 0xC8233F;

    /**
     * Keys are the preset names looked up by callers; putting an existing key again replaces the
     * earlier preset.
     */
    static void register(Map<String, BendPreset> presets) {
        // a flowing ribbon that twirls and thins toward the tip
        presets.put("water_whip", BendPreset.once(9, WaterPresets::whip));
        presets.put("water_splash", BendPreset.once(1, WaterPresets::splash));
        presets.put("water_wave", BendPreset.flying(WaterPresets::wave));
        presets.put("ice_shard", BendPreset.flying(WaterPresets::shard));
        presets.put("ice_hit", BendPreset.once(1, WaterPresets::iceHit));
        // tendril, heal, bloodGrip and jet are registered as bare method references, with no once
        // or flying wrapper around them.
        presets.put("water_tendril", WaterPresets::tendril);
        presets.put("water_heal", WaterPresets::heal);
        presets.put("blood_grip", WaterPresets::bloodGrip);
        presets.put("water_jet", WaterPresets::jet);
        // a frosted cone of breath
        presets.put("frost_breath", BendPreset.once(14, WaterPresets::frostBreath));
    }

    private static void whip(BendEmitter e, Spawn s) {
        // a long ribbon that flicks out and recoils, thick at the root, wispy at the frayed tip
        int color = e.color(WATER);
        Vector3f dir = BendPresets.dir(e);
        Vector3f side = BendPresets.side(dir);
        Vector3f up = BendPresets.lift(dir, side);
        float reach = BendPresets.length(e);
        // Zero or negative scale falls back to 1, so an unset scale still draws a full-size whip.
        float thick = e.scale > 0 ? e.scale : 1.0F;
        // reach out then recoil as the emitter ages
        float head = Math.min(1.0F, e.age / 5.0F);
        // The tail starts chasing at age 4 and reaches the tip at age 9. At age 6 only t from 0.4
        // to 1 is drawn, and at 9 both ends are 1, so everything sits at the tip.
        float from = Math.max(0.0F, (e.age - 4) / 5.0F);

        int body = s.n(28f * thick);
        for (int i = 0; i < body; i++) {
            // Samples the visible stretch between the tail and the head, so the body only covers
            // what is currently extended.
            float t = Mth.lerp(s.r(), from, head);
            double[] p = whipPoint(e, dir, side, up, reach, t);
            float jitter = 0.12F * thick;
            s.p(BendSprite.GLOW, p[0] + s.s() * jitter, p[1] + s.s() * jitter, p[2] + s.s() * jitter)
                    .color(BendPresets.light(color, 0.15f), color)
                    .size(0.35f * thick, 0.1f).alpha(0.55f, 0f)
                    .velocity(dir.x * 0.05, dir.y * 0.05, dir.z * 0.05)
                    .life(s.range(4, 7));
        }

        // beaded droplets flung along the lash
        int drops = s.n(10f * thick);
        for (int i = 0; i < drops; i++) {
            float t = Mth.lerp(s.r(), from, head);
            double[] p = whipPoint(e, dir, side, up, reach, t);
            s.p(BendSprite.DROPLET, p[0], p[1], p[2])
                    .color(FOAM, color).size(0.12f, 0.07f).alpha(0.9f, 0.2f)
                    .velocity(s.s() * 0.08 + dir.x * 0.12, s.r() * 0.12, s.s() * 0.08 + dir.z * 0.12)
                    .gravity(0.9f).drag(0.98f).collide().life(s.range(10, 18));
        }

        // a few frayed streaks racing off the tip
        int streaks = s.n(5f);
        for (int i = 0; i < streaks; i++) {
            // Streaks start exactly at the head, not along the body.
            double[] p = whipPoint(e, dir, side, up, reach, head);
            s.p(BendSprite.STREAK, p[0], p[1], p[2])
                    .facing(BendingParticle.Facing.VELOCITY)
                    .color(FOAM).size(0.5f, 0.2f).alpha(0.8f, 0f)
                    .velocity(dir.x * 0.35 + s.s() * 0.05, dir.y * 0.35, dir.z * 0.35 + s.s() * 0.05)
                    .drag(0.8f).life(5);
        }
    }

    /** a point on the whip's curling path, parameterised by t in [0,1]. */
    private static double[] whipPoint(BendEmitter e, Vector3f dir, Vector3f side, Vector3f up,
                                      float reach, float t) {
        // sideways wave that fades toward the tip, plus an upward arc
        float wave = Mth.sin(t * (float) Math.PI * 2.0F) * 0.35F * (1.0F - t);
        // The arc lifts the middle most, 0.4 at t = 0.5, and returns to the line at both ends.
        float arc = Mth.sin(t * (float) Math.PI) * 0.4F;
        return new double[]{
                e.x + dir.x * reach * t + side.x * wave + up.x * arc,
                e.y + dir.y * reach * t + side.y * wave + up.y * arc,
                e.z + dir.z * reach * t + side.z * wave + up.z * arc
        };
    }

    private static void splash(BendEmitter e, Spawn s) {
        // a dome of droplets, a mist burst, and a flat ring at the waterline
        burst(s, e.x, e.y, e.z, e.color(WATER), e.scale > 0 ? e.scale : 1.0F);
    }

    /** the shared burst: droplet dome, mist, flat ring. */
    static void burst(Spawn s, double x, double y, double z, int color, float size) {
        int drops = s.n(26f * size);
        for (int i = 0; i < drops; i++) {
            s.p(BendSprite.DROPLET, x, y, z)
                    .color(FOAM, color).size(0.14f, 0.08f).alpha(1f, 0.3f)
                    .velocity(s.s() * 0.22 * size, 0.1 + s.r() * 0.28 * size, s.s() * 0.22 * size)
                    .gravity(1.0f).drag(0.98f).collide()
                    .life(s.range(14, 26));
        }

        int mist = s.n(8f * size);
        for (int i = 0; i < mist; i++) {
            s.p(BendSprite.SMOKE, x + s.s() * 0.4 * size, y + s.r() * 0.5, z + s.s() * 0.4 * size)
                    .color(FOAM, BendPresets.light(color, 0.5f)).size(0.5f * size, 1.3f * size).alpha(0.45f, 0f)
                    .velocity(s.s() * 0.03, 0.02, s.s() * 0.03)
                    .spin(s.s() * 0.05f).life(s.range(18, 30));
        }

        // A single flat ring lifted 0.05 above y so it is not drawn level with the surface.
        if (s.n(1f) > 0) s.p(BendSprite.RING, x, y + 0.05, z).facing(BendingParticle.Facing.FLAT)
                .color(FOAM).size(0.4f * size, 2.6f * size).alpha(0.7f, 0f).life(12);
    }

    private static void wave(BendEmitter e, Spawn s) {
        // a rolling sheet of white foam over a translucent body of water
        int color = e.color(WATER);
        Vector3f heading = BendPresets.dir(e);
        // The wave travels only horizontally, so the vertical part of the heading is dropped.
        heading.y = 0f;
        // A near-vertical heading leaves length below 0.01; fall back to +x so normalize does not
        // divide by almost zero.
        if (heading.lengthSquared() < 1e-4f) {
            heading.set(1f, 0f, 0f);
        }
        heading.normalize();
        // the across-direction the crest spans
        Vector3f across = new Vector3f(-heading.z, 0f, heading.x);

        float height = e.scale > 0 ? e.scale : 4.0F;
        // With the defaults (height 4, width 7), foam asks for n(15.4), spray n(6.3) and body
        // n(5.6).
        float width = e.p0 > 0 ? e.p0 : 7.0F;

        // the white crowning foam
        int foam = s.n(width * 2.2f);
        for (int i = 0; i < foam; i++) {
            float w = s.s() * width * 0.5f;
            double x = e.x + across.x * w + heading.x * s.s() * 0.5;
            double z = e.z + across.z * w + heading.z * s.s() * 0.5;
            // Foam sits near the crest, from 0.85 of the height upward.
            double y = e.y + height * (0.85 + s.r() * 0.2);
            s.p(BendSprite.SMOKE, x, y, z)
                    .color(FOAM, BendPresets.light(color, 0.3f)).size(0.8f, 1.6f).alpha(0.7f, 0f)
                    .velocity(heading.x * 0.25, -0.05, heading.z * 0.25)
                    .spin(s.s() * 0.08f).life(s.range(10, 18));
        }

        // the spray peeling off the lip
        int spray = s.n(width * 0.9f);
        for (int i = 0; i < spray; i++) {
            float w = s.s() * width * 0.5f;
            s.p(BendSprite.DROPLET, e.x + across.x * w, e.y + height * s.r(), e.z + across.z * w)
                    .color(FOAM, color).size(0.16f, 0.08f).alpha(0.9f, 0.2f)
                    .velocity(heading.x * (0.3 + s.r() * 0.3), 0.15 + s.r() * 0.25, heading.z * (0.3 + s.r() * 0.3))
                    .gravity(1.0f).collide().life(s.range(12, 22));
        }

        // the faint body of the wall behind the foam
        int body = s.n(width * 0.8f);
        for (int i = 0; i < body; i++) {
            float w = s.s() * width * 0.5f;
            // Subtracting heading puts the body one unit behind the foam line.
            s.p(BendSprite.GLOW, e.x + across.x * w - heading.x, e.y + height * s.r() * 0.8, e.z + across.z * w - heading.z)
                    .color(color, BendPresets.mix(color, DEEP, 0.6f)).size(1.4f, 0.6f).alpha(0.3f, 0f).life(10);
        }
    }

    private static void shard(BendEmitter e, Spawn s) {
        // a frosted crystal that streaks along its path, with a cold mist behind it
        int color = e.color(ICE);
        float size = e.scale > 0 ? e.scale : 1.0F;

        if (s.n(1f) > 0) {
            s.p(BendSprite.SHARD, e.x, e.y, e.z).facing(BendingParticle.Facing.VELOCITY)
                    .color(0xFFFFFF, color).size(0.55f * size, 0.5f * size).alpha(1f, 0.8f)
                    .velocity(e.vx * 0.01, e.vy * 0.01, e.vz * 0.01).life(2);
        }

        int glints = s.n(3f);
        for (int i = 0; i < glints; i++) {
            s.p(BendSprite.SPARK, e.x + s.s() * 0.15 * size, e.y + s.s() * 0.15 * size, e.z + s.s() * 0.15 * size)
                    .emissive().color(0xFFFFFF, color).size(0.14f * size, 0.02f).alpha(0.9f, 0f).life(s.range(6, 10));
        }

        int mist = s.n(2f);
        for (int i = 0; i < mist; i++) {
            // Offsets against the emitter's m vector, so the mist trails behind the shard.
            s.p(BendSprite.GLOW, e.x - e.mx * s.r(), e.y - e.my * s.r(), e.z - e.mz * s.r())
                    .color(color).size(0.3f, 0.6f).alpha(0.35f, 0f).life(s.range(8, 14));
        }
    }

    private static void iceHit(BendEmitter e, Spawn s) {
        // shards leaping off, frost bursting, and scattered glints, like breaking ice
        int color = e.color(ICE);
        float size = e.scale > 0 ? e.scale : 1.0F;

        int shards = s.n(14f * size);
        for (int i = 0; i < shards; i++) {
            s.p(BendSprite.SHARD, e.x, e.y, e.z).facing(BendingParticle.Facing.VELOCITY)
                    .color(0xFFFFFF, color).size(0.28f * size, 0.18f * size).alpha(1f, 0.4f)
                    .velocity(s.s() * 0.3, 0.05 + s.r() * 0.3, s.s() * 0.3)
                    .gravity(1.1f).collide().life(s.range(12, 22));
        }

        int frost = s.n(10f * size);
        for (int i = 0; i < frost; i++) {
            s.p(BendSprite.SMOKE, e.x + s.s() * 0.3, e.y + s.s() * 0.3, e.z + s.s() * 0.3)
                    .color(0xFFFFFF, color).size(0.4f * size, 1.1f * size).alpha(0.5f, 0f)
                    .velocity(s.s() * 0.05, 0.01, s.s() * 0.05)
                    .spin(s.s() * 0.06f).life(s.range(14, 24));
        }

        int glints = s.n(8f * size);
        for (int i = 0; i < glints; i++) {
            s.p(BendSprite.SPARK, e.x, e.y, e.z).emissive().color(0xFFFFFF, color)
                    .size(0.2f, 0.02f).alpha(1f, 0f)
                    .velocity(s.s() * 0.18, s.s() * 0.18, s.s() * 0.18)
                    .drag(0.85f).life(s.range(8, 14));
        }
    }

    private static void tendril(BendEmitter e, Spawn s) {
        // a thin curling tentacle of water spiralling along a bowed line
        int color = e.color(WATER);
        Vector3f dir = BendPresets.dir(e);
        Vector3f side = BendPresets.side(dir);
        Vector3f up = BendPresets.lift(dir, side);
        float reach = BendPresets.length(e);
        float thick = e.scale > 0 ? e.scale : 1.0F;
        // the swirl drifts over time so the tentacle snakes
        float phase = e.age * 0.25f;

        // At least 6 per unit thickness for short reaches; reach 4 with thickness 1 gives n(12).
        int count = s.n(Math.max(6f, reach * 3f) * thick);
        for (int i = 0; i < count; i++) {
            float t = s.r();
            // a bowed line that curls in a spiral: chord + sine bow + two offset oscillations
            float bend = Mth.sin(t * (float) Math.PI) * 0.8f;
            // Sine and cosine of the same angle with equal amplitude trace a circle around the
            // bowed line.
            float swirlA = Mth.sin(t * 9f - phase) * 0.25f * thick;
            float swirlB = Mth.cos(t * 9f - phase) * 0.25f * thick;
            double x = e.x + dir.x * reach * t + up.x * bend + side.x * swirlA + up.x * swirlB;
            double y = e.y + dir.y * reach * t + up.y * bend + side.y * swirlA + up.y * swirlB;
            double z = e.z + dir.z * reach * t + up.z * bend + side.z * swirlA + up.z * swirlB;
            s.p(BendSprite.GLOW, x, y, z).color(BendPresets.light(color, 0.2f), color)
                    .size(0.32f * thick, 0.08f).alpha(0.6f, 0f)
                    .velocity(dir.x * 0.08, dir.y * 0.08, dir.z * 0.08)
                    .life(s.range(4, 7));
        }

        // now and then a drop falling from along the line
        if (s.n(2f) > 0) {
            float t = s.r();
            // Starts 0.6 above the line so the drop visibly falls from it.
            s.p(BendSprite.DROPLET, e.x + dir.x * reach * t, e.y + dir.y * reach * t + 0.6, e.z + dir.z * reach * t)
                    .color(FOAM, color).size(0.1f, 0.06f).alpha(0.9f, 0.3f)
                    .gravity(0.9f).life(s.range(10, 16));
        }

        // rising sparkles around the emitter's velocity offset
        int sparkles = s.n(2f);
        for (int i = 0; i < sparkles; i++) {
            // Centered on position plus velocity, i.e. one step ahead of the emitter.
            double x = e.x + e.vx + s.s() * 0.5;
            double y = e.y + e.vy + s.r() * 1.2;
            double z = e.z + e.vz + s.s() * 0.5;
            s.p(BendSprite.SPARK, x, y, z).emissive().color(HEAL)
                    .size(0.14f, 0.04f).alpha(0.9f, 0f)
                    .velocity(0, 0.04, 0).life(s.range(10, 16));
        }
    }

    private static void heal(BendEmitter e, Spawn s) {
        // mending motes orbiting the emitter and rising sparkles
        int color = e.color(HEAL);
        // Zero or negative scale falls back to a radius of 0.9.
        float radius = e.scale > 0 ? e.scale : 0.9F;
        // a slow orbit driven by age
        float spin = e.age * 0.3f;

        // a ring of motes circling the emitter, bobbing up and down
        int ring = s.n(6f);
        for (int i = 0; i < ring; i++) {
            // Odd-indexed motes are shifted half a turn, so motes sit on opposite sides of the
            // orbit.
            float a = spin + s.r() * 0.6f + (i % 2) * (float) Math.PI;
            // Height is 0.9 ± 0.4, bobbing between 0.5 and 1.3 above the emitter.
            float h = 0.3f + Mth.sin(e.age * 0.1f + i) * 0.4f + 0.6f;
            s.p(BendSprite.GLOW, e.x + Mth.cos(a) * radius, e.y + h, e.z + Mth.sin(a) * radius)
                    .color(WATER, color).size(0.3f, 0.1f).alpha(0.7f, 0f).life(s.range(5, 8));
        }

        int sparkles = s.n(2f);
        for (int i = 0; i < sparkles; i++) {
            float a = s.r() * (float) (Math.PI * 2);
            float r = radius * s.r();
            s.p(BendSprite.SPARK, e.x + Mth.cos(a) * r, e.y + s.r() * 0.5, e.z + Mth.sin(a) * r)
                    .emissive().color(0xFFFFFF, color).size(0.16f, 0.04f).alpha(1f, 0f)
                    .velocity(0, 0.05 + s.r() * 0.04, 0).life(s.range(14, 22));
        }
    }

    private static void bloodGrip(BendEmitter e, Spawn s) {
        // a red glow wrapping the target: a tight coil of lit strands
        int color = e.color(BLOOD);
        float radius = e.scale > 0 ? e.scale : 1.0F;
        // The coil radius is 0.42 of the scale; e.g. scale 2 wraps at 0.84.
        float wrap = 0.42F * radius;

        // bright strands coil in a helix, rising from the base
        int strands = s.n(14f * radius);
        for (int i = 0; i < strands; i++) {
            float t = s.r();
            float height = 0.1f + t * 1.8f;
            // 1.6 turns over the coil's 1.8 height, turning with age, with two strands half a turn
            // apart.
            float a = t * (float) (Math.PI * 2) * 1.6f + e.age * 0.12f + (i % 2) * (float) Math.PI;
            // Bulges by up to 0.12 at mid-height and stays at wrap at both ends.
            float r = wrap + Mth.sin(t * (float) Math.PI) * 0.12F;
            s.p(BendSprite.GLOW, e.x + Mth.cos(a) * r, e.y + height, e.z + Mth.sin(a) * r)
                    .color(BLOOD_LIGHT, color).size(0.2f * radius, 0.05f).alpha(0.85f, 0f)
                    .life(s.range(4, 7));
        }

        // drops falling from the coil
        int drops = s.n(2f * radius);
        for (int i = 0; i < drops; i++) {
            float a = s.r() * (float) (Math.PI * 2);
            double y = e.y + 1.2 + s.r() * 0.6;
            s.p(BendSprite.DROPLET, e.x + Mth.cos(a) * wrap, y, e.z + Mth.sin(a) * wrap)
                    .color(color, BLOOD_DARK).size(0.09f, 0.06f).alpha(1f, 0.6f)
                    .velocity(0, -0.02, 0).gravity(1.0f).life(s.range(12, 18));
        }

        // a faint dark haze
        int haze = s.n(2f * radius);
        for (int i = 0; i < haze; i++) {
            s.p(BendSprite.SMOKE, e.x + s.s() * 0.5 * radius, e.y + s.r() * 1.8, e.z + s.s() * 0.5 * radius)
                    .color(BLOOD_DARK, color).size(0.4f * radius, 0.9f * radius).alpha(0.3f, 0f)
                    .velocity(s.s() * 0.01, 0.01, s.s() * 0.01).life(s.range(12, 20));
        }
    }

    private static void jet(BendEmitter e, Spawn s) {
        // a jet thrown backward from the source: a needle stream and a spray
        int color = e.color(WATER);
        Vector3f dir = BendPresets.dir(e);
        // The copy keeps dir unchanged while back points the other way.
        Vector3f back = new Vector3f(dir).negate();
        float size = e.scale > 0 ? e.scale : 1.0F;

        // a tight bundle of streaks shooting backward
        int streaks = s.n(6f * size);
        for (int i = 0; i < streaks; i++) {
            s.p(BendSprite.STREAK, e.x + s.s() * 0.12 * size, e.y + s.s() * 0.12 * size, e.z + s.s() * 0.12 * size)
                    .facing(BendingParticle.Facing.VELOCITY).color(FOAM, color)
                    .size(0.35f * size, 0.12f).alpha(0.8f, 0f)
                    .velocity(back.x * 0.3, back.y * 0.3, back.z * 0.3).drag(0.8f).life(s.range(4, 6));
        }

        // a spray of droplets thrown opposite the heading
        int drops = s.n(8f * size);
        for (int i = 0; i < drops; i++) {
            s.p(BendSprite.DROPLET, e.x + s.s() * 0.2, e.y + s.s() * 0.2, e.z + s.s() * 0.2)
                    .color(FOAM, color).size(0.12f, 0.06f).alpha(0.9f, 0.2f)
                    .velocity(back.x * (0.25 + s.r() * 0.2) + s.s() * 0.05, 0.05 + s.r() * 0.1, back.z * (0.25 + s.r() * 0.2) + s.s() * 0.05)
                    .gravity(0.8f).drag(0.97f).life(s.range(8, 14));
        }

        // mist drifting back along the jet
        int mist = s.n(2f * size);
        for (int i = 0; i < mist; i++) {
            s.p(BendSprite.SMOKE, e.x + s.s() * 0.2, e.y + s.s() * 0.2, e.z + s.s() * 0.2)
                    .color(FOAM, BendPresets.light(color, 0.4f)).size(0.5f * size, 1.2f * size).alpha(0.35f, 0f)
                    .velocity(back.x * 0.05, 0.01, back.z * 0.05).spin(s.s() * 0.04f).life(s.range(10, 16));
        }
    }

    private static void frostBreath(BendEmitter e, Spawn s) {
        // a cone of frost forward from the source: a drifting mist filling the
        // cone, scattered ice shards blown along, and cold sparks, with a faint plume at the source
        int color = e.color(ICE);
        Vector3f dir = BendPresets.dir(e);
        Vector3f side = BendPresets.side(dir);
        Vector3f up = BendPresets.lift(dir, side);
        // A non-positive length falls back to a 6-unit cone.
        float reach = BendPresets.length(e) > 0 ? BendPresets.length(e) : 6.0F;
        // p0 is the half-angle in degrees, defaulting to 30; tan 30° ≈ 0.577, so at reach 6 the
        // cone is about 3.46 wide in radius.
        float tan = (float) Math.tan(Math.toRadians(e.p0 > 0 ? e.p0 : 30.0));
        // ease the breath in over the first few ticks
        float front = Math.min(1.0F, e.age / 6.0F);

        // misty clouds filling the cone
        int mist = s.n(26f);
        for (int i = 0; i < mist; i++) {
            // Mist fills from 10% to 100% of the current reach, leaving the mouth clear.
            float d = reach * (0.1F + s.r() * 0.9F) * front;
            double[] p = conePoint(s, e, dir, side, up, d, tan);
            s.p(BendSprite.SMOKE, p[0], p[1], p[2])
                    .color(0xFFFFFF, color).size(0.5f, 1.1f).alpha(0.5f, 0f)
                    .velocity(dir.x * 0.08, dir.y * 0.08, dir.z * 0.08)
                    .spin(s.s() * 0.04f).life(s.range(12, 20));
        }

        // ice shards blown out in the far half
        int crystals = s.n(10f);
        for (int i = 0; i < crystals; i++) {
            // Shards keep to the far half, 50% to 100% of the current reach.
            float d = reach * (0.5F + s.r() * 0.5F) * front;
            double[] p = conePoint(s, e, dir, side, up, d, tan);
            s.p(BendSprite.SHARD, p[0], p[1], p[2])
                    .facing(BendingParticle.Facing.VELOCITY).color(0xFFFFFF, color)
                    .size(0.14f, 0.1f).alpha(1f, 0.7f)
                    .velocity(dir.x * 0.2 + s.s() * 0.02, dir.y * 0.2, dir.z * 0.2 + s.s() * 0.02)
                    .drag(0.97f).life(s.range(10, 16));
        }

        // cold sparks scattered through the breath
        int glints = s.n(5f);
        for (int i = 0; i < glints; i++) {
            double[] p = conePoint(s, e, dir, side, up, reach * s.r() * front, tan);
            s.p(BendSprite.SPARK, p[0], p[1], p[2])
                    .emissive().color(0xFFFFFF, color).size(0.12f, 0.02f).alpha(1f, 0f)
                    .velocity(s.s() * 0.05, s.r() * 0.05, s.s() * 0.05).life(s.range(6, 12));
        }

        // a soft frosted plume at the source
        int plume = s.n(4f);
        for (int i = 0; i < plume; i++) {
            s.p(BendSprite.GLOW, e.x + s.s() * 0.2, e.y + s.s() * 0.2, e.z + s.s() * 0.2)
                    .color(0xFFFFFF, color).size(0.8f, 0.4f).alpha(0.5f, 0f).life(6);
        }
    }

    /** A uniform point in the cone's cross-section at forward distance {@code d}, where {@code tan} is the tangent of the half-angle. */
    private static double[] conePoint(Spawn s, BendEmitter e, Vector3f dir, Vector3f side,
                                      Vector3f up, float d, float tan) {
        // sqrt keeps the spread uniform over the cross-section rather than crowding the core
        float ring = (float) Math.sqrt(s.r()) * d * tan;
        float a = s.r() * (float) (Math.PI * 2);
        float ox = Mth.cos(a) * ring;
        float oy = Mth.sin(a) * ring;
        return new double[]{
                e.x + dir.x * d + side.x * ox + up.x * oy,
                e.y + dir.y * d + side.y * ox + up.y * oy,
                e.z + dir.z * d + side.z * ox + up.z * oy
        };
    }
}
