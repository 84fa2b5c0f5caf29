package gg.melravel.lectern.mixin;

import com.mojang.renderpearl.backend.opengl.GlTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The OpenGL name behind a GlTexture, for binding it outside the game's renderer. */
@Mixin(GlTexture.class)
public interface IGlTextureAccessor {
    @Accessor("id")
    int lectern$getGlId();
}
