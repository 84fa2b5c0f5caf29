/*
 * Runs each post effect's first pass with real OpenGL and checks pixels of the result. draw()
 * reads the effect's JSON from the classpath, compiles and links its named vertex and fragment
 * shaders, and packs the pass's uniform block in std140 from the given values plus the inverse
 * matrices. It then binds a flat colour scene and a depth texture holding one value, draws three
 * vertices into a 64x36 framebuffer and reads the colours back as floats. context() must open the
 * GL context before any draw; every draw creates its own program, buffer, framebuffer and
 * textures.
 */
package gg.melravel.lectern.client.shader;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static org.lwjgl.opengl.GL33C.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;

import standin.launch.Host;

/**
 * Each post shader, compiled with the vertex shader its post_effect JSON names and
 * drawn once with real GL over a scene of one depth, with its uniform block filled as the JSON
 * lists it (std140).
 */
class PostShadersTest {
    /**
     * Size of every texture, the viewport and the readback; pixel (x, y) starts at float (y * W +
     * x) * 4.
     */
    private static final int W = 64, H = 36;
    /**
     * Default scene colour, written to every texel when draw() gets no scene.
     */
    private static final float[] SCENE = {0.2f, 0.4f, 0.6f, 1f};
    /** The game's projection (GameRenderer): 70 degrees, reversed depth in a zero-to-one clip range. */
    private static final Matrix4f PROJECTION = new Matrix4f().setPerspective((float) Math.toRadians(70), (float) W / H, 768, 0.05f, true);
    /** The camera turned 90 degrees, so a shader that ignores the view matrix misplaces everything. */
    private static final Matrix4f VIEW = new Matrix4f().rotationY((float) Math.toRadians(90));
    /**
     * The world direction the camera faces: view-space -Z taken through the inverse view. With the
     * 90-degree turn this comes out at about (1, 0, 0).
     */
    private static final Vector3f FORWARD = new Matrix4f(VIEW).invert().transformDirection(new Vector3f(0, 0, -1));

    @BeforeAll
    static void context() {
        // assumeTrue skips the tests when there is no display; assertTrue fails them when a
        // display exists but no context opens.
        assumeTrue(System.getenv("DISPLAY") != null, "no DISPLAY for a GL context; run under xvfb-run -a");
        assertTrue(Host.openGlContext(), "no GL 3.3 core context on DISPLAY " + System.getenv("DISPLAY"));
    }

    @Test
    void worldFxGradesTheViewAndDrawsABlackHoleInFrontOfTheScene() throws IOException {
        // Each of the W * H pixels must come out with red 0.6 and green 0.2, not the scene's 0.2
        // and 0.4, so the grading reaches the whole view.
        float[] graded = draw("world_fx", 10, null, Map.of("fxData",
                fxData(new float[] {9, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0.5f, 0, 0, 0, 0})));
        for (int i = 0; i < W * H; i++) {
            assertEquals(0.6f, graded[i * 4], 0.01f, "pixel " + i);
            assertEquals(0.2f, graded[i * 4 + 1], 0.01f, "pixel " + i);
        }

        // Scale 5 at 4 blocks ahead: a sphere of about 1.07 blocks in front of the scene at 10.
        Vector3f hole = new Vector3f(FORWARD).mul(4);
        // Floats 4 to 6 of the instance hold the hole's position, 4 blocks along FORWARD, so it is
        // nearer than the depth of 10.
        float[] holeData = {10, 0, 0, 5, hole.x, hole.y, hole.z, 0, 0, 0, 0, 1, 0, 0, 0, 0};
        float[] drawn = draw("world_fx", 10, null, Map.of("fxData", fxData(holeData)));
        // The centre pixel looks along FORWARD and hits the hole, so it is black; the corner
        // misses the sphere and keeps the scene colour.
        assertArrayEquals(new float[] {0, 0, 0}, pixel(drawn, W / 2, H / 2), 0.01f);
        assertArrayEquals(Arrays.copyOf(SCENE, 3), pixel(drawn, 0, 0), 0.01f);
        // Behind the scene it is hidden.
        assertArrayEquals(Arrays.copyOf(SCENE, 3), pixel(draw("world_fx", 2, null, Map.of("fxData", fxData(holeData))), W / 2, H / 2), 0.01f);
    }

    @Test
    void flashlightKeepsTheCentreAndDarkensACorner() throws IOException {
        // No uniforms are given, so every block member except the inverse matrices and PrevProj is
        // zero.
        float[] drawn = draw("flashlight", 5, null, Map.of());
        assertArrayEquals(Arrays.copyOf(SCENE, 3), pixel(drawn, W / 2, H / 2), 0.01f);
        assertArrayEquals(new float[] {0, 0, 0}, pixel(drawn, 0, 0), 0.01f);
    }

    @Test
    void scanPulseBrightensOnlyThePixelsOnItsShell() throws IOException {
        // The shell grows 20 blocks a second: after 0.25 s it crosses the scene 5 blocks ahead at the centre.
        float[] drawn = draw("scan_pulse", 5, null, Map.of("PulseTime", new float[] {0.25f}));
        // One depth value for every pixel is a plane 5 blocks ahead, so pixels away from the
        // centre lie farther from the camera than the shell and stay unchanged.
        float[] centre = pixel(drawn, W / 2, H / 2);
        for (int c = 0; c < 3; c++) assertTrue(centre[c] > SCENE[c] + 0.2f, Arrays.toString(centre));
        assertArrayEquals(Arrays.copyOf(SCENE, 3), pixel(drawn, 0, 0), 0.01f);
    }

    @Test
    void motionBlurMixesAnEdgeAfterACameraTurnOnly() throws IOException {
        // Red on the left half, blue on the right.
        float[] scene = new float[W * H * 4];
        for (int i = 0; i < W * H; i++) {
            // Column i % W below 32 sets channel 0 (red), any other sets channel 2 (blue); alpha
            // is 1 throughout.
            scene[i * 4 + (i % W < W / 2 ? 0 : 2)] = 1;
            scene[i * 4 + 3] = 1;
        }
        // The previous view differs from VIEW by an extra 5-degree turn about Y, so reprojection
        // moves pixels sideways.
        Matrix4f turned = new Matrix4f(VIEW).rotateLocalY((float) Math.toRadians(5));
        assertTrue(mixedAcrossTheEdge(draw("motion_blur", 10, scene, Map.of("PrevView", turned.get(new float[16]), "Strength", new float[] {1}))));
        // With PrevView equal to VIEW nothing moved, so the red/blue edge must stay sharp.
        assertFalse(mixedAcrossTheEdge(draw("motion_blur", 10, scene, Map.of("PrevView", VIEW.get(new float[16]), "Strength", new float[] {1}))));
    }

    /**
     * The scene has only pure red or pure blue pixels, so a pixel on the middle row with both
     * above 0.05 can only come from blending across the edge at x = 32.
     */
    private static boolean mixedAcrossTheEdge(float[] drawn) {
        for (int x = 0; x < W; x++) {
            float[] p = pixel(drawn, x, H / 2);
            if (p[0] > 0.05f && p[2] > 0.05f) return true;
        }
        return false;
    }

    /** The header (count 1, cull distance 192) and one instance's sixteen floats. */
    private static float[] fxData(float[] instance) {
        // 49 vec4s (196 floats, 784 bytes); only header floats 0 and 1 and the instance's floats 4
        // to 19 are set, the rest stay zero.
        float[] data = new float[49 * 4];
        data[0] = 1;
        data[1] = 192;
        System.arraycopy(instance, 0, data, 4, instance.length);
        return data;
    }

    private static float[] pixel(float[] rgba, int x, int y) {
        // Returns RGB without alpha; y counts from the bottom row, as glReadPixels returns it.
        return Arrays.copyOfRange(rgba, (y * W + x) * 4, (y * W + x) * 4 + 3);
    }

    /**
     * Draws the effect's first pass once over the scene (one colour when null) at one depth, that
     * of {@code distance} blocks straight ahead; the inverse matrices are the game's, the rest of
     * the uniforms zero unless given. Returns the output's RGBA, bottom row first.
     */
    private static float[] draw(String effect, float distance, float[] scene, Map<String, float[]> given) throws IOException {
        // Only passes[0] is drawn, so later passes of a chain are never run here.
        JsonObject pass = JsonParser.parseString(resource("post_effect/" + effect + ".json")).getAsJsonObject()
                .getAsJsonArray("passes").get(0).getAsJsonObject();
        int program = glCreateProgram();
        glAttachShader(program, shader(GL_VERTEX_SHADER, pass.get("vertex_shader").getAsString(), ".vsh"));
        glAttachShader(program, shader(GL_FRAGMENT_SHADER, pass.get("fragment_shader").getAsString(), ".fsh"));
        glLinkProgram(program);
        // On a failed link the program's info log becomes the failure message.
        assertEquals(GL_TRUE, glGetProgrami(program, GL_LINK_STATUS), glGetProgramInfoLog(program));
        glUseProgram(program);

        // Copied into a HashMap because the given Map.of is immutable; the inverse matrices are
        // then put over any given value under those names.
        Map<String, float[]> values = new HashMap<>(given);
        float[] projInverse = new Matrix4f(PROJECTION).invert().get(new float[16]);
        float[] viewInverse = new Matrix4f(VIEW).invert().get(new float[16]);
        // Both names carry the same matrix so either naming in a shader's block is filled; a name
        // the block lacks is never read.
        for (String name : new String[] {"ProjInverse", "fxProjInverse"}) values.put(name, projInverse);
        for (String name : new String[] {"ViewInverse", "fxMvInverse"}) values.put(name, viewInverse);
        // PrevProj defaults to the current projection, so only PrevView can make the previous
        // frame differ.
        values.putIfAbsent("PrevProj", PROJECTION.get(new float[16]));

        // The uniform block in std140: matrices, vec3s and array elements start on 16 bytes.
        Map.Entry<String, JsonElement> block = pass.getAsJsonObject("uniforms").entrySet().iterator().next();
        // LWJGL allocates a direct, zeroed buffer in native order; absolute puts leave the
        // position at 0, so all 4096 bytes are uploaded and unset members read as zero.
        ByteBuffer data = BufferUtils.createByteBuffer(4096);
        int offset = 0;
        for (JsonElement element : block.getValue().getAsJsonArray()) {
            JsonObject uniform = element.getAsJsonObject();
            String type = uniform.get("type").getAsString();
            int floats = switch (type) {
                case "matrix4x4" -> 16;
                // A vec4 with a "count" is an array of that many vec4s, e.g. count 49 gives 196
                // floats; any other type fails the test.
                case "vec4" -> 4 * (uniform.has("count") ? uniform.get("count").getAsInt() : 1);
                case "vec3" -> 3;
                case "float" -> 1;
                default -> fail("std140 layout of " + type);
            };
            // Rounds to the next multiple of 16 for anything wider than one float: after a float
            // at offset 0, offset 4 becomes (4 + 15) & ~15 = 16. A single float packs right after
            // the previous member, such as at 12 after a vec3.
            if (floats > 1) offset = (offset + 15) & ~15;
            // A missing value is zeros of the right length; a given value needs at least that many
            // floats.
            float[] value = values.getOrDefault(uniform.get("name").getAsString(), new float[floats]);
            for (int i = 0; i < floats; i++) data.putFloat(offset + i * 4, value[i]);
            offset += floats * 4;
        }
        int ubo = glGenBuffers();
        glBindBuffer(GL_UNIFORM_BUFFER, ubo);
        glBufferData(GL_UNIFORM_BUFFER, data, GL_STATIC_DRAW);
        // Block and buffer meet at binding point 0.
        glUniformBlockBinding(program, glGetUniformBlockIndex(program, block.getKey()), 0);
        glBindBufferBase(GL_UNIFORM_BUFFER, 0, ubo);

        int fbo = glGenFramebuffers();
        glBindFramebuffer(GL_FRAMEBUFFER, fbo);
        // The output texture is allocated without data and is the only colour attachment.
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, texture(GL_RGBA8, GL_RGBA, null), 0);
        float[] colour = scene != null ? scene : new float[W * H * 4];
        if (scene == null) for (int i = 0; i < W * H; i++) System.arraycopy(SCENE, 0, colour, i * 4, 4);
        float[] depth = new float[W * H];
        // Projects a point distance blocks straight ahead and stores its depth in every texel,
        // giving a flat surface at that view depth; with the reversed zero-to-one range nearer
        // points get larger values.
        Arrays.fill(depth, PROJECTION.transformProject(new Vector3f(0, 0, -distance)).z);
        int unit = 0;
        // Inputs take texture units 0, 1, 2 in JSON order; a depth input gets the depth texture,
        // any other a fresh copy of the scene colour.
        for (JsonElement element : pass.getAsJsonArray("inputs")) {
            JsonObject input = element.getAsJsonObject();
            boolean isDepth = input.has("use_depth_buffer") && input.get("use_depth_buffer").getAsBoolean();
            glActiveTexture(GL_TEXTURE0 + unit);
            glBindTexture(GL_TEXTURE_2D, isDepth ? texture(GL_DEPTH_COMPONENT32F, GL_DEPTH_COMPONENT, depth) : texture(GL_RGBA8, GL_RGBA, colour));
            // The sampler uniform is the input's sampler_name with "Sampler" appended.
            glUniform1i(glGetUniformLocation(program, input.get("sampler_name").getAsString() + "Sampler"), unit++);
        }

        glViewport(0, 0, W, H);
        glBindVertexArray(glGenVertexArrays());
        // No vertex attributes are bound, so the three vertices' positions come only from the
        // vertex shader.
        glDrawArrays(GL_TRIANGLES, 0, 3);
        FloatBuffer pixels = BufferUtils.createFloatBuffer(W * H * 4);
        // The RGBA8 target rounds to steps of 1/255, within the tests' 0.01 tolerance; glGetError
        // then covers every call made in this draw.
        glReadPixels(0, 0, W, H, GL_RGBA, GL_FLOAT, pixels);
        assertEquals(GL_NO_ERROR, glGetError());
        float[] result = new float[W * H * 4];
        pixels.get(result);
        return result;
    }

    private static int texture(int internalFormat, int format, float[] texels) {
        int texture = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, texture);
        // Nearest filtering and edge clamping make each fragment read exactly its own texel, whose
        // values were set per pixel.
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glTexImage2D(GL_TEXTURE_2D, 0, internalFormat, W, H, 0, format, GL_FLOAT, texels);
        return texture;
    }

    private static int shader(int type, String id, String extension) throws IOException {
        int shader = glCreateShader(type);
        // The namespace before ':' is dropped and the path is read under shaders/; an id without
        // ':' gives indexOf -1 and is used whole.
        glShaderSource(shader, resource("shaders/" + id.substring(id.indexOf(':') + 1) + extension));
        glCompileShader(shader);
        assertEquals(GL_TRUE, glGetShaderi(shader, GL_COMPILE_STATUS), id + ": " + glGetShaderInfoLog(shader));
        return shader;
    }

    private static String resource(String path) throws IOException {
        try (InputStream in = PostShadersTest.class.getResourceAsStream("/assets/lectern/" + path)) {
            // A missing resource fails the test with its path.
            assertNotNull(in, path);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
