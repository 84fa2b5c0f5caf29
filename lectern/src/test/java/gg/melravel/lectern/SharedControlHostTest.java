/*
 * Runs one client as a shared-control host: a PluginServer sends HOST_START with aspect flags and
 * INPUT messages, and the test checks that the player moves, turns, attacks and crafts for the
 * controller while the client's own click and E are cancelled. It then reads back the SCREEN, VIEW
 * and HUD frames the client streamed, and checks that HOST_STOP releases held input and that a
 * HOST_START without CRAFT refuses CRAFT input.
 */
package gg.melravel.lectern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

import standin.launch.Host;
import standin.server.PluginServer;

/** A host follows the controller's input, mirrors its inventory screen and streams view and HUD. */
class SharedControlHostTest {
    /**
     * INPUT messages carry the aspect name right after this prefix.
     */
    private static final String INPUT = "shared_control utf:INPUT utf:";

    @Test
    void hostFollowsRemoteInputAndStreamsItsState() throws InterruptedException {
        Host host = Host.start();
        PluginServer server = new PluginServer();
        assertTrue(host.handshake(server));
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;

        // MOVE, LOOK, ATTACK and CRAFT, with view and HUD streaming.
        server.send("shared_control utf:HOST_START bool:true bool:false bool:false bool:true bool:true bool:false bool:true bool:true bool:true");
        server.send(INPUT + "MOVE bool:true bool:false bool:false bool:false bool:false");
        server.send(INPUT + "TELEPORT bool:true"); // an unknown aspect is ignored
        // 39 ticks keep forward held and carry the player past z 8; the 40th tick after the last
        // MOVE releases it.
        host.tick(39);
        assertTrue(player.input.keyPresses.forward());
        assertTrue(player.getZ() > 8.0, "walked forward");
        host.tick(1);
        assertFalse(player.input.keyPresses.forward(), "released 40 ticks after the last MOVE");

        // 100 and 20 pixels at 0.15 degrees per pixel give yaw 15 and pitch 3, applied over
        // several frames; 7 is the sequence the VIEW frame echoes.
        server.send(INPUT + "LOOK double:100 double:20 int:7");
        host.tick(1);
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            host.frame();
        }
        assertEquals(15.0f, player.getYRot(), 0.01f);
        assertEquals(3.0f, player.getXRot(), 0.01f);

        // The host's own click is cancelled, but a remote ATTACK presses and holds the key and
        // swings once.
        host.mouse(1, 1);
        assertFalse(mc.options.keyAttack.isDown(), "the host's own attack is cancelled");
        host.mouse(1, 0);
        server.send(INPUT + "ATTACK bool:true");
        host.tick(1);
        assertTrue(mc.options.keyAttack.isDown());
        assertTrue(player.swinging, "the click attacked once");

        host.key(8, 1);
        host.key(8, 0);
        host.tick(1);
        assertNull(mc.gui.screen(), "the host's own E is cancelled");
        server.send(INPUT + "CRAFT utf:OPEN_INVENTORY");
        host.tick(1);
        assertTrue(mc.gui.screen() instanceof InventoryScreen);
        assertTrue(sent(server, "SHARED_CONTROL_SCREEN version:1 utf:OPEN utf:container.crafting int:0 varint:46"));
        assertTrue(sent(server, "utf:STATE int:0 varint:46"));
        // Hotbar slot 1 (menu slot 37) holds 16 bread; a click for another container id is dropped.
        server.send(INPUT + "CRAFT utf:CLICK int:3 int:37 int:0 utf:PICKUP");
        server.send(INPUT + "CRAFT utf:CLICK int:0 int:37 int:0 utf:PICKUP");
        host.tick(1);
        assertEquals("16 minecraft:bread", player.containerMenu.getCarried().toString());
        server.send(INPUT + "CRAFT utf:CLOSE_SCREEN");
        host.tick(1);
        assertNull(mc.gui.screen());
        assertTrue(sent(server, "SHARED_CONTROL_SCREEN version:1 utf:CLOSE"));
        // reduce keeps the last VIEW frame; its body reads yaw, pitch and the echoed sequence in
        // that order.
        FriendlyByteBuf view = new FriendlyByteBuf(Unpooled.wrappedBuffer(server.received().stream()
                .filter(f -> f.id().equals("SHARED_CONTROL_VIEW")).reduce((a, b) -> b).orElseThrow().body()));
        assertEquals(15.0f, view.readFloat(), 0.01f);
        assertEquals(3.0f, view.readFloat(), 0.01f);
        assertEquals(7, view.readInt(), "echoes the applied LOOK sequence");
        assertTrue(sent(server, "SHARED_CONTROL_HUD version:1 varint:10"));

        assertTrue(mc.options.keyAttack.isDown(), "still held for the controller");
        // The attack key stayed down for the controller until HOST_STOP releases it.
        server.send("shared_control utf:HOST_STOP");
        host.tick(1);
        assertFalse(mc.options.keyAttack.isDown(), "HOST_STOP releases the held key");

        server.send("shared_control utf:HOST_START bool:true bool:false bool:false bool:false bool:false bool:false bool:false");
        server.send(INPUT + "CRAFT utf:OPEN_INVENTORY");
        host.tick(1);
        assertNull(mc.gui.screen(), "CRAFT input needs the CRAFT flag");
    }

    /**
     * Substring match over every frame received since the handshake.
     */
    private static boolean sent(PluginServer server, String text) {
        return server.received().stream().anyMatch(f -> f.text().contains(text));
    }
}
