// Stand-in for Minecraft's ByteBufCodecs (not served by any registry): the basic wire codecs.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = new StreamCodec<>() {
        @Override
        public String decode(ByteBuf buf) {
            return FriendlyByteBuf.readUtf(buf, FriendlyByteBuf.MAX_STRING_LENGTH);
        }

        @Override
        public void encode(ByteBuf buf, String value) {
            FriendlyByteBuf.writeUtf(buf, value, FriendlyByteBuf.MAX_STRING_LENGTH);
        }
    };

    private ByteBufCodecs() {
    }
}
