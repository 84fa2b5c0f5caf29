package gg.melravel.lectern.utils.evilaccessors;

import java.util.Set;

import net.minecraft.client.KeyMapping;

/** Adds and removes key mappings of the game options at run time; {@code OptionsMixin} implements it. */
public interface GameOptionsEvilAccessor {
    void lectern$addKey(KeyMapping keyMapping);

    void lectern$removeKeys(Set<KeyMapping> keyMappings);
}
