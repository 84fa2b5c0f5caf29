package gg.melravel.lectern.mixin;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Lets shared control set the camera's rotation after it is set up. */
@Mixin(Camera.class)
public interface ICameraAccessor {
    @Invoker("setRotation")
    void lectern$setRotation(float yaw, float pitch);
}
