// Helpers of the stand-in servers (stubs/server): request parsing and replies.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** Request and reply helpers shared by the stand-in servers. */
public class StubHttp {

	/** The query's parameters, decoded; "types%5B%5D" and "types[]" are the same name. */
	public static Map<String, List<String>> query(HttpExchange exchange) {
		return form(exchange.getRequestURI().getRawQuery());
	}

	/** Decodes an application/x-www-form-urlencoded string. */
	public static Map<String, List<String>> form(String raw) {
		Map<String, List<String>> params = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) {
			return params;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
		}
		return params;
	}

	public static String first(Map<String, List<String>> params, String name) {
		List<String> values = params.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	public static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	public static byte[] body(HttpExchange exchange) throws IOException {
		return exchange.getRequestBody().readAllBytes();
	}

	/** The body as JSON whatever its Content-Type; an empty body is {}. */
	public static JsonObject jsonBody(HttpExchange exchange) throws IOException {
		String text = new String(body(exchange), StandardCharsets.ISO_8859_1).trim();
		if (text.isEmpty()) {
			return new JsonObject();
		}
		JsonElement parsed = JsonParser.parseString(text);
		return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
	}

	public static JsonObject error(String message) {
		JsonObject error = new JsonObject();
		error.addProperty("error", message);
		return error;
	}

	public static void sendJson(HttpExchange exchange, int status, JsonElement json) throws IOException {
		send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	public static void sendText(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		send(exchange, status, contentType, text.getBytes(StandardCharsets.UTF_8));
	}

	public static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Sends a browser to another address. */
	public static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		sendText(exchange, 302, "text/html; charset=utf-8", "<a href=\"" + location + "\">" + location + "</a>");
	}

	/**
	 * A placeholder picture: a filled circle in the given colour on white, as a PNG. Pictures go out as
	 * application/octet-stream, so that URL.getContent() gives a stream on the JVM as on Android.
	 */
	public static void sendPicture(HttpExchange exchange, Color color) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 64, 64);
		g.setColor(color);
		g.fillOval(4, 4, 56, 56);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(exchange, 200, "application/octet-stream", png.toByteArray());
	}
}
