// Stand-in for Minecraft's RenderSetup (not served by any registry): a pipeline and the textures
// bound to its samplers.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class RenderSetup {
    final RenderPipeline pipeline;
    final Map<String, Identifier> textures;

    private RenderSetup(RenderPipeline pipeline, Map<String, Identifier> textures) {
        this.pipeline = pipeline;
        this.textures = Collections.unmodifiableMap(textures);
    }

    public static RenderSetupBuilder builder(RenderPipeline pipeline) {
        return new RenderSetupBuilder(pipeline);
    }

    /**
     * Only sampler textures can be set; Minecraft's builder also takes lightmap, overlay and
     * sorting settings.
     */
    public static final class RenderSetupBuilder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();

        private RenderSetupBuilder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public RenderSetupBuilder withTexture(String sampler, Identifier texture) {
            textures.put(sampler, texture);
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, new LinkedHashMap<>(textures));
        }
    }
}
