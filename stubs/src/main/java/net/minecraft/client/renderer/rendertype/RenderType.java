// Stand-in for Minecraft's RenderType (not served by any registry): a named render setup whose
// draw records the mesh it was given through standin.DrawLog instead of drawing it.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.Map;

import net.minecraft.resources.Identifier;

import standin.DrawLog;

public final class RenderType {
    private final String name;
    private final RenderSetup setup;

    private RenderType(String name, RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }

    public String name() { return name; }
    public RenderPipeline pipeline() { return setup.pipeline; }
    public Map<String, Identifier> textures() { return setup.textures; }
    public VertexFormat format() { return setup.pipeline.getVertexFormat(); }
    public PrimitiveTopology mode() { return setup.pipeline.getTopology(); }

    /** Checks the mesh fits this type's pipeline and records the draw. */
    public void draw(MeshData mesh) {
        if (!mesh.format().equals(format())) {
            throw new IllegalStateException("Mesh of " + mesh.format() + " drawn with " + name + " (" + format() + ")");
        }
        if (mesh.vertexCount() % mode().vertices != 0) {
            throw new IllegalStateException(mesh.vertexCount() + " vertices do not make whole " + mode() + " for " + name);
        }
        DrawLog.record("draw " + name + " pipeline=" + pipeline().getLocation() + " textures=" + textures()
                + " vertices=" + mesh.vertexCount());
    }

    @Override
    public String toString() {
        return "RenderType[" + name + ":" + pipeline().getLocation() + "]";
    }
}
