package gg.melravel.lectern.client.particle;

import gg.melravel.lectern.effects.impl.ChroniteSparkParticle;
import gg.melravel.lectern.effects.impl.explosion.ShockwaveParticle;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The mod's own particle types beside the bend sprites: chronite sparks and shockwave rings. */
public final class LecternParticles {
    public static final SimpleParticleType CHRONITE_SPARK = FabricParticleTypes.simple();
    public static final SimpleParticleType SHOCKWAVE = FabricParticleTypes.simple();

    private LecternParticles() {}

    public static void register() {
        Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("lectern", "chronite_spark"), CHRONITE_SPARK);
        Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("lectern", "shockwave"), SHOCKWAVE);

        ParticleProviderRegistry registry = ParticleProviderRegistry.getInstance();
        // A zero velocity lets the spark pick a random one.
        registry.register(CHRONITE_SPARK, sprites -> (effect, level, x, y, z, vx, vy, vz, random) ->
            new ChroniteSparkParticle(level, x, y, z, vx, vy, vz, sprites));
        // The velocity slots carry start scale, start opacity and growth; the ring is white and
        // lives 20 ticks.
        registry.register(SHOCKWAVE, sprites -> (effect, level, x, y, z, vx, vy, vz, random) ->
            new ShockwaveParticle(level, x, y, z, vx, vy, vz, sprites, 1.0F, 1.0F, 1.0F, 20));
    }
}
