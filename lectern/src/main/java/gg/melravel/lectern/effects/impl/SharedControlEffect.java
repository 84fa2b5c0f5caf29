/*
 * Connects a shared-control session to network packets, game input and rendering, and keeps all
 * session state in SharedControlManager. Packets carrying this effect's name start or stop the
 * host or controller role, or hand input, screen, view and HUD payloads to the manager. Tick, HUD
 * and camera events are forwarded to the manager. The key and mouse handlers branch on the
 * manager's role: as host they cancel attack, use and inventory input for aspects the manager
 * reports as host aspects, and as controller they send that input to the host. reset clears the
 * manager before the base reset.
 */
package gg.melravel.lectern.effects.impl;

import gg.melravel.lectern.client.SharedControlManager;
import gg.melravel.lectern.effects.Effect;
import gg.melravel.lectern.events.Subscribe;
import gg.melravel.lectern.events.impl.CameraUpdateEvent;
import gg.melravel.lectern.events.impl.KeyEvent;
import gg.melravel.lectern.events.impl.MouseEvent;
import gg.melravel.lectern.events.impl.NetworkEvent;
import gg.melravel.lectern.events.impl.PostRenderHudEvent;
import gg.melravel.lectern.events.impl.TickEvent;

import java.util.UUID;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.FriendlyByteBuf;

import org.lwjgl.glfw.GLFW;

public class SharedControlEffect extends Effect {

    public SharedControlEffect() {
        super("shared_control");
    }

    @Subscribe
    public void onNetworkEvent(NetworkEvent event) {
        // Network events for other effects arrive here too; only those whose id equals this
        // effect's name are parsed.
        if (!getName().equals(event.getEventId())) return;

        FriendlyByteBuf data = event.getData();
        // The leading string picks the payload layout; an unrecognised type matches no case and
        // the rest of the buffer is not read.
        String type = data.readUtf();

        switch (type) {
            case "HOST_START" -> {
                boolean move = data.readBoolean();
                boolean jump = data.readBoolean();
                boolean sneak = data.readBoolean();
                boolean look = data.readBoolean();
                boolean attack = data.readBoolean();
                boolean use = data.readBoolean();
                boolean craft = data.readBoolean();
                // The last two flags are optional: on an exhausted buffer the && short-circuits
                // and they default to false, so a seven-flag packet still starts the host.
                boolean streamView = data.isReadable() && data.readBoolean();
                boolean streamHud = data.isReadable() && data.readBoolean();

                SharedControlManager.startHost(move, jump, sneak, look, attack, use, craft,
                        streamView, streamHud);
                setActive(true);
            }
            case "CONTROLLER_START" -> {
                String aspectName = data.readUtf();
                UUID hostId = data.readUUID();
                String hostName = data.readUtf();
                // hostId and hostName are already consumed, so a bad aspect name only skips the
                // start; valueOf then throws IllegalArgumentException, the packet is dropped and
                // the active state is left unchanged.
                try {
                    SharedControlManager.Aspect aspect = SharedControlManager.Aspect.valueOf(aspectName);
                    SharedControlManager.startController(aspect, hostId, hostName);
                    setActive(true);
                } catch (IllegalArgumentException ignored) {
                }
            }
            // Both stop types clear every role in the manager and deactivate the effect.
            case "HOST_STOP", "CONTROLLER_STOP" -> {
                SharedControlManager.clearAll();
                setActive(false);
            }
            case "INPUT" -> {
                // Only the aspect name is read here; the remaining bytes are left for
                // applyRemoteInput to parse.
                String aspect = data.readUtf();
                SharedControlManager.applyRemoteInput(aspect, data);
            }
            case "SCREEN" -> SharedControlManager.handleScreenPacket(data);
            case "VIEW" -> SharedControlManager.handleViewPacket(data);
            case "HUD" -> SharedControlManager.handleHudPacket(data);
        }
    }

    @Subscribe
    public void onTick(TickEvent event) {
        SharedControlManager.tick();
    }

    @Subscribe
    public void onRenderHud(PostRenderHudEvent event) {
        // The host HUD overlay is not drawn while the game HUD is hidden.
        if (mc.gui.hud.isHidden()) return;
        SharedControlManager.renderHostHud(event.getContext());
    }

    @Subscribe(priority = Integer.MAX_VALUE)
    public void onCameraUpdate(CameraUpdateEvent event) {
        SharedControlManager.applyHostView(event.getCamera());
    }

    @Subscribe(priority = Integer.MAX_VALUE)
    public void onKeyEvent(KeyEvent event) {
        SharedControlManager.Role role = SharedControlManager.getRole();
        if (role == SharedControlManager.Role.NONE) return;

        // Any action other than release, so a repeat as well as a press, counts as pressed, and
        // held keys resend a pressed state.
        boolean pressed = event.getAction() != GLFW.GLFW_RELEASE;
        // Zero modifiers are passed, so the binding match compares only the key and scancode.
        net.minecraft.client.input.KeyEvent mcEvent =
                new net.minecraft.client.input.KeyEvent(event.getKey(), event.getScancode(), 0);

        if (role == SharedControlManager.Role.HOST) {
            // While a screen or overlay is open, the host's keys pass through uncancelled, so
            // menus keep working.
            if (mc.gui.screen() != null || mc.gui.overlay() != null) return;
            // The else-if chain stops at the first matching binding; if attack and use share a
            // key, only the attack check applies.
            if (SharedControlManager.isHostAspect(SharedControlManager.Aspect.ATTACK)
                    && mc.options.keyAttack.matches(mcEvent)) {
                event.setCancelled(true);
            } else if (SharedControlManager.isHostAspect(SharedControlManager.Aspect.USE)
                    && mc.options.keyUse.matches(mcEvent)) {
                event.setCancelled(true);
            } else if (SharedControlManager.isHostAspect(SharedControlManager.Aspect.CRAFT)
                    && mc.options.keyInventory.matches(mcEvent)) {
                event.setCancelled(true);
            }
            return;
        }

        if (SharedControlManager.isControlling(SharedControlManager.Aspect.ATTACK)
                && mc.options.keyAttack.matches(mcEvent)) {
            if (relayButton(SharedControlManager.Aspect.ATTACK, pressed)) event.setCancelled(true);
        } else if (SharedControlManager.isControlling(SharedControlManager.Aspect.USE)
                && mc.options.keyUse.matches(mcEvent)) {
            if (relayButton(SharedControlManager.Aspect.USE, pressed)) event.setCancelled(true);
        } else if (SharedControlManager.isControlling(SharedControlManager.Aspect.CRAFT)
                && mc.options.keyInventory.matches(mcEvent)) {
            // Inventory is opened remotely only on a press with no screen or overlay open;
            // releases and presses over a screen stay local.
            if (pressed && mc.gui.screen() == null && mc.gui.overlay() == null) {
                SharedControlManager.sendOpenInventory();
                event.setCancelled(true);
            }
        }
    }

    @Subscribe(priority = Integer.MAX_VALUE)
    public void onMouseEvent(MouseEvent event) {
        SharedControlManager.Role role = SharedControlManager.getRole();
        if (role == SharedControlManager.Role.NONE) return;

        // Unlike keys, only GLFW_PRESS counts as pressed, so any other mouse action is sent as
        // released.
        boolean pressed = event.getAction() == GLFW.GLFW_PRESS;
        // The position is zero because matchesMouse needs only the button.
        MouseButtonEvent mcEvent = new MouseButtonEvent(0, 0, new MouseButtonInfo(event.getButton(), 0));

        if (role == SharedControlManager.Role.HOST) {
            // The container check runs before the generic screen check, so the host's clicks
            // inside a container screen are cancelled when CRAFT is a host aspect, while clicks on
            // other screens pass through.
            if (mc.gui.screen() instanceof AbstractContainerScreen<?>) {
                if (SharedControlManager.isHostAspect(SharedControlManager.Aspect.CRAFT)) {
                    event.setCancelled(true);
                }
                return;
            }
            if (mc.gui.screen() != null || mc.gui.overlay() != null) return;
            if (SharedControlManager.isHostAspect(SharedControlManager.Aspect.ATTACK)
                    && mc.options.keyAttack.matchesMouse(mcEvent)) {
                event.setCancelled(true);
            } else if (SharedControlManager.isHostAspect(SharedControlManager.Aspect.USE)
                    && mc.options.keyUse.matchesMouse(mcEvent)) {
                event.setCancelled(true);
            }
            return;
        }

        if (SharedControlManager.isControlling(SharedControlManager.Aspect.ATTACK)
                && mc.options.keyAttack.matchesMouse(mcEvent)) {
            if (relayButton(SharedControlManager.Aspect.ATTACK, pressed)) event.setCancelled(true);
        } else if (SharedControlManager.isControlling(SharedControlManager.Aspect.USE)
                && mc.options.keyUse.matchesMouse(mcEvent)) {
            if (relayButton(SharedControlManager.Aspect.USE, pressed)) event.setCancelled(true);
        }
    }

    /**
     * Returns whether the caller should cancel the local event. Example: a press with no screen
     * sends true and returns true, while a release over an open screen sends false and returns
     * false, so the screen still gets the release.
     */
    private boolean relayButton(SharedControlManager.Aspect aspect, boolean pressed) {
        boolean screenOpen = mc.gui.screen() != null || mc.gui.overlay() != null;
        // Presses over an open screen stay local; releases are always relayed,
        // and the local event is cancelled only when no screen is open.
        if (pressed && screenOpen) return false;
        SharedControlManager.sendButtonState(aspect, pressed);
        return !screenOpen;
    }

    @Override
    public void reset() {
        // The manager is cleared first, so the session ends before the base reset runs.
        SharedControlManager.clearAll();
        super.reset();
    }
}
