package gg.melravel.lectern.client.shader;

import gg.melravel.lectern.Lectern;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

/**
 * A post effect loaded from {@code assets/<namespace>/post_effect/<path>.json} and its shaders,
 * with named uniforms that callers set before each {@link #render}. It loads on first render,
 * since the game's resources are not ready when effects are built. A load or uniform failure is
 * logged once and nothing renders until {@link #reload}.
 */
public class ManagedPostEffect {
    private final Identifier id;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();
    private PostChain chain;
    private boolean failed;

    public ManagedPostEffect(Identifier id) {
        this.id = id;
    }

    /** The uniform of that name; its value is handed to the chain on every render once set. */
    public Uniform findUniform(String name) {
        return uniforms.computeIfAbsent(name, key -> new Uniform());
    }

    /** Runs the chain with the current uniform values. */
    public void render(float tickDelta) {
        if (chain == null && !failed) load();
        if (chain == null) return;
        try {
            for (Map.Entry<String, Uniform> uniform : uniforms.entrySet()) {
                if (uniform.getValue().value != null) chain.setUniform(uniform.getKey(), uniform.getValue().value);
            }
        } catch (IllegalArgumentException e) {
            fail(e.getMessage());
            return;
        }
        chain.process(tickDelta);
    }

    /** Drops the loaded chain and loads it again from the resources. */
    public void reload() {
        chain = null;
        failed = false;
        load();
    }

    private void load() {
        try {
            chain = PostChain.load(id);
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage());
        }
    }

    private void fail(String reason) {
        Lectern.LOGGER.error("Post effect {} disabled: {}", id, reason);
        chain = null;
        failed = true;
    }

    /** A value of one to sixteen floats, or an array of them. */
    public static final class Uniform {
        private float[] value;

        private float[] slot(int size) {
            if (value == null || value.length != size) value = new float[size];
            return value;
        }

        public void set(Matrix4f matrix) {
            // Column-major, as GLSL reads a mat4.
            matrix.get(slot(16));
        }

        public void set(float... values) {
            System.arraycopy(values, 0, slot(values.length), 0, values.length);
        }
    }
}
