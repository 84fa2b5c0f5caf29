/*
 * Carries the graphics context the HUD just drew with, so listeners of the event can draw on top
 * of it.
 */
package gg.melravel.lectern.events.impl;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Posted after the HUD is drawn. */
public class PostRenderHudEvent {
    private final GuiGraphicsExtractor context;

    public PostRenderHudEvent(GuiGraphicsExtractor context) {
        this.context = context;
    }

    public GuiGraphicsExtractor getContext() {
        return context;
    }
}
