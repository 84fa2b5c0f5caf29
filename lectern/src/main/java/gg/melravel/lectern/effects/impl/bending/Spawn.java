package gg.melravel.lectern.effects.impl.bending;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.util.RandomSource;

/**
 * The particle-spawn facade handed to preset callbacks. It funnels every particle and ribbon
 * through the current budget, density, and boost, so a preset describes <em>what</em> to draw and
 * never has to count or scale particles itself.
 */
public final class Spawn {

    private final Minecraft mc = Minecraft.getInstance();
    public final RandomSource random;
    private final WindRibbons ribbons;

    private ClientLevel level;
    // Multiplier on requested particle counts.
    private float density = 1f;
    // Growth applied to spawned particles and ribbon widths.
    private float boost = 1f;
    private int budget;

    Spawn(RandomSource random, WindRibbons ribbons) {
        this.random = random;
        this.ribbons = ribbons;
    }

    /**
     * Each call resets the budget, so left() and n() count only from the latest begin.
     */
    void begin(ClientLevel level, float density, float boost, int budget) {
        this.level = level;
        this.density = density;
        this.boost = boost;
        this.budget = budget;
    }

    /** Particles left in the current budget. */
    int left() {
        return budget;
    }

    /**
     * Count for a batch of around {@code full} particles: density-scaled, with the fractional part
     * rounded up at random, capped by and taken from the budget.
     */
    public int n(float full) {
        float want = full * density;
        int k = (int) want;
        // want - k is the fractional part, so the average count equals want. With full 1.5 at
        // density 1, the result is 1 or 2 with even odds.
        if (random.nextFloat() < want - k) {
            k++;
        }
        // Earlier batches drain the budget first. Once it reaches zero, every later call returns 0
        // and those batches draw nothing.
        k = Math.min(k, budget);
        budget -= k;
        return k;
    }

    /** Creates a particle of {@code sprite} at the position. Returns it for chained configuration. */
    public BendingParticle p(BendSprite sprite, double x, double y, double z) {
        SpriteSet set = sprite.sprites();
        BendingParticle particle = new BendingParticle(level, x, y, z, set == null ? null : set.get(random));
        mc.particleEngine.add(particle);
        return particle.grow(boost);
    }

    /** Adds a wind ribbon following the given field. Returns it for chained configuration. */
    public WindRibbon ribbon(BendEmitter anchor, double x, double y, double z, WindField wind) {
        WindRibbon ribbon = ribbons.add(anchor, wind, x, y, z);
        ribbon.width *= boost;
        return ribbon;
    }

    /** Uniform in [0, 1). */
    public float r() {
        return random.nextFloat();
    }

    /** Uniform in [-1, 1). */
    public float s() {
        return random.nextFloat() * 2f - 1f;
    }

    public float range(float lo, float hi) {
        return lo + random.nextFloat() * (hi - lo);
    }

    public int range(int lo, int hi) {
        // Both ends are inclusive, so range(18, 26) gives 18 to 26. The max keeps the nextInt
        // bound positive, which returns lo when hi is below lo.
        return lo + random.nextInt(Math.max(1, hi - lo + 1));
    }
}
