package gg.melravel.lectern.effects.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.reflect.TypeToken;
import com.mojang.blaze3d.platform.InputConstants;

import gg.melravel.lectern.client.layout.HudLayoutScreen;
import gg.melravel.lectern.effects.EffectManager;
import gg.melravel.lectern.mixin.IKeyBindingCategoryAccessor;
import gg.melravel.lectern.utils.PersistentCache;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.junit.jupiter.api.Test;

import standin.launch.Host;
import standin.server.PluginServer;

/** A server keybind on G is added, reported, kept across a rebind and a restart, reset and cleared. */
class CustomKeybindsTest {
    private static final String ADD_DASH = "custom_keybinds utf:ADD utf:dash utf:key.lectern.dash int:71 utf:\"Dash Moves\"";
    private final Minecraft mc = Minecraft.getInstance();
    private final PluginServer server = new PluginServer();

    @Test
    void serverKeybindOnG() {
        Host host = Host.start();
        EffectManager.getEffect(CustomKeybinds.class).clearCache();
        assertTrue(host.handshake(server));
        server.send(ADD_DASH + " int:0");
        host.tick(1);
        KeyMapping dash = mapping("dash");
        assertTrue(dash.matches(new net.minecraft.client.input.KeyEvent(10, 10, 0)), "G is SDL scancode 10");
        List<KeyMapping.Category> order = IKeyBindingCategoryAccessor.lectern$getCategories();
        assertEquals("lectern:dash_moves", order.get(0).id().toString());
        assertTrue(order.indexOf(KeyMapping.Category.MOVEMENT) > 0);

        // A press and release; a press reported before a screen opened gets its release, a press
        // while the screen is open is not sent; the HUD layout screen sends a whole click.
        int mark = server.received().size();
        host.key(10, 1);
        host.key(10, 0);
        host.key(10, 1);
        mc.gui.setScreen(new InventoryScreen(mc.player));
        host.key(10, 0);
        host.key(10, 1);
        host.key(10, 0);
        mc.gui.setScreen(new HudLayoutScreen());
        host.key(10, 1);
        host.key(10, 0);
        mc.gui.setScreen(null);
        assertEquals(List.of("dash bool:true", "dash bool:false", "dash bool:true", "dash bool:false",
                "dash bool:true", "dash bool:false"), keybindsSince(mark));

        // Rebound to H by the player, removed and added again on G: H stays, also for a new client.
        dash.setKey(InputConstants.Type.KEYBOARD.getOrCreate(11));
        server.send("custom_keybinds utf:REMOVE utf:dash");
        host.tick(1);
        assertFalse(inOptions(dash));
        server.send(ADD_DASH);
        host.tick(1);
        dash = mapping("dash");
        assertTrue(dash.matches(new net.minecraft.client.input.KeyEvent(11, 11, 0)));
        assertEquals(11, new PersistentCache<Integer>("keybind_cache.json", new TypeToken<Map<String, Integer>>() {}).get("dash"));

        // Reset to G by the player and cleared: added again it is on G, not the stored H.
        dash.setKey(dash.getDefaultKey());
        server.send("custom_keybinds utf:CLEAR");
        host.tick(1);
        assertFalse(inOptions(dash));
        server.send(ADD_DASH);
        host.tick(1);
        assertTrue(mapping("dash").matches(new net.minecraft.client.input.KeyEvent(10, 10, 0)));

        // A category name with punctuation: its id keeps only the characters an id can hold.
        server.send("custom_keybinds utf:ADD utf:tag utf:key.lectern.tag int:84 utf:\"Tom's Keys & More\"");
        host.tick(1);
        mapping("tag");
        assertEquals("Tom's Keys & More", CustomKeybinds.getCategoryLiteralNameStatic(
                net.minecraft.resources.Identifier.fromNamespaceAndPath("lectern", "tom_s_keys___more")));
    }

    /** The server keybind, checked to be one of the game options' key mappings. */
    private KeyMapping mapping(String id) {
        KeyMapping mapping = EffectManager.getEffect(CustomKeybinds.class).getKeybind(id);
        assertTrue(inOptions(mapping));
        return mapping;
    }

    private boolean inOptions(KeyMapping mapping) {
        return Arrays.asList(mc.options.keyMappings).contains(mapping);
    }

    private List<String> keybindsSince(int mark) {
        List<PluginServer.Frame> frames = server.received();
        return frames.subList(mark, frames.size()).stream().filter(f -> f.id().equals("KEYBIND_PRESSED"))
                .map(f -> f.text().replaceFirst(".* utf:", "")).toList();
    }
}
