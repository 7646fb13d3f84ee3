/*
 * Parses JSON responses from the server API into the app's data objects and writes them into the
 * local database through DatabaseHelper. Each static method reads one top-level key ("events",
 * "schedule", "cards", "panels" and so on), builds entity objects from every entry, and upserts
 * them. Several methods also pass the ids they saw to a cleanUpOrphaned* call, which runs after
 * the loop. A JSONException thrown by a required key ends that method's outer try, so later
 * entries and the cleanup step are skipped. login additionally stores the auth token and active
 * card id in APIHandler.
 */
package com.pribeto.api;

import android.content.Context;

import com.pribeto.datatypes.CardField;
import com.pribeto.datatypes.Event;
import com.pribeto.datatypes.Link;
import com.pribeto.datatypes.NewCard;
import com.pribeto.datatypes.NewsItem;
import com.pribeto.datatypes.Panel;
import com.pribeto.datatypes.ScheduleItem;
import com.pribeto.datatypes.Suggestion;
import com.pribeto.datatypes.Track;
import com.pribeto.db.DatabaseHelper;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields. Every method takes the Context just to reach
 * DatabaseHelper.getHelper. Failures are printed rather than thrown, so a caller cannot tell a
 * partial write from a complete one.
 */
public class JsonParser {

    /**
     * Upserts each entry of response["events"] as an Event. When myEvents is false, it then
     * deletes local events whose ids were not in this response. Events are written one at a time,
     * so an error part way through leaves the earlier ones stored.
     */
    public static void events(Context context, JSONObject response, boolean myEvents) {
        JSONArray events;

        try {
            // getJSONArray throws if "events" is absent or not an array, which jumps to the catch
            // before anything is written.
            events = response.getJSONArray("events");

            ArrayList<Integer> ids = new ArrayList<Integer>();

            for (int i = 0; i < events.length(); i++) {
                JSONObject json_event = events.getJSONObject(i);

                int id = json_event.getInt("id");
                // The id is recorded before any other key is read, so an event that fails below
                // still has its id in the list, but the list is then never used because the
                // exception skips the cleanup.
                ids.add(id);
                // Each of these getString calls reads a required key. If one is missing, a
                // JSONException aborts this event and every later one.
                String title = json_event.getString("name");
                String time_start = json_event.getString("start_time");
                String time_end = json_event.getString("end_time");
                String picture_url = json_event.getString("logo_url");
                String logo_url = json_event.getString("logo_url");
                String about = json_event.getString("summary");
                String hashtag = json_event.getString("twitter_hashtag");
                // "sections" must be present as an array. Its strings are joined with ", ", so
                // ["Tech","Music"] becomes "Tech, Music" and an empty array leaves "".
                JSONArray json_sections = json_event.getJSONArray("sections");
                String sections = "";
                if(json_sections.length()>0) {
                    for (int k = 0; k < json_sections.length(); k++) {
                        sections = sections + json_sections.getString(k);
                        if (k != json_sections.length() - 1) {
                            sections = sections + ", ";
                        }
                    }
                }

                // Venue fields default to empty strings so the Event constructor always gets
                // non-null location values when the venue is absent or JSON null.
                String latitude = "";
                String longitude = "";
                String venue_name = "";
                String street = "";
                String city = "";
                String state = "";
                String zip_code = "";
                String country = "";
                // isNull is true both for a missing key and for an explicit JSON null, so either
                // case keeps the empty defaults. A present venue must carry all eight keys read
                // below.
                if(!json_event.isNull("venue")) {
                    JSONObject venue = json_event.getJSONObject("venue");
                    latitude = venue.getString("latitude");
                    longitude = venue.getString("longitude");
                    venue_name = venue.getString("name");
                    street = venue.getString("street");
                    city = venue.getString("city");
                    state = venue.getString("state");
                    zip_code = venue.getString("zip_code");
                    country = venue.getString("country");
                }

                // myEvents selects the Event constructor that takes the extra int argument 1. The
                // other branch passes the same values without it.
                if(myEvents) {
                    Event event = new Event(id, title, time_start, time_end, picture_url, logo_url, about, hashtag, 1, sections, latitude, longitude, venue_name, street, city, state, zip_code, country);
                    DatabaseHelper.getHelper(context).updateEvent(event);
                }
                else {
                    Event event = new Event(id, title, time_start, time_end, picture_url, logo_url, about, hashtag, sections, latitude, longitude, venue_name, street, city, state, zip_code, country);
                    DatabaseHelper.getHelper(context).updateEvent(event);
                }
            }

            // clean up events that have been removed from the directory unless we are parsing my events
            if(!myEvents) {
                // Reached only if every event parsed. Ids are the ints collected above, so any
                // stored event absent from this response is handed to cleanUpOrphanedEvents.
                DatabaseHelper.getHelper(context).cleanUpOrphanedEvents(ids);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts the single object at response["event"] with the same field mapping as events(),
     * always through the constructor that takes the extra argument 1. It performs no orphan
     * cleanup.
     */
    public static void event(Context context, long event_id, JSONObject response) {
        JSONObject json_event;

        try {
            // A missing or non-object "event" key throws here and nothing is written.
            json_event = response.getJSONObject("event");

            int id = json_event.getInt("id");
            String title = json_event.getString("name");
            String time_start = json_event.getString("start_time");
            String time_end = json_event.getString("end_time");
            String picture_url = json_event.getString("logo_url");
            String logo_url = json_event.getString("logo_url");
            String about = json_event.getString("summary");
            String hashtag = json_event.getString("twitter_hashtag");
            // Sections are joined with ", " exactly as in events(), e.g. ["A","B","C"] becomes "A,
            // B, C".
            JSONArray json_sections = json_event.getJSONArray("sections");
            String sections = "";
            if(json_sections.length()>0) {
                for (int k = 0; k < json_sections.length(); k++) {
                    sections = sections + json_sections.getString(k);
                    if (k != json_sections.length() - 1) {
                        sections = sections + ", ";
                    }
                }
            }
            String latitude = "";
            String longitude = "";
            String venue_name = "";
            String street = "";
            String city = "";
            String state = "";
            String zip_code = "";
            String country = "";
            // An absent or null venue leaves all location strings empty.
            if(!json_event.isNull("venue")) {
                JSONObject venue = json_event.getJSONObject("venue");
                latitude = venue.getString("latitude");
                longitude = venue.getString("longitude");
                venue_name = venue.getString("name");
                street = venue.getString("street");
                city = venue.getString("city");
                state = venue.getString("state");
                zip_code = venue.getString("zip_code");
                country = venue.getString("country");
            }

            Event event = new Event(id, title, time_start, time_end, picture_url, logo_url, about, hashtag, 1, sections, latitude, longitude, venue_name, street, city, state, zip_code, country);
            // updateEvent receives the id read from the JSON, not the event_id argument.
            DatabaseHelper.getHelper(context).updateEvent(event);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the schedule of one event. For each item it upserts the item, links it to its track
     * ids and upserts its links, pruning links that were dropped. After the loop it prunes
     * schedule items of event_id that were not in the response.
     */
    public static void eventSchedule(Context context, long event_id, JSONObject response) {
        JSONArray schedule;

        try {
            schedule = response.getJSONArray("schedule");

            // Collects every schedule item id in response order for the final
            // cleanUpOrphanedScheduleItems call.
            ArrayList<Integer> ids = new ArrayList<Integer>();

            for (int i = 0; i < schedule.length(); i++) {
                JSONObject schedule_item = schedule.getJSONObject(i);
                int id = schedule_item.getInt("id");
                ids.add(id);

                // Gson fills ScheduleItem by matching JSON keys to its field names, so a renamed
                // field in ScheduleItem silently stays at its default instead of failing.
                Gson gson = new Gson();
                ScheduleItem item = gson.fromJson(schedule_item.toString(), ScheduleItem.class);
                // is_joined is overwritten with -1 on every item before it is stored, whatever the
                // JSON held for that key.
                item.is_joined = -1;
                DatabaseHelper.getHelper(context).updateSchedule(item);

                // Tracks are plain integer ids. Each one is linked to this item with
                // setTrackForScheduleItem, and no stale track links are removed here.
                if(!schedule_item.isNull("tracks")) {
                    JSONArray tracks = schedule_item.getJSONArray("tracks");

                    for (int k = 0; k < tracks.length(); k++) {
                        // getInt throws if a track entry is not numeric, which aborts the whole
                        // schedule parse at this item.
                        int track_id = tracks.getInt(k);
                        DatabaseHelper.getHelper(context).setTrackForScheduleItem(id, track_id);
                    }
                }

                if(!schedule_item.isNull("links")) {
                    JSONArray links = schedule_item.getJSONArray("links");
                    // Ids of the links seen for this one item, used to scope the link cleanup to
                    // the current schedule item only.
                    ArrayList<Integer> link_ids = new ArrayList<Integer>();

                    for (int l = 0; l < links.length(); l++) {
                        JSONObject json_link = links.getJSONObject(l);
                        int link_id = json_link.getInt("id");
                        link_ids.add(link_id);
                        String type = json_link.getString("type");
                        String value = json_link.getString("value");
                        String picture_url = json_link.getString("picture_url");
                        String title = json_link.getString("title");
                        String subtitle = json_link.getString("subtitle");

                        // The Link carries the schedule item id as its parent, which is what
                        // cleanUpOrphanedLinks matches on together with link_ids. When "links" is
                        // absent or null, the cleanup is skipped and existing links stay.
                        Link link = new Link(link_id, id, type, value, picture_url, title, subtitle);
                        DatabaseHelper.getHelper(context).updateScheduleLink(link);
                    }

                    // clean up links related to this schedule item that have been removed from the server
                    DatabaseHelper.getHelper(context).cleanUpOrphanedLinks(link_ids, id);
                }
            }

            // clean up schedule items of this event that have been removed from the server
            DatabaseHelper.getHelper(context).cleanUpOrphanedScheduleItems(event_id, ids);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses response["cards"] for one event. Suggestions and rep relations are written
     * immediately per card, while cards and fields are collected and written in three batch calls
     * at the end. Every card id is also appended to the caller's card_ids list when it is
     * non-null, and that same list is returned.
     */
    public static ArrayList<Integer> eventCards(Context context, long event_id, JSONObject response, ArrayList<Integer> card_ids) {
        JSONArray cards;

        try {

            // Batches for the final writes. If the outer catch fires, neither batch is stored,
            // though suggestions and reps already written for earlier cards remain.
            ArrayList<NewCard> cds = new ArrayList<NewCard>();
            ArrayList<CardField> cardFields = new ArrayList<CardField>();

            cards = response.getJSONArray("cards");
            for (int i = 0; i < cards.length(); i++) {
                JSONObject json_card = cards.getJSONObject(i);

                int id = json_card.getInt("id");
                // The id is appended before the first_name check, so cards skipped below still
                // appear in the returned list.
                if(card_ids!=null) {
                    card_ids.add(id);
                }

                // Only entries with a "first_name" key are stored. Others contribute just their id
                // to card_ids.
                if(json_card.has("first_name")) {
                    String first_name = json_card.getString("first_name");
                    String last_name = json_card.getString("last_name");
                    String title = json_card.getString("headline");
                    String type = json_card.getString("type");
                    boolean isCompany = json_card.getBoolean("is_company");
                    String picture_url = json_card.getString("picture_url");
                    // The card starts with 0 as its last argument. suggestion_id is filled in
                    // below only if a suggestion parses.
                    NewCard card = new NewCard(id, type, first_name, last_name, title, picture_url, isCompany, 0);

                    // A bad suggestion is caught here, so the card is still stored, just without
                    // suggestion_id set.
                    try {
                        if(!json_card.isNull("suggestion")) {
                            JSONObject json_suggestion = json_card.getJSONObject("suggestion");
                            int sug_id = json_suggestion.getInt("id");
                            JSONArray json_tags = json_suggestion.getJSONArray("tags");
                            String sug_tags = "";
                            // Tags are joined with " / ", so ["design","java"] becomes "design /
                            // java" and an empty array gives "".
                            for(int j=0;j<json_tags.length();j++) {
                                sug_tags += json_tags.getString(j);
                                if(j!=json_tags.length()-1) {
                                    sug_tags += " / ";
                                }
                            }
                            int sug_rating = json_suggestion.getInt("rating");
                            boolean sug_is_for_me = json_suggestion.getBoolean("is_for_me");

                            Suggestion sug = new  Suggestion(sug_id, id, sug_tags, sug_rating, sug_is_for_me);
                            DatabaseHelper.getHelper(context).updateSuggestion(sug);
                            card.suggestion_id = sug_id;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        // When reps is present, each rep card id is linked to this company. Then
                        // any stored rep not in this list is removed, so an empty array clears all
                        // reps of the company.
                        if(!json_card.isNull("reps")) {
                            ArrayList<Integer> card_rep_ids = new ArrayList<Integer>();
                            JSONArray reps = json_card.getJSONArray("reps");
                            for (int k = 0; k < reps.length(); k++) {
                                // getInt returns an int that is widened to long for
                                // addCardToCompany and narrowed back for the id list. Both hold
                                // the same value.
                                long card_id = reps.getInt(k);
                                card_rep_ids.add((int) card_id);
                                DatabaseHelper.getHelper(context).addCardToCompany(id, card_id);
                            }

                            // remove any reps for this company that are no longer reported to exist
                            DatabaseHelper.getHelper(context).cleanUpOrphanedRepCards(id, card_rep_ids);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The card is queued whether or not its suggestion and reps parsed.
                    cds.add(card);

                    // Only cards whose type is exactly "sponsor" are registered as event sponsors.
                    if(type.equals("sponsor")) {
                        if(!json_card.isNull("sponsor_level")) {
                            JSONObject sponsor = json_card.getJSONObject("sponsor_level");
                            int sponsor_level_id = sponsor.getInt("id");
                            int sponsor_level = sponsor.getInt("level");
                            String sponsor_level_label = sponsor.getString("label");
                            DatabaseHelper.getHelper(context).addSponsorToEvent(event_id, id, sponsor_level_id, sponsor_level, sponsor_level_label);
                        } else {
                            // Without a sponsor_level object, the sponsor is stored with level id
                            // 0, level 999 and label "Sponsors ".
                            DatabaseHelper.getHelper(context).addSponsorToEvent(event_id, id, 0L, 999, "Sponsors ");
                        }
                    }

                    if(json_card.has("fields")) {
                        JSONArray fields = json_card.getJSONArray("fields");

                        // Each field object is parsed by the CardField(JSONObject) constructor and
                        // tagged with the owning card id before being queued.
                        for (int j = 0; j < fields.length(); j++) {
                            JSONObject field = fields.getJSONObject(j);

                            CardField cardField = new CardField(field);
                            cardField.card_id = id;

                            // For company cards, a field of type "linkedin" is replaced by the
                            // CardField that LinkedInAPI.getCompanyId returns. If that call
                            // throws, cardField keeps the parsed value because the assignment
                            // never happens.
                            if(isCompany && cardField.type.equals("linkedin")) {
                                try {
                                    cardField = LinkedInAPI.getCompanyId(context, cardField);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            cardFields.add(cardField);
                        }
                    }
                }
            }

            // Cards are stored first, then linked to event_id, then their fields are written.
            // Nothing is written for an event whose response has no "cards" array.
            DatabaseHelper.getHelper(context).updateCards(cds);
            DatabaseHelper.getHelper(context).addCardsToEvent(event_id, cds);
            DatabaseHelper.getHelper(context).updateFields(cardFields);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns the caller's list, which is null if null was passed and may hold only part of
        // the ids if parsing stopped early.
        return card_ids;
    }

    /**
     * Stores the advertiser cards of one event. Event links and fields are written as each
     * advertiser is read, while the cards themselves are written in one batch after the loop.
     */
    public static void eventAdvertisers(Context context, long event_id, JSONObject response) {
        JSONArray advertisers;

        try {
            ArrayList<NewCard> ads = new ArrayList<NewCard>();

            advertisers =  response.getJSONArray("advertisers");
            for (int i = 0; i < advertisers.length(); i++) {
                JSONObject advertiser = advertisers.getJSONObject(i);
                int id = advertiser.getInt("id");
                String first_name = advertiser.getString("first_name");
                String last_name = advertiser.getString("last_name");
                // title is required, but a present "call_to_action" replaces it, so an advertiser
                // with both shows the call to action.
                String title = advertiser.getString("title");
                if(advertiser.has("call_to_action")) {
                    title = advertiser.getString("call_to_action");
                }
                String picture_url = advertiser.getString("picture_url");

                // Advertisers use the six-argument NewCard constructor with the fixed type
                // "advertiser".
                NewCard card = new NewCard(id, "advertiser", first_name, last_name, title, picture_url);
                ads.add(card);

                // The event link is added before the card row exists, because updateCards(ads)
                // runs only after the loop.
                DatabaseHelper.getHelper(context).addCardToEvent(event_id, id, "advertiser");

                // "fields" is required here, unlike in eventCards. A missing array aborts this
                // advertiser and all later ones, and the batched cards are not stored.
                JSONArray fields = advertiser.getJSONArray("fields");

                ArrayList<CardField> cardFields = new ArrayList<CardField>();
                for (int j = 0; j < fields.length(); j++) {
                    JSONObject field = fields.getJSONObject(j);
                    CardField cardField = new CardField(field);
                    cardField.card_id = id;
                    cardFields.add(cardField);

                }
                // Fields are written per advertiser rather than batched across the whole response.
                DatabaseHelper.getHelper(context).updateFields(cardFields);

                // check to see if we have reps for this advertiser
                try {
                    ArrayList<Integer> advertiser_rep_ids = new ArrayList<Integer>();
                    // A missing or null "reps" throws inside this inner try, so the advertiser is
                    // still kept and the loop moves on.
                    JSONArray reps =  advertiser.getJSONArray("reps");
                    for(int k=0; k<reps.length(); k++) {
                        long card_id = reps.getInt(k);
                        advertiser_rep_ids.add((int) card_id);
                        DatabaseHelper.getHelper(context).addCardToCompany(id, card_id);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            DatabaseHelper.getHelper(context).updateCards(ads);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts each panel in response["panels"]. When a panel has a "cards" array, it links those
     * cards as panelists in array order and then prunes that panel's panelists not in the list.
     */
    public static void eventPanels(Context context, long event_id, JSONObject response) {
        JSONArray json_panels;

        try {
            json_panels = response.getJSONArray("panels");

            for (int i = 0; i < json_panels.length(); i++) {
                JSONObject json_panel = json_panels.getJSONObject(i);

                int id = json_panel.getInt("id");
                String panel_title = json_panel.getString("title");
                String panel_subtitle = json_panel.getString("subtitle");
                String panel_summary = json_panel.getString("summary");
                // The panel's member-group heading comes from the "group_members_title" key.
                String panel_member_group_title = json_panel.getString("group_members_title");

                Panel panel = new Panel(id, panel_title, panel_subtitle, panel_summary, panel_member_group_title);
                DatabaseHelper.getHelper(context).updatePanel(panel);

                // has() is true even when "cards" is JSON null, in which case getJSONArray throws
                // and parsing of the remaining panels stops.
                if(json_panel.has("cards")) {
                    ArrayList<Integer> panelist_ids = new ArrayList<Integer>();
                    JSONArray cards = json_panel.getJSONArray("cards");

                    for (int k = 0; k < cards.length(); k++) {
                        JSONObject panelist_json = cards.getJSONObject(k);
                        long card_id = panelist_json.getInt("id");
                        panelist_ids.add((int) card_id);
                        // The index k is passed as the panelist's position, so the first card in
                        // the array gets 0.
                        DatabaseHelper.getHelper(context).addCardToPanel(id, card_id, k);
                    }

                    // Cleanup is scoped to this panel id. Panels without a "cards" key keep
                    // whatever panelists were stored before.
                    DatabaseHelper.getHelper(context).cleanUpOrphanedPanelists(id, panelist_ids);

                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts every newsfeed item of event_id and then deletes that event's stored items whose ids
     * were not returned.
     */
    public static void eventNewsfeed(Context context, long event_id, JSONObject response) {
        JSONArray newsfeed;

        try {
            ArrayList<Integer> ids = new ArrayList<Integer>();

            newsfeed = response.getJSONArray("newsfeed");
            for (int i = 0; i < newsfeed.length(); i++) {
                JSONObject item = newsfeed.getJSONObject(i);

                int id = item.getInt("id");
                ids.add(id);
                // All nine keys are required. One missing key aborts the parse and skips the
                // cleanup, so stale items survive until a complete response arrives.
                String element_type = item.getString("type");
                String title = item.getString("title");
                String subtitle = item.getString("subtitle");
                String content = item.getString("content");
                String time = item.getString("date_created");
                String picture_url = item.getString("picture_url");
                String link_type = item.getString("link_type");
                String link = item.getString("link");

                JSONArray json_tags = item.getJSONArray("tags");
                String tags = "";
                // Tags are joined with " / ", e.g. ["news","update"] becomes "news / update".
                for(int j=0;j<json_tags.length();j++) {
                    tags += json_tags.getString(j);
                    if(j!=json_tags.length()-1) {
                        tags += " / ";
                    }
                }

                // The item is tied to the event_id argument, which also scopes
                // cleanUpOrphanedNewsItems.
                NewsItem newsItem = new NewsItem(id, event_id, element_type, title, subtitle, content, time, picture_url, link_type, link, tags);
                DatabaseHelper.getHelper(context).updateNewsItem(newsItem);
            }

            DatabaseHelper.getHelper(context).cleanUpOrphanedNewsItems(ids, event_id);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts each track in response["tracks"] with its name and color under event_id. It does no
     * pruning.
     */
    public static void eventTracks(Context context, long event_id, JSONObject response) {
        JSONArray tracks;

        try {
            tracks = response.getJSONArray("tracks");
            for(int i=0; i<tracks.length(); i++) {
                JSONObject json_track = tracks.getJSONObject(i);

                int id = json_track.getInt("id");
                String name = json_track.getString("name");
                String color = json_track.getString("color");

                Track track = new Track(id, event_id, name, color);
                DatabaseHelper.getHelper(context).updateScheduleTrack(track);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the full card directory. Every entry must carry the card keys, because there is no
     * first_name check. Cards are batched, then orphaned directory cards are deleted against the
     * collected ids, and the fields are written last.
     */
    public static void allCards(final Context context, JSONObject response) {
        JSONArray cards;

        try {
            ArrayList<Integer> card_ids = new ArrayList<Integer>();
            ArrayList<NewCard> cds = new ArrayList<NewCard>();
            ArrayList<CardField> cardFields = new ArrayList<CardField>();

            cards = response.getJSONArray("cards");
            for (int i = 0; i < cards.length(); i++) {
                JSONObject json_card = cards.getJSONObject(i);

                int id = json_card.getInt("id");
                // The id is recorded before the required keys are read. Any failure stops the loop
                // and skips cleanUpOrphanedDirectoryCards entirely.
                card_ids.add(id);

                String first_name = json_card.getString("first_name");
                String last_name = json_card.getString("last_name");
                String title = json_card.getString("headline");
                String type = json_card.getString("type");
                boolean isCompany = json_card.getBoolean("is_company");
                String picture_url = json_card.getString("picture_url");
                NewCard card = new NewCard(id, type, first_name, last_name, title, picture_url, isCompany, 0);

                try {
                    // A bad suggestion only drops the suggestion. The card is still queued.
                    if(!json_card.isNull("suggestion")) {
                        JSONObject json_suggestion = json_card.getJSONObject("suggestion");
                        int sug_id = json_suggestion.getInt("id");
                        JSONArray json_tags = json_suggestion.getJSONArray("tags");
                        String sug_tags = "";
                        for(int j=0;j<json_tags.length();j++) {
                            sug_tags += json_tags.getString(j);
                            if(j!=json_tags.length()-1) {
                                sug_tags += " / ";
                            }
                        }
                        int sug_rating = json_suggestion.getInt("rating");
                        boolean sug_is_for_me = json_suggestion.getBoolean("is_for_me");

                        Suggestion sug = new  Suggestion(sug_id, id, sug_tags, sug_rating, sug_is_for_me);
                        DatabaseHelper.getHelper(context).updateSuggestion(sug);
                        card.suggestion_id = sug_id;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // Unlike eventCards this tests has() rather than isNull, so a JSON null "reps"
                    // makes getJSONArray throw. That throw is caught by the inner catch, and no
                    // rep cleanup runs.
                    if(json_card.has("reps")) {
                        ArrayList<Integer> card_rep_ids = new ArrayList<Integer>();
                        JSONArray reps = json_card.getJSONArray("reps");
                        for (int k = 0; k < reps.length(); k++) {
                            long card_id = reps.getInt(k);
                            card_rep_ids.add((int) card_id);
                            DatabaseHelper.getHelper(context).addCardToCompany(id, card_id);
                        }

                        // remove any reps for this company that are no longer reported to exist
                        DatabaseHelper.getHelper(context).cleanUpOrphanedRepCards(id, card_rep_ids);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                cds.add(card);

                if(json_card.has("fields")) {
                    JSONArray fields = json_card.getJSONArray("fields");
                    for (int j = 0; j < fields.length(); j++) {

                        JSONObject field = fields.getJSONObject(j);
                        CardField cardField = new CardField(field);
                        cardField.card_id = id;

                        // LinkedIn fields of company cards go through LinkedInAPI.getCompanyId. On
                        // an exception, the field parsed from JSON is kept.
                        if(isCompany && cardField.type.equals("linkedin")) {
                            try {
                                cardField = LinkedInAPI.getCompanyId(context, cardField);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        cardFields.add(cardField);
                    }
                }
            }

            // Cards are written before cleanup so the ids just stored are present when
            // cleanUpOrphanedDirectoryCards compares against card_ids. Fields are written
            // afterwards.
            DatabaseHelper.getHelper(context).updateCards(cds);
            DatabaseHelper.getHelper(context).cleanUpOrphanedDirectoryCards(card_ids);
            DatabaseHelper.getHelper(context).updateFields(cardFields);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a login response by storing the auth token and active card id in APIHandler, then
     * upserting the signed-in user's card and each of its fields.
     */
    public static void login(Context context, JSONObject response) {
        try {
            String auth_token = response.getString("auth_token");
            // The token is set before the card is parsed, so it stays set even if the card part of
            // the response is malformed.
            APIHandler.setAuthToken(auth_token);

            JSONObject json_card = response.getJSONObject("card");
            int id = json_card.getInt("id");
            // The active card id is also set before the remaining card keys are read, so it can be
            // stored without its card row.
            APIHandler.setActiveCardId(id);
            String first_name = json_card.getString("first_name");
            String last_name = json_card.getString("last_name");
            String title = json_card.getString("headline");
            String picture_url = json_card.getString("picture_url");
            String type = json_card.getString("type");
            boolean isCompany = json_card.getBoolean("is_company");

            NewCard card = new NewCard(id, type, first_name, last_name, title, picture_url, isCompany, 0);
            // The single card is written with updateCard right away rather than batched.
            DatabaseHelper.getHelper(context).updateCard(card);

            JSONArray fields = json_card.getJSONArray("fields");

            for(int j=0;j<fields.length();j++) {

                JSONObject field = fields.getJSONObject(j);
                Gson gson = new Gson();
                // Fields here are mapped by Gson from JSON key names instead of the
                // CardField(JSONObject) constructor used elsewhere, and no LinkedIn lookup is
                // done.
                CardField cardField = gson.fromJson(field.toString(), CardField.class);
                cardField.card_id = id;
                // Each field is written individually. An error on field j leaves fields 0 to j-1
                // stored.
                DatabaseHelper.getHelper(context).updateField(cardField);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
