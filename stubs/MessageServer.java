// Stand-in for the two web services the plugin posts to: textbelt's POST /text and SendGrid's
// web API POST /api/mail.send.json as sendgrid-java 2.2.2 calls it. Run it with
// "java stubs/MessageServer.java PORT": it listens on 127.0.0.1 and prints each text and email.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class MessageServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/text", exchange -> {
			Map<String, String> form = new HashMap<>();
			for (String pair : body(exchange).split("&")) {
				String[] field = pair.split("=", 2);
				form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), field.length < 2 ? "" : URLDecoder.decode(field[1], StandardCharsets.UTF_8));
			}
			System.out.println("text to " + form.get("number") + ": " + form.get("message"));
			answer(exchange, 200, "{\"success\":true}");
		});
		server.createContext("/api/mail.send.json", exchange -> {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			Map<String, String> form = new HashMap<>();
			// Each part of the multipart form: headers naming the field, a blank line, the value.
			for (String part : body(exchange).split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
				int name = part.indexOf("name=\"") + 6;
				int value = part.indexOf("\r\n\r\n") + 4;
				if (name > 5 && value > 3) {
					form.merge(part.substring(name, part.indexOf('"', name)), part.substring(value, part.length() - 2), (a, b) -> a + ", " + b);
				}
			}
			// Any non-empty api_user and api_key pass in this stub, while SendGrid answers with an
			// error when they do not match an account.
			for (String field : new String[] { "api_user", "api_key", "to[]" }) {
				if (form.getOrDefault(field, "").isEmpty()) {
					answer(exchange, 400, "{\"message\":\"error\",\"errors\":[\"Empty or missing " + field + "\"]}");
					return;
				}
			}
			System.out.println("email to " + form.get("to[]") + " from " + form.get("from") + ", subject \"" + form.get("subject") + "\": " + form.get("html"));
			answer(exchange, 200, "{\"message\":\"success\"}");
		});
		server.start();
		System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort());
	}

	private static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange exchange, int code, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
