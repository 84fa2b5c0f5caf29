/*
 * Lets code add or remove key mappings by assigning keyMappings a resized copy; Mutable lifts the
 * final so reassignment is possible.
 */
package gg.melravel.lectern.mixin;

import gg.melravel.lectern.utils.evilaccessors.GameOptionsEvilAccessor;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;

/** The options' key mapping array is replaced by a longer or shorter copy, as the controls list reads it. */
@Mixin(Options.class)
public abstract class OptionsMixin implements GameOptionsEvilAccessor {
    @Shadow
    @Final
    @Mutable
    public KeyMapping[] keyMappings;

    @Override
    public void lectern$addKey(KeyMapping keyMapping) {
        // A mapping already present is skipped, so adding twice keeps one entry.
        if (Arrays.asList(keyMappings).contains(keyMapping)) return;
        // A 40-entry array becomes 41, and the new mapping fills index 40.
        keyMappings = Arrays.copyOf(keyMappings, keyMappings.length + 1);
        keyMappings[keyMappings.length - 1] = keyMapping;
    }

    @Override
    public void lectern$removeKeys(Set<KeyMapping> keyMappings) {
        // The parameter shadows the field; the kept mappings stay in order.
        this.keyMappings = Arrays.stream(this.keyMappings).filter(k -> !keyMappings.contains(k)).toArray(KeyMapping[]::new);
    }
}
