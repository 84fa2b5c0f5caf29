// Stand-in for Minecraft's LoadingOverlay (not served by any registry): the resource-loading splash.
package net.minecraft.client.gui.screens;

public class LoadingOverlay extends Overlay {
}
