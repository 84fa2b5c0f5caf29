package gg.melravel.lectern.effects.impl.moderation;

import gg.melravel.lectern.effects.Effect;
import gg.melravel.lectern.events.Subscribe;
import gg.melravel.lectern.events.impl.NetworkEvent;

/**
 * Management mode: mouse buttons and scroll go to ImGui, and the game neither turns the player
 * nor grabs the mouse (MouseMixin).
 *
 * <p>Wire format (the event id is this effect's name):<br>
 * {@code ENABLE} — switch it on<br>
 * {@code DISABLE} — switch it off
 */
public class ManagementModeEffect extends Effect {
    public ManagementModeEffect() {
        super("management_mode");
    }

    @Subscribe
    public void onNetworkEvent(NetworkEvent event) {
        if (!getName().equals(event.getEventId())) return;
        switch (event.getData().readUtf()) {
            case "ENABLE" -> setActive(true);
            case "DISABLE" -> setActive(false);
            default -> {}
        }
    }

    public boolean isEnabled() {
        return isActive();
    }
}
