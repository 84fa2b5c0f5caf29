// Stand-in for Minecraft's Vec2 (immutable float pair; not served by any registry).
package net.minecraft.world.phys;

/**
 * Immutable float pair; normalized returns ZERO below length 1.0E-4 instead of dividing by it.
 */
public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0.0F, 0.0F);
    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y);
    }

    public Vec2 normalized() {
        float length = length();
        return length < 1.0E-4F ? ZERO : new Vec2(x / length, y / length);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec2 v && v.x == x && v.y == y;
    }

    @Override
    public int hashCode() {
        return 31 * Float.hashCode(x) + Float.hashCode(y);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
