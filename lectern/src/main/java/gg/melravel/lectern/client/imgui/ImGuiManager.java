package gg.melravel.lectern.client.imgui;

import gg.melravel.lectern.Lectern;
import gg.melravel.lectern.utils.LegacyKeyCodes;

import imgui.ImGui;
import imgui.ImGuiIO;

/**
 * The mod's one ImGui context (imgui-java; its native library is x86-64 Linux only), created on
 * first use. Mouse input is queued on its IO and read by the next ImGui frame. Where the native
 * library does not load, that is logged once and the input is dropped.
 */
public final class ImGuiManager {
    private static ImGuiManager instance;

    /** Null when the native library did not load. */
    private final ImGuiIO io;

    private ImGuiManager() {
        ImGuiIO loaded = null;
        try {
            ImGui.createContext();
            loaded = ImGui.getIO();
        } catch (LinkageError e) {
            Lectern.LOGGER.error("ImGui is off, its native library did not load: {}", e.toString());
        }
        io = loaded;
    }

    public static synchronized ImGuiManager getInstance() {
        if (instance == null) instance = new ImGuiManager();
        return instance;
    }

    /** Takes an SDL button; ImGui numbers buttons as GLFW does. Action 1 is a press, any other a release. */
    public void onMouseButton(int button, int action, int mods) {
        if (io != null) io.addMouseButtonEvent(LegacyKeyCodes.toGlfwMouseButton(button), action == 1);
    }

    public void onScroll(double horizontal, double vertical) {
        if (io != null) io.addMouseWheelEvent((float) horizontal, (float) vertical);
    }
}
