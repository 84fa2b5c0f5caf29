/*
 * Starts the client side of the mod: networking, the diagnostics hook and the effect manager come
 * first, then each effect is registered, then the particle types and the Effekseer start. The
 * class holds the one static event bus the mod shares; EffectManager.register subscribes every
 * effect to it, and this class subscribes itself so it can answer the server's diagnostics
 * request.
 */
package gg.melravel.lectern;

import gg.melravel.lectern.client.diagnostics.ClientDiagnostics;
import gg.melravel.lectern.client.effekseer.EffekSystem;
import gg.melravel.lectern.client.overlay.OverlayWindow;
import gg.melravel.lectern.client.particle.LecternParticles;
import gg.melravel.lectern.effects.EffectManager;
import gg.melravel.lectern.effects.impl.CustomKeybinds;
import gg.melravel.lectern.effects.impl.EffekseerEffect;
import gg.melravel.lectern.effects.impl.FogColor;
import gg.melravel.lectern.effects.impl.HeadLock;
import gg.melravel.lectern.effects.impl.ScanPulse;
import gg.melravel.lectern.effects.impl.SharedControlEffect;
import gg.melravel.lectern.effects.impl.WorldFx;
import gg.melravel.lectern.effects.impl.ZoomEffect;
import gg.melravel.lectern.effects.impl.bending.BendSprite;
import gg.melravel.lectern.effects.impl.bending.BendingFx;
import gg.melravel.lectern.effects.impl.horror.DenseFog;
import gg.melravel.lectern.effects.impl.horror.analog.Flashlight;
import gg.melravel.lectern.effects.impl.horror.analog.MotionBlur;
import gg.melravel.lectern.effects.impl.horror.analog.TrueDarkness;
import gg.melravel.lectern.effects.impl.moderation.ManagementModeEffect;
import gg.melravel.lectern.events.EventBus;
import gg.melravel.lectern.events.Subscribe;
import gg.melravel.lectern.events.impl.NetworkEvent;
import gg.melravel.lectern.network.NetworkManager;

import net.fabricmc.api.ClientModInitializer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** The client entrypoint: joins the network, the effects, the particles and Effekseer. */
public class Lectern implements ClientModInitializer {
    public static final Logger LOGGER = LogManager.getLogger("Lectern");
    /**
     * Every effect registered through EffectManager and this entrypoint are subscribed on this
     * bus.
     */
    private static final EventBus EVENT_BUS = new EventBus();

    public static EventBus getEventBus() {
        return EVENT_BUS;
    }

    @Override
    public void onInitializeClient() {
        NetworkManager.init();
        NetworkManager.initClient();
        ClientDiagnostics.install();
        // Hooks the disconnect event, so every effect registered below is reset when the client
        // leaves a server.
        EffectManager.init();

        // Each register stores the effect under its exact class, so a second instance of the same
        // class would replace the first in the map, and also subscribes it to EVENT_BUS.
        EffectManager.register(new SharedControlEffect());
        EffectManager.register(new WorldFx());
        EffectManager.register(new CustomKeybinds());
        EffectManager.register(new BendingFx());
        EffectManager.register(new FogColor());
        EffectManager.register(new DenseFog());
        EffectManager.register(new TrueDarkness());
        EffectManager.register(new MotionBlur());
        EffectManager.register(new Flashlight());
        EffectManager.register(new ScanPulse());
        EffectManager.register(new ZoomEffect());
        EffectManager.register(new HeadLock());
        EffectManager.register(new ManagementModeEffect());
        EffectManager.register(new EffekseerEffect());
        EffectManager.register(new OverlayWindow());
        // Without this, onNetworkEvent below would never receive the diagnostics request.
        EVENT_BUS.register(this);

        BendSprite.registerTypes();
        BendSprite.registerFactories();
        LecternParticles.register();

        // Only queues the start for the client thread, because the GL context is not current yet;
        // the effect files are loaded then, so EffekRegistry stays empty until that queued task
        // has run.
        EffekSystem.init();
        LOGGER.info("Lectern client started");
    }

    /** The server asks for the diagnostics report with the event {@code client_diagnostics}. */
    @Subscribe
    public void onNetworkEvent(NetworkEvent event) {
        // The constant comes first, so a null event id compares false instead of throwing.
        if ("client_diagnostics".equals(event.getEventId())) ClientDiagnostics.report();
    }
}
