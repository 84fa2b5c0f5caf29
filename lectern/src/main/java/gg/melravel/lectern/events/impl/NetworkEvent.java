package gg.melravel.lectern.events.impl;

import net.minecraft.network.FriendlyByteBuf;

/** One routed server frame: its lowercase event id and its body. */
public class NetworkEvent {
    private final String eventId;
    private final FriendlyByteBuf data;

    public NetworkEvent(String eventId, FriendlyByteBuf data) {
        this.eventId = eventId;
        this.data = data;
    }

    public String getEventId() {
        return eventId;
    }

    public FriendlyByteBuf getData() {
        return data;
    }
}
