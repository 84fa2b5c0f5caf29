// Stand-in for Minecraft's ParticleOptions (not served by any registry).
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
