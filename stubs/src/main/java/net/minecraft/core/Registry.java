// Stand-in for Minecraft's Registry (not served by any registry): ids to values, in registration order.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class Registry<T> {
    private final String name;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new LinkedHashMap<>();

    public Registry(String name) {
        this.name = name;
    }

    /**
     * A value registered under a second id is accepted here; Minecraft refuses duplicate values.
     */
    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        if (registry.byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate " + registry.name + " id " + id);
        }
        registry.byId.put(id, value);
        registry.byValue.put(value, id);
        return value;
    }

    public T getValue(Identifier id) {
        return byId.get(id);
    }


    public Identifier getKey(T value) {
        return byValue.get(value);
    }
}
