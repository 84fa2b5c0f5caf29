/*
 * Starts a world_fx mist, motion blur, a flashlight and a scan pulse with the player at x 45000.5,
 * then renders a frame. It checks the uniforms each post effect last ran with, as PostRuns reports
 * them, against the inverse view and projection matrices and the camera position. The expected
 * matrices are read from the camera after that frame. A second frame, after moving 2 in x and
 * turning to yaw 40, must then show them as motion blur's previous view and projection.
 */
package gg.melravel.lectern.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.melravel.lectern.client.shader.PostRuns;

import java.util.Arrays;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.junit.jupiter.api.Test;

import standin.DrawLog;
import standin.launch.Host;
import standin.server.PluginServer;

class FrameMatricesTest {

    @Test
    void eachFramesMatricesReachEveryPostEffect() {
        Host host = Host.start();
        PluginServer server = new PluginServer(line -> {});
        assertTrue(host.handshake(server));
        Minecraft mc = Minecraft.getInstance();
        server.send("world_fx utf:PLAY utf:mist utf:fog double:0 double:0 double:0 float:1 float:0 float:1 int:0 float:0 float:0 float:0 float:0");
        server.send("motion_blur utf:START float:0.5");
        server.send("flashlight utf:START");
        server.send("scan_pulse utf:START double:45010.5 double:64 double:0.5");
        mc.player.setPos(45000.5, 64, 0.5);
        host.tick(2);

        Camera camera = mc.gameRenderer.mainCamera();
        frame();
        Vec3 pos = camera.position();
        // A unit quaternion's conjugate is its inverse, so this gives the view rotation.
        // Conjugating into a new Quaternionf leaves the camera's own rotation untouched.
        Matrix4f view = new Matrix4f().rotation(camera.rotation().conjugate(new Quaternionf()));
        Matrix4f projection = mc.gameRenderer.getProjectionMatrix();
        float[] viewInverse = new Matrix4f(view).invert().get(new float[16]);
        float[] projectionInverse = new Matrix4f(projection).invert().get(new float[16]);
        // A float still holds 45000.5 exactly, since 45000 needs only 16 bits and leaves room for
        // the .5.
        float[] raw = {(float) pos.x, (float) pos.y, (float) pos.z};
        for (String effect : new String[] {"motion_blur", "flashlight", "scan_pulse"}) {
            check(viewInverse, effect, "ViewInverse");
            check(projectionInverse, effect, "ProjInverse");
            // Motion blur's CameraPos is checked separately below against wrapped values.
            if (!effect.equals("motion_blur")) check(raw, effect, "CameraPos");
        }
        check(viewInverse, "world_fx", "fxMvInverse");
        check(projectionInverse, "world_fx", "fxProjInverse");
        // Motion blur's position is wrapped by 30000.
        check(new float[] {15000.5f, raw[1], 0.5f}, "motion_blur", "CameraPos");
        // The origin is relative to the camera: 45010.5 - 45000.5 = 10 in x, 0.5 - 0.5 = 0 in z,
        // and 64 minus the camera's height in y.
        check(new float[] {10, (float) (64 - pos.y), 0}, "scan_pulse", "PulseOrigin");

        // The next frame sees the first one's matrices and position as the previous ones.
        mc.player.setPos(45002.5, 64, 0.5);
        mc.player.setYRot(40);
        host.tick(2);
        frame();
        check(view.get(new float[16]), "motion_blur", "PrevView");
        check(projection.get(new float[16]), "motion_blur", "PrevProj");
        check(new float[] {2, 0, 0}, "motion_blur", "CameraMotion");
    }

    private static void frame() {
        DrawLog.clear();
        Host.start().frame();
    }

    /** Values after the last non-zero one are not recorded, so the run's value is padded. */
    private static void check(float[] expected, String effect, String name) {
        // Arrays.copyOf also cuts a longer value down, so only the first expected.length
        // components are compared, for example three for CameraPos.
        float[] actual = PostRuns.last("lectern:" + effect, name);
        assertArrayEquals(expected, Arrays.copyOf(actual, expected.length), 1e-4f, effect + " " + name);
    }
}
