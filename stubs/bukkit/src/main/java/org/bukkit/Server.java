// Stand-in for the Bukkit server: started in a server folder, it loads plugins/*.jar by their
// plugin.yml into plugins/NAME/, enables them and runs lines from standard input:
// "join NAME", "op NAME", "as NAME COMMAND ARGS...", "stop" (or end of input), and any other
// line as a console command.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Bukkit's Server is an interface that a plugin reaches through getServer(); this stub is a class
 * built on a folder that also loads plugins and reads console lines itself.
 */
public class Server {

	private final File folder;
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final CommandSender console = new CommandSender("CONSOLE");
	private final Map<String, Player> players = new HashMap<>();
	private final Map<String, Command> commands = new HashMap<>();
	private final Map<String, JavaPlugin> owners = new HashMap<>();
	private final List<JavaPlugin> plugins = new ArrayList<>();

	public Server(File folder) {
		this.folder = folder;
		console.setOp(true);
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."));
		File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			server.load(new URLClassLoader(new URL[] { jar.toURI().toURL() }, Server.class.getClassLoader()));
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && server.run(line)) {
		}
		server.stop();
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	// Loads and enables the plugin whose plugin.yml the loader holds.
	@SuppressWarnings("unchecked")
	public JavaPlugin load(ClassLoader loader) throws Exception {
		Map<String, Object> description;
		try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
		}
		String name = (String) description.get("name");
		JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
				.getDeclaredConstructor().newInstance();
		plugin.init(this, new File(folder, "plugins/" + name), name);
		Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
		for (Map.Entry<String, Map<String, Object>> entry : declared.entrySet()) {
			String label = entry.getKey().toLowerCase();
			// Only each command's usage is read from plugin.yml; Bukkit also takes its aliases and
			// permission and checks that permission before onCommand runs, which this stub never
			// does.
			commands.put(label, new Command(label, entry.getValue() == null ? null : (String) entry.getValue().get("usage")));
			owners.put(label, plugin);
		}
		plugins.add(plugin);
		plugin.onEnable();
		return plugin;
	}

	// Runs one line as the console types it; false when the line is "stop".
	public boolean run(String line) throws ReflectiveOperationException {
		String[] words = line.trim().split("\\s+", 3);
		switch (words[0]) {
		case "stop":
			return false;
		case "join":
			pluginManager.callEvent(new PlayerJoinEvent(player(words[1])));
			break;
		case "op":
			player(words[1]).setOp(true);
			break;
		case "as":
			dispatch(player(words[1]), words[2]);
			break;
		default:
			dispatch(console, line);
		}
		return true;
	}

	private void dispatch(CommandSender sender, String line) {
		String[] words = line.trim().split("\\s+");
		String label = words[0].toLowerCase();
		Command command = commands.get(label);
		if (command == null) {
			sender.sendMessage("Unknown command: " + label);
			return;
		}
		try {
			if (!owners.get(label).onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length))
					&& command.getUsage() != null) {
				sender.sendMessage(command.getUsage().replace("<command>", label));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			sender.sendMessage("An internal error occurred while attempting to perform this command");
		}
	}

	// Disables the plugins and waits for their asynchronous tasks.
	public void stop() throws InterruptedException {
		for (JavaPlugin plugin : plugins) {
			plugin.onDisable();
		}
		scheduler.shutdown();
	}

	private Player player(String name) {
		return players.computeIfAbsent(name, Player::new);
	}
}
