// Stand-in for Minecraft's MouseButtonInfo record (not served by any registry): an SDL mouse button
// (1 left, 2 middle, 3 right) and GLFW-style modifier bits.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
