/*
 * Posts a new, empty TickEvent at the head of Minecraft.tick, so every listener runs once per
 * client tick before the game's own tick work.
 */
package gg.melravel.lectern.mixin;

import gg.melravel.lectern.Lectern;
import gg.melravel.lectern.events.impl.TickEvent;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Posts one TickEvent at the start of every client tick. */
@Mixin(Minecraft.class)
public class TickEventMixin {

    @Inject(method = "tick()V", at = @At("HEAD"))
    private void lectern$postTick(CallbackInfo ci) {
        Lectern.getEventBus().post(new TickEvent());
    }
}
