/*
 * A flat ring particle that stays where it spawns, grows from startScale by a step that shrinks
 * every tick, and fades out over its lifetime. tick updates size and opacity, and extract submits
 * the quad twice, once per rotation constant. It uses full light on an emissive layer.
 */
package gg.melravel.lectern.effects.impl.explosion;

import gg.melravel.lectern.utils.LecternRenderLayers;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;

import org.joml.Quaternionf;

public class ShockwaveParticle extends SingleQuadParticle {

    private static final Quaternionf TOP_ROTATION = new Quaternionf(0f,-0.7f,0.7f,0f);
    private static final Quaternionf BOTTOM_ROTATION = new Quaternionf(0f,0.7f,-0.7f,0f);
    /**
     * Ignores the camera and always yields the fixed TOP_ROTATION, so the quad does not billboard.
     */
    private static final SingleQuadParticle.FacingCameraMode FLAT_GROUND_ROTATOR = (out, camera, tickDelta) -> out.set(TOP_ROTATION);

    private float expansion;
    private final float growth;
    private float fade;
    private final float startOpacity;
    
    public ShockwaveParticle(ClientLevel world, double x, double y, double z, double startScale, double startOpacity, double growth, SpriteSet sprites, float red, float green, float blue, int maxAge) {
        super(world, x, y, z, sprites.first());
        this.quadSize = (float) startScale;
        this.expansion = (float) startScale;
        this.growth = (float) growth;
        this.fade = (float) startOpacity;
        this.startOpacity = (float) startOpacity;
        this.lifetime = maxAge;
        // Zero friction, gravity and velocity keep the particle at its spawn point for its whole
        // life.
        this.friction = 0;
        this.gravity = 0;
        this.xd = 0.0;
        this.yd = 0.0;
        this.zd = 0.0;
        this.rCol = red;
        this.gCol = green;
        this.bCol = blue;
        this.alpha = (float) startOpacity;
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        // The post-increment lets the particle update on lifetime ticks and removes it on the next
        // one.
        if (this.age++ >= this.lifetime) {
            this.remove();
        } else {
            // Each tick grows the quad by growth times expansion. expansion falls by 1 / lifetime
            // per tick and is clamped to 0..1, so the expansion slows to a stop.
            this.quadSize = this.quadSize + this.expansion * growth;
            // expansion starts at startScale, so a large start size only affects the first growth
            // step before the clamp. For startScale 2, growth 0.1 and lifetime 20, quadSize
            // becomes 2.2 and expansion drops to 1.95, which is clamped to 1.
            this.expansion = expansion - 1.0f / lifetime;
            if (expansion < 0) {
                expansion = 0;
            }
            if (expansion > 1) {
                expansion = 1;
            }
            // fade falls linearly from startOpacity, and alpha is that value times
            // startOpacity. With 0.8 and lifetime 20, alpha is 0.6 after one tick and 0 after 16.
            this.fade = fade - 1.0f / lifetime;
            float a = fade * startOpacity;
            alpha = Math.max(0f, Math.min(1f, a));
        }
    }
    @Override
    public FacingCameraMode getFacingCameraMode() {
        return FLAT_GROUND_ROTATOR;
    }
    
    @Override
    public void extract(QuadParticleRenderState submittable, Camera camera, float tickProgress) {
        // The same quad is submitted for both rotation constants.
        super.extractRotatedQuad(submittable, camera, TOP_ROTATION, tickProgress);
        super.extractRotatedQuad(submittable, camera, BOTTOM_ROTATION, tickProgress);
    }
    public ParticleRenderType getGroup() {
        return ParticleRenderType.SINGLE_QUADS;
    }

    protected SingleQuadParticle.Layer getLayer() {
        return LecternRenderLayers.emissiveParticle();
    }

    @Override
    protected int getLightCoords(float tint) {
        return 15728880; // full brightness
    }

}
