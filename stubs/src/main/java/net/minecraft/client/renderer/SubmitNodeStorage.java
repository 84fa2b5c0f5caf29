// Stand-in for Minecraft's SubmitNodeStorage (not served by any registry): meshes submitted for
// the frame being built, each with the render type to draw it with.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.MeshData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;

public class SubmitNodeStorage {
    public record Node(RenderType type, MeshData mesh) {
    }

    private final List<Node> nodes = new ArrayList<>();

    public void submit(RenderType type, MeshData mesh) {
        nodes.add(new Node(type, mesh));
    }

    /** Hands over every node submitted so far and empties the storage. */
    public List<Node> takeAll() {
        List<Node> taken = new ArrayList<>(nodes);
        nodes.clear();
        return taken;
    }
}
