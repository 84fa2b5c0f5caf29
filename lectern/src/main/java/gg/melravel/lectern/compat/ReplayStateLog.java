package gg.melravel.lectern.compat;

import gg.melravel.lectern.Lectern;

import java.util.ArrayList;
import java.util.List;

/**
 * Every frame routed since the client joined, in order, framed as {@code [utf(eventId)][body]}.
 * Cleared on disconnect.
 */
public final class ReplayStateLog {
    private static final List<byte[]> FRAMES = new ArrayList<>();

    private ReplayStateLog() {}

    public static synchronized void record(String eventId, byte[] frame) {
        FRAMES.add(frame);
    }

    public static synchronized List<byte[]> frames() {
        return List.copyOf(FRAMES);
    }

    public static synchronized void clear() {
        if (!FRAMES.isEmpty()) Lectern.LOGGER.info("[Replay] State log cleared: {} frames since join", FRAMES.size());
        FRAMES.clear();
    }
}
