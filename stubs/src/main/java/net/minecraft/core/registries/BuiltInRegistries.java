// Stand-in for Minecraft's BuiltInRegistries (not served by any registry): the registries the mod and
// the stand-ins use.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = new Registry<>("data_component_type");
    public static final Registry<Item> ITEM = new Registry<>("item");
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = new Registry<>("particle_type");

    private BuiltInRegistries() {
    }
}
