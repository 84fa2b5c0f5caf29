package gg.melravel.lectern.effects.impl;

import gg.melravel.lectern.effects.Effect;
import gg.melravel.lectern.events.Subscribe;
import gg.melravel.lectern.events.impl.NetworkEvent;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Overrides the fog colour while active; read by the fog hook.
 *
 * <p>Wire format (the event id is this effect's name):<br>
 * {@code START red, green, blue} — ints, 0 to 255<br>
 * {@code STOP}
 */
public class FogColor extends Effect {
    private int red;
    private int green;
    private int blue;

    public FogColor() {
        super("fog_color");
    }

    @Subscribe
    public void onNetworkEvent(NetworkEvent event) {
        if (!getName().equals(event.getEventId())) return;
        FriendlyByteBuf b = event.getData();
        switch (b.readUtf()) {
            case "START" -> {
                // Every field is read before any is kept, so a short packet changes nothing.
                int newRed = b.readInt();
                int newGreen = b.readInt();
                int newBlue = b.readInt();
                red = newRed;
                green = newGreen;
                blue = newBlue;
                setActive(true);
            }
            case "STOP" -> setActive(false);
            default -> {}
        }
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }
}
