// Stand-in for Minecraft's MultiPlayerGameMode (not served by any registry): container clicks are
// applied to the player's open menu (what the server would confirm) and logged.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MultiPlayerGameMode {
    private static final Logger LOGGER = LogManager.getLogger("Minecraft");

    public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (containerId != menu.containerId) {
            LOGGER.warn("Ignoring click in mismatching container. Click in {}, player has {}.", containerId, menu.containerId);
            return;
        }
        menu.clicked(slotId, button, input, player);
        LOGGER.info("[game] container {} click slot {} button {} {}: cursor {}{}", containerId, slotId, button, input,
                menu.getCarried(), slotId >= 0 ? ", slot " + menu.getSlot(slotId).getItem() : "");
    }
}
