package gg.melravel.lectern.effects.impl.horror.analog;

import gg.melravel.lectern.effects.Effect;
import gg.melravel.lectern.events.Subscribe;
import gg.melravel.lectern.events.impl.NetworkEvent;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Dims the world while active: the fog hook multiplies the fog colour by the sky darkness.
 *
 * <p>Wire format (the event id is this effect's name):<br>
 * {@code START skyDarkness} — float, the factor fog colour is multiplied by<br>
 * {@code STOP}
 */
public class TrueDarkness extends Effect {
    private float skyDarkness = 1.0f;

    public TrueDarkness() {
        super("true_darkness");
    }

    @Subscribe
    public void onNetworkEvent(NetworkEvent event) {
        if (!getName().equals(event.getEventId())) return;
        FriendlyByteBuf b = event.getData();
        switch (b.readUtf()) {
            case "START" -> {
                skyDarkness = b.readFloat();
                setActive(true);
            }
            case "STOP" -> setActive(false);
            default -> {}
        }
    }

    public boolean isDimmingWorld() {
        return isActive();
    }

    public float getSkyDarkness() {
        return skyDarkness;
    }
}
