// Stand-in for Minecraft's BufferBuilder (not served by any registry): keeps positions and colours
// in memory; nothing is uploaded.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.util.Arrays;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat format;
    private final PrimitiveTopology mode;
    private float[] positions = new float[3 * 64];
    private int[] colors = new int[64];
    private int vertices;
    private boolean building = true;

    public BufferBuilder(PrimitiveTopology mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        ensureBuilding();
        if (vertices == colors.length) {
            positions = Arrays.copyOf(positions, positions.length * 2);
            colors = Arrays.copyOf(colors, colors.length * 2);
        }
        positions[vertices * 3] = x;
        positions[vertices * 3 + 1] = y;
        positions[vertices * 3 + 2] = z;
        colors[vertices] = 0xFFFFFFFF;
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        if (vertices == 0) throw new IllegalStateException("Not building a vertex");
        colors[vertices - 1] = (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF);
        return this;
    }

    /** The mesh built so far, or null when no vertex was added; the builder cannot be used after. */
    public MeshData build() {
        ensureBuilding();
        building = false;
        if (vertices == 0) return null;
        return new MeshData(format, mode, Arrays.copyOf(positions, vertices * 3), Arrays.copyOf(colors, vertices), vertices);
    }

    private void ensureBuilding() {
        if (!building) throw new IllegalStateException("Not building!");
    }
}
