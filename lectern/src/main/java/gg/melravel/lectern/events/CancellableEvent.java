package gg.melravel.lectern.events;

/** An event a listener can cancel, so the game does not handle it. */
public abstract class CancellableEvent {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
