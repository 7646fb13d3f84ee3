/*
 * Serves an in-memory imitation of LinkedIn's OAuth 2 authorization and token endpoints and a few
 * v1 member and company calls, all loaded from a JSON seed. The constructor loads members,
 * companies and follows, and makes every connection two-way. handle routes each request by its
 * path. authorize hands out one-time codes for browserMember, and accessToken exchanges those
 * codes for tokens. Every later call finds its member through the oauth2_access_token query
 * parameter. All state lives in maps guarded by the object's lock, and tests read it through
 * invitations, followedCompanies and memberIdForToken.
 */
package stubserver;

// Stands in for LinkedIn: the OAuth 2 pages at www.linkedin.com and the REST v1 calls at api.linkedin.com.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkedInStub {

	/** An invitation to connect sent through the mailbox. */
	public static class Invitation {
		public String sender, email, firstName, lastName, subject, body;
	}

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Pattern PEOPLE = Pattern.compile("/v1/people/~(?::\\(([^)]*)\\))?");
	private static final Pattern CONNECTIONS = Pattern.compile("/v1/people/~/connections(?::\\(([^)]*)\\))?");
	private static final Pattern UNFOLLOW = Pattern.compile("/v1/people/~/following/companies/id=(\\d+)");
	private static final Pattern COMPANY = Pattern.compile("/v1/companies/universal-name=([^/:]+)");
	private static final Pattern PICTURE = Pattern.compile("/pictures/([^/]+)\\.png");

	private final String clientId, clientSecret;
	/** The member signed in in the browser that the authorization page sees; null: nobody, so access is denied. */
	public volatile String browserMember;
	private final Map<String, JsonObject> members = new LinkedHashMap<>();
	private final Map<String, Set<String>> connections = new HashMap<>();
	private final Map<String, Set<Long>> follows = new HashMap<>();
	private final Map<Long, JsonObject> companies = new LinkedHashMap<>();
	private final Map<String, String[]> codes = new HashMap<>(); // code -> member, redirect_uri, client_id
	private final Map<String, String> tokens = new HashMap<>();
	private final List<Invitation> invitations = new ArrayList<>();

	public LinkedInStub(JsonObject seed) {
		JsonObject li = seed.getAsJsonObject("linkedin");
		clientId = li.get("client_id").getAsString();
		clientSecret = li.get("client_secret").getAsString();
		browserMember = li.has("browser_member") ? li.get("browser_member").getAsString() : null;
		for (JsonElement e : li.getAsJsonArray("companies")) {
			companies.put(e.getAsJsonObject().get("id").getAsLong(), e.getAsJsonObject());
		}
		for (JsonElement e : li.getAsJsonArray("members")) {
			JsonObject member = e.getAsJsonObject();
			String id = member.get("id").getAsString();
			members.put(id, member);
			follows.put(id, new LinkedHashSet<>());
			for (JsonElement c : array(member, "companies")) {
				follows.get(id).add(c.getAsLong());
			}
		}
		for (String id : members.keySet()) {
			for (JsonElement c : array(members.get(id), "connections")) {
				connections.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(c.getAsString());
				connections.computeIfAbsent(c.getAsString(), k -> new LinkedHashSet<>()).add(id);
			}
		}
	}

	private static JsonArray array(JsonObject o, String name) {
		return o.has(name) ? o.getAsJsonArray(name) : new JsonArray();
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		Map<String, List<String>> query = StubHttp.query(exchange);
		Matcher m;
		if (path.equals("/uas/oauth2/authorization")) {
			authorize(exchange, query);
			return;
		}
		if (path.equals("/uas/oauth2/accessToken")) {
			query.putAll(StubHttp.form(new String(StubHttp.body(exchange), StandardCharsets.UTF_8)));
			accessToken(exchange, query);
			return;
		}
		if (path.equals("/secure/login")) {
			StubHttp.sendText(exchange, 200, "text/html; charset=utf-8", "<p>Signed out.</p>");
			return;
		}
		String me = tokens.get(String.valueOf(StubHttp.first(query, "oauth2_access_token")));
		if ((m = PICTURE.matcher(path)).matches()) {
			if (members.containsKey(m.group(1))) {
				// Each picture is a plain colour made from the hash of the member id, not a photo
				// of the member as on LinkedIn.
				StubHttp.sendPicture(exchange, new Color(m.group(1).hashCode() & 0xffffff));
			} else {
				sendError(exchange, 404, "No such picture.");
			}
		} else if (me == null) {
			sendError(exchange, 401, "Invalid access token.");
		} else if (method.equals("GET") && (m = PEOPLE.matcher(path)).matches()) {
			StubHttp.sendJson(exchange, 200, profile(members.get(me), m.group(1), "id,first-name,last-name,headline"));
		} else if (method.equals("GET") && (m = CONNECTIONS.matcher(path)).matches()) {
			JsonArray values = new JsonArray();
			for (String id : connections.getOrDefault(me, Set.of())) {
				if (members.containsKey(id)) {
					values.add(profile(members.get(id), m.group(1), "id,first-name,last-name,headline"));
				}
			}
			StubHttp.sendJson(exchange, 200, list(values));
		} else if (path.equals("/v1/people/~/following/companies") && method.equals("GET")) {
			JsonArray values = new JsonArray();
			for (long id : follows.get(me)) {
				values.add(company(companies.get(id)));
			}
			StubHttp.sendJson(exchange, 200, list(values));
		} else if (path.equals("/v1/people/~/following/companies") && method.equals("POST")) {
			JsonObject body = StubHttp.jsonBody(exchange);
			if (!body.has("id") || !companies.containsKey(body.get("id").getAsLong())) {
				sendError(exchange, 404, "Could not find company.");
				return;
			}
			follows.get(me).add(body.get("id").getAsLong());
			StubHttp.send(exchange, 201, "application/json", new byte[0]);
		} else if (method.equals("DELETE") && (m = UNFOLLOW.matcher(path)).matches()) {
			if (!follows.get(me).remove(Long.parseLong(m.group(1)))) {
				sendError(exchange, 404, "The member does not follow this company.");
				return;
			}
			StubHttp.send(exchange, 204, "application/json", new byte[0]);
		} else if (path.equals("/v1/people/~/mailbox") && method.equals("POST")) {
			mailbox(exchange, me);
		} else if (method.equals("GET") && (m = COMPANY.matcher(path)).matches()) {
			for (JsonObject company : companies.values()) {
				if (company.get("universal_name").getAsString().equalsIgnoreCase(m.group(1))) {
					StubHttp.sendJson(exchange, 200, company(company));
					return;
				}
			}
			sendError(exchange, 404, "Company with universal name {" + m.group(1) + "} not found.");
		} else {
			sendError(exchange, 404, "Unknown resource " + method + " " + path);
		}
	}

	/** The authorization page: signs in the browser's member and sends the browser back with a code, then the state. */
	private void authorize(HttpExchange exchange, Map<String, List<String>> query) throws IOException {
		String redirect = StubHttp.first(query, "redirect_uri");
		if (redirect == null || !clientId.equals(StubHttp.first(query, "client_id"))
				|| !"code".equals(StubHttp.first(query, "response_type"))) {
			StubHttp.sendText(exchange, 400, "text/html; charset=utf-8", "<p>Invalid authorization request.</p>");
			return;
		}
		String state = "&state=" + encode(String.valueOf(StubHttp.first(query, "state")));
		String separator = redirect.contains("?") ? "&" : "?";
		if (browserMember == null) {
			StubHttp.redirect(exchange, redirect + separator + "error=access_denied" + state);
			return;
		}
		String code = random();
		codes.put(code, new String[] {browserMember, redirect, clientId});
		StubHttp.redirect(exchange, redirect + separator + "code=" + code + state);
	}

	private void accessToken(HttpExchange exchange, Map<String, List<String>> params) throws IOException {
		String[] grant = codes.remove(String.valueOf(StubHttp.first(params, "code")));
		if (!"authorization_code".equals(StubHttp.first(params, "grant_type")) || grant == null
				|| !grant[1].equals(StubHttp.first(params, "redirect_uri"))
				|| !clientId.equals(StubHttp.first(params, "client_id"))
				|| !clientSecret.equals(StubHttp.first(params, "client_secret"))) {
			JsonObject error = StubHttp.error("invalid_request");
			error.addProperty("error_description", "invalid code, redirect_uri or client credentials");
			StubHttp.sendJson(exchange, 400, error);
			return;
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("access_token", grantToken(grant[0]));
		// expires_in is a fixed number that is never enforced, so a token stays valid for as long
		// as the stub runs, unlike LinkedIn access tokens, which stop working once they expire.
		reply.addProperty("expires_in", 5184000);
		StubHttp.sendJson(exchange, 200, reply);
	}

	private void mailbox(HttpExchange exchange, String me) throws IOException {
		Invitation invitation = new Invitation();
		try {
			JsonObject message = StubHttp.jsonBody(exchange);
			JsonObject person = message.getAsJsonObject("recipients").getAsJsonArray("values").get(0)
					.getAsJsonObject().getAsJsonObject("person");
			String recipient = person.get("_path").getAsString();
			if (!recipient.startsWith("/people/email=")
					|| !message.getAsJsonObject("item-content").has("invitation-request")) {
				throw new IllegalArgumentException();
			}
			invitation.sender = me;
			invitation.email = recipient.substring("/people/email=".length());
			invitation.firstName = person.get("first-name").getAsString();
			invitation.lastName = person.get("last-name").getAsString();
			invitation.subject = message.get("subject").getAsString();
			invitation.body = message.get("body").getAsString();
		} catch (RuntimeException e) {
			sendError(exchange, 400, "Invalid invitation.");
			return;
		}
		invitations.add(invitation);
		StubHttp.send(exchange, 201, "application/json", new byte[0]);
	}

	/** The member's fields that a v1 field selector names (dashed names in, camelCase keys out). */
	private static JsonObject profile(JsonObject member, String selector, String defaults) {
		JsonObject profile = new JsonObject();
		for (String field : (selector == null ? defaults : selector).split(",")) {
			String value;
			switch (field.trim()) {
			case "picture-url":
				value = "https://api.linkedin.com/pictures/" + member.get("id").getAsString() + ".png";
				break;
			case "email-address":
				value = member.get("email").getAsString();
				break;
			default:
				String key = field.trim().replace('-', '_');
				value = member.has(key) ? member.get(key).getAsString() : null;
			}
			if (value != null) {
				profile.addProperty(Pattern.compile("-(.)").matcher(field.trim()).replaceAll(r -> r.group(1).toUpperCase()), value);
			}
		}
		return profile;
	}

	private static JsonObject company(JsonObject company) {
		JsonObject reply = new JsonObject();
		reply.add("id", company.get("id"));
		reply.add("name", company.get("name"));
		return reply;
	}

	private static JsonObject list(JsonArray values) {
		JsonObject reply = new JsonObject();
		reply.addProperty("_total", values.size());
		reply.add("values", values);
		return reply;
	}

	private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
		JsonObject error = new JsonObject();
		error.addProperty("errorCode", 0);
		error.addProperty("message", message);
		error.addProperty("status", status);
		StubHttp.sendJson(exchange, status, error);
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static String random() {
		byte[] bytes = new byte[20];
		RANDOM.nextBytes(bytes);
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/** The member id of an access token, or null when the token is unknown. */
	public synchronized String memberIdForToken(String accessToken) {
		return tokens.get(accessToken);
	}

	/** Issues an access token for a member, as the token endpoint does (for tests that start signed in). */
	public synchronized String grantToken(String memberId) {
		String token = random();
		tokens.put(token, memberId);
		return token;
	}

	public synchronized List<Invitation> invitations() {
		return new ArrayList<>(invitations);
	}

	public synchronized Set<Long> followedCompanies(String memberId) {
		return new LinkedHashSet<>(follows.getOrDefault(memberId, Set.of()));
	}
}
