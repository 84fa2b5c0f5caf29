package gg.melravel.lectern.network.protocol;

import gg.melravel.lectern.Lectern;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * Frame layouts of the {@code lectern:*_event} channels.
 *
 * <h2>Framing 1 (the default)</h2>
 * {@code [utf(eventId)][body]}: no frame carries a version and every body counts as version 0.
 *
 * <h2>Framing 2 (the gzip layout, capability bit 1)</h2>
 * Set by a {@code protocol_ready} frame whose body is the VarInt 2.
 * {@code [utf(eventId)][varint(version)][body]}: every frame except the negotiation frames
 * ({@code handshake}, {@code protocol_ready}, {@code server_disconnect}, {@code CLIENT_HELLO},
 * {@code HANDSHAKE_ACK}) carries its layout version after the id; the current version is 1. A
 * received body is gzip-compressed; frames the client sends carry the version and a plain body.
 * A received frame with a version newer than the current one, or a body that does not inflate,
 * is dropped.
 *
 * <p>The framing goes back to 1 on join and on disconnect. An id with the {@code lectern:}
 * namespace resolves to the bare id.
 */
public final class PacketProtocol {
    private static final String NAMESPACE = "lectern:";
    private static final int CURRENT_VERSION = 1;
    private static final Set<String> NEGOTIATION = Set.of(
            "handshake", "protocol_ready", "server_disconnect", "client_hello", "handshake_ack");

    private static volatile int negotiatedFraming = 1;

    private PacketProtocol() {}

    /** The canonical id: {@code lectern:world_fx} becomes {@code world_fx}. */
    public static String resolve(String id) {
        return id.regionMatches(true, 0, NAMESPACE, 0, NAMESPACE.length()) ? id.substring(NAMESPACE.length()) : id;
    }

    /** Whether a frame with this id carries a VarInt layout version after its id. */
    public static boolean writesVersion(String id) {
        return negotiatedFraming >= 2 && !NEGOTIATION.contains(id.toLowerCase());
    }

    public static int currentVersion(String id) {
        return CURRENT_VERSION;
    }

    /**
     * Returns the body in the current layout, or null to drop the frame. Unversioned frames pass
     * unchanged; versioned ones are inflated.
     */
    public static byte[] migrate(String id, int version, byte[] body) {
        if (!writesVersion(id)) return body;
        if (version > currentVersion(id)) {
            Lectern.LOGGER.warn("Dropped {}: layout version {} is newer than {}", id, version, currentVersion(id));
            return null;
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            return in.readAllBytes();
        } catch (IOException e) {
            Lectern.LOGGER.warn("Dropped {}: the body does not inflate ({})", id, e.getMessage());
            return null;
        }
    }

    public static void setNegotiatedFraming(int framing) {
        negotiatedFraming = framing;
        Lectern.LOGGER.info("[Network] Framing {} from protocol_ready", framing);
    }

    public static void resetNegotiatedFraming() {
        if (negotiatedFraming != 1) Lectern.LOGGER.info("[Network] Framing back to 1");
        negotiatedFraming = 1;
    }
}
