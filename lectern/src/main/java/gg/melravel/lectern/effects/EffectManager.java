/*
 * Keeps one effect per class and subscribes each one to the mod's event bus. After init, a
 * disconnect resets every registered effect.
 */
package gg.melravel.lectern.effects;

import gg.melravel.lectern.Lectern;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

/** Holds one instance of each effect and resets them all when the client leaves a server. */
public final class EffectManager {
    /**
     * Keyed by exact class, so looking up a superclass or interface returns null.
     */
    private static final Map<Class<?>, Effect> EFFECTS = new ConcurrentHashMap<>();

    private EffectManager() {}

    public static void init() {
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> resetAll());
    }

    public static void register(Effect effect) {
        EFFECTS.put(effect.getClass(), effect);
        Lectern.getEventBus().register(effect);
    }

    public static <T extends Effect> T getEffect(Class<T> type) {
        // Casting null gives null, so an unregistered type returns null instead of throwing.
        return type.cast(EFFECTS.get(type));
    }

    public static void resetAll() {
        EFFECTS.values().forEach(Effect::reset);
    }
}
