/*
 * Posts a PostRenderHudEvent at the end of the HUD's render call, passing on the same graphics
 * context so listener drawing lands above the HUD.
 */
package gg.melravel.lectern.mixin;

import gg.melravel.lectern.Lectern;
import gg.melravel.lectern.events.impl.PostRenderHudEvent;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Posts PostRenderHudEvent after the HUD is drawn. */
@Mixin(Hud.class)
public class HudRenderMixin {

    /**
     * TAIL runs after all HUD drawing in this method; the delta tracker is not forwarded to
     * listeners.
     */
    @Inject(method = "render(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/client/DeltaTracker;)V", at = @At("TAIL"))
    private void lectern$postHud(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        // A new event is built on every HUD render.
        Lectern.getEventBus().post(new PostRenderHudEvent(graphics));
    }
}
