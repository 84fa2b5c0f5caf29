/*
 * Sends fog packets through the plugin server, ticks, and then reads the fog that the world pass
 * of a fresh frame was drawn with from the draw log. It also reads the renderer's static
 * sightLimit by reflection. fog_color sets a red colour, true_darkness brings the red from 1 to
 * 0.5, and dense_fog sets the alpha and the ranges. Stopping fog_color then leaves the dense fog
 * black. Each step's expected values carry over from the step before, so the steps must stay in
 * this order.
 */
package gg.melravel.lectern.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.melravel.lectern.client.effekseer.EffekRenderer;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.DrawLog;
import standin.launch.Host;
import standin.server.PluginServer;

class FogTest {
    /**
     * Group 1 takes the text inside fog=fog[...], and group 2 takes the fogColor list, which may
     * open with [ or ( and runs up to the first ] or ). For example, "fog=fog[2, 10] fogColor=(1,
     * 0, 0, 1)" gives "2, 10" and "1, 0, 0, 1".
     */
    private static final Pattern LEVEL = Pattern.compile("fog=fog\\[([^]]*)] fogColor=[\\[(]([^])]*)");

    @Test
    void fogEffectsShapeTheFrameFog() throws ReflectiveOperationException {
        Host host = Host.start();
        PluginServer server = new PluginServer(line -> {});
        assertTrue(host.handshake(server));
        // getFloat(null) below needs a static float field; getDeclaredField with setAccessible
        // also reaches a non-public one.
        Field limit = EffekRenderer.class.getDeclaredField("sightLimit");
        limit.setAccessible(true);

        server.send("fog_color utf:START int:255 int:0 int:0");
        host.tick(1);
        assertArrayEquals(new float[] {1, 0, 0, 1}, frame()[1], 1e-6f);
        // The nearer fog end: the render distance's 192 rather than the environmental 1024.
        assertEquals(192f, limit.getFloat(null));

        server.send("true_darkness utf:START float:0.5");
        host.tick(1);
        assertArrayEquals(new float[] {0.5f, 0, 0, 1}, frame()[1], 1e-6f);

        server.send("dense_fog utf:START float:0.9 float:2 float:10");
        host.tick(1);
        float[][] fog = frame();
        assertArrayEquals(new float[] {2, 10, 2, 10, 10, 10}, fog[0]);
        assertArrayEquals(new float[] {0.5f, 0, 0, 0.9f}, fog[1], 1e-6f);
        // The limit follows the nearer fog end, which is now dense_fog's 10 instead of the 192
        // from before.
        assertEquals(10f, limit.getFloat(null));
        // A short START is refused whole: the fog keeps its alpha and range.
        server.send("dense_fog utf:START float:0.5");
        host.tick(1);
        // assertArrayEquals on float[][] compares the inner arrays deeply, so both the ranges and
        // the colour must be unchanged.
        assertArrayEquals(fog, frame());

        // Without a fog colour the dense fog is black.
        server.send("fog_color utf:STOP");
        host.tick(1);
        assertArrayEquals(new float[] {0, 0, 0, 0.9f}, frame()[1], 1e-6f);
    }

    /** The fog ranges and colour the world pass of one frame was given. */
    private static float[][] frame() {
        // Clearing first means that the level line found below belongs to this frame alone.
        DrawLog.clear();
        Host.start().frame();
        // orElseThrow fails the test when the frame recorded no world pass line.
        String line = DrawLog.lines().stream().filter(l -> l.startsWith("level ")).findFirst().orElseThrow();
        Matcher m = LEVEL.matcher(line);
        assertTrue(m.find(), line);
        return new float[][] {floats(m.group(1)), floats(m.group(2))};
    }

    private static float[] floats(String list) {
        // Splitting on commas and whitespace parses both "1, 0, 0, 1" and "1 0 0 1". Trimming
        // first keeps a leading space from giving an empty first part. An empty list still gives
        // one empty part, and parseFloat then throws.
        String[] parts = list.trim().split("[,\\s]+");
        float[] values = new float[parts.length];
        for (int i = 0; i < parts.length; i++) values[i] = Float.parseFloat(parts[i].trim());
        return values;
    }
}
