package gg.melravel.lectern.effects.impl.bending;

import org.joml.Vector3f;

/**
 * Samples a wind flow at a world position and age, written into {@code out}.
 */
@FunctionalInterface
public interface WindField {

    /**
     * Writes the sampled flow into out rather than returning it; out's previous contents are
     * replaced.
     */
    void flow(float x, float y, float z, int age, Vector3f out);
}
