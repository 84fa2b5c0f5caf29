/*
 * Exercises server-driven Effekseer emitters under a real OpenGL 3.3 context: effekseer messages
 * play, move, stop and clear emitters, and each frame's draw log shows where the one shown emitter
 * was drawn and at which playback frame. The host, server and context are started once in start
 * and shared by both tests. Methods run in name order, so playGlideCullStopAndClear runs first and
 * finds the renderer before anything has drawn. The second test snapshots GL state around
 * EffekRenderer.render and reads back the scene copies it sampled from their textures.
 */
package gg.melravel.lectern.client.effekseer;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static org.lwjgl.opengl.GL33C.*;

import com.mojang.blaze3d.pipeline.RenderTarget;

import gg.melravel.lectern.mixin.IGlTextureAccessor;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.BufferUtils;

import standin.DrawLog;
import standin.launch.Host;
import standin.server.PluginServer;

/** Server-driven Effekseer emitters, played, glided, culled, stopped and drawn with real GL. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class EffekseerTest {
    /**
     * Captures x, y, z and the playback frame from a draw-log entry shaped like [1 at
     * 0.0,64.0,20.0 scale 1.0 frame 3.0].
     */
    private static final Pattern SHOWN = Pattern.compile("\\[\\d+ at ([-0-9.E]+),([-0-9.E]+),([-0-9.E]+) scale [-0-9.E]+ frame ([-0-9.E]+)]");
    private static final Minecraft mc = Minecraft.getInstance();
    private static Host host;
    private static PluginServer server;

    /** Effekseer's OpenGL backend needs a current context: a hidden GLFW window (Xvfb and Mesa in CI). */
    @BeforeAll
    static void start() {
        // With no DISPLAY the class is skipped; a DISPLAY without a GL 3.3 core context fails it.
        assumeTrue(System.getenv("DISPLAY") != null, "no DISPLAY for a GL context; run under xvfb-run -a");
        assertTrue(Host.openGlContext(), "no GL 3.3 core context on DISPLAY " + System.getenv("DISPLAY"));
        host = Host.start();
        server = new PluginServer();
        assertTrue(host.handshake(server));
    }

    @Test
    void playGlideCullStopAndClear() throws InterruptedException {
        assertEquals("nothing has asked it to draw yet", EffekRenderer.diagnosis());
        // The player stands at 0.5 64 0.5 looking south (+z); render-distance fog ends at 192.
        send("PLAY utf:t1 utf:lectern:disaster_tornado double:0 double:64 double:20 float:1");
        send("PLAY utf:t2 utf:lectern:missing double:0 double:64 double:20 float:1");
        assertEquals(1, emitters());
        DrawLog.clear();
        for (int i = 0; i < 3; i++) host.frame();
        List<String> draws = DrawLog.lines().stream().filter(l -> l.startsWith("effekseer draw back")).toList();
        assertEquals(3, draws.size());
        assertTrue(draws.stream().allMatch(l -> l.contains(" at 0.0,64.0,20.0 ")), draws::toString);
        assertTrue(EffekRenderer.diagnosis().startsWith("drawing"), EffekRenderer.diagnosis());

        Thread.sleep(300);
        // The glide takes about the 300 ms elapsed since PLAY, so a frame right away lands between
        // x 0 and 10 and one 350 ms later sits at 10.
        send("MOVE utf:t1 double:10 double:64 double:20"); // glides over the 300 ms since PLAY
        float x = drawnAt()[0];
        assertTrue(x > 0 && x < 10, "mid-glide x " + x);
        Thread.sleep(350);
        assertEquals(10f, drawnAt()[0]);

        move(0, 64, 200); // a jump over 48 blocks snaps; past the fog but within the tornado's reach of 40
        assertEquals(200f, drawnAt()[2]);
        // From z 0.5 the emitter at z 200 is 199.5 away, under fog 192 plus reach 40, which is
        // 232; at z 300 it is 299.5 away and culled.
        move(0, 64, 300);
        assertNull(drawnAt(), "beyond fog + reach: hidden");
        move(0, 64, 20);
        assertEquals(20f, drawnAt()[2]);
        // At z -150 the emitter is behind a camera facing +z, so it is culled even within range.
        move(0, 64, -150);
        assertNull(drawnAt(), "behind the camera: hidden");
        move(0, 64, 20);
        assertEquals(20f, drawnAt()[2]);

        // STOP removes only the named emitter; CLEAR below removes both a and b together, each
        // counted after a frame.
        send("STOP utf:t1");
        host.frame();
        assertEquals(0, emitters());
        send("PLAY utf:a utf:lectern:disaster_tornado double:0 double:64 double:20 float:1");
        send("PLAY utf:b utf:lectern:disaster_tornado double:5 double:64 double:20 float:2");
        assertEquals(2, emitters());
        send("CLEAR");
        host.frame();
        assertEquals(0, emitters());

        // After an idle spell drawn every tick, a new emitter starts at its beginning: one tick is 3 frames.
        for (int i = 0; i < 60; i++) {
            host.tick(1);
            host.frame();
        }
        send("PLAY utf:late utf:lectern:disaster_tornado double:0 double:64 double:20 float:1");
        // The late emitter's first drawn frame is 3, one tick of playback, not the 60 idle ticks
        // that came before it.
        assertEquals(3f, drawnAt()[3], 1e-3f);
    }

    @Test
    void renderWorksInGlAndRestoresTheGameState() {
        // Playing an emitter gives render something to draw.
        send("PLAY utf:g utf:lectern:disaster_tornado double:0 double:64 double:20 float:1");
        host.frame();
        // The scene: a colour and a reversed depth of 0.25 in the game's main target.
        RenderTarget main = mc.gameRenderer.mainRenderTarget();
        // A framebuffer over main's own colour and depth textures, cleared to colour 0.2, 0.4, 0.6
        // and depth 0.25.
        int fbo = glGenFramebuffers();
        glBindFramebuffer(GL_FRAMEBUFFER, fbo);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, ((IGlTextureAccessor) main.getColorTexture()).lectern$getGlId(), 0);
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_TEXTURE_2D, ((IGlTextureAccessor) main.getDepthTexture()).lectern$getGlId(), 0);
        glClearColor(0.2f, 0.4f, 0.6f, 1f);
        glClearDepth(0.25);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        // The game's state as Effekseer finds it, unlike what its passes set.
        int vao = glGenVertexArrays();
        glBindVertexArray(vao);
        // A fresh texture on the current unit, then unit 3 made active, so both are part of the
        // state render must put back.
        glBindTexture(GL_TEXTURE_2D, glGenTextures());
        glActiveTexture(GL_TEXTURE3);
        glViewport(3, 4, 50, 60);
        glEnable(GL_BLEND);
        glBlendFunc(GL_ONE, GL_ONE);
        glEnable(GL_DEPTH_TEST);
        glDepthFunc(GL_GREATER);
        glDepthMask(false);
        glColorMask(true, false, true, false);
        glEnable(GL_CULL_FACE);
        glEnable(GL_SCISSOR_TEST);
        glPixelStorei(GL_UNPACK_ROW_LENGTH, 7);
        // Snapshot after the game state is set; render must leave every value equal and raise no
        // GL error.
        int[] before = glState();
        assertEquals(GL_NO_ERROR, glGetError());

        DrawLog.clear();
        EffekRenderer.render(mc.gameRenderer.mainCamera(), mc.gameRenderer.getProjectionMatrix(), 0f);
        assertEquals(GL_NO_ERROR, glGetError());
        assertArrayEquals(before, glState());

        // Effekseer samples a copy of the scene: the colour as it is, the depth made conventional.
        String draw = DrawLog.lines().stream().filter(l -> l.startsWith("effekseer draw back")).findFirst().orElseThrow();
        // The back draw's log line names the texture ids of the background and depth copies it
        // sampled.
        Matcher ids = Pattern.compile("background=(\\d+) depth=(\\d+)").matcher(draw);
        assertTrue(ids.find(), draw);
        ByteBuffer rgba = BufferUtils.createByteBuffer(main.width * main.height * 4);
        glBindTexture(GL_TEXTURE_2D, Integer.parseInt(ids.group(1)));
        glGetTexImage(GL_TEXTURE_2D, 0, GL_RGBA, GL_UNSIGNED_BYTE, rgba);
        // Colour 0.2, 0.4, 0.6 reads back as bytes 51, 102, 153, the scene unchanged.
        assertArrayEquals(new int[] {51, 102, 153}, new int[] {rgba.get(0) & 255, rgba.get(1) & 255, rgba.get(2) & 255});
        FloatBuffer depth = BufferUtils.createFloatBuffer(main.width * main.height);
        glBindTexture(GL_TEXTURE_2D, Integer.parseInt(ids.group(2)));
        glGetTexImage(GL_TEXTURE_2D, 0, GL_DEPTH_COMPONENT, GL_FLOAT, depth);
        // Reversed depth 0.25 reads back as 1 - 0.25 = 0.75.
        assertEquals(0.75f, depth.get(0), 1e-6f);
    }

    /** Bindings, switches and parameters EffekRenderer touches; texture unit 0 read without changing the active unit. */
    private static int[] glState() {
        // GL_VIEWPORT and GL_COLOR_WRITEMASK return four values, so every name gets four slots,
        // plus one last slot for the unit 0 texture binding.
        int[] names = {GL_DRAW_FRAMEBUFFER_BINDING, GL_READ_FRAMEBUFFER_BINDING, GL_CURRENT_PROGRAM, GL_VERTEX_ARRAY_BINDING,
                GL_ACTIVE_TEXTURE, GL_SAMPLER_BINDING, GL_VIEWPORT, GL_BLEND, GL_BLEND_SRC_RGB, GL_BLEND_DST_RGB, GL_DEPTH_TEST,
                GL_DEPTH_FUNC, GL_DEPTH_WRITEMASK, GL_COLOR_WRITEMASK, GL_CULL_FACE, GL_SCISSOR_TEST, GL_UNPACK_ROW_LENGTH};
        int[] state = new int[names.length * 4 + 1];
        int[] value = new int[4];
        for (int i = 0; i < names.length; i++) {
            // Zeroing first keeps slots that a single-value query leaves unwritten from carrying
            // the previous name's values.
            Arrays.fill(value, 0);
            glGetIntegerv(names[i], value);
            System.arraycopy(value, 0, state, i * 4, 4);
        }
        // Switching to unit 0 and back reads that unit's binding without the snapshot itself
        // changing GL_ACTIVE_TEXTURE.
        int active = glGetInteger(GL_ACTIVE_TEXTURE);
        glActiveTexture(GL_TEXTURE0);
        state[names.length * 4] = glGetInteger(GL_TEXTURE_BINDING_2D);
        glActiveTexture(active);
        return state;
    }

    /**
     * Ticking once lets the client handle the message before the caller asserts.
     */
    private static void send(String fields) {
        server.send("effekseer utf:" + fields);
        host.tick(1);
    }

    private static void move(double x, double y, double z) {
        send("MOVE utf:t1 double:" + x + " double:" + y + " double:" + z);
    }

    /**
     * Counts live emitters of the tornado effect only; emitters of other effect ids are not
     * included.
     */
    private static long emitters() {
        return EffekRegistry.get(Identifier.parse("lectern:disaster_tornado")).emitters().count();
    }

    /** Renders a frame; where the one shown emitter was drawn and its frame, or null when none was. */
    private static float[] drawnAt() {
        DrawLog.clear();
        host.frame();
        // With no back draw the empty string matches nothing, so null is returned.
        String draw = DrawLog.lines().stream().filter(l -> l.startsWith("effekseer draw back")).findFirst().orElse("");
        Matcher m = SHOWN.matcher(draw);
        return m.find() ? new float[] {Float.parseFloat(m.group(1)), Float.parseFloat(m.group(2)), Float.parseFloat(m.group(3)), Float.parseFloat(m.group(4))} : null;
    }
}
