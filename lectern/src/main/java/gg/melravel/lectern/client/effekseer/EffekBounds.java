package gg.melravel.lectern.client.effekseer;

import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * A per-effect-file visibility volume, in units of the emitter's scale.
 * {@code centerY} is the vertical offset of the volume's center from the
 * emitter; {@code radius} is the sphere radius used for the frustum test;
 * {@code reach} is added to the horizontal view distance; the single-value
 * constructor uses {@code radius} for both. {@code always} skips the frustum
 * test.
 */
record EffekBounds(float centerY, float radius, float reach, boolean always) {

    EffekBounds(float centerY, float radius, boolean always) {
        this(centerY, radius, radius, always);
    }

    /**
     * A 64-unit sphere centred on the emitter, with reach also 64.
     */
    private static final EffekBounds DEFAULT = new EffekBounds(0f, 64f, false);
    private static final EffekBounds ALWAYS = new EffekBounds(0f, 0f, true);

    /**
     * Keyed by path alone, so the namespace of the file id plays no part.
     */
    private static final Map<String, EffekBounds> KNOWN = Map.ofEntries(
            // Sky volumes skip the frustum test.
            Map.entry("disaster_storm_sky", ALWAYS),
            Map.entry("disaster_acid_sky", ALWAYS),
            Map.entry("disaster_tornado", new EffekBounds(24f, 40f, false)),
            Map.entry("disaster_tsunami", new EffekBounds(10f, 36f, 20f, false)),
            Map.entry("disaster_dust_wall", new EffekBounds(18f, 44f, 24f, false)),
            Map.entry("disaster_dust_veil", new EffekBounds(0f, 10f, false)),
            Map.entry("disaster_sand_gust", new EffekBounds(1f, 14f, false)),
            Map.entry("disaster_meteor", new EffekBounds(-68f, 80f, 50f, false)),
            Map.entry("disaster_meteor_impact", new EffekBounds(5f, 28f, false)),
            Map.entry("disaster_meteor_marker", new EffekBounds(0f, 6f, false)),
            Map.entry("disaster_eruption", new EffekBounds(30f, 56f, false)));

    static EffekBounds of(Identifier fileId) {
        // Files not listed fall back to DEFAULT.
        return KNOWN.getOrDefault(fileId.getPath(), DEFAULT);
    }
}
