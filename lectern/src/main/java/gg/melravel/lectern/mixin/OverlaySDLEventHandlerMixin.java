package gg.melravel.lectern.mixin;

import com.mojang.blaze3d.platform.SDLEventHandler;

import gg.melravel.lectern.client.overlay.OverlayWindow;

import net.minecraft.client.Minecraft;

import org.lwjgl.sdl.SDL_Event;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Companion to OverlayWindowEventsMixin: events from the overlay window are reported with the
// game window's handle, so they are handled as game input.
@Mixin(SDLEventHandler.class)
public abstract class OverlaySDLEventHandlerMixin {

	/**
	 * Injected at RETURN, so the vanilla handle lookup has already run. Only overlay events get
	 * the game window's handle; all other events keep the vanilla value.
	 */
	@Inject(method = "getWindowHandle", at = @At("RETURN"), cancellable = true)
	private static void lectern$overlayInputIsGameInput(SDL_Event event, CallbackInfoReturnable<Long> cir) {
		if (OverlayWindow.isOverlayEvent(event)) {
			cir.setReturnValue(Minecraft.getInstance().getWindow().handle());
		}
	}
}
