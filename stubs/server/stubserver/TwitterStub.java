/*
 * The synchronized handle routes every request: generated profile pictures, the authorize page,
 * then the OAuth token endpoints and signed REST calls, with any form body merged into the query
 * parameters first so that signatures cover both. A request token gets its verifier and user in
 * authorize and is traded once for an access token; REST calls act as the user that token names.
 * Seeded users, follows and tweets live in memory and change with follows, unfollows and status
 * updates.
 */
package stubserver;

// Stands in for Twitter at api.twitter.com: the OAuth 1.0a dance and the REST 1.1 calls twitter4j 3.0.5 makes.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TwitterStub {

	/** A tweet the stand-in holds. */
	public static class Tweet {
		public final long id, user;
		public final String text;
		public final Date createdAt;

		Tweet(long id, long user, String text, Date createdAt) {
			this.id = id;
			this.user = user;
			this.text = text;
			this.createdAt = createdAt;
		}
	}

	private static final Pattern PICTURE = Pattern.compile("/profile_images/(\\d+)_\\w+\\.png");
	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final Pattern HASHTAG = Pattern.compile("#(\\w+)", Pattern.UNICODE_CHARACTER_CLASS);

	private final String consumerKey, consumerSecret;
	/** The user signed in in the browser that the authorize page sees; null: nobody, so access is denied. */
	public volatile Long browserUser;
	private final Map<Long, JsonObject> users = new LinkedHashMap<>();
	private final Map<Long, Set<Long>> follows = new HashMap<>();
	private final List<Tweet> tweets = new ArrayList<>();
	private final Map<String, String[]> requestTokens = new HashMap<>(); // token -> secret, callback, verifier, user
	private final Map<String, String[]> accessTokens = new HashMap<>(); // token -> secret, user

	public TwitterStub(JsonObject seed) {
		JsonObject tw = seed.getAsJsonObject("twitter");
		consumerKey = tw.get("consumer_key").getAsString();
		consumerSecret = tw.get("consumer_secret").getAsString();
		browserUser = tw.has("browser_user") ? tw.get("browser_user").getAsLong() : null;
		for (JsonElement e : tw.getAsJsonArray("users")) {
			JsonObject user = e.getAsJsonObject();
			long id = user.get("id").getAsLong();
			users.put(id, user);
			follows.put(id, new LinkedHashSet<>());
			if (user.has("follows")) {
				for (JsonElement f : user.getAsJsonArray("follows")) {
					follows.get(id).add(f.getAsLong());
				}
			}
		}
		SimpleDateFormat seedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		seedDate.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (JsonElement e : tw.getAsJsonArray("tweets")) {
			JsonObject t = e.getAsJsonObject();
			try {
				tweets.add(new Tweet(t.get("id").getAsLong(), t.get("user").getAsLong(), t.get("text").getAsString(),
						seedDate.parse(t.get("created_at").getAsString())));
			} catch (ParseException ex) {
				throw new IllegalArgumentException("tweet " + t, ex);
			}
		}
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Matcher m = PICTURE.matcher(path);
		if (m.matches()) {
			if (users.containsKey(Long.parseLong(m.group(1)))) {
				StubHttp.sendPicture(exchange, new Color(Long.hashCode(Long.parseLong(m.group(1)) * 2654435761L) & 0xffffff));
			} else {
				sendError(exchange, 404, 34, "Sorry, that page does not exist");
			}
			return;
		}
		Map<String, List<String>> params = StubHttp.query(exchange);
		if (path.equals("/oauth/authorize")) {
			authorize(exchange, StubHttp.first(params, "oauth_token"));
			return;
		}
		if (String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
			StubHttp.form(new String(StubHttp.body(exchange), StandardCharsets.UTF_8)).forEach(
					(name, values) -> params.computeIfAbsent(name, k -> new ArrayList<>()).addAll(values));
		}
		Map<String, String> oauth = new HashMap<>();
		Matcher header = OAUTH_PARAM.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
		while (header.find()) {
			oauth.put(header.group(1), StubHttp.decode(header.group(2)));
		}
		boolean consumer = consumerKey.equals(oauth.get("oauth_consumer_key"));
		if (path.equals("/oauth/request_token")) {
			// Only the consumer key, the callback and the signature are checked here;
			// oauth_timestamp and oauth_nonce are not, whereas Twitter rejects stale timestamps.
			if (!consumer || oauth.get("oauth_callback") == null || !signed(exchange, params, oauth, "")) {
				StubHttp.sendText(exchange, 401, "text/plain", "Failed to validate oauth signature and token");
				return;
			}
			String token = LinkedInStub.random(), secret = LinkedInStub.random();
			requestTokens.put(token, new String[] {secret, oauth.get("oauth_callback"), null, null});
			StubHttp.sendText(exchange, 200, "application/x-www-form-urlencoded",
					"oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/access_token")) {
			String[] request = requestTokens.get(String.valueOf(oauth.get("oauth_token")));
			if (!consumer || request == null || request[2] == null || !request[2].equals(oauth.get("oauth_verifier"))
					|| !signed(exchange, params, oauth, request[0])) {
				StubHttp.sendText(exchange, 401, "text/plain", "Invalid request token or verifier");
				return;
			}
			requestTokens.remove(oauth.get("oauth_token"));
			String[] granted = grantToken(Long.parseLong(request[3]));
			StubHttp.sendText(exchange, 200, "application/x-www-form-urlencoded", "oauth_token=" + granted[0]
					+ "&oauth_token_secret=" + granted[1] + "&user_id=" + request[3] + "&screen_name="
					+ users.get(Long.parseLong(request[3])).get("screen_name").getAsString());
		} else if (path.startsWith("/1.1/")) {
			String[] access = accessTokens.get(String.valueOf(oauth.get("oauth_token")));
			if (!consumer || access == null) {
				sendError(exchange, 401, 89, "Invalid or expired token");
			} else if (!signed(exchange, params, oauth, access[0])) {
				sendError(exchange, 401, 32, "Could not authenticate you");
			} else {
				rest(exchange, exchange.getRequestMethod() + " " + path.substring(5), params, Long.parseLong(access[1]));
			}
		} else {
			sendError(exchange, 404, 34, "Sorry, that page does not exist");
		}
	}

	/** The authorize page: the browser's user allows the app, and the browser goes back to its callback with a verifier. */
	private void authorize(HttpExchange exchange, String token) throws IOException {
		String[] request = requestTokens.get(String.valueOf(token));
		if (request == null) {
			StubHttp.sendText(exchange, 401, "text/html; charset=utf-8", "<p>This request token is invalid or expired.</p>");
			return;
		}
		// A callback of oob is treated as an address here, whereas Twitter shows the user a PIN
		// for it.
		String callback = request[1] + (request[1].contains("?") ? "&" : "?");
		// No sign-in or consent page is shown: browserUser approves at once, where Twitter makes
		// the user sign in and press Authorize.
		if (browserUser == null) {
			requestTokens.remove(token);
			StubHttp.redirect(exchange, callback + "denied=" + token);
			return;
		}
		request[2] = LinkedInStub.random();
		request[3] = String.valueOf(browserUser);
		StubHttp.redirect(exchange, callback + "oauth_token=" + token + "&oauth_verifier=" + request[2]);
	}

	private void rest(HttpExchange exchange, String call, Map<String, List<String>> params, long me) throws IOException {
		Long target = findUser(params);
		switch (call) {
		case "GET account/verify_credentials.json":
			StubHttp.sendJson(exchange, 200, user(me, me));
			return;
		case "GET users/show.json":
			if (target == null) {
				sendError(exchange, 404, 50, "User not found.");
			} else {
				StubHttp.sendJson(exchange, 200, user(target, me));
			}
			return;
		case "POST friendships/create.json":
		case "POST friendships/destroy.json":
			if (target == null) {
				sendError(exchange, 404, 108, "Cannot find specified user.");
				return;
			}
			if (call.contains("create")) {
				// Following oneself is accepted here, though Twitter refuses it.
				follows.get(me).add(target);
			} else {
				follows.get(me).remove(target);
			}
			StubHttp.sendJson(exchange, 200, user(target, me));
			return;
		case "GET friends/ids.json":
			JsonObject ids = new JsonObject();
			JsonArray list = new JsonArray();
			follows.get(me).forEach(list::add);
			ids.add("ids", list);
			// Every id comes in one page with both cursors 0, whereas Twitter splits the list into
			// pages of up to 5000.
			for (String cursor : new String[] {"next_cursor", "previous_cursor"}) {
				ids.addProperty(cursor, 0);
				ids.addProperty(cursor + "_str", "0");
			}
			StubHttp.sendJson(exchange, 200, ids);
			return;
		case "GET search/tweets.json":
			search(exchange, params, me);
			return;
		case "POST statuses/update.json":
			String text = StubHttp.first(params, "status");
			if (text == null || text.trim().isEmpty()) {
				sendError(exchange, 400, 38, "status parameter is missing.");
			} else if (text.codePointCount(0, text.length()) > 140) {
				sendError(exchange, 403, 186, "Status is over 140 characters.");
			} else {
				// Ids are the highest held id plus one rather than Twitter's time-based ids, and a
				// repeated text is accepted where Twitter refuses a duplicate status.
				long id = 1;
				for (Tweet t : tweets) {
					id = Math.max(id, t.id + 1);
				}
				Tweet tweet = new Tweet(id, me, text, new Date());
				tweets.add(tweet);
				StubHttp.sendJson(exchange, 200, status(tweet, me));
			}
			return;
		default:
			sendError(exchange, 404, 34, "Sorry, that page does not exist");
		}
	}

	/** Every term of the query must match: "#tag" a hashtag of the tweet, a plain word a word of its text. */
	private void search(HttpExchange exchange, Map<String, List<String>> params, long me) throws IOException {
		String q = String.valueOf(StubHttp.first(params, "q")).trim();
		String count = StubHttp.first(params, "count");
		int max = Math.min(count == null ? 15 : Integer.parseInt(count), 100);
		List<Tweet> found = new ArrayList<>();
		// Tweets of any age are searched, whereas Twitter's search reaches back about a week.
		for (Tweet t : tweets) {
			Set<String> tags = hashtags(t.text);
			Set<String> words = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
			words.addAll(List.of(t.text.split("[^\\p{L}\\p{N}_]+")));
			boolean match = !q.isEmpty();
			for (String term : q.split("\\s+")) {
				match &= term.startsWith("#") ? tags.contains(term.substring(1).toLowerCase(Locale.ROOT)) : words.contains(term);
			}
			if (match) {
				found.add(t);
			}
		}
		found.sort((a, b) -> Long.compare(b.id, a.id));
		JsonArray statuses = new JsonArray();
		for (Tweet t : found.subList(0, Math.min(max, found.size()))) {
			statuses.add(status(t, me));
		}
		JsonObject metadata = new JsonObject();
		long maxId = found.isEmpty() ? 0 : found.get(0).id;
		metadata.addProperty("completed_in", 0.001);
		metadata.addProperty("max_id", maxId);
		metadata.addProperty("max_id_str", String.valueOf(maxId));
		metadata.addProperty("query", URLEncoder.encode(q, StandardCharsets.UTF_8));
		metadata.addProperty("refresh_url", "?since_id=" + maxId + "&q=" + URLEncoder.encode(q, StandardCharsets.UTF_8));
		metadata.addProperty("count", max);
		metadata.addProperty("since_id", 0);
		metadata.addProperty("since_id_str", "0");
		JsonObject reply = new JsonObject();
		reply.add("statuses", statuses);
		reply.add("search_metadata", metadata);
		StubHttp.sendJson(exchange, 200, reply);
	}

	private static Set<String> hashtags(String text) {
		Set<String> tags = new LinkedHashSet<>();
		Matcher m = HASHTAG.matcher(text);
		while (m.find()) {
			tags.add(m.group(1).toLowerCase(Locale.ROOT));
		}
		return tags;
	}

	private Long findUser(Map<String, List<String>> params) {
		String name = StubHttp.first(params, "screen_name"), id = StubHttp.first(params, "user_id");
		for (JsonObject user : users.values()) {
			if (user.get("screen_name").getAsString().equalsIgnoreCase(name) || user.get("id").getAsString().equals(id)) {
				return user.get("id").getAsLong();
			}
		}
		return null;
	}

	private JsonObject user(long id, long viewer) {
		JsonObject seedUser = users.get(id);
		JsonObject user = new JsonObject();
		user.addProperty("id", id);
		user.addProperty("id_str", String.valueOf(id));
		for (String key : new String[] {"name", "screen_name", "description"}) {
			user.add(key, seedUser.has(key) ? seedUser.get(key) : JsonNull.INSTANCE);
		}
		user.addProperty("protected", false);
		user.addProperty("followers_count", follows.values().stream().filter(f -> f.contains(id)).count());
		user.addProperty("friends_count", follows.get(id).size());
		user.addProperty("statuses_count", tweets.stream().filter(t -> t.user == id).count());
		String image = "https://api.twitter.com/profile_images/" + id + "_normal.png";
		user.addProperty("profile_image_url", image);
		user.addProperty("profile_image_url_https", image);
		user.addProperty("following", follows.get(viewer).contains(id));
		return user;
	}

	private JsonObject status(Tweet tweet, long viewer) {
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		JsonObject status = new JsonObject();
		status.addProperty("id", tweet.id);
		status.addProperty("id_str", String.valueOf(tweet.id));
		status.addProperty("text", tweet.text);
		status.addProperty("created_at", format.format(tweet.createdAt));
		// These fields are fixed, and urls and user_mentions below stay empty, whereas Twitter
		// fills them from the tweet.
		status.addProperty("source", "web");
		status.addProperty("truncated", false);
		status.addProperty("retweet_count", 0);
		status.addProperty("favorited", false);
		status.addProperty("retweeted", false);
		status.add("user", user(tweet.user, viewer));
		JsonArray hashtags = new JsonArray();
		Matcher m = HASHTAG.matcher(tweet.text);
		while (m.find()) {
			JsonObject tag = new JsonObject();
			tag.addProperty("text", m.group(1));
			JsonArray indices = new JsonArray();
			indices.add(m.start());
			indices.add(m.end());
			tag.add("indices", indices);
			hashtags.add(tag);
		}
		JsonObject entities = new JsonObject();
		entities.add("hashtags", hashtags);
		entities.add("urls", new JsonArray());
		entities.add("user_mentions", new JsonArray());
		status.add("entities", entities);
		return status;
	}

	/** Checks the request's OAuth 1.0a HMAC-SHA1 signature, keyed with the consumer secret and the given token secret. */
	private boolean signed(HttpExchange exchange, Map<String, List<String>> params, Map<String, String> oauth, String tokenSecret) {
		if (!"HMAC-SHA1".equals(oauth.get("oauth_signature_method")) || oauth.get("oauth_signature") == null) {
			return false;
		}
		List<String[]> pairs = new ArrayList<>();
		params.forEach((name, values) -> values.forEach(value -> pairs.add(new String[] {encode(name), encode(value)})));
		oauth.forEach((name, value) -> {
			if (!name.equals("oauth_signature") && !name.equals("realm")) {
				pairs.add(new String[] {encode(name), encode(value)});
			}
		});
		pairs.sort(Comparator.<String[], String>comparing(p -> p[0]).thenComparing(p -> p[1]));
		StringJoiner normalized = new StringJoiner("&");
		pairs.forEach(p -> normalized.add(p[0] + "=" + p[1]));
		String host = exchange.getRequestHeaders().getFirst("Host").toLowerCase(Locale.ROOT).replaceFirst(":443$", "");
		String base = exchange.getRequestMethod().toUpperCase(Locale.ROOT) + "&"
				+ encode("https://" + host + exchange.getRequestURI().getRawPath()) + "&" + encode(normalized.toString());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			byte[] expected = Base64.getEncoder().encode(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
			return MessageDigest.isEqual(expected, oauth.get("oauth_signature").getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** RFC 3986 percent-encoding, as OAuth 1.0a signs with. */
	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static void sendError(HttpExchange exchange, int status, int code, String message) throws IOException {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		JsonArray errors = new JsonArray();
		errors.add(error);
		JsonObject reply = new JsonObject();
		reply.add("errors", errors);
		StubHttp.sendJson(exchange, status, reply);
	}

	/** The decimal user id of an access token and its secret, or null when they are unknown. */
	public synchronized String userIdForToken(String token, String tokenSecret) {
		String[] access = accessTokens.get(token);
		return access != null && access[0].equals(tokenSecret) ? access[1] : null;
	}

	/** Issues an access token and secret for a user, as oauth/access_token does (for tests that start signed in). */
	public synchronized String[] grantToken(long userId) {
		String[] granted = {userId + "-" + LinkedInStub.random(), LinkedInStub.random()};
		accessTokens.put(granted[0], new String[] {granted[1], String.valueOf(userId)});
		return granted;
	}

	public synchronized List<Tweet> tweets() {
		return new ArrayList<>(tweets);
	}

	public synchronized Set<Long> follows(long userId) {
		return new LinkedHashSet<>(follows.getOrDefault(userId, Set.of()));
	}
}
