// Stand-in side recorder (no game counterpart): what the rendering stand-ins were asked to draw.
package standin;

import java.util.ArrayList;
import java.util.List;

public final class DrawLog {
    private static final List<String> LINES = new ArrayList<>();

    private DrawLog() {
    }

    public static synchronized void record(String line) {
        LINES.add(line);
    }

    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static synchronized void clear() {
        LINES.clear();
    }
}
