// Stand-in for Minecraft's SubmitNodeStorage (not served by any registry): the features submitted
// for the frame being built; nothing in the stand-ins submits any.
package net.minecraft.client.renderer;

public class SubmitNodeStorage {
}
