package gg.melravel.lectern.client.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Position and colour quads gathered from many callers and submitted in one draw. */
public final class LecternMesh extends BufferBuilder {

    private LecternMesh() {
        super(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
    }

    public static LecternMesh begin() {
        return new LecternMesh();
    }

    /** Draws everything built so far with the render type; an empty mesh draws nothing. */
    public void draw(RenderType renderType) {
        MeshData mesh = build();
        if (mesh != null) renderType.draw(mesh);
    }
}
