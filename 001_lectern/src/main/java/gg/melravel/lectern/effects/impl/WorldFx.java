package gg.melravel.lectern.effects.impl;

import gg.melravel.lectern.client.shader.ManagedPostEffect;
import gg.melravel.lectern.effects.Effect;
import gg.melravel.lectern.events.Subscribe;
import gg.melravel.lectern.events.impl.NetworkEvent;
import gg.melravel.lectern.events.impl.Render3DEvent;
import gg.melravel.lectern.events.impl.TickEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * World effects drawn in a single post-processing pass per frame
 * (post effect lectern:world_fx), fed with per-instance data through uniforms.
 *
 * <p>Events on the world_fx channel:
 * <pre>
 *   PLAY  id, kind, x, y, z, scale, duration, clock, argb, shapeA, shapeB, shapeC, shapeD
 *   STOP  id
 *   CLEAR
 * </pre>
 * PLAY with a live id of the same kind updates that instance in place.
 */
public class WorldFx extends Effect {
    private static final Identifier POST_EFFECT_ID = Identifier.fromNamespaceAndPath("lectern", "world_fx");
    /**
     * The fxData array must match the shader's layout: a 4-float header plus 12 × 16 floats, 196
     * in all.
     */
    private static final int MAX_DRAWN = 12;
    private static final int FLOATS_PER_FX = 16;
    /**
     * This is an upper cap on the cull range. The render distance can lower it, never raise it.
     */
    private static final double MAX_DISTANCE = 700.0;

    /** Fade-in and fade-out durations in seconds. */
    private static final float FADE_IN = 0.4f;
    /**
     * At 0.05 s per tick, fading out takes 0.8 / 0.05 = 16 ticks from full, and fading in takes 8
     * ticks.
     */
    private static final float FADE_OUT = 0.8f;

    /** The index in this list is the kind id passed to the shader. */
    private static final List<String> KINDS = List.of(
            "target", "shockwave", "meteor", "funnel", "vent",
            "fracture", "bolt", "fog", "wall", "grade");

    private final ManagedPostEffect postEffect;
    /**
     * Its iterators are weakly consistent, so rendering and describe can walk the map while it
     * changes without a ConcurrentModificationException.
     */
    private final Map<String, Instance> active = new ConcurrentHashMap<>();

    private final Matrix4f viewInverse = new Matrix4f();
    private final Matrix4f projectionInverse = new Matrix4f();
    private final Vector3f cameraPos = new Vector3f();

    public WorldFx() {
        super("world_fx");
        this.postEffect = new ManagedPostEffect(POST_EFFECT_ID);
    }

    @Subscribe
    public void onNetworkEvent(NetworkEvent event) {
        if (!getName().equals(event.getEventId())) return;
        FriendlyByteBuf data = event.getData();
        switch (data.readUtf()) {
            case "PLAY" -> {
                String id = data.readUtf();
                // An unknown kind name gives -1. The remaining fields are still read before the
                // early return, so the buffer stays consumed.
                int kind = KINDS.indexOf(data.readUtf());
                double x = data.readDouble();
                double y = data.readDouble();
                double z = data.readDouble();
                float scale = data.readFloat();
                float duration = data.readFloat();
                float clock = data.readFloat();
                int argb = data.readInt();
                float shapeA = data.readFloat();
                float shapeB = data.readFloat();
                float shapeC = data.readFloat();
                float shapeD = data.readFloat();
                if (kind < 0) return;
                play(id, kind, x, y, z, scale, duration, clock, argb, shapeA, shapeB, shapeC, shapeD);
            }
            case "STOP" -> {
                Instance inst = active.get(data.readUtf());
                // STOP only starts a fade-out, and an unknown id is ignored. Removal happens in
                // tick.
                if (inst != null) inst.stopping = true;
            }
            case "CLEAR" -> {
                // CLEAR drops everything at once, with no fade.
                active.clear();
                setActive(false);
            }
        }
    }

    /** A live id of the same kind is updated in place: its position moves toward
     * the new target, scale/duration/color/shape are overwritten, and the clock is
     * only reset when it is more than a second off. */
    public void play(String id, int kind, double x, double y, double z, float scale,
                     float duration, float clock, int argb,
                     float shapeA, float shapeB, float shapeC, float shapeD) {
        Instance existing = active.get(id);
        // A different kind or a stopping instance is replaced by a fresh one, which restarts its
        // fade and position interpolation.
        if (existing != null && existing.kind == kind && !existing.stopping) {
            existing.retarget(x, y, z);
            existing.scale = scale;
            existing.duration = duration;
            existing.setColor(argb);
            existing.shapeA = shapeA;
            existing.shapeB = shapeB;
            existing.shapeC = shapeC;
            existing.shapeD = shapeD;
            // A drift under one second is tolerated so small timing differences between updates do
            // not make the animation jump.
            if (Math.abs(existing.clock - clock) > 1.0f) existing.clock = clock;
            return;
        }
        active.put(id, new Instance(kind, x, y, z, scale, duration, clock, argb,
                shapeA, shapeB, shapeC, shapeD, id.hashCode()));
        setActive(true);
    }

    @Subscribe
    public void onTick(TickEvent event) {
        if (active.isEmpty()) return;
        // tick returns true once an instance is finished.
        active.values().removeIf(Instance::tick);
        if (active.isEmpty()) setActive(false);
    }

    /** Captures the camera transform used to reconstruct world positions. */
    public void setFrameMatrices(Matrix4f modelView, Matrix4f projection, Vector3f cameraPos) {
        // The inputs are copied before inversion, so the caller's matrices are not changed.
        this.viewInverse.set(modelView).invert();
        this.projectionInverse.set(projection).invert();
        this.cameraPos.set(cameraPos);
    }

    @Subscribe
    public void onRender3D(Render3DEvent event) {
        if (active.isEmpty()) return;
        float alpha = event.getTickDelta();

        // Render distance is in chunks of 16 blocks: 12 chunks gives 192, while 64 chunks gives
        // 1024, which is capped at 700.
        double effectiveRange = Math.min(MAX_DISTANCE, Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0);
        List<Instance> drawn = new ArrayList<>(active.values());
        // Instances at zero fade are dropped, and global kinds are never culled by distance.
        drawn.removeIf(fx -> fx.alpha(alpha) <= 0.001f
                || !fx.global() && fx.distanceSq(cameraPos, alpha) > effectiveRange * effectiveRange);
        if (drawn.isEmpty()) return;

        // Globals first, then positional instances nearest first; only the first
        // MAX_DRAWN are kept.
        drawn.sort(Comparator
                .comparing((Instance fx) -> !fx.global())
                .thenComparingDouble(fx -> fx.distanceSq(cameraPos, alpha)));
        if (drawn.size() > MAX_DRAWN) drawn = new ArrayList<>(drawn.subList(0, MAX_DRAWN));

        // Positional instances after the globals are drawn back to front.
        int globals = 0;
        while (globals < drawn.size() && drawn.get(globals).global()) globals++;
        // Reversing only the positional part turns nearest-first into farthest-first while keeping
        // globals at the front.
        Collections.reverse(drawn.subList(globals, drawn.size()));

        // Slots 2 and 3 of the header and all unused instance slots stay zero.
        float[] data = new float[4 + MAX_DRAWN * FLOATS_PER_FX];
        data[0] = drawn.size();
        data[1] = (float) effectiveRange;
        int i = 4;
        for (Instance fx : drawn) {
            data[i++] = fx.kind;
            // Sub-tick smoothed clock: the clock itself only advances once per tick.
            data[i++] = fx.clock + alpha * 0.05f;
            data[i++] = fx.duration;
            data[i++] = fx.scale;
            // Positions are sent relative to the camera, so the float cast keeps precision at
            // large world coordinates.
            data[i++] = (float) (fx.x(alpha) - cameraPos.x());
            data[i++] = (float) (fx.y(alpha) - cameraPos.y());
            data[i++] = (float) (fx.z(alpha) - cameraPos.z());
            data[i++] = fx.seed;
            data[i++] = fx.r;
            data[i++] = fx.g;
            data[i++] = fx.b;
            // The instance fade multiplies the color's own alpha.
            data[i++] = fx.alpha(alpha) * fx.a;
            data[i++] = fx.shapeA;
            data[i++] = fx.shapeB;
            data[i++] = fx.shapeC;
            data[i++] = fx.shapeD;
        }

        postEffect.findUniform("fxProjInverse").set(projectionInverse);
        postEffect.findUniform("fxMvInverse").set(viewInverse);
        postEffect.findUniform("fxData").set(data);

        postEffect.render(alpha);
    }

    /** Fade a single instance out. Returns false when the id is not active. */
    public boolean stop(String id) {
        Instance fx = active.get(id);
        if (fx == null) return false;
        fx.stopping = true;
        return true;
    }

    /** Removes every instance immediately; returns how many were live. */
    public int clear() {
        int count = active.size();
        active.clear();
        setActive(false);
        return count;
    }

    /** One line per live instance, for in-game diagnosis. */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, Instance> entry : active.entrySet()) {
            Instance fx = entry.getValue();
            lines.add(String.format("%s %s %.0fm t=%.1f/%.1f fade=%.2f%s",
                    entry.getKey(), KINDS.get(fx.kind),
                    Math.sqrt(fx.distanceSq(cameraPos, 1.0f)),
                    fx.clock, fx.duration, fx.fade, fx.stopping ? " stopping" : ""));
        }
        return lines;
    }

    public static int kindOf(String name) {
        return KINDS.indexOf(name);
    }

    public static List<String> kinds() {
        return KINDS;
    }

    @Override
    public void reset() {
        active.clear();
        // The post effect is reloaded so a reset also picks up shader changes.
        postEffect.reload();
        super.reset();
    }

    /**
     * A live effect instance, advanced once per tick and interpolated between ticks for rendering.
     */
    private static final class Instance {
        final int kind;
        final float seed;

        // The position moves toward the target each tick; the previous position
        // is kept for interpolation between ticks.
        double prevX, prevY, prevZ;
        double x, y, z;
        double targetX, targetY, targetZ;
        float scale;
        float duration;
        float clock;
        float r, g, b, a;
        float shapeA, shapeB, shapeC, shapeD;
        boolean stopping;

        // 0→1 instance-level fade, raised each tick until the instance ends and
        // lowered while it is ending.
        float fade;
        float prevFade;

        Instance(int kind, double x, double y, double z, float scale, float duration,
                 float clock, int argb, float shapeA, float shapeB, float shapeC, float shapeD, int seed) {
            this.kind = kind;
            this.x = this.prevX = this.targetX = x;
            this.y = this.prevY = this.targetY = y;
            this.z = this.prevZ = this.targetZ = z;
            this.scale = scale;
            this.duration = duration;
            this.clock = clock;
            this.shapeA = shapeA;
            this.shapeB = shapeB;
            this.shapeC = shapeC;
            this.shapeD = shapeD;
            // 16 bits of the id hash over 97 give a seed from 0 up to 65535 / 97 ≈ 675.6.
            this.seed = (seed & 0xFFFF) / 97.0f;
            // Meteors, bolts and instances joined past the fade-in window start at
            // full; everything else fades in from zero.
            this.fade = (clock > FADE_IN || kind == 2 || kind == 6) ? 1.0f : 0.0f;
            this.prevFade = fade;
            setColor(argb);
        }

        void setColor(int argb) {
            r = ((argb >> 16) & 0xFF) / 255.0f;
            g = ((argb >> 8) & 0xFF) / 255.0f;
            b = (argb & 0xFF) / 255.0f;
            // An alpha byte of 0 means fully opaque, so plain 0xRRGGBB colors draw fully visible.
            // For example, 0x80FF0000 gives a ≈ 0.502.
            int alpha = (argb >>> 24) & 0xFF;
            a = alpha == 0 ? 1.0f : alpha / 255.0f;
        }

        void retarget(double x, double y, double z) {
            this.targetX = x;
            this.targetY = y;
            this.targetZ = z;
        }

        /** Global kinds (fog, grade) skip the distance cull. */
        boolean global() {
            return kind == 7 || kind == 9;
        }

        /** Whether the instance fades out when its duration runs out; target,
         * meteor and bolt are removed at once instead. */
        private boolean fadesAtEnd() {
            return kind != 0 && kind != 2 && kind != 6;
        }

        /** Advances the clock/position/fade; returns true once an ending instance
         * has faded fully out, or a non-fading instance's duration has run out. */
        boolean tick() {
            clock += 0.05f;
            prevX = x; prevY = y; prevZ = z;
            // The position closes 30% of the gap each tick. After 10 ticks 0.7^10 ≈ 2.8% of the
            // gap is left.
            x += (targetX - x) * 0.3;
            y += (targetY - y) * 0.3;
            z += (targetZ - z) * 0.3;

            prevFade = fade;
            // A duration of zero or less never expires, and the instance lives until stopped or
            // cleared. Stopping fades out every kind, including the non-fading ones.
            boolean ending = stopping || (duration > 0 && clock >= duration && fadesAtEnd());
            // Each tick lowers the fade by 0.05 / 0.8 = 0.0625 while ending and raises it by 0.125
            // otherwise.
            if (ending) fade = Math.max(0.0f, fade - (1.0f / FADE_OUT) * 0.05f);
            else fade = Math.min(1.0f, fade + (1.0f / FADE_IN) * 0.05f);

            if (ending && fade <= 0.0f) return true;
            // Target, meteor and bolt vanish on the tick their clock reaches the duration, with no
            // fade.
            return duration > 0 && !fadesAtEnd() && clock >= duration;
        }

        float alpha(float partial) {
            return Mth.lerp(partial, prevFade, fade);
        }

        double x(float partial) { return Mth.lerp(partial, prevX, x); }
        double y(float partial) { return Mth.lerp(partial, prevY, y); }
        double z(float partial) { return Mth.lerp(partial, prevZ, z); }

        /** Walls (kind 8) are ranked by the camera's distance along their
         * horizontal direction (shapeA, shapeB); every other kind by the distance
         * to its position. */
        double distanceSq(Vector3f camera, float partial) {
            if (kind == 8) {
                // With shapeA = 3 and shapeB = 4, len is 5. A camera offset of (10, 0) gives along
                // = 30 / 5 = 6, which returns 36. A near-zero direction falls back to point
                // distance.
                double len = Math.sqrt(shapeA * shapeA + shapeB * shapeB);
                if (len > 1.0E-4) {
                    double along = ((camera.x() - x(partial)) * shapeA
                            + (camera.z() - z(partial)) * shapeB) / len;
                    return along * along;
                }
            }
            double dx = x(partial) - camera.x();
            double dy = y(partial) - camera.y();
            double dz = z(partial) - camera.z();
            return dx * dx + dy * dy + dz * dz;
        }
    }
}
