// Stand-in for Effekseer's native runtime binding (Effekseer.swig.EffekseerBackendCore from
// EffekseerForMultiLanguages; not served by any registry): as the real OpenGL backend, it starts
// only on a thread with a current GL context; no native code is loaded.
package Effekseer.swig;

import com.mojang.renderpearl.api.device.GpuDevice;

public class EffekseerBackendCore {
    private static boolean initialized;

    public static boolean InitializeAsOpenGL() {
        initialized = GpuDevice.hasGlContext();
        return initialized;
    }

    static boolean isInitialized() {
        return initialized;
    }
}
