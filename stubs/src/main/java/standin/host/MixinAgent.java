// Stand-in for the Mixin host that Fabric Loader provides in the game: a java agent that applies
// lectern.mixins.json (with MixinExtras) to classes as they load.
package standin.host;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent implements ClassFileTransformer {
    /** Classes the transformer never sees: the JDK, Mixin and its libraries, this host, test frameworks. */
    private static final String[] SKIPPED = {
            "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/objectweb/asm/", "org/spongepowered/",
            "com/llamalad7/mixinextras/", "com/google/", "standin/host/", "org/junit/", "org/opentest4j/",
            "org/apiguardian/", "org/apache/maven/", "org/lwjgl/", "io/netty/", "org/apache/logging/", "org/joml/"
    };

    private final IMixinTransformer transformer;

    private MixinAgent(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    public static void premain(String args, Instrumentation instrumentation) {
        // The order matters; see MIXIN-HOST.md.
        MixinBootstrap.init();
        Mixins.addConfiguration("lectern.mixins.json");
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        IMixinTransformer transformer = HostMixinService.factory.createTransformer();
        MixinExtrasBootstrap.init();
        HostMixinService.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
        instrumentation.addTransformer(new MixinAgent(transformer));
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (name == null || redefined != null) return null;
        for (String prefix : SKIPPED) {
            if (name.startsWith(prefix)) return null;
        }
        try {
            String dotted = name.replace('/', '.');
            byte[] out = transformer.transformClassBytes(dotted, dotted, bytes);
            return out == bytes ? null : out;
        } catch (Throwable t) {
            // The JVM would swallow this and load the class unmixed; a mod without its mixins must not run.
            System.err.println("[mixin-host] FATAL: applying mixins to " + name + " failed");
            t.printStackTrace();
            System.err.flush();
            Runtime.getRuntime().halt(70);
            return null;
        }
    }
}
