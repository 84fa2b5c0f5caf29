package gg.melravel.lectern.client.effekseer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import gg.melravel.lectern.Lectern;
import gg.melravel.lectern.mixin.IGlTextureAccessor;

import java.nio.ByteBuffer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL33C;

/**
 * Draws Effekseer into the world.
 *
 * <p>Minecraft's depth is converted into a private depth texture attached
 * alongside Minecraft's colour texture, the scene is copied into a background
 * framebuffer for Effekseer to sample, and every live emitter is then updated
 * and drawn, all inside {@link EffekGlState#guarded}.
 */
public final class EffekRenderer {
	private static final Minecraft mc = Minecraft.getInstance();

	/**
	 * Game time and partial tick from the previous frame; computeDeltaTime measures against them.
	 */
	private static long lastTick;
	private static float lastPartial;
	private static long framesDrawn;
	/**
	 * Empty until the first skip; only the most recent reason is kept.
	 */
	private static String lastSkip = "";

	/**
	 * targetColorId is Minecraft's texture and is only attached here, while targetDepthTex is
	 * created and owned by this class.
	 */
	private static int targetFbo, targetColorId, targetDepthTex;
	private static int targetWidth, targetHeight;

	private static int backgroundFbo, backgroundColorTex, backgroundDepthTex;
	private static int backgroundWidth, backgroundHeight;

	// Transposed copies of the camera and projection matrices, as handed to the manager.
	private static final float[] CAMERA_MATRIX = new float[16];
	private static final float[] PROJECTION_MATRIX = new float[16];
	/**
	 * Shared scratch matrices reused on every call, so render must not run on two threads at once.
	 */
	private static final Matrix4f SCRATCH = new Matrix4f();
	private static final Matrix4f CONVENTIONAL = new Matrix4f();
	/** The view's four side planes, camera-relative with inward normals, and the fog's sight distance. */
	private static final float[] PLANES = new float[16];
	private static float sightLimit = Float.MAX_VALUE;

	private EffekRenderer() { }

	/** Emitters farther than this plus their file's reach are hidden; the fog hook sets it each frame. */
	public static void setSightLimit(float limit) { sightLimit = limit; }

	/** Says whether Effekseer is drawing, and why not if not. */
	public static String diagnosis() {
		// Once any frame has been drawn, this reports drawing even if later frames were skipped.
		if (framesDrawn > 0)
			return "drawing (" + framesDrawn + " frames so far)";
		return lastSkip.isEmpty() ? "nothing has asked it to draw yet" : "not drawing: " + lastSkip;
	}

	private static void skip(String why) {
		// Logs only when the reason changes, so a reason that persists is logged once rather than
		// every frame.
		if (why.equals(lastSkip))
			return;
		lastSkip = why;
		Lectern.LOGGER.warn("[Lectern] Effekseer is not drawing: {}", why);
	}

	private static String className(Object value) {
		return value == null ? "none" : value.getClass().getSimpleName();
	}

	/** Is there anything to render at all? */
	public static boolean hasWork() {
		// Returns false while the registry reloads, even if emitters exist.
		if (!EffekSystem.isAvailable() || EffekRegistry.isReloading())
			return false;
		for (Identifier id : EffekRegistry.ids()) {
			var def = EffekRegistry.get(id);
			if (def != null && def.emitters().findAny().isPresent())
				return true;
		}
		return false;
	}

	/**
	 * Draw every live emitter with {@code projection} and {@code camera}.
	 */
	public static void render(Camera camera, Matrix4f projection, float tickDelta) {
		// computeDeltaTime returns seconds, and 60 turns them into 60 fps frames: one game tick is
		// 0.05 s, or 3 frames. It still runs while paused or with nothing to draw, so lastTick keeps
		// up and neither unpausing nor a new emitter jumps.
		float deltaFrames = 60f * computeDeltaTime();
		if (!hasWork()) return;
		EffekseerManager manager = EffekSystem.getManager();
		if (manager == null) { skip("the Effekseer manager never came up"); return; }
		if (mc.level == null) { skip("there is no world"); return; }

		if (mc.isPaused()) deltaFrames = 0;

		Vec3 camPos = camera.position();

		// View matrix: the conjugate of the camera rotation undoes it, then the camera position is
		// subtracted. The conjugate goes into a new quaternion, so the camera's own rotation is
		// left untouched.
		SCRATCH.identity()
				.rotate(camera.rotation().conjugate(new Quaternionf()))
				.translate((float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
		SCRATCH.get(CAMERA_MATRIX);
		// JOML writes column-major; the transpose reorders it.
		transpose(CAMERA_MATRIX);

		toConventionalDepth(projection).get(PROJECTION_MATRIX);
		transpose(PROJECTION_MATRIX);

		// The camera looks down -Z, so rotating -Z gives the world-space view direction.
		Vector3f front = new Vector3f(0, 0, -1).rotate(camera.rotation());
		// An effectively final copy for the lambda, since deltaFrames is reassigned above.
		float delta = deltaFrames;
		sidePlanes(projection, camera.rotation());

		EffekGlState.guarded(() -> {
			var main = mc.gameRenderer.mainRenderTarget();
			// Returning here still restores GL state, because guarded runs its restore in finally.
			if (!(main.getColorTexture() instanceof GlTexture color)
					|| !(main.getDepthTexture() instanceof GlTexture depth)) {
				skip("the main framebuffer is not GL-backed (colour " + className(main.getColorTexture()) + ", depth " + className(main.getDepthTexture()) + ")");
				return;
			}

			int width = main.width, height = main.height;
			int colorId = ((IGlTextureAccessor) color).lectern$getGlId();
			int depthId = ((IGlTextureAccessor) depth).lectern$getGlId();

			// A failed build is remembered, so every later frame skips here without retrying.
			if (!ensureFlipPass()) {
				skip("the depth conversion shader failed to build");
				return;
			}
			// Both must exist before flipDepth and the blit below bind them.
			ensureTargetFbo(colorId, width, height);
			ensureBackgroundFbo(width, height);

			// Everything below covers the whole render target.
			GL33C.glViewport(0, 0, width, height);

			// Effekseer is built for conventional depth; Minecraft stores it
			// reverse. Rewrite the buffer so the two agree.
			flipDepth(depthId);

			// Copy the scene's colour and the converted depth into the
			// background framebuffer, which Effekseer samples while drawing.
			GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, targetFbo);
			GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, backgroundFbo);
			// Both depth attachments are DEPTH_COMPONENT32F at the same size; a depth blit needs
			// matching formats and GL_NEAREST.
			GL33C.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
					GL33C.GL_COLOR_BUFFER_BIT | GL33C.GL_DEPTH_BUFFER_BIT, GL33C.GL_NEAREST);

			// Effekseer draws into the target with depth writes on.
			GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, targetFbo);
			GL33C.glDepthMask(true);
			GL33C.glDepthFunc(GL33C.GL_LEQUAL);

			manager.startUpdate();
			manager.setViewport(width, height);
			manager.setCameraMatrix(CAMERA_MATRIX);
			manager.setProjectionMatrix(PROJECTION_MATRIX);
			manager.setCameraParameter(front.x, front.y, front.z, (float) camPos.x, (float) camPos.y, (float) camPos.z);
			manager.getImpl().SetBackground(backgroundColorTex, false);
			manager.getImpl().SetDepth(backgroundDepthTex, false);
			manager.getImpl().SetLayerParameter(1, (float) camPos.x, (float) camPos.y, (float) camPos.z, 0);

			for (Identifier id : EffekRegistry.ids()) {
				var def = EffekRegistry.get(id);
				// Glides are advanced before manager.update, so this frame's positions are used.
				if (def != null) def.emitters().forEach(e -> { e.updateGlide(); e.internalUpdateProgress(delta); });
				if (def != null) def.emitters().forEach(e -> e.cull(camPos.x, camPos.y, camPos.z, PLANES, sightLimit, def.bounds()));
			}

			manager.update(delta);
			manager.draw();
			manager.endUpdate();

			// Log the first frame drawn, once.
			if (framesDrawn++ == 0)
				Lectern.LOGGER.info("[Lectern] Effekseer drew its first frame ({}x{}, colour {}, depth {})", width, height, colorId, depthId);

			// Cleanup runs only after endUpdate, once the manager has finished with this frame.
			for (Identifier id : EffekRegistry.ids()) {
				var def = EffekRegistry.get(id);
				if (def != null) def.tryCleanup();
			}
		});
	}

	// --- plumbing -------------------------------------------------------------

	private static float computeDeltaTime() {
		if (mc.level == null) return 0;
		long tick = mc.level.getGameTime();
		float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		float delta;
		// A jump of over 100 ticks (5 seconds) counts as zero. Otherwise, tick 1000 at partial 0.8
		// to tick 1001 at partial 0.3 gives (1 - 0.5) / 20 = 0.025 s. Backward steps are clamped
		// to 0 by the max below.
		if (Math.abs(tick - lastTick) > 100) // too large a jump in world time to animate across
			delta = 0;
		else
			delta = (tick - lastTick + (partial - lastPartial)) / 20f;
		lastTick = tick;
		lastPartial = partial;
		return Math.max(0, delta);
	}

	/**
	 * Copy {@code projection} and remap its depth row to the conventional
	 * OpenGL range, depending on whether the device uses a zero-to-one depth range.
	 */
	private static Matrix4f toConventionalDepth(Matrix4f projection) {
		// The shared CONVENTIONAL matrix is returned, so the caller must copy it out before the
		// next call.
		CONVENTIONAL.set(projection);
		if (RenderSystem.getDevice().getDeviceInfo().isZZeroToOne()) {
			// Clip z becomes w minus z, so a depth of d over w turns into 1 - d: 0.9 becomes 0.1.
			CONVENTIONAL.m02(projection.m03() - projection.m02())
					.m12(projection.m13() - projection.m12())
					.m22(projection.m23() - projection.m22())
					.m32(projection.m33() - projection.m32());
		} else {
			// Clip z is negated, so depth d turns into -d.
			CONVENTIONAL.m02(-projection.m02())
					.m12(-projection.m12())
					.m22(-projection.m22())
					.m32(-projection.m32());
		}
		return CONVENTIONAL;
	}

	/**
	 * Vertex ids 0, 1 and 2 give p = (0,0), (2,0), (0,2), placed at (-1,-1), (3,-1) and (-1,3): a
	 * single triangle that covers the whole screen without a vertex buffer.
	 */
	private static final String FLIP_VERTEX = """
			#version 330 core
			void main() {
			    vec2 p = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
			    gl_Position = vec4(p * 2.0 - 1.0, 0.0, 1.0);
			}
			""";

	/**
	 * Writes the complement of the scene depth into {@code gl_FragDepth},
	 * drawn as a single full-screen triangle.
	 */
	private static final String FLIP_FRAGMENT = """
			#version 330 core
			uniform sampler2D sceneDepth;
			void main() {
			    gl_FragDepth = 1.0 - texelFetch(sceneDepth, ivec2(gl_FragCoord.xy), 0).r;
			}
			""";

	/**
	 * flipProgram is 0 until built, positive once ready, and -1 after a link failure.
	 */
	private static int flipProgram, flipVao, flipSampler;

	private static boolean ensureFlipPass() {
		if (flipProgram > 0) return true;
		if (flipProgram < 0) return false;

		int vertex = compile(GL33C.GL_VERTEX_SHADER, FLIP_VERTEX);
		int fragment = compile(GL33C.GL_FRAGMENT_SHADER, FLIP_FRAGMENT);
		int program = GL33C.glCreateProgram();
		GL33C.glAttachShader(program, vertex);
		GL33C.glAttachShader(program, fragment);
		GL33C.glLinkProgram(program);
		GL33C.glDeleteShader(vertex);
		GL33C.glDeleteShader(fragment);
		if (GL33C.glGetProgrami(program, GL33C.GL_LINK_STATUS) == GL33C.GL_FALSE) {
			Lectern.LOGGER.error("[Lectern] Effekseer depth shader failed: {}", GL33C.glGetProgramInfoLog(program));
			GL33C.glDeleteProgram(program);
			flipProgram = -1;
			return false;
		}
		// glUniform acts on the current program; unit 0 matches the GL_TEXTURE0 bind in flipDepth.
		GL33C.glUseProgram(program);
		GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "sceneDepth"), 0);
		flipProgram = program;

		flipVao = GL33C.glGenVertexArrays();
		flipSampler = GL33C.glGenSamplers();
		// Without compare mode, a depth texture read through sampler2D returns the stored depth
		// rather than a comparison result.
		GL33C.glSamplerParameteri(flipSampler, GL33C.GL_TEXTURE_COMPARE_MODE, GL33C.GL_NONE);
		GL33C.glSamplerParameteri(flipSampler, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
		GL33C.glSamplerParameteri(flipSampler, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
		return true;
	}

	private static int compile(int type, String source) {
		int shader = GL33C.glCreateShader(type);
		GL33C.glShaderSource(shader, source);
		GL33C.glCompileShader(shader);
		// The shader is returned even on failure; the error then shows as a link failure.
		if (GL33C.glGetShaderi(shader, GL33C.GL_COMPILE_STATUS) == GL33C.GL_FALSE)
			Lectern.LOGGER.error("[Lectern] Effekseer depth shader did not compile: {}", GL33C.glGetShaderInfoLog(shader));
		return shader;
	}

	/**
	 * The framebuffer Effekseer is drawn into: Minecraft's colour texture, with a
	 * depth texture of our own that holds the converted scene depth.
	 *
	 * <p>It is rebuilt when the colour texture changes, and the depth texture is
	 * reallocated when the size changes.
	 */
	private static void ensureTargetFbo(int colorId, int width, int height) {
		boolean resized = width != targetWidth || height != targetHeight;
		if (targetFbo != 0 && colorId == targetColorId && !resized)
			return;

		if (targetFbo == 0) {
			targetFbo = GL33C.glGenFramebuffers();
			targetDepthTex = GL33C.glGenTextures();
		}

		if (resized) {
			GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, targetDepthTex);
			GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
			GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
			GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_DEPTH_COMPONENT32F, width, height, 0, GL33C.GL_DEPTH_COMPONENT, GL33C.GL_FLOAT, (ByteBuffer) null);
		}

		GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, targetFbo);
		// The colour texture is attached again on each rebuild, because Minecraft may replace it.
		GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_TEXTURE_2D, colorId, 0);
		GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_ATTACHMENT, GL33C.GL_TEXTURE_2D, targetDepthTex, 0);

		targetColorId = colorId;
		targetWidth = width;
		targetHeight = height;
	}

	/**
	 * Write the complement of {@code sceneDepthId} into the target framebuffer's
	 * depth attachment.
	 */
	private static void flipDepth(int sceneDepthId) {
		// The program reads Minecraft's depth texture and writes targetDepthTex, two separate
		// textures, so the pass does not sample what it writes.
		GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, targetFbo);
		GL33C.glUseProgram(flipProgram);
		GL33C.glBindVertexArray(flipVao);

		GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
		GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, sceneDepthId);
		GL33C.glBindSampler(0, flipSampler);

		// The write lands in the depth buffer of an otherwise untouched
		// target.
		GL33C.glColorMask(false, false, false, false);
		GL33C.glDisable(GL33C.GL_BLEND);
		GL33C.glDisable(GL33C.GL_CULL_FACE);
		GL33C.glDisable(GL33C.GL_SCISSOR_TEST);

		// Always pass, so every pixel's depth is rewritten.
		GL33C.glEnable(GL33C.GL_DEPTH_TEST);
		GL33C.glDepthFunc(GL33C.GL_ALWAYS);
		GL33C.glDepthMask(true);

		GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);

		// Colour writes are turned back on for Effekseer's draw; depth test stays enabled.
		GL33C.glColorMask(true, true, true, true);
		// A sampler bound to unit 0 would override the texture parameters used in Effekseer's
		// reads.
		GL33C.glBindSampler(0, 0);
	}

	/**
	 * The colour and depth copies of the scene Effekseer samples as its
	 * background and depth.
	 *
	 * <p>Sized to match {@code targetFbo} so one set of viewport coordinates covers
	 * both; the depth copy is sampled unfiltered.
	 */
	private static void ensureBackgroundFbo(int width, int height) {
		if (backgroundFbo != 0 && width == backgroundWidth && height == backgroundHeight)
			return;

		if (backgroundFbo == 0) {
			backgroundFbo = GL33C.glGenFramebuffers();
			backgroundColorTex = GL33C.glGenTextures();
			backgroundDepthTex = GL33C.glGenTextures();
		}

		GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, backgroundColorTex);
		// The background colour is filtered linearly, while the depth copy below is read
		// unfiltered.
		GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR);
		GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR);
		GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
		GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
		GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, width, height, 0, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, (ByteBuffer) null);

		GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, backgroundDepthTex);
		GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
		GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
		GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
		GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
		GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_DEPTH_COMPONENT32F, width, height, 0, GL33C.GL_DEPTH_COMPONENT, GL33C.GL_FLOAT, (ByteBuffer) null);

		GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, backgroundFbo);
		GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_TEXTURE_2D, backgroundColorTex, 0);
		GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_ATTACHMENT, GL33C.GL_TEXTURE_2D, backgroundDepthTex, 0);

		backgroundWidth = width;
		backgroundHeight = height;
	}

	/** Only the side planes (JOML's -X, +X, -Y, +Y): the depth row is left out, so reverse depth does not matter. */
	private static void sidePlanes(Matrix4f projection, Quaternionf rotation) {
		Matrix4f viewProjection = new Matrix4f(projection).rotate(rotation.conjugate(new Quaternionf()));
		Vector4f plane = new Vector4f();
		for (int i = 0; i < 4; i++) {
			viewProjection.frustumPlane(i, plane);
			PLANES[i * 4] = plane.x; PLANES[i * 4 + 1] = plane.y; PLANES[i * 4 + 2] = plane.z; PLANES[i * 4 + 3] = plane.w;
		}
	}

	/**
	 * Swaps across the diagonal in place; the diagonal is left as it is.
	 */
	private static void transpose(float[] m) {
		for (int row = 0; row < 4; row++) {
			for (int col = row + 1; col < 4; col++) {
				float t = m[row * 4 + col];
				m[row * 4 + col] = m[col * 4 + row];
				m[col * 4 + row] = t;
			}
		}
	}
}
