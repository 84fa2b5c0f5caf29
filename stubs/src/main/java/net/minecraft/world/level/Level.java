// Stand-in for Minecraft's Level (not served by any registry): random source, game/day time, rain
// and sky light.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public abstract class Level {
    public final RandomSource random = RandomSource.create();
    protected long gameTime;
    protected long dayTime;
    private float rainLevel;
    private float oRainLevel;

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }


    public float getRainLevel(float partialTick) {
        return Mth.lerp(partialTick, oRainLevel, rainLevel);
    }


    /** Sky light only: 15 at noon, 4 at midnight, less in rain (the stand-in world has no blocks). */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        double sun = Math.cos(Mth.frac(dayTime / 24000.0 - 0.25) * Math.PI * 2.0) * 2.0 + 0.5;
        float light = (float) Mth.clamp(sun, 0.0, 1.0) * (1.0F - getRainLevel(1.0F) * 0.3125F);
        return 4 + Math.round(light * 11.0F);
    }

    public void tick() {
        gameTime++;
        dayTime++;
        oRainLevel = rainLevel;
    }
}
