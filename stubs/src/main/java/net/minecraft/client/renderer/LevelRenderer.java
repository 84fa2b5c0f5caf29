// Stand-in for Minecraft's LevelRenderer (not served by any registry): the world pass of a frame
// draws nothing and records the camera and fog it was given through standin.DrawLog.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;

import org.joml.Vector4f;

import standin.DrawLog;

public class LevelRenderer {

    public void render(GraphicsResourceAllocator allocator, boolean renderOutline, CameraRenderState cameraState,
            GpuBufferSlice terrainFog, Vector4f fogColor, boolean shouldRenderSky, boolean consistentDepthRequired) {
        DrawLog.record("level camera=" + cameraState.pos + " fog=" + terrainFog + " fogColor=[" + fogColor.x + ", " + fogColor.y
                + ", " + fogColor.z + ", " + fogColor.w + "] sky=" + shouldRenderSky + " outline=" + renderOutline);
    }

    /** Packed light at a position: sky light in the high half; the stand-in world has no block light. */
    public static int getLightCoords(ClientLevel level, BlockPos pos) {
        return level.getMaxLocalRawBrightness(pos) << 20;
    }
}
