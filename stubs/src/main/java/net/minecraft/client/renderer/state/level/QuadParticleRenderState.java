// Stand-in for Minecraft's QuadParticleRenderState (not served by any registry): the particle quads
// of one frame, per layer; drawing records one line per layer through standin.DrawLog.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.particle.SingleQuadParticle;

import org.joml.Quaternionf;

import standin.DrawLog;

public class QuadParticleRenderState {
    /** One quad: centre relative to the camera, rotation, half size, UVs, ARGB colour, packed light. */
    public record Quad(float x, float y, float z, Quaternionf rotation, float size,
            float u0, float u1, float v0, float v1, int color, int light) {
    }

    private final Map<SingleQuadParticle.Layer, List<Quad>> quads = new LinkedHashMap<>();

    public void add(SingleQuadParticle.Layer layer, float x, float y, float z, Quaternionf rotation, float size,
            float u0, float u1, float v0, float v1, int color, int light) {
        quads.computeIfAbsent(layer, l -> new ArrayList<>())
                .add(new Quad(x, y, z, new Quaternionf(rotation), size, u0, u1, v0, v1, color, light));
    }

    /** Records one draw per layer and empties the state for the next frame. */
    public void render() {
        quads.forEach((layer, list) -> DrawLog.record("particles pipeline=" + layer.pipeline().getLocation()
                + " atlas=" + layer.textureAtlasLocation() + " quads=" + list.size()));
        quads.clear();
    }
}
