/*
 * Saves and restores the OpenGL state that an outside draw may change. capture reads bindings,
 * per-unit textures and samplers, blend, masks, depth, cull, scissor, viewport and unpack settings
 * into fields, and restore writes the same fields back. guarded joins them: it captures, clears
 * three unpack settings, runs the work, and restores in a finally block, so the state returns even
 * when the work throws.
 */
package gg.melravel.lectern.client.effekseer;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;

/**
 * A snapshot of the OpenGL state Effekseer may touch while drawing: program,
 * vertex array, buffers, the first eight texture units, blend, depth, cull,
 * scissor, viewport and pixel-store. Captured before drawing and put back
 * afterwards, so the game's own state is left as it was.
 */
public final class EffekGlState {
	/**
	 * Only units 0 to 7 are covered; bindings on higher units are neither saved nor restored.
	 */
	private static final int TEX_UNITS = 8;

	/**
	 * activeTexture holds the enum value (GL_TEXTURE0 + n), not a unit index, so it goes straight
	 * back into glActiveTexture.
	 */
	private int program, vao, arrayBuffer, elementBuffer, readFbo, drawFbo, activeTexture;
	private final int[] textures2D = new int[TEX_UNITS];
	private final int[] samplers = new int[TEX_UNITS];
	private boolean blend;
	private int blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha, blendEqRgb, blendEqAlpha;
	private final boolean[] colorMask = new boolean[4];
	private boolean depthTest, depthMask;
	private int depthFunc;
	private boolean cullFace;
	private int cullFaceMode;
	private boolean scissor;
	private final int[] viewport = new int[4];
	private int unpackAlignment, unpackRowLength, unpackSkipRows, unpackSkipPixels;

	public void capture() {
		this.program = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM);
		this.vao = GL33C.glGetInteger(GL33C.GL_VERTEX_ARRAY_BINDING);
		this.arrayBuffer = GL33C.glGetInteger(GL33C.GL_ARRAY_BUFFER_BINDING);
		this.elementBuffer = GL33C.glGetInteger(GL33C.GL_ELEMENT_ARRAY_BUFFER_BINDING);
		this.readFbo = GL33C.glGetInteger(GL33C.GL_READ_FRAMEBUFFER_BINDING);
		this.drawFbo = GL33C.glGetInteger(GL33C.GL_DRAW_FRAMEBUFFER_BINDING);
		this.activeTexture = GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE);

		// A unit's bindings can only be queried while it is active, so the loop switches units;
		// resetting the active unit afterwards keeps capture from changing the state it reads.
		for (int unit = 0; unit < TEX_UNITS; unit++) {
			GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + unit);
			this.textures2D[unit] = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
			this.samplers[unit] = GL33C.glGetInteger(GL33C.GL_SAMPLER_BINDING);
		}
		GL33C.glActiveTexture(this.activeTexture);

		this.blend = GL33C.glIsEnabled(GL33C.GL_BLEND);
		this.blendSrcRgb = GL33C.glGetInteger(GL33C.GL_BLEND_SRC_RGB);
		this.blendDstRgb = GL33C.glGetInteger(GL33C.GL_BLEND_DST_RGB);
		this.blendSrcAlpha = GL33C.glGetInteger(GL33C.GL_BLEND_SRC_ALPHA);
		this.blendDstAlpha = GL33C.glGetInteger(GL33C.GL_BLEND_DST_ALPHA);
		this.blendEqRgb = GL33C.glGetInteger(GL33C.GL_BLEND_EQUATION_RGB);
		this.blendEqAlpha = GL33C.glGetInteger(GL33C.GL_BLEND_EQUATION_ALPHA);

		// glGetBooleanv fills four bytes in R, G, B, A order, and any non-zero byte counts as
		// true; the stack buffer is freed when the try block closes.
		try (MemoryStack stack = MemoryStack.stackPush()) {
			ByteBuffer mask = stack.malloc(4);
			GL33C.glGetBooleanv(GL33C.GL_COLOR_WRITEMASK, mask);
			for (int i = 0; i < 4; i++) this.colorMask[i] = mask.get(i) != 0;
		}

		this.depthTest = GL33C.glIsEnabled(GL33C.GL_DEPTH_TEST);
		this.depthMask = GL33C.glGetBoolean(GL33C.GL_DEPTH_WRITEMASK);
		this.depthFunc = GL33C.glGetInteger(GL33C.GL_DEPTH_FUNC);
		this.cullFace = GL33C.glIsEnabled(GL33C.GL_CULL_FACE);
		this.cullFaceMode = GL33C.glGetInteger(GL33C.GL_CULL_FACE_MODE);
		this.scissor = GL33C.glIsEnabled(GL33C.GL_SCISSOR_TEST);
		// The four values are x, y, width and height, in the order glViewport takes them in
		// restore.
		GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, this.viewport);

		this.unpackAlignment = GL33C.glGetInteger(GL33C.GL_UNPACK_ALIGNMENT);
		this.unpackRowLength = GL33C.glGetInteger(GL33C.GL_UNPACK_ROW_LENGTH);
		this.unpackSkipRows = GL33C.glGetInteger(GL33C.GL_UNPACK_SKIP_ROWS);
		this.unpackSkipPixels = GL33C.glGetInteger(GL33C.GL_UNPACK_SKIP_PIXELS);
	}

	public void restore() {
		// glBindSampler takes a plain unit index, while glActiveTexture needs the
		// GL_TEXTURE0-based enum.
		for (int unit = 0; unit < TEX_UNITS; unit++) {
			GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + unit);
			GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, this.textures2D[unit]);
			GL33C.glBindSampler(unit, this.samplers[unit]);
		}
		// This must come after the loop, or the active unit would be left at unit 7.
		GL33C.glActiveTexture(this.activeTexture);

		GL33C.glUseProgram(this.program);
		// The VAO is bound before the element buffer because the element-array binding belongs to
		// the bound VAO; in the other order the saved element buffer would attach to whichever VAO
		// was bound before.
		GL33C.glBindVertexArray(this.vao);
		GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, this.arrayBuffer);
		GL33C.glBindBuffer(GL33C.GL_ELEMENT_ARRAY_BUFFER, this.elementBuffer);
		GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, this.readFbo);
		GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, this.drawFbo);

		setEnabled(GL33C.GL_BLEND, this.blend);
		// RGB and alpha factors are restored separately, so captured factors that differ come back
		// unchanged.
		GL33C.glBlendFuncSeparate(this.blendSrcRgb, this.blendDstRgb, this.blendSrcAlpha, this.blendDstAlpha);
		GL33C.glBlendEquationSeparate(this.blendEqRgb, this.blendEqAlpha);

		GL33C.glColorMask(this.colorMask[0], this.colorMask[1], this.colorMask[2], this.colorMask[3]);

		setEnabled(GL33C.GL_DEPTH_TEST, this.depthTest);
		GL33C.glDepthMask(this.depthMask);
		GL33C.glDepthFunc(this.depthFunc);

		setEnabled(GL33C.GL_CULL_FACE, this.cullFace);
		GL33C.glCullFace(this.cullFaceMode);

		setEnabled(GL33C.GL_SCISSOR_TEST, this.scissor);
		GL33C.glViewport(this.viewport[0], this.viewport[1], this.viewport[2], this.viewport[3]);

		GL33C.glPixelStorei(GL33C.GL_UNPACK_ALIGNMENT, this.unpackAlignment);
		GL33C.glPixelStorei(GL33C.GL_UNPACK_ROW_LENGTH, this.unpackRowLength);
		GL33C.glPixelStorei(GL33C.GL_UNPACK_SKIP_ROWS, this.unpackSkipRows);
		GL33C.glPixelStorei(GL33C.GL_UNPACK_SKIP_PIXELS, this.unpackSkipPixels);
	}

	/**
	 * Turns one saved flag back into glEnable or glDisable for a capability.
	 */
	private static void setEnabled(int cap, boolean enabled) {
		if (enabled) GL33C.glEnable(cap);
		else GL33C.glDisable(cap);
	}

	/**
	 * Run {@code work} and put everything back afterwards.
	 *
	 * <p>While {@code work} runs, the unpack row length and skips are cleared;
	 * the values found beforehand are restored afterwards.
	 */
	public static void guarded(Runnable work) {
		// Each call takes its own snapshot, so nested guarded calls each put back what they found.
		EffekGlState state = new EffekGlState();
		state.capture();
		try {
			// Texture uploads read tightly-packed rows from the start of the data.
			GL33C.glPixelStorei(GL33C.GL_UNPACK_ROW_LENGTH, 0);
			// Unpack alignment is not reset here, so the work runs with whatever alignment was
			// current.
			GL33C.glPixelStorei(GL33C.GL_UNPACK_SKIP_ROWS, 0);
			GL33C.glPixelStorei(GL33C.GL_UNPACK_SKIP_PIXELS, 0);
			work.run();
		} finally {
			// Runs even if the work throws, so the zeroed unpack values and any changes the work
			// made are replaced before the exception leaves.
			state.restore();
		}
	}
}
