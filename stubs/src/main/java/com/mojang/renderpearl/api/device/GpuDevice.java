// Stand-in for Minecraft's GpuDevice (not served by any registry): describes the GL context that
// is current when it is created, or the stand-in renderer when there is none.
package com.mojang.renderpearl.api.device;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;

public final class GpuDevice {
    private final DeviceInfo info;

    public GpuDevice() {
        // Minecraft renders with reversed depth in a zero-to-one clip range.
        this.info = hasGlContext()
                ? new DeviceInfo(GL33C.glGetString(GL33C.GL_RENDERER), GL33C.glGetString(GL33C.GL_VENDOR), "OpenGL",
                        GL33C.glGetString(GL33C.GL_VERSION), true)
                : new DeviceInfo("Stand-in renderer", "none", "Stand-in", "no GL context", true);
    }

    public DeviceInfo getDeviceInfo() {
        return info;
    }

    /** Whether this thread has a current GL context with capabilities created. */
    public static boolean hasGlContext() {
        try {
            GL.getCapabilities();
            return true;
        } catch (Throwable none) {
            return false;
        }
    }
}
