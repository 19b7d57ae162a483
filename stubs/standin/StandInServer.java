/*
 * Stand-in for the Minecraft server that hosts the plugin. It loads the plugin the way a server
 * does, through plugin.yml, and holds the host's state: online players, one world, scheduled
 * tasks and the plugins, PlaceholderAPI among them. Its console reads one line at a time and does
 * the host's part: players join, act and leave, ticks pass, commands run; see README.md.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {

    public final PluginManager pluginManager = new PluginManager();
    /** Online players by lower-case name. */
    public final Map<String, Player> players = new LinkedHashMap<>();
    public final List<BukkitRunnable> tasks = new ArrayList<>();
    public final World world = new World();
    public final JavaPlugin plugin;
    public long tick;
    private final PrintStream out;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println(message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    /** Loads and enables the plugin of plugin.yml, with its data folder plugins/<name>/ under folder. */
    public StandInServer(File folder, PrintStream out) throws Exception {
        this.out = out;
        Bukkit.setServer(this);
        // PlaceholderAPI is only an empty plugin here, never initialised or enabled, so it has no
        // data folder or commands.
        pluginManager.plugins.put("PlaceholderAPI", new JavaPlugin() {
        });

        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(new File(folder, "plugins/" + name), (Map<String, ?>) description.get("commands"));
        plugin.getLogger().setUseParentHandlers(false);
        plugin.getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        pluginManager.plugins.put(name, plugin);
        // An exception thrown by onEnable escapes this constructor, while a Bukkit server logs it
        // and goes on.
        plugin.onEnable();
    }

    /** Starts the server in the folder given, or in server/, and reads console lines until stop. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "server"), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            try {
                if (!server.run(line)) {
                    return;
                }
            } catch (RuntimeException e) {
                System.out.println("Could not run '" + line + "': " + e);
            }
        }
        server.stop();
    }

    /** Runs one console line; false once the server stops. */
    public boolean run(String line) throws InterruptedException {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "":
                return true;
            case "stamina":
            case "/stamina":
                dispatch(console, line);
                return true;
            case "join":
                Player joined = new Player(words[1], words.length > 2 && words[2].equals("op"), world, out);
                players.put(words[1].toLowerCase(), joined);
                call(new PlayerJoinEvent(joined));
                return true;
            case "time":
                world.time = Long.parseLong(words[1]);
                return true;
            case "tick":
                for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                    tick();
                }
                return true;
            case "stop":
                stop();
                return false;
        }

        Player player = words.length > 1 ? players.get(words[1].toLowerCase()) : null;
        if (player == null) {
            out.println("No such line or player: " + line);
            return true;
        }
        boolean on = words.length > 2 && words[2].equals("on");
        switch (words[0]) {
            case "quit":
                call(new PlayerQuitEvent(player));
                players.remove(words[1].toLowerCase());
                break;
            case "as":
                dispatch(player, words[2]);
                break;
            case "walk":
                player.walking = on;
                break;
            case "sprint":
                if (!call(new PlayerToggleSprintEvent(player, on)).isCancelled()) {
                    player.setSprinting(on);
                }
                break;
            case "swim":
                player.swimming = on;
                break;
            case "ground":
                player.onGround = on;
                break;
            case "fly":
                player.flying = on;
                break;
            case "sneak":
                player.sneaking = on;
                break;
            case "mode":
                // Sets the mode directly, with no PlayerGameModeChangeEvent, which Bukkit's
                // setGameMode would fire.
                player.gameMode = GameMode.valueOf(words[2].toUpperCase());
                break;
            case "biome":
                player.biome = Biome.valueOf(words[2].toUpperCase());
                break;
            case "jump":
                Location from = player.getLocation();
                call(new PlayerMoveEvent(player, from, new Location(from.getX(), from.getY() + 0.42, from.getZ(), player.biome)));
                break;
            case "break":
                call(new BlockBreakEvent(player));
                break;
            case "hit":
                EntityDamageByEntityEvent hit = call(new EntityDamageByEntityEvent(player, Double.parseDouble(words[2])));
                if (!hit.isCancelled()) {
                    out.println(player.getName() + " deals " + hit.getDamage() + " damage");
                }
                break;
            case "use":
                call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, new ItemStack(Material.valueOf(words[2].toUpperCase()))));
                break;
            case "eat":
                call(new PlayerItemConsumeEvent(player, new ItemStack(Material.valueOf(words[2].toUpperCase()))));
                break;
            case "wake":
                call(new PlayerBedLeaveEvent(player));
                break;
            case "papi":
                out.println(PlaceholderAPI.setPlaceholders(player, words[2]));
                break;
            case "show":
                List<String> bars = new ArrayList<>();
                for (BossBar bar : player.bossBars) {
                    bars.add(bar.getTitle() + " " + bar.getProgress());
                }
                out.println(player.getName() + ": exp " + player.exp + ", level " + player.level + ", sprinting "
                        + player.sprinting + ", effects " + player.effects.keySet() + ", boss bars " + bars
                        + ", action bar " + player.actionBar);
                break;
            default:
                out.println("No such line: " + line);
        }
        return true;
    }

    /** 50 ms of wall-clock time: walking players move, the world time advances, due tasks run. */
    private void tick() throws InterruptedException {
        Thread.sleep(50);
        world.time = (world.time + 1) % 24000;
        for (Player player : players.values()) {
            if (player.walking) {
                Location from = player.getLocation();
                // The step stands even when the move event is cancelled, while Bukkit would put
                // the player back at the from location.
                player.x += 0.2;
                call(new PlayerMoveEvent(player, from, player.getLocation()));
            }
        }
        for (BukkitRunnable task : new ArrayList<>(tasks)) {
            if (task.nextTick <= tick) {
                task.nextTick += task.period;
                // A task's exception is not caught here, so the rest of the tick is left undone
                // and tick does not advance, while Bukkit logs it and goes on.
                task.run();
            }
        }
        tick++;
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        Command command = plugin.getCommand(words[0].toLowerCase());
        if (command == null) {
            out.println("Unknown command: " + words[0]);
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /** Calls the event's handlers and tells when one cancelled it. */
    private <E extends Event> E call(E event) {
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            out.println("(" + event.getClass().getSimpleName() + " cancelled)");
        }
        return event;
    }

    public void stop() {
        plugin.onDisable();
    }
}
