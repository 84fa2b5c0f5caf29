// Stand-in for Minecraft's RemotePlayer (not served by any registry): another player in the client's
// level, for example the one a spectating client's camera follows.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class RemotePlayer extends Player {
    public RemotePlayer(ClientLevel level, UUID uuid) {
        super(level);
        setUUID(uuid);
    }
}
