// Stand-in for Minecraft's Hud (not served by any registry): the player's hotbar with its items,
// drawn unless the GUI is hidden.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

public class Hud {
    private static final Identifier HOTBAR = Identifier.withDefaultNamespace("hud/hotbar");
    private static final Identifier HOTBAR_SELECTION = Identifier.withDefaultNamespace("hud/hotbar_selection");
    private final Minecraft minecraft;

    public Hud(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public boolean isHidden() {
        return minecraft.options.hideGui;
    }

    /**
     * Only the hotbar is drawn here; Minecraft's HUD also draws the crosshair, health, food,
     * experience bar and off-hand slot.
     */
    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        LocalPlayer player = minecraft.player;
        if (!isHidden() && player != null) {
            int left = graphics.guiWidth() / 2 - 91;
            int top = graphics.guiHeight() - 22;
            Inventory inventory = player.getInventory();
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, HOTBAR, left, top, 182, 22);
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, HOTBAR_SELECTION, left - 1 + inventory.getSelectedSlot() * 20, top - 1, 24, 23);
            for (int i = 0; i < Inventory.getSelectionSize(); i++) {
                graphics.item(inventory.getItem(i), left + 3 + i * 20, top + 3);
                graphics.itemDecorations(minecraft.font, inventory.getItem(i), left + 3 + i * 20, top + 3);
            }
        }
    }
}
