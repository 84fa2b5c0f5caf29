package gg.melravel.lectern.effects.impl.bending;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Every bend preset, indexed by name, plus the small vector and colour helpers
 * the element registries share. The content is split by element across
 * {@link WaterPresets}, {@link FirePresets}, {@link EarthPresets} and
 * {@link AirPresets}; each folds its presets into {@link #PRESETS}.
 */
public final class BendPresets {

    /**
     * Filled once by the static block below. A name registered twice keeps the later registry's
     * preset.
     */
    private static final Map<String, BendPreset> PRESETS = new HashMap<>();

    static {
        WaterPresets.register(PRESETS);
        FirePresets.register(PRESETS);
        EarthPresets.register(PRESETS);
        AirPresets.register(PRESETS);
    }

    private BendPresets() {
    }

    @Nullable
    public static BendPreset get(String name) {
        return PRESETS.get(name);
    }

    /** Every registered preset's name. */
    public static Set<String> names() {
        // A live view of the map's keys, not a copy.
        return PRESETS.keySet();
    }

    /** Normalised facing direction, defaulting to up for a zero vector. */
    static Vector3f dir(BendEmitter e) {
        Vector3f v = new Vector3f(e.vx, e.vy, e.vz);
        // A squared length under 1e-6 means a length under 0.001.
        return v.lengthSquared() < 1.0e-6f ? v.set(0, 1, 0) : v.normalize();
    }

    /** Horizontal vector perpendicular to the facing direction — the "wide"
     *  axis of the shapes. Degenerates to +X when the facing is straight up
     *  or down. */
    static Vector3f side(Vector3f dir) {
        // Facing +Z gives (-1, 0, 0). Below 1e-4 squared, the facing is within about 0.01 rad of
        // vertical and the cross product is unusable.
        Vector3f s = new Vector3f(dir).cross(0, 1, 0);
        return s.lengthSquared() < 1.0e-4f ? s.set(1, 0, 0) : s.normalize();
    }

    /** Vector completing the frame — the "tall" axis. */
    static Vector3f lift(Vector3f dir, Vector3f side) {
        // side is perpendicular to dir, so the product is already near unit length. normalize only
        // absorbs rounding.
        return new Vector3f(side).cross(dir).normalize();
    }

    /** Magnitude of the emitter's velocity/length vector. */
    static float length(BendEmitter e) {
        // Blocks per tick, from the packet's vector rather than actual movement.
        return (float) Math.sqrt(e.vx * e.vx + e.vy * e.vy + e.vz * e.vz);
    }

    /** This frame's emitter displacement magnitude — how fast the effect is
     *  being dragged through the world, blocks per tick. */
    static float speed(BendEmitter e) {
        return (float) Math.sqrt(e.mx * e.mx + e.my * e.my + e.mz * e.mz);
    }

    /** Linear blend between two 0xRRGGBB colours. */
    static int mix(int a, int b, float t) {
        // Channels stay in 0..255 only for t in 0..1, and the cast truncates. mix(0xFF0000,
        // 0x0000FF, 0.5) gives 0x7F007F.
        int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /** Blend toward white. */
    static int light(int rgb, float t) {
        return mix(rgb, 0xFFFFFF, t);
    }

    /** Blend toward black. */
    static int dark(int rgb, float t) {
        return mix(rgb, 0x000000, t);
    }
}
