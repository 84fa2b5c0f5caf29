// Stand-in for Minecraft's AbstractContainerScreen (not served by any registry): draws a menu's slots
// and turns clicks into game-mode container input (left = button 0, right = 1, shift = quick move,
// outside the panel = slot -999); the inventory key or Escape closes the container.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
    }


    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Minecraft also draws the panel background, labels, the hovered-slot highlight and
        // tooltips; only slot items and the carried stack are recorded here.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        for (Slot slot : menu.slots) {
            graphics.item(slot.getItem(), leftPos + slot.x, topPos + slot.y);
            graphics.itemDecorations(font, slot.getItem(), leftPos + slot.x, topPos + slot.y);
        }
        graphics.item(menu.getCarried(), mouseX - 8, mouseY - 8);
    }

    private Slot slotAt(double x, double y) {
        for (Slot slot : menu.slots) {
            double dx = x - (leftPos + slot.x);
            double dy = y - (topPos + slot.y);
            if (dx >= -1 && dx < 17 && dy >= -1 && dy < 17) return slot;
        }
        return null;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only pickup and quick move happen here; Minecraft also handles middle-click clone, drag
        // splitting and double-click collecting.
        if (event.button() != 1 && event.button() != 3) return false;
        Slot slot = slotAt(event.x(), event.y());
        boolean outside = event.x() < leftPos || event.y() < topPos
                || event.x() >= leftPos + imageWidth || event.y() >= topPos + imageHeight;
        int slotId = slot != null ? slot.index : outside ? AbstractContainerMenu.SLOT_CLICKED_OUTSIDE : -1;
        if (slotId != -1) {
            ContainerInput input = slot != null && event.hasShiftDown() ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP;
            minecraft.gameMode.handleContainerInput(menu.containerId, slotId, event.button() == 1 ? 0 : 1, input, minecraft.player);
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) return true;
        // Minecraft's version also handles hotbar number keys and the drop key at this point.
        if (minecraft.options.keyInventory.matches(event)) {
            onClose();
        }
        return true;
    }

    @Override
    public void onClose() {
        minecraft.player.closeContainer();
        super.onClose();
    }

    @Override
    public void removed() {
        if (minecraft.player != null) menu.removed(minecraft.player);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
