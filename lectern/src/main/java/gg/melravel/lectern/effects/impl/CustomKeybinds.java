/*
 * Lets the server define keybinds over the network and reports their presses back to it. ADD,
 * REMOVE and CLEAR messages create or drop KeyMappings in the game options. Their categories are
 * built from the server's category names and pinned above the vanilla ones. A persistent cache
 * keeps the user's rebinding of each id after removal, so it comes back when that id is registered
 * again. Key events are matched against the registered bindings and sent as KEYBIND_PRESSED
 * messages, with reportedDown tracking which presses still owe a release.
 */
package gg.melravel.lectern.effects.impl;

import com.google.gson.reflect.TypeToken;
import com.mojang.blaze3d.platform.InputConstants;

import gg.melravel.lectern.client.layout.HudLayoutScreen;
import gg.melravel.lectern.effects.Effect;
import gg.melravel.lectern.events.Subscribe;
import gg.melravel.lectern.events.impl.KeyEvent;
import gg.melravel.lectern.events.impl.NetworkEvent;
import gg.melravel.lectern.mixin.IKeyBindingCategoryAccessor;
import gg.melravel.lectern.network.NetworkManager;
import gg.melravel.lectern.utils.LegacyKeyCodes;
import gg.melravel.lectern.utils.PersistentCache;
import gg.melravel.lectern.utils.evilaccessors.GameOptionsEvilAccessor;
import gg.melravel.lectern.utils.evilaccessors.KeyBindingEvilAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

public class CustomKeybinds extends Effect {
    /**
     * Maps each server-given id to its live binding; the same bindings are also added to the game
     * options, so the two must be changed together.
     */
    private final Map<String, KeyMapping> customKeybinds = new HashMap<>();
    private final ArrayList<String> registeredKeybindIds = new ArrayList<>();
    /**
     * Ids whose press was sent to the server and whose release has not been sent yet.
     */
    private final Set<String> reportedDown = new HashSet<>();
    /**
     * User rebindings by id, kept as key values in a JSON file and written out through saveCache.
     */
    private final PersistentCache<Integer> cachedKeys = new PersistentCache<>("keybind_cache.json", new TypeToken<Map<String, Integer>>(){});

    /**
     * Static, so a category id is registered once and then reused on later registrations.
     */
    private static final Map<Identifier, KeyMapping.Category> categoryCache = new HashMap<>();
    private static final Map<Identifier, String> categoryLiteralNames = new HashMap<>();
    // Server-registered categories get pinned to the top of the menu, in
    // registration order; everything else stays below in vanilla order.
    private static final List<KeyMapping.Category> serverCategories = new ArrayList<>();

    public CustomKeybinds() {
        super("custom_keybinds");
    }

    @Subscribe
    public void onNetworkEvent(NetworkEvent event) {
        // Only messages addressed to this effect's name are read, and the fields must be read in
        // the order the server wrote them.
        if (getName().equals(event.getEventId())) {
            String action = event.getData().readUtf();

            switch (action) {
                case "ADD" -> {
                    String id = event.getData().readUtf();
                    String translationKey = event.getData().readUtf();
                    int defaultKey = LegacyKeyCodes.toScancode(event.getData().readInt());
                    String category = event.getData().readUtf();
                    // The order field is optional: if the buffer has no bytes left, it defaults to
                    // 0.
                    int order = event.getData().isReadable() ? event.getData().readInt() : 0;

                    registerKeybind(id, translationKey, defaultKey, category, order);
                }
                case "REMOVE" -> {
                    String id = event.getData().readUtf();
                    unregisterKeybind(id);
                }
                // An unknown action is ignored, and any remaining bytes stay unread.
                case "CLEAR" -> clearKeybinds();
            }
        }
    }

    @Subscribe
    public void onKeyEvent(KeyEvent event) {
        // Repeat events count as pressed, since only GLFW_RELEASE maps to false.
        boolean isPressed = (event.getAction() != GLFW.GLFW_RELEASE);

        // In the HUD layout screen only the initial press matters and is sent as a full click; the
        // binding's down state is left alone and the event goes no further.
        if (isPressed && (mc.gui.screen() instanceof HudLayoutScreen)) {
            if (event.getAction() == GLFW.GLFW_PRESS) {
                for (Map.Entry<String, KeyMapping> entry : customKeybinds.entrySet()) {
                    if (entry.getValue().matches(new net.minecraft.client.input.KeyEvent(event.getKey(), event.getScancode(), 0))) {
                        sendPagePress(entry.getKey());
                        break;
                    }
                }
            }
            return;
        }

        // Under any other screen presses are dropped, but releases still fall through, so a held
        // binding can be let go.
        if (isPressed && (mc.gui.screen() != null)) {
            return;
        }

        // Only the first matching binding gets the event; HashMap order decides which one when two
        // share a key.
        for (Map.Entry<String, KeyMapping> entry : customKeybinds.entrySet()) {
            if (entry.getValue().matches(new net.minecraft.client.input.KeyEvent(event.getKey(), event.getScancode(), 0))) {
                entry.getValue().setDown(isPressed);
                handleKeybindAction(entry.getKey(), isPressed);
                break;
            }
        }
    }

    public void registerKeybind(String id, String translationKey, int defaultKey, String category) {
        registerKeybind(id, translationKey, defaultKey, category, 0);
    }

    public void registerKeybind(String id, String translationKey, int defaultKey, String category, int order) {
        // Re-registering an id first removes the old binding, which also caches its current key,
        // so the new binding picks that key up below.
        if (customKeybinds.containsKey(id)) {
            unregisterKeybind(id);
        }

        // The category name is lowercased and every character an id cannot hold (spaces,
        // punctuation) becomes an underscore, so "My Keys" becomes lectern:my_keys and "Tom's Keys"
        // lectern:tom_s_keys. Names differing only in case or such characters share one category.
        Identifier categoryId = Identifier.fromNamespaceAndPath("lectern", category.toLowerCase().replaceAll("[^a-z0-9/._-]", "_"));
        categoryLiteralNames.put(categoryId, category);

        KeyMapping.Category cat = categoryCache.computeIfAbsent(categoryId, cId -> {
            try {
                return KeyMapping.Category.register(cId);
            } catch (IllegalArgumentException e) {
                // Already registered under this id; fall back to an unregistered instance.
                return new KeyMapping.Category(cId);
            }
        });
        pinToTop(cat);

        KeyMapping keyBinding = new KeyMapping(
                translationKey,
                InputConstants.Type.KEYBOARD,
                defaultKey,
                cat,
                order
        );

        // A cached rebinding wins over the server's default; the stored value is turned back into
        // a Key through a synthetic key event.
        if (cachedKeys.containsKey(id)) {
            keyBinding.setKey(InputConstants.getKey(new net.minecraft.client.input.KeyEvent(cachedKeys.get(id), 0, 0)));
        }

        customKeybinds.put(id, keyBinding);
        registeredKeybindIds.add(id);

        ((GameOptionsEvilAccessor) mc.options).lectern$addKey(keyBinding);
    }

    /**
     * Removing the server categories and re-inserting them at index 0 keeps them at the front in
     * first-pinned order: with [A, B] pinned and the list [X, Y, A], the result is [A, B, X, Y].
     */
    private static void pinToTop(KeyMapping.Category cat) {
        if (!serverCategories.contains(cat)) {
            serverCategories.add(cat);
        }
        List<KeyMapping.Category> categories = IKeyBindingCategoryAccessor.lectern$getCategories();
        categories.removeAll(serverCategories);
        categories.addAll(0, serverCategories);
    }

    /**
     * Overload that takes a Key, uses its value as the default and gives the binding order 0.
     */
    public void registerKeybind(String id, String translationKey, InputConstants.Key defaultKey, String category) {
        registerKeybind(id, translationKey, defaultKey.getValue(), category);
    }

    public void unregisterKeybind(String id) {
        KeyMapping keyBinding = customKeybinds.remove(id);
        if (keyBinding != null) {
            registeredKeybindIds.remove(id);
            Set<KeyMapping> keysToRemove = new HashSet<>();
            keysToRemove.add(keyBinding);

            // The bound key is read through the accessor because it differs from the default once
            // the user has rebound it.
            InputConstants.Key boundKey = ((KeyBindingEvilAccessor) keyBinding).lectern$getBoundKey();
            InputConstants.Key defaultKey = keyBinding.getDefaultKey();

            // Only bindings the user changed from the default are stored in the cache; a binding
            // back on its default drops its stored rebinding.
            if (!boundKey.equals(defaultKey)) {
                cachedKeys.put(id, boundKey.getValue());
            } else {
                cachedKeys.remove(id);
            }

            ((GameOptionsEvilAccessor) mc.options).lectern$removeKeys(keysToRemove);
        }
    }

    public void clearKeybinds() {
        if (!customKeybinds.isEmpty()) {
            for (Map.Entry<String, KeyMapping> entry : customKeybinds.entrySet()) {
                KeyMapping keyBinding = entry.getValue();

                InputConstants.Key boundKey = ((KeyBindingEvilAccessor) keyBinding).lectern$getBoundKey();
                InputConstants.Key defaultKey = keyBinding.getDefaultKey();

                // Same caching rule as unregisterKeybind, applied to every binding before they are
                // all removed from the options in one call.
                if (!boundKey.equals(defaultKey)) {
                    cachedKeys.put(entry.getKey(), boundKey.getValue());
                } else {
                    cachedKeys.remove(entry.getKey());
                }
            }

            Set<KeyMapping> keysToRemove = new HashSet<>(customKeybinds.values());
            ((GameOptionsEvilAccessor) mc.options).lectern$removeKeys(keysToRemove);
            customKeybinds.clear();
            registeredKeybindIds.clear();
        }
    }

    /**
     * Forgets every stored rebinding; bindings that are already registered keep their current
     * keys.
     */
    public void clearCache() {
        cachedKeys.clear();
    }

    public void saveCache() {
        cachedKeys.save();
    }

    public KeyMapping getKeybind(String id) {
        return customKeybinds.get(id);
    }

    public boolean isKeybindPressed(String id) {
        KeyMapping keyBinding = customKeybinds.get(id);
        return keyBinding != null && keyBinding.isDown();
    }

    public boolean wasKeybindPressed(String id) {
        KeyMapping keyBinding = customKeybinds.get(id);
        // consumeClick takes one queued click from the binding, so repeated calls drain it.
        return keyBinding != null && keyBinding.consumeClick();
    }

    /**
     * Vanilla bindings go through the same press and release bookkeeping as the custom ones.
     */
    public void handleVanillaKeybindAction(String key, boolean isPressed) {
        report(key, isPressed);
    }

    private void handleKeybindAction(String keybindId, boolean isPressed) {
        report(keybindId, isPressed);
    }

    private void report(String key, boolean isPressed) {
        // Guards are release-asymmetric on purpose: a press is only reported
        // when no screen or overlay is up, but every press that was reported
        // gets its release — even if a screen opened in between. That stops
        // hold-to-act keybinds from going sticky.
        if (isPressed) {
            if (mc.gui.screen() != null || mc.gui.overlay() != null) return;
            reportedDown.add(key);
        } else if (!reportedDown.remove(key)) {
            return;
        }
        // With no connection nothing is sent, but reportedDown has already been updated.
        if (Minecraft.getInstance().getConnection() != null) {
            NetworkManager.sendToServer("KEYBIND_PRESSED", buf -> {
                buf.writeUtf(key);
                buf.writeBoolean(isPressed);
            });
        }
    }

    // While the HUD layout screen is open, a keybind is sent as a complete
    // click (press followed by release).
    private void sendPagePress(String key) {
        if (Minecraft.getInstance().getConnection() == null) return;
        // Sends the press and then the release in one go, so nothing is added to reportedDown.
        for (boolean pressed : new boolean[]{true, false}) {
            NetworkManager.sendToServer("KEYBIND_PRESSED", buf -> {
                buf.writeUtf(key);
                buf.writeBoolean(pressed);
            });
        }
    }

    @Override
    public void reset() {
        // Clearing the bindings first caches their rebindings; reportedDown is then emptied so no
        // stale release is sent later.
        clearKeybinds();
        reportedDown.clear();
        super.reset();
    }

    public Map<String, KeyMapping> getCustomKeybinds() {
        // Returns a copy, so callers cannot change the registry.
        return new HashMap<>(customKeybinds);
    }

    public boolean isKeybindRegistered(String id) {
        return customKeybinds.containsKey(id);
    }

    public int getKeybindCount() {
        return customKeybinds.size();
    }

    public String getCategoryLiteralName(Identifier id) {
        return categoryLiteralNames.get(id);
    }

    /**
     * Lets other code give a display literal to a category that was not created through
     * registerKeybind.
     */
    public static void registerCategoryLiteralName(Identifier id, String literal) {
        categoryLiteralNames.put(id, literal);
    }

    public static String getCategoryLiteralNameStatic(Identifier id) {
        return categoryLiteralNames.get(id);
    }
}
