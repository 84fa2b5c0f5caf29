// Stand-in for Minecraft's render pipeline depth/stencil state (not served by any registry).
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
}
