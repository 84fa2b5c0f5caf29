// Stand-in for Minecraft's FogData (not served by any registry): the fog of one frame.
package net.minecraft.client.renderer.fog;

import org.joml.Vector4f;

public class FogData {
    public Vector4f color = new Vector4f();
    public float environmentalStart;
    public float renderDistanceStart;
    public float environmentalEnd;
    public float renderDistanceEnd;
    public float skyEnd;
    public float cloudEnd;
}
