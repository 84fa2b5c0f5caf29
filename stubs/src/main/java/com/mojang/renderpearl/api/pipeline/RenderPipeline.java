// Stand-in for Minecraft's RenderPipeline (not served by any registry): a plain description of
// render states, built from snippets; nothing is compiled or drawn.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;

public final class RenderPipeline {
    private final String location;
    private final VertexFormat vertexFormat;
    private final PrimitiveTopology topology;
    private final ColorTargetState colorTargetState;
    private final boolean cull;
    private final DepthStencilState depthStencilState;

    private RenderPipeline(Builder b) {
        this.location = b.location;
        this.vertexFormat = b.vertexFormat;
        this.topology = b.topology;
        this.colorTargetState = b.colorTargetState;
        this.cull = b.cull;
        this.depthStencilState = b.depthStencilState;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) snippet.applyTo(builder);
        return builder;
    }

    public String getLocation() { return location; }
    public VertexFormat getVertexFormat() { return vertexFormat; }
    public PrimitiveTopology getTopology() { return topology; }
    public ColorTargetState getColorTargetState() { return colorTargetState; }
    public boolean isCull() { return cull; }
    public DepthStencilState getDepthStencilState() { return depthStencilState; }

    @Override
    public String toString() {
        return location;
    }

    public static final class Builder {
        private String location;
        private VertexFormat vertexFormat;
        private PrimitiveTopology topology = PrimitiveTopology.QUADS;
        private ColorTargetState colorTargetState;
        private boolean cull = true;
        private DepthStencilState depthStencilState;

        public Builder withLocation(String location) { this.location = location; return this; }
        public Builder withVertexBinding(int binding, VertexFormat format) { this.vertexFormat = format; return this; }
        public Builder withPrimitiveTopology(PrimitiveTopology topology) { this.topology = topology; return this; }
        public Builder withColorTargetState(ColorTargetState state) { this.colorTargetState = state; return this; }
        public Builder withCull(boolean cull) { this.cull = cull; return this; }
        public Builder withDepthStencilState(DepthStencilState state) { this.depthStencilState = state; return this; }

        public Snippet buildSnippet() {
            Builder copy = copy();
            return copy::copyInto;
        }

        /**
         * Only location and vertex format are checked; Minecraft also refuses a pipeline without
         * vertex and fragment shaders, which this stub cannot set.
         */
        public RenderPipeline build() {
            if (location == null) throw new IllegalStateException("render pipeline without a location");
            if (vertexFormat == null) throw new IllegalStateException("render pipeline " + location + " without a vertex format");
            return new RenderPipeline(this);
        }

        private Builder copy() {
            Builder copy = new Builder();
            copyInto(copy);
            return copy;
        }

        /**
         * Topology and cull are always copied, so a later snippet puts back its own values,
         * defaults included; Minecraft's snippets carry only the values that were set.
         */
        private void copyInto(Builder to) {
            if (location != null) to.location = location;
            if (vertexFormat != null) to.vertexFormat = vertexFormat;
            to.topology = topology;
            if (colorTargetState != null) to.colorTargetState = colorTargetState;
            to.cull = cull;
            if (depthStencilState != null) to.depthStencilState = depthStencilState;
        }
    }

    /** A partial builder state that a pipeline starts from. */
    @FunctionalInterface
    public interface Snippet {
        void applyTo(Builder builder);
    }
}
