/*
 * Runs one client as a shared-control controller against a PluginServer: server messages start
 * aspects and push the host's view, HUD and screen, and the test checks the input frames the
 * client sends back, its camera and its draw log. Steps run in sequence on shared state, and count
 * matches every frame received since the handshake, so later counts are cumulative.
 */
package gg.melravel.lectern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.melravel.lectern.client.SharedControlMirrorScreen;

import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

import standin.DrawLog;
import standin.launch.Host;
import standin.server.PluginServer;

/** A controller sends its input, predicts and anchors the host's view, draws its HUD and mirrors its screen. */
class SharedControlControllerTest {
    private static final UUID HOST = UUID.fromString("0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0");
    /**
     * Each START turns on one aspect for the HOST player named Alex, with the aspect name filled
     * into %s.
     */
    private static final String START = "shared_control utf:CONTROLLER_START utf:%s uuid:" + HOST + " utf:Alex";
    private static final String BREAD = "bytes:100f6d696e6563726166743a627265616400";

    private Host host;
    private PluginServer server;

    @Test
    void controllerDrivesTheHost() throws InterruptedException {
        host = Host.start();
        server = new PluginServer();
        assertTrue(host.handshake(server));
        Minecraft mc = Minecraft.getInstance();
        host.spectate(HOST);
        server.send(START.formatted("MOVE"));
        server.send(START.formatted("LOOK"));
        host.tick(1);

        // Holding the key sends MOVE true at once and again every 10 ticks, so 21 ticks give three
        // frames, while the controller's own player keeps its z of 0.5.
        host.key(26, 1);
        host.tick(21);
        host.key(26, 0);
        assertEquals(3, count("utf:MOVE bool:true"), "sent at once, then every 10 ticks");
        assertEquals(0.5, mc.player.getZ(), "the controller's own player stays put");

        Camera camera = mc.gameRenderer.mainCamera();
        server.send("shared_control utf:VIEW float:90 float:10 int:0");
        host.tick(1);
        host.frame();
        assertEquals(90.0f, camera.getYRot(), 0.01f);
        // 40 pixels turn the local camera by 6 degrees, 0.15 per pixel, before any VIEW answers.
        host.look(40, 0);
        host.frame();
        assertEquals(96.0f, camera.getYRot(), 0.01f, "the local camera turns at once");
        host.tick(1);
        host.look(20, 0);
        host.frame();
        host.tick(1);
        // Look gathered between ticks goes out on the next tick with a rising sequence number: the
        // 40 px batch carries 1, the 20 px batch 2.
        assertEquals(1, count("utf:LOOK double:40.0 double:0.0 int:1"));
        assertEquals(1, count("utf:LOOK double:20.0 double:0.0 int:2"));
        // The host has absorbed both batches: its view alone is the target.
        server.send("shared_control utf:VIEW float:120 float:0 int:2");
        host.tick(1);
        // The camera eases toward the target over frames, so 20 frames 30 ms apart give it time to
        // settle within 0.05 degrees.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(30);
            host.frame();
        }
        assertEquals(120.0f, camera.getYRot(), 0.05f);

        server.send("shared_control utf:HUD varint:10 " + BREAD + " bytes: bytes: bytes: bytes: bytes: bytes: bytes: bytes: bytes:"
                + " varint:0 float:7 float:20 float:0 varint:13 float:1");
        host.tick(1);
        // Health 7 gives three full hearts and a half fourth.
        assertTrue(drawn("gui sprite minecraft:hud/heart/half 146,201 9x9"), "host health 7: the fourth heart is half");
        assertTrue(drawn("gui item 16 minecraft:bread 125,221"), "the host's hotbar");
        assertTrue(drawn("gui sprite minecraft:hud/food_half 247,201 9x9"));
        // Sleeping 3100 ms passes the 3 s after which the HUD snapshot is no longer drawn.
        Thread.sleep(3100);
        assertFalse(drawn("gui sprite minecraft:hud/heart/half 146,201 9x9"), "stale after 3 s");

        server.send(START.formatted("ATTACK"));
        server.send(START.formatted("CRAFT"));
        host.tick(1);
        // With nothing open, a left click and E are relayed instead of acting here.
        host.mouse(1, 1);
        host.mouse(1, 0);
        host.key(8, 1);
        host.key(8, 0);
        host.tick(1);
        assertEquals(1, count("utf:ATTACK bool:true"));
        assertEquals(1, count("utf:ATTACK bool:false"));
        assertEquals(1, count("utf:CRAFT utf:OPEN_INVENTORY"));
        assertNull(mc.gui.screen());
        // OPEN names container 0 with 46 slots, and the STATE that follows fills cell 0.
        server.send("shared_control utf:SCREEN utf:OPEN utf:Crafting int:0 varint:46");
        server.send("shared_control utf:SCREEN utf:STATE int:0 varint:2 " + BREAD + " bytes: " + BREAD);
        host.tick(1);
        assertTrue(drawn("gui text \"Controlling Alex's inventory\""));
        assertTrue(drawn("gui item 16 minecraft:bread 133,67"), "STATE fills cell 0");
        // The pointer is centred on opening, over cell 31; then it moves left of the grid.
        host.mouse(1, 1);
        host.mouse(1, 0);
        host.look(-400, 0);
        host.mouse(3, 1);
        host.key(8, 1);
        assertNull(mc.gui.screen());
        // Slot -999 is the click outside the grid, and mouse button 3 is reported as button 1.
        assertEquals(1, count("utf:CRAFT utf:CLICK int:0 int:31 int:0 utf:PICKUP"));
        assertEquals(1, count("utf:CRAFT utf:CLICK int:0 int:-999 int:1 utf:PICKUP"));
        assertEquals(1, count("utf:CRAFT utf:CLOSE_SCREEN"));

        // After CONTROLLER_STOP and a MOVE-only START the mirror opens for watching: a click and E
        // close it locally but send no frame.
        server.send("shared_control utf:CONTROLLER_STOP");
        server.send(START.formatted("MOVE"));
        server.send("shared_control utf:SCREEN utf:OPEN utf:Crafting int:0 varint:46");
        host.tick(1);
        assertTrue(drawn("gui text \"Watching Alex's inventory\""));
        int before = server.received().size();
        host.mouse(1, 1);
        host.key(8, 1);
        assertNull(mc.gui.screen());
        assertEquals(before, server.received().size(), "a watcher's mirror sends nothing");
    }

    /**
     * Counts the frames whose text contains the substring, across all frames received so far.
     */
    private long count(String text) {
        return server.received().stream().filter(f -> f.text().contains(text)).count();
    }

    /**
     * Clears the log and renders one frame, so only what that frame drew is matched, by prefix.
     */
    private boolean drawn(String line) {
        DrawLog.clear();
        host.frame();
        return DrawLog.lines().stream().anyMatch(l -> l.startsWith(line));
    }
}
