/*
 * Serves every request under one lock through handle. handle answers picture paths first, then the
 * interactions host, then strips the v1 prefix and turns the path into a route such as "POST
 * events/#/join" by replacing numeric segments with #. Only login and the version check skip auth.
 * Every other route needs a known token from the authorization header, the auth_token or authtoken
 * query, the JSON body or a multipart part, or it gets 401. Event id 0 means the settings'
 * default_event. Card changes stamp modified, which eventCards compares against modified_since.
 */
package stubserver;

// Stands in for the app's backend (api.eventapp.example/v1/) and its analytics backend (holmes.eventapp.example),
// working over the data of seed.json; its state is public for tests in the same JVM.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

	private static final String BASE = "https://api.eventapp.example/";
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final String[] FIELD_KEYS = {"type", "value", "social_url", "social_username", "social_userid"};
	private static final List<String> CARD_FORM_FIELDS = Arrays.asList("phone", "email", "twitter", "linkedin");
	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

	/** A copy of the seed; tests may change its settings (min_nag, min_force, link, default_event; first_login_without_last_login drops a first login's null last_login) or events. */
	public final JsonObject seed;
	public final JsonObject settings;
	public final Map<Integer, JsonObject> events = new TreeMap<>();
	public final Map<Integer, JsonObject> cards = new TreeMap<>();
	/** Event id to the ids of the cards in it; joining and leaving change it. */
	public final Map<Integer, Set<Integer>> members = new TreeMap<>();
	/** "linkedin:<member id>", "twitter:<user id>", "google_plus:<person id>" to the card id of that user. */
	public final Map<String, Integer> accounts = new HashMap<>();
	public final Map<String, Integer> tokens = new HashMap<>();
	public final Map<Integer, String> lastLogins = new HashMap<>();
	/** How many sign-ins were asked for. */
	public int logins;
	/** Uploaded pictures by name, served at BASE + "pictures/" + name. */
	public final Map<String, byte[]> pictures = new HashMap<>();
	public final List<JsonObject> ratings = new ArrayList<>();
	public final List<JsonObject> interactions = new ArrayList<>();
	private final Map<Integer, Long> modified = new HashMap<>();
	private final long started = System.currentTimeMillis();
	private int nextCard = 1001;

	public Backend(JsonObject seedJson) {
		seed = seedJson.deepCopy();
		settings = seed.getAsJsonObject("settings");
		for (JsonElement card : seed.getAsJsonArray("cards")) {
			store(card.getAsJsonObject());
		}
		for (JsonElement e : seed.getAsJsonArray("events")) {
			JsonObject event = e.getAsJsonObject();
			events.put(event.get("id").getAsInt(), event);
			members.put(event.get("id").getAsInt(), new LinkedHashSet<>(ints(event.get("cards"))));
		}
	}

	/** The user's card, or null. */
	public synchronized JsonObject card(int id) {
		return cards.get(id);
	}

	/** The ids of the events a card has joined. */
	public synchronized List<Integer> joinedEvents(int cardId) {
		List<Integer> ids = new ArrayList<>();
		members.forEach((event, cardIds) -> { if (cardIds.contains(cardId)) ids.add(event); });
		return ids;
	}

	public synchronized void handle(HttpExchange ex) throws IOException {
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		byte[] body = StubHttp.body(ex);
		Map<String, List<String>> q = StubHttp.query(ex);
		if (path.startsWith("/pictures/")) {
			String name = path.substring(10);
			if (pictures.containsKey(name)) {
				StubHttp.send(ex, 200, "application/octet-stream", pictures.get(name));
			} else {
				StubHttp.sendPicture(ex, colour(name));
			}
			return;
		}
		JsonObject in = json(body);
		if (host.startsWith("holmes.")) {
			if (!path.equals("/interactions") || !method.equals("POST")) {
				StubHttp.sendJson(ex, 404, StubHttp.error("no such path"));
				return;
			}
			interactions.add(in);
			JsonObject ok = new JsonObject();
			ok.addProperty("stored", interactions.size());
			StubHttp.sendJson(ex, 200, ok);
			return;
		}
		String[] p = path.replaceFirst("^/v1/", "").replaceFirst("/+$", "").split("/");
		String route = method + " " + String.join("/", p).replaceAll("(^|/)\\d+(?=/|$)", "$1#");
		int id = p.length > 1 && p[1].matches("\\d+") ? Integer.parseInt(p[1]) : -1;
		if (route.equals("POST user/login")) {
			login(ex, in);
			return;
		}
		if (route.equals("GET client/android/version")) {
			JsonObject version = new JsonObject();
			for (String key : new String[] {"min_nag", "min_force", "link"}) {
				version.add(key, settings.get(key));
			}
			StubHttp.sendJson(ex, 200, version);
			return;
		}
		Map<String, byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
		String header = ex.getRequestHeaders().getFirst("Feathr-Authorization");
		Integer me = null;
		for (String t : Arrays.asList(header == null ? null : header.replaceFirst("^Token ?", ""), StubHttp.first(q, "auth_token"),
				StubHttp.first(q, "authtoken"), str(in, "auth_token"), parts.containsKey("auth_token") ? new String(parts.get("auth_token"), StandardCharsets.UTF_8) : null)) {
			if (me == null && t != null) {
				me = tokens.get(t.trim());
			}
		}
		if (me == null) {
			StubHttp.sendJson(ex, 401, StubHttp.error("unknown auth token"));
			return;
		}
		JsonObject event = events.get(id == 0 ? settings.get("default_event").getAsInt() : id);
		if (p[0].equals("events") && id >= 0 && event == null) {
			StubHttp.sendJson(ex, 404, StubHttp.error("no event " + id));
			return;
		}
		JsonObject out = new JsonObject();
		JsonObject card = cards.get(me);
		switch (route) {
		case "GET events":
		case "GET user/events":
			JsonArray list = new JsonArray();
			for (JsonObject e : events.values()) {
				if (route.equals("GET events") || members.get(e.get("id").getAsInt()).contains(me)) {
					list.add(eventJson(e));
				}
			}
			out.add("events", list);
			break;
		case "GET events/#/all":
			all(event, id, q, out);
			break;
		case "GET events/#/cards":
			eventCards(event, q, out);
			break;
		case "GET events/#/newsfeed":
			JsonArray news = new JsonArray();
			for (JsonElement n : id == 0 ? seed.getAsJsonArray("newsfeed") : event.getAsJsonArray("newsfeed")) {
				JsonObject item = n.getAsJsonObject().deepCopy();
				long minutes = item.remove("minutes_ago").getAsLong();
				item.addProperty("date_created", time(started - minutes * 60000));
				if (!item.has("picture_url")) {
					item.addProperty("picture_url", BASE + "pictures/news-" + item.get("id").getAsInt() + ".png");
				}
				news.add(item);
			}
			out.add("newsfeed", news);
			break;
		case "POST events/#/join":
			Set<Integer> joined = members.get(event.get("id").getAsInt());
			String key = str(event, "key");
			if (key != null && !joined.contains(me) && !key.equals(str(in, "key"))) {
				out.add("prompt", event.get("prompt"));
				out.addProperty("status_code", 407);
				StubHttp.sendJson(ex, 407, out);
				return;
			}
			joined.add(me);
			modified.put(me, System.currentTimeMillis());
			out.add("id", event.get("id"));
			out.addProperty("status_code", 200);
			break;
		case "POST events/#/leave":
			members.get(event.get("id").getAsInt()).remove(me);
			out.add("id", event.get("id"));
			break;
		case "POST events/#/schedule/#/rate":
			int scheduleId = Integer.parseInt(p[3]);
			if (!ints(event.get("schedule")).contains(scheduleId)) {
				StubHttp.sendJson(ex, 404, StubHttp.error("no schedule item " + scheduleId));
				return;
			}
			ratings.removeIf(r -> r.get("schedule_id").getAsInt() == scheduleId && r.get("card_id").getAsInt() == card.get("id").getAsInt());
			out.add("event_id", event.get("id"));
			out.addProperty("schedule_id", scheduleId);
			out.add("card_id", card.get("id"));
			for (String k : new String[] {"value", "comments", "is_anonymous"}) {
				out.add(k, in.get(k));
			}
			ratings.add(out.deepCopy());
			break;
		case "PUT user/card":
			for (String k : new String[] {"first_name", "last_name", "headline", "picture_url"}) {
				if (in.has(k) && !in.get(k).isJsonNull()) {
					card.add(k, in.get(k));
				}
			}
			JsonArray fields = new JsonArray();
			for (JsonElement f : card.getAsJsonArray("fields")) {
				if (!CARD_FORM_FIELDS.contains(str(f.getAsJsonObject(), "type"))) {
					fields.add(f);
				}
			}
			for (JsonElement f : in.has("fields") ? in.getAsJsonArray("fields") : new JsonArray()) {
				fields.add(field(f.getAsJsonObject()));
			}
			card.add("fields", fields);
			modified.put(me, System.currentTimeMillis());
			out = card.deepCopy();
			break;
		case "POST user/card/picture":
			if (!parts.containsKey("picture")) {
				StubHttp.sendJson(ex, 400, StubHttp.error("no picture part"));
				return;
			}
			String name = "upload-" + me + "-" + (pictures.size() + 1) + ".png";
			pictures.put(name, parts.get("picture"));
			card.addProperty("picture_url", BASE + "pictures/" + name);
			modified.put(me, System.currentTimeMillis());
			out.add("picture_url", card.get("picture_url"));
			break;
		case "POST cards/#/fields":
		case "DELETE cards/#/fields":
			if (id != me) {
				StubHttp.sendJson(ex, 403, StubHttp.error("not your card"));
				return;
			}
			String type = method.equals("POST") ? str(in, "type") : StubHttp.first(q, "type");
			card.getAsJsonArray("fields").asList().removeIf(f -> String.valueOf(type).equals(str(f.getAsJsonObject(), "type")));
			if (method.equals("POST")) {
				card.getAsJsonArray("fields").add(field(in));
			}
			modified.put(me, System.currentTimeMillis());
			out = card.deepCopy();
			break;
		case "GET cards":
			List<String> types = q.getOrDefault("types[]", Arrays.asList("attendee"));
			JsonArray directory = new JsonArray();
			for (JsonObject c : cards.values()) {
				if (types.contains(str(c, "type"))) {
					directory.add(c.deepCopy());
				}
			}
			out.add("cards", directory);
			break;
		default:
			StubHttp.sendJson(ex, 404, StubHttp.error("not found: " + route));
			return;
		}
		StubHttp.sendJson(ex, 200, out);
	}

	private void login(HttpExchange ex, JsonObject in) throws IOException {
		logins++;
		String method = String.valueOf(str(in, "login_method"));
		String userId = String.valueOf(str(in, "user_id"));
		JsonObject profile = null;
		String[] match = {"", "", ""};
		if (method.equals("linkedin") && userId.equals(StubServers.linkedin.memberIdForToken(str(in, "token")))) {
			profile = find(seed.getAsJsonObject("linkedin").getAsJsonArray("members"), "id", userId);
			match = new String[] {"linkedin", "social_userid", userId};
		} else if (method.equals("twitter") && userId.equals(StubServers.twitter.userIdForToken(str(in, "token_key"), str(in, "token_secret")))) {
			profile = find(seed.getAsJsonObject("twitter").getAsJsonArray("users"), "id", userId);
			match = new String[] {"twitter", "social_userid", userId};
		} else if (method.equals("google_plus")) {
			for (JsonElement a : seed.getAsJsonObject("google").getAsJsonArray("accounts")) {
				String email = str(a.getAsJsonObject(), "email");
				if (userId.equals("g" + sha256("person:" + email).substring(0, 16)) && ("gtok-" + sha256("token:" + email)).equals(str(in, "token"))) {
					profile = a.getAsJsonObject().deepCopy();
					match = new String[] {"email", "value", email};
				}
			}
		}
		if (profile == null) {
			JsonObject refused = StubHttp.error("sign-in refused");
			refused.addProperty("status_code", 401);
			StubHttp.sendJson(ex, 401, refused);
			return;
		}
		Integer id = accounts.get(method + ":" + userId);
		for (JsonObject c : cards.values()) {
			for (JsonElement f : c.getAsJsonArray("fields")) {
				if (id == null && match[0].equals(str(f.getAsJsonObject(), "type")) && match[2].equals(str(f.getAsJsonObject(), match[1]))) {
					id = c.get("id").getAsInt();
				}
			}
		}
		if (id == null) {
			id = newCard(method, userId, profile);
		}
		accounts.put(method + ":" + userId, id);
		String token = null;
		for (Map.Entry<String, Integer> t : tokens.entrySet()) {
			token = t.getValue().equals(id) ? t.getKey() : token;
		}
		if (token == null) {
			token = "tok-" + UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, id);
		}
		JsonObject out = new JsonObject();
		out.addProperty("auth_token", token);
		if (lastLogins.containsKey(id) || !settings.has("first_login_without_last_login"))
			out.addProperty("last_login", lastLogins.get(id));
		out.add("card", cards.get(id).deepCopy());
		out.addProperty("status_code", 200);
		lastLogins.put(id, time(System.currentTimeMillis()));
		StubHttp.sendJson(ex, 200, out);
	}

	/** A new user's card from the network's profile, with that network's field; it joins the seed's new_user_events. */
	private int newCard(String method, String userId, JsonObject profile) {
		JsonObject card = new JsonObject();
		JsonArray fields = new JsonArray();
		int id = nextCard++;
		card.addProperty("id", id);
		if (method.equals("twitter")) {
			String screen = str(profile, "screen_name");
			String[] name = str(profile, "name").split(" ", 2);
			profile.addProperty("first_name", name[0]);
			profile.addProperty("last_name", name.length > 1 ? name[1] : "");
			profile.add("headline", profile.get("description"));
			card.addProperty("picture_url", "https://api.twitter.com/profile_images/" + userId + "_bigger.png");
			fields.add(field("twitter", "@" + screen, "http://www.twitter.com/" + screen, screen, userId));
		} else if (method.equals("linkedin")) {
			card.addProperty("picture_url", "https://api.linkedin.com/pictures/" + userId + ".png");
			fields.add(field("linkedin", "", str(profile, "public_profile_url"), str(profile, "email"), userId));
		}
		if (profile.has("email")) {
			fields.add(field("email", str(profile, "email"), null, null, null));
		}
		for (String k : new String[] {"first_name", "last_name", "headline"}) {
			card.add(k, profile.get(k));
		}
		card.addProperty("type", "attendee");
		card.addProperty("is_company", false);
		card.add("fields", fields);
		store(card);
		for (int event : ints(settings.get("new_user_events"))) {
			members.get(event).add(id);
		}
		return id;
	}

	/** The event, schedule (tracks and links), tracks, cards of the types asked with their reps, advertisers and panels. */
	private void all(JsonObject event, int asked, Map<String, List<String>> q, JsonObject out) {
		int eventId = event.get("id").getAsInt();
		out.add("event", eventJson(event));
		JsonArray schedule = new JsonArray();
		for (JsonElement s : event.getAsJsonArray("schedule")) {
			JsonObject item = s.getAsJsonObject().deepCopy();
			item.addProperty("event_id", asked);
			if (item.has("links") && item.get("links").isJsonArray()) {
				JsonArray links = new JsonArray();
				for (JsonElement l : item.getAsJsonArray("links")) {
					links.add(link(l.getAsJsonObject().deepCopy()));
				}
				item.add("links", links);
			}
			schedule.add(item);
		}
		out.add("schedule", schedule);
		out.add("tracks", event.get("tracks"));
		List<String> types = q.getOrDefault("types[]", new ArrayList<>());
		Set<Integer> shown = new TreeSet<>();
		JsonArray advertisers = new JsonArray();
		for (int id : members.get(eventId)) {
			JsonObject card = cards.get(id);
			if (types.isEmpty() || types.contains(str(card, "type"))) {
				shown.add(id);
				for (int rep : ints(card.get("reps"))) {
					if (members.get(eventId).contains(rep)) {
						shown.add(rep);
					}
				}
			}
			if (str(card, "type").equals("advertiser")) {
				JsonObject ad = new JsonObject();
				for (String k : new String[] {"id", "first_name", "last_name", "picture_url", "call_to_action", "fields"}) {
					if (card.has(k)) {
						ad.add(k, card.get(k).deepCopy());
					}
				}
				ad.add("title", card.get("headline"));
				ad.add("reps", card.has("reps") ? card.get("reps") : new JsonArray());
				advertisers.add(ad);
			}
		}
		JsonArray shownCards = new JsonArray();
		shown.forEach(id -> shownCards.add(cards.get(id).deepCopy()));
		out.add("cards", shownCards);
		out.add("advertisers", advertisers);
		JsonArray panels = new JsonArray();
		for (JsonElement pe : event.getAsJsonArray("panels")) {
			JsonObject panel = pe.getAsJsonObject().deepCopy();
			JsonArray panelists = new JsonArray();
			for (int id : ints(panel.get("cards"))) {
				JsonObject panelist = new JsonObject();
				panelist.addProperty("id", id);
				panelists.add(panelist);
			}
			panel.add("cards", panelists);
			panels.add(panel);
		}
		out.add("panels", panels);
	}

	/** One page of all the event's cards; with modified_since, cards unchanged since then as bare ids. */
	private void eventCards(JsonObject event, Map<String, List<String>> q, JsonObject out) {
		List<Integer> ids = new ArrayList<>(new TreeSet<>(members.get(event.get("id").getAsInt())));
		int size = Math.max(1, number(StubHttp.first(q, "page_size"), 50));
		int page = Math.max(1, number(StubHttp.first(q, "current_page"), 1));
		long since;
		try {
			since = LocalDateTime.parse(StubHttp.first(q, "modified_since"), TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			since = Long.MIN_VALUE;
		}
		JsonArray page_cards = new JsonArray();
		for (int id : ids.subList(Math.min((page - 1) * size, ids.size()), Math.min(page * size, ids.size()))) {
			if (modified.get(id) < since) {
				JsonObject bare = new JsonObject();
				bare.addProperty("id", id);
				page_cards.add(bare);
			} else {
				page_cards.add(cards.get(id).deepCopy());
			}
		}
		JsonObject metadata = new JsonObject();
		metadata.addProperty("page_size", size);
		metadata.addProperty("current_page", page);
		metadata.addProperty("total_pages", Math.max(1, (ids.size() + size - 1) / size));
		out.add("cards", page_cards);
		out.add("metadata", metadata);
	}

	private JsonObject eventJson(JsonObject event) {
		JsonObject out = new JsonObject();
		for (String k : new String[] {"id", "name", "start_time", "end_time", "summary", "twitter_hashtag", "sections", "venue"}) {
			out.add(k, event.get(k));
		}
		out.addProperty("logo_url", BASE + "pictures/event-" + event.get("id").getAsInt() + ".png");
		return out;
	}

	/** A card link gets the card's name, headline and picture; the others keep their title and subtitle. */
	private JsonObject link(JsonObject link) {
		JsonObject card = str(link, "type").equals("card") ? cards.get(Integer.parseInt(str(link, "value"))) : null;
		if (card != null) {
			link.addProperty("title", (str(card, "first_name") + " " + str(card, "last_name")).trim());
			link.add("subtitle", card.get("headline"));
			link.add("picture_url", card.get("picture_url"));
		} else {
			link.addProperty("picture_url", BASE + "pictures/link-" + link.get("id").getAsInt() + ".png");
		}
		return link;
	}

	private void store(JsonObject card) {
		int id = card.get("id").getAsInt();
		if (!card.has("picture_url")) {
			card.addProperty("picture_url", BASE + "pictures/card-" + id + ".png");
		}
		JsonArray fields = new JsonArray();
		for (JsonElement f : card.getAsJsonArray("fields")) {
			fields.add(field(f.getAsJsonObject()));
		}
		card.add("fields", fields);
		cards.put(id, card);
		modified.put(id, System.currentTimeMillis());
	}

	/** A card field with all five keys, JSON null where it has none. */
	private static JsonObject field(JsonObject in) {
		JsonObject field = new JsonObject();
		for (String k : FIELD_KEYS) {
			field.add(k, in.get(k));
		}
		return field;
	}

	private static JsonObject field(String... values) {
		JsonObject field = new JsonObject();
		for (int i = 0; i < FIELD_KEYS.length; i++) {
			field.addProperty(FIELD_KEYS[i], values[i]);
		}
		return field;
	}

	private static JsonObject find(JsonArray list, String key, String value) {
		for (JsonElement e : list) {
			if (value.equals(str(e.getAsJsonObject(), key))) {
				return e.getAsJsonObject().deepCopy();
			}
		}
		return null;
	}

	/** The ids in an array of ids or of objects with an "id"; none for null. */
	private static List<Integer> ints(JsonElement array) {
		List<Integer> ids = new ArrayList<>();
		if (array != null && array.isJsonArray()) {
			for (JsonElement e : array.getAsJsonArray()) {
				ids.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsInt() : e.getAsInt());
			}
		}
		return ids;
	}

	private static String str(JsonObject o, String key) {
		return o == null || o.get(key) == null || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
	}

	private static int number(String s, int otherwise) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static String time(long millis) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(TIME);
	}

	private static JsonObject json(byte[] body) {
		try {
			JsonElement parsed = JsonParser.parseString(new String(body, StandardCharsets.ISO_8859_1));
			return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
		} catch (RuntimeException e) {
			return new JsonObject();
		}
	}

	/** The parts of a multipart/form-data body by name; none for other bodies. */
	private static Map<String, byte[]> multipart(String contentType, byte[] body) {
		Map<String, byte[]> parts = new HashMap<>();
		int at = contentType == null || !contentType.startsWith("multipart/") ? -1 : contentType.indexOf("boundary=");
		if (at < 0) {
			return parts;
		}
		String boundary = "--" + contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
		for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			Matcher name = PART_NAME.matcher(part);
			if (end >= 0 && name.find() && name.start() < end) {
				String content = part.substring(end + 4).replaceFirst("\r\n$", "");
				parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return parts;
	}

	private static String sha256(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Color colour(String picture) {
		switch (picture.split("-")[0]) {
		case "card":
			return new Color(0x3366CC);
		case "event":
			return new Color(0xE08020);
		case "news":
			return new Color(0xCC3333);
		case "link":
			return new Color(0x339966);
		default:
			return Color.GRAY;
		}
	}
}
