/*
 * Adds server commands that send texts through an HTTP POST to a configured URL and emails through
 * SendGrid, stores each player's number and email address in data.yml, and greets joining players
 * with a configured message. onCommand dispatches on the command name: number and emailset write
 * into the player data through getPlayerData and savePlayerData, and sendall walks the stored
 * players list to send to each saved number or address. sendText and sendEmail read settings and
 * build the request on the calling thread and hand only the network call to an asynchronous
 * scheduler task. Chat strings come from config.yml and pass through toColors to turn ampersand
 * codes into colour codes.
 */
package com.dallavia.texty;

import com.sendgrid.SendGrid;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The same instance is the plugin and the event listener; onEnable registers it so onPlayerJoin
 * receives join events.
 */
public class Main extends JavaPlugin implements Listener {

	/**
	 * Loaded lazily on the first getPlayerData call and null until then; savePlayerData does
	 * nothing while it is null.
	 */
	private FileConfiguration playerData = null;
	private File playerDataFile = null;

	@Override
	public void onEnable() {
		// The bundled config.yml is copied only when none exists yet, so edits made by the server
		// admin survive restarts.
		if(!(new File(getDataFolder(), "config.yml").exists())) {
			this.saveDefaultConfig();
		}

		getServer().getPluginManager().registerEvents(this, this);

		// console.output is used as a prefix for the enable notice, and for the disable notice
		// below.
		System.out.println(getConfig().getString("console.output") + getConfig().getString("console.enable"));
	}

	@Override
	public void onDisable() {
		System.out.println(getConfig().getString("console.output") + getConfig().getString("console.disable"));
	}

	/**
	 * Replaces each ampersand followed by one lowercase hex digit with the section sign and that
	 * digit, so "&aHi &Zx" becomes "§aHi &Zx"; uppercase digits and other letters stay as typed,
	 * and null passes through unchanged.
	 */
	public static String toColors(String input){
		if(input == null){
			return null;
		}
		return input.replaceAll("&([0-9a-f])", "\u00A7$1");
	}

	public static void main(String[] args) {
	}



	// end start up //



	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent e){
		// getBoolean gives false for a missing key, so no greeting is sent unless
		// joinevents.enabled is set to true.
		if(getConfig().getBoolean("joinevents.enabled")){
			String playerName = e.getPlayer().getName();
			String tag = toColors(getConfig().getString("joinevents.tag"));
			String servername = toColors(getConfig().getString("joinevents.serverName"));
			// Lines are joined with a newline between them and none after the last; with lines "Hi
			// %p" and "on %s", player Alex and serverName Hub, the result is "Hi Alex\non Hub".
			List<String> message = getConfig().getStringList("joinevents.message");
			StringBuilder motd = new StringBuilder();

			for(int i = 0; i<message.size();i++){

				if(i == message.size() - 1){
					motd.append(toColors(message.get(i).replaceAll("%p", playerName).replaceAll("%s", servername)));
					continue;
				}

				motd.append(toColors(message.get(i).replaceAll("%p", playerName).replaceAll("%s", servername) + "\n"));

			}
			// The tag prefixes only the first line of the joined message.
			e.getPlayer().sendMessage(tag + motd.toString());
		}
	}

	//begin data file //


	public FileConfiguration getPlayerData() {
		if (playerData == null) {
			this.reloadPlayerData();
		}
		return playerData;
	}

	public void reloadPlayerData() {
		// The file path is fixed on the first load and reused by later reloads and by
		// savePlayerData.
		if (playerDataFile == null) {
			playerDataFile = new File(this.getDataFolder(), "data.yml");
		}
		// Bukkit's loadConfiguration gives an empty configuration when data.yml does not exist
		// yet, so the first player to register starts an empty players list.
		playerData = YamlConfiguration.loadConfiguration(playerDataFile);
		// If reading the bundled defaults throws, the trace is printed and playerData keeps the
		// values read from disk without defaults.
		try {
			Reader defConfigStream = new InputStreamReader(this.getResource("data.yml"), "UTF8");
			if (defConfigStream != null) {
				YamlConfiguration defConfig = YamlConfiguration.loadConfiguration(defConfigStream);
				// Defaults from the bundled data.yml answer reads of missing keys. save writes
				// only values set on playerData itself.
				playerData.setDefaults(defConfig);
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	public void savePlayerData() {
		// Nothing is written until the data has been loaded through getPlayerData or
		// reloadPlayerData, because the file path is set only during that load.
		if (playerData == null || playerDataFile == null) {
			return;
		}
		try {
			getPlayerData().save(playerDataFile);
		} catch (IOException ex) {
			this.getLogger().log(Level.SEVERE, "Could not save config to " + playerDataFile, ex);
		}
	}

	public void sendText(String number, String message) {
		// The URL is read here, on the calling thread, and captured by the task below.
		String url = getConfig().getString("text.url");
		String urlParameters;
		// String.valueOf turns a null argument into the text "null"; a number "+1 555" becomes
		// "%2B1+555" after encoding.
		try {
			// encode the values so they cannot add or alter form parameters
			urlParameters = "number=" + URLEncoder.encode(String.valueOf(number), "UTF-8")
					+ "&message=" + URLEncoder.encode(String.valueOf(message), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// If UTF-8 encoding is unavailable nothing is sent and the caller is not told.
			return;
		}
		// The method returns at once, before the request is made, so a caller cannot learn whether
		// the text was delivered.
		getServer().getScheduler().runTaskAsynchronously(this, () -> send(url, urlParameters));
	}

	public void sendEmail(String from, String to, String message) {
		// Credentials, endpoint and message are all set up on the calling thread; only the send
		// itself runs in the asynchronous task.
		SendGrid sendgrid = new SendGrid(getConfig().getString("email.sendgrid.apiUser"), getConfig().getString("email.sendgrid.apiKey"));
		sendgrid.setUrl(getConfig().getString("email.sendgrid.url"));

		SendGrid.Email email = new SendGrid.Email();
		email.addTo(to);
		email.setFrom(from);
		email.setSubject(getConfig().getString("email.defaultSubject"));
		email.setHtml(message);

		getServer().getScheduler().runTaskAsynchronously(this, () -> {
			try {
				SendGrid.Response response = sendgrid.send(email);
				// The response is printed only when debug.showResponses is true; send failures are
				// always printed as a stack trace.
				if (getConfig().getBoolean("debug.showResponses")) {
					System.out.println("Email sent, response is code " + response.getCode() + ": " + response.getMessage());
				}
			}
			catch (Exception e) { e.printStackTrace(); }
		});
	}

	/**
	 * Blocks the calling thread until the whole reply has been read, so sendText calls it from an
	 * asynchronous task and not on the server's main thread.
	 */
	public void send(String url, String rawData) {
		try {
			// The body is the already encoded form data from sendText, posted to the configured
			// URL.
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();

			con.setRequestMethod("POST");
			con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

			con.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			// writeBytes keeps only the low byte of each character, which leaves the URL-encoded
			// ASCII text unchanged.
			wr.writeBytes(rawData);
			wr.flush();
			wr.close();

			// getInputStream throws an IOException for an error status, which lands in the catch
			// below, so such a failure is only printed.
			BufferedReader in = new BufferedReader(new InputStreamReader(
					con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			// Reading to the end keeps the call blocked until the whole reply has arrived.
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
		}
		catch (Exception e) { e.printStackTrace(); }
	}


	// end send methods //

	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){

		// begin nreload //

		if(cmd.getName().equalsIgnoreCase("nreload")){
			// reloadConfig rereads config.yml from disk, so later getConfig calls in every command
			// see the edited values.
			if(sender.isOp() || sender.hasPermission("notify.admin")){
				reloadConfig();
			}
		}

		// end nreload //

		// begin notify //

		if(cmd.getName().equalsIgnoreCase("notify")){
			// A console sender gets no help text but the command still returns true.
			if(sender instanceof Player){
				Player p = (Player) sender;
				String title = toColors(getConfig().getString("help.title"));
				List<String> help = getConfig().getStringList("help.info");
				StringBuilder sb = new StringBuilder();

				for(int i = 0; i<help.size();i++){

					if(i == help.size() - 1){
						sb.append(toColors(help.get(i)));
						continue;
					}

					sb.append(toColors(help.get(i) + "\n"));

				}
				p.sendMessage(title + "\n" + sb.toString());
				return true;
			}
			return true;
		}

		// end notify //

		if(cmd.getName().equalsIgnoreCase("send")){
			if(sender instanceof Player){
				Player p = (Player) sender;
				String title = toColors(getConfig().getString("help.title"));
				List<String> help = getConfig().getStringList("help.info");
				StringBuilder sb = new StringBuilder();

				for(int i = 0; i<help.size();i++){

					if(i == help.size() - 1){
						sb.append(toColors(help.get(i)));
						continue;
					}

					sb.append(toColors(help.get(i) + "\n"));

				}
				p.sendMessage(title + "\n" + sb.toString());
			}
		}

		// begin text //

		if(cmd.getName().equalsIgnoreCase("text")){
			// With fewer than two arguments the help text is shown; senders without permission get
			// no reply at all.
			if(args.length < 2){
				if(sender.isOp() || sender.hasPermission(getConfig().getString("text.permission"))){
					if(sender instanceof Player){
						Player p = (Player) sender;
						String title = toColors(getConfig().getString("help.title"));
						List<String> help = getConfig().getStringList("help.info");
						StringBuilder sb = new StringBuilder();

						for(int i = 0; i<help.size();i++){

							if(i == help.size() - 1){
								sb.append(toColors(help.get(i)));
								continue;
							}

							sb.append(toColors(help.get(i) + "\n"));

						}
						p.sendMessage(title + "\n" + sb.toString());
						return true;
					} else {
						// Console output keeps the raw ampersand codes because toColors is not
						// applied here.
						String title = getConfig().getString("help.title");
						List<String> help = getConfig().getStringList("help.info");
						StringBuilder sb = new StringBuilder();

						for(int i = 0; i<help.size();i++){

							if(i == help.size() - 1){
								sb.append(help.get(i));
								continue;
							}

							sb.append(help.get(i) + "\n");

						}
						System.out.println(title + "\n" + sb.toString());
						return true;
					}
				} else { return true; }
			} else {
				// With two or more arguments whose first is not "send", nothing happens and the
				// command returns true.
				if(args[0].equalsIgnoreCase("send")){
					if(sender.isOp() || sender.hasPermission(getConfig().getString("text.permission"))){
						String tag = toColors(getConfig().getString("text.tag"));
						String number = args[1];
						StringBuilder sb = new StringBuilder();
						// Words from the third argument on are joined with single spaces; "/text
						// send 5551234 hello there" gives number 5551234 and text "hello there",
						// and with exactly two arguments the text is empty.
						for (int i = 2; i < args.length; i++) {
							if(i == args.length - 1){
								sb.append(args[i]);
								continue;
							}
							sb.append(args[i] + " ");
						}
						String textToSend = sb.toString();
						// replace here is literal, unlike the regex replaceAll used in other
						// messages.
						String sentMessage = toColors(getConfig().getString("text.sentMsg").replace("%m", textToSend).replace("%n", number));

						// The confirmation below is shown before the asynchronous request has run,
						// so it does not mean delivery succeeded.
						sendText(number, textToSend);

						if(sender instanceof Player){
							Player p = (Player) sender;
							p.sendMessage(tag + sentMessage);
							return true;
						} else {
							System.out.println(tag + sentMessage);
							return true;
						}
					} else { return true; }
				}
			}
			return true;
		}

		// end text //

		// begin email //

		if(cmd.getName().equalsIgnoreCase("email")){
			// Fewer than two arguments shows the same help text as the text command, gated by
			// email.permission.
			if(args.length < 2){
				if(sender.hasPermission(getConfig().getString("email.permission")) || sender.isOp()){
					if(sender instanceof Player){
						Player p = (Player) sender;
						String title = toColors(getConfig().getString("help.title"));
						List<String> help = getConfig().getStringList("help.info");
						StringBuilder sb = new StringBuilder();

						for(int i = 0; i<help.size();i++){

							if(i == help.size() - 1){
								sb.append(toColors(help.get(i)));
								continue;
							}

							sb.append(toColors(help.get(i) + "\n"));

						}
						p.sendMessage(title + "\n" + sb.toString());
						return true;
					} else {
						String title = getConfig().getString("help.title");
						List<String> help = getConfig().getStringList("help.info");
						StringBuilder sb = new StringBuilder();

						for(int i = 0; i<help.size();i++){

							if(i == help.size() - 1){
								sb.append(help.get(i));
								continue;
							}

							sb.append(help.get(i) + "\n");

						}
						System.out.println(title + "\n" + sb.toString());
						return true;
					}
				} else { return true; }
			}
			if(sender.isOp() || sender.hasPermission(getConfig().getString("email.permission"))){
				String email = args[1];
				StringBuilder message = new StringBuilder();

				for (int i = 2; i < args.length; i++) {
					if (i == args.length - 1) {
						message.append(args[i]);
						continue;
					}
					message.append(args[i] + " ");
				}

				String emailToSend = message.toString();
				String emailFrom = getConfig().getString("email.sendgrid.from");

				// The send runs asynchronously, so the confirmation below does not reflect the
				// SendGrid result.
				sendEmail(emailFrom, email, emailToSend);

				if(sender instanceof Player){
					Player player = (Player) sender;
					String tag = toColors(getConfig().getString("email.tag"));
					String sentMessage = toColors(getConfig().getString("email.sentMsg").replace("%m", emailToSend).replace("%e", email));
					player.sendMessage(tag + sentMessage);
					return true;
				} else {
					String tag = toColors(getConfig().getString("email.tag"));
					String sentMessage = toColors(getConfig().getString("email.sentMsg").replace("%m", emailToSend).replace("%e", email));
					System.out.println(tag + sentMessage);
					return true;
				}
			} else { return true; }
		}

		// end email //

		// begin number //

		if(cmd.getName().equalsIgnoreCase("number")){
			// Senders without permission get no reply, and the command still returns true.
			if(sender.hasPermission(getConfig().getString("number.permission")) || sender.isOp()){

				// Returning false makes Bukkit print the command's usage text.
				if(args.length == 0){ return false; }
				String number = args[0];
				// players is the index that sendall walks; a name is added only once, while the
				// value under list.<name>.number is overwritten on each call, so running "/number
				// 555" twice keeps one entry.
				List<String> currPlayers = getPlayerData().getStringList("players");

				if(!currPlayers.contains(sender.getName())){

					currPlayers.add(currPlayers.size(), sender.getName());
					getPlayerData().set("players", currPlayers);

				}

				getPlayerData().set("list." + sender.getName() + ".number", number);
				// Saved right away so a restart does not lose the new number.
				savePlayerData();

				String tag = toColors(getConfig().getString("number.tag"));
				String message = toColors(getConfig().getString("number.message").replaceAll("%n", args[0]).replaceAll("%p", sender.getName()));

				if(sender instanceof Player){
					Player p = (Player) sender;
					p.sendMessage(tag + message);
				} else {
					System.out.println(tag + message);
				}
			}
			return true;
		}

		// end number //

		// begin emailset //

		if(cmd.getName().equalsIgnoreCase("emailset")){
			// Same steps as the number command, but with the email.set keys and the
			// list.<name>.email entry.
			if(sender.hasPermission(getConfig().getString("email.set.permission")) || sender.isOp()){

				if(args.length == 0){ return false; }
				String email = args[0];
				List<String> currPlayers = getPlayerData().getStringList("players");

				if(!currPlayers.contains(sender.getName())){

					currPlayers.add(currPlayers.size(), sender.getName());
					getPlayerData().set("players", currPlayers);

				}

				getPlayerData().set("list." + sender.getName() + ".email", email);
				savePlayerData();

				String tag = toColors(getConfig().getString("email.set.tag"));
				String message = toColors(getConfig().getString("email.set.message").replaceAll("%e", args[0]).replaceAll("%p", sender.getName()));

				if(sender instanceof Player){
					Player p = (Player) sender;
					p.sendMessage(tag + message);
				} else {
					System.out.println(tag + message);
				}
			}
			return true;
		}

		// end emailset //

		// begin sendall //

		if(cmd.getName().equalsIgnoreCase("sendall")){
			if(sender.hasPermission(getConfig().getString("sendall.permission")) || sender.isOp()){
				// No arguments returns false so Bukkit shows usage; a type other than text or
				// email falls through to the final return false.
				if(args.length == 0){ return false; }
				String type = args[0];
				if(type.equalsIgnoreCase("text")){
					StringBuilder message = new StringBuilder();
					// The message starts at the second argument, since the first names the
					// delivery type.
					for (int i = 1; i < args.length; i++) {
						if(i == args.length - 1){
							message.append(args[i]);
							continue;
						}
						message.append(args[i] + " ");
					}
					int textCount = 0;
					String newMessage = message.toString();
					// Players with no stored number are skipped and not counted toward text.max.
					for(int i = 0; i < getPlayerData().getStringList("players").size(); i++){
						String player = getPlayerData().getStringList("players").get(i);
						if(getPlayerData().getString("list." + player + ".number") != null){
							sendText(getPlayerData().getString("list." + player + ".number"), newMessage);
							// Per-recipient output goes to the console, the sending player, both
							// or neither, depending on the two logToConsole and logToPlayer
							// switches.
							if(getConfig().getBoolean("notify.crazyoutput.enabled")){
								String outputTag = toColors(getConfig().getString("notify.crazyoutput.tag"));
								String outputMsg = toColors(getConfig().getString("notify.crazyoutput.msg").replaceAll("%p", player).replaceAll("%n", getPlayerData().getString("list." + player + ".number")));
								if(getConfig().getBoolean("notify.crazyoutput.logToConsole")){
									System.out.println(outputTag + outputMsg);
								}
								if(getConfig().getBoolean("notify.crazyoutput.logToPlayer")){
									if(sender instanceof Player){
										Player p = (Player) sender;
										p.sendMessage(outputTag + outputMsg);
									}
								}
							}
							textCount++;
							// The count is checked after each send, and sending stops at the limit.
							// With text.max 2 and four stored numbers, two are sent and the notice
							// is shown once.
							if(textCount >= getConfig().getInt("text.max")){
								String tag = toColors(getConfig().getString("text.maxTag"));
								String maxMessage = toColors(getConfig().getString("text.maxMessage"));
								if(sender instanceof Player){
									Player p = (Player) sender;
									p.sendMessage(tag + maxMessage);
								} else {
									System.out.println(tag + maxMessage);
								}
								break;
							}
						}
					}
					return true;
				}
				if(type.equalsIgnoreCase("email")){
					StringBuilder message = new StringBuilder();
					for (int i = 1; i < args.length; i++) {
						if(i == args.length - 1){
							message.append(args[i]);
							continue;
						}
						message.append(args[i] + " ");
					}
					String emailToSend = message.toString();

					int emailCount = 0;

					// Players with no stored address are skipped and not counted toward email.max.
					for(int i = 0; i < getPlayerData().getStringList("players").size(); i++){
						String player = getPlayerData().getStringList("players").get(i);
						if(getPlayerData().getString("list." + player + ".email") != null){
							sendEmail(getConfig().getString("email.sendgrid.from"), getPlayerData().getString("list." + player + ".email"), emailToSend);
							emailCount++;
							if(getConfig().getBoolean("notify.crazyoutput.enabled")){
								String outputTag = toColors(getConfig().getString("notify.crazyoutput.tag"));
								// The %n placeholder is reused here and filled with the email
								// address instead of a number.
								String outputMsg = toColors(getConfig().getString("notify.crazyoutput.msg").replaceAll("%p", player).replaceAll("%n", getPlayerData().getString("list." + player + ".email")));
								if(getConfig().getBoolean("notify.crazyoutput.logToConsole")){
									System.out.println(outputTag + outputMsg);
								}
								if(getConfig().getBoolean("notify.crazyoutput.logToPlayer")){
									if(sender instanceof Player){
										Player p = (Player) sender;
										p.sendMessage(outputTag + outputMsg);
									}
								}
							}
							// Same rule as for texts: with email.max 2 and four stored addresses,
							// two are sent and the notice is shown once.
							if(emailCount >= getConfig().getInt("email.max")){
								String tag = toColors(getConfig().getString("email.maxTag"));
								String maxMessage = toColors(getConfig().getString("email.maxMessage"));
								if(sender instanceof Player){
									Player p = (Player) sender;
									p.sendMessage(tag + maxMessage);
								} else {
									System.out.println(tag + maxMessage);
								}
								break;
							}
						}
					}
					return true;
				}
			}

		}

		// end sendall //

		return false;
	}

}
