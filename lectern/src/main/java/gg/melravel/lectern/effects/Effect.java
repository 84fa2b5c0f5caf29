package gg.melravel.lectern.effects;

import net.minecraft.client.Minecraft;

/**
 * A server-driven effect. It listens for the {@code NetworkEvent} whose id is its name and is
 * reset when the client leaves a server.
 */
public abstract class Effect {
    protected final Minecraft mc = Minecraft.getInstance();
    private final String name;
    private boolean active;

    protected Effect(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Drops all state; by default only switches the effect off. */
    public void reset() {
        setActive(false);
    }
}
