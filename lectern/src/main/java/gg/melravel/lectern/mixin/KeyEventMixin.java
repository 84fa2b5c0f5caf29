package gg.melravel.lectern.mixin;

import gg.melravel.lectern.Lectern;
import gg.melravel.lectern.events.impl.KeyEvent;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Posts every key press, repeat and release before the game handles it; a cancelled one stops here. */
@Mixin(KeyboardHandler.class)
public class KeyEventMixin {

    @Inject(method = "keyPress(JILnet/minecraft/client/input/KeyEvent;)V", at = @At("HEAD"), cancellable = true)
    private void lectern$postKey(long window, int action, net.minecraft.client.input.KeyEvent event, CallbackInfo ci) {
        // Keys of other windows never reach the game either.
        if (window != Minecraft.getInstance().getWindow().handle()) return;
        if (Lectern.getEventBus().post(new KeyEvent(event.key(), event.scancode(), action)).isCancelled()) {
            ci.cancel();
        }
    }
}
