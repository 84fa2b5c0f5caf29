package gg.melravel.lectern.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import gg.melravel.lectern.Lectern;
import gg.melravel.lectern.events.impl.Render3DEvent;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Posts Render3DEvent once the world is drawn, with the camera and a pose stack holding the view
 * rotation (positions relative to the camera go in, view space comes out).
 */
@Mixin(GameRenderer.class)
public class Render3DMixin {

    @Inject(method = "renderLevel(Lnet/minecraft/client/DeltaTracker;)V", at = @At("TAIL"))
    private void lectern$postRender3D(DeltaTracker deltaTracker, CallbackInfo ci) {
        Camera camera = ((GameRenderer) (Object) this).mainCamera();
        PoseStack matrices = new PoseStack();
        matrices.mulPose(camera.rotation().conjugate(new Quaternionf()));
        Lectern.getEventBus().post(new Render3DEvent(deltaTracker.getGameTimeDeltaPartialTick(true), camera, matrices));
    }
}
