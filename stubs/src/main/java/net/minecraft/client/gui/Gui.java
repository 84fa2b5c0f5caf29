// Stand-in for Minecraft's Gui (not served by any registry): holds the open screen (changes are
// logged), the overlay and the HUD. Opening a screen releases the mouse and every held key; closing
// it grabs the mouse again.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Gui {
    private static final Logger LOGGER = LogManager.getLogger("Minecraft");
    private final Minecraft minecraft;
    public final Hud hud;
    private Screen screen;
    private Overlay overlay;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.hud = new Hud(minecraft);
    }

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        Screen old = this.screen;
        this.screen = screen;
        if (old != screen) {
            LOGGER.info("[game] screen {}", screen == null ? "closed" : screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
        }
        if (old != null && old != screen) old.removed();
        if (screen != null) {
            minecraft.mouseHandler.releaseMouse();
            KeyMapping.releaseAll();
            screen.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        } else if (minecraft.level != null) {
            minecraft.mouseHandler.grabMouse();
        }
    }

    public Overlay overlay() {
        return overlay;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    public void tick() {
        if (screen != null) screen.tick();
    }

    /** One frame of GUI: the HUD in a world, then the open screen at the pointer. */
    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (minecraft.level != null) hud.render(graphics, deltaTracker);
        if (screen != null) {
            screen.extractRenderState(graphics, (int) minecraft.mouseHandler.getScaledXPos(minecraft.getWindow()),
                    (int) minecraft.mouseHandler.getScaledYPos(minecraft.getWindow()),
                    deltaTracker.getGameTimeDeltaPartialTick(false));
        }
    }
}
