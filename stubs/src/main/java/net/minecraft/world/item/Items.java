// Stand-in for Minecraft's Items (not served by any registry): the few items the stand-in player holds.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = register("air", 64);
    public static final Item DIAMOND_SWORD = register("diamond_sword", 1);
    public static final Item BREAD = register("bread", 64);
    public static final Item OAK_PLANKS = register("oak_planks", 64);

    private Items() {
    }

    private static Item register(String name, int maxStackSize) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(name), new Item(maxStackSize));
    }
}
