package gg.melravel.lectern.effects.impl;

import gg.melravel.lectern.client.shader.ManagedPostEffect;
import gg.melravel.lectern.effects.Effect;
import gg.melravel.lectern.events.Subscribe;
import gg.melravel.lectern.events.impl.NetworkEvent;
import gg.melravel.lectern.events.impl.Render3DEvent;
import gg.melravel.lectern.events.impl.TickEvent;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A scan wave spreading from a point, drawn through the {@code scan_pulse} post pass.
 *
 * <p>Wire format (the event id is this effect's name):<br>
 * {@code START x, y, z} — doubles, the world origin of the pulse<br>
 * {@code STOP}
 */
public class ScanPulse extends Effect {
    private static final Identifier POST_EFFECT_ID = Identifier.fromNamespaceAndPath("lectern", "scan_pulse");

    private final ManagedPostEffect postEffect;
    private double originX, originY, originZ;
    /** Client ticks since START. */
    private int ticks;

    private final Matrix4f viewInverse = new Matrix4f();
    private final Matrix4f projectionInverse = new Matrix4f();
    private final Vector3f cameraPos = new Vector3f();

    public ScanPulse() {
        super("scan_pulse");
        this.postEffect = new ManagedPostEffect(POST_EFFECT_ID);
    }

    @Subscribe
    public void onNetworkEvent(NetworkEvent event) {
        if (!getName().equals(event.getEventId())) return;
        FriendlyByteBuf b = event.getData();
        switch (b.readUtf()) {
            case "START" -> {
                // Every field is read before any is kept, so a short packet changes nothing.
                double x = b.readDouble();
                double y = b.readDouble();
                double z = b.readDouble();
                originX = x;
                originY = y;
                originZ = z;
                ticks = 0;
                setActive(true);
            }
            case "STOP" -> setActive(false);
            default -> {}
        }
    }

    @Subscribe
    public void onTick(TickEvent event) {
        if (isActive()) ticks++;
    }

    public void setFrameMatrices(Matrix4f view, Matrix4f projection, Vector3f cameraPos) {
        this.viewInverse.set(view).invert();
        this.projectionInverse.set(projection).invert();
        this.cameraPos.set(cameraPos);
    }

    @Subscribe
    public void onRender3D(Render3DEvent event) {
        if (!isActive()) return;
        postEffect.findUniform("ProjInverse").set(projectionInverse);
        postEffect.findUniform("ViewInverse").set(viewInverse);
        postEffect.findUniform("CameraPos").set(cameraPos.x, cameraPos.y, cameraPos.z);
        // The origin goes relative to the camera, which keeps the float values small.
        postEffect.findUniform("PulseOrigin").set((float) (originX - cameraPos.x),
                (float) (originY - cameraPos.y), (float) (originZ - cameraPos.z));
        // Seconds, 0.05 per tick, placed between ticks by the tick delta.
        postEffect.findUniform("PulseTime").set((ticks + event.getTickDelta()) * 0.05f);
        postEffect.render(event.getTickDelta());
    }
}
