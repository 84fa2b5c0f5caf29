// Stand-in for Minecraft's Camera (not served by any registry): follows an entity's eyes and
// rotation on setup; the rotation quaternion is built as in the game.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private boolean detached;
    private boolean initialized;

    /**
     * Detached is only recorded and mirrored is ignored; Minecraft moves a detached camera back
     * and turns a mirrored one round.
     */
    public void setup(Level level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.initialized = true;
        this.entity = entity;
        this.detached = detached;
        // Rotation ignores partialTick, unlike Minecraft.
        setRotation(entity.getYRot(), entity.getXRot());
        this.position = entity.getEyePosition(partialTick);
    }

    private void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0.0F);
    }

    public Vec3 position() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Entity entity() {
        return entity;
    }

    public boolean isDetached() {
        return detached;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
