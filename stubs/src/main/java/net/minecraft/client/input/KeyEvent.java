// Stand-in for Minecraft's KeyEvent input record (not served by any registry): key is the SDL
// scancode, modifiers use the GLFW bits (1 shift, 2 control, 4 alt).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean hasShiftDown() {
        return (modifiers & 1) != 0;
    }

}
