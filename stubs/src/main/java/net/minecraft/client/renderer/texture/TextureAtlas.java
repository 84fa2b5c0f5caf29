// Stand-in for Minecraft's TextureAtlas (not served by any registry): only the atlas locations.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public final class TextureAtlas {
    public static final Identifier LOCATION_PARTICLES = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/particles.png");

    private TextureAtlas() {
    }
}
