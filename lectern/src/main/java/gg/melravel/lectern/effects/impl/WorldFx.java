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
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * World-space effects drawn through the {@code world_fx} post pass.
 *
 * Effects arrive as network packets and tick on the client. Each frame at most
 * {@link #MAX_INSTANCES} instances are handed to the shader: global effects first,
 * then placed effects far-to-near so nearer ones draw on top.
 */
public class WorldFx extends Effect {
    private static final Identifier POST_EFFECT_ID = Identifier.fromNamespaceAndPath("lectern", "world_fx");

    /** Most instances uploaded per frame. */
    private static final int MAX_INSTANCES = 12;
    /**
     * Sixteen floats per instance, as four vec4s: kind, clock, duration, scale; camera-relative x,
     * y, z and seed; r, g, b and alpha; then p0 to p3. The write loop in onRender3D must keep this
     * order.
     */
    private static final int FLOATS_PER_FX = 4 * 4;
    /** Upper bound on the cull distance. */
    private static final double MAX_DISTANCE = 700.0;
    /** Seconds to fade in. */
    private static final float FADE_IN = 0.4f;
    /** Seconds to fade out once an effect ends. */
    private static final float FADE_OUT = 0.8f;
    /**
     * This is the index of "black_hole" in KINDS.
     */
    private static final int BLACK_HOLE = 10;
    /** Rendered black-hole radius at scale 1. */
    public static final float BLACK_HOLE_RADIUS_AT_SCALE_1 = 0.21339285f;

    /** Index order is the kind id sent to the shader. */
    private static final List<String> KINDS = List.of(
        "target", "shockwave", "meteor", "funnel", "vent", "fracture",
        "bolt", "fog", "wall", "grade", "black_hole"
    );

    private final ManagedPostEffect postEffect;
    /** Running effects by id. */
    private final Map<String, Instance> active = new ConcurrentHashMap<>();

    /** Inverse view and projection matrices and the camera position, captured each frame. */
    private final Matrix4f viewInverse = new Matrix4f();
    private final Matrix4f projectionInverse = new Matrix4f();
    private final Vector3f cameraPos = new Vector3f();

    public WorldFx() {
        super("world_fx");
        this.postEffect = new ManagedPostEffect(POST_EFFECT_ID);
    }

    @Subscribe
    public void onNetworkEvent(NetworkEvent event) {
        // Only packets whose event id equals this effect's name, "world_fx", are read.
        if (!getName().equals(event.getEventId())) return;
        FriendlyByteBuf b = event.getData();
        switch (b.readUtf()) {
            case "PLAY" -> {
                String id = b.readUtf();
                int kind = KINDS.indexOf(b.readUtf());
                double x = b.readDouble();
                double y = b.readDouble();
                double z = b.readDouble();
                float scale = b.readFloat();
                float duration = b.readFloat();
                float age = b.readFloat();
                int color = b.readInt();
                float p0 = b.readFloat();
                float p1 = b.readFloat();
                float p2 = b.readFloat();
                float p3 = b.readFloat();
                // The unknown-kind check comes only after every field is read, so a PLAY packet
                // with an unrecognised kind name is consumed whole and then ignored.
                if (kind < 0) return;
                play(id, kind, x, y, z, scale, duration, age, color, p0, p1, p2, p3);
            }
            case "STOP" -> {
                Instance fx = active.get(b.readUtf());
                if (fx != null) fx.stopping = true;
            }
            case "CLEAR" -> {
                active.clear();
                setActive(false);
            }
            default -> {}
        }
    }

    /** Starts one effect, or retargets the running one of the same kind and id. */
    public void play(String id, int kind, double x, double y, double z, float scale,
                     float duration, float age, int color, float p0, float p1, float p2, float p3) {
        Instance existing = active.get(id);
        // A different kind, or an instance that is fading out, under the same id is replaced
        // outright by put, and it vanishes without finishing its fade.
        if (existing != null && existing.kind == kind && !existing.stopping) {
            existing.retarget(x, y, z);
            existing.scale = scale;
            existing.duration = duration;
            existing.setColor(color);
            existing.p0 = p0;
            existing.p1 = p1;
            existing.p2 = p2;
            existing.p3 = p3;
            // Resync the clock only when it has drifted more than a second.
            if (Math.abs(existing.clock - age) > 1.0f) {
                existing.clock = age;
            }
        } else {
            active.put(id, new Instance(kind, x, y, z, scale, duration, age, color, p0, p1, p2, p3, id.hashCode()));
            setActive(true);
        }
    }

    /**
     * Advances every effect by one tick and drops the finished ones.
     */
    @Subscribe
    public void onTick(TickEvent event) {
        if (active.isEmpty()) return;
        active.values().removeIf(Instance::tick);
        if (active.isEmpty()) {
            setActive(false);
        } else {
            hidePackBlackHoles();
        }
    }

    /**
     * Removes resource-pack black-hole item displays near a live black-hole
     * effect, since the shader draws the hole instead.
     */
    private void hidePackBlackHoles() {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        List<Instance> holes = null;
        for (Instance fx : active.values()) {
            if (fx.kind == BLACK_HOLE && !fx.stopping) {
                if (holes == null) holes = new ArrayList<>();
                holes.add(fx);
            }
        }
        if (holes == null) return;
        List<Entity> remove = null;
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof Display.ItemDisplay display) || !isPackBlackHole(display)) continue;
            for (Instance fx : holes) {
                // Reach grows with the hole's scale.
                double d = Math.max(fx.scale, 1.0f) * 4.0f + 4.0f;
                // Reach is at least 8 blocks, and a scale-2 hole reaches 12.
                if (entity.distanceToSqr(fx.targetX, fx.targetY, fx.targetZ) > d * d) continue;
                if (remove == null) remove = new ArrayList<>();
                remove.add(entity);
                // Stopping at the first match keeps each entity in the list only once.
                break;
            }
        }
        if (remove == null) return;
        // Removal happens after the loop, so the level is not changed while its entity list is
        // being iterated.
        for (Entity entity : remove) {
            mc.level.removeEntity(entity.getId(), Entity.RemovalReason.DISCARDED);
        }
    }

    public static boolean isPackBlackHole(Display.ItemDisplay display) {
        Identifier model = display.getSlot(0).get().get(DataComponents.ITEM_MODEL);
        return model != null
            && model.getNamespace().equals("blackhole")
            && model.getPath().startsWith("hole");
    }

    /**
     * Stores the inverse frame matrices and the camera position used by the shader.
     */
    public void setFrameMatrices(Matrix4f modelView, Matrix4f projection, Vector3f cameraPos) {
        this.viewInverse.set(modelView).invert();
        this.projectionInverse.set(projection).invert();
        this.cameraPos.set(cameraPos);
    }

    @Subscribe
    public void onRender3D(Render3DEvent event) {
        if (active.isEmpty()) return;
        float delta = event.getTickDelta();
        // Cull at the render distance, capped at MAX_DISTANCE.
        double cull = Math.min(MAX_DISTANCE, Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0);

        List<Instance> visible = new ArrayList<>(active.values());
        visible.removeIf(fx -> {
            // Effects that have fully faded are dropped before the cap, so they take no slot.
            if (fx.alpha(delta) <= 0.001f) return true;
            return !fx.global() && fx.distanceSq(cameraPos, delta) > cull * cull;
        });
        if (visible.isEmpty()) return;

        // Global effects first, then placed effects nearest first, so the cap keeps the closest.
        visible.sort(Comparator
            .comparing((Instance fx) -> !fx.global())
            .thenComparingDouble(fx -> fx.distanceSq(cameraPos, delta)));
        if (visible.size() > MAX_INSTANCES) {
            // The list is copied so that the later subList and reverse act on a list of exactly
            // MAX_INSTANCES entries.
            visible = new ArrayList<>(visible.subList(0, MAX_INSTANCES));
        }
        // Draw placed effects far-to-near so nearer ones blend on top; the global prefix keeps its order.
        int firstPlaced = 0;
        while (firstPlaced < visible.size() && visible.get(firstPlaced).global()) firstPlaced++;
        // Reversing a subList view reorders the backing list in place. The sort put placed effects
        // nearest first, so after this they run far to near.
        Collections.reverse(visible.subList(firstPlaced, visible.size()));

        // A four-float header (count, cull distance, sun angle, rain) and then MAX_INSTANCES slots,
        // so 4 + 12 * 16 = 196 floats. The array is always full length, and unused slots stay zero.
        float[] ubo = new float[4 + MAX_INSTANCES * FLOATS_PER_FX];
        ubo[0] = visible.size();
        ubo[1] = (float) cull;
        // Sun angle and rain level for the shader.
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            ubo[2] = sunAngle(level);
            ubo[3] = level.getRainLevel(delta);
        }

        int i = 4;
        for (Instance fx : visible) {
            ubo[i++] = fx.kind;
            // The clock gains 0.05 s per tick, so delta * 0.05 places it between ticks in seconds.
            ubo[i++] = fx.clock + delta * 0.05f;
            ubo[i++] = fx.duration;
            ubo[i++] = fx.scale;
            // Positions are sent relative to the camera, which keeps the float values small.
            ubo[i++] = (float) (fx.x(delta) - cameraPos.x());
            ubo[i++] = (float) (fx.y(delta) - cameraPos.y());
            ubo[i++] = (float) (fx.z(delta) - cameraPos.z());
            ubo[i++] = fx.seed;
            ubo[i++] = fx.r;
            ubo[i++] = fx.g;
            ubo[i++] = fx.b;
            ubo[i++] = fx.alpha(delta) * fx.a;
            ubo[i++] = fx.p0;
            ubo[i++] = fx.p1;
            ubo[i++] = fx.p2;
            ubo[i++] = fx.p3;
        }

        postEffect.findUniform("fxProjInverse").set(projectionInverse);
        postEffect.findUniform("fxMvInverse").set(viewInverse);
        postEffect.findUniform("fxData").set(ubo);
        postEffect.render(delta);
    }

    /**
     * Sun position as an eased fraction of the day, from the overworld clock.
     */
    private static float sunAngle(ClientLevel level) {
        // The quarter-day offset puts frac at 0 at clock time 6000 and at 0.5 at 18000.
        double frac = Mth.frac(level.getOverworldClockTime() / 24000.0 - 0.25);
        double eased = 0.5 - Math.cos(frac * Math.PI) / 2.0;
        // This blends two parts linear with one part cosine-eased. Time 0 gives frac 0.75 and
        // about 0.785, and time 18000 gives 0.5.
        return (float) ((frac * 2.0 + eased) / 3.0);
    }

    public boolean stop(String id) {
        Instance fx = active.get(id);
        if (fx == null) return false;
        fx.stopping = true;
        return true;
    }

    public int clear() {
        int count = active.size();
        active.clear();
        setActive(false);
        return count;
    }

    /** One line per running effect, for diagnostics. */
    public List<String> describe() {
        List<String> lines = new ArrayList<>();
        for (var entry : active.entrySet()) {
            Instance fx = entry.getValue();
            // A delta of 1.0 reports the current tick's position rather than an interpolated one.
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
        postEffect.reload();
        super.reset();
    }

    private static final class Instance {
        final int kind;
        /** Per-effect value derived from the id's hash. */
        final float seed;
        double prevX, prevY, prevZ, x, y, z;
        /** Where the last play/retarget said to be; {@link #tick} chases it from (x, y, z). */
        double targetX, targetY, targetZ;
        float scale, duration, clock;
        float r, g, b, a;
        float p0, p1, p2, p3;
        boolean stopping;
        float fade;
        float prevFade;

        Instance(int kind, double x, double y, double z, float scale, float duration, float clock,
                 int color, float p0, float p1, float p2, float p3, int seed) {
            this.kind = kind;
            this.targetX = x;
            this.x = this.prevX = x;
            this.targetY = y;
            this.y = this.prevY = y;
            this.targetZ = z;
            this.z = this.prevZ = z;
            this.scale = scale;
            this.duration = duration;
            this.clock = clock;
            this.p0 = p0;
            this.p1 = p1;
            this.p2 = p2;
            this.p3 = p3;
            // Only the low 16 bits of the hash are used, so the seed lies in 0 to about 675.6
            // (65535 / 97).
            this.seed = (seed & 0xFFFF) / 97.0f;
            // Meteors, bolts and effects already past the fade-in start fully visible;
            // everything else fades in.
            this.prevFade = this.fade = (clock > FADE_IN || kind == 2 || kind == 6) ? 1.0f : 0.0f;
            setColor(color);
        }

        /**
         * Sets the position that {@link #tick} eases toward.
         */
        void retarget(double x, double y, double z) {
            this.targetX = x;
            this.targetY = y;
            this.targetZ = z;
        }

        void setColor(int argb) {
            this.r = ((argb >> 16) & 0xFF) / 255.0f;
            this.g = ((argb >> 8) & 0xFF) / 255.0f;
            this.b = (argb & 0xFF) / 255.0f;
            int alpha = (argb >>> 24) & 0xFF;
            // An alpha byte of 0 counts as opaque, so a plain 0xRRGGBB colour works. For example,
            // 0xFF8000 gives r=1, g≈0.502, b=0 and a=1.
            this.a = alpha == 0 ? 1.0f : alpha / 255.0f;
        }

        /**
         * Fog and grade cover the whole view, so they skip distance culling.
         */
        boolean global() {
            // Kinds 7 and 9 are fog and grade.
            return kind == 7 || kind == 9;
        }

        /**
         * Advances one tick and returns true once the effect is finished.
         */
        boolean tick() {
            clock += 0.05f;
            prevX = x;
            prevY = y;
            prevZ = z;
            // Ease toward the target.
            x += (targetX - x) * 0.3;
            y += (targetY - y) * 0.3;
            z += (targetZ - z) * 0.3;

            prevFade = fade;
            // Stopped effects, and timed effects that fade at the end, fade out.
            boolean retire = stopping || (duration > 0 && clock >= duration && fadesAtEnd());
            if (retire) {
                // Fading out takes 0.8 * 20 = 16 ticks from full; fading in takes 8 ticks.
                fade = Math.max(0.0f, fade - 1.0f / (FADE_OUT * 20.0f));
            } else {
                fade = Math.min(1.0f, fade + 1.0f / (FADE_IN * 20.0f));
            }
            if (retire && fade <= 0.0f) return true;
            // Effects that don't fade at the end are dropped once their duration elapses.
            return duration > 0 && !fadesAtEnd() && clock >= duration;
        }

        /** Target, meteor and bolt end abruptly instead of fading out. */
        private boolean fadesAtEnd() {
            // Kinds 0, 2 and 6 are target, meteor and bolt.
            return kind != 0 && kind != 2 && kind != 6;
        }

        float alpha(float delta) {
            return Mth.lerp(delta, prevFade, fade);
        }

        double x(float delta) { return Mth.lerp(delta, prevX, x); }
        double y(float delta) { return Mth.lerp(delta, prevY, y); }
        double z(float delta) { return Mth.lerp(delta, prevZ, z); }

        double distanceSq(Vector3f cameraPos, float delta) {
            // Walls measure distance only along their direction (p0, p1).
            if (kind == 8) {
                double dirLen = Math.sqrt(p0 * p0 + p1 * p1);
                // A near-zero direction falls back to the plain point distance below.
                if (dirLen > 1.0e-4) {
                    double ax = cameraPos.x() - x(delta);
                    double az = cameraPos.z() - z(delta);
                    // This is the signed horizontal distance along the wall's direction. Squaring
                    // it makes the culling and sorting ignore which side the camera is on.
                    double ahead = (ax * p0 + az * p1) / dirLen;
                    return ahead * ahead;
                }
            }
            double dx = x(delta) - cameraPos.x();
            double dy = y(delta) - cameraPos.y();
            double dz = z(delta) - cameraPos.z();
            return dx * dx + dy * dy + dz * dz;
        }
    }
}
