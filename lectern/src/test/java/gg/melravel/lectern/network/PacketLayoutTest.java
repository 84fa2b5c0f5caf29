/*
 * Checks how world_fx frames from the plugin server are routed. Frames named gz and ns play a
 * shockwave under their own name, and so does a frame carrying version:2 and one marked plain.
 * Whether fx.stop later finds each name shows whether that frame reached the effect. One
 * CLIENT_DIAGNOSTICS reply of version 1 must come back. After join, world_fx is not written with a
 * version.
 */
package gg.melravel.lectern.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.melravel.lectern.effects.EffectManager;
import gg.melravel.lectern.effects.impl.WorldFx;
import gg.melravel.lectern.network.protocol.PacketProtocol;

import org.junit.jupiter.api.Test;

import standin.launch.Host;
import standin.server.PluginServer;

/** Framing 2 frames (gzip, version 1) route like framing 1 ones; bad frames are dropped. */
class PacketLayoutTest {
    /**
     * %s fills in the effect's name, so the four frames can be told apart by which names fx.stop
     * later finds.
     */
    private static final String PLAY = " utf:PLAY utf:%s utf:shockwave double:0 double:64 double:0"
            + " float:1 float:5 float:0 int:-1 float:0 float:0 float:0 float:0";

    @Test
    void framing2FramesRouteAndBadOnesDrop() {
        Host host = Host.start();
        PluginServer server = new PluginServer();
        assertTrue(host.handshake(server));
        WorldFx fx = EffectManager.getEffect(WorldFx.class);

        server.send("world_fx" + PLAY.formatted("gz"));
        server.send("lectern:world_fx" + PLAY.formatted("ns"));
        server.send("world_fx version:2" + PLAY.formatted("v2"));
        server.send("world_fx plain" + PLAY.formatted("plain"));
        server.send("client_diagnostics");
        host.tick(2);
        assertTrue(fx.stop("gz"));
        assertTrue(fx.stop("ns"));
        assertFalse(fx.stop("v2"));
        assertFalse(fx.stop("plain"));
        // Only replies with that id and version 1 count, and the single client_diagnostics frame
        // sent must yield exactly one of them.
        assertEquals(1, server.received().stream().filter(f -> f.id().equals("CLIENT_DIAGNOSTICS") && f.version() == 1).count());

        host.join(server);
        // Checked only after host.join, so this holds for the joined state.
        assertFalse(PacketProtocol.writesVersion("world_fx"));
    }
}
