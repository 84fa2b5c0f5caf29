/*
 * Plays, stops and clears world_fx entries and, after each change, renders one frame and reads the
 * fxData uniform of the latest world_fx post run. fxData holds a count at float 0, then 16 floats
 * per instance starting at float 4. A black_hole PLAY must remove the hole_big item display at its
 * position but not one 20 blocks off or one with another model, and a stopped entry must stay in
 * the block for 15 more ticks.
 */
package gg.melravel.lectern.effects.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.melravel.lectern.client.shader.PostRuns;
import gg.melravel.lectern.effects.EffectManager;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Display;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import standin.DrawLog;
import standin.launch.Host;
import standin.server.PluginServer;

class WorldFxTest {
    /**
     * %d prints the ARGB colour as a signed decimal, e.g. 0xFF00FF00 becomes -16711936, read back
     * as the same int.
     */
    private static final String TAIL = " float:0 float:1 int:%d float:0 float:0 float:0 float:0";

    @Test
    void playStopClearAndBlackHoles() {
        Host host = Host.start();
        PluginServer server = new PluginServer(line -> {});
        assertTrue(host.handshake(server));
        Minecraft mc = Minecraft.getInstance();
        // All three displays sit at y 64, z 0.5; only hole matches both the black_hole position x
        // 10.5 and the hole_big model.
        Display.ItemDisplay hole = display(10, "hole_big");
        Display.ItemDisplay far = display(30, "hole_big");
        Display.ItemDisplay other = display(10, "rock");

        server.send("world_fx utf:PLAY utf:wave utf:shockwave double:10.5 double:64 double:0.5 float:2" + TAIL.formatted(0xFF00FF00));
        server.send("world_fx utf:PLAY utf:mist utf:fog double:0 double:0 double:0 float:1" + TAIL.formatted(0x80FF0000));
        server.send("world_fx utf:PLAY utf:odd utf:comet double:0 double:0 double:0 float:1" + TAIL.formatted(0));
        server.send("world_fx utf:PLAY utf:pit utf:black_hole double:10.5 double:64 double:0.5 float:1" + TAIL.formatted(0));
        host.tick(1);
        assertTrue(hole.isRemoved());
        assertTrue(!far.isRemoved() && !other.isRemoved());
        // Three of the four PLAYs are listed.
        assertEquals(3, EffectManager.getEffect(WorldFx.class).describe().size());
        server.send("world_fx utf:STOP utf:pit");
        // 16 ticks gives the stopped pit time to leave the block; the wave below is still counted
        // after 15 and gone after 16.
        host.tick(16);

        float[] fx = frame();
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        // Two instances: the fog at floats 4 to 19, the shockwave at 20 to 35.
        assertEquals(2, fx[0]);
        // The global fog first: kind 7, colour from the ARGB (alpha 0x80).
        assertArrayEquals(new float[] {7, 1, 0, 0, 128 / 255f}, new float[] {fx[4], fx[12], fx[13], fx[14], fx[15]}, 1e-5f);
        // Then the shockwave, relative to the camera, green.
        assertArrayEquals(new float[] {1, (float) (10.5 - cam.x), (float) (64 - cam.y), 0, 0, 1, 0, 1},
                new float[] {fx[20], fx[24], fx[25], fx[26], fx[28], fx[29], fx[30], fx[31]}, 1e-4f);

        server.send("world_fx utf:STOP utf:wave");
        host.tick(15);
        // 15 ticks after STOP the wave is still one of the two instances.
        assertEquals(2, frame()[0]);
        host.tick(1);
        assertEquals(1, frame()[0]);

        server.send("world_fx utf:CLEAR");
        host.tick(1);
        // CLEAR leaves no world_fx post run in the frame, so PostRuns.last finds no line and
        // returns null.
        assertNull(frame());
    }

    private static Display.ItemDisplay display(double x, String model) {
        Minecraft mc = Minecraft.getInstance();
        Display.ItemDisplay display = new Display.ItemDisplay(mc.level);
        ItemStack stack = new ItemStack(Items.DIAMOND_SWORD);
        stack.set(DataComponents.ITEM_MODEL, Identifier.fromNamespaceAndPath("blackhole", model));
        display.setItemStack(stack);
        display.setPos(x, 64, 0.5);
        mc.level.addEntity(display);
        return display;
    }

    /**
     * Clears the log first so PostRuns.last sees only this frame's run.
     */
    private static float[] frame() {
        DrawLog.clear();
        Host.start().frame();
        return PostRuns.last("lectern:world_fx", "fxData");
    }
}
