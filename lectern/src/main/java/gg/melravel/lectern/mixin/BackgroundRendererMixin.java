package gg.melravel.lectern.mixin;

import gg.melravel.lectern.client.effekseer.EffekRenderer;
import gg.melravel.lectern.effects.EffectManager;
import gg.melravel.lectern.effects.impl.FogColor;
import gg.melravel.lectern.effects.impl.horror.DenseFog;
import gg.melravel.lectern.effects.impl.horror.analog.TrueDarkness;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lower than the default Mixin priority of 1000, so this mixin is applied before mixins that keep
 * the default.
 */
@Mixin(value = FogRenderer.class, priority = 500)
public class BackgroundRendererMixin {

    /**
     * Runs at RETURN and edits the FogData instance that setupFog returns, so every change here
     * reaches the caller without replacing the return value.
     */
    @Inject(method = "setupFog(Lnet/minecraft/client/Camera;ILnet/minecraft/client/DeltaTracker;FLnet/minecraft/client/multiplayer/ClientLevel;)Lnet/minecraft/client/renderer/fog/FogData;", at = @At("RETURN"))
    private void modifyFogBeforeBufferWrite(
            Camera camera,
            int renderDistanceChunks,
            DeltaTracker deltaTracker,
            float darkenWorldAmount,
            ClientLevel level,
            CallbackInfoReturnable<FogData> cir) {
        FogData fogData = cir.getReturnValue();

        // Get fog color effect
        Vector4f fogColor = fogData.color;
        FogColor fogColorEffect = EffectManager.getEffect(FogColor.class);
        if (fogColorEffect.isActive()) {
            // The effect gives 0–255 channels and the fog color uses 0–1; for example, 128 becomes
            // about 0.502. The existing alpha is kept.
            fogColor.set(fogColorEffect.getRed() / 255.0f, fogColorEffect.getGreen() / 255.0f,
                    fogColorEffect.getBlue() / 255.0f, fogColor.w);
        }

        // True Darkness scales the fog color by the sky darkness while it dims the world.
        TrueDarkness trueDarkness = EffectManager.getEffect(TrueDarkness.class);
        if (trueDarkness != null && trueDarkness.isDimmingWorld()) {
            float dim = trueDarkness.getSkyDarkness();
            // This runs after the color override, so a custom fog color is darkened too. A dim of
            // 0.5 halves each channel and leaves alpha alone.
            fogColor.set(fogColor.x * dim, fogColor.y * dim, fogColor.z * dim, fogColor.w);
        }

        // Dense Fog: pull the fog in close. With the Fog Color effect active its hue is kept;
        // without it the fog goes black.
        DenseFog denseFog = EffectManager.getEffect(DenseFog.class);
        if (denseFog.isActive()) {
            if (fogColorEffect.isActive()) {
                // Only alpha changes here, so the RGB set by the Fog Color effect, darkened or
                // not, is kept.
                fogColor.w = denseFog.getAlpha();
            } else {
                fogColor.set(0f, 0f, 0f, denseFog.getAlpha());
            }

            // Environmental (world) fog
            fogData.environmentalStart = denseFog.getFogStart();
            fogData.environmentalEnd = denseFog.getFogEnd();

            // Render Distance fog
            fogData.renderDistanceStart = denseFog.getFogStart();
            fogData.renderDistanceEnd = denseFog.getFogEnd();

            // Clamp the sky and cloud layers to the same short range.
            fogData.skyEnd = denseFog.getFogEnd();
            fogData.cloudEnd = denseFog.getFogEnd();
        }

        // Limit Effekseer rendering to the visible fog distance.
        EffekRenderer.setSightLimit(Math.min(fogData.environmentalEnd, fogData.renderDistanceEnd));
    }
}
