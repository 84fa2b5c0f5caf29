// Stand-in for Minecraft's RenderSystem (not served by any registry): holds the GPU device.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.device.GpuDevice;

public final class RenderSystem {
    private static GpuDevice device;

    private RenderSystem() {
    }

    /** Creates the device once, describing the GL context current on the calling thread if any. */
    public static synchronized void initRenderer() {
        if (device == null) device = new GpuDevice();
    }

    public static synchronized GpuDevice getDevice() {
        if (device == null) throw new IllegalStateException("Can't getDevice() before it was initialized");
        return device;
    }
}
