/*
 * At the start of each level render, this copies the camera's view rotation and projection
 * matrices, plus the camera position, into every present and active effect among MotionBlur,
 * Flashlight, ScanPulse and WorldFx. At the end of the same render, MotionBlur alone is handed
 * those matrices again to keep as its previous frame. Within one frame, setFrameMatrices therefore
 * runs before savePreviousMatrices. MotionBlur gets a wrapped position in both calls, while the
 * other effects get the raw position narrowed to float.
 */
package gg.melravel.lectern.mixin;

import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import gg.melravel.lectern.effects.EffectManager;
import gg.melravel.lectern.effects.impl.ScanPulse;
import gg.melravel.lectern.effects.impl.WorldFx;
import gg.melravel.lectern.effects.impl.horror.analog.Flashlight;
import gg.melravel.lectern.effects.impl.horror.analog.MotionBlur;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class WorldRendererMixin {

    @Inject(method = "render", at = @At("HEAD"))
    private void lectern$captureMatrices(
            GraphicsResourceAllocator allocator,
            boolean renderOutline,
            CameraRenderState state,
            GpuBufferSlice terrainFogBuffer,
            Vector4f fogColor,
            boolean shouldRenderSky,
            boolean consistentDepthRequired,
            CallbackInfo ci) {

        // A single view copy is passed to every active effect. Each effect gets its own projection
        // copy.
        Matrix4f viewMatrix = new Matrix4f(state.viewRotationMatrix);

        MotionBlur mb = EffectManager.getEffect(MotionBlur.class);
        if (mb != null && mb.isActive()) {
            Matrix4f projMatrix = new Matrix4f(state.projectionMatrix);
            // The position is wrapped here and again at return, so current and previous positions
            // sit in the same wrapped space.
            mb.setFrameMatrices(viewMatrix, projMatrix, lectern$wrappedCameraPos(state.pos));
        }

        // Flashlight gets this frame's view, projection and camera position.
        Flashlight flashlight = EffectManager.getEffect(Flashlight.class);
        if (flashlight != null && flashlight.isActive()) {
            Matrix4f projMatrix = new Matrix4f(state.projectionMatrix);
            Vec3 camPos = state.pos;
            // Narrowing a double coordinate to float loses precision far out. Near x = 10,000,000,
            // floats can only step by 1.0.
            flashlight.setFrameMatrices(viewMatrix, projMatrix,
                    new Vector3f((float) camPos.x, (float) camPos.y, (float) camPos.z));
        }

        // Same camera data for ScanPulse.
        ScanPulse scanPulse = EffectManager.getEffect(ScanPulse.class);
        if (scanPulse != null && scanPulse.isActive()) {
            Matrix4f projMatrix = new Matrix4f(state.projectionMatrix);
            Vec3 camPos = state.pos;
            scanPulse.setFrameMatrices(viewMatrix, projMatrix,
                    new Vector3f((float) camPos.x, (float) camPos.y, (float) camPos.z));
        }

        // Same camera data for WorldFx.
        WorldFx worldFx = EffectManager.getEffect(WorldFx.class);
        if (worldFx != null && worldFx.isActive()) {
            Matrix4f projMatrix = new Matrix4f(state.projectionMatrix);
            Vec3 camPos = state.pos;
            worldFx.setFrameMatrices(viewMatrix, projMatrix,
                    new Vector3f((float) camPos.x, (float) camPos.y, (float) camPos.z));
        }
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void lectern$savePreviousMatrices(
            GraphicsResourceAllocator allocator,
            boolean renderOutline,
            CameraRenderState state,
            GpuBufferSlice terrainFogBuffer,
            Vector4f fogColor,
            boolean shouldRenderSky,
            boolean consistentDepthRequired,
            CallbackInfo ci) {

        MotionBlur mb = EffectManager.getEffect(MotionBlur.class);
        if (mb != null && mb.isActive()) {
            // The state is read again at return and copied fresh, so these matrices come from the
            // same render call as the ones captured at its start.
            Matrix4f currentView = new Matrix4f(state.viewRotationMatrix);
            Matrix4f currentProj = new Matrix4f(state.projectionMatrix);
            mb.savePreviousMatrices(currentView, currentProj, lectern$wrappedCameraPos(state.pos));
        }
    }

    /**
     * Wraps the camera position into a small range so it keeps float precision far from the
     * origin.
     */
    @Unique
    private static Vector3f lectern$wrappedCameraPos(Vec3 pos) {
        // Java's % keeps the sign of the dividend. For example, 45000.5 wraps to 15000.5 and
        // -45000.5 wraps to -15000.5, while values within ±30000 pass through unchanged. The
        // result jumps back to zero when a coordinate crosses a multiple of 30000.
        final double wrap = 30000.0;
        return new Vector3f((float) (pos.x % wrap), (float) (pos.y % wrap), (float) (pos.z % wrap));
    }

}
