package gg.melravel.lectern.effects.impl.bending;

import gg.melravel.lectern.effects.Effect;
import gg.melravel.lectern.events.Subscribe;
import gg.melravel.lectern.events.impl.NetworkEvent;
import gg.melravel.lectern.events.impl.Render3DEvent;
import gg.melravel.lectern.events.impl.TickEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * The client half of bending's particle synchronisation. Each packet names a
 * {@link BendPreset} and fills a {@link BendEmitter} with its motion. This
 * effect keeps those emitters alive client-side and turns them into particles
 * each tick through the {@link BendingParticle} engine — full-rate when the
 * effect is near the camera, throttled by distance beyond a threshold, and
 * skipped past the cull range, all against a shared per-tick particle budget.
 *
 * <p>Wire format (the event id is this effect's name):<br>
 * {@code PLAY  id, presetName, x, y, z, vx, vy, vz, scale, duration, argb, follow, p0, p1}<br>
 * {@code STOP  id} — stop the named emitter<br>
 * {@code CLEAR}    — drop every emitter
 */
public class BendingFx extends Effect {

    /** Full-rate radius, blocks — closer effects spawn at full density. */
    private static final double FULL_DETAIL = 24;

    /** Distance beyond which an effect emits nothing, blocks. */
    private static final double CULL = 160;

    /** Lowest emission density multiplier far from the camera. */
    private static final float MIN_DENSITY = 0.12f;

    /** Total particles spawned across all emitters in one client tick. */
    private static final int TICK_BUDGET = 1600;

    /** Emitters beyond this, per set, are dropped oldest-first, so a
     *  misbehaving source cannot grow the sets without bound. */
    private static final int MAX_EMITTERS = 256;

    /** Channel-id emitters in flight, in arrival order (LinkedHashMap keeps
     *  it, so the oldest can be evicted first). */
    private final Map<String, BendEmitter> named = new LinkedHashMap<>();

    /** Anonymous (empty-id) emitters, which no STOP can address. */
    private final List<BendEmitter> anonymous = new ArrayList<>();

    /** Air-preset wind, advanced every client tick. */
    private final WindRibbons ribbons = new WindRibbons();

    /** Shared spawner handed to each preset in turn. */
    private final Spawn spawn = new Spawn(RandomSource.create(), ribbons);

    public BendingFx() {
        super("bending_fx");
    }

    // --- Networking -------------------------------------------------------

    /** Decodes channel packets into emitter updates. */
    @Subscribe
    public void onNetworkEvent(NetworkEvent event) {
        // Every network event reaches this handler, so only this effect's id is decoded.
        if (!getName().equals(event.getEventId())) {
            return;
        }

        FriendlyByteBuf data = event.getData();
        // An unrecognised command is ignored.
        switch (data.readUtf()) {
            case "PLAY" -> {
                String id = data.readUtf();

                String presetName = data.readUtf();
                double x = data.readDouble();
                double y = data.readDouble();
                double z = data.readDouble();

                float vx = data.readFloat();
                float vy = data.readFloat();
                float vz = data.readFloat();

                float scale = data.readFloat();
                float duration = data.readFloat();

                int argb = data.readInt();
                int follow = data.readInt();

                float p0 = data.readFloat();
                float p1 = data.readFloat();

                // An unknown preset name drops the packet, so no emitter is created or refreshed.
                BendPreset preset = BendPresets.get(presetName);
                if (preset == null) {
                    return;
                }

                // Emitter state belongs to the client tick thread; the packet
                // listener runs on the netty thread.
                Minecraft.getInstance().execute(
                    () -> play(id, preset, x, y, z, vx, vy, vz, scale, duration, argb, follow, p0, p1)
                );
            }

            case "STOP" -> {
                String id = data.readUtf();

                // The lookup runs on the client thread. An unknown id, or an anonymous emitter, is
                // a no-op, and removal happens on the emitter's next advance.
                Minecraft.getInstance().execute(() -> {
                    BendEmitter emitter = named.get(id);
                    if (emitter != null) {
                        emitter.stopping = true;
                    }
                });
            }

            case "CLEAR" -> Minecraft.getInstance().execute(this::clear);
        }
    }

    // --- Emitter lifecycle ------------------------------------------------

    /** Starts or refreshes an emission. Anonymous plays (empty {@code id})
     *  always create a new emitter; named plays update the emitter under that
     *  id. The parameters mirror the wire {@code PLAY} fields one-for-one. */
    public void play(String id, BendPreset preset, double x, double y, double z, float vx, float vy, float vz, float scale, float duration, int argb, int follow, float p0, float p1) {
        BendEmitter emitter;
        if (id.isEmpty()) {
            if (anonymous.size() >= MAX_EMITTERS) {
                // Drops the oldest anonymous emitter so the list never exceeds MAX_EMITTERS.
                anonymous.remove(0);
            }
            emitter = new BendEmitter(id);
            anonymous.add(emitter);
        } else {
            emitter = named.get(id);
            if (emitter == null) {
                if (named.size() >= MAX_EMITTERS) {
                    // The first key is the earliest inserted. Refreshing an existing id does not
                    // move it, so a long-lived channel can be evicted before newer ones.
                    Iterator<String> oldest = named.keySet().iterator();
                    oldest.next();
                    oldest.remove();
                }
                emitter = new BendEmitter(id);
                named.put(id, emitter);
            }
        }
        emitter.update(preset, x, y, z, vx, vy, vz, scale, duration, argb, follow, p0, p1);
        // Every play marks the effect active, even one that refreshes an existing emitter.
        setActive(true);
    }

    /** Drops every emitter and the wind. */
    public void clear() {
        named.clear();
        anonymous.clear();
        ribbons.clear();
        setActive(false);
    }

    /** Wipes all active emitters when the effect is reset. */
    @Override
    public void reset() {
        clear();
        super.reset();
    }

    // --- Per-frame emission -------------------------------------------------

    /** Ages every emitter and emits this tick's particles. Clears everything
     *  once the level is gone. */
    @Subscribe
    public void onTick(TickEvent event) {
        if (named.isEmpty() && anonymous.isEmpty() && ribbons.isEmpty()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // While paused, emitters neither age nor emit. Losing the level drops everything.
        if (level == null || mc.isPaused()) {
            if (level == null) {
                clear();
            }
            return;
        }

        Vec3 camera = mc.gameRenderer.mainCamera().position();
        // Honour the player's particle setting.
        float setting = switch (mc.options.particles().get()) {
            case ALL -> 1.0f;
            case DECREASED -> 0.5f;
            case MINIMAL -> 0.2f;
        };
        // A one-element array lets the removeIf lambdas share and decrement the budget. Named
        // emitters draw from it first, so anonymous ones run short first.
        int[] left = {TICK_BUDGET};

        // Advance the wind before any preset emits this tick.
        ribbons.tick(level);

        // removeIf on the values view removes the whole map entry.
        named.values().removeIf(e -> !run(e, level, camera, setting, left));
        anonymous.removeIf(e -> !run(e, level, camera, setting, left));

        // Go idle once nothing is left.
        if (named.isEmpty() && anonymous.isEmpty() && ribbons.isEmpty()) {
            setActive(false);
        }
    }

    /** Draws the air wind with the level's render pose. */
    @Subscribe
    public void onRender(Render3DEvent event) {
        if (ribbons.isEmpty()) {
            return;
        }
        Vec3 camera = event.getCamera().position();
        ribbons.render(event.getMatrices().last().pose(), camera, event.getTickDelta());
    }

    /** Advances one emitter and emits its particles. Returns {@code false}
     *  when the emitter should be removed; emitters past the cull range or
     *  over budget are kept but emit nothing this tick. */
    private boolean run(BendEmitter emitter, ClientLevel level, Vec3 camera, float setting, int[] left) {
        if (!emitter.advance(level)) {
            return false;
        }

        // Distance is measured after advance, from the emitter's new position.
        double distance = Math.sqrt(camera.distanceToSqr(emitter.x, emitter.y, emitter.z));
        if (distance > CULL) {
            return true;
        }
        // advance has already run, so an emitter keeps aging and can expire while starved.
        if (left[0] <= 0) {
            return true; // budget gone this tick; resume next tick
        }
        float density;
        if (distance <= FULL_DETAIL) {
            density = 1.0f;
        } else {
            // Density scales as 24 / distance: 48 blocks gives 0.5 and 96 gives 0.25.
            density = Math.max(MIN_DENSITY, (float) (FULL_DETAIL / distance));
        }

        // Boost with distance so long-range bends hold their shape rather
        // than thinning to nothing — up to +120%.
        double t = Mth.clamp((distance - FULL_DETAIL) / 96.0, 0.0, 1.0);
        float boost = 1.0f + (float) t * 1.2f;

        // At 48 blocks with DECREASED particles, density is 0.5 × 0.5 = 0.25.
        spawn.begin(level, density * setting, boost, left[0]);
        emitter.preset.emit(emitter, spawn);
        // The remaining budget carries over to the next emitter this tick.
        left[0] = spawn.left();
        return true;
    }
}
