/*
 * Checks that Lectern's render pipelines are not registered before the first layer factory call.
 * After the calls, each factory's render type must carry the expected pipeline location as its
 * name, the texture binding, and the blend, depth and cull states. The emissive particle layer
 * must reuse ADDITIVE_PARTICLE_PIPELINE. At the end exactly 13 pipelines with a lectern_ location
 * must be registered.
 */
package gg.melravel.lectern.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

import standin.launch.Host;

/** Render layers. */
class LecternRenderLayersTest {
    /**
     * Every textured factory gets this one texture, so each textured type is expected to bind it
     * under Sampler0.
     */
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("lectern", "textures/effect/glow.png");

    /**
     * Filtering by the lectern_ prefix ignores the static pipelines of other namespaces, so an
     * empty result means none of Lectern's are registered yet.
     */
    private static List<String> lecternPipelines() {
        return RenderPipelines.getStaticPipelines().stream().map(RenderPipeline::getLocation)
                .filter(location -> location.startsWith("lectern_")).toList();
    }

    /**
     * Joins the blend function and the depth test, then adds " write" when depth writes are on and
     * " cull" when culling is on. For example, the position-textured layer gives "TRANSLUCENT
     * GREATER_THAN_OR_EQUAL write cull".
     */
    private static String states(RenderPipeline p) {
        return p.getColorTargetState().blendFunction() + " " + p.getDepthStencilState().depthTest()
                + (p.getDepthStencilState().writeDepth() ? " write" : "") + (p.isCull() ? " cull" : "");
    }

    @Test
    void firstUseRegistersEveryPipelineOnceAndEachFactoryPicksItsPipelineAndTexture() {
        Host.start();
        assertEquals(List.of(), lecternPipelines(), "nothing registered before the first use");

        // Factory -> pipeline location (also the render type's name), textured, blend/depth/cull states.
        Map<Supplier<RenderType>, List<Object>> factories = Map.ofEntries(
                Map.entry(() -> LecternRenderLayers.additiveTexturedQuads(TEXTURE), List.of("lectern_additive_tex_color", true, "OVERLAY GREATER_THAN_OR_EQUAL")),
                Map.entry(() -> LecternRenderLayers.additiveTexturedQuadsNoDepth(TEXTURE), List.of("lectern_additive_tex_color_no_depth", true, "OVERLAY ALWAYS_PASS")),
                Map.entry(LecternRenderLayers::additiveColorQuads, List.of("lectern_additive_color", false, "OVERLAY GREATER_THAN_OR_EQUAL")),
                Map.entry(LecternRenderLayers::additiveColorQuadsNoDepth, List.of("lectern_additive_color_no_depth", false, "OVERLAY ALWAYS_PASS")),
                Map.entry(LecternRenderLayers::softColorQuads, List.of("lectern_soft_color", false, "TRANSLUCENT GREATER_THAN_OR_EQUAL")),
                Map.entry(() -> LecternRenderLayers.softTexturedQuads(TEXTURE), List.of("lectern_soft_tex_color", true, "TRANSLUCENT GREATER_THAN_OR_EQUAL")),
                Map.entry(() -> LecternRenderLayers.positionTexturedQuads(TEXTURE), List.of("lectern_position_tex", true, "TRANSLUCENT GREATER_THAN_OR_EQUAL write cull")),
                Map.entry(() -> LecternRenderLayers.entityTexturedQuadsNoCull(TEXTURE), List.of("lectern_entity_tex_no_cull", true, "TRANSLUCENT GREATER_THAN_OR_EQUAL write")),
                Map.entry(() -> LecternRenderLayers.entityTexturedTriangles(TEXTURE), List.of("lectern_entity_tex_triangles", true, "TRANSLUCENT GREATER_THAN_OR_EQUAL write")),
                Map.entry(() -> LecternRenderLayers.blobShadow(TEXTURE), List.of("lectern_blob_shadow", true, "TRANSLUCENT GREATER_THAN_OR_EQUAL")),
                Map.entry(LecternRenderLayers::colorQuads, List.of("lectern_color_quads", false, "TRANSLUCENT GREATER_THAN_OR_EQUAL write")),
                Map.entry(LecternRenderLayers::debugLinesNoDepth, List.of("lectern_debug_lines_no_depth", false, "TRANSLUCENT ALWAYS_PASS")));
        // Map.ofEntries has no defined iteration order, so every check must hold whichever factory
        // runs first, including the one that triggers registration.
        factories.forEach((factory, expected) -> {
            RenderType type = factory.get();
            assertEquals(expected.get(0), type.name());
            // Index 0 serves as both the type's name and the pipeline's location, so the two must
            // be the same string.
            assertEquals(expected.get(0), type.pipeline().getLocation());
            // A textured type must bind exactly TEXTURE under Sampler0, and an untextured one must
            // bind nothing. The cast is needed because the list holds Object.
            assertEquals((Boolean) expected.get(1) ? Map.of("Sampler0", TEXTURE) : Map.of(), type.textures(), type.name());
            assertEquals(expected.get(2), states(type.pipeline()), type.name());
        });
        // assertSame requires the very shared pipeline object, not an equal copy.
        assertSame(LecternRenderLayers.ADDITIVE_PARTICLE_PIPELINE, LecternRenderLayers.emissiveParticle().pipeline());

        List<String> registered = lecternPipelines();
        // Passing the list as the message shows the registered locations when the count is off.
        assertEquals(13, registered.size(), registered.toString());
    }
}
