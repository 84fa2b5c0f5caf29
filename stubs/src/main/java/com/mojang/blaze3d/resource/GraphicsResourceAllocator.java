// Stand-in for Minecraft's GraphicsResourceAllocator (not served by any registry): the stand-in
// renderer allocates no transient GPU resources, so this only names the allocator in use.
package com.mojang.blaze3d.resource;

public interface GraphicsResourceAllocator {
    GraphicsResourceAllocator UNPOOLED = new GraphicsResourceAllocator() { };
}
