package gg.melravel.lectern.compat;

import gg.melravel.lectern.Lectern;

import java.util.Set;

/** Events of a live session that are dropped while a replay plays: they would act on the viewer. */
public final class ReplayEffectFilter {
    private static final Set<String> SUPPRESSED = Set.of("shared_control", "custom_keybinds");

    private ReplayEffectFilter() {}

    public static boolean isSuppressed(String eventId) {
        if (!SUPPRESSED.contains(eventId)) return false;
        Lectern.LOGGER.info("[Replay] Dropped {}: it belongs to the live session", eventId);
        return true;
    }
}
