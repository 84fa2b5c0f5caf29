// Stand-in for Minecraft's VertexFormat (not served by any registry): a named list of attributes.
package com.mojang.blaze3d.vertex;

import java.util.List;

public record VertexFormat(String name, List<String> elements) {
    @Override
    public String toString() {
        return name;
    }
}
