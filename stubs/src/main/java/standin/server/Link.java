// Stand-in for the network connection between the client and a server (the game's Connection and
// its packet codecs): custom payloads cross in-process, encoded to bytes and decoded again with the
// codecs registered in Fabric's PayloadTypeRegistry. What the server sends waits until the host
// flushes it before the next client tick, as packets arrive between ticks.
package standin.server;

import io.netty.buffer.Unpooled;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.Identifier;

public final class Link {
    private final PluginServer server;
    private final RegistryAccess registries;
    private final Queue<Runnable> inbound = new ConcurrentLinkedQueue<>();
    private volatile boolean open = true;

    Link(PluginServer server, RegistryAccess registries) {
        this.server = server;
        this.registries = registries;
    }

    /** Client to server: the payload is encoded with its serverbound codec and read by the server. */
    public void send(CustomPacketPayload payload) {
        if (!open) return;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        PayloadTypeRegistry.serverboundPlay().encode(buf, payload);
        server.receive(payload.type().id(), PluginServer.bytes(buf));
    }

    /** Server to client: decoded with the clientbound codec and handed to its receiver on flush. */
    void deliver(Identifier channel, byte[] payload) {
        inbound.add(() -> {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(payload), registries);
            CustomPacketPayload decoded = PayloadTypeRegistry.clientboundPlay().decode(channel, buf);
            if (!ClientPlayNetworking.receive(decoded)) System.out.println("[client] no receiver for " + channel);
        });
    }

    /** Server to client: a level-particles packet, handled by the play connection on flush. */
    void particle(ClientboundLevelParticlesPacket packet) {
        inbound.add(() -> {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            if (connection != null) connection.handleParticleEvent(packet);
        });
    }

    /** Hands everything that arrived since the last flush to the client, in order. */
    public void flush() {
        Runnable next;
        while (open && (next = inbound.poll()) != null) next.run();
    }

    /** Ends the connection; the server notices the client is gone. */
    public void close() {
        if (!open) return;
        open = false;
        inbound.clear();
        server.disconnected(this);
    }
}
