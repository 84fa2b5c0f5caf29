/*
 * Adds KeyBindingEvilAccessor to every KeyMapping, returning the key it is bound to now by reading
 * its private key field through a shadow.
 */
package gg.melravel.lectern.mixin;

import com.mojang.blaze3d.platform.InputConstants;

import gg.melravel.lectern.utils.evilaccessors.KeyBindingEvilAccessor;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(KeyMapping.class)
public class KeyMappingMixin implements KeyBindingEvilAccessor {
    @Shadow
    private InputConstants.Key key;

    @Override
    public InputConstants.Key lectern$getBoundKey() {
        return key;
    }
}
