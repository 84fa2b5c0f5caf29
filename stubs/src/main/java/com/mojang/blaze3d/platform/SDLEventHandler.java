// Stand-in for Minecraft's SDLEventHandler (not served by any registry): polls SDL's event queue and
// routes each event to the window it names, through getWindowHandle.
package com.mojang.blaze3d.platform;

import static org.lwjgl.sdl.SDLEvents.*;

import net.minecraft.client.Minecraft;

import org.lwjgl.sdl.SDL_Event;
import org.lwjgl.system.MemoryStack;

public final class SDLEventHandler {
    private SDLEventHandler() {
    }

    /** The handle of the window an event belongs to, or 0 for events without a window. */
    public static long getWindowHandle(SDL_Event event) {
        return SDL_GetWindowFromEvent(event);
    }

    /** Drains SDL's queue once the game window is open; events of the game window go to its handleEvent. */
    public static void pollEvents() {
        Window window = Minecraft.getInstance().getWindow();
        // Without an open game window there is nothing to route to (and SDL need not be loaded).
        if (window.handle() == 0L) return;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            SDL_Event event = SDL_Event.malloc(stack);
            while (SDL_PollEvent(event)) {
                long handle = getWindowHandle(event);
                if (handle != 0L && handle == window.handle()) window.handleEvent(event);
            }
        }
    }
}
