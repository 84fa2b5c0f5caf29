// Stand-in for Minecraft's Entity (not served by any registry): id, UUID, position, rotation, removal.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    public enum RemovalReason { DISCARDED }

    private final Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    public double xo;
    public double yo;
    public double zo;
    private float yRot;
    private float xRot;
    public int tickCount;
    private RemovalReason removalReason;

    protected Entity(Level level) {
        this.level = level;
    }

    public int getId() {
        return id;
    }


    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Fixed at 0 for any entity that does not override it (Player returns 1.62), whereas Minecraft
     * takes the eye height from the entity's dimensions.
     */
    public float getEyeHeight() {
        return 0.0F;
    }

    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, x), Mth.lerp(partialTick, yo, y) + getEyeHeight(), Mth.lerp(partialTick, zo, z));
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** Turns by a cursor delta: 0.15 degrees per unit, pitch clamped to straight up/down. */
    public void turn(double dx, double dy) {
        // Minecraft's turn also shifts the previous-tick rotations by the same deltas and tells a
        // vehicle about the turn; this one changes only the current rotation.
        float dPitch = (float) dy * 0.15F;
        float dYaw = (float) dx * 0.15F;
        setXRot(Mth.clamp(getXRot() + dPitch, -90.0F, 90.0F));
        setYRot(getYRot() + dYaw);
    }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        tickCount++;
    }

    public void remove(RemovalReason reason) {
        removalReason = reason;
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

}
