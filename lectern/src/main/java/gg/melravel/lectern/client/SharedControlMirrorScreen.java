/*
 * Shows a remote player's inventory as a centered grid of slotCount cells, nine per row.
 * updateState swaps in the host's stacks and held cursor stack only when its sync id matches this
 * screen's. Drawing and hit-testing both derive positions from gridX, gridY and slotAt, so any
 * layout change must go through those helpers. When clicking is allowed, mouse clicks and the Q
 * key become click packets through SharedControlManager, and closing sends a close notice. A
 * watcher's clicks are swallowed.
 */
package gg.melravel.lectern.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.sdl.SDLMouse;
import org.lwjgl.sdl.SDLScancode;

/**
 * Mirror of a remote player's inventory, drawn as a plain item grid. When
 * {@code canClick} is set, clicks on the grid are sent back to the host's
 * menu and the resulting state arrives through {@link #updateState}. A
 * watcher's grid is display-only.
 */
public class SharedControlMirrorScreen extends Screen {
    private static final int COLUMNS = 9;
    /**
     * Slot size in pixels; each cell is filled one pixel short so neighbouring cells show a gap.
     */
    private static final int CELL = 18;

    private final String hostName;
    private final int syncId;
    private final int slotCount;
    private final boolean canClick;
    /**
     * Replaced wholesale by updateState without copying, and the new list may be shorter than
     * slotCount, so reads guard the index.
     */
    private List<ItemStack> stacks;
    /**
     * The host's held stack; while non-empty it hides tooltips and lets a click outside the grid
     * drop it.
     */
    private ItemStack cursorStack = ItemStack.EMPTY;

    public SharedControlMirrorScreen(String title, int syncId, int slotCount, String hostName, boolean canClick) {
        super(Component.literal(title));
        this.canClick = canClick;
        this.syncId = syncId;
        this.slotCount = slotCount;
        // A null host name shows as "host" in the subtitle.
        this.hostName = hostName == null ? "host" : hostName;
        this.stacks = new ArrayList<>();
        // Pre-filled with empty stacks so the grid can draw before the first state arrives.
        for (int i = 0; i < slotCount; i++) this.stacks.add(ItemStack.EMPTY);
    }

    public void updateState(int stateSyncId, List<ItemStack> newStacks, ItemStack cursor) {
        // State meant for another menu, such as a late packet from an earlier container, is
        // ignored.
        if (stateSyncId != syncId) return;
        this.stacks = newStacks;
        this.cursorStack = cursor;
    }

    private int rows() {
        // Ceiling division, at least one row: 41 slots give (41 + 8) / 9 = 5 rows, and 0 slots
        // still give 1.
        return Math.max(1, (slotCount + COLUMNS - 1) / COLUMNS);
    }

    private int gridX() {
        // Centers the 162-pixel-wide grid; on a 400-pixel-wide screen it starts at x 119.
        return (this.width - COLUMNS * CELL) / 2;
    }

    private int gridY() {
        return (this.height - rows() * CELL) / 2;
    }

    /** Which grid slot sits under the cursor, by pure geometry; -1 = background. */
    private int slotAt(double mouseX, double mouseY) {
        // Floor rather than a plain cast, so a point 5 pixels left of the grid gives -1 (floor of
        // -0.28) instead of column 0.
        int col = (int) Math.floor((mouseX - gridX()) / CELL);
        int row = (int) Math.floor((mouseY - gridY()) / CELL);
        if (col < 0 || col >= COLUMNS || row < 0 || row >= rows()) return -1;
        int index = row * COLUMNS + col;
        // The last row can be partly empty: with 41 slots, row 4 column 6 is index 42 and gives
        // -1.
        return index < slotCount ? index : -1;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float deltaTicks) {
        super.extractRenderState(context, mouseX, mouseY, deltaTicks);
        int x0 = gridX();
        int y0 = gridY();

        // Title sits 24 pixels above the grid and the subtitle 13 pixels above it.
        context.centeredText(this.font,
                Component.literal(this.title.getString()).withStyle(ChatFormatting.BOLD),
                this.width / 2, y0 - 24, 0xFFFFFFFF);
        context.centeredText(this.font,
                Component.literal((canClick ? "Controlling " : "Watching ") + hostName + "'s inventory")
                        .withStyle(ChatFormatting.GRAY),
                this.width / 2, y0 - 13, 0xFFAAAAAA);

        for (int i = 0; i < slotCount; i++) {
            int cx = x0 + (i % COLUMNS) * CELL;
            int cy = y0 + (i / COLUMNS) * CELL;
            context.fill(cx, cy, cx + CELL - 1, cy + CELL - 1, 0x66000000);
            // Slots past the end of a short state list draw as empty.
            ItemStack stack = i < stacks.size() ? stacks.get(i) : ItemStack.EMPTY;
            if (!stack.isEmpty()) {
                context.item(stack, cx + 1, cy + 1);
                context.itemDecorations(font, stack, cx + 1, cy + 1);
            }
        }

        int hovered = slotAt(mouseX, mouseY);
        if (hovered != -1) {
            int cx = x0 + (hovered % COLUMNS) * CELL;
            int cy = y0 + (hovered / COLUMNS) * CELL;
            context.fill(cx, cy, cx + CELL - 1, cy + CELL - 1, 0x40FFFFFF);
            ItemStack stack = hovered < stacks.size() ? stacks.get(hovered) : ItemStack.EMPTY;
            // No tooltip while the host holds a stack, so it does not cover the dragged item.
            if (!stack.isEmpty() && cursorStack.isEmpty())
                context.setTooltipForNextFrame(font, stack, mouseX, mouseY);
        }

        if (!cursorStack.isEmpty()) {
            // Offset by 8 so the 16-pixel item is centered on the pointer.
            context.item(cursorStack, mouseX - 8, mouseY - 8);
            context.itemDecorations(font, cursorStack, mouseX - 8, mouseY - 8);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        int button = click.button();
        // Watchers consume every click without sending anything or reaching the base screen.
        if (!canClick) return true;
        if (button != SDLMouse.SDL_BUTTON_LEFT && button != SDLMouse.SDL_BUTTON_RIGHT)
            return super.mouseClicked(click, doubled);
        // The left button is sent as action button 0 and the right button as 1. Other buttons go
        // to the base screen.
        int actionButton = button == SDLMouse.SDL_BUTTON_LEFT ? 0 : 1;
        int slot = slotAt(click.x(), click.y());
        if (slot != -1) {
            // Shift-click sends a quick move; otherwise a pickup.
            ContainerInput type = click.hasShiftDown()
                    ? ContainerInput.QUICK_MOVE
                    : ContainerInput.PICKUP;
            SharedControlManager.sendCraftClick(syncId, slot, actionButton, type);
        } else if (!cursorStack.isEmpty()) {
            // Clicking outside the grid with a held stack drops it (slot -999).
            SharedControlManager.sendCraftClick(syncId, AbstractContainerMenu.SLOT_CLICKED_OUTSIDE, actionButton, ContainerInput.PICKUP);
        }
        // Clicks are consumed even when nothing was sent.
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        if (canClick && input.key() == SDLScancode.SDL_SCANCODE_Q) { // throw the hovered stack on the host
            // Key events carry no pointer position, so the hovered slot is read from the live
            // mouse position.
            int slot = slotAt(latestMouseX(), latestMouseY());
            if (slot != -1) {
                // Shift switches the button argument from 0 to 1.
                SharedControlManager.sendCraftClick(syncId, slot, input.hasShiftDown() ? 1 : 0,
                        ContainerInput.THROW);
                return true;
            }
        }
        // E closes for watchers and controllers alike, going through onClose so a controller's
        // close notice is sent.
        if (input.key() == SDLScancode.SDL_SCANCODE_E) {
            this.onClose();
            return true;
        }
        return super.keyPressed(input);
    }

    private double latestMouseX() {
        // Scaled GUI coordinates, the same space the grid geometry uses.
        return minecraft.mouseHandler.getScaledXPos(minecraft.getWindow());
    }

    private double latestMouseY() {
        return minecraft.mouseHandler.getScaledYPos(minecraft.getWindow());
    }

    @Override
    public void onClose() {
        // Only a controller notifies the host; a watcher just closes locally.
        if (canClick) SharedControlManager.sendCloseScreen();
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // False, so opening the mirror does not pause a single-player game.
        return false;
    }
}
