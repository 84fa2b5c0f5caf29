// Stand-in for the game's launcher (no registry serves Minecraft or Fabric Loader): starts the
// client with the mod, joins the stand-in server plugin, plays a script for a given time at 20
// ticks a second and prints what the stand-ins were asked to do.
package standin.launch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.moulberry.flashback.Flashback;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Input;

import standin.DrawLog;
import standin.server.PluginServer;

/**
 * Plays a script for round(seconds × 20) ticks. Blank and # lines are skipped, ! lines become
 * directives, and other lines go to the server and force the next draw print; a failing line is
 * printed and the script goes on. advance runs each tick with three frames and with --realtime
 * sleeps until 50 ms per tick since start. printDraws counts identical DrawLog lines and masks
 * their numbers, so "box 1.5 -2" becomes "box # #". An identical set is never reprinted, and one
 * whose masked set is unchanged prints at most once per 20 ticks unless forced or --all-draws.
 * After the script the remaining ticks run, then the client disconnects.
 */
public final class Launcher {
    private static final int TICKS_PER_SECOND = 20;
    private static final int FRAMES_PER_TICK = 3;

    private final Host host;
    private final PluginServer server;
    private final long endTick;
    private final boolean realtime;
    private final boolean allDraws;
    private long startNanos;
    private Map<String, Integer> lastDraws = Map.of();
    private Set<String> lastShapes = Set.of();
    private long lastDrawTick;
    private boolean forceDraws;
    private String lastPlayer = "";

    private Launcher(long endTick, boolean realtime, boolean allDraws) {
        this.endTick = endTick;
        this.realtime = realtime;
        this.allDraws = allDraws;
        this.host = Host.start();
        this.server = new PluginServer(line -> print(line));
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: Launcher <script> <seconds> [--realtime] [--all-draws]");
            System.exit(2);
        }
        List<String> script = Files.readAllLines(Path.of(args[0]));
        double seconds = Double.parseDouble(args[1]);
        List<String> flags = List.of(args).subList(2, args.length);
        if (!Host.openGlContext()) {
            System.out.println("[host] no display or no GL 3.3 context there: Effekseer stays off (run under xvfb-run -a)");
        }
        FabricLoader.getInstance().getModContainer("lectern").ifPresent(mod ->
                System.out.println("[host] loaded " + mod.getMetadata().getName() + " " + mod.getMetadata().getVersion().getFriendlyString()));
        Launcher launcher = new Launcher(Math.round(seconds * TICKS_PER_SECOND), flags.contains("--realtime"), flags.contains("--all-draws"));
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
                if (line.startsWith("!")) {
                    print("[host] " + line);
                    directive(line.substring(1).strip().split("\\s+"));
                } else {
                    server.send(line);
                    // What the event changes shows in the next tick's draws.
                    forceDraws = true;
                }
            } catch (RuntimeException e) {
                print("[host] line " + n + " failed: " + e);
            }
            printPlayer();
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
            case "sdl" -> host.sdl(a[1], a[2], Integer.parseInt(a[3]), a[2].equals("key") ? action(a[4]) : Integer.parseInt(a[4]));
            case "spectate" -> host.spectate(java.util.UUID.fromString(a[1]));
            case "disconnect" -> host.disconnect();
            case "join" -> join();
            case "replay" -> Flashback.inReplay = a[1].equals("on");
            case "plugin" -> server.setPlugin(a[1].equals("on"));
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
            printPlayer();
            if (realtime) sleepUntil(startNanos + host.ticks() * 1_000_000_000L / TICKS_PER_SECOND);
        }
    }

    /**
     * Prints the draw calls since the last call, grouped. A tick is printed when what is drawn
     * changes kind, or once a second while only its values change; of a printed tick only the
     * lines that differ from the last printed one are shown (all ticks with --all-draws).
     */
    private void printDraws() {
        Map<String, Integer> grouped = new LinkedHashMap<>();
        for (String line : DrawLog.lines()) grouped.merge(line, 1, Integer::sum);
        DrawLog.clear();
        Set<String> shapes = new LinkedHashSet<>();
        for (String line : grouped.keySet()) shapes.add(shape(line));
        if (grouped.equals(lastDraws)) return;
        if (!allDraws && !forceDraws && shapes.equals(lastShapes) && host.ticks() - lastDrawTick < TICKS_PER_SECOND) return;
        forceDraws = false;
        int same = 0;
        for (Map.Entry<String, Integer> draw : grouped.entrySet()) {
            if (draw.getValue().equals(lastDraws.get(draw.getKey()))) same++;
            else print("[draw] " + draw.getKey() + (draw.getValue() > 1 ? "  (x" + draw.getValue() + ")" : ""));
        }
        for (String line : lastDraws.keySet()) {
            if (!shapes.contains(shape(line))) print("[draw] no longer: " + line);
        }
        if (same > 0) print("[draw] ... and " + same + " draws as before");
        lastDraws = grouped;
        lastShapes = shapes;
        lastDrawTick = host.ticks();
    }

    /** Prints the player's look (and the camera's while it views another entity), held keys and open screen when they change. */
    private void printPlayer() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null) return;
        Input in = p.input.keyPresses;
        boolean[] down = {in.forward(), in.backward(), in.left(), in.right(), in.jump(), in.shift(), in.sprint(), mc.options.keyAttack.isDown(), mc.options.keyUse.isDown()};
        String[] names = {"forward", "back", "left", "right", "jump", "sneak", "sprint", "attack", "use"};
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < down.length; i++) if (down[i]) keys.add(names[i]);
        Camera camera = mc.gameRenderer.mainCamera();
        String state = "yaw " + Math.round(p.getYRot()) + " pitch " + Math.round(p.getXRot())
                + (mc.getCameraEntity() != p ? " camera " + Math.round(camera.getYRot()) + " " + Math.round(camera.getXRot()) : "")
                + " keys " + keys + " screen " + (mc.gui.screen() == null ? "none" : mc.gui.screen().getClass().getSimpleName());
        if (!state.equals(lastPlayer)) print("[player] " + state);
        lastPlayer = state;
    }

    /** A draw line with its numbers masked. */
    private static String shape(String line) {
        return line.replaceAll("-?\\d[\\d.E-]*", "#");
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
