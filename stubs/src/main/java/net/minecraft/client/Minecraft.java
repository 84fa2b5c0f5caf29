// Stand-in for Minecraft's client class (not served by any registry): the singleton holding the
// options, GUI, input handlers, renderers, the task queue and, while connected, the world, the
// player and the game mode. A client tick handles the key bindings, ticks the level with its
// entities and the particles, then fires Fabric's END_CLIENT_TICK.
package net.minecraft.client;

import com.mojang.blaze3d.platform.SDLEventHandler;
import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Minecraft {
    private static final Logger LOGGER = LogManager.getLogger("Minecraft");
    private static Minecraft instance;

    public final Options options;
    public final Gui gui;
    public final Font font = new Font();
    public final MouseHandler mouseHandler;
    public final KeyboardHandler keyboardHandler;
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    public final ParticleEngine particleEngine;
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    private final Window window = new Window();
    private final DeltaTracker.Timer deltaTracker = new DeltaTracker.Timer();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private ServerData currentServer;
    private Entity cameraEntity;

    private Minecraft() {
        // Set first: the parts below may already ask for the instance.
        instance = this;
        options = new Options();
        gui = new Gui(this);
        mouseHandler = new MouseHandler(this);
        keyboardHandler = new KeyboardHandler(this);
        gameRenderer = new GameRenderer();
        levelRenderer = new LevelRenderer();
        particleEngine = new ParticleEngine();
    }

    public static synchronized Minecraft getInstance() {
        if (instance == null) new Minecraft();
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** The entity the camera views from: the player, unless spectating another entity. */
    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(Entity entity) {
        cameraEntity = entity;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public boolean hasSingleplayerServer() {
        return false;
    }

    /** Only a singleplayer game pauses. */
    public boolean isPaused() {
        Screen screen = gui.screen();
        return hasSingleplayerServer() && screen != null && screen.isPauseScreen();
    }

    /** Queues a task for the client thread; runTick runs the queue before the tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * The play connection is up: the world is made with the player (at 0.5, 64, 0.5 holding a
     * sword, bread and planks) and the mouse is grabbed.
     */
    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
        this.currentServer = connection.getServerData();
        level = new ClientLevel();
        player = new LocalPlayer(this, level);
        player.setUUID(UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()));
        player.setPos(0.5, 64.0, 0.5);
        player.getInventory().setItem(0, new ItemStack(Items.DIAMOND_SWORD));
        player.getInventory().setItem(1, new ItemStack(Items.BREAD, 16));
        player.getInventory().setItem(2, new ItemStack(Items.OAK_PLANKS, 32));
        level.addEntity(player);
        gameMode = new MultiPlayerGameMode();
        gui.setScreen(null);
    }

    /** Leaves the world: Fabric's DISCONNECT fires while it still exists, then it is dropped. */
    public void disconnectFromWorld(Component reason) {
        ClientPacketListener old = connection;
        if (old != null) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(old, this);
        LOGGER.info("Disconnected: {}", reason.getString());
        connection = null;
        currentServer = null;
        gui.setScreen(null);
        level = null;
        player = null;
        cameraEntity = null;
        gameMode = null;
        particleEngine.clearParticles();
        mouseHandler.releaseMouse();
    }

    /** One client tick: SDL events and queued tasks are handled, then the game ticks. */
    public void runTick() {
        SDLEventHandler.pollEvents();
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        tick();
    }

    public void tick() {
        gui.tick();
        if (level != null) {
            if (gui.screen() == null && gui.overlay() == null) handleKeybinds();
            level.tick();
            level.tickEntities();
            particleEngine.tick();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    private void handleKeybinds() {
        for (int i = 0; i < 9; i++) {
            while (options.keyHotbarSlots[i].consumeClick()) player.getInventory().setSelectedSlot(i);
        }
        while (options.keyInventory.consumeClick()) {
            if (gui.screen() == null) gui.setScreen(new InventoryScreen(player));
        }
        while (options.keyAttack.consumeClick()) startAttack();
    }

    /** An attack at nothing: the arm swings and the attack cooldown restarts. */
    private void startAttack() {
        LOGGER.info("[game] attack");
        player.resetAttackStrengthTicker();
        player.swing();
    }
}
