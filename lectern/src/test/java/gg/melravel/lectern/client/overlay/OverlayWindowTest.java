package gg.melravel.lectern.client.overlay;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.sdl.SDLEvents.*;
import static org.lwjgl.sdl.SDLVideo.*;

import com.mojang.blaze3d.platform.SDLEventHandler;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.lwjgl.PointerBuffer;
import org.lwjgl.sdl.SDL_Event;

import standin.launch.Host;
import standin.server.PluginServer;

/** Input on the overlay window is the game's input; the overlay's window events stay away from the game window. */
class OverlayWindowTest {
    private final Minecraft mc = Minecraft.getInstance();

    @Test
    void overlayInputIsGameInput() {
        Host host = Host.start();
        Window window = mc.getWindow();
        window.open();
        PluginServer server = new PluginServer();
        assertTrue(host.handshake(server));
        server.send("overlay_window utf:OPEN utf:Overlay int:320 int:200");
        host.tick(1);
        int overlay = overlayId();
        int game = SDL_GetWindowID(window.handle());

        try (SDL_Event event = SDL_Event.calloc()) {
            // W pressed on the overlay presses the game's forward key.
            event.key().type(SDL_EVENT_KEY_DOWN).windowID(overlay).scancode(26).down(true);
            SDL_PushEvent(event);
            // A resize of the overlay does not resize the game window; one of the game window does.
            event.window().type(SDL_EVENT_WINDOW_RESIZED).windowID(overlay).data1(640).data2(400);
            SDL_PushEvent(event);
            host.tick(1);
            assertTrue(mc.options.keyUp.isDown());
            assertEquals(854, window.getWidth());
            event.window().windowID(game);
            SDL_PushEvent(event);
            host.tick(1);
            assertEquals(640, window.getWidth());

            server.send("overlay_window utf:CLOSE");
            host.tick(1);
            event.window().windowID(overlay);
            assertEquals(0L, SDLEventHandler.getWindowHandle(event));
            assertEquals(0, overlayIdOrZero());
        }
        // Leaving the server closes it too.
        server.send("overlay_window utf:OPEN utf:Overlay int:320 int:200");
        host.tick(1);
        overlayId();
        host.disconnect();
        assertEquals(0, overlayIdOrZero());
    }

    private static int overlayId() {
        int id = overlayIdOrZero();
        assertNotEquals(0, id, "no overlay window");
        return id;
    }

    private static int overlayIdOrZero() {
        PointerBuffer windows = SDL_GetWindows();
        for (int i = 0; windows != null && i < windows.remaining(); i++) {
            if ("Overlay".equals(SDL_GetWindowTitle(windows.get(i)))) return SDL_GetWindowID(windows.get(i));
        }
        return 0;
    }
}
