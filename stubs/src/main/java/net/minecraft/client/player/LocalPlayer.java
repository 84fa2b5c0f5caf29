// Stand-in for Minecraft's LocalPlayer (not served by any registry): ticks its keyboard input and
// walks along its move vector on flat ground (no collision or gravity); closing a container also
// closes the screen.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec2;

public class LocalPlayer extends Player {
    /** Blocks per tick walking; sprinting is 1.3 times faster, sneaking 0.3 times. */
    private static final float WALK_SPEED = 0.21585F;
    protected final Minecraft minecraft;
    public ClientInput input;

    public LocalPlayer(Minecraft minecraft, ClientLevel level) {
        super(level);
        this.minecraft = minecraft;
        this.input = new KeyboardInput(minecraft.options);
    }

    @Override
    public void tick() {
        super.tick();
        input.tick();
        Vec2 move = input.getMoveVector();
        float speed = WALK_SPEED * (input.keyPresses.shift() ? 0.3F : input.keyPresses.sprint() ? 1.3F : 1.0F);
        float sin = Mth.sin(getYRot() * ((float) Math.PI / 180F));
        float cos = Mth.cos(getYRot() * ((float) Math.PI / 180F));
        setPos(getX() + (move.x * cos - move.y * sin) * speed, getY(), getZ() + (move.y * cos + move.x * sin) * speed);
    }

    @Override
    public void closeContainer() {
        super.closeContainer();
        minecraft.gui.setScreen(null);
    }
}
