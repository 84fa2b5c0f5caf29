// Stand-in for Minecraft's render pipeline blend modes (not served by any registry).
package com.mojang.renderpearl.api.pipeline;

public enum BlendFunction {
    TRANSLUCENT,
    /** Additive: source colour added onto what is there. */
    OVERLAY
}
