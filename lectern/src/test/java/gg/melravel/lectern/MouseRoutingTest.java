package gg.melravel.lectern;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.abort;

import gg.melravel.lectern.events.Subscribe;
import gg.melravel.lectern.events.impl.MouseEvent;

import imgui.ImGui;
import imgui.ImGuiIO;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LoadingOverlay;

import org.junit.jupiter.api.Test;

import standin.launch.Host;
import standin.server.PluginServer;

/** Buttons and scroll through MouseMixin, with zoom, head lock, management mode and the loading overlay. */
class MouseRoutingTest {
    private final Minecraft mc = Minecraft.getInstance();
    private final PluginServer server = new PluginServer();
    private Host host;

    public static class Canceller {
        boolean cancel;

        @Subscribe
        public void onMouse(MouseEvent event) {
            event.setCancelled(cancel);
        }
    }

    @Test
    void mouseRouting() {
        host = Host.start();
        Canceller canceller = new Canceller();
        Lectern.getEventBus().register(canceller);
        assertTrue(host.handshake(server));
        server.send("custom_keybinds utf:ADD utf:dash utf:key.lectern.dash int:71 utf:Dash");
        host.tick(1);

        // A cancelled click reaches nothing; a right click is reported as GLFW's button 1.
        int mark = server.received().size();
        canceller.cancel = true;
        host.mouse(1, 1);
        assertFalse(mc.options.keyAttack.isDown());
        canceller.cancel = false;
        host.mouse(3, 1);
        host.mouse(3, 0);
        // Scroll is reported and still scrolls the hotbar; with Ctrl+Alt held it is a click that is consumed.
        host.scroll(1);
        int slot = mc.player.getInventory().getSelectedSlot();
        host.key(224, 1);
        host.key(226, 1);
        host.scroll(-1);
        host.key(226, 0);
        host.key(224, 0);
        assertEquals(slot, mc.player.getInventory().getSelectedSlot());
        assertEquals(List.of("key.mouse.1 bool:true", "key.mouse.1 bool:false", "mouse.scroll.up bool:true",
                "mouse.scroll.ctrl_alt.down bool:true", "mouse.scroll.ctrl_alt.down bool:false"), keybindsSince(mark));

        // The loading overlay does not keep the click from the game.
        mc.gui.setOverlay(new LoadingOverlay());
        host.mouse(1, 1);
        assertTrue(mc.options.keyAttack.isDown());
        host.mouse(1, 0);
        mc.gui.setOverlay(null);

        // Zoom takes the scroll (2 notches up: factor 2 * 1.25^2) and slows looking by the factor.
        float plain = turn();
        server.send("zoom utf:START float:2");
        host.tick(1);
        host.scroll(2);
        assertEquals(slot, mc.player.getInventory().getSelectedSlot());
        assertEquals(plain / 3.125f, turn(), 1e-4);
        server.send("zoom utf:STOP");
        server.send("head_lock utf:START");
        host.tick(1);
        assertEquals(0f, turn());
        server.send("head_lock utf:STOP");

        // Management mode: buttons and the wheel go to ImGui, the player neither turns nor grabs the mouse.
        server.send("management_mode utf:ENABLE");
        host.tick(1);
        mark = server.received().size();
        host.mouse(3, 1);
        host.scroll(1);
        assertEquals(0f, turn());
        assertEquals(List.of(), keybindsSince(mark));
        assertEquals(slot, mc.player.getInventory().getSelectedSlot());
        // The grab is refused: once management mode ends, the ungrabbed mouse still does not turn the player.
        mc.mouseHandler.releaseMouse();
        mc.mouseHandler.grabMouse();
        server.send("management_mode utf:DISABLE");
        host.tick(1);
        assertEquals(0f, turn());
        mc.mouseHandler.grabMouse();
        assertEquals(plain, turn());
        // ImGui got the click and the wheel, where its native library loads (x86-64 only).
        ImGuiIO io;
        try {
            io = ImGui.getIO();
        } catch (LinkageError noNative) {
            io = abort("no ImGui native library here: " + noNative);
        }
        io.setDisplaySize(100, 100);
        io.getFonts().build();
        io.setDeltaTime(1 / 60f);
        io.setConfigInputTrickleEventQueue(false);
        ImGui.newFrame();
        assertTrue(io.getMouseDown(1));
        assertEquals(1f, io.getMouseWheel());
        ImGui.endFrame();
    }

    /** The player's yaw change for 10 pixels of mouse movement over one frame. */
    private float turn() {
        float before = mc.player.getYRot();
        host.look(10, 0);
        host.frame();
        return mc.player.getYRot() - before;
    }

    private List<String> keybindsSince(int mark) {
        List<PluginServer.Frame> frames = server.received();
        return frames.subList(mark, frames.size()).stream().filter(f -> f.id().equals("KEYBIND_PRESSED"))
                .map(f -> f.text().replaceFirst(".* utf:", "")).toList();
    }
}
