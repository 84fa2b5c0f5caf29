/*
 * Sends bending_fx PLAY, STOP and CLEAR frames and inspects the BendingParticles they add to the
 * particle engine. fresh() remembers every particle it has returned, so each call yields only
 * particles new since the last call; stages call it after a change to discard particles from
 * before it. The stages run in order against one client: the named STOP, an unknown preset,
 * density by distance, the 1600-a-tick cap, an emitter following an entity, and the air preset's
 * single soft-colour draw.
 */
package gg.melravel.lectern.effects.impl.bending;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Display;

import org.junit.jupiter.api.Test;

import standin.DrawLog;
import standin.launch.Host;
import standin.server.PluginServer;

class BendingFxTest {
    /**
     * Compared by identity, so each particle instance is counted once whatever its equals does.
     */
    private final Set<BendingParticle> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    private final PluginServer server = new PluginServer(line -> {});

    @Test
    void emittersSpawnBendParticlesUnderTheBudget() {
        Host host = Host.start();
        assertTrue(host.handshake(server));
        Minecraft mc = Minecraft.getInstance();

        play("w", "water_tendril", 3, -1);
        // An empty id is sent as a quoted empty string (see play).
        play("", "fire_burning", -20, -1);
        for (int i = 0; i < 3; i++) {
            host.tick(1);
            List<BendingParticle> fresh = fresh();
            // Each of the first three ticks must add particles, all with a sprite under
            // lectern:particle/bend_.
            assertTrue(!fresh.isEmpty() && fresh.stream().allMatch(p -> p.getSprite().toString().contains("lectern:particle/bend_")));
        }
        // STOP ends the named emitter only, CLEAR the rest; an unknown preset starts nothing.
        server.send("bending_fx utf:STOP utf:w");
        // The first fresh() after STOP drops particles from before it, so the next tick's
        // particles show which emitters still run.
        host.tick(2);
        fresh();
        host.tick(1);
        List<BendingParticle> fire = fresh();
        // Every new particle lies within 8 blocks of x -20 (the fire emitter), none near the water
        // one at 3.
        assertTrue(!fire.isEmpty() && fire.stream().allMatch(p -> near(p, -20, 8)));
        server.send("bending_fx utf:CLEAR");
        play("u", "no_such_preset", 3, -1);
        host.tick(1);
        // Drains what the emitters added before CLEAR took effect, so the last tick must add
        // nothing.
        fresh();
        host.tick(1);
        assertEquals(List.of(), fresh());

        // Near the camera is denser than 100 blocks away.
        play("near", "water_tendril", 3, -1);
        // Same preset at 3 and 100 blocks; 40 ticks collect enough particles to compare counts
        // within 10 blocks of each.
        play("far", "water_tendril", 100, -1);
        List<BendingParticle> both = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            host.tick(1);
            both.addAll(fresh());
        }
        long close = both.stream().filter(p -> near(p, 3, 10)).count();
        long far = both.stream().filter(p -> near(p, 100, 10)).count();
        assertTrue(far > 0 && close > far, close + " vs " + far);

        // Never more than 1600 new particles in a tick.
        server.send("bending_fx utf:CLEAR");
        // 250 fire_nova emitters at once; the count must be exactly 1600, so the cap is both
        // reached and kept.
        for (int i = 0; i < 250; i++) play("", "fire_nova", 3, -1);
        host.tick(1);
        int burst = fresh().size();
        assertEquals(1600, burst);

        // An emitter following an entity moves with it.
        server.send("bending_fx utf:CLEAR");
        Display.ItemDisplay carrier = new Display.ItemDisplay(mc.level);
        carrier.setPos(20.5, 64, 0.5);
        mc.level.addEntity(carrier);
        // The x argument 0 still gives a position, but the follow id of the carrier decides where
        // particles appear.
        play("f", "water_tendril", 0, carrier.getId());
        host.tick(2);
        fresh();
        carrier.setPos(40.5, 64, 0.5);
        host.tick(2);
        List<BendingParticle> moved = fresh();
        // After moving the carrier 20 blocks and draining older particles, every new one must lie
        // within 8 blocks of x 40.5.
        assertTrue(!moved.isEmpty() && moved.stream().allMatch(p -> near(p, 40, 8)));

        // The air preset's wind ribbons are drawn in one soft colour draw.
        play("a", "air_gust", 3, -1);
        host.tick(3);
        DrawLog.clear();
        host.frame();
        // Exactly one line starting "draw lectern_soft_color " in the frame.
        assertEquals(1, DrawLog.lines().stream().filter(l -> l.startsWith("draw lectern_soft_color ")).count(), DrawLog.lines().toString());
    }

    /** x is blocks from the camera along x; follow is an entity id or -1. */
    private void play(String id, String preset, double x, int follow) {
        // Position is (0.5 + x, 65, 0.5).
        server.send("bending_fx utf:PLAY utf:" + (id.isEmpty() ? "\"\"" : id) + " utf:" + preset + " double:" + (0.5 + x)
                + " double:65 double:0.5 float:0 float:0 float:0 float:1 float:0 int:0 int:" + follow + " float:0 float:0");
    }

    private static boolean near(BendingParticle p, double x, double reach) {
        // Only x and z are checked, against the play() position; y is ignored.
        return Math.abs(p.getX() - 0.5 - x) < reach && Math.abs(p.getZ() - 0.5) < reach;
    }

    private List<BendingParticle> fresh() {
        List<BendingParticle> fresh = Minecraft.getInstance().particleEngine.particles().stream()
                .filter(p -> p instanceof BendingParticle).map(p -> (BendingParticle) p).filter(seen::add).toList();
        return fresh;
    }
}
