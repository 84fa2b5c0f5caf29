// Stand-in for Minecraft's SlotAccess (not served by any registry): a readable, writable stack slot.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

public interface SlotAccess {
    ItemStack get();

    boolean set(ItemStack stack);
}
