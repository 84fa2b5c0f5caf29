/*
 * Starts one client for every test, registers Probe on the event bus to record routed event ids,
 * and adds a log4j appender to the root logger that records each formatted message. The tests then
 * join plugin servers in turn and check the CLIENT_HELLO schedule, the handshake reply and event
 * gate, server_disconnect and the send size limit against those two lists. routed and logged are
 * static and never cleared between tests except routed in the handshake test, so assertions use
 * contains on logged.
 */
package gg.melravel.lectern.network;

import static org.junit.jupiter.api.Assertions.*;

import gg.melravel.lectern.Lectern;
import gg.melravel.lectern.events.Subscribe;
import gg.melravel.lectern.events.impl.NetworkEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.launch.Host;
import standin.server.PluginServer;

/** The CLIENT_HELLO schedule, the handshake and its ACK, the event gate, server_disconnect, oversize sends. */
class HandshakeTest {
    private static final List<String> routed = new CopyOnWriteArrayList<>();
    private static final List<String> logged = new CopyOnWriteArrayList<>();
    private static Host host;

    /**
     * Public and static so the bus can call it; each NetworkEvent the client routes adds its id.
     */
    public static class Probe {
        @Subscribe
        public void onNetworkEvent(NetworkEvent event) {
            routed.add(event.getEventId());
        }
    }

    @BeforeAll
    static void start() {
        host = Host.start();
        Lectern.getEventBus().register(new Probe());
        // Named "test", with no filter or layout; true makes the appender ignore its own
        // exceptions.
        AbstractAppender appender = new AbstractAppender("test", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                logged.add(event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        context.getConfiguration().getRootLogger().addAppender(appender, null, null);
        // updateLoggers makes the loggers pick up the added appender; without it no message would
        // be recorded.
        context.updateLoggers();
    }

    @Test
    void helloAt60To220TicksThenGivesUp() {
        PluginServer silent = PluginServer.withoutPlugin();
        host.join(silent);
        List<Integer> sentAt = new ArrayList<>();
        for (int tick = 1; tick <= 300; tick++) {
            host.tick(1);
            // A tick is recorded each time the received count grows, so at most one send per tick
            // is seen.
            if (silent.received().size() > sentAt.size()) sentAt.add(tick);
        }
        // Five hellos, 40 ticks apart from tick 60, and none from 221 to 300.
        assertEquals(List.of(60, 100, 140, 180, 220), sentAt);
        assertEquals("CLIENT_HELLO utf:lectern", silent.received().get(0).text());
        host.disconnect();
    }

    @Test
    void handshakeIsAcknowledgedAndOpensTheEventGate() {
        PluginServer server = new PluginServer();
        host.join(server);
        routed.clear();
        server.send("probe utf:early");
        // The hello goes out at tick 60; after 61 ticks the early probe has still not been routed.
        host.tick(61);
        assertEquals(List.of(), routed, "an event before the handshake is dropped");
        // On tick 62 the client answers with HANDSHAKE_ACK, opening the gate for later events.
        host.tick(1);
        List<String> frames = server.received().stream().map(PluginServer.Frame::text).toList();
        assertEquals(List.of("CLIENT_HELLO utf:lectern", "HANDSHAKE_ACK utf:lectern varint:2 varint:1"), frames);
        server.send("probe utf:late");
        host.tick(1);
        assertEquals(List.of("probe"), routed);
        host.tick(100);
        // 100 more ticks span the 100 and 140 points of the schedule, yet the count stays at 2.
        assertEquals(2, server.received().size(), "no more CLIENT_HELLO once answered");
        host.disconnect();
    }

    @Test
    void serverDisconnectUsesItsReasonOrTheGenericOne() {
        PluginServer server = new PluginServer();
        assertTrue(host.handshake(server));
        // The reason is a JSON text component, so "Server closed" appears in the log message.
        server.send("server_disconnect utf:\"{\\\"text\\\":\\\"Server closed\\\"}\"");
        host.tick(1);
        assertNull(Minecraft.getInstance().getConnection());
        assertTrue(logged.contains("Disconnected: Server closed"), logged::toString);

        assertTrue(host.handshake(server));
        // Invalid JSON falls back to the generic disconnect translation key.
        server.send("server_disconnect utf:\"{not json\"");
        host.tick(1);
        assertTrue(logged.contains("Disconnected: multiplayer.disconnect.generic"), logged::toString);
    }

    @Test
    void sendOverTheLimitIsDropped() {
        PluginServer server = new PluginServer();
        host.join(server);
        // utf("big") is 4 bytes: 24573 bytes give 32764 base64 characters, 24574 give 32768.
        NetworkManager.sendToServer("big", buf -> buf.writeBytes(new byte[24569]));
        NetworkManager.sendToServer("big", buf -> buf.writeBytes(new byte[24570]));
        // Only the first send reaches the server.
        assertEquals(1, server.received().size());
        assertTrue(logged.contains("Dropped big: 32768 encoded characters is over the limit of 32767"), logged::toString);
        host.disconnect();
    }
}
