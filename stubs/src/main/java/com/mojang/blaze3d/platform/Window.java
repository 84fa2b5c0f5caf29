// Stand-in for Minecraft's Window (not served by any registry): the game window's size and SDL
// handle (0 until open() creates a hidden SDL window), and the handling of the SDL events
// routed to it: keys go to the keyboard handler, mouse buttons, motion and wheel to the mouse
// handler, a resize event resizes it.
package com.mojang.blaze3d.platform;

import static org.lwjgl.sdl.SDLEvents.*;
import static org.lwjgl.sdl.SDLInit.SDL_INIT_VIDEO;
import static org.lwjgl.sdl.SDLInit.SDL_Init;
import static org.lwjgl.sdl.SDLKeycode.SDL_KMOD_ALT;
import static org.lwjgl.sdl.SDLKeycode.SDL_KMOD_CTRL;
import static org.lwjgl.sdl.SDLKeycode.SDL_KMOD_SHIFT;
import static org.lwjgl.sdl.SDLKeyboard.SDL_GetModState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDLVideo;
import org.lwjgl.sdl.SDL_Event;
import org.lwjgl.sdl.SDL_KeyboardEvent;

public final class Window {
    private long handle;
    private int width = 854;
    private int height = 480;
    private int guiScale = 2;

    /** Creates the game's SDL window, hidden (works with SDL_VIDEODRIVER=offscreen). */
    public void open() {
        if (handle != 0L) return;
        if (!SDL_Init(SDL_INIT_VIDEO)) throw new IllegalStateException("SDL_Init failed: " + SDLError.SDL_GetError());
        handle = SDLVideo.SDL_CreateWindow("Minecraft", width, height, SDLVideo.SDL_WINDOW_HIDDEN);
        if (handle == 0L) throw new IllegalStateException("SDL_CreateWindow failed: " + SDLError.SDL_GetError());
    }

    public long handle() {
        return handle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * In this stub, the scale is fixed at 2, so 854 by 480 gives 427 by 240, whereas Minecraft's
     * Window changes its scale through setGuiScale.
     */
    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) guiScale);
    }


    private static int modifiers(int sdlMods) {
        return ((sdlMods & SDL_KMOD_SHIFT) != 0 ? 1 : 0) | ((sdlMods & SDL_KMOD_CTRL) != 0 ? 2 : 0)
                | ((sdlMods & SDL_KMOD_ALT) != 0 ? 4 : 0);
    }

    public void handleEvent(SDL_Event event) {
        Minecraft minecraft = Minecraft.getInstance();
        int type = event.type();
        if (type == SDL_EVENT_KEY_DOWN || type == SDL_EVENT_KEY_UP) {
            SDL_KeyboardEvent key = event.key();
            InputConstants.setKeyDown(key.scancode(), key.down());
            int action = key.down() ? key.repeat() ? 2 : 1 : 0;
            // Here the scancode fills both the key and the scancode of the KeyEvent, unlike
            // Minecraft, which passes a key code as the key.
            minecraft.keyboardHandler.keyPress(handle, action, new KeyEvent(key.scancode(), key.scancode(), modifiers(key.mod())));
        } else if (type == SDL_EVENT_MOUSE_BUTTON_DOWN || type == SDL_EVENT_MOUSE_BUTTON_UP) {
            minecraft.mouseHandler.onButton(handle, new MouseButtonInfo(event.button().button(), modifiers(SDL_GetModState())),
                    event.button().down() ? 1 : 0);
        } else if (type == SDL_EVENT_MOUSE_MOTION) {
            minecraft.mouseHandler.onMove(handle, event.motion().x(), event.motion().y());
        } else if (type == SDL_EVENT_MOUSE_WHEEL) {
            minecraft.mouseHandler.onScroll(handle, event.wheel().x(), event.wheel().y());
        } else if (type == SDL_EVENT_WINDOW_RESIZED) {
            width = event.window().data1();
            height = event.window().data2();
        }
    }
}
