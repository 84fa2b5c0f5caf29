/*
 * Hooks MouseHandler so mouse input can be redirected before vanilla sees it. While
 * ManagementModeEffect is enabled, clicks and scrolls go to ImGuiManager, and vanilla handling,
 * camera turning and mouse grabbing are cancelled. Otherwise a click is posted as a cancellable
 * MouseEvent and then passed to CustomKeybinds as a key.mouse.* action, and a scroll may be
 * consumed by ZoomEffect or turned into mouse.scroll.* pseudo-key actions. Look deltas are scaled
 * by ZoomEffect and offered to SharedControlManager before LocalPlayer.turn runs. Effects are
 * looked up from EffectManager on every call, and the try blocks swallow exceptions, so the
 * vanilla call still runs unless it was already cancelled.
 */
package gg.melravel.lectern.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.platform.InputConstants;

import gg.melravel.lectern.Lectern;
import gg.melravel.lectern.client.SharedControlManager;
import gg.melravel.lectern.client.imgui.ImGuiManager;
import gg.melravel.lectern.effects.EffectManager;
import gg.melravel.lectern.effects.impl.CustomKeybinds;
import gg.melravel.lectern.effects.impl.HeadLock;
import gg.melravel.lectern.effects.impl.ZoomEffect;
import gg.melravel.lectern.effects.impl.moderation.ManagementModeEffect;
import gg.melravel.lectern.events.impl.MouseEvent;
import gg.melravel.lectern.utils.LegacyKeyCodes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.player.LocalPlayer;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.sdl.SDLScancode;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public class MouseMixin {

    /**
     * Client instance held by the handler; onMouseScroll reads its player, open screen,
     * singleplayer-server flag and scroll options from it.
     */
    @Shadow
    @Final
    private Minecraft minecraft;

    // Hides the loading overlay from the mouse handler's Gui.overlay() calls in
    // onButton / onMove / onScroll. require = 0 keeps the injection soft.
    @WrapOperation(
            method = {"onButton(JLnet/minecraft/client/input/MouseButtonInfo;I)V", "onMove", "onScroll"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/Gui;overlay()Lnet/minecraft/client/gui/screens/Overlay;"),
            require = 0, allow = 100
    )
    private Overlay lectern$skipSplashInMouse(
            Gui gui, Operation<Overlay> original) {
        // Only a LoadingOverlay is replaced with null; any other overlay, or null itself, is
        // returned unchanged, so other overlays still reach the vanilla checks in those methods.
        Overlay o = original.call(gui);
        return (o instanceof LoadingOverlay) ? null : o;
    }

    @Inject(method = "onButton(JLnet/minecraft/client/input/MouseButtonInfo;I)V", at = @At("HEAD"), cancellable = true)
    private void onMouseButton(long window, MouseButtonInfo input, int action, CallbackInfo ci) {
        try {
            // Management mode is checked before the event bus, so while it is enabled ImGui gets
            // the raw button, action and modifiers, and neither MouseEvent listeners nor vanilla
            // see the click.
            ManagementModeEffect mgmt = EffectManager.getEffect(ManagementModeEffect.class);
            if (mgmt != null && mgmt.isEnabled()) {
                ImGuiManager.getInstance().onMouseButton(input.button(), action, input.modifiers());
                ci.cancel();
                return;
            }

            // Listeners see only the button and action; cancelling the event cancels vanilla
            // handling and also skips the keybind routing below.
            MouseEvent mouseEvent = new MouseEvent(input.button(), action);
            Lectern.getEventBus().post(mouseEvent);

            if (mouseEvent.isCancelled()) {
                ci.cancel();
                return;
            }

            // Route mouse button events through CustomKeybinds for vanilla keybind preservation.
            // Action 1 = press; -1 is ignored.
            CustomKeybinds effect = EffectManager.getEffect(CustomKeybinds.class);
            if (effect != null && action != -1) {
                // Anything other than GLFW_PRESS, such as a release (0), is passed as not pressed.
                boolean pressed = action == GLFW.GLFW_PRESS;
                // The key name is "key.mouse." plus the button converted by
                // LegacyKeyCodes.toGlfwMouseButton; ci is not cancelled here, so vanilla still
                // handles the click afterwards.
                effect.handleVanillaKeybindAction(
                        "key.mouse." + LegacyKeyCodes.toGlfwMouseButton(input.button()), pressed);
            }
        } catch (Exception ignored) {
        }
    }

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    public void onMouseScroll(long window, double horizontal, double vertical, CallbackInfo ci) {
        try {
            // Order matters: management mode, then zoom, then pseudo-key routing; each earlier
            // stage that consumes the scroll cancels vanilla scrolling and stops the later ones.
            ManagementModeEffect mgmt = EffectManager.getEffect(ManagementModeEffect.class);
            if (mgmt != null && mgmt.isEnabled()) {
                ImGuiManager.getInstance().onScroll(horizontal, vertical);
                ci.cancel();
                return;
            }

            // ZoomEffect may consume the scroll.
            ZoomEffect zoom = EffectManager.getEffect(ZoomEffect.class);
            if (zoom != null && zoom.onScroll(vertical)) {
                ci.cancel();
                return;
            }

            // With no player, an open screen or a running singleplayer server, the scroll goes
            // straight to vanilla and no pseudo-keys are fired.
            if (minecraft.player == null || minecraft.gui.screen() != null || minecraft.hasSingleplayerServer()) {
                return;
            }

            CustomKeybinds effect = EffectManager.getEffect(CustomKeybinds.class);
            if (effect == null) return;

            // d mirrors the vanilla scroll amount, where discrete scrolling keeps only the sign of
            // vertical. Example: vertical 0.4 and sensitivity 0.5 give 1 × 0.5 = 0.5 with discrete
            // on and 0.4 × 0.5 = 0.2 with it off; vertical 0 gives d 0.
            double d = (minecraft.options.discreteMouseScroll().get()
                    ? Math.signum(vertical) : vertical)
                    * minecraft.options.mouseWheelSensitivity().get();

            // mouse.scroll.* are pseudo-keys fired directly as keybind actions; the ctrl+alt
            // variants get a press and a release and consume the scroll.
            if (d != 0 && lectern$ctrlAltDown() && effect.getKeybindCount() > 0) {
                // d is never 0 here: a horizontal-only scroll sends no key.
                String key = d > 0 ? "mouse.scroll.ctrl_alt.up" : "mouse.scroll.ctrl_alt.down";
                // Press and release are sent back to back so the bound action sees one complete
                // tap per scroll event.
                effect.handleVanillaKeybindAction(key, true);
                effect.handleVanillaKeybindAction(key, false);
                ci.cancel();
                return;
            }

            // Only a press is sent, and the scroll is not cancelled. A d of 0 sends nothing.
            if (d > 0) {
                effect.handleVanillaKeybindAction("mouse.scroll.up", true);
            } else if (d < 0) {
                effect.handleVanillaKeybindAction("mouse.scroll.down", true);
            }
        } catch (Exception ignored) {
        }
    }

    // Left or right Ctrl and left or right Alt, by SDL scancode.
    private static boolean lectern$ctrlAltDown() {
        boolean ctrl = InputConstants.isKeyDown(SDLScancode.SDL_SCANCODE_LCTRL)
                || InputConstants.isKeyDown(SDLScancode.SDL_SCANCODE_RCTRL);
        boolean alt = InputConstants.isKeyDown(SDLScancode.SDL_SCANCODE_LALT)
                || InputConstants.isKeyDown(SDLScancode.SDL_SCANCODE_RALT);
        return ctrl && alt;
    }

    /**
     * Prevent mouse from rotating camera during ManagementMode or while HeadLock is active
     */
    @Inject(method = "turnPlayer", at = @At("HEAD"), cancellable = true)
    private void preventCameraRotation(CallbackInfo ci) {
        try {
            // Management mode is tested first; HeadLock is then checked through isActive rather
            // than isEnabled.
            ManagementModeEffect mgmt = EffectManager.getEffect(ManagementModeEffect.class);
            if (mgmt != null && mgmt.isEnabled()) {
                ci.cancel();
                return;
            }
            HeadLock headLock = EffectManager.getEffect(HeadLock.class);
            if (headLock != null && headLock.isActive()) {
                ci.cancel();
            }
        } catch (Exception ignored) {

        }
    }

    // Scales the camera look delta by ZoomEffect, then lets SharedControlManager intercept it
    // before the player is turned.
    @WrapOperation(
            method = "turnPlayer",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V")
    )
    private void lectern$sharedControlLook(LocalPlayer player, double cursorDeltaX, double cursorDeltaY, Operation<Void> original) {
        // Zoom scaling happens before interception, so SharedControlManager receives already
        // scaled deltas. Example: lookScale 0.25 turns deltas (40, -8) into (10, -2); a scale of
        // exactly 1.0 leaves them untouched.
        ZoomEffect zoom = EffectManager.getEffect(ZoomEffect.class);
        if (zoom != null) {
            double scale = zoom.lookScale();
            if (scale != 1.0) {
                cursorDeltaX *= scale;
                cursorDeltaY *= scale;
            }
        }
        // When interceptLook returns true, the player is not turned at all for this call's delta.
        if (SharedControlManager.interceptLook(cursorDeltaX, cursorDeltaY)) return;
        original.call(player, cursorDeltaX, cursorDeltaY);
    }

    /**
     * Prevent mouse grab while ManagementMode is enabled
     */
    @Inject(method = "grabMouse", at = @At("HEAD"), cancellable = true)
    private void preventLockDuringManagement(CallbackInfo ci) {
        try {
            // While management mode is enabled grabMouse does nothing, so the cursor stays free
            // for the ImGui interface that receives button and scroll input.
            ManagementModeEffect effect = EffectManager.getEffect(ManagementModeEffect.class);
            if (effect != null && effect.isEnabled()) {
                ci.cancel();
            }
        } catch (Exception ignored) {
        }
    }
}
