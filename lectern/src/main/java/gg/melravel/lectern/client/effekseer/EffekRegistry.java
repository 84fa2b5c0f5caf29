/*
 * Finds every .efkefc file under assets/<namespace>/effeks/ on each classpath root, whether that
 * root is a jar or a directory, and loads each one into Effekseer. The loaded effects are kept in
 * a concurrent map keyed by identifier, which ids and get read. EffekSystem calls load once its
 * manager has started, and the reloading flag is true while load runs. A file that cannot be read,
 * parsed or loaded is logged and skipped, so get returns null for its id.
 */
package gg.melravel.lectern.client.effekseer;

import Effekseer.swig.EffekseerEffectCore;

import gg.melravel.lectern.Lectern;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * The Effekseer effect files on the classpath, {@code assets/<namespace>/effeks/<name>.efkefc},
 * each loaded once as {@code <namespace>:<name>}.
 */
public final class EffekRegistry {
    /**
     * Used both to filter the file names and to strip the ending off the name that becomes the id
     * path.
     */
    private static final String SUFFIX = ".efkefc";

    /**
     * A concurrent map, so get and ids can be called while load is still filling it.
     */
    private static final Map<Identifier, EffekDefinition> DEFINITIONS = new ConcurrentHashMap<>();
    /**
     * Volatile, so a reader on another thread sees the latest value of the flag.
     */
    private static volatile boolean reloading;

    private EffekRegistry() {}

    public static Set<Identifier> ids() {
        // A read-only view of the live key set, so it also reflects effects added by a later load.
        return Collections.unmodifiableSet(DEFINITIONS.keySet());
    }

    public static @Nullable EffekDefinition get(Identifier id) {
        return DEFINITIONS.get(id);
    }

    public static boolean isReloading() {
        return reloading;
    }

    /** Finds and loads every effect file. */
    static void load() {
        // Set before the scan and cleared in the finally block, so the flag is reset even when
        // load throws.
        reloading = true;
        try {
            ClassLoader loader = EffekRegistry.class.getClassLoader();
            for (String path : findFiles(loader)) {
                // assets/<namespace>/effeks/<name>.efkefc
                String[] parts = path.split("/", 4);
                // isEffectFile has already ensured exactly four segments; for example,
                // "assets/lectern/effeks/disaster_tornado.efkefc" gives parts[1] "lectern" and
                // parts[3] "disaster_tornado.efkefc", which makes lectern:disaster_tornado.
                Identifier id = Identifier.tryParse(parts[1] + ":" + parts[3].substring(0, parts[3].length() - SUFFIX.length()));
                // tryParse returns null for characters an identifier does not allow, such as upper
                // case letters.
                if (id == null) {
                    Lectern.LOGGER.warn("[Lectern] Effekseer skips {}: not a valid effect id", path);
                    continue;
                }
                try (InputStream in = loader.getResourceAsStream(path)) {
                    byte[] data = in.readAllBytes();
                    EffekseerEffectCore effect = new EffekseerEffectCore();
                    // Only a successful Load is stored; on failure the id stays absent, so a PLAY
                    // naming it is ignored.
                    if (effect.Load(data, data.length, 1f)) DEFINITIONS.put(id, new EffekDefinition(id, effect));
                    else Lectern.LOGGER.warn("[Lectern] Effekseer could not load {}", path);
                } catch (IOException e) {
                    Lectern.LOGGER.warn("[Lectern] Effekseer could not read {}", path, e);
                }
            }
            Lectern.LOGGER.info("[Lectern] Effekseer effects: {}", DEFINITIONS.keySet());
        } finally {
            reloading = false;
        }
    }

    /** Resource paths of the effect files, from class directories and jars alike. */
    private static Set<String> findFiles(ClassLoader loader) {
        // A TreeSet merges the same path found on several roots and sorts the paths, so files load
        // in alphabetical order of path.
        Set<String> found = new TreeSet<>();
        try {
            // Yields each classpath root that has an assets directory; several mods or folders can
            // each contribute one.
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("jar".equals(root.getProtocol())) {
                    // The listing covers every entry in the jar, and isEffectFile filters out all
                    // that are not effect files.
                    JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                        String name = e.nextElement().getName();
                        if (isEffectFile(name)) found.add(name);
                    }
                } else if ("file".equals(root.getProtocol())) {
                    // The URL points at the assets directory itself; its parent is the root, so
                    // relativized paths start with "assets/", and Windows backslashes become
                    // slashes.
                    Path base = Path.of(root.toURI()).getParent();
                    try (Stream<Path> files = Files.walk(base.resolve("assets"))) {
                        files.map(p -> base.relativize(p).toString().replace('\\', '/'))
                                .filter(EffekRegistry::isEffectFile).forEach(found::add);
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            // A listing failure keeps the paths found before it, so those files still load.
            Lectern.LOGGER.warn("[Lectern] Effekseer could not list the effect files", e);
        }
        return found;
    }

    private static boolean isEffectFile(String path) {
        String[] parts = path.split("/");
        // Exactly four segments, so effect files nested in subfolders under effeks are not found.
        return parts.length == 4 && parts[0].equals("assets") && parts[2].equals("effeks") && parts[3].endsWith(SUFFIX);
    }
}
