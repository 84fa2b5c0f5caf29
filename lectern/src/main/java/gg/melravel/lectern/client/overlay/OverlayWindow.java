package gg.melravel.lectern.client.overlay;

import static org.lwjgl.sdl.SDLError.SDL_GetError;
import static org.lwjgl.sdl.SDLEvents.SDL_GetWindowFromEvent;
import static org.lwjgl.sdl.SDLInit.SDL_INIT_VIDEO;
import static org.lwjgl.sdl.SDLInit.SDL_InitSubSystem;
import static org.lwjgl.sdl.SDLInit.SDL_QuitSubSystem;
import static org.lwjgl.sdl.SDLVideo.SDL_CreateWindow;
import static org.lwjgl.sdl.SDLVideo.SDL_DestroyWindow;
import static org.lwjgl.sdl.SDLVideo.SDL_WINDOW_BORDERLESS;

import gg.melravel.lectern.Lectern;
import gg.melravel.lectern.effects.Effect;
import gg.melravel.lectern.events.Subscribe;
import gg.melravel.lectern.events.impl.NetworkEvent;

import net.minecraft.network.FriendlyByteBuf;

import org.lwjgl.sdl.SDL_Event;

/**
 * A second, borderless SDL window of the mod. It draws nothing of its own; input on it is handled
 * as the game window's input (OverlaySDLEventHandlerMixin), and its own window events are kept
 * from the game window (OverlayWindowEventsMixin). It is closed when the client leaves the server.
 *
 * <p>Wire format (the event id is this effect's name):<br>
 * {@code OPEN  title (utf), width (int), height (int)} — open it, replacing an open one<br>
 * {@code CLOSE} — close it
 */
public class OverlayWindow extends Effect {
    /** The SDL window, 0 while closed. Only touched on the client thread. */
    private static long window;

    public OverlayWindow() {
        super("overlay_window");
    }

    @Subscribe
    public void onNetworkEvent(NetworkEvent event) {
        if (!getName().equals(event.getEventId())) return;
        FriendlyByteBuf b = event.getData();
        switch (b.readUtf()) {
            case "OPEN" -> open(b.readUtf(), b.readInt(), b.readInt());
            case "CLOSE" -> reset();
            default -> {}
        }
    }

    private void open(String title, int width, int height) {
        close();
        if (!SDL_InitSubSystem(SDL_INIT_VIDEO)) {
            Lectern.LOGGER.warn("Overlay window: SDL video failed: {}", SDL_GetError());
            return;
        }
        window = SDL_CreateWindow(title, width, height, SDL_WINDOW_BORDERLESS);
        if (window == 0L) {
            Lectern.LOGGER.warn("Overlay window: could not create it: {}", SDL_GetError());
            SDL_QuitSubSystem(SDL_INIT_VIDEO);
            return;
        }
        setActive(true);
    }

    private static void close() {
        if (window == 0L) return;
        SDL_DestroyWindow(window);
        window = 0L;
        // Balances the SDL_InitSubSystem of open().
        SDL_QuitSubSystem(SDL_INIT_VIDEO);
    }

    /** Whether the overlay is open and the event belongs to its window. */
    public static boolean isOverlayEvent(SDL_Event event) {
        return window != 0L && SDL_GetWindowFromEvent(event) == window;
    }

    @Override
    public void reset() {
        close();
        super.reset();
    }
}
