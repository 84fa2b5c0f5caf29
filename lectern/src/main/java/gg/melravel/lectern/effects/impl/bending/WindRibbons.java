package gg.melravel.lectern.effects.impl.bending;

import com.mojang.blaze3d.vertex.VertexConsumer;

import gg.melravel.lectern.client.render.LecternMesh;
import gg.melravel.lectern.utils.LecternRenderLayers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Owns every live {@link WindRibbon}, ticks and renders them. Each ribbon keeps a compact spine that is advanced
 * every tick; extrusion happens only at render time, straight into one shared mesh drawn in a single submit.
 *
 * <p>The width of each ribbon is tapered along the spine, and its sides fade to transparent so it reads as a soft
 * streak. Ribbons beyond {@code MAX_RIBBONS} are still returned to the caller but not tracked.</p>
 */
final class WindRibbons {

    /**
     * Past this cap, add still returns a ribbon, but it is never ticked or drawn.
     */
    private static final int MAX_RIBBONS = 520;

    /** Catmull-Rom refinements per control-point interval. */
    private static final int SUBDIVIDE = 2;
    /** Room for the longest ribbon after refinement. */
    private static final int MAX_DRAWN = WindRibbon.MAX_POINTS * SUBDIVIDE + 2;

    /** Where the full width sits along the spine (0..1). */
    private static final float WIDEST = 0.68F;

    private final List<WindRibbon> ribbons = new ArrayList<>();
    private float time;
    /** Resolved lazily on first render. */
    private RenderType renderType;

    // Render scratch.
    private final float[] rx = new float[WindRibbon.MAX_POINTS];
    private final float[] ry = new float[WindRibbon.MAX_POINTS];
    private final float[] rz = new float[WindRibbon.MAX_POINTS];
    /**
     * smooth writes 2(n - 1) + 1 points, at most 63 for 32 control points, which fits within
     * MAX_DRAWN (66).
     */
    private final float[] px = new float[MAX_DRAWN];
    private final float[] py = new float[MAX_DRAWN];
    private final float[] pz = new float[MAX_DRAWN];
    private final Vector3f perp = new Vector3f();

    boolean isEmpty() { return ribbons.isEmpty(); }

    void clear() {
        ribbons.clear();
    }

    WindRibbon add(BendEmitter anchor, WindField field, double x, double y, double z) {
        WindRibbon ribbon = new WindRibbon(anchor, field, x, y, z);
        if (ribbons.size() < MAX_RIBBONS) ribbons.add(ribbon);
        return ribbon;
    }

    /** One step for every ribbon, removing the expired ones. */
    void tick(ClientLevel level) {
        // Advances 0.05 per tick, one unit per second at 20 ticks per second, and drives the eddy
        // drift.
        time += 0.05F;
        ribbons.removeIf(ribbon -> !ribbon.tick(time, level));
    }

    /** Every ribbon extruded into one mesh and drawn in a single submit. */
    void render(Matrix4f pose, Vec3 camera, float partial) {
        if (ribbons.isEmpty()) return;
        LecternMesh mesh = LecternMesh.begin();
        for (WindRibbon ribbon : ribbons) build(ribbon, mesh, pose, camera, partial);
        if (renderType == null) renderType = LecternRenderLayers.softColorQuads();
        mesh.draw(renderType);
    }

    private void build(WindRibbon ribbon, VertexConsumer out, Matrix4f pose, Vec3 camera, float partial) {
        int n = ribbon.count;
        // A new ribbon holds two equal points, so it is first drawn after one tick.
        if (n < 3) return;
        float fade = ribbon.fade(partial) * ribbon.alpha;
        if (fade <= 0.01F) return;

        // Control points relative to the camera, with the newest point lerped from its predecessor so the head slides instead of stepping.
        for (int i = 0; i < n; i++) {
            rx[i] = (float) (ribbon.xs[i] - camera.x);
            ry[i] = (float) (ribbon.ys[i] - camera.y);
            rz[i] = (float) (ribbon.zs[i] - camera.z);
        }
        rx[n - 1] = Mth.lerp(partial, rx[n - 2], rx[n - 1]);
        ry[n - 1] = Mth.lerp(partial, ry[n - 2], ry[n - 1]);
        rz[n - 1] = Mth.lerp(partial, rz[n - 2], rz[n - 1]);
        if (n == ribbon.length || ribbon.life - ribbon.age <= ribbon.length / 2) {
            // Full or shrinking, so the oldest point is dropped next tick. Lerp the tail towards its successor,
            // otherwise the tail end jumps forward every tick.
            rx[0] = Mth.lerp(partial, rx[0], rx[1]);
            ry[0] = Mth.lerp(partial, ry[0], ry[1]);
            rz[0] = Mth.lerp(partial, rz[0], rz[1]);
        }

        // For example, n = 14 control points give m = 27 samples.
        int m = smooth(n);

        // Brightness darkens only the colour; opacity is left to the fade.
        float red = ((ribbon.color >> 16) & 0xFF) / 255F * ribbon.brightness;
        float green = ((ribbon.color >> 8) & 0xFF) / 255F * ribbon.brightness;
        float blue = (ribbon.color & 0xFF) / 255F * ribbon.brightness;

        float half = ribbon.width * 0.5F;
        float lx = 0F, ly = 0F, lz = 0F;
        float cx = 0F, cy = 0F, cz = 0F, ca = 0F;
        float ux = 0F, uy = 0F, uz = 0F;
        for (int i = 0; i < m; i++) {
            // Neighbour indices are clamped, so the tangent at either end is a one-sided
            // difference.
            int a = Math.max(0, i - 1), b = Math.min(m - 1, i + 1);
            // s runs from 0 at the tail to 1 at the head. m is at least 5 here, so there is no
            // division by zero.
            float s = (float) i / (m - 1);

            // Side offset: local tangent crossed with the view direction, scaled to the tapered half-width.
            perp.set(px[b] - px[a], py[b] - py[a], pz[b] - pz[a]).cross(px[i], py[i], pz[i]);
            float len = perp.length();
            float w = half * profile(s);
            if (len > 1.0E-6F) perp.mul(w / len);
            else perp.zero(); // tangent parallel to the view direction: collapse

            // Smoothstep along the spine: 0 at the tail, half of fade at s = 0.5, and full fade at
            // the head.
            float alpha = fade * s * s * (3F - 2F * s);

            float nlx = px[i] - perp.x, nly = py[i] - perp.y, nlz = pz[i] - perp.z;
            float nux = px[i] + perp.x, nuy = py[i] + perp.y, nuz = pz[i] + perp.z;
            // Each segment emits two quads, one from the centre line to the lower edge and one to
            // the upper edge. The edges carry alpha 0, so the ribbon fades across its width.
            if (i > 0) {
                vertex(out, pose, lx, ly, lz, red, green, blue, 0F);
                vertex(out, pose, cx, cy, cz, red, green, blue, ca);
                vertex(out, pose, px[i], py[i], pz[i], red, green, blue, alpha);
                vertex(out, pose, nlx, nly, nlz, red, green, blue, 0F);
                vertex(out, pose, cx, cy, cz, red, green, blue, ca);
                vertex(out, pose, ux, uy, uz, red, green, blue, 0F);
                vertex(out, pose, nux, nuy, nuz, red, green, blue, 0F);
                vertex(out, pose, px[i], py[i], pz[i], red, green, blue, alpha);
            }
            // The current edges and centre become the previous ones for the next segment.
            lx = nlx; ly = nly; lz = nlz;
            ux = nux; uy = nuy; uz = nuz;
            cx = px[i]; cy = py[i]; cz = pz[i]; ca = alpha;
        }
    }

    /**
     * Uniform Catmull-Rom through the control points, {@code SUBDIVIDE} samples per interval.
     *
     * @return the number of points written
     */
    private int smooth(int n) {
        int m = 0;
        for (int i = 0; i < n - 1; i++) {
            // Neighbours are clamped at the ends, repeating the first or last control point.
            int i0 = Math.max(0, i - 1), i3 = Math.min(n - 1, i + 2);
            for (int k = 0; k < SUBDIVIDE; k++) {
                // t takes only 0 and 0.5. A sample at t = 1 would equal the next interval's t = 0,
                // so the final point is added after the loop.
                float t = (float) k / SUBDIVIDE;
                px[m] = catmull(rx[i0], rx[i], rx[i + 1], rx[i3], t);
                py[m] = catmull(ry[i0], ry[i], ry[i + 1], ry[i3], t);
                pz[m] = catmull(rz[i0], rz[i], rz[i + 1], rz[i3], t);
                m++;
            }
        }
        // The last control point is appended as is.
        px[m] = rx[n - 1]; py[m] = ry[n - 1]; pz[m] = rz[n - 1];
        return m + 1;
    }

    private static float catmull(float p0, float p1, float p2, float p3, float t) {
        float t2 = t * t;
        // Returns p1 at t = 0 and p2 at t = 1, so the curve passes through every control point.
        return 0.5F * ((2F * p1)
                + (p2 - p0) * t
                + (2F * p0 - 5F * p1 + 4F * p2 - p3) * t2
                + (3F * p1 - p0 - 3F * p2 + p3) * t2 * t);
    }

    /** sin(u * pi) raised to 0.6, with the crest moved to WIDEST; 0 at both ends. */
    private static float profile(float s) {
        // Maps [0, WIDEST] onto [0, 0.5] and [WIDEST, 1] onto [0.5, 1]. s = 0.68 gives full width;
        // s = 0.34 gives sin(pi / 4)^0.6, about 0.81.
        float u = s < WIDEST ? s / WIDEST * 0.5F : 0.5F + (s - WIDEST) / (1F - WIDEST) * 0.5F;
        return (float) Math.pow(Mth.sin(u * (float) Math.PI), 0.6);
    }

    private static void vertex(VertexConsumer out, Matrix4f pose,
                               float x, float y, float z, float r, float g, float b, float a) {
        out.addVertex(pose, x, y, z).setColor(r, g, b, a);
    }

    /**
     * Cheap turbulence: two octaves of sines and cosines per axis, drifting with time, added to {@code out}
     * scaled by {@code amount}.
     */
    static void eddies(double x, double y, double z, float time, Vector3f out, float amount) {
        float fx = (float) x, fy = (float) y, fz = (float) z;
        float u = Mth.sin(fz + time) + Mth.cos(fy - time * 0.7F);
        float v = Mth.sin(fx + 1.3F + time * 0.8F) + Mth.cos(fz + time * 0.4F);
        float w = Mth.sin(fy + 2.1F - time * 0.6F) + Mth.cos(fx + time * 0.9F);
        // The second octave runs at 2.3 times the frequency, with offsets so it does not line up
        // with the first.
        float x2 = fx * 2.3F + 4.1F, y2 = fy * 2.3F + 1.7F, z2 = fz * 2.3F + 3.3F;
        u += 0.5F * (Mth.sin(z2 - time * 1.3F) + Mth.cos(y2 + time));
        v += 0.5F * (Mth.sin(x2 + time * 1.1F) + Mth.cos(z2 - time * 0.8F));
        w += 0.5F * (Mth.sin(y2 + time * 1.4F) + Mth.cos(x2 - time * 1.2F));
        // Each axis sums to at most 3 in magnitude (2 from the first octave, 1 from the second),
        // so 0.33 keeps the push within about amount.
        out.add(u * amount * 0.33F, v * amount * 0.33F, w * amount * 0.33F);
    }
}
