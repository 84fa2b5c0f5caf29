package gg.melravel.lectern.mixin;

import gg.melravel.lectern.client.effekseer.EffekRenderer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the Effekseer emitters once the world is drawn, with this frame's camera and projection;
 * called on every frame, even with nothing to draw, so that the frame clock keeps up.
 */
@Mixin(GameRenderer.class)
public class EffekRenderMixin {

    @Inject(method = "renderLevel(Lnet/minecraft/client/DeltaTracker;)V", at = @At("TAIL"))
    private void lectern$renderEffekseer(DeltaTracker deltaTracker, CallbackInfo ci) {
        GameRenderer self = (GameRenderer) (Object) this;
        EffekRenderer.render(self.mainCamera(), self.getProjectionMatrix(), deltaTracker.getGameTimeDeltaPartialTick(true));
    }
}
