// Stand-in for Fabric API's FriendlyByteBufs (fabric-networking-api-v1): fresh heap buffers.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;

public final class FriendlyByteBufs {
    private FriendlyByteBufs() {}

    public static FriendlyByteBuf create() {
        return new FriendlyByteBuf(Unpooled.buffer());
    }
}
