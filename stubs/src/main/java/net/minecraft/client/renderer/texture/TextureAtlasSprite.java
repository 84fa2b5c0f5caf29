// Stand-in for Minecraft's TextureAtlasSprite (not served by any registry): a named sprite of an
// atlas; each sprite covers its whole texture here, as nothing is stitched.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public final class TextureAtlasSprite {
    private final Identifier name;

    public TextureAtlasSprite(Identifier name) {
        this.name = name;
    }

    public float getU0() { return 0.0F; }
    public float getU1() { return 1.0F; }
    public float getV0() { return 0.0F; }
    public float getV1() { return 1.0F; }

    @Override
    public String toString() {
        return "TextureAtlasSprite{" + name + "}";
    }
}
