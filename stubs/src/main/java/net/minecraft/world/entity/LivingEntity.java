// Stand-in for Minecraft's LivingEntity (not served by any registry): health, absorption, arm swing.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health = getMaxHealth();
    private float absorption;
    public boolean swinging;
    public int swingTime;

    protected LivingEntity(Level level) {
        super(level);
    }

    public float getHealth() {
        return health;
    }


    public float getMaxHealth() {
        return 20.0F;
    }

    public float getAbsorptionAmount() {
        return absorption;
    }


    public void swing() {
        swinging = true;
        swingTime = 0;
    }

    @Override
    public void tick() {
        super.tick();
        // A swing lasts 6 ticks.
        if (swinging && ++swingTime >= 6) {
            swinging = false;
            swingTime = 0;
        }
    }
}
