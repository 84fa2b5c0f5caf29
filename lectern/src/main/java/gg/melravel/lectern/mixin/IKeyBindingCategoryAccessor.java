package gg.melravel.lectern.mixin;

import java.util.List;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The order in which the controls screen lists the key mapping categories. */
@Mixin(KeyMapping.Category.class)
public interface IKeyBindingCategoryAccessor {
    @Accessor("SORT_ORDER")
    static List<KeyMapping.Category> lectern$getCategories() {
        throw new AssertionError();
    }
}
