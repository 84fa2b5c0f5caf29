// Stand-in for Minecraft's Font (not served by any registry): the GUI font, drawn only as recorded text.
package net.minecraft.client.gui;

public class Font {
}
