// Stand-in for Minecraft's FogRenderer (not served by any registry): overworld atmospheric fog in
// clear weather, with its ends taken from the render distance; biome, weather and fluid fog are
// not modelled.
package net.minecraft.client.renderer.fog;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

public class FogRenderer {
    /** Clear-day overworld fog colour. */
    private static final float RED = 0.75F, GREEN = 0.85F, BLUE = 1.0F;

    public FogData setupFog(Camera camera, int renderDistanceChunks, DeltaTracker deltaTracker, float darkenWorldAmount, ClientLevel level) {
        float renderDistance = renderDistanceChunks * 16;
        FogData fog = new FogData();
        // The world darkening (boss fog) pulls the colour towards 70% of itself.
        float darken = 1.0F - 0.3F * Mth.clamp(darkenWorldAmount, 0.0F, 1.0F);
        fog.color.set(RED * darken, GREEN * darken, BLUE * darken, 1.0F);
        fog.environmentalStart = -160.0F;
        fog.environmentalEnd = 1024.0F;
        fog.renderDistanceStart = renderDistance - Mth.clamp(renderDistance / 10.0F, 4.0F, 64.0F);
        fog.renderDistanceEnd = renderDistance;
        fog.skyEnd = renderDistance;
        fog.cloudEnd = renderDistance;
        return fog;
    }
}
