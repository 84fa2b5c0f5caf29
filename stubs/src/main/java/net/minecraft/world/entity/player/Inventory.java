// Stand-in for Minecraft's player Inventory (not served by any registry): 36 main slots (0-8 the
// hotbar), 4 armor slots (36-39) and the offhand (40), plus the selected hotbar slot.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
    public static final int SLOT_OFFHAND = 40;
    public final Player player;
    private int selected;

    public Inventory(Player player) {
        super(41);
        this.player = player;
    }

    public static int getSelectionSize() {
        return 9;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot >= getSelectionSize()) throw new IllegalArgumentException("Invalid selected slot " + slot);
        selected = slot;
    }

}
