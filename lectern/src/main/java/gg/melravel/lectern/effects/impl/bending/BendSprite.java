/*
 * Each constant pairs a path with its own simple particle type. registerTypes puts every type into
 * the particle-type registry under that path. registerFactories attaches a provider to each type
 * that spawns a BendingParticle with a random frame and the requested velocity. The provider also
 * stores the frame set on the constant, so sprites() returns null until the provider callback has
 * run.
 */
package gg.melravel.lectern.effects.impl.bending;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Sprite set shared by every bend preset, registered under the {@code lectern}
 * namespace. Each sprite is its own simple particle type whose provider spawns
 * a {@link BendingParticle}.
 */
public enum BendSprite {
    GLOW("bend_glow"),
    CORE("bend_core"),
    DROPLET("bend_droplet"),
    SHARD("bend_shard"),
    STREAK("bend_streak"),
    SMOKE("bend_smoke"),
    DUST("bend_dust"),
    ROCK("bend_rock"),
    WISP("bend_wisp"),
    RING("bend_ring"),
    SPARK("bend_spark"),
    FLAME("bend_flame"),
    LEAF("bend_leaf"),
    DEBRIS("bend_debris");

    private final String path;
    /**
     * Created once per constant when the enum initialises, so the instance registered in
     * registerTypes is the same one the provider in registerFactories is keyed on.
     */
    private final SimpleParticleType type = FabricParticleTypes.simple();
    @Nullable
    private SpriteSet sprites;

    BendSprite(String path) {
        this.path = path;
    }

    /** The frame set, available once the provider has been created. */
    @Nullable
    public SpriteSet sprites() {
        return sprites;
    }

    public static void registerTypes() {
        for (BendSprite sprite : values()) {
            Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath("lectern", sprite.path), sprite.type);
        }
    }

    public static void registerFactories() {
        ParticleProviderRegistry registry = ParticleProviderRegistry.getInstance();
        for (BendSprite sprite : values()) {
            registry.register(sprite.type, sprites -> {
                sprite.sprites = sprites;
                // Position and velocity come from the factory's own arguments, the effect argument
                // is ignored, and each particle picks its frame from the captured set.
                return (effect, level, x, y, z, vx, vy, vz, random) ->
                    new BendingParticle(level, x, y, z, sprites.get(random)).velocity(vx, vy, vz);
            });
        }
    }
}
