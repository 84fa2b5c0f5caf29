package gg.melravel.lectern.compat;

import java.lang.reflect.Method;

/**
 * Asks the Flashback replay mod, when present, whether it is playing a replay. Flashback is not a
 * dependency: its API is reached by reflection, through the static
 * {@code com.moulberry.flashback.Flashback.isInReplay()}. Without Flashback this is always false.
 */
public final class FlashbackCompat {
    private static Method isInReplay;
    private static boolean resolved;

    private FlashbackCompat() {}

    public static boolean isInReplay() {
        Method method = resolve();
        if (method == null) return false;
        try {
            return (Boolean) method.invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    private static synchronized Method resolve() {
        if (!resolved) {
            // Looked up once; a missing Flashback is never looked up again.
            resolved = true;
            try {
                isInReplay = Class.forName("com.moulberry.flashback.Flashback").getMethod("isInReplay");
            } catch (ReflectiveOperationException | LinkageError e) {
                isInReplay = null;
            }
        }
        return isInReplay;
    }
}
