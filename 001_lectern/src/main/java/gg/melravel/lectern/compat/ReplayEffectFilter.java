package gg.melravel.lectern.compat;

import java.util.Set;

/** Events of a live session that are dropped while a replay plays: they would act on the viewer. */
public final class ReplayEffectFilter {
    private static final Set<String> SUPPRESSED = Set.of("shared_control", "custom_keybinds");

    private ReplayEffectFilter() {}

    public static boolean isSuppressed(String eventId) {
        return SUPPRESSED.contains(eventId);
    }
}
