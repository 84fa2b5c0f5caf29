// Stand-in for the game's launcher (no registry serves Minecraft or Fabric Loader): starts the
// client with the mod, joins the stand-in server plugin, plays a script for a given time at 20
// ticks a second and prints what the stand-ins were asked to do.
package standin.launch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.moulberry.flashback.Flashback;

import net.fabricmc.loader.api.FabricLoader;

import standin.DrawLog;
import standin.server.PluginServer;

public final class Launcher {
    private static final int TICKS_PER_SECOND = 20;
    private static final int FRAMES_PER_TICK = 3;

    private final Host host;
    private final PluginServer server;
    private final long endTick;
    private final boolean realtime;
    private long startNanos;
    private String lastDraws = "";
    private int sameDraws;

    private Launcher(long endTick, boolean realtime) {
        this.endTick = endTick;
        this.realtime = realtime;
        this.host = Host.start();
        this.server = new PluginServer(line -> print(line));
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: Launcher <script> <seconds> [--realtime]");
            System.exit(2);
        }
        List<String> script = Files.readAllLines(Path.of(args[0]));
        double seconds = Double.parseDouble(args[1]);
        boolean realtime = args.length > 2 && args[2].equals("--realtime");
        FabricLoader.getInstance().getModContainer("lectern").ifPresent(mod ->
                System.out.println("[host] loaded " + mod.getMetadata().getName() + " " + mod.getMetadata().getVersion().getFriendlyString()));
        Launcher launcher = new Launcher(Math.round(seconds * TICKS_PER_SECOND), realtime);
        launcher.run(script);
        System.exit(0);
    }

    private void run(List<String> script) {
        startNanos = System.nanoTime();
        printDraws();
        join();
        int n = 0;
        for (String raw : script) {
            n++;
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (host.ticks() >= endTick) {
                print("[host] time is up; script stopped before line " + n + ": " + line);
                break;
            }
            try {
                if (line.startsWith("!")) directive(line.substring(1).strip().split("\\s+"));
                else server.send(line);
            } catch (RuntimeException e) {
                print("[host] line " + n + " failed: " + e);
            }
        }
        advance(endTick - host.ticks());
        host.disconnect();
        printDraws();
        print("[host] stopped after " + host.ticks() + " ticks; the client sent " + server.received().size() + " frames");
    }

    private void join() {
        print("[host] joining the stand-in server");
        host.join(server);
        // Waits for the plugin's handshake as a player waits in the world; not during a replay,
        // where the client never asks.
        for (int i = 0; i < 300 && !server.isReady() && !Flashback.isInReplay() && host.ticks() < endTick; i++) advance(1);
        if (server.isReady()) advance(1);
        else print("[host] no handshake with the server");
    }

    private void directive(String[] a) {
        switch (a[0]) {
            case "wait" -> advance(Long.parseLong(a[1]));
            case "frames" -> {
                for (int i = Integer.parseInt(a[1]); i > 0; i--) host.frame();
                printDraws();
            }
            case "key" -> host.key(Integer.parseInt(a[1]), action(a[2]));
            case "mouse" -> host.mouse(Integer.parseInt(a[1]), action(a[2]));
            case "scroll" -> host.scroll(Double.parseDouble(a[1]));
            case "look" -> host.look(Double.parseDouble(a[1]), Double.parseDouble(a[2]));
            case "disconnect" -> host.disconnect();
            case "join" -> join();
            case "replay" -> Flashback.inReplay = a[1].equals("on");
            case "particle" -> server.particle(a[1], d(a[2]), d(a[3]), d(a[4]), d(a[5]), d(a[6]), d(a[7]));
            case "raw" -> server.sendRaw(a[1]);
            default -> throw new IllegalArgumentException("Unknown directive !" + a[0]);
        }
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }

    /** GLFW/SDL actions: release 0, press 1, repeat 2. */
    private static int action(String name) {
        return switch (name) {
            case "release" -> 0;
            case "press" -> 1;
            case "repeat" -> 2;
            default -> throw new IllegalArgumentException("press, release or repeat: " + name);
        };
    }

    /** Runs ticks, each followed by its frames, printing what was drawn. */
    private void advance(long n) {
        for (long i = 0; i < n && host.ticks() < endTick; i++) {
            host.tick(1);
            for (int f = 0; f < FRAMES_PER_TICK; f++) host.frame();
            printDraws();
            if (realtime) sleepUntil(startNanos + host.ticks() * 1_000_000_000L / TICKS_PER_SECOND);
        }
    }

    /** Prints the draw calls since the last call, grouped; a tick that drew the same as the one before is counted, not repeated. */
    private void printDraws() {
        List<String> lines = DrawLog.lines();
        DrawLog.clear();
        Map<String, Integer> grouped = new LinkedHashMap<>();
        for (String line : lines) grouped.merge(line, 1, Integer::sum);
        String draws = grouped.toString();
        if (draws.equals(lastDraws)) {
            if (!grouped.isEmpty()) sameDraws++;
            return;
        }
        if (sameDraws > 0) print("[draw] (the same for " + sameDraws + " more ticks)");
        sameDraws = 0;
        lastDraws = draws;
        grouped.forEach((line, count) -> print("[draw] " + line + (count > 1 ? "  (x" + count + ")" : "")));
    }

    private String prefix() {
        return host == null ? "" : host.ticks() + " ";
    }

    private void print(String line) {
        System.out.println(prefix() + line);
    }

    private static void sleepUntil(long nanos) {
        long wait = nanos - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
