package gg.melravel.lectern.events.impl;

import gg.melravel.lectern.events.CancellableEvent;

/** A key press, repeat or release, posted before the game handles it. */
public class KeyEvent extends CancellableEvent {
    private final int key;
    private final int scancode;
    private final int action;

    public KeyEvent(int key, int scancode, int action) {
        this.key = key;
        this.scancode = scancode;
        this.action = action;
    }

    public int getKey() {
        return key;
    }

    public int getScancode() {
        return scancode;
    }

    public int getAction() {
        return action;
    }
}
