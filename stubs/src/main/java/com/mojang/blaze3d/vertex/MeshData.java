// Stand-in for Minecraft's MeshData (not served by any registry): built vertices ready for a draw.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

public record MeshData(VertexFormat format, PrimitiveTopology mode, float[] positions, int[] colors, int vertexCount) {
}
