// Stand-in for the game's launch and main loop (Fabric Loader's start of the client and
// Minecraft's run loop), as far as the launcher and the tests drive it: client entrypoints,
// joining a stand-in server, ticks, frames and input, each through the game's own calls.
package standin.launch;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;

import org.apache.logging.log4j.ThreadContext;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

import standin.server.Link;
import standin.server.PluginServer;

public final class Host {
    private static Host instance;

    private final Minecraft mc = Minecraft.getInstance();
    private Link link;
    private long ticks;
    /** GLFW modifier bits of the modifier keys held. */
    private int modifiers;

    private Host() {
        for (ClientModInitializer entrypoint : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            entrypoint.onInitializeClient();
        }
    }

    /** Starts the client once per JVM: the game, then every mod's client entrypoint. */
    public static synchronized Host start() {
        if (instance == null) instance = new Host();
        return instance;
    }

    /**
     * The game's GL context: a hidden GLFW window with GL 3.3 core, current on this thread. False
     * without a display or without such a context.
     */
    public static boolean openGlContext() {
        if (System.getenv("DISPLAY") == null || !GLFW.glfwInit()) return false;
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long window = GLFW.glfwCreateWindow(854, 480, "Lectern", 0, 0);
        if (window == 0) return false;
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
        return true;
    }

    /** Connects to the server: the play connection is set up and Fabric's JOIN fires. */
    public void join(PluginServer server) {
        if (mc.getConnection() != null) disconnect();
        link = server.connect(RegistryAccess.BUILT_IN);
        ClientPacketListener listener = new ClientPacketListener(link);
        mc.setConnection(listener);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, link::send, mc);
    }

    /** Joins, then ticks until the server has sent protocol_ready and it has arrived (at most 300 ticks). */
    public boolean handshake(PluginServer server) {
        join(server);
        for (int i = 0; i < 300 && !server.isReady(); i++) tick(1);
        tick(1);
        return server.isReady();
    }

    /** Runs client ticks: what arrived on the connection is handled, then the game ticks. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            ticks++;
            ThreadContext.put("tick", Long.toString(ticks));
            if (link != null) link.flush();
            mc.runTick();
            if (link != null && mc.getConnection() == null) {
                link.close();
                link = null;
            }
        }
    }

    /** Renders one frame; first the player turns by the mouse movement since the last one. */
    public void frame() {
        mc.mouseHandler.handleAccumulatedMovement();
        mc.gameRenderer.render(mc.getDeltaTracker());
    }

    /** A key on the game window: SDL scancode, action 0 release, 1 press, 2 repeat. */
    public void key(int scancode, int action) {
        int bit = switch (scancode) {
            case 225, 229 -> 1; // shift
            case 224, 228 -> 2; // control
            case 226, 230 -> 4; // alt
            default -> 0;
        };
        modifiers = action == 0 ? modifiers & ~bit : modifiers | bit;
        InputConstants.setKeyDown(scancode, action != 0);
        mc.keyboardHandler.keyPress(mc.getWindow().handle(), action, new KeyEvent(scancode, scancode, modifiers));
    }

    /** A mouse button on the game window: SDL button (1 left, 2 middle, 3 right), action 0 release, 1 press. */
    public void mouse(int button, int action) {
        mc.mouseHandler.onButton(mc.getWindow().handle(), new MouseButtonInfo(button, modifiers), action);
    }

    /** The mouse wheel, in notches (positive up). */
    public void scroll(double vertical) {
        mc.mouseHandler.onScroll(mc.getWindow().handle(), 0, vertical);
    }

    /** Moves the pointer by (dx, dy) pixels; the next frame turns the player by it. */
    public void look(double dx, double dy) {
        mc.mouseHandler.onMove(mc.getWindow().handle(), mc.mouseHandler.xpos() + dx, mc.mouseHandler.ypos() + dy);
    }

    /**
     * Queues an SDL event on the window with this title (the game's is "Minecraft", opened here if
     * needed): {@code key} an SDL scancode with action 1 press / 0 release, or {@code resize} w h.
     * The next tick polls it through the game's SDL event loop.
     */
    public void sdl(String title, String kind, int a, int b) {
        mc.getWindow().open();
        org.lwjgl.PointerBuffer windows = org.lwjgl.sdl.SDLVideo.SDL_GetWindows();
        int id = 0;
        for (int i = 0; windows != null && i < windows.remaining(); i++) {
            if (title.equals(org.lwjgl.sdl.SDLVideo.SDL_GetWindowTitle(windows.get(i)))) id = org.lwjgl.sdl.SDLVideo.SDL_GetWindowID(windows.get(i));
        }
        if (windows != null) org.lwjgl.sdl.SDLStdinc.SDL_free(windows);
        if (id == 0) throw new IllegalArgumentException("no SDL window titled " + title);
        try (org.lwjgl.sdl.SDL_Event event = org.lwjgl.sdl.SDL_Event.calloc()) {
            switch (kind) {
                case "key" -> event.key().type(b != 0 ? org.lwjgl.sdl.SDLEvents.SDL_EVENT_KEY_DOWN : org.lwjgl.sdl.SDLEvents.SDL_EVENT_KEY_UP)
                        .windowID(id).scancode(a).down(b != 0);
                case "resize" -> event.window().type(org.lwjgl.sdl.SDLEvents.SDL_EVENT_WINDOW_RESIZED).windowID(id).data1(a).data2(b);
                default -> throw new IllegalArgumentException("key or resize: " + kind);
            }
            org.lwjgl.sdl.SDLEvents.SDL_PushEvent(event);
        }
    }

    /** The server makes this client spectate a player: the player is added to the level and the camera follows it. */
    public void spectate(UUID player) {
        RemotePlayer target = new RemotePlayer(mc.level, player);
        mc.level.addEntity(target);
        mc.setCameraEntity(target);
    }

    /** Leaves the server the way the player's quit does. */
    public void disconnect() {
        if (mc.getConnection() != null) mc.disconnectFromWorld(Component.translatable("disconnect.quitting"));
        if (link != null) link.close();
        link = null;
    }

    /** Ticks run since start. */
    public long ticks() {
        return ticks;
    }
}
