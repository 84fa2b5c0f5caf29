package gg.melravel.lectern.client.effekseer;

import Effekseer.swig.EffekseerEffectCore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

/** One loaded effect file and the emitters playing it. */
public final class EffekDefinition {
    private final EffekseerEffectCore effect;
    private final EffekBounds bounds;
    private final List<ParticleEmitter> emitters = new CopyOnWriteArrayList<>();

    EffekDefinition(Identifier id, EffekseerEffectCore effect) {
        this.effect = effect;
        this.bounds = EffekBounds.of(id);
    }

    /** Starts a new emitter of this effect; a no-op emitter when the runtime is down or refuses. */
    public ParticleEmitter play() {
        EffekseerManager manager = EffekSystem.getManager();
        if (manager == null) return ParticleEmitter.NOOP;
        ParticleEmitter emitter = manager.play(effect);
        if (emitter != ParticleEmitter.NOOP) emitters.add(emitter);
        return emitter;
    }

    public Stream<ParticleEmitter> emitters() {
        return emitters.stream();
    }

    /** Drops the emitters that were stopped or have finished playing. */
    public void tryCleanup() {
        emitters.removeIf(emitter -> !emitter.exists());
    }

    EffekBounds bounds() {
        return bounds;
    }
}
