// Stand-in for Minecraft's render pipeline colour target state (not served by any registry).
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState(BlendFunction blendFunction) {
}
