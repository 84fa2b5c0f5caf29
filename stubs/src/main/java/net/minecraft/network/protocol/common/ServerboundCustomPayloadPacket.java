// Stand-in for Minecraft's ServerboundCustomPayloadPacket (not served by any registry): a plugin
// payload on its way to the server.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ServerboundCustomPayloadPacket(CustomPacketPayload payload) {
}
