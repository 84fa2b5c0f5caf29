// Stand-in for Minecraft's MouseHandler (not served by any registry): pointer position, grab state
// and the cursor movement accumulated between frames. Buttons go to the open screen, or press and
// click the key mapping bound to the button; movement turns the player each frame while grabbed;
// the wheel scrolls the hotbar. Events are ignored while an overlay is up.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.world.entity.player.Inventory;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private double accumulatedDX;
    private double accumulatedDY;
    private boolean mouseGrabbed;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void onButton(long window, MouseButtonInfo info, int action) {
        if (window != minecraft.getWindow().handle()) return;
        boolean pressed = action == 1;
        if (minecraft.gui.overlay() != null) return;
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            MouseButtonEvent event = new MouseButtonEvent(getScaledXPos(minecraft.getWindow()), getScaledYPos(minecraft.getWindow()), info);
            if (pressed) screen.mouseClicked(event, false);
            else screen.mouseReleased(event);
            return;
        }
        if (!mouseGrabbed && pressed) grabMouse();
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(info.button());
        KeyMapping.set(key, pressed);
        if (pressed) KeyMapping.click(key);
    }

    public void onMove(long window, double x, double y) {
        if (window != minecraft.getWindow().handle()) return;
        if (minecraft.gui.overlay() == null && mouseGrabbed && minecraft.gui.screen() == null) {
            accumulatedDX += x - xpos;
            accumulatedDY += y - ypos;
        }
        xpos = x;
        ypos = y;
    }

    public void onScroll(long window, double horizontal, double vertical) {
        if (window != minecraft.getWindow().handle()) return;
        // With a screen open, Minecraft passes the scroll to that screen; this stub drops it.
        if (minecraft.gui.overlay() != null || minecraft.gui.screen() != null || minecraft.player == null) return;
        double d = (minecraft.options.discreteMouseScroll().get() ? Math.signum(vertical) : vertical)
                * minecraft.options.mouseWheelSensitivity().get();
        if (d == 0) return;
        Inventory inventory = minecraft.player.getInventory();
        inventory.setSelectedSlot(Math.floorMod(inventory.getSelectedSlot() - (int) Math.signum(d), Inventory.getSelectionSize()));
    }

    /** Called each frame: turns the player by the movement since the last frame. */
    public void handleAccumulatedMovement() {
        if (mouseGrabbed && minecraft.player != null) turnPlayer(1.0);
        accumulatedDX = 0.0;
        accumulatedDY = 0.0;
    }

    /**
     * movementTime is ignored here; Minecraft uses it for the smooth camera and also applies the
     * invert-mouse option and the spyglass zoom.
     */
    private void turnPlayer(double movementTime) {
        double s = minecraft.options.sensitivity().get() * 0.6 + 0.2;
        double scale = s * s * s * 8.0;
        double dx = accumulatedDX * scale;
        double dy = accumulatedDY * scale;
        accumulatedDX = 0.0;
        accumulatedDY = 0.0;
        minecraft.player.turn(dx, dy);
    }

    /**
     * Only the flag and the centred position change here; Minecraft's grabMouse also locks the
     * cursor and closes any open screen.
     */
    public void grabMouse() {
        if (mouseGrabbed) return;
        mouseGrabbed = true;
        xpos = minecraft.getWindow().getWidth() / 2.0;
        ypos = minecraft.getWindow().getHeight() / 2.0;
    }

    public void releaseMouse() {
        if (!mouseGrabbed) return;
        mouseGrabbed = false;
        xpos = minecraft.getWindow().getWidth() / 2.0;
        ypos = minecraft.getWindow().getHeight() / 2.0;
    }


    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public double getScaledXPos(Window window) {
        return xpos * window.getGuiScaledWidth() / window.getWidth();
    }

    public double getScaledYPos(Window window) {
        return ypos * window.getGuiScaledHeight() / window.getHeight();
    }
}
