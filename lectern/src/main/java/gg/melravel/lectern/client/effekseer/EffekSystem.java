package gg.melravel.lectern.client.effekseer;

import Effekseer.swig.EffekseerBackendCore;

import gg.melravel.lectern.Lectern;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Starts the Effekseer runtime once, at client start, and holds its manager. The OpenGL backend
 * needs the game's GL context, which is not current yet while entrypoints run, so the start is
 * queued for the client thread.
 */
public final class EffekSystem {
    /** Most sprites the manager draws at once. */
    private static final int MAX_SPRITES = 8000;

    private static boolean started;
    private static @Nullable EffekseerManager manager;

    private EffekSystem() {}

    public static void init() {
        if (started) return;
        started = true;
        Minecraft.getInstance().execute(EffekSystem::start);
    }

    private static void start() {
        try {
            if (!EffekseerBackendCore.InitializeAsOpenGL()) {
                Lectern.LOGGER.error("[Lectern] Effekseer's OpenGL backend did not start (is a GL context current?)");
                return;
            }
            EffekseerManager created = new EffekseerManager();
            if (!created.initialize(MAX_SPRITES)) {
                Lectern.LOGGER.error("[Lectern] Effekseer's manager did not start");
                return;
            }
            manager = created;
            EffekRegistry.load();
        } catch (Throwable t) {
            // A missing or broken native library leaves Effekseer off rather than the game.
            Lectern.LOGGER.error("[Lectern] Effekseer is unavailable", t);
        }
    }

    public static boolean isAvailable() {
        return manager != null;
    }

    public static @Nullable EffekseerManager getManager() {
        return manager;
    }
}
