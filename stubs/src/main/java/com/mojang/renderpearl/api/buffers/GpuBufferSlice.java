// Stand-in for Minecraft's GpuBufferSlice (not served by any registry): the uniform values a slice
// holds are kept as plain floats.
package com.mojang.renderpearl.api.buffers;

import java.util.Arrays;

public record GpuBufferSlice(String label, float[] values) {
    @Override
    public String toString() {
        return label + Arrays.toString(values);
    }
}
