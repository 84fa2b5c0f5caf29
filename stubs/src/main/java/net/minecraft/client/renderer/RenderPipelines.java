// Stand-in for Minecraft's RenderPipelines (not served by any registry): the snippets the mod
// builds on, the vanilla pipelines it names, and the registry of every pipeline.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RenderPipelines {
    private static final Map<String, RenderPipeline> PIPELINES_BY_LOCATION = new LinkedHashMap<>();

    /**
     * These snippets set no vertex or fragment shader and no sampler, unlike Minecraft's, whose
     * GUI, debug and particle snippets name their shaders.
     */
    public static final RenderPipeline.Snippet GUI_TEXTURED_SNIPPET = RenderPipeline.builder()
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
            .buildSnippet();
    public static final RenderPipeline.Snippet DEBUG_FILLED_SNIPPET = RenderPipeline.builder()
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
            .buildSnippet();
    public static final RenderPipeline.Snippet PARTICLE_SNIPPET = RenderPipeline.builder()
            .withVertexBinding(0, DefaultVertexFormat.PARTICLE)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
            .buildSnippet();

    public static final RenderPipeline GUI_TEXTURED = register(
            RenderPipeline.builder(GUI_TEXTURED_SNIPPET).withLocation("pipeline/gui_textured").build());
    public static final RenderPipeline TRANSLUCENT_PARTICLE = register(
            RenderPipeline.builder(PARTICLE_SNIPPET).withLocation("pipeline/translucent_particle").build());

    private RenderPipelines() {
    }

    /** Registers a pipeline under its location; a second pipeline at the same location is refused. */
    public static synchronized RenderPipeline register(RenderPipeline pipeline) {
        if (PIPELINES_BY_LOCATION.putIfAbsent(pipeline.getLocation(), pipeline) != null) {
            throw new IllegalStateException("Render pipeline " + pipeline.getLocation() + " is already registered");
        }
        return pipeline;
    }

    public static synchronized List<RenderPipeline> getStaticPipelines() {
        return new ArrayList<>(PIPELINES_BY_LOCATION.values());
    }
}
