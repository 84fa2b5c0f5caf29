// Stand-in for Minecraft's DataComponents (not served by any registry): the item components in use.
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class DataComponents {
    /** The model an item renders with; defaults to the item's own id. */
    public static final DataComponentType<Identifier> ITEM_MODEL = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            Identifier.withDefaultNamespace("item_model"), new DataComponentType<>(Identifier.STREAM_CODEC));

    private DataComponents() {
    }
}
