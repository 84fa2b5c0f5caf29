// Stand-in for Minecraft's Options (not served by any registry): the key mappings with the game's
// default keys (SDL scancodes; attack/use on SDL mouse buttons 1/3) and the options read.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.server.level.ParticleStatus;

/**
 * No options file is read or saved here, unlike Minecraft's Options.
 */
public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", 26, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", 4, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", 22, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", 7, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", 44, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 225, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 224, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 8, KeyMapping.Category.INVENTORY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 1, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, 3, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    public final KeyMapping[] keyMappings;
    public boolean hideGui;
    private final OptionInstance<Boolean> discreteMouseScroll = new OptionInstance<>(false);
    private final OptionInstance<Double> mouseWheelSensitivity = new OptionInstance<>(1.0);
    private final OptionInstance<Double> sensitivity = new OptionInstance<>(0.5);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);

    public Options() {
        for (int i = 0; i < 9; i++) {
            // SDL scancodes 30..38 are the digit keys 1..9.
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), 30 + i, KeyMapping.Category.INVENTORY);
        }
        // Only these nineteen mappings are listed, where Minecraft lists many more, such as chat
        // and drop.
        KeyMapping[] fixed = {keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint,
                keyInventory};
        keyMappings = new KeyMapping[fixed.length + 9];
        System.arraycopy(fixed, 0, keyMappings, 0, fixed.length);
        System.arraycopy(keyHotbarSlots, 0, keyMappings, fixed.length, 9);
    }

    public OptionInstance<Boolean> discreteMouseScroll() {
        return discreteMouseScroll;
    }

    public OptionInstance<Double> mouseWheelSensitivity() {
        return mouseWheelSensitivity;
    }

    public OptionInstance<Double> sensitivity() {
        return sensitivity;
    }

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }

    /**
     * Minecraft caps this by a render distance the server sends; here the option is returned as
     * set.
     */
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }
}
