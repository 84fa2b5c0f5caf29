package gg.melravel.lectern.effects.impl.bending;

import java.util.Map;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * All the earth, metal, and lava presets, added to the preset map by {@link #register}.
 */
final class EarthPresets {

    // Dust and rock colors shared by the earth presets.
    static final int DUST = 0x8B7355;
    static final int DUST_LIGHT = 0xB09A7A;
    static final int ROCK = 0x6E6259;
    static final int ROCK_DARK = 0x4A3F36;
    // Default metal tint.
    static final int METAL = 0xC9CED6;
    // Molten rock, ember, and soot for the lava wave.
    static final int LAVA = 0xFF5A0A;
    static final int EMBER = 0xFFB35C;
    static final int SOOT = 0x3A302A;

    private EarthPresets() {}

    static void register(Map<String, BendPreset> presets) {
        // put replaces any entry already under the same key, so a name registered twice keeps the
        // later preset.
        presets.put("rock_trail", BendPreset.flying(EarthPresets::rockTrail));
        presets.put("rock_impact", BendPreset.once(6, EarthPresets::rockImpact));
        presets.put("earth_slam", BendPreset.once(12, EarthPresets::slam));
        presets.put("earth_rise", BendPreset.once(10, EarthPresets::rise));
        presets.put("metal_trail", BendPreset.flying(EarthPresets::metalTrail));
        presets.put("metal_hit", BendPreset.once(1, EarthPresets::metalHit));
        presets.put("lava_wave", BendPreset.flying(EarthPresets::lavaWave));
        presets.put("earth_wall_rise", BendPreset.once(12, EarthPresets::wallRise));
        presets.put("earth_spike_line", BendPreset.flying(EarthPresets::spikeLine));
        presets.put("seismic_pulse", BendPreset.once(14, EarthPresets::seismicPulse));
    }

    // A rock in flight: a dust cloud streaming behind and chipped rock falling off it,
    // scaled by the size of the mass.
    private static void rockTrail(BendEmitter e, Spawn s) {
        // A scale of zero or below falls back to 1, so an unset scale still draws a unit-sized
        // trail.
        float c = e.scale > 0 ? e.scale : 1f;
        int dust = s.n(3 * c);
        for (int i = 0; i < dust; i++) {
            // Dust lies up to two motion steps behind the rock (s.r() * 2.0 on the reversed
            // motion), plus up to 0.3 * c of jitter each way.
            double x = e.x - e.mx * s.r() * 2.0 + s.s() * 0.3 * c;
            double y = e.y - e.my * s.r() * 2.0 + s.s() * 0.3 * c;
            double z = e.z - e.mz * s.r() * 2.0 + s.s() * 0.3 * c;
            s.p(BendSprite.DUST, x, y, z).color(DUST_LIGHT, DUST).size(0.3f * c, 0.9f * c).alpha(0.5f, 0f)
                    .velocity(s.s() * 0.02, 0.015, s.s() * 0.02).spin(s.s() * 0.03f).life(s.range(18, 26));
        }
        int chips = s.n(1.5f * c);
        for (int i = 0; i < chips; i++) {
            double x = e.x + s.s() * 0.5 * c, y = e.y + s.s() * 0.4 * c, z = e.z + s.s() * 0.5 * c;
            // Chips move at half the rock's horizontal motion in the opposite direction, plus a
            // small random spread.
            s.p(BendSprite.ROCK, x, y, z).color(ROCK, ROCK_DARK).size(0.14f * c, 0.1f * c).alpha(1f, 1f)
                    .velocity(-e.mx * 0.5 + s.s() * 0.1, 0.05 + s.r() * 0.1, -e.mz * 0.5 + s.s() * 0.1)
                    .gravity(1.0f).drag(0.97f).collide().spin(s.s() * 0.2f).life(s.range(20, 34));
        }
    }

    // A rock shattering on impact: a burst of heavy rubble, a dust plume, and a ground-hugging shockwave.
    private static void rockImpact(BendEmitter e, Spawn s) {
        float c = e.scale > 0 ? e.scale : 1f;
        // Rubble and the ring spawn only on the tick where age is 1. The dust cloud below repeats
        // through age 4.
        if (e.age == 1) {
            int rubble = s.n(14 * c);
            for (int i = 0; i < rubble; i++) {
                // Rubble keeps 0.3 of the emitter's horizontal velocity vx/vz on top of its random
                // spread.
                s.p(BendSprite.ROCK, e.x + s.s() * 0.3 * c, e.y + 0.2, e.z + s.s() * 0.3 * c).color(ROCK, ROCK_DARK)
                        .size(0.22f * c, 0.16f * c).alpha(1f, 1f)
                        .velocity(s.s() * 0.18 * c + e.vx * 0.3, 0.25 + s.r() * 0.35 * c,
                                s.s() * 0.18 * c + e.vz * 0.3)
                        .gravity(1.0f).drag(0.98f).collide().spin(s.s() * 0.2f).life(s.range(18, 30));
            }
            // n(1.0f) gates the ring on density and budget and charges one unit for it. At density
            // 0.5 the ring appears about half the time, and an empty budget suppresses it.
            if (s.n(1.0f) > 0) {
                s.p(BendSprite.RING, e.x, e.y + 0.05, e.z).facing(BendingParticle.Facing.FLAT)
                        .color(DUST_LIGHT).size(0.5f * c, 2.6f * c).alpha(0.5f, 0f).life(10);
            }
        }
        if (e.age <= 4) {
            int cloud = s.n(8 * c);
            for (int i = 0; i < cloud; i++) {
                s.p(BendSprite.SMOKE, e.x + s.s() * 0.5 * c, e.y + s.r() * 0.6 * c, e.z + s.s() * 0.5 * c)
                        .color(DUST_LIGHT, DUST).size(0.7f * c, 2.0f * c).alpha(0.5f, 0f)
                        .velocity(s.s() * 0.06 * c, 0.03, s.s() * 0.06 * c).spin(s.s() * 0.04f).life(s.range(18, 28));
            }
        }
    }

    // An expanding dust ring and tumbling rubble around the slam point.
    private static void slam(BendEmitter e, Spawn s) {
        float radius = e.scale > 0 ? e.scale : 5.0f;
        // r moves the ring front out linearly to the full radius at age 8. With radius 5, age 4
        // gives r 2.5.
        float r = radius * Math.min(1.0f, e.age / 8.0f);
        if (e.age == 1 && s.n(1.0f) > 0) {
            s.p(BendSprite.RING, e.x, e.y + 0.05, e.z).facing(BendingParticle.Facing.FLAT)
                    .color(DUST_LIGHT).size(1.0f, radius * 2f).alpha(0.4f, 0f).life(12);
        }
        // Counts scale with the full radius, not the current r, so the same number of puffs is
        // spread over a growing ring.
        int dust = s.n(1.2f * radius);
        for (int i = 0; i < dust; i++) {
            float a = s.r() * (float) Math.PI * 2.0f;
            float ca = Mth.cos(a), sa = Mth.sin(a);
            s.p(BendSprite.SMOKE, e.x + ca * r, e.y + 0.3, e.z + sa * r).color(DUST_LIGHT, DUST)
                    .size(0.8f, 1.6f).alpha(0.55f, 0f).velocity(ca * 0.12, 0.02, sa * 0.12).spin(s.s() * 0.03f).life(s.range(12, 18));
        }
        // Rubble spawns only while the ring is still expanding.
        if (e.age <= 8) {
            int rubble = s.n(0.6f * radius);
            for (int i = 0; i < rubble; i++) {
                float a = s.r() * (float) Math.PI * 2.0f;
                float ca = Mth.cos(a), sa = Mth.sin(a);
                s.p(BendSprite.ROCK, e.x + ca * r, e.y + 0.2, e.z + sa * r).color(ROCK, ROCK_DARK)
                        .size(0.2f, 0.14f).alpha(1f, 1f).velocity(ca * 0.2, 0.25 + s.r() * 0.2, sa * 0.2)
                        .gravity(1.0f).collide().spin(s.s() * 0.15f).life(s.range(14, 22));
            }
        }
    }

    // Stone thrust up out of the ground: a column of dust and heaving rock at the origin, scaled by
    // height (scale) and base width (p0), with chips falling back down from the top.
    private static void rise(BendEmitter e, Spawn s) {
        float h = e.scale > 0 ? e.scale : 3.0f;
        // p0 is halved into a radius, so p0 4 gives 2. r reaches 1 at age 5, so at age 1 the dust
        // column reaches only 0.2 of its height.
        float w = e.p0 > 0 ? e.p0 * 0.5f : 1.5f;
        float r = Math.min(1.0f, e.age / 5.0f);
        if (e.age <= 6) {
            int dust = s.n(6);
            for (int i = 0; i < dust; i++) {
                s.p(BendSprite.SMOKE, e.x + s.s() * w * 0.6, e.y + s.r() * h * r * 0.8, e.z + s.s() * w * 0.6)
                        .color(DUST_LIGHT, DUST).size(0.8f, 1.8f).alpha(0.5f, 0f)
                        .velocity(s.s() * 0.03, 0.12 + s.r() * 0.08, s.s() * 0.03).spin(s.s() * 0.03f).life(s.range(14, 22));
            }
        }
        if (e.age <= 5) {
            int chips = s.n(6);
            for (int i = 0; i < chips; i++) {
                // Chips land on a band from 0.6 to 1.0 of w around the origin.
                float a = s.r() * (float) Math.PI * 2.0f, rad = w * (0.6f + s.r() * 0.4f);
                float ca = Mth.cos(a), sa = Mth.sin(a);
                s.p(BendSprite.ROCK, e.x + ca * rad, e.y + 0.2, e.z + sa * rad).color(ROCK, ROCK_DARK)
                        .size(0.24f, 0.18f).alpha(1f, 1f).velocity(ca * 0.12, 0.2 + s.r() * 0.2 * r, sa * 0.12)
                        .gravity(1.0f).collide().spin(s.s() * 0.2f).life(s.range(20, 30));
            }
        }
        // Chips fall back from the top of the column as the stone settles.
        if (e.age >= 3 && e.age <= 10) {
            // Chips start at the column top (y + h) and up to 1.5 above it. Ages 3 to 5 overlap
            // the rising phase.
            int slab = s.n(4);
            for (int i = 0; i < slab; i++) {
                s.p(BendSprite.ROCK, e.x + s.s() * w * 1.2, e.y + h + s.r() * 1.5, e.z + s.s() * w * 1.2)
                        .color(ROCK, ROCK_DARK).size(0.18f, 0.14f).alpha(1f, 1f)
                        .velocity(0, -0.05, 0).gravity(1.2f).collide().spin(s.s() * 0.2f).life(s.range(24, 34));
            }
        }
    }

    // Metal in flight: a spinning ring at the core, glinting sparks around it, and short streaks
    // trailing along its path.
    private static void metalTrail(BendEmitter e, Spawn s) {
        int color = e.color(METAL);
        float c = e.scale > 0 ? e.scale : 1f;
        Vector3f dir = BendPresets.dir(e);
        // Bright core ring fading to the metal tint.
        if (s.n(0.5f) > 0) {
            s.p(BendSprite.RING, e.x, e.y, e.z).color(0xFFFFFF, color)
                    .size(0.5f * c, 0.9f * c).alpha(0.6f, 0f).spin(0.15f).life(5);
        }
        int sparks = s.n(3 * c);
        for (int i = 0; i < sparks; i++) {
            s.p(BendSprite.SPARK, e.x + s.s() * 0.4 * c, e.y + s.s() * 0.4 * c, e.z + s.s() * 0.4 * c).emissive()
                    .color(0xFFFFFF, color).size(0.12f * c, 0.02f).alpha(1f, 0f)
                    .velocity(s.s() * 0.1, s.s() * 0.1, s.s() * 0.1).drag(0.85f).life(s.range(6, 10));
        }
        // Streaks behind the projectile, moving along its heading.
        int streaks = s.n(2 * c);
        for (int i = 0; i < streaks; i++) {
            // Each streak starts a random fraction of the way back along the last motion step (mx,
            // my, mz).
            s.p(BendSprite.STREAK, e.x - e.mx * s.r(), e.y - e.my * s.r(), e.z - e.mz * s.r())
                    .facing(BendingParticle.Facing.VELOCITY).color(0xFFFFFF, color)
                    .size(0.4f * c, 0.12f).alpha(0.7f, 0f).velocity(dir.x * 0.3, dir.y * 0.3, dir.z * 0.3)
                    .drag(0.8f).life(4);
        }
    }

    // Metal striking on impact: a flare, a shock ring, and a shower of glowing shards.
    private static void metalHit(BendEmitter e, Spawn s) {
        int color = e.color(METAL);
        float c = e.scale > 0 ? e.scale : 1f;
        if (s.n(1.0f) > 0) {
            s.p(BendSprite.GLOW, e.x, e.y + 0.5, e.z).emissive().color(0xFFFFFF, color)
                    .size(1.6f * c, 0.6f * c).alpha(1f, 0f).life(4);
            if (s.n(1f) > 0) s.p(BendSprite.RING, e.x, e.y + 0.05, e.z).facing(BendingParticle.Facing.FLAT)
                    .color(color).size(0.4f * c, 2.2f * c).alpha(0.9f, 0f).life(10);
        }
        int shards = s.n(14 * c);
        for (int i = 0; i < shards; i++) {
            s.p(BendSprite.SPARK, e.x, e.y + 0.5, e.z).emissive().color(0xFFFFFF, color)
                    .size(0.16f * c, 0.03f).alpha(1f, 0f)
                    .velocity(s.s() * 0.3, s.r() * 0.3 + 0.05, s.s() * 0.3)
                    .gravity(0.8f).drag(0.9f).life(s.range(8, 16));
        }
    }

    // A wave of lava moving along the ground: a glowing molten body, droplets thrown forward,
    // rising embers, and soot above, scaled by height (scale) and width (p0).
    private static void lavaWave(BendEmitter e, Spawn s) {
        Vector3f fwd = BendPresets.dir(e);
        fwd.y = 0;
        // The heading is flattened to the ground plane. A near-vertical heading leaves a
        // horizontal length under 0.01, and normalizing a zero vector yields NaN, so +X is used
        // instead.
        if (fwd.lengthSquared() < 1.0e-4f) fwd.set(1, 0, 0);
        fwd.normalize();
        Vector3f right = BendPresets.side(fwd);
        float height = e.scale > 0 ? e.scale : 5.0f;
        float width = e.p0 > 0 ? e.p0 : 6.0f;

        // Molten body: broad glowing masses across the wave's width.
        int body = s.n(width);
        for (int i = 0; i < body; i++) {
            // Offset across the wave in [-width/2, width/2). The default width 6 gives up to 3
            // either side.
            float across = s.s() * width * 0.5f;
            // Body masses sit up to one block behind the front along fwd and up to 0.8 of the
            // height above the base.
            s.p(BendSprite.GLOW, e.x + right.x * across - fwd.x * s.r(), e.y + height * s.r() * 0.8,
                            e.z + right.z * across - fwd.z * s.r())
                    .emissive().color(LAVA, BendPresets.dark(LAVA, 0.35f)).size(1.6f, 0.8f)
                    .alpha(0.5f, 0f).life(s.range(6, 9));
        }
        // Lava droplets thrown forward from the upper face.
        int droplets = s.n(width * 0.5f);
        for (int i = 0; i < droplets; i++) {
            float across = s.s() * width * 0.5f;
            s.p(BendSprite.DROPLET, e.x + right.x * across + fwd.x * s.s() * 0.5,
                            e.y + height * (0.7 + s.r() * 0.3), e.z + right.z * across + fwd.z * s.s() * 0.5)
                    .emissive().color(LAVA, BendPresets.dark(LAVA, 0.30f)).size(0.25f, 0.15f)
                    .alpha(1f, 0.6f)
                    .velocity(fwd.x * (0.2 + s.r() * 0.2), -0.02, fwd.z * (0.2 + s.r() * 0.2))
                    .gravity(1.0f).collide().life(s.range(12, 18));
        }
        // Embers rising from the body.
        int embers = s.n(width * 0.5f);
        for (int i = 0; i < embers; i++) {
            float across = s.s() * width * 0.5f;
            s.p(BendSprite.SPARK, e.x + right.x * across, e.y + height * s.r(), e.z + right.z * across)
                    .emissive().color(EMBER, LAVA).size(0.12f, 0.03f).alpha(1f, 0f)
                    .velocity(s.s() * 0.05 + fwd.x * 0.08, 0.08 + s.r() * 0.1, s.s() * 0.05 + fwd.z * 0.08)
                    .drag(0.97f).life(s.range(14, 22));
        }
        // Soot billowing above the wave.
        int soot = s.n(width * 0.35f);
        for (int i = 0; i < soot; i++) {
            float across = s.s() * width * 0.5f;
            s.p(BendSprite.SMOKE, e.x + right.x * across, e.y + height * (0.9 + s.r() * 0.3),
                            e.z + right.z * across)
                    .color(SOOT, BendPresets.dark(SOOT, 0.5f)).size(1.2f, 2.6f).alpha(0.5f, 0f)
                    .velocity(fwd.x * 0.15, 0.05, fwd.z * 0.15).spin(s.s() * 0.04f).life(s.range(18, 28));
        }
    }

    // A wall of stone rising: rock slabs pushing up along a strip, dust rolling out along it, and
    // broken pieces falling from the top, scaled by wall height (scale) and span (p0).
    private static void wallRise(BendEmitter e, Spawn s) {
        float height = e.scale > 0 ? e.scale : 3.0f;
        float width = e.p0 > 0 ? e.p0 : 5.0f;
        float half = width * 0.5f;
        // The wall runs along the flattened heading. Dust, slabs, facets and crumble are all
        // spread ±half along this one horizontal axis.
        Vector3f right = BendPresets.dir(e);
        right.y = 0;
        if (right.lengthSquared() < 1.0e-4f) right.set(1, 0, 0);
        right.normalize();
        // r reaches 1 at age 4 and scales both slab lift and facet height. Height 3 at age 2 gives
        // r 0.5 and facets 0.45 to 1.5 above the base.
        float r = Math.min(1.0f, e.age / 4.0f);
        // A quick ground ring at the wall's base.
        if (e.age == 1 && s.n(1.0f) > 0) {
            s.p(BendSprite.RING, e.x, e.y + 0.05, e.z).facing(BendingParticle.Facing.FLAT)
                    .color(DUST_LIGHT).size(0.5f, width * 0.8f).alpha(0.5f, 0f).life(10);
        }
        // Dust rolls out along the wall's length.
        if (e.age <= 6) {
            int dust = s.n(width * 0.9f);
            for (int i = 0; i < dust; i++) {
                float across = s.s() * half;
                s.p(BendSprite.SMOKE, e.x + right.x * across, e.y + 0.4 + s.r() * 0.4,
                                e.z + right.z * across)
                        .color(DUST_LIGHT, DUST).size(0.9f, 1.6f).alpha(0.5f, 0f)
                        .velocity(s.s() * 0.04, 0.04 + s.r() * 0.05, s.s() * 0.04).spin(s.s() * 0.03f)
                        .life(s.range(14, 22));
            }
        }
        // Slabs pushed up at the base, then rock facets across the wall's face as it rises.
        if (e.age <= 5) {
            int slab = s.n(width * 0.8f);
            for (int i = 0; i < slab; i++) {
                float across = s.s() * half;
                s.p(BendSprite.ROCK, e.x + right.x * across, e.y + 0.2, e.z + right.z * across)
                        .color(ROCK, ROCK_DARK).size(0.45f, 0.3f).alpha(1f, 1f)
                        .velocity(s.s() * 0.02, 0.12 + s.r() * 0.16 * r, s.s() * 0.02)
                        .gravity(1.0f).collide().spin(s.s() * 0.1f).life(s.range(16, 24));
            }
        }
        if (e.age >= 2 && e.age <= 8) {
            int facet = s.n(width * 0.5f);
            for (int i = 0; i < facet; i++) {
                float across = s.s() * half;
                float y = height * (0.3f + s.r() * 0.7f) * r;
                s.p(BendSprite.ROCK, e.x + right.x * across, e.y + y, e.z + right.z * across)
                        .color(ROCK, ROCK_DARK).size(0.4f, 0.35f).alpha(1f, 1f)
                        .velocity(0, 0.02, 0).spin(s.s() * 0.05f).life(s.range(10, 16));
            }
        }
        // Broken pieces fall from the crest.
        if (e.age >= 4 && e.age <= 10) {
            int crumble = s.n(2.5f);
            for (int i = 0; i < crumble; i++) {
                float across = s.s() * half;
                s.p(BendSprite.ROCK, e.x + right.x * across, e.y + height + s.r() * 0.5f,
                                e.z + right.z * across)
                        .color(ROCK, ROCK_DARK).size(0.14f, 0.12f).alpha(1f, 1f)
                        .velocity(0, -0.05, 0).gravity(1.2f).collide().spin(s.s() * 0.2f)
                        .life(s.range(20, 30));
            }
        }
    }

    // Stone spikes bursting up along a line: a tight cluster of rock forming the spike, a burst of
    // rubble, a puff of dust, and a few shards shed behind. Scaled by spike height (scale).
    private static void spikeLine(BendEmitter e, Spawn s) {
        float height = e.scale > 0 ? e.scale : 1.4f;
        Vector3f fwd = BendPresets.dir(e);
        fwd.y = 0;
        if (fwd.lengthSquared() < 1.0e-4f) fwd.set(1, 0, 0);
        fwd.normalize();
        // The spike itself: rock packed close, spread over the spike's height.
        int spike = s.n(4f * height);
        for (int i = 0; i < spike; i++) {
            float y = height * (0.3f + s.r() * 0.7f);
            s.p(BendSprite.ROCK, e.x + s.s() * 0.12, e.y + y, e.z + s.s() * 0.12)
                    .color(ROCK, ROCK_DARK).size(0.2f, 0.3f).alpha(1f, 1f)
                    .velocity(0, 0.02, 0).life(s.range(8, 12));
        }
        // A rising burst of rubble at the base.
        int crash = s.n(3f * height);
        for (int i = 0; i < crash; i++) {
            s.p(BendSprite.ROCK, e.x + s.s() * 0.2, e.y + 0.2, e.z + s.s() * 0.2)
                    .color(ROCK, ROCK_DARK).size(0.2f, 0.16f).alpha(1f, 1f)
                    .velocity(s.s() * 0.08, 0.2 + s.r() * 0.2, s.s() * 0.08)
                    .gravity(1.0f).collide().spin(s.s() * 0.2f).life(s.range(14, 22));
        }
        // A puff of dust drifting along the heading.
        int dust = s.n(2.5f);
        for (int i = 0; i < dust; i++) {
            s.p(BendSprite.SMOKE, e.x + s.s() * 0.4, e.y + 0.3, e.z + s.s() * 0.4)
                    .color(DUST_LIGHT, DUST).size(0.8f, 1.4f).alpha(0.5f, 0f)
                    .velocity(fwd.x * 0.03, 0.03, fwd.z * 0.03).spin(s.s() * 0.03f)
                    .life(s.range(12, 18));
        }
        // A few shards shed back along the line.
        int shard = s.n(2f);
        for (int i = 0; i < shard; i++) {
            float back = s.r() * 1.2f;
            // Shards sit up to 1.2 blocks behind the spike along the flattened heading.
            s.p(BendSprite.ROCK, e.x - fwd.x * back, e.y + 0.1, e.z - fwd.z * back)
                    .color(ROCK, ROCK_DARK).size(0.14f, 0.12f).alpha(1f, 1f)
                    .velocity(0, 0.08 + s.r() * 0.05, 0).gravity(1.0f).collide()
                    .spin(s.s() * 0.2f).life(s.range(14, 20));
        }
    }

    // A ground-level seismic shock: an expanding ring rolling outward, dust churned along its edge,
    // and a few stones knocked up as it passes. Scaled by max radius (scale).
    private static void seismicPulse(BendEmitter e, Spawn s) {
        float maxRadius = e.scale > 0 ? e.scale : 20.0f;
        // The ring front reaches maxRadius at age 10. The default 20 gives r 2 at age 1 and 20
        // from age 10 on.
        float r = maxRadius * Math.min(1.0f, e.age / 10.0f);
        if (e.age == 1 && s.n(1.0f) > 0) {
            s.p(BendSprite.RING, e.x, e.y + 0.05, e.z).facing(BendingParticle.Facing.FLAT)
                    .color(DUST_LIGHT).size(1.0f, maxRadius * 2f).alpha(0.4f, 0f).life(12);
        }
        // Dust kicked up along the ring front.
        int dust = s.n(1.2f * r);
        for (int i = 0; i < dust; i++) {
            float a = s.r() * (float) Math.PI * 2f;
            float ca = Mth.cos(a), sa = Mth.sin(a);
            s.p(BendSprite.DUST, e.x + ca * r, e.y + 0.15, e.z + sa * r)
                    .color(DUST_LIGHT, DUST).size(0.4f, 0.4f).alpha(0.7f, 0f)
                    .velocity(ca * 0.04, 0.01, sa * 0.04).life(s.range(10, 16));
        }
        // Stones knocked a short way up as the ring passes.
        int hop = s.n(0.3f * r);
        for (int i = 0; i < hop; i++) {
            float a = s.r() * (float) Math.PI * 2f;
            float ca = Mth.cos(a), sa = Mth.sin(a);
            s.p(BendSprite.ROCK, e.x + ca * r, e.y + 0.2, e.z + sa * r)
                    .color(ROCK, ROCK_DARK).size(0.16f, 0.12f).alpha(1f, 1f)
                    .velocity(ca * 0.05, 0.12 + s.r() * 0.1, sa * 0.05)
                    .gravity(1.0f).collide().spin(s.s() * 0.15f).life(s.range(14, 22));
        }
    }
}
