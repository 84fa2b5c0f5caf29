// Stand-in for Minecraft's InputConstants (not served by any registry): interned keys by type and
// value (SDL scancodes for the keyboard, SDL buttons for the mouse), and the keyboard's held keys,
// which the window's event handling (or the host) updates.
package com.mojang.blaze3d.platform;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.input.KeyEvent;

public class InputConstants {
    public static final Key UNKNOWN = Type.KEYBOARD.getOrCreate(-1);
    private static final Set<Integer> PRESSED = ConcurrentHashMap.newKeySet();

    public static boolean isKeyDown(int key) {
        return PRESSED.contains(key);
    }

    public static void setKeyDown(int key, boolean down) {
        if (down) PRESSED.add(key); else PRESSED.remove(key);
    }

    public static Key getKey(KeyEvent event) {
        return Type.KEYBOARD.getOrCreate(event.key());
    }

    public enum Type {
        KEYBOARD("key.keyboard"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(prefix + "." + v, this, v));
        }
    }

    /** One per type and value, so keys compare by identity. */
    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
