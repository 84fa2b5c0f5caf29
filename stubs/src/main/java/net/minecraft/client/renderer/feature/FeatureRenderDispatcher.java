// Stand-in for Minecraft's FeatureRenderDispatcher (not served by any registry): prepares the frame
// from the submitted features, of which the stand-ins submit none.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.SubmitNodeStorage;

public class FeatureRenderDispatcher {

    public PreparedFrame prepareFrame(SubmitNodeStorage submitNodeStorage) {
        return new PreparedFrame();
    }

    public record PreparedFrame() {
    }
}
