/*
 * Captures log lines of WARN level or higher that mention shader-related keywords, using an
 * appender on the root log4j logger. It sends them to the server as CLIENT_DIAGNOSTICS packets,
 * each headed by a one-line system summary. install must run once to hook the log. report sends
 * everything stored and sets asked; after that each newly recorded line is sent at once, until a
 * disconnect clears asked. Stored lines are deduplicated, capped at 24, and kept across
 * disconnects.
 */
package gg.melravel.lectern.client.diagnostics;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.device.GpuDevice;

import gg.melravel.lectern.Lectern;
import gg.melravel.lectern.compat.IrisCompat;
import gg.melravel.lectern.network.NetworkManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

public final class ClientDiagnostics {
    private static final String EVENT = "CLIENT_DIAGNOSTICS";
    /**
     * Once 24 distinct lines are stored, later lines are dropped: neither stored nor sent.
     */
    private static final int MAX_ERRORS = 24;
    /**
     * Longer lines are cut to 1200 characters plus "...".
     */
    private static final int MAX_LINE = 1200;

    private static final String[] KEYWORDS = {"shader", "pipeline", "post chain", "program", "glsl"};
    // Renderer/shader mods whose presence and version we attach to every report.
    private static final List<String> RENDER_MODS = List.of(
            "sodium", "iris", "indium", "immediatelyfast", "optifabric",
            "canvas", "nvidium", "entityculling", "moreculling",
            "c2me", "exordium", "enhancedblockentities", "vulkanmod");

    /**
     * Insertion-ordered set that rejects duplicates; guarded by the class lock.
     */
    private static final Set<String> errors = new LinkedHashSet<>();
    /**
     * Volatile because record reads it on whatever thread is logging.
     */
    private static volatile boolean asked;
    private static boolean installed;

    private ClientDiagnostics() {}

    public static synchronized void install() {
        if (installed) return;
        installed = true;
        // Each new connection must call report again before lines stream; stored errors are not
        // cleared.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> asked = false);
        try {
            // The cast needs the log4j core implementation; a failure is caught below.
            Logger root = (Logger) LogManager.getRootLogger();
            AbstractAppender appender = new AbstractAppender("LecternDiagnostics", null, null, true, Property.EMPTY_ARRAY) {
                @Override
                public void append(LogEvent event) {
                    // Lets WARN, ERROR and FATAL events through.
                    if (!event.getLevel().isMoreSpecificThan(Level.WARN)) return;
                    String line = describe(event);
                    if (line != null) record(line);
                }
            };
            appender.start();
            root.addAppender(appender);
        } catch (Throwable t) {
            // installed is already true, so a failed hook is not retried.
            Lectern.LOGGER.warn("[Diagnostics] Could not listen to the log: {}", t.toString());
        }
    }

    public static void record(String line) {
        // Trimmed before deduplication, so lines that differ only after 1200 characters count as
        // one.
        String trimmed = line.length() > MAX_LINE ? line.substring(0, MAX_LINE) + "..." : line;
        synchronized (ClientDiagnostics.class) {
            // A duplicate makes add return false, so it is not sent again.
            if (errors.size() >= MAX_ERRORS || !errors.add(trimmed)) return;
        }
        if (asked) send(List.of(trimmed));
    }

    public static void report() {
        // Later record calls see this flag and send new lines immediately.
        asked = true;
        List<String> all;
        synchronized (ClientDiagnostics.class) {
            all = new ArrayList<>(errors);
        }
        send(all);
    }

    private static final int MAX_REPORT_CHARS = 16000;

    private static void send(List<String> lines) {
        Minecraft client = Minecraft.getInstance();
        // Keep the most recent whole lines that fit the character budget.
        List<String> fitting = new ArrayList<>();
        // Walks from newest to oldest. With 1203-character lines, 13 fit (15639 characters) and
        // the 14th would overrun, so the 13 most recent are kept.
        int budget = MAX_REPORT_CHARS;
        for (int i = lines.size() - 1; i >= 0; i--) {
            String s = lines.get(i);
            // Matches the 4096 maximum passed to writeUtf below.
            if (s.length() > 4096) s = s.substring(0, 4096);
            budget -= s.length();
            // Stops at the first line that does not fit, so older, shorter lines are dropped too.
            if (budget < 0) break;
            // Inserting at the front restores oldest-first order.
            fitting.add(0, s);
        }
        // Hands the packet to the client thread, since record can run on any logging thread.
        client.execute(() -> NetworkManager.sendToServer(EVENT, buf -> {
            buf.writeUtf(summary(), 4096);
            buf.writeVarInt(fitting.size());
            for (String line : fitting) {
                buf.writeUtf(line, 4096);
            }
        }));
    }

    private static String summary() {
        StringBuilder out = new StringBuilder();
        try {
            // Querying the GPU can throw before the renderer exists; that case reads "no GPU
            // device yet".
            GpuDevice device = RenderSystem.getDevice();
            DeviceInfo info = device.getDeviceInfo();
            out.append(info.name()).append(" | ").append(info.vendorName()).append(" | ")
                    .append(info.backendName()).append(' ').append(info.driverInfo());
        } catch (Throwable t) {
            out.append("no GPU device yet");
        }
        // "?" when the lectern mod container is not found.
        String version = FabricLoader.getInstance().getModContainer("lectern")
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("?");
        out.append(" | Lectern ").append(version)
                .append(" | ").append(System.getProperty("os.name")).append(' ').append(System.getProperty("os.version"))
                .append(" | Java ").append(System.getProperty("java.version"))
                .append(" | Iris ").append(IrisCompat.installed()
                        ? (IrisCompat.shaderPackInUse() ? "pack on" : "no pack") : "absent");
        List<String> renderers = new ArrayList<>();
        for (String id : RENDER_MODS) {
            // Only installed mods are listed, in RENDER_MODS order, each with its version.
            FabricLoader.getInstance().getModContainer(id).ifPresent(c ->
                    renderers.add(id + " " + c.getMetadata().getVersion().getFriendlyString()));
        }
        out.append(" | renderers: ").append(renderers.isEmpty() ? "none" : String.join(", ", renderers));
        return out.toString();
    }

    /** Returns a signature line if this log entry mentions one of the shader keywords, else null. */
    private static String describe(LogEvent event) {
        String message = event.getMessage() == null ? "" : event.getMessage().getFormattedMessage();
        StringBuilder text = new StringBuilder(message);
        Throwable thrown = event.getThrown();
        // Walks the cause chain and stops when a throwable is its own cause.
        while (thrown != null && thrown.getCause() != thrown) {
            // A null exception message is appended as the text "null".
            text.append(" <- ").append(thrown.getClass().getSimpleName()).append(": ").append(thrown.getMessage());
            thrown = thrown.getCause();
        }
        // Root-locale lowercasing makes matching case-insensitive, so "GLSL" matches "glsl".
        String lower = text.toString().toLowerCase(Locale.ROOT);
        for (String keyword : KEYWORDS) {
            // The result is prefixed with the level name, for example "ERROR Failed to compile
            // shader ...".
            if (lower.contains(keyword)) return event.getLevel() + " " + text;
        }
        return null;
    }
}
