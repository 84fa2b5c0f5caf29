package gg.melravel.lectern.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import gg.melravel.lectern.Lectern;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * A String-keyed map kept as JSON in {@code <game dir>/lectern/<fileName>}. It is read once when
 * created and written after every change, so what is put survives a restart of the client.
 */
public class PersistentCache<T> {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path file;
    private final TypeToken<Map<String, T>> type;
    private final Map<String, T> entries = new HashMap<>();

    public PersistentCache(String fileName, TypeToken<Map<String, T>> type) {
        this.file = FabricLoader.getInstance().getGameDir().resolve("lectern").resolve(fileName);
        this.type = type;
        load();
    }

    private void load() {
        if (!Files.isRegularFile(file)) return;
        try (Reader reader = Files.newBufferedReader(file)) {
            Map<String, T> stored = GSON.fromJson(reader, type.getType());
            if (stored != null) entries.putAll(stored);
        } catch (IOException | RuntimeException e) {
            // A broken file is left as it is until the next write replaces it.
            Lectern.LOGGER.warn("Could not read {}", file, e);
        }
    }

    public boolean containsKey(String key) {
        return entries.containsKey(key);
    }

    public T get(String key) {
        return entries.get(key);
    }

    public void put(String key, T value) {
        entries.put(key, value);
        save();
    }

    public void remove(String key) {
        if (entries.remove(key) != null) save();
    }

    public void clear() {
        entries.clear();
        save();
    }

    public void save() {
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                GSON.toJson(entries, type.getType(), writer);
            }
        } catch (IOException e) {
            Lectern.LOGGER.warn("Could not write {}", file, e);
        }
    }
}
