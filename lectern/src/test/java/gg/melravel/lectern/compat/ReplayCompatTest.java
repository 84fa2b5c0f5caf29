/*
 * Joins a plugin server while Flashback.inReplay is set and sends frames on four channels without
 * a handshake. The test requires the world effect to start, shared control and the keybind not to,
 * the client to send nothing, and ReplayStateLog to keep one frame per received frame until
 * disconnect empties it.
 */
package gg.melravel.lectern.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.moulberry.flashback.Flashback;

import gg.melravel.lectern.effects.EffectManager;
import gg.melravel.lectern.effects.impl.CustomKeybinds;
import gg.melravel.lectern.effects.impl.SharedControlEffect;
import gg.melravel.lectern.effects.impl.WorldFx;

import org.junit.jupiter.api.Test;

import standin.launch.Host;
import standin.server.PluginServer;

/** During a Flashback replay nothing is sent, events pass ungated, live-session ones drop. */
class ReplayCompatTest {

    @Test
    void replayPassesEventsButSendsNothing() {
        Host host = Host.start();
        PluginServer server = new PluginServer();
        Flashback.inReplay = true;
        host.join(server);
        // 70 ticks passes tick 60, when a live client first sends CLIENT_HELLO, so an empty
        // received list shows the hello was not sent.
        host.tick(70);

        server.send("world_fx utf:PLAY utf:r utf:bolt double:0 double:64 double:0 float:1 float:5 float:0 int:-1"
                + " float:0 float:0 float:0 float:0");
        server.send("shared_control utf:HOST_START bool:true bool:false bool:false bool:true bool:false bool:false bool:false");
        server.send("custom_keybinds utf:ADD utf:dash utf:key.dash int:82 utf:Moves");
        server.send("client_diagnostics");
        host.tick(2);

        // stop("r") reporting true shows the world_fx PLAY took effect with no handshake.
        assertTrue(EffectManager.getEffect(WorldFx.class).stop("r"));
        assertFalse(EffectManager.getEffect(SharedControlEffect.class).isActive());
        assertFalse(EffectManager.getEffect(CustomKeybinds.class).isKeybindRegistered("dash"));
        assertEquals(0, server.received().size(), "no CLIENT_HELLO and no CLIENT_DIAGNOSTICS in a replay");
        // All four frames are recorded, including those whose effects did not start.
        assertEquals(4, ReplayStateLog.frames().size());

        host.disconnect();
        assertEquals(0, ReplayStateLog.frames().size());
        // Reset so the replay flag does not leak into later tests in the same JVM.
        Flashback.inReplay = false;
    }
}
