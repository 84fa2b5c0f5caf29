// Stand-in for Minecraft's ParticleType (not served by any registry).
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;

    protected ParticleType(boolean overrideLimiter) {
        this.overrideLimiter = overrideLimiter;
    }

    /** Whether the particle is shown even when the particle setting is "minimal". */
    public boolean getOverrideLimiter() {
        return overrideLimiter;
    }
}
