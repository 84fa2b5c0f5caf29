package gg.melravel.lectern.effects.impl.bending;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * One wind ribbon: a spine of points whose head is carried along by a {@link WindField}, measured relative to
 * its anchor emitter. Storage is fixed-capacity so ticking never allocates.
 */
public final class WindRibbon {

    static final int MAX_POINTS = 32;

    /** The emitter the flow is measured from, and the flow field itself. */
    final BendEmitter anchor;
    final WindField field;
    /** Spine positions, oldest first, newest (the head) last; one point is appended per tick. */
    final double[] xs = new double[MAX_POINTS];
    final double[] ys = new double[MAX_POINTS];
    final double[] zs = new double[MAX_POINTS];
    int count;

    int length = 14;
    float width = 0.25F;
    float alpha = 0.5F;
    int color = 0xFFFFFF;
    int life = 24;
    int age;
    float turbulence = 0.05F;
    float turbulenceScale = 0.7F;
    /** Light level share sampled at the head (0.35..1). */
    float brightness = 1.0F;

    private static final float MAX_PACE = 1.2F;

    private final Vector3f velocity = new Vector3f();

    WindRibbon(BendEmitter anchor, WindField field, double x, double y, double z) {
        this.anchor = anchor;
        this.field = field;
        // Two equal points give the head a predecessor for the render lerp. After the first tick,
        // count is 3, the fewest that get drawn.
        push(x, y, z);
        push(x, y, z);
    }

    public WindRibbon width(float width) { this.width = width; return this; }

    public WindRibbon alpha(float alpha) { this.alpha = alpha; return this; }

    public WindRibbon color(int rgb) { this.color = rgb & 0xFFFFFF; return this; }

    /**
     * At least 2, so the fade-out span min(8, life / 2) is never below 1.
     */
    public WindRibbon life(int ticks) { this.life = Math.max(2, ticks); return this; }

    public WindRibbon length(int points) { this.length = Mth.clamp(points, 3, MAX_POINTS); return this; }

    public WindRibbon turbulence(float amount) { this.turbulence = amount; return this; }

    /** Faded opacity: eases in over the first 3 ticks and out towards the end of life (0..1). */
    float fade(float partial) {
        float t = age + partial;
        float in = Mth.clamp(t / 3F, 0F, 1F);
        float left = life - t;
        // Fade-out span: life 24 gives 8 ticks, life 10 gives 5.
        float out = Mth.clamp(left / Math.min(8F, life * 0.5F), 0F, 1F);
        return in * out;
    }

    /** Advance one client tick: grows the head by one point and shrinks the tail near the end of life. */
    boolean tick(float time, ClientLevel level) {
        age++;
        if (age > life) return false;
        int head = count - 1;
        double hx = xs[head], hy = ys[head], hz = zs[head];
        field.flow((float) (hx - anchor.x), (float) (hy - anchor.y), (float) (hz - anchor.z), age, velocity.zero());
        if (turbulence > 0F) WindRibbons.eddies(hx * turbulenceScale, hy * turbulenceScale, hz * turbulenceScale, time, velocity, turbulence);
        float pace = velocity.length();
        // Speed is capped at 1.2 blocks per tick, so a pace of 2.4 is halved.
        if (pace > MAX_PACE) velocity.mul(MAX_PACE / pace);
        int before = count;
        push(hx + velocity.x, hy + velocity.y, hz + velocity.z);
        // In the last length / 2 ticks (the last 7 for length 14), the tail is dropped after the
        // push until the ribbon holds one point fewer than before it. A ribbon then shrinks by one
        // point per tick, never below three.
        if (life - age < length / 2) while (count >= before && count > 3) drop();
        // Light is sampled at the pre-step head on ages 1, 5, 9 and so on. Light 0 gives 0.35 and
        // light 15 gives 1.
        if ((age & 0b11) == 1) {
            int light = level.getMaxLocalRawBrightness(BlockPos.containing(hx, hy, hz));
            brightness = 0.35F + 0.65F * light / 15F;
        }
        return true;
    }

    private void push(double x, double y, double z) {
        // The MAX_POINTS check keeps the arrays in bounds when length was set below the current
        // count.
        if (count == length || count == MAX_POINTS) drop();
        xs[count] = x;
        ys[count] = y;
        zs[count] = z;
        count++;
    }

    private void drop() {
        System.arraycopy(xs, 1, xs, 0, count - 1);
        System.arraycopy(ys, 1, ys, 0, count - 1);
        System.arraycopy(zs, 1, zs, 0, count - 1);
        count--;
    }
}
