// Stand-in for the Lectern server plugin on a game server (not rebuilt here): answers the
// client's CLIENT_HELLO with `handshake`, its HANDSHAKE_ACK with `protocol_ready`, sends script
// events on lectern:receive_event and prints every frame the client sends.
package standin.server;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.Identifier;

public final class PluginServer {
    public static final String PLUGIN_VERSION = "1.0.0";
    static final Identifier SEND_EVENT = Identifier.fromNamespaceAndPath("lectern", "send_event");
    static final Identifier RECEIVE_EVENT = Identifier.fromNamespaceAndPath("lectern", "receive_event");
    /** Frames that never carry a layout version (lowercase, without namespace). */
    private static final Set<String> NEGOTIATION = Set.of("handshake", "protocol_ready", "server_disconnect", "client_hello", "handshake_ack");
    private static final int MAX_FRAMING = 2;
    private static final int LAYOUT_VERSION = 1;
    /** Field layouts of the frames the client sends; "utf>" reads a command that selects the rest. */
    private static final Map<String, String> LAYOUTS = Map.ofEntries(
            Map.entry("CLIENT_HELLO", "utf"),
            Map.entry("HANDSHAKE_ACK", "utf varint varint"),
            Map.entry("KEYBIND_PRESSED", "utf bool"),
            Map.entry("CLIENT_DIAGNOSTICS", "utf varint*utf"),
            Map.entry("SHARED_CONTROL_VIEW", "float float int"),
            Map.entry("SHARED_CONTROL_HUD", "varint*bytes varint float float float varint float"),
            Map.entry("SHARED_CONTROL_SCREEN", "utf>"),
            Map.entry("SHARED_CONTROL_SCREEN OPEN", "utf int varint"),
            Map.entry("SHARED_CONTROL_SCREEN STATE", "int varint*bytes bytes"),
            Map.entry("SHARED_CONTROL_SCREEN CLOSE", ""),
            Map.entry("SHARED_CONTROL_INPUT", "utf>"),
            Map.entry("SHARED_CONTROL_INPUT MOVE", "bool bool bool bool bool"),
            Map.entry("SHARED_CONTROL_INPUT JUMP", "bool"),
            Map.entry("SHARED_CONTROL_INPUT SNEAK", "bool"),
            Map.entry("SHARED_CONTROL_INPUT ATTACK", "bool"),
            Map.entry("SHARED_CONTROL_INPUT USE", "bool"),
            Map.entry("SHARED_CONTROL_INPUT LOOK", "double double int"),
            Map.entry("SHARED_CONTROL_INPUT CRAFT", "utf>"),
            Map.entry("SHARED_CONTROL_INPUT CRAFT CLICK", "int int int utf"),
            Map.entry("SHARED_CONTROL_INPUT CRAFT OPEN_INVENTORY", ""),
            Map.entry("SHARED_CONTROL_INPUT CRAFT CLOSE_SCREEN", ""));

    /** One frame the client sent: its id, the layout version it carried (-1 for none), its body. */
    public record Frame(String id, int version, byte[] body, String text) {
        @Override
        public String toString() {
            return text;
        }
    }

    private final Consumer<String> out;
    /** False for a server without the Lectern plugin: frames arrive but nothing answers. */
    private boolean plugin;
    private final List<Frame> received = new CopyOnWriteArrayList<>();
    private Link link;
    private int framing = 1;
    private boolean ready;

    public PluginServer() {
        this(System.out::println);
    }

    /** @param out where the server prints what it sends and receives */
    public PluginServer(Consumer<String> out) {
        this(out, true);
    }

    private PluginServer(Consumer<String> out, boolean plugin) {
        this.out = out;
        this.plugin = plugin;
    }

    /** A game server without the Lectern plugin: it never answers the client's frames. */
    public static PluginServer withoutPlugin() {
        return new PluginServer(System.out::println, false);
    }

    /** Loads or unloads the plugin (the launcher's {@code !plugin on|off}); without it nothing answers. */
    public void setPlugin(boolean plugin) {
        this.plugin = plugin;
    }

    /** A new connection from a client; a reconnect starts again at framing 1, unready. */
    public Link connect(RegistryAccess registries) {
        if (link != null) link.close();
        framing = 1;
        ready = false;
        link = new Link(this, registries);
        return link;
    }

    void disconnected(Link closed) {
        if (closed != link) return;
        link = null;
        ready = false;
        framing = 1;
        out.accept("[server] client disconnected");
    }

    /** Whether protocol_ready has been sent on the current connection. */
    public boolean isReady() {
        return ready;
    }

    /** Every frame the client sent, decoded, oldest first. */
    public List<Frame> received() {
        return received;
    }

    /**
     * Sends one script event line, for example {@code world_fx utf:PLAY utf:a double:1}. Under
     * framing 2 a non-negotiation frame carries the layout version (1) and a gzip body; the
     * options {@code version:N} (write version N, under any framing) and {@code plain} (no gzip)
     * make frames for tests. An id may carry the {@code lectern:} namespace.
     */
    public void send(String line) {
        List<String> tokens = Script.tokens(line);
        String id = tokens.get(0);
        Integer version = null;
        boolean plain = false;
        FriendlyByteBuf body = new FriendlyByteBuf(Unpooled.buffer());
        for (String token : tokens.subList(1, tokens.size())) {
            if (token.startsWith("version:")) version = Integer.parseInt(token.substring(8));
            else if (token.equals("plain")) plain = true;
            else Script.write(body, token);
        }
        String bare = id.toLowerCase().startsWith("lectern:") ? id.substring(8) : id;
        boolean layout = framing >= 2 && !NEGOTIATION.contains(bare.toLowerCase());
        if (layout && version == null) version = LAYOUT_VERSION;
        byte[] bytes = bytes(body);
        FriendlyByteBuf frame = new FriendlyByteBuf(Unpooled.buffer());
        frame.writeUtf(id);
        if (version != null) frame.writeVarInt(version);
        frame.writeBytes(layout && !plain ? gzip(bytes) : bytes);
        out.accept("[server] -> " + line + (layout ? (plain ? "  (version " + version + ", plain)" : "  (version " + version + ", gzip)") : ""));
        sendRaw(Base64.getEncoder().encodeToString(bytes(frame)));
    }

    /** Sends an already framed, base64-encoded lectern:receive_event body. */
    public void sendRaw(String base64) {
        FriendlyByteBuf payload = new FriendlyByteBuf(Unpooled.buffer());
        payload.writeUtf(base64, FriendlyByteBuf.MAX_STRING_LENGTH);
        if (link == null) {
            out.accept("[server] (no client connected, not sent)");
            return;
        }
        link.deliver(RECEIVE_EVENT, bytes(payload));
    }

    /**
     * Sends a vanilla level-particles packet for a registered particle type, with the velocity
     * given the way a server does for a count of 0.
     */
    public void particle(String type, double x, double y, double z, double vx, double vy, double vz) {
        out.accept("[server] -> level particles " + type + " at " + x + " " + y + " " + z + " velocity " + vx + " " + vy + " " + vz);
        if (link == null) {
            out.accept("[server] (no client connected, not sent)");
            return;
        }
        ParticleType<?> particle = BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse(type));
        if (!(particle instanceof ParticleOptions options)) {
            out.accept("[server] (no particle type " + type + " without options, not sent)");
            return;
        }
        link.particle(new ClientboundLevelParticlesPacket(options, x, y, z, (float) vx, (float) vy, (float) vz, 1.0f, 0));
    }

    /** A custom payload the client sent. */
    void receive(Identifier channel, byte[] payload) {
        if (!channel.equals(SEND_EVENT)) {
            out.accept("[server] <- payload on " + channel + " (not the plugin's channel)");
            return;
        }
        byte[] frame = Base64.getDecoder().decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(payload)).readUtf());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(frame));
        String id = buf.readUtf();
        int version = framing >= 2 && !NEGOTIATION.contains(id.toLowerCase()) ? buf.readVarInt() : -1;
        byte[] body = bytes(buf);
        String text = id + (version >= 0 ? " version:" + version : "") + describe(id, body);
        received.add(new Frame(id, version, body, text));
        out.accept("[server] <- " + text);

        if (!plugin) return;
        if (id.equals("CLIENT_HELLO")) {
            send("handshake utf:" + PLUGIN_VERSION + " varint:" + MAX_FRAMING);
        } else if (id.equals("HANDSHAKE_ACK")) {
            FriendlyByteBuf ack = new FriendlyByteBuf(Unpooled.wrappedBuffer(body));
            ack.readUtf();
            int accepted = Math.min(ack.readVarInt(), MAX_FRAMING);
            int capabilities = ack.isReadable() ? ack.readVarInt() : 0;
            // The gzip layout needs the client's capability bit 1.
            int agreed = (capabilities & 1) != 0 ? accepted : 1;
            send("protocol_ready varint:" + agreed);
            framing = agreed;
            ready = true;
        }
    }

    private static String describe(String id, byte[] body) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(body));
        try {
            StringBuilder text = new StringBuilder();
            String key = id;
            String layout = LAYOUTS.get(key);
            while ("utf>".equals(layout)) {
                String command = buf.readUtf();
                text.append(" utf:").append(command);
                key += " " + command;
                layout = LAYOUTS.get(key);
            }
            return text + (layout == null ? (buf.isReadable() ? " hex:" + Script.hex(buf) : "") : Script.read(buf, layout));
        } catch (RuntimeException e) {
            return " hex:" + Script.hex(new FriendlyByteBuf(Unpooled.wrappedBuffer(body)));
        }
    }

    static byte[] bytes(FriendlyByteBuf buf) {
        byte[] out = new byte[buf.readableBytes()];
        buf.readBytes(out);
        return out;
    }

    private static byte[] gzip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
