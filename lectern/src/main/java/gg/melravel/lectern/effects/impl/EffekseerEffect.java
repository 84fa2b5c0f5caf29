package gg.melravel.lectern.effects.impl;

import gg.melravel.lectern.client.effekseer.EffekDefinition;
import gg.melravel.lectern.client.effekseer.EffekRegistry;
import gg.melravel.lectern.client.effekseer.ParticleEmitter;
import gg.melravel.lectern.effects.Effect;
import gg.melravel.lectern.events.Subscribe;
import gg.melravel.lectern.events.impl.NetworkEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

/**
 * Effekseer effects placed in the world by the server, one emitter per id; the
 * {@code EffekRenderer} culls and draws them each frame.
 *
 * <p>Wire format (the event id is this effect's name):<br>
 * {@code PLAY  id, file, x, y, z, scale} — file is an effect id such as
 * {@code lectern:disaster_tornado}; x, y, z doubles, scale a float; an unknown file is read and
 * ignored; a running emitter with the same id is replaced<br>
 * {@code MOVE  id, x, y, z} — doubles; glides the emitter there over the interval since its last
 * PLAY or MOVE (a jump over 48 blocks snaps)<br>
 * {@code STOP  id} — stop the named emitter<br>
 * {@code CLEAR}    — stop every emitter
 */
public class EffekseerEffect extends Effect {
    private final Map<String, ParticleEmitter> emitters = new ConcurrentHashMap<>();

    public EffekseerEffect() {
        super("effekseer");
    }

    @Subscribe
    public void onNetworkEvent(NetworkEvent event) {
        if (!getName().equals(event.getEventId())) return;
        FriendlyByteBuf b = event.getData();
        switch (b.readUtf()) {
            case "PLAY" -> {
                String id = b.readUtf();
                Identifier file = Identifier.tryParse(b.readUtf());
                double x = b.readDouble();
                double y = b.readDouble();
                double z = b.readDouble();
                float scale = b.readFloat();
                EffekDefinition definition = file == null ? null : EffekRegistry.get(file);
                if (definition == null) return;
                ParticleEmitter emitter = definition.play();
                emitter.setScale(scale, scale, scale);
                // Placed through glideTo, so the first MOVE glides over the time since this PLAY.
                emitter.glideTo((float) x, (float) y, (float) z);
                ParticleEmitter previous = emitters.put(id, emitter);
                if (previous != null) previous.stop();
                setActive(true);
            }
            case "MOVE" -> {
                ParticleEmitter emitter = emitters.get(b.readUtf());
                double x = b.readDouble();
                double y = b.readDouble();
                double z = b.readDouble();
                if (emitter != null) emitter.glideTo((float) x, (float) y, (float) z);
            }
            case "STOP" -> {
                ParticleEmitter emitter = emitters.remove(b.readUtf());
                if (emitter != null) emitter.stop();
                setActive(!emitters.isEmpty());
            }
            case "CLEAR" -> reset();
            default -> {}
        }
    }

    @Override
    public void reset() {
        emitters.values().forEach(ParticleEmitter::stop);
        emitters.clear();
        super.reset();
    }
}
