package gg.melravel.lectern.client;

import gg.melravel.lectern.Lectern;
import gg.melravel.lectern.mixin.ICameraAccessor;
import gg.melravel.lectern.network.NetworkManager;
import gg.melravel.lectern.utils.evilaccessors.KeyBindingEvilAccessor;

import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec2;

/**
 * Client-side coordinator for Shared Control: either a host whose aspects are
 * driven remotely, or a controller driving a host's aspects.
 */
public final class SharedControlManager {

    /** A remotely-controlled facet of the host. */
    public enum Aspect {
        /**
         * Constant names travel over the wire via name() and are recovered with valueOf, so
         * renaming one breaks input between peers whose names differ; an unknown name is dropped
         * by the host.
         */
        MOVE, JUMP, SNEAK, LOOK, ATTACK, USE, CRAFT
    }

    public enum Role { NONE, HOST, CONTROLLER }

    private static final Minecraft mc = Minecraft.getInstance();

    /** 2s at 20 TPS. */
    private static final int STALE_TICKS = 40;

    /** Resend unchanged button/motion state at this cadence so release packets are not lost. */
    private static final int HEARTBEAT_TICKS = 10;

    /** Resend an unchanged open screen's state at this cadence. */
    private static final int STATE_REFRESH_TICKS = 20;

    /** Resend an unmoved view at this cadence so the controller's view never times out. */
    private static final int VIEW_HEARTBEAT_TICKS = 10;

    /** A remote view with no fresh sample for this long is treated as stale (ms). */
    private static final long VIEW_STALE_MS = 1000L;

    /** Exponential view smoothing rate (higher = snappier follow). */
    private static final double VIEW_SMOOTHING = 18.0;

    /** Mouse-delta-to-degrees multiplier. */
    private static final float TURN_SCALE = 0.15f;

    /** Exponential rate (1/s) at which the accumulated remote look drains into
     * the host's rotation. */
    private static final double REMOTE_LOOK_RATE = 30.0;

    private static final Identifier HOTBAR_SPRITE =
            Identifier.withDefaultNamespace("hud/hotbar");
    private static final Identifier HOTBAR_SELECTION_SPRITE =
            Identifier.withDefaultNamespace("hud/hotbar_selection");
    private static final Identifier HOTBAR_OFFHAND_SPRITE =
            Identifier.withDefaultNamespace("hud/hotbar_offhand_left");
    private static final Identifier HEART_CONTAINER_SPRITE =
            Identifier.withDefaultNamespace("hud/heart/container");
    private static final Identifier HEART_FULL_SPRITE =
            Identifier.withDefaultNamespace("hud/heart/full");
    private static final Identifier HEART_HALF_SPRITE =
            Identifier.withDefaultNamespace("hud/heart/half");
    private static final Identifier ABSORBING_FULL_SPRITE =
            Identifier.withDefaultNamespace("hud/heart/absorbing_full");
    private static final Identifier ABSORBING_HALF_SPRITE =
            Identifier.withDefaultNamespace("hud/heart/absorbing_half");
    private static final Identifier FOOD_EMPTY_SPRITE =
            Identifier.withDefaultNamespace("hud/food_empty");
    private static final Identifier FOOD_FULL_SPRITE =
            Identifier.withDefaultNamespace("hud/food_full");
    private static final Identifier FOOD_HALF_SPRITE =
            Identifier.withDefaultNamespace("hud/food_half");
    private static final Identifier ATTACK_BACKGROUND_SPRITE =
            Identifier.withDefaultNamespace("hud/crosshair_attack_indicator_background");
    private static final Identifier ATTACK_PROGRESS_SPRITE =
            Identifier.withDefaultNamespace("hud/crosshair_attack_indicator_progress");

    // ---- Host state ----
    private static Role role = Role.NONE;
    /**
     * Aspects this client yields to a controller while hosting; separate from controllerAspects,
     * and at most one of the two is non-empty because every role switch goes through clearAll.
     */
    private static final EnumSet<Aspect> controlledAspects = EnumSet.noneOf(Aspect.class);

    private static Input remoteMove = Input.EMPTY;
    private static int moveStaleTicks = 0;
    private static boolean remoteJump = false;
    private static int jumpStaleTicks = 0;
    private static boolean remoteSneak = false;
    private static int sneakStaleTicks = 0;
    private static boolean remoteAttack = false;
    private static boolean remoteUse = false;
    private static boolean prevRemoteAttack = false;
    private static boolean prevRemoteUse = false;

    /**
     * -1 matches no containerId, so the first open container always looks new and sends OPEN.
     */
    private static int lastMirroredSyncId = -1;
    private static int lastMirroredRevision = -1;
    private static int ticksSinceMirror = 0;
    private static boolean mirrorWasOpen = false;

    /** Whether the host streams its own camera to the controller. */
    private static boolean streamView = false;
    /** Last yaw/pitch streamed to the controller, to skip resending an unmoved view. */
    private static float lastSentYaw = Float.NaN;
    private static float lastSentPitch = Float.NaN;
    /** Ticks since the view was last sent — forces a heartbeat so the view on the
     * controller never times out from a legitimately still host. */
    private static int viewHeartbeat = 0;

    /**
     * Highest controller look-input sequence number applied, echoed to the
     * controller in each streamed view so it can drop already-absorbed
     * corrections. Kept across a restarted host session in {@link #startHost};
     * reset in {@link #clearAll}.
     */
    private static int appliedLookSeq = 0;

    /**
     * Accumulated remote look: incoming look deltas collect here and
     * {@link #drainRemoteLook} spreads them out over render frames instead of
     * applying each packet in a single frame.
     */
    private static double remoteLookX = 0.0;
    private static double remoteLookY = 0.0;

    /** Timestamp of the last host frame's remote-look drain. */
    private static long lastHostFrameNanos = 0L;

    /** Whether the host streams its HUD stats to the controller. */
    private static boolean streamHud = false;

    /** Ticks since the HUD stats were last sent — forces a heartbeat. */
    private static int hudHeartbeat = 0;

    /** Hash of the last HUD stats sent, to skip resending an unchanged HUD. */
    private static int lastHudHash = 0;

    // ---- Controller state ----
    private static final EnumSet<Aspect> controllerAspects = EnumSet.noneOf(Aspect.class);
    private static UUID hostUuid = null;
    private static String hostName = null;

    private static Input lastSentMove = null;
    private static int moveHeartbeat = 0;
    private static Boolean lastSentJump = null;
    private static int jumpHeartbeat = 0;
    private static Boolean lastSentSneak = null;
    private static int sneakHeartbeat = 0;
    /** LOOK deltas accumulated since the last sent batch. */
    private static double pendingLookX = 0.0;
    private static double pendingLookY = 0.0;
    /** Last attack/use key state sent, to send press/release edges only. */
    private static boolean sentAttackDown = false;
    private static boolean sentUseDown = false;

    // ---- View prediction ----
    // Every sent LOOK batch is stamped with a monotonic sequence number; the
    // displayed angle is the last host-authoritative view (which echoes the
    // highest applied sequence) plus all batches the host has not yet absorbed.

    /**
     * A look batch sent to the host but not yet known to be absorbed. Reconciled
     * by echoed sequence number; aged out after {@link #LOOK_PREDICTION_MS}.
     */
    private record LookStep(int seq, float yaw, float pitch, long sentAt) {}

    /** How long an unacknowledged look batch is assumed in flight before dropping. */
    private static final long LOOK_PREDICTION_MS = 750L;

    /** Whether a view has arrived this pairing — prediction only starts once
     * there is something to predict from. */
    private static boolean hasView = false;
    /** Host-authoritative view as streamed, with no local prediction applied. */
    private static float hostYaw = 0f;
    private static float hostPitch = 0f;
    /** Wall-clock time of the last streamed view (staleness check). */
    private static long lastViewAt = 0L;

    private static int sentLookSeq = 0;
    /** Look batches sent to the host but not yet reflected in {@link #hostYaw}. */
    private static final Deque<LookStep> unackedLook = new ArrayDeque<>();
    /** Not-yet-sent remainder of the current LOOK batch (the next stamp's delta). */
    private static float unsentYaw = 0f;
    private static float unsentPitch = 0f;

    /** The smoothed yaw/pitch actually rendered on the controller's local camera. */
    private static boolean displaySet = false;
    private static float displayYaw = 0f;
    private static float displayPitch = 0f;
    /** Timestamp of the last render frame (for frame-rate independent smoothing). */
    private static long lastFrameNanos = 0L;

    // ---- Controller HUD state (last stats streamed by the host) ----
    private static final ItemStack[] hudItems =
            new ItemStack[Inventory.getSelectionSize() + 1];
    private static int hudSelected = 0;
    private static float hudHealth = 0f;
    private static float hudMaxHealth = 0f;
    private static float hudAbsorption = 0f;
    private static int hudFood = 0;
    private static float hudAttackStrength = 1f;
    private static long lastHudAt = 0L;

    /** A remote HUD is considered stale after this many milliseconds. */
    private static final long HUD_STALE_MS = 3000L;

    private SharedControlManager() {}

    // ==================================================================
    // Session lifecycle
    // ==================================================================

    /** Starts a host session with the given aspects under remote control. */
    public static void startHost(boolean move, boolean jump, boolean sneak, boolean look,
                                 boolean attack, boolean use, boolean craft,
                                 boolean streamView, boolean streamHud) {
        // The host's applied look sequence survives a restarted host session.
        int keptLookSeq = role == Role.HOST ? appliedLookSeq : 0;
        // Runs while role still holds the old value, so a previous host session releases its held
        // attack/use keys.
        clearAll();
        role = Role.HOST;
        appliedLookSeq = keptLookSeq;
        SharedControlManager.streamView = streamView;
        SharedControlManager.streamHud = streamHud;
        if (move) controlledAspects.add(Aspect.MOVE);
        if (jump) controlledAspects.add(Aspect.JUMP);
        if (sneak) controlledAspects.add(Aspect.SNEAK);
        if (look) controlledAspects.add(Aspect.LOOK);
        if (attack) controlledAspects.add(Aspect.ATTACK);
        if (use) controlledAspects.add(Aspect.USE);
        if (craft) controlledAspects.add(Aspect.CRAFT);
        Lectern.LOGGER.info("[SharedControl] Host session active, controlled aspects: {}",
                controlledAspects);
    }

    /** Enters Controller mode for a host, taking control of one more aspect. */
    public static void startController(Aspect controlledAspect, UUID host, String name) {
        // Re-entering for the same host keeps the pairing and its view prediction and just adds
        // the aspect; a different host or role starts from a clean state.
        if (role != Role.CONTROLLER || !host.equals(hostUuid)) {
            clearAll();
            role = Role.CONTROLLER;
            hostUuid = host;
            hostName = name;
        }
        controllerAspects.add(controlledAspect);
        Lectern.LOGGER.info("[SharedControl] Now controlling {} of {}",
                controllerAspects, name);
    }

    /** Tears down host and/or controller state and returns to free play. */
    public static void clearAll() {
        // Read before anything is reset; the close itself is deferred, so the lambda re-checks the
        // screen, which may have changed before it runs.
        boolean hadMirror = mc.gui.screen() instanceof SharedControlMirrorScreen;

        // Captured before role is overwritten so the key release below still knows a host session
        // ended.
        Role oldRole = role;
        role = Role.NONE;
        controlledAspects.clear();
        remoteMove = Input.EMPTY;
        moveStaleTicks = 0;
        remoteJump = false;
        jumpStaleTicks = 0;
        remoteSneak = false;
        sneakStaleTicks = 0;
        remoteAttack = false;
        remoteUse = false;
        prevRemoteAttack = false;
        prevRemoteUse = false;
        lastMirroredSyncId = -1;
        lastMirroredRevision = -1;
        ticksSinceMirror = 0;
        mirrorWasOpen = false;
        streamView = false;
        lastSentYaw = Float.NaN;
        lastSentPitch = Float.NaN;
        viewHeartbeat = 0;
        appliedLookSeq = 0;
        remoteLookX = 0.0;
        remoteLookY = 0.0;
        lastHostFrameNanos = 0L;
        streamHud = false;
        hudHeartbeat = 0;
        lastHudHash = 0;
        lastHudAt = 0L;
        controllerAspects.clear();
        hostUuid = null;
        hostName = null;
        lastSentMove = null;
        moveHeartbeat = 0;
        lastSentJump = null;
        jumpHeartbeat = 0;
        lastSentSneak = null;
        sneakHeartbeat = 0;
        pendingLookX = 0.0;
        pendingLookY = 0.0;
        sentAttackDown = false;
        sentUseDown = false;
        hasView = false;
        lastViewAt = 0L;
        sentLookSeq = 0;
        unackedLook.clear();
        unsentYaw = 0f;
        unsentPitch = 0f;
        displaySet = false;
        lastFrameNanos = 0L;

        if (oldRole == Role.HOST) {
            releaseInjectedKeys();
        }
        if (hadMirror) {
            // Close the mirror on the client thread.
            mc.execute(() -> {
                if (mc.gui.screen() instanceof SharedControlMirrorScreen) {
                    mc.gui.setScreen(null);
                }
            });
        }
    }

    public static Role getRole() {
        return role;
    }

    public static EnumSet<Aspect> getControllerAspects() {
        return EnumSet.copyOf(controllerAspects);
    }

    public static String getHostName() {
        return hostName;
    }

    public static UUID getHostUuid() {
        return hostUuid;
    }

    public static boolean isHostAspect(Aspect aspect) {
        return role == Role.HOST && controlledAspects.contains(aspect);
    }

    public static boolean isControlling(Aspect aspect) {
        return role == Role.CONTROLLER && controllerAspects.contains(aspect);
    }

    // ==================================================================
    // Host: local input intercept
    // ==================================================================

    /**
     * Replaces the host's per-tick movement/jump/sneak input with controller
     * values for controlled aspects, and suppresses a controller's own input for
     * the aspects it drives. A null return leaves the actual input untouched.
     */
    public static Input modifyPlayerInput(Input current) {
        boolean changed = false;
        boolean forward = current.forward();
        boolean backward = current.backward();
        boolean left = current.left();
        boolean right = current.right();
        boolean jump = current.jump();
        boolean sneak = current.shift();
        boolean sprint = current.sprint();

        if (isHostAspect(Aspect.MOVE)) {
            // After 40 ticks (2 s) with no MOVE packet every direction and sprint reads released.
            // The controller resends every 10 ticks, so this takes four missed heartbeats.
            boolean stale = moveStaleTicks >= STALE_TICKS;
            forward = !stale && remoteMove.forward();
            backward = !stale && remoteMove.backward();
            left = !stale && remoteMove.left();
            right = !stale && remoteMove.right();
            sprint = !stale && remoteMove.sprint();
            changed = true;
        } else if (isControlling(Aspect.MOVE)) {
            // A controller driving MOVE must not also walk its own player with the same keys.
            forward = backward = left = right = sprint = false;
            changed = true;
        }

        if (isHostAspect(Aspect.JUMP)) {
            jump = jumpStaleTicks < STALE_TICKS && remoteJump;
            changed = true;
        } else if (isControlling(Aspect.JUMP)) {
            jump = false;
            changed = true;
        }

        if (isHostAspect(Aspect.SNEAK)) {
            sneak = sneakStaleTicks < STALE_TICKS && remoteSneak;
            changed = true;
        } else if (isControlling(Aspect.SNEAK)) {
            sneak = false;
            changed = true;
        }

        // Null tells the caller nothing was touched; a rebuilt Input would overwrite the real one
        // needlessly.
        if (!changed) {
            return null;
        }
        return new Input(forward, backward, left, right, jump, sneak, sprint);
    }

    /**
     * Converts raw directional booleans to a normalized movement vector
     * (x = sideways, y = forward).
     */
    public static Vec2 movementVectorOf(Input input) {
        float forward = movementMultiplier(input.forward(), input.backward());
        float sideways = movementMultiplier(input.left(), input.right());
        // Opposite keys cancel to 0. Diagonal input (1, 1) is scaled to unit length, roughly
        // (0.707, 0.707), so diagonals are not faster.
        return new Vec2(sideways, forward).normalized();
    }

    private static float movementMultiplier(boolean positive, boolean negative) {
        if (positive == negative) {
            return 0.0f;
        }
        return positive ? 1.0f : -1.0f;
    }

    /**
     * Handles a cursor delta. Returns true when the host's own look is under
     * remote control; a controller driving LOOK records the delta for sending
     * and for the predicted view.
     */
    public static boolean interceptLook(double dx, double dy) {
        if (isHostAspect(Aspect.LOOK)) {
            // The host's own cursor is swallowed so it cannot fight the controller.
            return true;
        }
        if (isControlling(Aspect.LOOK)) {
            pendingLookX += dx;
            pendingLookY += dy;
            // Optimistic turn: applied to the local camera immediately,
            // reconciled when the host's view arrives.
            float yaw = (float) dx * TURN_SCALE;
            float pitch = (float) dy * TURN_SCALE;
            unsentYaw += yaw;
            unsentPitch += pitch;
            // Before the first displayed frame there is nothing to nudge; that frame snaps to a
            // target that already includes unsentYaw/unsentPitch.
            if (displaySet) {
                displayYaw += yaw;
                // Pitch stays within straight up/down; yaw is left unbounded and wrapped during
                // smoothing.
                displayPitch = Mth.clamp(displayPitch + pitch, -90f, 90f);
            }
        }
        return false;
    }

    // ==================================================================
    // Host: applying remote input
    // ==================================================================

    /**
     * Applies one incoming SHARED_CONTROL_INPUT sub-packet. The aspect is
     * recovered by name and anything not in this session's controlled set is
     * ignored.
     */
    public static void applyRemoteInput(String aspectName, FriendlyByteBuf buf) {
        if (role != Role.HOST) return;
        Aspect aspect;
        // An unknown name returns before reading the payload; each sub-packet is handled on its
        // own, so the unread bytes are not reused.
        try {
            aspect = Aspect.valueOf(aspectName);
        } catch (IllegalArgumentException e) {
            return;
        }
        if (!controlledAspects.contains(aspect)) return;
        switch (aspect) {
            case MOVE -> {
                boolean forward = buf.readBoolean();
                boolean backward = buf.readBoolean();
                boolean left = buf.readBoolean();
                boolean right = buf.readBoolean();
                boolean sprint = buf.readBoolean();
                remoteMove = new Input(forward, backward, left, right, false, false, sprint);
                moveStaleTicks = 0;
            }
            case JUMP -> {
                remoteJump = buf.readBoolean();
                jumpStaleTicks = 0;
            }
            case SNEAK -> {
                remoteSneak = buf.readBoolean();
                sneakStaleTicks = 0;
            }
            case LOOK -> {
                double dx = buf.readDouble();
                double dy = buf.readDouble();
                // The sequence number is optional.
                if (buf.readableBytes() >= 4) appliedLookSeq = buf.readInt();
                // Accumulated here and drained per frame by drainRemoteLook;
                // ignored while a screen is open.
                if (mc.player != null && mc.gui.screen() == null) {
                    remoteLookX += dx;
                    remoteLookY += dy;
                }
            }
            // Held state of the attack/use key (false = release).
            case ATTACK -> remoteAttack = buf.readBoolean();
            case USE -> remoteUse = buf.readBoolean();
            case CRAFT -> applyCraftInput(buf);
        }
    }

    private static void applyCraftInput(FriendlyByteBuf buf) {
        switch (buf.readUtf()) {
            case "OPEN_INVENTORY" -> {
                if (mc.player != null && mc.gui.screen() == null) {
                    mc.gui.setScreen(new InventoryScreen(mc.player));
                }
            }
            case "CLOSE_SCREEN" -> {
                // The screen mirror tick notices the closed screen and notifies
                // the controller.
                if (mc.player != null && mc.gui.screen() instanceof AbstractContainerScreen<?>) {
                    mc.player.closeContainer();
                    mc.gui.setScreen(null);
                }
            }
            case "CLICK" -> {
                int syncId = buf.readInt();
                int slotId = buf.readInt();
                int button = buf.readInt();
                String actionName = buf.readUtf();
                ContainerInput actionType;
                try {
                    actionType = ContainerInput.valueOf(actionName);
                } catch (IllegalArgumentException e) {
                    return;
                }
                if (mc.player == null || mc.gameMode == null) return;
                AbstractContainerMenu handler = mc.player.containerMenu;
                // Clicks are only replayed on the exact menu the controller was mirroring; a click
                // meant for a closed or replaced container is dropped.
                if (handler == null || handler.containerId != syncId) return;
                // Ignore out-of-range slots; -999 is a click outside the window.
                if (slotId != AbstractContainerMenu.SLOT_CLICKED_OUTSIDE
                        && (slotId < 0 || slotId >= handler.slots.size())) {
                    return;
                }
                mc.gameMode.handleContainerInput(syncId, slotId, button, actionType, mc.player);
            }
            default -> {
            }
        }
    }

    // ==================================================================
    // Per-tick driver
    // ==================================================================

    public static void tick() {
        if (role == Role.HOST) {
            tickHost();
        } else if (role == Role.CONTROLLER) {
            tickController();
        }
    }

    private static void tickHost() {
        // Counters grow every tick and are zeroed only by a fresh packet, which drives the
        // staleness check in modifyPlayerInput.
        if (controlledAspects.contains(Aspect.MOVE)) moveStaleTicks++;
        if (controlledAspects.contains(Aspect.JUMP)) jumpStaleTicks++;
        if (controlledAspects.contains(Aspect.SNEAK)) sneakStaleTicks++;

        // prev is updated after injecting, so the press edge, and with it the click, fires exactly
        // once per press.
        if (controlledAspects.contains(Aspect.ATTACK)) {
            injectKeyState(mc.options.keyAttack, remoteAttack, prevRemoteAttack);
            prevRemoteAttack = remoteAttack;
        }
        if (controlledAspects.contains(Aspect.USE)) {
            injectKeyState(mc.options.keyUse, remoteUse, prevRemoteUse);
            prevRemoteUse = remoteUse;
        }

        // The mirror also runs when only HUD streaming is on, so the controller sees the host's
        // open containers without CRAFT control.
        if (controlledAspects.contains(Aspect.CRAFT) || streamHud) {
            tickScreenMirror();
        }
        if (streamView) {
            tickViewStream();
        }
        if (streamHud) {
            tickHudStream();
        }
    }

    /**
     * Streams the host's HUD stats (hotbar, offhand, health, food, selection,
     * attack strength) to the controller whenever they change, with a periodic
     * heartbeat so an unchanged HUD does not go stale.
     */
    private static void tickHudStream() {
        if (mc.player == null
                || mc.getConnection() == null) return;

        Inventory inventory = mc.player.getInventory();
        int size = Inventory.getSelectionSize();
        List<ItemStack> items = new ArrayList<>(size + 1);
        for (int i = 0; i < size; i++) {
            items.add(inventory.getItem(i));
        }
        items.add(mc.player.getOffhandItem());

        int selected = inventory.getSelectedSlot();
        float health = mc.player.getHealth();
        float maxHealth = mc.player.getMaxHealth();
        float absorption = mc.player.getAbsorptionAmount();
        int food = mc.player.getFoodData().getFoodLevel();
        float attackStrength = mc.player.getAttackStrengthScale(0.0f);

        // Covers every field that is sent. Equal hashes for different states only delay the update
        // until the 20-tick heartbeat.
        int hash = 31 * selected + Float.hashCode(health);
        hash = 31 * hash + Float.hashCode(maxHealth);
        hash = 31 * hash + Float.hashCode(absorption);
        hash = 31 * hash + food;
        hash = 31 * hash + Float.hashCode(attackStrength);
        for (ItemStack stack : items) {
            // Count is added separately from the item/components hash so a stack changing size
            // still counts as a change.
            hash = 31 * hash + ItemStack.hashItemAndComponents(stack) + stack.getCount();
        }

        // Incremented before the check, so an unchanged HUD is resent every 20 ticks (1 s), well
        // inside the controller's 3 s staleness window.
        hudHeartbeat++;
        if (hash == lastHudHash && hudHeartbeat < STATE_REFRESH_TICKS) return;
        lastHudHash = hash;
        hudHeartbeat = 0;

        // Field order must match handleHudPacket: count, stacks, selected slot, health, max
        // health, absorption, food, attack strength.
        NetworkManager.sendToServer("SHARED_CONTROL_HUD", buf -> {
            buf.writeVarInt(items.size());
            for (ItemStack stack : items) {
                writeStack(buf, stack);
            }
            buf.writeVarInt(selected);
            buf.writeFloat(health);
            buf.writeFloat(maxHealth);
            buf.writeFloat(absorption);
            buf.writeVarInt(food);
            buf.writeFloat(attackStrength);
        });
    }

    /**
     * Streams the host's camera to the controller whenever the yaw/pitch changes,
     * with a periodic heartbeat so a host sitting still does not time the view out
     * on the controller. Only active with view streaming enabled.
     */
    private static void tickViewStream() {
        if (mc.player == null) return;
        // The raw entity rotation, not the interpolated render rotation.
        float yaw = mc.player.getYRot();
        float pitch = mc.player.getXRot();
        viewHeartbeat++;
        // Heartbeat every 10 ticks (0.5 s) keeps a still host inside the controller's 1 s view
        // timeout.
        if (yaw == lastSentYaw && pitch == lastSentPitch && viewHeartbeat < VIEW_HEARTBEAT_TICKS) return;
        lastSentYaw = yaw;
        lastSentPitch = pitch;
        viewHeartbeat = 0;
        // Captured now so the packet echoes the sequence current when the view was sampled.
        int seq = appliedLookSeq;
        NetworkManager.sendToServer("SHARED_CONTROL_VIEW", buf -> {
            buf.writeFloat(yaw);
            buf.writeFloat(pitch);
            buf.writeInt(seq);
        });
    }

    /**
     * Simulates a physical attack/use key for the host: holds the real
     * KeyMapping down while pressed and registers a click on each press edge.
     */
    private static void injectKeyState(KeyMapping binding, boolean pressed, boolean prevPressed) {
        binding.setDown(pressed);
        if (pressed && !prevPressed) {
            // setDown alone would miss a press lasting under one tick; the click registers it as a
            // press regardless.
            KeyMapping.click(((KeyBindingEvilAccessor) binding).lectern$getBoundKey());
        }
    }

    /** Releases any key state this manager holds down; called when the host ends. */
    private static void releaseInjectedKeys() {
        if (mc.options == null) return;
        mc.options.keyAttack.setDown(false);
        mc.options.keyUse.setDown(false);
    }

    private static void tickScreenMirror() {
        boolean open = mc.player != null
                && mc.gui.screen() instanceof AbstractContainerScreen<?>;

        if (!open) {
            if (mirrorWasOpen) {
                mirrorWasOpen = false;
                lastMirroredSyncId = -1;
                lastMirroredRevision = -1;
                NetworkManager.sendToServer("SHARED_CONTROL_SCREEN", buf -> buf.writeUtf("CLOSE"));
            }
            return;
        }

        AbstractContainerMenu handler = mc.player.containerMenu;
        ticksSinceMirror++;
        // A new containerId means a different menu: OPEN builds the mirror screen, and full state
        // follows immediately so it is not blank.
        if (handler.containerId != lastMirroredSyncId) {
            lastMirroredSyncId = handler.containerId;
            mirrorWasOpen = true;
            String title = ((AbstractContainerScreen<?>) mc.gui.screen()).getTitle().getString();
            NetworkManager.sendToServer("SHARED_CONTROL_SCREEN", buf -> {
                buf.writeUtf("OPEN");
                buf.writeUtf(title);
                buf.writeInt(handler.containerId);
                buf.writeVarInt(handler.slots.size());
            });
            sendMirrorState(handler);
        } else if (handler.getStateId() != lastMirroredRevision
                || ticksSinceMirror >= STATE_REFRESH_TICKS) {
            sendMirrorState(handler);
        }
    }

    private static void sendMirrorState(AbstractContainerMenu handler) {
        // Recorded before sending so the next tick compares against what was just mirrored.
        lastMirroredRevision = handler.getStateId();
        ticksSinceMirror = 0;
        NetworkManager.sendToServer("SHARED_CONTROL_SCREEN", buf -> {
            buf.writeUtf("STATE");
            buf.writeInt(handler.containerId);
            buf.writeVarInt(handler.slots.size());
            for (int i = 0; i < handler.slots.size(); i++) {
                writeStack(buf, handler.getSlot(i).getItem());
            }
            // The carried stack comes after all slots; handleScreenPacket reads it in the same
            // position.
            writeStack(buf, handler.getCarried());
        });
    }

    private static void writeStack(FriendlyByteBuf out, ItemStack stack) {
        out.writeByteArray(encodeStack(stack));
    }

    private static byte[] encodeStack(ItemStack stack) {
        try {
            var rbuf = new RegistryFriendlyByteBuf(
                    Unpooled.buffer(),
                    mc.getConnection().registryAccess());
            ItemStack.OPTIONAL_STREAM_CODEC.encode(rbuf, stack);
            byte[] encoded = new byte[rbuf.readableBytes()];
            rbuf.readBytes(encoded);
            return encoded;
        } catch (Exception e) {
            // A stack that fails to encode must not break the whole mirror;
            // send it as empty instead.
            return stack.isEmpty() ? new byte[0] : encodeStack(ItemStack.EMPTY);
        }
    }

    public static ItemStack readStack(FriendlyByteBuf in) {
        byte[] encoded = in.readByteArray();
        // Zero length is the shared marker for an empty stack and skips decoding.
        if (encoded.length == 0) return ItemStack.EMPTY;
        try {
            var rbuf = new RegistryFriendlyByteBuf(
                    Unpooled.wrappedBuffer(encoded),
                    mc.getConnection().registryAccess());
            return ItemStack.OPTIONAL_STREAM_CODEC.decode(rbuf);
        } catch (Exception e) {
            return ItemStack.EMPTY;
        }
    }

    // ==================================================================
    // Controller: sending input (rate-limited)
    // ==================================================================

    private static void tickController() {
        for (Aspect controlled : controllerAspects) {
            tickControllerAspect(controlled);
        }
    }

    private static void tickControllerAspect(Aspect aspect) {
        switch (aspect) {
            case MOVE -> {
                Input current = new Input(
                        mc.options.keyUp.isDown(),
                        mc.options.keyDown.isDown(),
                        mc.options.keyLeft.isDown(),
                        mc.options.keyRight.isDown(),
                        false,
                        false,
                        mc.options.keySprint.isDown());
                moveHeartbeat++;
                // equals against the initial null is false, so the first tick always sends.
                if (current.equals(lastSentMove) && moveHeartbeat < HEARTBEAT_TICKS) break;
                lastSentMove = current;
                moveHeartbeat = 0;
                sendInput("MOVE", buf -> {
                    buf.writeBoolean(current.forward());
                    buf.writeBoolean(current.backward());
                    buf.writeBoolean(current.left());
                    buf.writeBoolean(current.right());
                    buf.writeBoolean(current.sprint());
                });
            }
            case JUMP -> {
                boolean jumping = mc.options.keyJump.isDown();
                jumpHeartbeat++;
                // The null check forces one send on the first tick, even when the key is up.
                if (lastSentJump != null && jumping == lastSentJump && jumpHeartbeat < HEARTBEAT_TICKS) break;
                lastSentJump = jumping;
                jumpHeartbeat = 0;
                sendInput("JUMP", buf -> buf.writeBoolean(jumping));
            }
            case SNEAK -> {
                boolean sneaking = mc.options.keyShift.isDown();
                sneakHeartbeat++;
                if (lastSentSneak != null && sneaking == lastSentSneak && sneakHeartbeat < HEARTBEAT_TICKS) break;
                lastSentSneak = sneaking;
                sneakHeartbeat = 0;
                sendInput("SNEAK", buf -> buf.writeBoolean(sneaking));
            }
            case LOOK -> {
                // LOOK sends only when the cursor moved; there is no heartbeat, since deltas are
                // not held state.
                if (pendingLookX == 0.0 && pendingLookY == 0.0) break;
                double dx = pendingLookX;
                double dy = pendingLookY;
                pendingLookX = 0.0;
                pendingLookY = 0.0;
                // Sequences rise by one per batch, so unackedLook stays ordered oldest-first,
                // which handleViewPacket and applyHostView rely on.
                int seq = ++sentLookSeq;
                // The unsent remainder becomes this batch's predicted step and is zeroed, so it is
                // not counted twice in the target.
                unackedLook.addLast(new LookStep(seq, unsentYaw, unsentPitch, System.currentTimeMillis()));
                unsentYaw = 0f;
                unsentPitch = 0f;
                // Payload order matches applyRemoteInput: two doubles, then the sequence int.
                sendInput("LOOK", buf -> {
                    buf.writeDouble(dx);
                    buf.writeDouble(dy);
                    buf.writeInt(seq);
                });
            }
            default -> {}
        }
    }

    /**
     * Ships attack/use key state to the controlled host. Only changes from the
     * last transmitted state produce packets.
     */
    public static void sendButtonState(Aspect buttonAspect, boolean pressed) {
        boolean sent;
        if (buttonAspect == Aspect.ATTACK) {
            // Buttons are edge-only with no heartbeat; the host holds the key until a release
            // arrives.
            sent = sentAttackDown != pressed;
            sentAttackDown = pressed;
        } else if (buttonAspect == Aspect.USE) {
            sent = sentUseDown != pressed;
            sentUseDown = pressed;
        } else {
            return;
        }
        if (!sent) return;
        sendInput(buttonAspect.name(), buf -> buf.writeBoolean(pressed));
    }

    /** Ships one inventory click to the controlled host. */
    public static void sendCraftClick(int syncId, int slotId, int button,
                                      ContainerInput actionType) {
        sendInput("CRAFT", buf -> {
            buf.writeUtf("CLICK");
            buf.writeInt(syncId);
            buf.writeInt(slotId);
            buf.writeInt(button);
            buf.writeUtf(actionType.name());
        });
    }

    /** Asks the controlled host to open their inventory screen. */
    public static void sendOpenInventory() {
        sendInput("CRAFT", buf -> buf.writeUtf("OPEN_INVENTORY"));
    }

    /** Asks the controlled host to close their open screen. */
    public static void sendCloseScreen() {
        sendInput("CRAFT", buf -> buf.writeUtf("CLOSE_SCREEN"));
    }

    private static void sendInput(String aspectName, Consumer<FriendlyByteBuf> writer) {
        NetworkManager.sendToServer("SHARED_CONTROL_INPUT", buf -> {
            buf.writeUtf(aspectName);
            writer.accept(buf);
        });
    }

    // ==================================================================
    // Controller: view handling
    // ==================================================================

    /**
     * Applies an incoming SHARED_CONTROL_VIEW packet: the host's authoritative
     * yaw and pitch, used to anchor the locally predicted view.
     */
    public static void handleViewPacket(FriendlyByteBuf buf) {
        if (role != Role.CONTROLLER) return;
        hostYaw = buf.readFloat();
        hostPitch = buf.readFloat();
        // Every batch up to the echoed sequence is already reflected in the
        // streamed view, so drop it from the prediction tail.
        int ackedSeq = buf.readInt();
        // Because the queue is ordered by sequence, stopping at the first unacknowledged entry
        // leaves exactly the batches the host has not absorbed.
        while (!unackedLook.isEmpty() && unackedLook.peekFirst().seq() <= ackedSeq) {
            unackedLook.removeFirst();
        }
        hasView = true;
        lastViewAt = System.currentTimeMillis();
    }

    /**
     * Applies this frame's share of the accumulated remote look, paced so it
     * lands as smooth rotation instead of one snap per packet.
     */
    private static void drainRemoteLook() {
        long now = System.nanoTime();
        // The first frame gets dt 0, and long stalls are capped at 0.1 s so a hitch cannot dump
        // the whole backlog in one frame.
        double dt = lastHostFrameNanos == 0L ? 0.0 : Math.min(0.1, (now - lastHostFrameNanos) / 1.0e9);
        lastHostFrameNanos = now;
        if (remoteLookX == 0.0 && remoteLookY == 0.0) {
            return;
        }
        // Checked only when there is a backlog, so an open screen discards look that arrived
        // before it opened.
        if (mc.player == null || mc.gui.screen() != null) {
            // No look while a screen is open; drop the backlog.
            remoteLookX = 0.0;
            remoteLookY = 0.0;
            return;
        }
        // Example: at 60 fps, dt ≈ 0.0167 and share = 1 − e^−0.5 ≈ 0.39 per frame; after 0.1 s
        // about 95% of a delta has landed, whatever the frame rate.
        double share = 1.0 - Math.exp(-dt * REMOTE_LOOK_RATE);
        double dx = remoteLookX * share;
        double dy = remoteLookY * share;
        // Apply the whole remainder once it is negligible.
        if (Math.abs(remoteLookX - dx) < 0.01 && Math.abs(remoteLookY - dy) < 0.01) {
            dx = remoteLookX;
            dy = remoteLookY;
        }
        remoteLookX -= dx;
        remoteLookY -= dy;
        mc.player.turn(dx, dy);
    }

    /**
     * On the host, drains the remote look. On a controller viewing the host in
     * first person, sets the camera rotation to the smoothed, predicted host view.
     */
    public static void applyHostView(Camera camera) {
        if (role == Role.HOST) {
            drainRemoteLook();
        }
        long now = System.nanoTime();
        // Timed before the early returns so the frame clock keeps running while the override is
        // off.
        double dt = lastFrameNanos == 0L ? 0.0 : Math.min(0.1, (now - lastFrameNanos) / 1.0e9);
        lastFrameNanos = now;

        if (role != Role.CONTROLLER || !hasView || hostUuid == null) return;
        // A dead link must never leave the view frozen on screen.
        if (System.currentTimeMillis() - lastViewAt > VIEW_STALE_MS) {
            displaySet = false;
            return;
        }
        // Only a first-person view of the host is overridden.
        Entity focused = camera.entity();
        // Spectating another entity or a third-person camera keeps normal rendering.
        if (focused == null || !hostUuid.equals(focused.getUUID()) || camera.isDetached()) {
            displaySet = false;
            return;
        }

        // Batches unacknowledged after 750 ms are dropped so a lost echo cannot offset the view
        // permanently.
        long expired = System.currentTimeMillis() - LOOK_PREDICTION_MS;
        while (!unackedLook.isEmpty() && unackedLook.peekFirst().sentAt() < expired) {
            unackedLook.removeFirst();
        }
        // Target = last host view + current unsent delta + every in-flight batch, i.e. what the
        // host should show once all input lands.
        float targetYaw = hostYaw + unsentYaw;
        float targetPitch = hostPitch + unsentPitch;
        for (LookStep step : unackedLook) {
            targetYaw += step.yaw();
            targetPitch += step.pitch();
        }
        targetPitch = Mth.clamp(targetPitch, -90f, 90f);

        if (!displaySet) {
            // First frame: jump straight to the target, no swoop.
            displayYaw = targetYaw;
            displayPitch = targetPitch;
            displaySet = true;
        } else {
            // Frame-rate independent. Example: dt = 1/60 s gives alpha = 1 − e^−0.3 ≈ 0.26,
            // closing about a quarter of the gap per frame.
            float alpha = (float) (1.0 - Math.exp(-dt * VIEW_SMOOTHING));
            // wrapDegrees takes the short way: display 179 and target -179 move +2, not -358. The
            // unbounded yaw it produces is fine for the camera.
            displayYaw += Mth.wrapDegrees(targetYaw - displayYaw) * alpha;
            displayPitch += (targetPitch - displayPitch) * alpha;
        }
        ((ICameraAccessor) camera).lectern$setRotation(displayYaw, displayPitch);
    }

    // ==================================================================
    // Controller: HUD state handling
    // ==================================================================

    /** Applies a host HUD snapshot received from the server. */
    public static void handleHudPacket(FriendlyByteBuf buf) {
        if (role != Role.CONTROLLER) return;
        int count = buf.readVarInt();
        // Every announced stack is read, even past the array, to keep the following fields
        // aligned; extras are discarded.
        for (int i = 0; i < count; i++) {
            ItemStack stack = readStack(buf);
            if (i < hudItems.length) {
                hudItems[i] = stack;
            }
        }
        hudSelected = buf.readVarInt();
        hudHealth = buf.readFloat();
        hudMaxHealth = buf.readFloat();
        hudAbsorption = buf.readFloat();
        hudFood = buf.readVarInt();
        // Attack strength is optional.
        hudAttackStrength = buf.isReadable() ? buf.readFloat() : 1.0f;
        lastHudAt = System.currentTimeMillis();
    }

    /**
     * Draws the controlled host's hotbar, hearts, food and attack cooldown on the
     * controller's screen. Only renders while the streamed HUD is fresh.
     */
    public static void renderHostHud(GuiGraphicsExtractor context) {
        // lastHudAt 0 means no snapshot yet this pairing; clearAll resets it.
        if (role != Role.CONTROLLER || lastHudAt == 0L) return;
        if (System.currentTimeMillis() - lastHudAt > HUD_STALE_MS) return;

        int width = context.guiWidth();
        int height = context.guiHeight();
        // The hotbar sprite is 182 px wide, so 91 centers it; 22 px is its height from the bottom.
        int left = width / 2 - 91;
        int top = height - 22;

        context.blitSprite(RenderPipelines.GUI_TEXTURED, HOTBAR_SPRITE, left, top, 182, 22);

        // Clamped so an out-of-range selection still lands on a real hotbar cell (20 px apart).
        int selected = Mth.clamp(hudSelected, 0, Inventory.getSelectionSize() - 1);
        context.blitSprite(RenderPipelines.GUI_TEXTURED, HOTBAR_SELECTION_SPRITE,
                left - 1 + selected * 20, top - 1, 24, 23);

        ItemStack offhand = hudItems[hudItems.length - 1];
        if (offhand != null && !offhand.isEmpty()) {
            context.blitSprite(RenderPipelines.GUI_TEXTURED, HOTBAR_OFFHAND_SPRITE,
                    left - 29, top - 1, 29, 24);
            drawItem(context, offhand, left - 26, top + 3);
        }

        for (int i = 0; i < Inventory.getSelectionSize(); i++) {
            ItemStack stack = hudItems[i];
            if (stack != null && !stack.isEmpty()) {
                drawItem(context, stack, left + 3 + i * 20, top + 3);
            }
        }

        int barY = top - 17;
        // Example: max health 20 and absorption 4 give 10 + 2 = 12 hearts in 2 rows of up to 10.
        int hearts = Mth.ceil(hudMaxHealth / 2.0f);
        int absorbing = Mth.ceil(hudAbsorption / 2.0f);
        int rows = Mth.ceil((hearts + absorbing) / 10.0f);
        // Rows tighten as they grow: 1–2 rows are 10 px apart, 4 rows 8 px, never under 3 px.
        int rowHeight = Math.max(10 - (rows - 2), 3);
        int health = Mth.ceil(hudHealth);
        int absorption = Mth.ceil(hudAbsorption);
        for (int i = 0; i < hearts + absorbing; i++) {
            int x = left + (i % 10) * 8;
            int y = barY - (i / 10) * rowHeight;
            context.blitSprite(RenderPipelines.GUI_TEXTURED, HEART_CONTAINER_SPRITE, x, y, 9, 9);
            if (i < hearts) {
                // Heart i covers health points 2i and 2i+1. Example: health 7 gives hearts 0–2
                // full and heart 3 half.
                int half = i * 2;
                if (half + 1 < health) {
                    context.blitSprite(RenderPipelines.GUI_TEXTURED, HEART_FULL_SPRITE, x, y, 9, 9);
                } else if (half < health) {
                    context.blitSprite(RenderPipelines.GUI_TEXTURED, HEART_HALF_SPRITE, x, y, 9, 9);
                }
            } else {
                // Absorption hearts always show at least half, so an odd amount ends in a half
                // heart.
                int half = (i - hearts) * 2;
                context.blitSprite(RenderPipelines.GUI_TEXTURED,
                        half + 1 < absorption ? ABSORBING_FULL_SPRITE : ABSORBING_HALF_SPRITE,
                        x, y, 9, 9);
            }
        }

        if (hudAttackStrength < 1.0f) {
            int x = width / 2 - 8;
            int y = height / 2 - 7 + 16;
            context.blitSprite(RenderPipelines.GUI_TEXTURED, ATTACK_BACKGROUND_SPRITE,
                    x, y, 16, 4);
            context.blitSprite(RenderPipelines.GUI_TEXTURED, ATTACK_PROGRESS_SPRITE, 16, 4,
                    0, 0, x, y, (int) (hudAttackStrength * 17.0f), 4);
        }

        int right = width / 2 + 91;
        // Ten food icons are drawn right to left from the hotbar's right edge, two food points
        // each, so food 20 fills all ten.
        for (int i = 0; i < 10; i++) {
            int x = right - i * 8 - 9;
            int half = i * 2;
            context.blitSprite(RenderPipelines.GUI_TEXTURED, FOOD_EMPTY_SPRITE, x, barY, 9, 9);
            if (half + 1 < hudFood) {
                context.blitSprite(RenderPipelines.GUI_TEXTURED, FOOD_FULL_SPRITE, x, barY, 9, 9);
            } else if (half < hudFood) {
                context.blitSprite(RenderPipelines.GUI_TEXTURED, FOOD_HALF_SPRITE, x, barY, 9, 9);
            }
        }
    }

    private static void drawItem(GuiGraphicsExtractor context, ItemStack stack, int x, int y) {
        context.item(stack, x, y);
        context.itemDecorations(mc.font, stack, x, y);
    }

    // ==================================================================
    // Controller: screen mirror handling
    // ==================================================================

    /** Applies a host screen/state update received from the server. */
    public static void handleScreenPacket(FriendlyByteBuf buf) {
        if (role != Role.CONTROLLER) return;
        // Read once per packet; a mirror opened without CRAFT control is view-only.
        boolean canClick = isControlling(Aspect.CRAFT);
        String sub = buf.readUtf();
        switch (sub) {
            case "OPEN" -> {
                String title = buf.readUtf();
                int syncId = buf.readInt();
                int slotCount = buf.readVarInt();
                // OPEN always replaces the current screen, including a mirror for an older
                // container.
                mc.gui.setScreen(new SharedControlMirrorScreen(title, syncId, slotCount,
                        hostName, canClick));
            }
            case "STATE" -> {
                int syncId = buf.readInt();
                int count = buf.readVarInt();
                // Every encoded stack takes at least one byte, so the remaining
                // payload bounds how many stacks can actually follow.
                List<ItemStack> stacks = new ArrayList<>(
                        Math.min(Math.max(count, 0), buf.readableBytes()));
                for (int i = 0; i < count; i++) {
                    stacks.add(readStack(buf));
                }
                ItemStack cursor = readStack(buf);
                // The payload is consumed in full even when no mirror is open to receive it.
                if (mc.gui.screen() instanceof SharedControlMirrorScreen mirror) {
                    mirror.updateState(syncId, stacks, cursor);
                }
            }
            case "CLOSE" -> {
                if (mc.gui.screen() instanceof SharedControlMirrorScreen) {
                    mc.gui.setScreen(null);
                }
            }
            default -> {}
        }
    }
}
