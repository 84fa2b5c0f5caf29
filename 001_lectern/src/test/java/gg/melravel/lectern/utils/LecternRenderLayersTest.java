package gg.melravel.lectern.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

import standin.launch.Host;

/** J17: render layers. */
class LecternRenderLayersTest {
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("lectern", "textures/effect/glow.png");

    private static List<String> lecternPipelines() {
        return RenderPipelines.getStaticPipelines().stream().map(p -> p.getLocation())
                .filter(location -> location.startsWith("lectern_")).toList();
    }

    @Test
    void firstUseRegistersEveryPipelineOnceAndEachFactoryPicksItsPipelineAndTexture() {
        Host.start();
        assertEquals(List.of(), lecternPipelines(), "nothing registered before the first use");

        // Factory, pipeline location (= render type name), textured.
        Map<Supplier<RenderType>, Object[]> factories = Map.ofEntries(
                Map.entry(() -> LecternRenderLayers.additiveTexturedQuads(TEXTURE), new Object[] {"lectern_additive_tex_color", true}),
                Map.entry(() -> LecternRenderLayers.additiveTexturedQuadsNoDepth(TEXTURE), new Object[] {"lectern_additive_tex_color_no_depth", true}),
                Map.entry(LecternRenderLayers::additiveColorQuads, new Object[] {"lectern_additive_color", false}),
                Map.entry(LecternRenderLayers::additiveColorQuadsNoDepth, new Object[] {"lectern_additive_color_no_depth", false}),
                Map.entry(LecternRenderLayers::softColorQuads, new Object[] {"lectern_soft_color", false}),
                Map.entry(() -> LecternRenderLayers.softTexturedQuads(TEXTURE), new Object[] {"lectern_soft_tex_color", true}),
                Map.entry(() -> LecternRenderLayers.positionTexturedQuads(TEXTURE), new Object[] {"lectern_position_tex", true}),
                Map.entry(() -> LecternRenderLayers.entityTexturedQuadsNoCull(TEXTURE), new Object[] {"lectern_entity_tex_no_cull", true}),
                Map.entry(() -> LecternRenderLayers.entityTexturedTriangles(TEXTURE), new Object[] {"lectern_entity_tex_triangles", true}),
                Map.entry(() -> LecternRenderLayers.blobShadow(TEXTURE), new Object[] {"lectern_blob_shadow", true}),
                Map.entry(LecternRenderLayers::colorQuads, new Object[] {"lectern_color_quads", false}),
                Map.entry(LecternRenderLayers::debugLinesNoDepth, new Object[] {"lectern_debug_lines_no_depth", false}));
        factories.forEach((factory, expected) -> {
            RenderType type = factory.get();
            assertEquals(expected[0], type.name());
            assertEquals(expected[0], type.pipeline().getLocation());
            assertEquals((Boolean) expected[1] ? Map.of("Sampler0", TEXTURE) : Map.of(), type.textures(), type.name());
        });
        assertSame(LecternRenderLayers.ADDITIVE_PARTICLE_PIPELINE, LecternRenderLayers.emissiveParticle().pipeline());

        List<String> registered = lecternPipelines();
        assertEquals(13, registered.size(), registered.toString());
    }
}
