package gg.melravel.lectern.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import gg.melravel.lectern.Lectern;
import gg.melravel.lectern.compat.FlashbackCompat;
import gg.melravel.lectern.compat.ReplayEffectFilter;
import gg.melravel.lectern.compat.ReplayStateLog;
import gg.melravel.lectern.events.impl.NetworkEvent;
import gg.melravel.lectern.network.protocol.PacketProtocol;

import java.util.Base64;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.FriendlyByteBufs;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Handles client-side networking for Lectern.
 * <p>
 * Sends mod packets to the server via {@link SendEventPayload} and receives
 * server packets via {@link ReceiveEventPayload} on the
 * {@code lectern:receive_event} channel. Routes each received packet to the
 * event bus after base64 decoding and buffer reconstruction.
 * <p>
 * Sending a packet when not connected to a server is dropped.
 *
 * <h2>Protocol</h2>
 * Packets on the {@code lectern:send_event} channel carry a single
 * base64-encoded string. Packets on {@code lectern:receive_event} use the same
 * format. The encoded bytes begin with a UTF-8 event ID, optionally followed by
 * a {@code VarInt} layout version and then event data.
 *
 * <h2>Layout negotiation</h2>
 * The server's framing offer arrives in the plugin's handshake packet. The
 * client answers with {@code HANDSHAKE_ACK}. A {@code protocol_ready} frame
 * sets the negotiated framing.
 *
 * @see gg.melravel.lectern.network.protocol.PacketProtocol
 */
public class NetworkManager {
    /** Channel for client → server packets. */
    public static final CustomPacketPayload.Type<SendEventPayload> SEND_CHANNEL = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("lectern", "send_event"));
    /** Channel for server → client packets. */
    public static final CustomPacketPayload.Type<ReceiveEventPayload> RECEIVE_CHANNEL = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("lectern", "receive_event"));
    
    // Handshake state
    private static boolean handshakeComplete = false;
    /**
     * Set on join and cleared on disconnect. It is used for logging and returned by
     * getCurrentServer.
     */
    private static String currentServerAddress = null;

    // Active handshake request, fired on the client tick once the client is connected.
    // A server with the Lectern plugin answers it with a handshake packet.
    private static final int HELLO_DELAY_TICKS = 60;   // ~3s: let the client settle before asking
    /**
     * At 20 ticks a second, requests go out 60, 100, 140, 180 and 220 ticks after joining. At 260
     * the loop gives up.
     */
    private static final int HELLO_INTERVAL_TICKS = 40; // ~2s between attempts
    private static final int HELLO_ATTEMPTS = 5;
    /**
     * -1 means not asking. The join handler sets 0 to start the countdown.
     */
    private static int ticksSinceJoin = -1;
    private static int helloAttempts = 0;

    /** Capability bit for the gzip layout. */
    public static final int CAPABILITY_GZIP_LAYOUT = 1;
    /**
     * Sent as a bit set in HANDSHAKE_ACK. Only the gzip bit is set.
     */
    private static final int CAPABILITIES = CAPABILITY_GZIP_LAYOUT;

    /** Maximum length of the base64 packet body; larger sends are dropped with a warning. */
    private static final int MAX_PAYLOAD_CHARS = 32767;

    /**
     * Initializes the client-side network handler.
     * Registers callbacks for connection state changes and packet reception.
     */
    public static void initClient() {
        // Reset handshake state and the negotiated framing when joining a new server.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            handshakeComplete = false;
            // Cleared on every join, so framing from an earlier server never carries over.
            PacketProtocol.resetNegotiatedFraming();
            // Begin asking for a handshake; the tick loop below re-requests until one arrives.
            ticksSinceJoin = 0;
            helloAttempts = 0;
            // Read inside JOIN, so the connection's server data can serve as the fallback.
            currentServerAddress = getCurrentServerAddress();
            Lectern.LOGGER.info("Connected to server: {}", currentServerAddress);
        });
        
        // Reset handshake state and the negotiated framing when disconnecting.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            handshakeComplete = false;
            currentServerAddress = null;
            PacketProtocol.resetNegotiatedFraming();
            stopAskingForHandshake();
            ReplayStateLog.clear();
            Lectern.LOGGER.info("Disconnected from server, handshake reset");
        });
        
        // Drive the handshake request. While connected and unanswered, ask the server
        // for its handshake. Has no effect once the handshake completes.
        ClientTickEvents.END_CLIENT_TICK
            .register(client -> tickHandshakeRequest());

        // Register receiver for incoming packets using CustomPayload
        // Uses base64 - read the string directly
        ClientPlayNetworking.registerGlobalReceiver(RECEIVE_CHANNEL, (payload, context) -> {
            // The bytes are copied into a fresh buffer so the id, VarInt and body can be read with
            // FriendlyByteBuf helpers.
            byte[] data = Base64.getDecoder().decode(payload.base64());
            FriendlyByteBuf buf = FriendlyByteBufs.create();
            buf.writeBytes(data);

            // Read the event ID
            String idString = buf.readUtf();
            if (idString == null) {
                Lectern.LOGGER.error("Received invalid receive payload - could not read eventId");
                return;
            }

            // Canonicalize the event ID before any routing or migration lookup.
            idString = PacketProtocol.resolve(idString);

            // Versioned events carry a body version; others count as version 0.
            int version = PacketProtocol.writesVersion(idString)
                    ? buf.readVarInt() : 0;

            // Migrate the body to the current version; a null result drops the frame.
            byte[] legacy = new byte[buf.readableBytes()];
            buf.readBytes(legacy);
            // Everything after the id and version is passed on whole. Migrate returns the body in
            // the current layout, or null to drop the frame.
            byte[] migrated = PacketProtocol.migrate(idString, version, legacy);
            if (migrated == null) {
                return;
            }
            // The buffer is rebuilt from the migrated bytes only, so handlers read the current
            // layout with no id or version in front.
            buf = FriendlyByteBufs.create();
            buf.writeBytes(migrated);
            // Lowercased after resolve. Routing, the replay log and the checks below all use this
            // lowercase id.
            String eventIdString = idString.toLowerCase();
            // A variable that is never reassigned, so the lambdas below can capture it.
            FriendlyByteBuf eventBuf = buf;

            // Record exactly what is about to be routed, after migration.
            // Framed like the mod's packets: [utf(eventId)][body bytes].
            FriendlyByteBuf copy = FriendlyByteBufs.create();
            copy.writeUtf(eventIdString);
            copy.writeBytes(migrated);
            byte[] frame = new byte[copy.readableBytes()];
            copy.readBytes(frame);
            // Recorded before the special cases and the handshake gate, so protocol_ready,
            // handshake, server_disconnect and gated frames are all logged.
            ReplayStateLog.record(eventIdString, frame);

            // Applied directly on the network thread.
            if (eventIdString.equals("protocol_ready")) {
                // An empty body sets framing 1.
                int framing = eventBuf.isReadable()
                        ? eventBuf.readVarInt()
                        : 1;
                PacketProtocol.setNegotiatedFraming(framing);
                return;
            }

            // Handle handshake packet specially (doesn't go to event bus)
            if (eventIdString.equals("handshake")) {
                Lectern.LOGGER.info("[Network] Received handshake packet, processing...");
                // handshakeComplete turns true only when this task runs on the client thread, not
                // when the packet arrives.
                context.client().execute(() -> handleHandshake(eventBuf));
                return;
            }

            // Handle server_disconnect packet specially (doesn't go to event bus)
            if (eventIdString.equals("server_disconnect")) {
                context.client().execute(() -> handleServerDisconnect(eventBuf));
                return;
            }

            // Ignore other events if handshake hasn't been completed yet. During replay there is
            // no plugin involved, so stored events are let through.
            if (!handshakeComplete && !FlashbackCompat.isInReplay()) {
                // Events that arrive before the handshake are dropped, not queued.
                return;
            }

            // Process on main thread
            context.client().execute(() -> {
                // Handler errors are logged and swallowed so they do not escape the task run on
                // the client thread.
                try {
                    // Events suppressed during replay are dropped, not routed.
                    if (FlashbackCompat.isInReplay()
                            && ReplayEffectFilter.isSuppressed(eventIdString)) {
                        return;
                    }
                    NetworkEvent event = new NetworkEvent(eventIdString, eventBuf);
                    Lectern.getEventBus().post(event);
                } catch (Exception e) {
                    Lectern.LOGGER.error("Error handling network event: " + eventIdString, e);
                }
            });
        });
        
        Lectern.LOGGER.info("Client network receiver registered for channel: " + RECEIVE_CHANNEL.id().toString());
    }
    
    /**
     * Asks the server for its handshake. Runs every client tick.
     *
     * <p>Only fires while the client is connected, and not before the client has been in-world
     * for {@code HELLO_DELAY_TICKS}. It fires at most once per {@code HELLO_INTERVAL_TICKS},
     * gives up after {@code HELLO_ATTEMPTS}, and stops once a handshake lands.
     */
    private static void tickHandshakeRequest() {
        // Inactive when ticksSinceJoin is -1 or the handshake is done.
        if (ticksSinceJoin < 0 || handshakeComplete) return;
        // During replay there is no live server, so stay quiet.
        if (FlashbackCompat.isInReplay()) return;

        Minecraft mc = Minecraft.getInstance();
        // A lost connection also resets the counter and attempts, so a later JOIN starts fresh.
        if (mc.getConnection() == null) {
            // Not in a world any more; nothing to ask.
            stopAskingForHandshake();
            return;
        }

        ticksSinceJoin++;
        if (ticksSinceJoin < HELLO_DELAY_TICKS) return;
        // Only ticks 60, 100, 140 and so on pass this check.
        if ((ticksSinceJoin - HELLO_DELAY_TICKS) % HELLO_INTERVAL_TICKS != 0) return;

        // Checked on the tick after the fifth request, so exactly five requests are sent.
        if (helloAttempts >= HELLO_ATTEMPTS) {
            // The server never answered; it likely has no Lectern plugin, so stop asking.
            stopAskingForHandshake();
            return;
        }
        helloAttempts++;

        Lectern.LOGGER.info("[Handshake] No handshake yet — asking the server for one ({}/{})",
                helloAttempts, HELLO_ATTEMPTS);
        // The body is just the namespace string.
        sendToServer("CLIENT_HELLO", buf -> buf.writeUtf("lectern"));
    }

    private static void stopAskingForHandshake() {
        ticksSinceJoin = -1;
        helloAttempts = 0;
    }

    /**
     * Processes the handshake packet from the server.
     * <p>
     * Handshake packet format: optional UTF plugin version, then optional VarInt framing offer
     */
    private static void handleHandshake(FriendlyByteBuf buf) {
        Lectern.LOGGER.info("[Handshake] Received handshake packet from server");
        try {
            // Each field is read only if bytes remain, so an empty handshake counts as version
            // "unknown" with framing 1.
            String version = buf.isReadable() ? buf.readUtf() : "unknown";
            String server = currentServerAddress != null ? currentServerAddress : "unknown";
            // An absent framing value defaults to 1.
            int offered = buf.isReadable() ? buf.readVarInt() : 1;
            // Framings above 2 are capped at 2.
            int accepted = Math.min(offered, 2);

            // Marked complete before the ACK is sent, so the event gate opens even if sendToServer
            // drops the ACK.
            handshakeComplete = true;
            stopAskingForHandshake();
            Lectern.LOGGER.info("Handshake complete with server '{}' (plugin version: {}). Lectern effects enabled.", server, version);

            // Acknowledge: namespace, accepted framing, capability VarInt.
            sendToServer("HANDSHAKE_ACK", buf2 -> {
                // The server reads these in this order: namespace, accepted framing, capabilities.
                buf2.writeUtf("lectern");
                buf2.writeVarInt(accepted);
                buf2.writeVarInt(CAPABILITIES);
            });
        } catch (Exception e) {
            Lectern.LOGGER.error("[Handshake] Error processing handshake: {}", e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Handles server_disconnect packet from the server.
     * Packet format: optional JSON text component string
     * Disconnects the player with the given reason, or a generic one.
     */
    public static void handleServerDisconnect(FriendlyByteBuf buf) {
        try {
            // Default reason
            Component reason = Component.translatable("multiplayer.disconnect.generic");

            if (buf.isReadable()) {
                String json = buf.readUtf();
                // An empty string keeps the generic reason.
                if (!json.isEmpty()) {
                    // Only log parse errors, not the actual content
                    try {
                        // Parse string to JsonElement first
                        JsonElement jsonElement = JsonParser.parseString(json);
                        // Then use the codec to parse the JSON element
                        reason = ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, jsonElement).getOrThrow();
                    } catch (Exception e) {
                        // Only the parse error's message is logged, never the JSON.
                        Lectern.LOGGER.warn("[ServerDisconnect] Unreadable reason, using the default: {}", e.getMessage());
                    }
                }
            }

            // Disconnect from the server with the given reason
            Minecraft client = Minecraft.getInstance();
            // Without a live connection the packet has no effect.
            if (client != null && client.getConnection() != null) {
                client.disconnectFromWorld(reason);
            }
        } catch (Exception e) {
            Lectern.LOGGER.error("[ServerDisconnect] Error processing server disconnect packet: {}", e.getMessage());
        }
    }
    
    /**
     * Gets the current server address from the Minecraft client.
     */
    private static String getCurrentServerAddress() {
        Minecraft client = Minecraft.getInstance();
        if (client == null) return null;
        
        ServerData serverInfo = client.getCurrentServer();
        if (serverInfo != null && serverInfo.ip != null) {
            return serverInfo.ip;
        }
        
        // Fallback: the connection's server data
        if (client.getConnection() != null && client.getConnection().getServerData() != null) {
            return client.getConnection().getServerData().ip;
        }
        
        // Singleplayer
        if (client.hasSingleplayerServer()) {
            // Singleplayer is checked only after both server data lookups come up empty.
            return "localhost";
        }
        
        return null;
    }

    /**
     * Initializes the network channels for both client and server.
     */
    public static void init() {
        // Register payload types - same on client and server
        PayloadTypeRegistry.serverboundPlay().register(SEND_CHANNEL, SendEventPayload.CODEC);
        // Types are registered here for both directions. registerGlobalReceiver in initClient
        // needs RECEIVE_CHANNEL registered first.
        PayloadTypeRegistry.clientboundPlay().register(RECEIVE_CHANNEL, ReceiveEventPayload.CODEC);
        Lectern.LOGGER.info("Network channels initialized: " + SEND_CHANNEL.id().toString() + ", " + RECEIVE_CHANNEL.id().toString());
    }

    /**
     * Sends a packet to the connected server.
     * <p>
     * Does nothing if not connected to a server or while in a replay.
     *
     * @param eventId    the event ID to send (without namespace - "yaw" not "lectern:yaw")
     * @param dataWriter consumer that writes packet data to the buffer
     */
    public static void sendToServer(String eventId, Consumer<FriendlyByteBuf> dataWriter) {
        // Replay is a recording, not a connection: nothing is sent.
        if (FlashbackCompat.isInReplay()) {
            return;
        }

        // Check if we're connected to a server
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() == null) {
            Lectern.LOGGER.debug("Dropped {} — not connected to a server", eventId);
            return;
        }

        // Build the buffer
        FriendlyByteBuf buf = FriendlyByteBufs.create();
        // The frame matches the receive side: UTF id, then a VarInt version for versioned ids,
        // then the body.
        buf.writeUtf(eventId);

        // Versioned events announce the body version they encode.
        if (PacketProtocol.writesVersion(eventId)) {
            // A sender always announces the current version, so it never writes an older layout.
            buf.writeVarInt(PacketProtocol.currentVersion(eventId));
        }

        // Write the data
        dataWriter.accept(buf);

        // Convert to base64
        byte[] bytes = new byte[buf.readableBytes()];
        // Reads out the whole frame. The buffer is not used again.
        buf.readBytes(bytes);
        String base64 = Base64.getEncoder().encodeToString(bytes);

        // Drop oversized payloads with a warning instead of sending them.
        if (base64.length() > MAX_PAYLOAD_CHARS) {
            // The limit applies to encoded characters. A 24573-byte frame gives 32764 characters
            // and is sent; 24574 bytes gives 32768 and is dropped.
            Lectern.LOGGER.warn("Dropped {}: {} encoded characters is over the limit of {}",
                    eventId, base64.length(), MAX_PAYLOAD_CHARS);
            return;
        }

        // Create and send the payload
        SendEventPayload payload = new SendEventPayload(base64);
        ClientPlayNetworking.send(payload);
    }
    
    /**
     * Checks if the handshake with the current server is complete.
     * 
     * @return true if handshake is complete and Lectern effects are enabled
     */
    public static boolean isHandshakeComplete() {
        return handshakeComplete;
    }
    
    /**
     * Gets the address of the currently connected server.
     * 
     * @return server address, or null if not connected
     */
    public static String getCurrentServer() {
        return currentServerAddress;
    }

    /**
     * Payload sent from client to server.
     * <p>
     * Contains a base64-encoded string of the packet data including event ID.
     * 
     * @param base64 base64-encoded packet data (eventId followed by data)
     */
    public record SendEventPayload(String base64) implements CustomPacketPayload {
        /**
         * The wire body is one UTF-8 string; the base64 text carries every frame byte.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SendEventPayload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8,
                        SendEventPayload::base64,
                        SendEventPayload::new
                );

        @Override
        public Type<SendEventPayload> type() {
            return SEND_CHANNEL;
        }
    }

    /**
     * Payload received from server.
     * <p>
     * Contains a base64-encoded string of the packet data including event ID.
     * 
     * @param base64 base64-encoded packet data (eventId followed by data)
     */
    public record ReceiveEventPayload(String base64) implements CustomPacketPayload {
        public static final StreamCodec<RegistryFriendlyByteBuf, ReceiveEventPayload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8,
                        ReceiveEventPayload::base64,
                        ReceiveEventPayload::new
                );

        @Override
        public Type<ReceiveEventPayload> type() {
            return RECEIVE_CHANNEL;
        }
    }
}
