// Stand-in for Minecraft's GameRenderer (not served by any registry): one frame sets up the camera,
// the projection and the fog, runs the level pass, prepares the submitted features and draws
// the particles; the main render target holds real GL textures when a GL context is
// current on the rendering thread.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.device.GpuDevice;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class GameRenderer {
    /** The default field of view, in degrees. */
    private static final float FOV = 70.0F;
    private static final float NEAR_PLANE = 0.05F;

    private final Camera mainCamera = new Camera();
    private final FogRenderer fogRenderer = new FogRenderer();
    private final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();
    private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();
    private final QuadParticleRenderState particleState = new QuadParticleRenderState();
    private final Matrix4f projectionMatrix = new Matrix4f();
    private RenderTarget mainRenderTarget;

    public GameRenderer() {
        RenderSystem.initRenderer();
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    /** This frame's projection: reversed depth, zero to one. */
    public Matrix4f getProjectionMatrix() {
        return new Matrix4f(projectionMatrix);
    }

    /** The main target at the window's size, made again on resize and once a GL context is current. */
    public RenderTarget mainRenderTarget() {
        Window window = Minecraft.getInstance().getWindow();
        int width = Math.max(1, window.getWidth()), height = Math.max(1, window.getHeight());
        RenderTarget target = mainRenderTarget;
        if (target == null || target.width != width || target.height != height || !target.isGlBacked() && GpuDevice.hasGlContext()) {
            if (target != null) target.destroyBuffers();
            mainRenderTarget = new RenderTarget("Main", width, height);
        }
        return mainRenderTarget;
    }

    /** One frame: the world when there is one, then the GUI. */
    public void render(DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level != null && mc.player != null) renderLevel(deltaTracker);
        mc.gui.render(new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight()), deltaTracker);
    }

    public void renderLevel(DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        mainCamera.setup(mc.level, mc.getCameraEntity(), false, false, partialTick);

        RenderTarget target = mainRenderTarget();
        int renderDistance = mc.options.getEffectiveRenderDistance();
        float depthFar = Math.max(renderDistance * 16 * 4.0F, 96.0F);
        // Reversed depth: near maps to 1, far to 0.
        projectionMatrix.setPerspective((float) Math.toRadians(FOV), (float) target.width / target.height, depthFar, NEAR_PLANE, true);

        FogData fog = fogRenderer.setupFog(mainCamera, renderDistance, deltaTracker, 0.0F, mc.level);
        GpuBufferSlice fogBuffer = new GpuBufferSlice("fog", new float[] {fog.environmentalStart, fog.environmentalEnd,
                fog.renderDistanceStart, fog.renderDistanceEnd, fog.skyEnd, fog.cloudEnd});

        CameraRenderState cameraState = new CameraRenderState();
        cameraState.pos = mainCamera.position();
        cameraState.viewRotationMatrix = new Matrix4f().rotation(mainCamera.rotation().conjugate(new Quaternionf()));
        cameraState.projectionMatrix = new Matrix4f(projectionMatrix);
        mc.levelRenderer.render(GraphicsResourceAllocator.UNPOOLED, false, cameraState, fogBuffer, fog.color, true, false);

        featureRenderDispatcher.prepareFrame(submitNodeStorage);

        mc.particleEngine.extract(particleState, mainCamera, partialTick);
        particleState.render();
    }
}
