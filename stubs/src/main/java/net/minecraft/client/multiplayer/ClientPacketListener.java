// Stand-in for Minecraft's ClientPacketListener (not served by any registry): the play connection,
// here over the in-process link to the stand-in server plugin; level-particles packets spawn their
// particles.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.util.RandomSource;

import standin.server.Link;

public class ClientPacketListener {
    private final Link link;
    private final ServerData serverData = new ServerData("Stand-in server", "localhost:25565");

    public ClientPacketListener(Link link) {
        this.link = link;
    }

    /**
     * Fixed data in this stub; the real listener reports the server actually joined.
     */
    public ServerData getServerData() {
        return serverData;
    }

    public RegistryAccess registryAccess() {
        // Built-in registries here, unlike the real listener, which returns those received from
        // the server.
        return RegistryAccess.BUILT_IN;
    }

    public void send(ServerboundCustomPayloadPacket packet) {
        link.send(packet.payload());
    }

    public void handleParticleEvent(ClientboundLevelParticlesPacket packet) {
        ParticleEngine engine = Minecraft.getInstance().particleEngine;
        float speed = packet.maxSpeed();
        if (packet.count() == 0) {
            engine.createParticle(packet.particle(), packet.x(), packet.y(), packet.z(),
                    speed * packet.xDist(), speed * packet.yDist(), speed * packet.zDist());
            return;
        }
        RandomSource random = RandomSource.create();
        for (int i = 0; i < packet.count(); i++) {
            engine.createParticle(packet.particle(),
                    packet.x() + random.nextGaussian() * packet.xDist(),
                    packet.y() + random.nextGaussian() * packet.yDist(),
                    packet.z() + random.nextGaussian() * packet.zDist(),
                    random.nextGaussian() * speed, random.nextGaussian() * speed, random.nextGaussian() * speed);
        }
    }
}
