// Stand-in for Minecraft's InventoryMenu (not served by any registry), container id 0, 46 slots:
// 0 craft result, 1-4 craft grid, 5-8 armor, 9-35 main inventory, 36-44 hotbar, 45 offhand.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory, Player owner) {
        super(0);
        addSlot(new Slot(new SimpleContainer(1), 0, 154, 28) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });
        SimpleContainer craftSlots = new SimpleContainer(4);
        for (int i = 0; i < 4; i++) addSlot(new Slot(craftSlots, i, 98 + i % 2 * 18, 18 + i / 2 * 18));
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i, 8 + i % 9 * 18, 84 + (i / 9 - 1) * 18));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, 8 + i * 18, 142));
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    @Override
    public void quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        ItemStack stack = slot.getItem();
        if (stack.isEmpty()) return;
        // Main-inventory stacks go only to the hotbar, whereas Minecraft first sends armor to a
        // free armor slot and an offhand item such as a shield to the offhand.
        if (index >= 9 && index < 36) {
            moveItemStackTo(stack, 36, 45);
        } else if (index >= 36 && index < 45) {
            moveItemStackTo(stack, 9, 36);
        } else {
            moveItemStackTo(stack, 9, 45);
        }
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
    }
}
