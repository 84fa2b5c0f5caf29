// Stand-in for Minecraft's Overlay (not served by any registry): a full-screen layer above screens.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
