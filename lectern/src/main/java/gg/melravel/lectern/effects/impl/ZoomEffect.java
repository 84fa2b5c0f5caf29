package gg.melravel.lectern.effects.impl;

import gg.melravel.lectern.effects.Effect;
import gg.melravel.lectern.events.Subscribe;
import gg.melravel.lectern.events.impl.NetworkEvent;

import net.minecraft.network.FriendlyByteBuf;

/**
 * A server-started zoom. While it is on, the scroll wheel changes the zoom factor instead of
 * reaching the game, and mouse look is slowed by the factor.
 *
 * <p>Wire format (the event id is this effect's name):<br>
 * {@code START factor (float)} — zoom in, the factor kept between 1 and 10<br>
 * {@code STOP} — zoom out
 */
public class ZoomEffect extends Effect {
    private static final float MIN_FACTOR = 1.0f;
    private static final float MAX_FACTOR = 10.0f;
    /** Factor change per scroll notch. */
    private static final double STEP = 1.25;

    private float factor = MIN_FACTOR;

    public ZoomEffect() {
        super("zoom");
    }

    @Subscribe
    public void onNetworkEvent(NetworkEvent event) {
        if (!getName().equals(event.getEventId())) return;
        FriendlyByteBuf b = event.getData();
        switch (b.readUtf()) {
            case "START" -> {
                factor = clamp(b.readFloat());
                setActive(true);
            }
            case "STOP" -> reset();
            default -> {}
        }
    }

    /** Scrolling up zooms in, down zooms out; returns whether the scroll was used. */
    public boolean onScroll(double vertical) {
        if (!isActive()) return false;
        factor = clamp((float) (factor * Math.pow(STEP, vertical)));
        return true;
    }

    private static float clamp(float f) {
        return Math.min(Math.max(f, MIN_FACTOR), MAX_FACTOR);
    }

    /** How much a mouse look delta is scaled: 1 / factor while zoomed, else 1. */
    public double lookScale() {
        return isActive() ? 1.0 / factor : 1.0;
    }

    @Override
    public void reset() {
        factor = MIN_FACTOR;
        super.reset();
    }
}
