// Stand-in for Minecraft's depth compare operations (not served by any registry).
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp {
    ALWAYS_PASS,
    GREATER_THAN_OR_EQUAL
}
