// Stand-in for Minecraft's DefaultVertexFormat (not served by any registry).
package com.mojang.blaze3d.vertex;

import java.util.List;

/**
 * Attributes are plain names here, not Minecraft's typed, sized elements.
 */
public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat("POSITION_COLOR", List.of("Position", "Color"));
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("POSITION_TEX_COLOR", List.of("Position", "UV0", "Color"));
    public static final VertexFormat PARTICLE = new VertexFormat("PARTICLE", List.of("Position", "UV0", "Color", "UV2"));

    private DefaultVertexFormat() {
    }
}
