/*
 * Creates a short-lived, self-lit orange spark. The constructor keeps the given velocity, or picks
 * a random one when all three components are zero, then sets a fixed size, a random lifetime and a
 * slightly varied colour. Each tick, after the base update, a live spark fades during its last
 * stretch of life.
 */
package gg.melravel.lectern.effects.impl;

import gg.melravel.lectern.utils.LecternRenderLayers;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.util.Mth;

public class ChroniteSparkParticle extends SingleQuadParticle {

    public ChroniteSparkParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz, SpriteSet sprites) {
        super(world, x, y, z, sprites.first());
        // A zero velocity means "scatter randomly": each axis gets (r * 20 - 10) / 50, a value in
        // [-0.2, 0.2).
        if (vx == 0 && vy == 0 && vz == 0) {
            this.xd = (world.getRandom().nextFloat() * 20.0F - 10.0F) / 50.0;
            this.yd = (world.getRandom().nextFloat() * 20.0F - 10.0F) / 50.0;
            this.zd = (world.getRandom().nextFloat() * 20.0F - 10.0F) / 50.0;
        } else {
            this.xd = vx;
            this.yd = vy;
            this.zd = vz;
        }

        this.gravity = 0.0F;
        this.friction = 0.85F;
        this.hasPhysics = false;
        this.lifetime = 30 + world.getRandom().nextInt(18);
        this.quadSize = 0.12F;

        float variation = 0.8F + world.getRandom().nextFloat() * 0.4F;
        this.rCol = Mth.clamp(1.0F * variation, 0.0F, 1.0F);
        this.gCol = Mth.clamp(0.6F * variation, 0.0F, 1.0F);
        this.bCol = Mth.clamp(0.15F * variation, 0.0F, 1.0F);
        this.alpha = 1.0F;
    }

    @Override
    public void tick() {
        super.tick();
        if (!this.isAlive()) {
            return;
        }

        // Fading starts at two thirds of the lifetime; with lifetime 30, fadeStart is 20, and at
        // age 25 alpha is 1 - 5/20 = 0.75.
        float fadeStart = this.lifetime / 1.5F;
        if (this.age > fadeStart) {
            this.alpha = Mth.clamp(1.0F - (this.age - fadeStart) / 20.0F, 0.0F, 1.0F);
        }
    }

    public ParticleRenderType getGroup() {
        return ParticleRenderType.SINGLE_QUADS;
    }

    protected SingleQuadParticle.Layer getLayer() {
        return LecternRenderLayers.emissiveParticle();
    }

    @Override
    protected int getLightCoords(float tint) {
        // Packs the highest block and sky light levels, so the spark is drawn at full brightness
        // wherever it is.
        return 0x00F000F0;
    }
}
