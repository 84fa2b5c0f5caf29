package gg.melravel.lectern.events.impl;

import gg.melravel.lectern.events.CancellableEvent;

/** A mouse button press or release, posted before the game handles it. */
public class MouseEvent extends CancellableEvent {
    private final int button;
    private final int action;

    public MouseEvent(int button, int action) {
        this.button = button;
        this.action = action;
    }

    public int getButton() {
        return button;
    }

    public int getAction() {
        return action;
    }
}
