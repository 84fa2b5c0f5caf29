// Stand-in for Fabric Loader's FabricLoader (net.fabricmc:fabric-loader): the mods are the
// fabric.mod.json files on the class path; the game directory is the system property
// `lectern.gameDir` (default ./run).
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Mods are only the fabric.mod.json files the system class loader finds; unlike Fabric Loader,
 * there are no built-in minecraft, java or fabricloader mods.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<String, JsonObject> descriptors = new LinkedHashMap<>();

    private FabricLoader() {
        try {
            for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("fabric.mod.json"))) {
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                    String id = json.get("id").getAsString();
                    String version = json.get("version").getAsString();
                    String name = json.has("name") ? json.get("name").getAsString() : id;
                    Version v = () -> version;
                    ModMetadata metadata = new ModMetadata() {
                        @Override public String getName() { return name; }
                        @Override public Version getVersion() { return v; }
                    };
                    mods.putIfAbsent(id, () -> metadata);
                    descriptors.putIfAbsent(id, json);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Reading fabric.mod.json files failed", e);
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Path getGameDir() {
        Path dir = Path.of(System.getProperty("lectern.gameDir", "run")).toAbsolutePath().normalize();
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Instances of every class each mod lists under {@code entrypoints.<key>}, in mod order. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (JsonObject json : descriptors.values()) {
            JsonObject entrypoints = json.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) continue;
            for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
                // A value is taken as a plain class name with a no-argument constructor; Fabric's
                // Class::member form and language adapters are not handled here.
                String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                try {
                    out.add(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Could not create entrypoint " + className, e);
                }
            }
        }
        return out;
    }
}
