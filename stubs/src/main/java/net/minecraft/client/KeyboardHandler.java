// Stand-in for Minecraft's KeyboardHandler (not served by any registry): a key goes to the open
// screen, or presses/releases and clicks the key mappings bound to it; releases always reach the
// mappings, so a key held when a screen opened is let go.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void keyPress(long window, int action, KeyEvent event) {
        if (window != minecraft.getWindow().handle()) return;
        Screen screen = minecraft.gui.screen();
        InputConstants.Key key = InputConstants.getKey(event);
        if (screen != null && action != 0) screen.keyPressed(event);
        if (action == 0) {
            KeyMapping.set(key, false);
        } else if (screen == null && minecraft.gui.overlay() == null) {
            KeyMapping.set(key, true);
            if (action == 1) KeyMapping.click(key);
        }
    }
}
