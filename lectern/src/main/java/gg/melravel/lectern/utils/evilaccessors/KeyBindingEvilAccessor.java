package gg.melravel.lectern.utils.evilaccessors;

import com.mojang.blaze3d.platform.InputConstants;

/** Implemented on KeyMapping by {@code KeyMappingMixin}: the key a mapping is bound to now. */
public interface KeyBindingEvilAccessor {
    InputConstants.Key lectern$getBoundKey();
}
