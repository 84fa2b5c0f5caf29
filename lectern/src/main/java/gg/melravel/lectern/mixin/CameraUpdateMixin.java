/*
 * Hooks the end of Camera.setup and posts a CameraUpdateEvent carrying this camera. Listeners run
 * after setup has computed the rotation, so one set through ICameraAccessor there is what the
 * frame uses.
 */
package gg.melravel.lectern.mixin;

import gg.melravel.lectern.Lectern;
import gg.melravel.lectern.events.impl.CameraUpdateEvent;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Posts CameraUpdateEvent once the camera is set up, so listeners can overwrite its rotation. */
@Mixin(Camera.class)
public class CameraUpdateMixin {

    /**
     * TAIL matters: at HEAD, setup would overwrite any rotation a listener set.
     */
    @Inject(method = "setup(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/Entity;ZZF)V", at = @At("TAIL"))
    private void lectern$postCameraUpdate(Level level, Entity entity, boolean detached, boolean mirrored,
            float partialTick, CallbackInfo ci) {
        // The double cast turns the mixin instance into the Camera it is merged into.
        Lectern.getEventBus().post(new CameraUpdateEvent((Camera) (Object) this));
    }
}
