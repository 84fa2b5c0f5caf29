// Stand-in for Minecraft's primitive topologies (not served by any registry).
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    TRIANGLES(3),
    QUADS(4),
    DEBUG_LINES(2);

    /** Vertices per primitive. */
    public final int vertices;

    PrimitiveTopology(int vertices) {
        this.vertices = vertices;
    }
}
