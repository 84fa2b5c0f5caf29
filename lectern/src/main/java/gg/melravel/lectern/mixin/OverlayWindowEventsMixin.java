package gg.melravel.lectern.mixin;

import com.mojang.blaze3d.platform.Window;

import gg.melravel.lectern.client.overlay.OverlayWindow;

import org.lwjgl.sdl.SDLEvents;
import org.lwjgl.sdl.SDL_Event;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Keeps the overlay window's own window events out of Window.handleEvent.
@Mixin(Window.class)
public abstract class OverlayWindowEventsMixin {

	@Inject(method = "handleEvent", at = @At("HEAD"), cancellable = true)
	private void lectern$ignoreOverlayWindowEvents(SDL_Event event, CallbackInfo ci) {
		int type = event.type();
		// Only window event types are checked against the overlay window.
		if (type < SDLEvents.SDL_EVENT_WINDOW_FIRST || type > SDLEvents.SDL_EVENT_WINDOW_LAST) return;
		// Cancelling at HEAD keeps Window from handling these events. Events outside the range, or
		// from other windows, always reach the vanilla handling.
		if (OverlayWindow.isOverlayEvent(event)) {
			ci.cancel();
		}
	}
}
