// Stand-in for Minecraft's RenderTarget (not served by any registry): a colour and a depth texture.
// With a GL context current on the creating thread they are real GL textures (RGBA8 and
// DEPTH_COMPONENT32F); without one they only carry ids handed out here.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.lwjgl.opengl.GL33C;

public class RenderTarget {
    private static final AtomicInteger PLAIN_IDS = new AtomicInteger(1);

    public final int width;
    public final int height;
    private final boolean glBacked;
    private final int colorId;
    private final int depthId;
    private final GpuTexture colorTexture;
    private final GpuTexture depthTexture;

    public RenderTarget(String label, int width, int height) {
        this.width = width;
        this.height = height;
        this.glBacked = GpuDevice.hasGlContext();
        this.colorId = texture(GL33C.GL_RGBA8, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE);
        this.depthId = texture(GL33C.GL_DEPTH_COMPONENT32F, GL33C.GL_DEPTH_COMPONENT, GL33C.GL_FLOAT);
        this.colorTexture = new GlTexture(label + " / Color", colorId);
        this.depthTexture = new GlTexture(label + " / Depth", depthId);
    }

    private int texture(int internalFormat, int format, int type) {
        if (!glBacked) return PLAIN_IDS.getAndIncrement();
        int id = GL33C.glGenTextures();
        int previous = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, id);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, (ByteBuffer) null);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, previous);
        return id;
    }

    /** Deletes the GL textures, if they are GL textures. */
    public void destroyBuffers() {
        if (glBacked && GpuDevice.hasGlContext()) {
            GL33C.glDeleteTextures(colorId);
            GL33C.glDeleteTextures(depthId);
        }
    }

    /** Whether the textures are real GL textures. */
    public boolean isGlBacked() {
        return glBacked;
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTexture getDepthTexture() {
        return depthTexture;
    }
}
