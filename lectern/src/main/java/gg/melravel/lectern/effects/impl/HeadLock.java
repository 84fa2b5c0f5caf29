package gg.melravel.lectern.effects.impl;

import gg.melravel.lectern.effects.Effect;
import gg.melravel.lectern.events.Subscribe;
import gg.melravel.lectern.events.impl.NetworkEvent;

/**
 * While active, the mouse does not turn the player (MouseMixin cancels the turn).
 *
 * <p>Wire format (the event id is this effect's name):<br>
 * {@code START} — lock the head<br>
 * {@code STOP} — free it
 */
public class HeadLock extends Effect {
    public HeadLock() {
        super("head_lock");
    }

    @Subscribe
    public void onNetworkEvent(NetworkEvent event) {
        if (!getName().equals(event.getEventId())) return;
        switch (event.getData().readUtf()) {
            case "START" -> setActive(true);
            case "STOP" -> setActive(false);
            default -> {}
        }
    }
}
