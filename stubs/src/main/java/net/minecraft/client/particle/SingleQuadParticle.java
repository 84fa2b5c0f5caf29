// Stand-in for Minecraft's SingleQuadParticle (not served by any registry): a camera-facing quad
// with a sprite, size, colour and roll, extracted into the frame's quad particle state.
package net.minecraft.client.particle;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    protected float roll;
    protected float oRoll;
    protected TextureAtlasSprite sprite;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
        this.quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    public void setColor(float r, float g, float b) {
        rCol = r;
        gCol = g;
        bCol = b;
    }

    public float getQuadSize(float partialTick) {
        return quadSize;
    }

    public float getAlpha() {
        return alpha;
    }

    public TextureAtlasSprite getSprite() {
        return sprite;
    }

    @Override
    public ParticleRenderType getGroup() {
        return ParticleRenderType.SINGLE_QUADS;
    }

    protected abstract Layer getLayer();

    public FacingCameraMode getFacingCameraMode() {
        return FacingCameraMode.LOOKAT_XYZ;
    }

    public void extract(QuadParticleRenderState state, Camera camera, float partialTick) {
        Quaternionf rotation = new Quaternionf();
        getFacingCameraMode().setRotation(rotation, camera, partialTick);
        if (roll != 0.0F) rotation.rotateZ(Mth.lerp(partialTick, oRoll, roll));
        extractRotatedQuad(state, camera, rotation, partialTick);
    }

    protected void extractRotatedQuad(QuadParticleRenderState state, Camera camera, Quaternionf rotation, float partialTick) {
        Vec3 cam = camera.position();
        float px = (float) (Mth.lerp(partialTick, xo, x) - cam.x);
        float py = (float) (Mth.lerp(partialTick, yo, y) - cam.y);
        float pz = (float) (Mth.lerp(partialTick, zo, z) - cam.z);
        int color = Mth.clamp((int) (alpha * 255.0F), 0, 255) << 24 | Mth.clamp((int) (rCol * 255.0F), 0, 255) << 16
                | Mth.clamp((int) (gCol * 255.0F), 0, 255) << 8 | Mth.clamp((int) (bCol * 255.0F), 0, 255);
        // A null sprite maps the whole texture, 0 to 1 in u and v, in this stub; vanilla reads the
        // sprite's coordinates with no null check.
        float u0 = sprite == null ? 0.0F : sprite.getU0(), u1 = sprite == null ? 1.0F : sprite.getU1();
        float v0 = sprite == null ? 0.0F : sprite.getV0(), v1 = sprite == null ? 1.0F : sprite.getV1();
        state.add(getLayer(), px, py, pz, rotation, getQuadSize(partialTick), u0, u1, v0, v1, color, getLightCoords(partialTick));
    }

    /** Where a particle quad is drawn: its pipeline and atlas. */
    public record Layer(boolean translucent, Identifier textureAtlasLocation, RenderPipeline pipeline) {
        public static final Layer TRANSLUCENT = new Layer(true, TextureAtlas.LOCATION_PARTICLES, RenderPipelines.TRANSLUCENT_PARTICLE);
    }

    /** Sets the quad's rotation for a frame. */
    @FunctionalInterface
    public interface FacingCameraMode {
        /**
         * Only LOOKAT_XYZ exists here; vanilla also has LOOKAT_Y, which turns the quad about the
         * vertical axis only.
         */
        FacingCameraMode LOOKAT_XYZ = (out, camera, partialTick) -> out.set(camera.rotation());

        void setRotation(Quaternionf out, Camera camera, float partialTick);
    }
}
