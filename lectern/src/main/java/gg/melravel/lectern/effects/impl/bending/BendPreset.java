package gg.melravel.lectern.effects.impl.bending;

/**
 * A bending shape: each client tick it reads the live motion fields of a
 * {@link BendEmitter} and spawns whatever particles express the effect this
 * frame.
 *
 * <p>The emitter's position has already eased toward the server packet
 * (see {@link BendEmitter#advance}), so a preset just draws new particles at the
 * interpolated point.
 */
@FunctionalInterface
public interface BendPreset {

    /** Spawn this frame's particles for {@code emitter} into {@code out}. */
    void emit(BendEmitter emitter, Spawn out);

    /** Default lifetime of one emission, in client ticks; 0 runs until the
     *  server stops the channel. */
    default int life() {
        // Zero passes through update as life 0, which disables the age limit.
        return 0;
    }

    /** Whether this preset's emitter position carries on by its own velocity
     *  between server updates. */
    default boolean moving() {
        return false;
    }

    /** Wraps {@code emit} as a self-terminating one-shot of {@code life}
     *  client ticks — for bends that fire their effect and then end on their
     *  own, with no STOP from the server. */
    static BendPreset once(int life, BendPreset emit) {
        // Only life is overridden. moving() reverts to false even when emit came from flying(), so
        // wrapping order matters.
        return new BendPreset() {
            @Override
            public void emit(BendEmitter emitter, Spawn out) {
                emit.emit(emitter, out);
            }

            @Override
            public int life() {
                return life;
            }
        };
    }

    /** Marks {@code emit} as moving between server updates — its emitter
     *  position carries on by its own velocity while easing toward the
     *  packet position rather than snapping. */
    static BendPreset flying(BendPreset emit) {
        // Only moving is overridden. life() reverts to 0 even when emit came from once().
        return new BendPreset() {
            @Override
            public void emit(BendEmitter emitter, Spawn out) {
                emit.emit(emitter, out);
            }

            @Override
            public boolean moving() {
                return true;
            }
        };
    }
}
