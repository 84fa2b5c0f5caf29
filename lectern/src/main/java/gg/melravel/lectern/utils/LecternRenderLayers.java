/*
 * Registers custom RenderPipelines through RenderPipelines.register while the class is
 * initialized, and exposes factories that wrap each pipeline in a RenderType, plus one particle
 * layer. The pipelines vary along a few axes: base snippet (GUI textured, debug filled or
 * particle), vertex format, topology, blend (OVERLAY for the additive ones, TRANSLUCENT for the
 * rest), culling, and a depth state given as a compare op plus a write flag. Textured factories
 * bind the caller's texture to Sampler0; untextured ones bind nothing. Every factory builds a
 * fresh RenderSetup and RenderType per call, and emissiveParticle picks a particle layer depending
 * on whether Iris reports an active shader pack.
 */
package gg.melravel.lectern.utils;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import gg.melravel.lectern.compat.IrisCompat;

import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

/**
 * Lectern render types built on custom RenderPipelines.
 */
public final class LecternRenderLayers {

    /**
     * Holds only static pipelines and factories; the private constructor keeps it from being
     * instantiated.
     */
    private LecternRenderLayers() {}

    // Additive textured quads with depth testing but no depth writes.

    private static final RenderPipeline ADDITIVE_TEX_COLOR_PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.GUI_TEXTURED_SNIPPET)
                    .withLocation("lectern_additive_tex_color")
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withColorTargetState(new ColorTargetState(BlendFunction.OVERLAY))
                    .withCull(false)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .build()
    );

    /**
     * Same as {@link #additiveTexturedQuads(Identifier)} but with depth testing disabled.
     */
    private static final RenderPipeline ADDITIVE_TEX_COLOR_NO_DEPTH_PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.GUI_TEXTURED_SNIPPET)
                    .withLocation("lectern_additive_tex_color_no_depth")
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withColorTargetState(new ColorTargetState(BlendFunction.OVERLAY))
                    .withCull(false)
                    .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
                    .build()
    );

    /**
     * Additive color-only quads without depth testing.
     */
    private static final RenderPipeline ADDITIVE_COLOR_NO_DEPTH_PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
                    .withLocation("lectern_additive_color_no_depth")
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withColorTargetState(new ColorTargetState(BlendFunction.OVERLAY))
                    .withCull(false)
                    .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
                    .build()
    );

    /**
     * Additive color quads (via {@link BlendFunction#OVERLAY}) with depth testing but no
     * depth writes.
     */
    private static final RenderPipeline ADDITIVE_COLOR_PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
                    .withLocation("lectern_additive_color")
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withColorTargetState(new ColorTargetState(BlendFunction.OVERLAY))
                    .withCull(false)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .build()
    );

    /**
     * Translucent color quads with depth testing but no depth writes.
     */
    private static final RenderPipeline SOFT_COLOR_PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
                    .withLocation("lectern_soft_color")
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .withCull(false)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .build()
    );

    /**
     * Textured transparent quads that write depth.
     */
    private static final RenderPipeline POSITION_TEX_PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.GUI_TEXTURED_SNIPPET)
                    .withLocation("lectern_position_tex")
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
                    .build()
    );

    /**
     * Soft textured quads with depth testing but no depth writes.
     */
    private static final RenderPipeline SOFT_TEX_COLOR_PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.GUI_TEXTURED_SNIPPET)
                    .withLocation("lectern_soft_tex_color")
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .withCull(false)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .build()
    );

    /**
     * Backface-visible translucent textured quads that write depth.
     */
    private static final RenderPipeline ENTITY_TEX_NO_CULL_PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.GUI_TEXTURED_SNIPPET)
                    .withLocation("lectern_entity_tex_no_cull")
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .withCull(false)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
                    .build()
    );

    /**
     * Triangle-list variant of {@link #ENTITY_TEX_NO_CULL_PIPELINE}.
     */
    private static final RenderPipeline ENTITY_TEX_TRIANGLES_PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.GUI_TEXTURED_SNIPPET)
                    .withLocation("lectern_entity_tex_triangles")
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .withCull(false)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
                    .build()
    );

    /**
     * Translucent textured blob shadows with depth testing but no depth writes.
     */
    private static final RenderPipeline BLOB_SHADOW_PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.GUI_TEXTURED_SNIPPET)
                    .withLocation("lectern_blob_shadow")
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .withCull(false)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
                    .build()
    );

    /**
     * Translucent lines with no depth test.
     */
    private static final RenderPipeline DEBUG_LINES_NO_DEPTH_PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
                    .withLocation("lectern_debug_lines_no_depth")
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.DEBUG_LINES)
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .withCull(false)
                    .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
                    .build()
    );

    /**
     * Translucent color quads with depth testing and depth writes.
     */
    private static final RenderPipeline COLOR_QUADS_PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
                    .withLocation("lectern_color_quads")
                    .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    .withCull(false)
                    .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
                    .build()
    );

    /**
     * Particle pipeline with additive blending.
     */
    public static final RenderPipeline ADDITIVE_PARTICLE_PIPELINE = RenderPipelines.register(
            RenderPipeline.builder(RenderPipelines.PARTICLE_SNIPPET)
                    .withLocation("lectern_additive_particle")
                    .withColorTargetState(new ColorTargetState(BlendFunction.OVERLAY))
                    .build()
    );

    /**
     * Particle pass for additive emissive effects.
     */
    public static final SingleQuadParticle.Layer ADDITIVE_PARTICLE = new SingleQuadParticle.Layer(
            true,
            TextureAtlas.LOCATION_PARTICLES,
            ADDITIVE_PARTICLE_PIPELINE
    );

    /**
     * Picks the emissive particle layer: {@link SingleQuadParticle.Layer#TRANSLUCENT TRANSLUCENT}
     * while a shader pack is in use, otherwise {@link #ADDITIVE_PARTICLE}.
     */
    public static SingleQuadParticle.Layer emissiveParticle() {
        // Checked on each call rather than once, so a shader pack toggled at runtime changes the
        // returned layer; a caller that stores the result keeps whatever was picked at that time.
        if (IrisCompat.shaderPackInUse()) {
            return SingleQuadParticle.Layer.TRANSLUCENT;
        }
        // ADDITIVE_PARTICLE is one shared Layer built at class load, pairing the particle atlas
        // with ADDITIVE_PARTICLE_PIPELINE, which keeps PARTICLE_SNIPPET's settings apart from the
        // OVERLAY blend.
        return ADDITIVE_PARTICLE;
    }

    /**
     * Additive textured quads with depth testing but no depth writes.
     */
    public static RenderType additiveTexturedQuads(Identifier texture) {
        // Every textured factory follows this shape: "Sampler0" is bound to the given texture and
        // a new RenderSetup and RenderType are built on each call; nothing is cached, so two calls
        // with the same texture give two separate RenderType objects.
        RenderSetup setup = RenderSetup.builder(ADDITIVE_TEX_COLOR_PIPELINE)
                .withTexture("Sampler0", texture)
                .createRenderSetup();
        // The type name equals the pipeline's location string; all types from this factory share
        // that name whatever texture is bound, so the name alone does not identify the texture.
        return RenderType.create("lectern_additive_tex_color", setup);
    }

    /**
     * Same blending as {@link #additiveTexturedQuads(Identifier)} but with depth testing disabled.
     */
    public static RenderType additiveTexturedQuadsNoDepth(Identifier texture) {
        // Differs from additiveTexturedQuads only in the pipeline: ALWAYS_PASS draws the quad even
        // where world geometry is in front of it, and with writes off the depth buffer is left
        // unchanged.
        RenderSetup setup = RenderSetup.builder(ADDITIVE_TEX_COLOR_NO_DEPTH_PIPELINE)
                .withTexture("Sampler0", texture)
                .createRenderSetup();
        return RenderType.create("lectern_additive_tex_color_no_depth", setup);
    }

    /**
     * Untextured additive quads: the pipeline uses DEBUG_FILLED_SNIPPET with POSITION_COLOR
     * vertices, so vertices carry only position and color, and the OVERLAY blend adds them onto
     * what is already drawn; depth is tested with GREATER_THAN_OR_EQUAL and never written.
     */
    public static RenderType additiveColorQuads() {
        // No texture is bound, unlike the textured factories; the builder carries only the
        // pipeline.
        RenderSetup setup = RenderSetup.builder(ADDITIVE_COLOR_PIPELINE)
                .createRenderSetup();
        return RenderType.create("lectern_additive_color", setup);
    }

    /**
     * Same vertices and OVERLAY blend as additiveColorQuads, but ALWAYS_PASS lets the quads show
     * through geometry, and they never write depth.
     */
    public static RenderType additiveColorQuadsNoDepth() {
        RenderSetup setup = RenderSetup.builder(ADDITIVE_COLOR_NO_DEPTH_PIPELINE)
                .createRenderSetup();
        return RenderType.create("lectern_additive_color_no_depth", setup);
    }

    /**
     * Translucent counterpart of additiveColorQuads: TRANSLUCENT blending mixes by vertex alpha
     * instead of adding, with GREATER_THAN_OR_EQUAL testing and no depth writes, so overlapping
     * soft quads do not hide each other through the depth buffer.
     */
    public static RenderType softColorQuads() {
        RenderSetup setup = RenderSetup.builder(SOFT_COLOR_PIPELINE)
                .createRenderSetup();
        return RenderType.create("lectern_soft_color", setup);
    }

    /**
     * Textured form of softColorQuads: POSITION_TEX_COLOR vertices on GUI_TEXTURED_SNIPPET,
     * TRANSLUCENT blend, no culling, depth tested without writes.
     */
    public static RenderType softTexturedQuads(Identifier texture) {
        RenderSetup setup = RenderSetup.builder(SOFT_TEX_COLOR_PIPELINE)
                .withTexture("Sampler0", texture)
                .createRenderSetup();
        return RenderType.create("lectern_soft_tex_color", setup);
    }

    /**
     * Apart from the particle pipeline, this is the only pipeline that doesn't call
     * withCull(false), so its culling follows GUI_TEXTURED_SNIPPET; unlike the soft and additive
     * types it also writes depth.
     */
    public static RenderType positionTexturedQuads(Identifier texture) {
        RenderSetup setup = RenderSetup.builder(POSITION_TEX_PIPELINE)
                .withTexture("Sampler0", texture)
                .createRenderSetup();
        return RenderType.create("lectern_position_tex", setup);
    }

    /**
     * Translucent no-cull textured quads that write depth. Use for multi-sided effect geometry
     * so back-facing fragments still fill the depth buffer.
     */
    public static RenderType entityTexturedQuadsNoCull(Identifier texture) {
        // Same blend, vertex format, compare op and depth writes as positionTexturedQuads; the
        // difference is that this pipeline turns culling off explicitly.
        RenderSetup setup = RenderSetup.builder(ENTITY_TEX_NO_CULL_PIPELINE)
                .withTexture("Sampler0", texture)
                .createRenderSetup();
        return RenderType.create("lectern_entity_tex_no_cull", setup);
    }

    /**
     * Variant of {@link #entityTexturedQuadsNoCull(Identifier)} for triangle-list geometry.
     */
    public static RenderType entityTexturedTriangles(Identifier texture) {
        // The only pipeline here that sets TRIANGLES topology, so vertices must come in groups of
        // three rather than four; every other setting matches entityTexturedQuadsNoCull.
        RenderSetup setup = RenderSetup.builder(ENTITY_TEX_TRIANGLES_PIPELINE)
                .withTexture("Sampler0", texture)
                .createRenderSetup();
        return RenderType.create("lectern_entity_tex_triangles", setup);
    }

    /**
     * Translucent textured blob shadows.
     */
    public static RenderType blobShadow(Identifier texture) {
        // Same settings as softTexturedQuads (TRANSLUCENT, no cull, depth tested without writes)
        // under a separate location and type name.
        RenderSetup setup = RenderSetup.builder(BLOB_SHADOW_PIPELINE)
                .withTexture("Sampler0", texture)
                .createRenderSetup();
        return RenderType.create("lectern_blob_shadow", setup);
    }

    /**
     * Translucent colored quads.
     */
    public static RenderType colorQuads() {
        // Same as softColorQuads except that depth writes are on, so these quads update the depth
        // buffer that later draws are tested against.
        RenderSetup setup = RenderSetup.builder(COLOR_QUADS_PIPELINE)
                .createRenderSetup();
        return RenderType.create("lectern_color_quads", setup);
    }

    /**
     * Debug lines with no depth test.
     */
    public static RenderType debugLinesNoDepth() {
        // DEBUG_LINES topology with POSITION_COLOR vertices; ALWAYS_PASS with writes off makes the
        // lines show through all geometry and leaves depth untouched.
        RenderSetup setup = RenderSetup.builder(DEBUG_LINES_NO_DEPTH_PIPELINE)
                .createRenderSetup();
        return RenderType.create("lectern_debug_lines_no_depth", setup);
    }

}
