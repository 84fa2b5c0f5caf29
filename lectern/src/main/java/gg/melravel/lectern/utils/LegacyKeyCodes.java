package gg.melravel.lectern.utils;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.sdl.SDLMouse.*;
import static org.lwjgl.sdl.SDLScancode.*;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * The server speaks GLFW key and mouse button codes; this Minecraft reads SDL scancodes and SDL
 * mouse buttons.
 */
public final class LegacyKeyCodes {
    private static final Map<Integer, Integer> GLFW_TO_SCANCODE = new HashMap<>();

    static {
        for (int i = 0; i < 26; i++) map(GLFW_KEY_A + i, SDL_SCANCODE_A + i);
        // GLFW counts digits from 0, SDL from 1 with 0 last.
        for (int i = 1; i <= 9; i++) map(GLFW_KEY_0 + i, SDL_SCANCODE_1 + i - 1);
        map(GLFW_KEY_0, SDL_SCANCODE_0);
        for (int i = 1; i <= 9; i++) map(GLFW_KEY_KP_0 + i, SDL_SCANCODE_KP_1 + i - 1);
        map(GLFW_KEY_KP_0, SDL_SCANCODE_KP_0);
        for (int i = 0; i < 12; i++) map(GLFW_KEY_F1 + i, SDL_SCANCODE_F1 + i);
        for (int i = 0; i < 12; i++) map(GLFW_KEY_F13 + i, SDL_SCANCODE_F13 + i);

        map(GLFW_KEY_SPACE, SDL_SCANCODE_SPACE);
        map(GLFW_KEY_APOSTROPHE, SDL_SCANCODE_APOSTROPHE);
        map(GLFW_KEY_COMMA, SDL_SCANCODE_COMMA);
        map(GLFW_KEY_MINUS, SDL_SCANCODE_MINUS);
        map(GLFW_KEY_PERIOD, SDL_SCANCODE_PERIOD);
        map(GLFW_KEY_SLASH, SDL_SCANCODE_SLASH);
        map(GLFW_KEY_SEMICOLON, SDL_SCANCODE_SEMICOLON);
        map(GLFW_KEY_EQUAL, SDL_SCANCODE_EQUALS);
        map(GLFW_KEY_LEFT_BRACKET, SDL_SCANCODE_LEFTBRACKET);
        map(GLFW_KEY_BACKSLASH, SDL_SCANCODE_BACKSLASH);
        map(GLFW_KEY_RIGHT_BRACKET, SDL_SCANCODE_RIGHTBRACKET);
        map(GLFW_KEY_GRAVE_ACCENT, SDL_SCANCODE_GRAVE);
        // GLFW's non-US #1 and #2 are the HID keys "Non-US # and ~" and "Non-US \ and |".
        map(GLFW_KEY_WORLD_1, SDL_SCANCODE_NONUSHASH);
        map(GLFW_KEY_WORLD_2, SDL_SCANCODE_NONUSBACKSLASH);

        map(GLFW_KEY_ESCAPE, SDL_SCANCODE_ESCAPE);
        map(GLFW_KEY_ENTER, SDL_SCANCODE_RETURN);
        map(GLFW_KEY_TAB, SDL_SCANCODE_TAB);
        map(GLFW_KEY_BACKSPACE, SDL_SCANCODE_BACKSPACE);
        map(GLFW_KEY_INSERT, SDL_SCANCODE_INSERT);
        map(GLFW_KEY_DELETE, SDL_SCANCODE_DELETE);
        map(GLFW_KEY_RIGHT, SDL_SCANCODE_RIGHT);
        map(GLFW_KEY_LEFT, SDL_SCANCODE_LEFT);
        map(GLFW_KEY_DOWN, SDL_SCANCODE_DOWN);
        map(GLFW_KEY_UP, SDL_SCANCODE_UP);
        map(GLFW_KEY_PAGE_UP, SDL_SCANCODE_PAGEUP);
        map(GLFW_KEY_PAGE_DOWN, SDL_SCANCODE_PAGEDOWN);
        map(GLFW_KEY_HOME, SDL_SCANCODE_HOME);
        map(GLFW_KEY_END, SDL_SCANCODE_END);
        map(GLFW_KEY_CAPS_LOCK, SDL_SCANCODE_CAPSLOCK);
        map(GLFW_KEY_SCROLL_LOCK, SDL_SCANCODE_SCROLLLOCK);
        map(GLFW_KEY_NUM_LOCK, SDL_SCANCODE_NUMLOCKCLEAR);
        map(GLFW_KEY_PRINT_SCREEN, SDL_SCANCODE_PRINTSCREEN);
        map(GLFW_KEY_PAUSE, SDL_SCANCODE_PAUSE);

        map(GLFW_KEY_KP_DECIMAL, SDL_SCANCODE_KP_PERIOD);
        map(GLFW_KEY_KP_DIVIDE, SDL_SCANCODE_KP_DIVIDE);
        map(GLFW_KEY_KP_MULTIPLY, SDL_SCANCODE_KP_MULTIPLY);
        map(GLFW_KEY_KP_SUBTRACT, SDL_SCANCODE_KP_MINUS);
        map(GLFW_KEY_KP_ADD, SDL_SCANCODE_KP_PLUS);
        map(GLFW_KEY_KP_ENTER, SDL_SCANCODE_KP_ENTER);
        map(GLFW_KEY_KP_EQUAL, SDL_SCANCODE_KP_EQUALS);

        map(GLFW_KEY_LEFT_SHIFT, SDL_SCANCODE_LSHIFT);
        map(GLFW_KEY_LEFT_CONTROL, SDL_SCANCODE_LCTRL);
        map(GLFW_KEY_LEFT_ALT, SDL_SCANCODE_LALT);
        map(GLFW_KEY_LEFT_SUPER, SDL_SCANCODE_LGUI);
        map(GLFW_KEY_RIGHT_SHIFT, SDL_SCANCODE_RSHIFT);
        map(GLFW_KEY_RIGHT_CONTROL, SDL_SCANCODE_RCTRL);
        map(GLFW_KEY_RIGHT_ALT, SDL_SCANCODE_RALT);
        map(GLFW_KEY_RIGHT_SUPER, SDL_SCANCODE_RGUI);
        // GLFW's menu key is the context-menu key, which SDL calls Application.
        map(GLFW_KEY_MENU, SDL_SCANCODE_APPLICATION);
    }

    private LegacyKeyCodes() {}

    private static void map(int glfwKey, int scancode) {
        GLFW_TO_SCANCODE.put(glfwKey, scancode);
    }

    /** The SDL scancode of a GLFW key code; a code with no SDL key (F25, unknown) gives the unknown key. */
    public static int toScancode(int glfwKey) {
        return GLFW_TO_SCANCODE.getOrDefault(glfwKey, InputConstants.UNKNOWN.getValue());
    }

    /** SDL numbers the buttons left 1, middle 2, right 3; GLFW left 0, right 1, middle 2. */
    public static int toGlfwMouseButton(int sdlButton) {
        return switch (sdlButton) {
            case SDL_BUTTON_LEFT -> GLFW_MOUSE_BUTTON_LEFT;
            case SDL_BUTTON_RIGHT -> GLFW_MOUSE_BUTTON_RIGHT;
            case SDL_BUTTON_MIDDLE -> GLFW_MOUSE_BUTTON_MIDDLE;
            // X1, X2 and beyond keep their order: SDL 4 is GLFW 3.
            default -> sdlButton - 1;
        };
    }
}
