// Stand-in for Minecraft's ParticleRenderType (not served by any registry): the particle groups.
package net.minecraft.client.particle;

public record ParticleRenderType(String name) {
    public static final ParticleRenderType SINGLE_QUADS = new ParticleRenderType("SINGLE_QUADS");
}
