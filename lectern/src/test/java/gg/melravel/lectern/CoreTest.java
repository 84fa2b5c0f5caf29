/*
 * Runs the client against a plugin server end to end. One test sends a world_fx PLAY frame, then
 * checks WorldFx is cleared by disconnect. Another covers bus priority and key cancelling through
 * KeyEventMixin. A third covers the client_diagnostics reply, and the last a full launch in a
 * child JVM. Each test handshakes first.
 */
package gg.melravel.lectern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.melravel.lectern.effects.EffectManager;
import gg.melravel.lectern.effects.impl.WorldFx;
import gg.melravel.lectern.events.Subscribe;
import gg.melravel.lectern.events.impl.KeyEvent;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

import standin.DrawLog;
import standin.launch.Host;
import standin.server.PluginServer;

/** The bus, the hooks, the reset on disconnect and the diagnostics request. */
class CoreTest {
    /**
     * The utf:a field is the id the first test later stops.
     */
    private static final String PLAY = "world_fx utf:PLAY utf:a utf:shockwave double:0 double:64 double:0"
            + " float:1 float:5 float:0 int:-1 float:0 float:0 float:0 float:0";

    private final Host host = Host.start();
    private final PluginServer server = new PluginServer();

    @Test
    void worldFxPlayReachesWorldFxAndDisconnectResetsIt() {
        assertTrue(host.handshake(server));
        server.send(PLAY);
        host.tick(1);
        // Clearing just before the frame limits the check to this frame's draws.
        DrawLog.clear();
        host.frame();
        assertTrue(DrawLog.lines().stream().anyMatch(l -> l.startsWith("post lectern:world_fx")));

        // After disconnect, stopping a must report false.
        host.disconnect();
        WorldFx fx = EffectManager.getEffect(WorldFx.class);
        assertFalse(fx.isActive());
        assertFalse(fx.stop("a"));
    }

    /**
     * Listeners (of a non-public class) run highest priority first, past one that throws; a
     * cancelled key never reaches the key mappings.
     */
    static class Listeners {
        final List<String> order = new ArrayList<>();
        boolean cancel;

        @Subscribe(priority = -5)
        public void low(KeyEvent event) {
            order.add("low");
        }

        /**
         * Priority 0 runs between high and low; the bus logs the throw and still calls low.
         */
        @Subscribe
        public void failing(KeyEvent event) {
            throw new IllegalStateException("listener fault");
        }

        @Subscribe(priority = 5)
        public void high(KeyEvent event) {
            order.add("high");
            // Running first, this cancel makes KeyEventMixin stop the game's key handling.
            event.setCancelled(cancel);
        }
    }

    @Test
    void priorityOrderAndCancelledKeyStaysFromTheGame() {
        assertTrue(host.handshake(server));
        Listeners listeners = new Listeners();
        Lectern.getEventBus().register(listeners);
        Minecraft mc = Minecraft.getInstance();

        listeners.cancel = true;
        // Key 26 is posted but cancelled, so keyUp stays up.
        host.key(26, 1);
        assertEquals(List.of("high", "low"), listeners.order);
        assertFalse(mc.options.keyUp.isDown());

        listeners.cancel = false;
        host.key(26, 1);
        assertTrue(mc.options.keyUp.isDown());
        host.key(26, 0);
    }

    @Test
    void diagnosticsRequestSendsSummaryAndShaderWarnings() {
        assertTrue(host.handshake(server));
        // The report should keep only the WARN line naming a shader.
        Lectern.LOGGER.warn("Shader program lectern:world_fx failed to link");
        Lectern.LOGGER.warn("Texture lectern:bend_core is missing");
        Lectern.LOGGER.info("Shader program lectern:flashlight reloaded");
        server.send("client_diagnostics");
        host.tick(2);
        String report = server.received().stream().filter(f -> f.id().equals("CLIENT_DIAGNOSTICS"))
                .findFirst().orElseThrow().text();
        assertTrue(report.contains("| Lectern 1.0.0 |"), report);
        assertTrue(report.contains("WARN Shader program lectern:world_fx failed to link"), report);
        assertFalse(report.contains("bend_core"), "a warning without a shader keyword");
        assertFalse(report.contains("reloaded"), "a shader line below WARN");
    }

    @Test
    void emptyScriptStartsAndStopsFromTheLauncher() throws Exception {
        Path script = Files.writeString(Files.createTempFile("empty", ".txt"), "# no events\n");
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        // Copies this JVM's -javaagent arguments so the child runs with the same agents.
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(a -> a.startsWith("-javaagent:")).forEach(command::add);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "standin.launch.Launcher", script.toString(), "5"));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading the merged output to its end before waitFor keeps the child from blocking on a
        // full pipe.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), out);
        assertTrue(out.contains("Lectern client started"), out);
        // An event-free script still sends exactly two frames.
        assertTrue(out.contains("stopped after 100 ticks; the client sent 2 frames"), out);
    }
}
