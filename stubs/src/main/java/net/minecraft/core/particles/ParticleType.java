// Stand-in for Minecraft's ParticleType (not served by any registry).
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
}
