// Stand-in for Minecraft's PoseStack (not served by any registry): the pose matrix (only one
// level: nothing pushes).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Pose pose = new Pose(new Matrix4f());

    public Pose last() {
        return pose;
    }

    public void mulPose(Quaternionf rotation) {
        last().pose.rotate(rotation);
    }

    public static final class Pose {
        private final Matrix4f pose;

        Pose(Matrix4f pose) {
            this.pose = pose;
        }

        public Matrix4f pose() { return pose; }
    }
}
