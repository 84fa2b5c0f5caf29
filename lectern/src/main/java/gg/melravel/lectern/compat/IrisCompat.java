package gg.melravel.lectern.compat;

import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Iris support without a dependency: whether the {@code iris} mod is loaded, and whether it
 * reports a shader pack in use through {@code net.irisshaders.iris.api.v0.IrisApi.getInstance()
 * .isShaderPackInUse()}, reached by reflection.
 */
public final class IrisCompat {
    private static Object api;
    private static Method isShaderPackInUse;
    private static boolean resolved;

    private IrisCompat() {}

    public static boolean installed() {
        return FabricLoader.getInstance().isModLoaded("iris");
    }

    public static boolean shaderPackInUse() {
        if (!installed() || !resolve()) return false;
        try {
            return (Boolean) isShaderPackInUse.invoke(api);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    private static synchronized boolean resolve() {
        if (!resolved) {
            // Looked up once; an API that cannot be reached counts as no pack from then on.
            resolved = true;
            try {
                Class<?> type = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                api = type.getMethod("getInstance").invoke(null);
                isShaderPackInUse = type.getMethod("isShaderPackInUse");
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                isShaderPackInUse = null;
            }
        }
        return isShaderPackInUse != null;
    }
}
