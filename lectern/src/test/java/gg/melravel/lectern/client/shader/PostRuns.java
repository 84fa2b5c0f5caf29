package gg.melravel.lectern.client.shader;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.DrawLog;

/** Reads the post chain runs the stand-in renderer recorded. */
public final class PostRuns {
    private PostRuns() {}

    /** The uniform's value in the latest run of the post effect since the log was cleared, or null. */
    public static float[] last(String effect, String uniform) {
        List<String> lines = DrawLog.lines();
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (!lines.get(i).startsWith("post " + effect + " ")) continue;
            Matcher m = Pattern.compile(" " + uniform + "=\\[([^]]*)]").matcher(lines.get(i));
            if (!m.find()) return null;
            String[] parts = m.group(1).split(",");
            float[] values = new float[parts.length];
            for (int j = 0; j < parts.length; j++) values[j] = Float.parseFloat(parts[j]);
            return values;
        }
        return null;
    }
}
