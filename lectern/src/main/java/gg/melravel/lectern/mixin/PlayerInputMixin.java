package gg.melravel.lectern.mixin;

import gg.melravel.lectern.client.SharedControlManager;

import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.world.entity.player.Input;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After the keys are read each tick, shared control may replace the player's input; the move
 * vector is then recomputed from the replacement.
 */
@Mixin(KeyboardInput.class)
public abstract class PlayerInputMixin extends ClientInput {

    @Inject(method = "tick()V", at = @At("TAIL"))
    private void lectern$modifyInput(CallbackInfo ci) {
        Input modified = SharedControlManager.modifyPlayerInput(this.keyPresses);
        if (modified != null) {
            this.keyPresses = modified;
            this.moveVector = SharedControlManager.movementVectorOf(modified);
        }
    }
}
