package gg.melravel.lectern.effects.impl.horror;

import gg.melravel.lectern.effects.Effect;
import gg.melravel.lectern.events.Subscribe;
import gg.melravel.lectern.events.impl.NetworkEvent;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Pulls every fog in to a short range while active; read by the fog hook.
 *
 * <p>Wire format (the event id is this effect's name):<br>
 * {@code START alpha, fogStart, fogEnd} — floats, distances in blocks<br>
 * {@code STOP}
 */
public class DenseFog extends Effect {
    private float alpha;
    private float fogStart;
    private float fogEnd;

    public DenseFog() {
        super("dense_fog");
    }

    @Subscribe
    public void onNetworkEvent(NetworkEvent event) {
        if (!getName().equals(event.getEventId())) return;
        FriendlyByteBuf b = event.getData();
        switch (b.readUtf()) {
            case "START" -> {
                // Every field is read before any is kept, so a short packet changes nothing.
                float newAlpha = b.readFloat();
                float newStart = b.readFloat();
                float newEnd = b.readFloat();
                alpha = newAlpha;
                fogStart = newStart;
                fogEnd = newEnd;
                setActive(true);
            }
            case "STOP" -> setActive(false);
            default -> {}
        }
    }

    public float getAlpha() {
        return alpha;
    }

    public float getFogStart() {
        return fogStart;
    }

    public float getFogEnd() {
        return fogEnd;
    }
}
