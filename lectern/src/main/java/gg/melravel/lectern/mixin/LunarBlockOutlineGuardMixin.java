/*
 * Before each frame is prepared, this clears a block-outline render state whose transforms are
 * missing, reaching both through reflection on the client's level renderer. Field lookup happens
 * once per session. If either field is absent or cannot be opened, the hook turns into a no-op
 * from then on and never retries.
 */
package gg.melravel.lectern.mixin;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lunar Client keeps a block-outline render state and its transforms on separate fields of the
 * level renderer. Before a frame is prepared, a render state without transforms is cleared so
 * the half-pair is not collected into the frame.
 */
@Mixin(FeatureRenderDispatcher.class)
public class LunarBlockOutlineGuardMixin {

    /**
     * Both fields stay null until a lookup succeeds. They are then assigned together, so either
     * both are set or neither is.
     */
    @Unique
    private static Field lectern$outlineState;
    @Unique
    private static Field lectern$outlineTransforms;
    @Unique
    private static boolean lectern$resolved;

    @Inject(method = "prepareFrame", at = @At("HEAD"))
    private void lectern$dropOutlineWithoutTransforms(SubmitNodeStorage submitNodeStorage,
            CallbackInfoReturnable<FeatureRenderDispatcher.PreparedFrame> cir) {
        LevelRenderer levelRenderer = Minecraft.getInstance().levelRenderer;
        // The level renderer is read from the client singleton rather than from the dispatcher.
        // Both fields are read and written on that instance.
        if (!lectern$resolve(levelRenderer)) return;

        try {
            if (lectern$outlineState.get(levelRenderer) != null && lectern$outlineTransforms.get(levelRenderer) == null) {
                // Only the state is cleared. A pair with both parts present, or with only
                // transforms set, passes through unchanged. An IllegalAccessException below leaves
                // the state as it was.
                lectern$outlineState.set(levelRenderer, null);
            }
        } catch (IllegalAccessException ignored) {
        }
    }

    @Unique
    private static boolean lectern$resolve(LevelRenderer levelRenderer) {
        if (!lectern$resolved) {
            // The flag is set before the search, so a failed lookup is not repeated on later
            // frames.
            lectern$resolved = true;

            Field state = null;
            Field transforms = null;
            // Only fields declared on the runtime class itself are scanned, not those of its
            // superclasses. Matching is by name prefix, and if several fields share a prefix the
            // last one scanned wins.
            for (Field found : levelRenderer.getClass().getDeclaredFields()) {
                if (found.getName().startsWith("lunar$blockOutlineRenderState")) state = found;
                else if (found.getName().startsWith("lunar$blockOutlineTransforms")) transforms = found;
            }
            if (state == null || transforms == null) return false;

            // setAccessible may throw; the fields are then left untouched.
            try {
                state.setAccessible(true);
                transforms.setAccessible(true);
            } catch (RuntimeException fieldsStayClosed) {
                return false;
            }

            lectern$outlineState = state;
            lectern$outlineTransforms = transforms;
        }
        // This is true only after a successful lookup. Every later call skips the search and
        // returns the same answer.
        return lectern$outlineState != null;
    }
}
