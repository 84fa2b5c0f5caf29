// Stand-in for Minecraft's KeyboardInput (not served by any registry): reads the movement key
// mappings each tick into keyPresses and the normalized move vector.
package net.minecraft.client.player;

import net.minecraft.client.Options;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

public class KeyboardInput extends ClientInput {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    private static float calculateImpulse(boolean positive, boolean negative) {
        if (positive == negative) return 0.0F;
        return positive ? 1.0F : -1.0F;
    }

    @Override
    public void tick() {
        keyPresses = new Input(options.keyUp.isDown(), options.keyDown.isDown(), options.keyLeft.isDown(),
                options.keyRight.isDown(), options.keyJump.isDown(), options.keyShift.isDown(), options.keySprint.isDown());
        float forward = calculateImpulse(keyPresses.forward(), keyPresses.backward());
        float sideways = calculateImpulse(keyPresses.left(), keyPresses.right());
        moveVector = new Vec2(sideways, forward).normalized();
    }
}
