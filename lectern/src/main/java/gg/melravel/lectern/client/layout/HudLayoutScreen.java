package gg.melravel.lectern.client.layout;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The screen for arranging the mod's HUD; while it is open, server keybinds are sent as clicks. */
public class HudLayoutScreen extends Screen {
    public HudLayoutScreen() {
        super(Component.literal("HUD Layout"));
    }
}
