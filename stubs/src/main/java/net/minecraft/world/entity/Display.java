// Stand-in for Minecraft's Display entities (not served by any registry): the item display.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    protected Display(Level level) {
        super(level);
    }

    public static class ItemDisplay extends Display {
        private ItemStack itemStack = ItemStack.EMPTY;

        public ItemDisplay(Level level) {
            super(level);
        }

        public void setItemStack(ItemStack stack) {
            this.itemStack = stack;
        }

        /** Slot 0 is the displayed stack; other slots hold nothing. */
        public SlotAccess getSlot(int slot) {
            return new SlotAccess() {
                @Override
                public ItemStack get() {
                    return slot == 0 ? itemStack : ItemStack.EMPTY;
                }

                @Override
                public boolean set(ItemStack stack) {
                    if (slot != 0) return false;
                    itemStack = stack;
                    return true;
                }
            };
        }
    }
}
