// Stand-in for Minecraft's FeatureRenderDispatcher (not served by any registry): collects the
// submitted nodes into a frame whose draws are recorded through the render types.
package net.minecraft.client.renderer.feature;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeStorage;

public class FeatureRenderDispatcher {

    public PreparedFrame prepareFrame(SubmitNodeStorage submitNodeStorage) {
        return new PreparedFrame(submitNodeStorage.takeAll());
    }

    public record PreparedFrame(List<SubmitNodeStorage.Node> nodes) {
        public void execute() {
            for (SubmitNodeStorage.Node node : nodes) node.type().draw(node.mesh());
        }
    }
}
