/*
 * Stand-in for the Minecraft server that hosts the plugin. It loads the plugin the way a server
 * does, through plugin.yml, and holds the host's state: online players, one world, scheduled
 * tasks and the plugins, PlaceholderAPI among them.
 */
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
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

    /** Loads and enables the plugin of plugin.yml, with its data folder plugins/<name>/ under folder. */
    public StandInServer(File folder, PrintStream out) throws Exception {
        this.out = out;
        Bukkit.setServer(this);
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
        plugin.onEnable();
    }

    public void stop() {
        plugin.onDisable();
    }
}
