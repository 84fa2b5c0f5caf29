// Stand-in for Minecraft's GpuTexture (not served by any registry).
package com.mojang.renderpearl.api.textures;

public abstract class GpuTexture {
    private final String label;

    protected GpuTexture(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
