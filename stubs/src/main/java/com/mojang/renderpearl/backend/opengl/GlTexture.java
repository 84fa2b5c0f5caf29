// Stand-in for Minecraft's OpenGL texture (not served by any registry): wraps a GL texture name.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.textures.GpuTexture;

public class GlTexture extends GpuTexture {
    private final int id;

    public GlTexture(String label, int id) {
        super(label);
        this.id = id;
    }
}
