// Stand-in for Minecraft's AbstractContainerMenu (not served by any registry): slots, the stack on
// the cursor, a state id bumped on every click, and the click rules (pick up/place/merge/swap, half
// with button 1, -999 drops the cursor stack, quick move, throw).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried.isEmpty() ? ItemStack.EMPTY : carried;
    }


    public int getStateId() {
        return stateId;
    }

    public int incrementStateId() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }

    /** Shift-click: moves the slot's stack to the other part of the menu. */
    public abstract void quickMoveStack(Player player, int index);

    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        doClick(slotId, button, input, player);
        incrementStateId();
    }

    private void doClick(int slotId, int button, ContainerInput input, Player player) {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (input == ContainerInput.PICKUP && !getCarried().isEmpty()) {
                player.drop(button == 0 ? getCarried() : carried.split(1));
                if (button == 0) carried = ItemStack.EMPTY;
            }
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        ItemStack inSlot = slot.getItem();
        switch (input) {
            case PICKUP -> {
                ItemStack held = getCarried();
                if (inSlot.isEmpty()) {
                    // The whole cursor stack goes in with no cap, whereas Minecraft limits a
                    // placement to the slot's stack limit, such as one item in an armor slot.
                    if (!held.isEmpty() && slot.mayPlace(held)) slot.set(held.split(button == 0 ? held.getCount() : 1));
                } else if (held.isEmpty()) {
                    carried = inSlot.split(button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2);
                    if (inSlot.isEmpty()) slot.set(ItemStack.EMPTY);
                } else if (slot.mayPlace(held) && ItemStack.isSameItemSameComponents(inSlot, held)) {
                    int moved = Math.min(button == 0 ? held.getCount() : 1, inSlot.getMaxStackSize() - inSlot.getCount());
                    inSlot.grow(moved);
                    held.shrink(moved);
                } else if (slot.mayPlace(held)) {
                    slot.set(held);
                    carried = inSlot;
                }
            }
            case QUICK_MOVE -> quickMoveStack(player, slotId);
            case THROW -> {
                if (getCarried().isEmpty() && !inSlot.isEmpty()) {
                    player.drop(inSlot.split(button == 0 ? 1 : inSlot.getCount()));
                    if (inSlot.isEmpty()) slot.set(ItemStack.EMPTY);
                }
            }
            // SWAP, CLONE, QUICK_CRAFT and PICKUP_ALL land here and change nothing, whereas
            // Minecraft handles hotbar-key swaps, creative cloning, drag spreading and
            // double-click gathering.
            default -> {
            }
        }
    }

    /** Merges the stack into matching stacks of slots [start, end), then into the first empty one. */
    protected void moveItemStackTo(ItemStack stack, int start, int end) {
        for (int i = start; i < end && !stack.isEmpty(); i++) {
            ItemStack there = slots.get(i).getItem();
            if (!there.isEmpty() && ItemStack.isSameItemSameComponents(there, stack)) {
                int moved = Math.min(stack.getCount(), there.getMaxStackSize() - there.getCount());
                there.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int i = start; i < end && !stack.isEmpty(); i++) {
            Slot target = slots.get(i);
            if (!target.hasItem() && target.mayPlace(stack)) {
                target.set(stack.split(stack.getCount()));
            }
        }
    }

    /** The menu closes: a stack left on the cursor is dropped. */
    public void removed(Player player) {
        // Minecraft puts a cursor stack back into a living, connected player's inventory and drops
        // it only otherwise; here it always goes to drop, which discards it.
        if (!getCarried().isEmpty()) player.drop(getCarried());
        carried = ItemStack.EMPTY;
    }
}
