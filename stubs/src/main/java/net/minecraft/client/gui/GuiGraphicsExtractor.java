// Stand-in for Minecraft's GuiGraphicsExtractor (not served by any registry): the GUI draw calls of
// one frame, each recorded as a line in standin.DrawLog ("gui <call> ...").
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import standin.DrawLog;

public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        DrawLog.record("gui sprite " + sprite + " " + x + "," + y + " " + width + "x" + height);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int textureWidth, int textureHeight, int u, int v,
                           int x, int y, int width, int height) {
        DrawLog.record("gui sprite " + sprite + " " + x + "," + y + " " + width + "x" + height
                + " from " + u + "," + v + " of " + textureWidth + "x" + textureHeight);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        DrawLog.record(String.format("gui fill %d,%d..%d,%d #%08X", x1, y1, x2, y2, color));
    }

    public void item(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) DrawLog.record("gui item " + stack + " " + x + "," + y);
    }

    /** Draws the count of a stack of more than one. */
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
        // Minecraft also draws the durability bar and the cooldown overlay here.
        if (stack.getCount() > 1) DrawLog.record("gui count " + stack.getCount() + " " + x + "," + y);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        DrawLog.record(String.format("gui text \"%s\" %d,%d #%08X", text.getString(), x, y, color));
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        // Centring assumes 6 pixels per character, so "Hi" shifts left by 6; Minecraft measures
        // the text with the font.
        text(font, text, x - text.getString().length() * 3, y, color);
    }

    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        DrawLog.record("gui tooltip " + stack + " " + x + "," + y);
    }
}
