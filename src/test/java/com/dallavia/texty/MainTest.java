package com.dallavia.texty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the plugin as the stand-in server loads it from the test class path.
public class MainTest {

	/**
	 * The help as a player gets it, with each & code turned into §, and as the console gets it,
	 * with the codes left as written; tests match only these opening lines through startsWith.
	 */
	private static final String PLAYER_HELP = "[Alice] §6--- Texty help ---\n[Alice] §e/text send <number> <message> §7- sends a text\n";
	private static final String CONSOLE_HELP = "&6--- Texty help ---\n&e/text send <number> <message> &7- sends a text\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * The listener's handler threads add here while the test thread reads, hence a copy-on-write
	 * list.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * The listener holds each request until this completes; it starts complete so requests pass
	 * straight through, and a test swaps in an open future to keep sends waiting.
	 */
	private CompletableFuture<Void> reply = CompletableFuture.completedFuture(null);
	private HttpServer services;
	private Server server;
	private Main plugin;

	@Before
	public void start() throws Exception {
		// Auto-flush and UTF-8 make each printed line reach out at once and let § decode back
		// intact through toString(UTF_8).
		System.setOut(new PrintStream(out, true, "UTF-8"));
		server = new Server(folder.getRoot());
		// load also enables the plugin, so out already holds the enable line when a test begins.
		plugin = (Main) server.load(Main.class.getClassLoader());
	}

	@After
	public void end() {
		System.setOut(stdout);
		if (services != null) {
			services.stop(0);
		}
	}

	private String run(String... lines) throws Exception {
		out.reset();
		for (String line : lines) {
			server.run(line);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	private Path dataFile(String name) {
		return folder.getRoot().toPath().resolve("plugins/Texty/" + name);
	}

	// Points text.url and email.sendgrid.url at a listener that records each request's path and body
	// once reply is complete, or after two seconds.
	private void listen() throws Exception {
		services = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		services.createContext("/", exchange -> {
			// Waits on reply for at most two seconds; on timeout completeOnTimeout also completes
			// reply itself, so later requests no longer wait.
			reply.completeOnTimeout(null, 2, TimeUnit.SECONDS).join();
			requests.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("{}".getBytes());
			exchange.close();
		});
		services.start();
		String url = "http://127.0.0.1:" + services.getAddress().getPort();
		plugin.getConfig().set("text.url", url + "/text");
		plugin.getConfig().set("email.sendgrid.url", url);
	}

	@Test
	public void enableSavesConfigAndPrintsEnableLine() {
		assertTrue(Files.isRegularFile(dataFile("config.yml")));
		assertEquals("[Texty] Enabled.\n", out.toString(StandardCharsets.UTF_8));
	}

	@Test
	public void disablePrintsDisableLine() throws Exception {
		out.reset();
		server.stop();
		assertEquals("[Texty] Disabled.\n", out.toString(StandardCharsets.UTF_8));
	}

	@Test
	public void joiningPlayerIsGreetedOnlyWhenEnabled() throws Exception {
		assertEquals("[Alice] §a[Texty] Welcome to §bour server, Alice!\n[Alice] Type /notify to see how to send texts and emails.\n", run("join Alice"));
		// Set in memory only; the next join already follows it, with no nreload.
		plugin.getConfig().set("joinevents.enabled", false);
		assertEquals("", run("join Bob"));
	}

	@Test
	public void notifyAndSendShowThePlayerTheHelp() throws Exception {
		assertTrue(run("as Alice notify").startsWith(PLAYER_HELP));
		assertTrue(run("as Alice send").startsWith(PLAYER_HELP));
	}

	@Test
	public void nreloadReadsConfigFromDiskForOperatorsOnly() throws Exception {
		Path config = dataFile("config.yml");
		Files.writeString(config, Files.readString(config).replace("Welcome to", "Hello at"));
		// Alice is no operator, so this reload does nothing and the old greeting stays loaded.
		run("as Alice nreload");
		assertTrue(run("join Alice").contains("Welcome to"));
		run("nreload");
		assertTrue(run("join Alice").contains("Hello at §bour server, Alice!"));
	}

	@Test
	public void textAndEmailWithFewArgumentsShowHelpWithPermissionOnly() throws Exception {
		assertEquals("", run("as Alice text"));
		run("op Alice");
		assertTrue(run("as Alice text").startsWith(PLAYER_HELP));
		assertTrue(run("text").startsWith(CONSOLE_HELP));
		assertTrue(run("email send").startsWith(CONSOLE_HELP));
	}

	@Test
	public void numberAndEmailsetStoreThePlayerOnce() throws Exception {
		assertEquals("", run("as Alice number 5550100"));
		run("op Alice");
		assertEquals("[Alice] §a[Text] Alice, your number is now 5550100.\n", run("as Alice number 5550100"));
		assertEquals("[Alice] §a[Email] Alice, your email address is now alice@example.org.\n", run("as Alice emailset alice@example.org"));
		String data = Files.readString(dataFile("data.yml"));
		// Alice appears once in players although she set both a number and an address; the number
		// is written as a quoted string.
		assertTrue(data, data.startsWith("players:\n- Alice\nlist:\n  Alice:\n    number: '5550100'\n    email: alice@example.org\n"));
	}

	@Test
	public void toColorsTurnsOnlyLowercaseHexCodes() {
		// Only &a and &9 become § codes: &A is uppercase and l is no hex digit, so both stay as
		// written.
		assertEquals("§aHi §9&A&l", Main.toColors("&aHi &9&A&l"));
		assertNull(Main.toColors(null));
	}

	@Test
	public void playerDataKeepsDefaultsAndSurvivesRestartAndReload() throws Exception {
		assertEquals(List.of(), plugin.getPlayerData().getStringList("players"));
		run("op Alice", "as Alice number 5550100");
		server.stop();
		plugin = (Main) new Server(folder.getRoot()).load(Main.class.getClassLoader());
		assertEquals("5550100", plugin.getPlayerData().getString("list.Alice.number"));
		Files.writeString(dataFile("data.yml"), "players: [Bob]\n");
		// Reloading replaces the loaded data with the file's content, so Alice's entry is gone
		// rather than merged.
		plugin.reloadPlayerData();
		assertEquals(List.of("Bob"), plugin.getPlayerData().getStringList("players"));
		assertNull(plugin.getPlayerData().getString("list.Alice.number"));
	}

	@Test
	public void textSendPostsNumberAndMessage() throws Exception {
		listen();
		assertEquals("§a[Text] Sent \"hello & bye\" to 5550100.\n", run("text send 5550100 hello & bye"));
		assertEquals("§a[Text] Sent \"costs $5\" to 5550100.\n", run("text send 5550100 costs $5"));
		server.stop();
		// Form encoding turns spaces into +, & into %26 and $ into %24, so the & in the message
		// does not split the form.
		assertEquals(List.of("/text number=5550100&message=hello+%26+bye", "/text number=5550100&message=costs+%245"), requests);
	}

	@Test
	public void emailSendsThroughSendGrid() throws Exception {
		listen();
		assertEquals("§a[Email] Sent \"see you\" to bob@example.org.\n", run("email send bob@example.org see you"));
		assertEquals("§a[Email] Sent \"costs $5\" to bob@example.org.\n", run("email send bob@example.org costs $5"));
		server.stop();
		String request = requests.get(0);
		assertTrue(request, request.startsWith("/api/mail.send.json "));
		// Each value must be a whole multipart value, between the blank line after its headers and
		// the next CRLF; the user, key, sender and subject come from the plugin's configuration.
		for (String part : new String[] { "sendgrid-user", "sendgrid-key", "bob@example.org", "server@example.org", "A message from the server", "see you" }) {
			assertTrue(part, request.contains("\r\n\r\n" + part + "\r\n"));
		}
	}

	@Test
	public void sendallTextReachesStoredNumbersUpToTheMaxWithoutWaiting() throws Exception {
		listen();
		plugin.getConfig().set("text.max", 2);
		// Bob has only an email address, so text skips him, and with text.max at 2 Dave's number
		// is never reached.
		run("op Alice", "op Bob", "op Carol", "op Dave", "as Alice number 5550100", "as Bob emailset bob@example.org", "as Carol number 5550102", "as Dave number 5550103");
		reply = new CompletableFuture<>();
		String output = run("as Bob sendall text hi all");
		// The command has already returned while the listener still holds every request, so
		// sending never waited for a reply.
		assertEquals(List.of(), requests);
		reply.complete(null);
		server.stop();
		assertEquals(List.of("/text number=5550100&message=hi+all", "/text number=5550102&message=hi+all"), requests);
		// Each send prints once to the console and once to Bob; the text.max notice goes to Bob
		// only.
		assertEquals("§7[Sendall] Sent to Alice at 5550100.\n[Bob] §7[Sendall] Sent to Alice at 5550100.\n"
				+ "§7[Sendall] Sent to Carol at 5550102.\n[Bob] §7[Sendall] Sent to Carol at 5550102.\n"
				+ "[Bob] §c[Text] Reached text.max; no more texts are sent.\n", output);
	}

	@Test
	public void sendallEmailReachesStoredAddressesUpToTheMax() throws Exception {
		listen();
		plugin.getConfig().set("email.max", 1);
		run("op Alice", "op Bob", "op Carol", "as Alice emailset alice@example.org", "as Bob number 5550101", "as Carol emailset carol@example.org");
		// Run from the console, so each line prints once with no prefix; Bob has only a number,
		// and Carol falls past email.max of 1.
		String output = run("sendall email hi all");
		server.stop();
		assertEquals(1, requests.size());
		assertTrue(requests.get(0).contains("\r\n\r\nalice@example.org\r\n"));
		assertEquals("§7[Sendall] Sent to Alice at alice@example.org.\n§c[Email] Reached email.max; no more emails are sent.\n", output);
	}
}
