// Stand-in for Minecraft's ClientboundLevelParticlesPacket (not served by any registry): the
// server's request to show particles. With a count of 0 one particle is made and the distances
// times maxSpeed are its velocity; otherwise count particles are spread by the distances.
package net.minecraft.network.protocol.game;

import net.minecraft.core.particles.ParticleOptions;

public record ClientboundLevelParticlesPacket(ParticleOptions particle, double x, double y, double z,
        float xDist, float yDist, float zDist, float maxSpeed, int count) {
}
