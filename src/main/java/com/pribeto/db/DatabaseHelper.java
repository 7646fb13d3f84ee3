/*
 * Owns the app's single local SQLite database and is the entry point the rest of the program uses
 * to read and write it. getHelper lazily builds one shared instance and opens a writable
 * connection into the static db field. Every method below, the static one included, works through
 * that field, so getHelper must run before any of them. On first open SQLiteOpenHelper calls
 * onCreate, which has each per-table class create its table, and recreateAllTables drops the same
 * tables and runs onCreate again. The Lvw methods build raw SQL joining card, card_field and
 * remembered into list rows, and the other methods hand db to the matching table class.
 */
package com.pribeto.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pribeto.api.APIHandler;
import com.pribeto.datatypes.CardField;
import com.pribeto.datatypes.Event;
import com.pribeto.datatypes.Link;
import com.pribeto.datatypes.NewCard;
import com.pribeto.datatypes.NewsItem;
import com.pribeto.datatypes.Panel;
import com.pribeto.datatypes.Rating;
import com.pribeto.datatypes.ScheduleItem;
import com.pribeto.datatypes.Suggestion;
import com.pribeto.datatypes.Track;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * File name handed to SQLiteOpenHelper; changing it makes the app open a different, empty
     * database file rather than renaming the existing one.
     */
    private static final String DATABASE_NAME = "feathr";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on an existing file, and onUpgrade below
     * only logs, so the tables already on disk stay as they are.
     */
    private static final int DATABASE_VERSION = 1;
    
    /**
     * Set once by getHelper and then reused for the life of the process.
     */
    private static DatabaseHelper helper = null;
    /**
     * The connection every query here uses. It stays null until getHelper runs, because the public
     * constructor does not open it, so a helper built directly with new cannot be used until
     * getHelper has been called once.
     */
    private static SQLiteDatabase db = null;
    
    
    /**
     * Passes a null CursorFactory, so queries return the framework's default cursors; the file is
     * not opened here but on the first getWritableDatabase call.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    

    /**
     * SQLiteOpenHelper calls this only when the database file has no schema yet, and
     * recreateAllTables calls it again after dropping everything. The parameter db shadows the
     * static field, so the tables are created on whichever connection is passed in. Any table
     * added here also needs a matching dropTable call in recreateAllTables, or a reset will leave
     * it behind with its old rows.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        CardDB.createTable(db);
        CardFieldDB.createTable(db);
        
        EventDB.createTable(db);
        EventCardDB.createTable(db);
        
        RememberedDB.createTable(db);
        
        ScheduleDB.createTable(db);
        RepresentativeCardDB.createTable(db);
        NewsItemDB.createTable(db);
        PanelDB.createTable(db);
        PanelCardDB.createTable(db);
        SuggestionDB.createTable(db);
        TrackDB.createTable(db);
        ScheduleItemTrackDB.createTable(db);
        RatingDB.createTable(db);
        LinkDB.createTable(db);
        
        return;
    }


    /**
     * Only writes both version numbers to the debug log under the tag "old, new"; no table is
     * altered or dropped, so rows and schema survive a version change unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("old, new", String.valueOf(oldVersion) + ", " + String.valueOf(newVersion));
        
        return;
    }


    /**
     * Overriding this replaces SQLiteOpenHelper's default, which throws an SQLiteException when
     * the stored version is newer than DATABASE_VERSION; here a downgrade is just logged and the
     * existing tables are used as they are.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d("old, new", String.valueOf(oldVersion) + ", " + String.valueOf(newVersion));
        
        return;
    }
    
    
    /**
     * synchronized so that two threads calling at the same moment cannot each build a helper and a
     * connection. Only the context passed on the very first call is kept; contexts from later
     * calls are ignored.
     */
    public static synchronized DatabaseHelper getHelper(Context context) {
        if (helper == null)
        {
            helper = new DatabaseHelper(context);
            // Opening the writable database is what triggers onCreate on a fresh install, so the
            // tables exist before this method returns.
            db = helper.getWritableDatabase();
        }
        
        return helper;
    }
    
    /**
     * Erases every locally stored row: each table class drops its table on the shared connection,
     * in the same order they are created, and onCreate then builds empty tables again.
     */
    public void recreateAllTables() {
        CardDB.dropTable(db);
        CardFieldDB.dropTable(db);
        
        EventDB.dropTable(db);
        EventCardDB.dropTable(db);
        
        RememberedDB.dropTable(db);
        
        ScheduleDB.dropTable(db);
        RepresentativeCardDB.dropTable(db);
        NewsItemDB.dropTable(db);
        PanelDB.dropTable(db);
        PanelCardDB.dropTable(db);
        SuggestionDB.dropTable(db);
        TrackDB.dropTable(db);
        ScheduleItemTrackDB.dropTable(db);
        RatingDB.dropTable(db);
        LinkDB.dropTable(db);
        
        onCreate(db);
        
        return;
    }
    
    /**
     * Returns one row per card of type attendee, aliased to _id because Android's CursorAdapter
     * needs that column. Each scalar subquery gives NULL when the card has no field of that type,
     * and when a card has several, SQLite returns the first row it finds. The LEFT OUTER JOIN
     * keeps cards that have no remembered row, with their flag columns NULL. The constant
     * is_promoted, display_location and section_name columns give this cursor the same column
     * names as the people cursors below. Names sort ignoring ASCII case.
     */
    public Cursor getDirectoryLvwCursor() {
        return db.rawQuery("SELECT card.id AS _id, first_name, last_name, title, "
                + "(SELECT value FROM card_field WHERE card.id=card_field.card_id AND card_field.type='email') AS email, "
                + "(SELECT social_username FROM card_field WHERE card.id=card_field.card_id AND card_field.type='twitter') AS twitter, "
                + "(SELECT social_url FROM card_field WHERE card.id=card_field.card_id AND card_field.type='linkedin') AS linkedin, "
                + "picture_url, suggestion_id, remembered, followed, connected, emailed, downloaded, notes, "
                + "0 AS is_promoted, '' AS display_location, '' AS section_name "
                + "FROM card LEFT OUTER JOIN remembered ON card.id=remembered.id WHERE card.type='attendee' ORDER BY first_name COLLATE NOCASE ASC, last_name COLLATE NOCASE ASC",
                null);
    }

    /**
     * Lists attendees and presenters among the given card ids, and stamps event_id onto every row
     * as a literal column. The ids are ints, so only digits and separators reach the SQL text. A
     * null list throws at the loop, and an empty list produces "()", which SQLite accepts as an IN
     * list that matches nothing, so the cursor is simply empty.
     */
    public Cursor getPeopleLvwCursor(ArrayList<Integer> ids, long event_id) {
        // build id list
        StringBuilder id_set = new StringBuilder();
        id_set.append('(');
        for (int id : ids) {
            // The length is exactly 1 while only the opening parenthesis is present, so the first
            // id gets no separator; ids 4, 9 and 12 produce "(4, 9, 12)".
            if (id_set.length() > 1)
                id_set.append(", ");
            id_set.append(id);
        }
        id_set.append(")");

        
        return db.rawQuery("SELECT card.id AS _id, first_name, last_name, title, " +
        		"(SELECT value FROM card_field WHERE card.id=card_field.card_id AND card_field.type='email') AS email, " +
        		"(SELECT social_username FROM card_field WHERE card.id=card_field.card_id AND card_field.type='twitter') AS twitter, " +
        		"(SELECT social_url FROM card_field WHERE card.id=card_field.card_id AND card_field.type='linkedin') AS linkedin, " +
        		"picture_url, suggestion_id, remembered, followed, connected, emailed, downloaded, notes, " + event_id + " AS event_id, " +
        		"0 AS is_promoted, '' AS display_location, '' AS section_name " +
        		"FROM card LEFT OUTER JOIN remembered ON card.id=remembered.id WHERE card.id IN " + id_set.toString() +
        		" AND (card.type='attendee' OR card.type='presenter') ORDER BY first_name COLLATE NOCASE ASC, last_name COLLATE NOCASE ASC",
        		null
        );
    }


    /**
     * Same id list and columns as getPeopleLvwCursor, narrowed to cards of type presenter.
     */
    public Cursor getPeopleLvwCursorPresenters(ArrayList<Integer> ids, long event_id) {
        // build id list
        StringBuilder id_set = new StringBuilder();
        id_set.append('(');
        for (int id : ids) {
            if (id_set.length() > 1)
                id_set.append(", ");
            id_set.append(id);
        }
        id_set.append(")");

        
        return db.rawQuery("SELECT card.id AS _id, first_name, last_name, title, " +
                "(SELECT value FROM card_field WHERE card.id=card_field.card_id AND card_field.type='email') AS email, " +
                "(SELECT social_username FROM card_field WHERE card.id=card_field.card_id AND card_field.type='twitter') AS twitter, " +
                "(SELECT social_url FROM card_field WHERE card.id=card_field.card_id AND card_field.type='linkedin') AS linkedin, " +
                "picture_url, suggestion_id, remembered, followed, connected, emailed, downloaded, notes, " + event_id + " AS event_id, " +
                "0 AS is_promoted, '' AS display_location, '' AS section_name " +
                "FROM card LEFT OUTER JOIN remembered ON card.id=remembered.id WHERE card.id IN " + id_set.toString() +
                " AND card.type='presenter' ORDER BY first_name COLLATE NOCASE ASC, last_name COLLATE NOCASE ASC",
                null
        );
    }

    /**
     * Keeps attendees and presenters whose suggestion_id differs from '0'. A card with a NULL
     * suggestion_id is left out too, because NULL<>'0' evaluates to NULL, which WHERE treats as
     * false.
     */
    public Cursor getPeopleLvwCursorSuggested(ArrayList<Integer> ids, long event_id) {
        // build id list
        StringBuilder id_set = new StringBuilder();
        id_set.append('(');
        for (int id : ids) {
            if (id_set.length() > 1)
                id_set.append(", ");
            id_set.append(id);
        }
        id_set.append(")");

        
        return db.rawQuery("SELECT card.id AS _id, first_name, last_name, title, " +
                "(SELECT value FROM card_field WHERE card.id=card_field.card_id AND card_field.type='email') AS email, " +
                "(SELECT social_username FROM card_field WHERE card.id=card_field.card_id AND card_field.type='twitter') AS twitter, " +
                "(SELECT social_url FROM card_field WHERE card.id=card_field.card_id AND card_field.type='linkedin') AS linkedin, " +
                "picture_url, suggestion_id, remembered, followed, connected, emailed, downloaded, notes, " + event_id + " AS event_id, " +
                "0 AS is_promoted, '' AS display_location, '' AS section_name " +
                "FROM card LEFT OUTER JOIN remembered ON card.id=remembered.id WHERE card.id IN " + id_set.toString() +
                " AND (card.type='attendee' OR card.type='presenter') AND card.suggestion_id<>'0' " +
                "ORDER BY first_name COLLATE NOCASE ASC, last_name COLLATE NOCASE ASC",
                null
        );
    }

    /**
     * Keeps cards where any of followed, connected or remembered in the remembered table equals
     * '1'. A card with no remembered row has all three NULL after the LEFT OUTER JOIN, so it fails
     * every test and is dropped.
     */
    public Cursor getPeopleLvwCursorConnected(ArrayList<Integer> ids, long event_id) {
        // build id list
        StringBuilder id_set = new StringBuilder();
        id_set.append('(');
        for (int id : ids) {
            if (id_set.length() > 1)
                id_set.append(", ");
            id_set.append(id);
        }
        id_set.append(")");

        
        return db.rawQuery("SELECT card.id AS _id, first_name, last_name, title, " +
                "(SELECT value FROM card_field WHERE card.id=card_field.card_id AND card_field.type='email') AS email, " +
                "(SELECT social_username FROM card_field WHERE card.id=card_field.card_id AND card_field.type='twitter') AS twitter, " +
                "(SELECT social_url FROM card_field WHERE card.id=card_field.card_id AND card_field.type='linkedin') AS linkedin, " +
                "picture_url, suggestion_id, remembered, followed, connected, emailed, downloaded, notes, " + event_id + " AS event_id, " +
                "0 AS is_promoted, '' AS display_location, '' AS section_name " +
                "FROM card LEFT OUTER JOIN remembered ON card.id=remembered.id WHERE card.id IN " + id_set.toString() +
                " AND (card.type='attendee' OR card.type='presenter') AND (remembered.followed='1' OR remembered.connected='1' OR remembered.remembered='1') " +
                "ORDER BY first_name COLLATE NOCASE ASC, last_name COLLATE NOCASE ASC",
                null
        );
    }

    /**
     * Example: the query ann becomes '%ann%' and matches a card whose joined text is "Joanna Smith
     * Engineer"; a query of O'Neil is sent as '%O''Neil%', the doubled quote keeping it inside the
     * string literal. is_promoted is the constant 0 in every row, so the ordering falls through to
     * first and then last name.
     */
    public Cursor getPeopleLvwCursorWithSearch(ArrayList<Integer> ids, String query, long event_id) {
        // build id list
        StringBuilder id_set = new StringBuilder();
        id_set.append('(');
        for (int id : ids) {
            if (id_set.length() > 1)
                id_set.append(", ");
            id_set.append(id);
        }
        id_set.append(")");

        
        // The match text joins first name, last name and title with ||, a NULL one counting as
        // empty so the card still matches on the others. sqlEscapeString quotes the query, but
        // any % or _ typed by the user still acts as a LIKE wildcard. SQLite's LIKE ignores case
        // only for ASCII letters. The alias search can be used in WHERE because SQLite resolves
        // result-column aliases there.
        return db.rawQuery("SELECT card.id AS _id, first_name, last_name, title, " +
                "(SELECT value FROM card_field WHERE card.id=card_field.card_id AND card_field.type='email') AS email, " +
                "(SELECT social_username FROM card_field WHERE card.id=card_field.card_id AND card_field.type='twitter') AS twitter, " +
                "(SELECT social_url FROM card_field WHERE card.id=card_field.card_id AND card_field.type='linkedin') AS linkedin, " +
                "picture_url, suggestion_id, remembered, followed, connected, emailed, downloaded, notes, " + event_id + " AS event_id, " +
                "0 AS is_promoted, '' AS display_location, '' AS section_name, " +
                "IFNULL(first_name, '') || ' ' || IFNULL(last_name, '') || ' ' || IFNULL(title, '') AS search " + 
                "FROM card LEFT OUTER JOIN remembered ON card.id=remembered.id WHERE card.id IN " + id_set.toString() + " AND " +
                "(card.type='attendee' OR card.type='presenter') " +
                "AND search LIKE " + DatabaseUtils.sqlEscapeString("%" + query + "%") + " " +
                "ORDER BY is_promoted DESC, card.first_name COLLATE NOCASE ASC, card.last_name COLLATE NOCASE ASC",
                null
        );
    }

    /**
     * Starts from remembered and joins card, and the card.type test drops remembered rows with no
     * matching card. ORDER BY completed ASC puts NULL first, then 0, then 1. Within unfinished
     * rows they sort by event_id; for completed rows the CASE gives NULL, so they tie and fall to
     * the names. Example: rows (NULL, event 7), (0, event 3), (1, event 5) come out in that order.
     * Names here use the default BINARY collation, so uppercase initials sort before lowercase
     * ones.
     */
    public Cursor getRememberedLvwCursor() {
        return db.rawQuery("SELECT remembered.id AS _id, first_name, last_name, title, " +
                "(SELECT value FROM card_field WHERE remembered.id=card_field.card_id AND card_field.type='email') AS email, " +
                "(SELECT social_username FROM card_field WHERE remembered.id=card_field.card_id AND card_field.type='twitter') AS twitter, " +
                "(SELECT social_url FROM card_field WHERE remembered.id=card_field.card_id AND card_field.type='linkedin') AS linkedin, " +
                "picture_url, remembered, followed, connected, emailed, downloaded, notes, completed, event_id " +
                "FROM remembered LEFT OUTER JOIN card ON card.id=remembered.id " +
                "WHERE remembered.remembered=1 AND (card.type='attendee' OR card.type='presenter') " +
                "ORDER BY remembered.completed ASC, CASE WHEN remembered.completed=0 OR remembered.completed IS NULL THEN event_id END ASC, card.first_name ASC, card.last_name ASC",
                null);
    }
    
    /**
     * A completed value of NULL counts as not completed, the same as 0, so rows written without
     * that column still appear here.
     */
    public Cursor getRememberedLvwCursorWithoutCompleted() {
        return db.rawQuery("SELECT remembered.id AS _id, first_name, last_name, title, " +
                "(SELECT value FROM card_field WHERE remembered.id=card_field.card_id AND card_field.type='email') AS email, " +
                "(SELECT social_username FROM card_field WHERE remembered.id=card_field.card_id AND card_field.type='twitter') AS twitter, " +
                "(SELECT social_url FROM card_field WHERE remembered.id=card_field.card_id AND card_field.type='linkedin') AS linkedin, " +
                "picture_url, remembered, followed, connected, emailed, downloaded, notes, completed, event_id " +
                "FROM remembered LEFT OUTER JOIN card ON card.id=remembered.id " +
                "WHERE remembered.remembered=1 AND (remembered.completed=0 OR remembered.completed IS NULL) AND (card.type='attendee' OR card.type='presenter') " +
                "ORDER BY event_id ASC, card.first_name ASC, card.last_name ASC",
                null);
    }

    /**
     * Only rows with completed exactly 1 appear; rows where it is NULL or 0 are excluded.
     */
    public Cursor getCompletedLvwCursor() {
        return db.rawQuery("SELECT remembered.id AS _id, first_name, last_name, title, " +
                "(SELECT value FROM card_field WHERE remembered.id=card_field.card_id AND card_field.type='email') AS email, " +
                "(SELECT social_username FROM card_field WHERE remembered.id=card_field.card_id AND card_field.type='twitter') AS twitter, " +
                "(SELECT social_url FROM card_field WHERE remembered.id=card_field.card_id AND card_field.type='linkedin') AS linkedin, " +
                "picture_url, remembered, followed, connected, emailed, downloaded, notes, completed, event_id " +
                "FROM remembered LEFT OUTER JOIN card ON card.id=remembered.id " +
                "WHERE remembered.remembered=1 AND remembered.completed=1 AND (card.type='attendee' OR card.type='presenter') " +
                "ORDER BY card.first_name ASC, card.last_name ASC",
                null);
    }

    /**
     * Unlike the people cursors, there is no filter on card type, and type is returned so each row
     * can be told apart. The WHERE clause names the _id alias, which SQLite resolves to card.id.
     */
    public Cursor getExhibitorsLvwCursor(ArrayList<Integer> ids, long event_id) {
        // build id list
        StringBuilder id_set = new StringBuilder();
        id_set.append('(');
        for (int id : ids) {
            if (id_set.length() > 1)
                id_set.append(", ");
            id_set.append(id);
        }
        id_set.append(")");
        
        return db.rawQuery("SELECT id AS _id, type, first_name, last_name, picture_url " +
                "FROM card WHERE _id IN " + id_set.toString() + " ORDER BY first_name COLLATE NOCASE ASC, last_name COLLATE NOCASE ASC",
                null
        );
    }

    public void updateCard(NewCard card) {
        CardDB.update(db, card);
        
        return;
    }
    
    public void updateCards(ArrayList<NewCard> cards){
        CardDB.updateCards(db, cards);
        
        return;
    }
    
    /**
     * Reads the card row, then its card_field rows by the same id, and attaches them. When no card
     * is found the method returns null and the fields are not applied.
     */
    public NewCard getCard(long id) {
        NewCard card = CardDB.getCard(db, id);
        // Load up card fields into NewCard object
        ArrayList<CardField> cardFields = getFieldsByCardId(id);
        if(card != null && cardFields != null){
            card.setCardFields(card, cardFields);
        }
        
        return card;
    }
    
    public ArrayList<NewCard> getAllCards(){
        return CardDB.getAllCards(db);
    }
    
    /**
     * Same two-step load as getCard, but the card row comes from CardDB.getSponsor.
     */
    public NewCard getSponsor(long id){
        NewCard card = CardDB.getSponsor(db, id);
        // Load up card fields into NewCard object
        ArrayList<CardField> cardFields = getFieldsByCardId(id);
        if(card != null && cardFields != null){
            card.setCardFields(card, cardFields);
        }
        
        return card;
    }
    
    public ArrayList<NewCard> getAllSponsors(long event_id){
        return CardDB.getAllSponsors(db, event_id);
    }
    
    public void updateField(CardField field){
        CardFieldDB.updateField(field, db);
        return;
    }
    
    public void updateFields(ArrayList<CardField> fields){
        CardFieldDB.updateFields(fields, db);
        return;
    }
    
    public ArrayList<CardField> getFieldsByCardId(long card_id){
        return CardFieldDB.getFieldsByCardId(card_id, db);
    }
    
    public CardField getCardField(String field_type, long card_id){
        return CardFieldDB.getFieldByCardId(field_type, card_id, db);
    }
    
    public void deleteCardField(CardField field){
        CardFieldDB.deleteField(field, db);
        return;
    }

    /**
     * Clears the followed flag on every remembered row at once; the rows themselves and their
     * other flags remain.
     */
    public void resetFollowed() {
        db.execSQL("UPDATE remembered SET followed = 0");
        
        return;
    }
    
    /**
     * Clears the connected flag on every remembered row, leaving the rows and their other flags in
     * place.
     */
    public void resetConnected() {
        db.execSQL("UPDATE remembered SET connected = 0");
        
        return;
    }
    
    public ArrayList<Integer> getMatchingTwitterCardIds(long[] twitter_ids) {
        return CardFieldDB.getMatchingTwitterCardIds(twitter_ids, db);
    }
    
    public ArrayList<Integer> getMatchingLinkedInCardIds(ArrayList<String> linkedin_urls) {
        return CardFieldDB.getMatchingLinkedInCardIds(linkedin_urls, db);
    }
    
    public ArrayList<Integer> getMatchingLinkedInCompanyCardIds(ArrayList<Integer> company_ids) {
        return CardFieldDB.getMatchingLinkedInCompanyCardIds(company_ids, db);
    }
    
    public boolean isRemembered(long id) {
        return RememberedDB.isRemembered(db, id);
    }
    
    public void updateRemembered(long id, boolean remembered, long event_id) {
        RememberedDB.updateRemembered(id, remembered, event_id, db);
        
        return;
    }
    
    public boolean isFollowed(long id) {
        return RememberedDB.isFollowed(db, id);
    }
    
    public void updateFollowed(long id, boolean followed) {
        RememberedDB.updateFollowed(id, followed, db);
        
        return;
    }
    
    public boolean isConnected(long id) {
        return RememberedDB.isConnected(db, id);
    }
    
    public void updateConnected(long id, boolean connected) {
        RememberedDB.updateConnected(id, connected, db);
        
        return;
    }
    
    public boolean isEmailed(long id) {
        return RememberedDB.isEmailed(db, id);
    }
    
    public void updateEmailed(long id, boolean emailed) {
        RememberedDB.updateEmailed(id, emailed, db);
        
        return;
    }
    
    public boolean isDownloaded(long id) {
        return RememberedDB.isDownloaded(db, id);
    }
    
    public void updateDownloaded(long id, boolean downloaded) {
        RememberedDB.updateDownloaded(id, downloaded, db);
        
        return;
    }

    public boolean isCompleted(long id) {
        return RememberedDB.isCompleted(db, id);
    }
    
    public void updateCompleted(long id, boolean completed) {
        RememberedDB.updateCompleted(id, completed, db);
        
        return;
    }
    
    public ArrayList<Integer> getAllRemembered() {
        return RememberedDB.getAllRemembered(db);
    }

    public ArrayList<Integer> getAllCompleted() {
        return RememberedDB.getAllCompleted(db);
    }

    public void updateNotes(long id, String notes) {
        RememberedDB.updateNotes(id, notes, db);
        
        return;
    }
    
    public String getNotes(long id) {
        return RememberedDB.getNotes(db, id);
    }
    
    public long getEventId(long id) {
        return RememberedDB.getEventId(db, id);
    }

    public void updateEvent(Event event) {
        EventDB.update(db, event);
        
        return;
    }
    
    public Event getEvent(long id) {
        return EventDB.getEvent(db, id);
    }
    
    public ArrayList<Event> getAllEvents() {
        return EventDB.getAllEvents(db);
    }
    
    public ArrayList<Event> getUpcomingEvents() {
        return EventDB.getUpcomingEvents(db);
    }

    public ArrayList<Event> getPastEvents() {
        return EventDB.getPastEvents(db);
    }

    public ArrayList<Event> getMyEvents() {
        return EventDB.getMyEvents(db);
    }
    
    public ArrayList<Event> getMyUpcomingEvents() {
        return EventDB.getMyUpcomingEvents(db);
    }

    public ArrayList<Event> getMyPastEvents() {
        return EventDB.getMyPastEvents(db);
    }

    public ArrayList<Event> getUpcomingEventsToAdd() {
        return EventDB.getUpcomingEventsToAdd(db);
    }

    public ArrayList<Integer> getCardIdsForEvent(long event_id) {
        return EventCardDB.getCardIdsForEvent(event_id, db);
    }

    public ArrayList<Integer> getSponsorIdsForEvent(long event_id) {
        return EventCardDB.getSponsorIdsForEvent(event_id, db);
    }
    
    public ArrayList<Integer> getExhibitorIdsForEvent(long event_id) {
        return EventCardDB.getExhibitorIdsForEvent(event_id, db);
    }
    
    public int getAdvertiserIdForEvent(long event_id) {
        return EventCardDB.getAdvertiserIdForEvent(event_id, db);
    }

    /**
     * Two writes in order: the card returned by APIHandler.getActiveCardId is linked to the event
     * as an attendee, and then the event is marked joined.
     */
    public void addMyCardToEvent(long event_id) {
        EventCardDB.update(db, event_id, APIHandler.getActiveCardId(), "attendee");
        EventDB.joinEvent(db, event_id);
        
        return;
    }
    
    public void addCardToEvent(long event_id, long card_id, String card_type) {
        EventCardDB.update(db, event_id, card_id, card_type);
        
        return;
    }
    
    public void addCardsToEvent(long event_id, ArrayList<NewCard> cards){
        EventCardDB.updateCards(db, event_id, cards);
    }
    
    /**
     * Stores the link with the fixed card type "sponsor" together with the sponsor level id, sort
     * value and label passed in.
     */
    public void addSponsorToEvent(long event_id, long card_id, long sponsor_level_id, int sponsor_level_sort, String sponsor_level_label) {
        EventCardDB.update(db, event_id, card_id, "sponsor", sponsor_level_id, sponsor_level_sort, sponsor_level_label);
        
        return;
    }

    /**
     * Only EventDB.leaveEvent runs here; the event_card link written by addMyCardToEvent is not
     * removed by this method.
     */
    public void removeMyCardFromEvent(long event_id) {
        EventDB.leaveEvent(db, event_id);
        
        return;
    }
    
    public void updateSchedule(ScheduleItem schedule) {
        ScheduleDB.update(db, schedule);
        
        return;
    }
    
    public void updateScheduleItems(ArrayList<ScheduleItem> items){
        ScheduleDB.updateScheduleItems(items, db);
    }
    
    public void updateScheduleTrack(Track track) {
        TrackDB.update(db, track);
        
        return;
    }
    
    public Track getScheduleTrack(long id) {
        return TrackDB.getTrack(db, id);
    }
    
    public void updateScheduleLink(Link link){
        LinkDB.update(db, link);
    }
    
    public Link getScheduleLink(long id) {
        return LinkDB.getLink(db, id);
    }
    
    public ArrayList<Link> getAllLinksForScheduleItem(long schedule_item_id){
        return LinkDB.getAllLinksForScheduleItem(db, schedule_item_id);
    }

    public void cleanUpOrphanedLinks(ArrayList<Integer> items, long schedule_item_id){
        LinkDB.cleanUpOrphanedLinks(db, items, schedule_item_id);
    }
    
    public void updateScheduleRating(Rating rating){
        RatingDB.update(db, rating);
    }
    
    public Rating getScheduleRating(long schedule_item_id){
        return RatingDB.getRating(db, schedule_item_id);
    }
    
    public void setScheduleRated(long id){
        ScheduleDB.setRated(db, id);
    }
    
    public void setTrackForScheduleItem(int schedule_item_id, int schedule_track_id){
        ScheduleItemTrackDB.update(db, schedule_item_id, schedule_track_id);
    }
    
    /**
     * Static, so it can be called without a helper reference, but it still reads the static db
     * field, which stays null until getHelper has run.
     */
    public static ArrayList<Integer> getTracksForScheduleItem(long schedule_item_id){
        return ScheduleItemTrackDB.getTracksForScheduleItem(db, schedule_item_id);
    }

    public void addEventToMySchedule(long id) {
        ScheduleDB.addEvent(db, id);
        
        return;
    }

    public void removeEventFromMySchedule(long id) {
        ScheduleDB.removeEvent(db, id);
        
        return;
    }

    public ArrayList<ScheduleItem> getScheduleForEvent(long event_id) {
        return ScheduleDB.getAllItemsForEvent(db, event_id);
    }
    
    public ArrayList<ScheduleItem> getScheduleForEventByDay(long event_id, String date) {
        return ScheduleDB.getItemsByDate(db, event_id, date);
    }
    
    public ArrayList<ScheduleItem> getMySchedule(long event_id) {
        return ScheduleDB.getMySchedule(db, event_id);
    }
    
    public ScheduleItem getScheduleItemById(long id) {
        return ScheduleDB.getItem(db, id);
    }
    
    public void cleanUpOrphanedScheduleItems(long event_id, ArrayList<Integer> items) {
        ScheduleDB.cleanUpOrphanedScheduleItems(db, event_id, items);
    }
    
    public void cleanUpOrphanedDirectoryCards(ArrayList<Integer> cards) {
        CardDB.cleanUpOrphanedDirectoryCards(db, cards);
    }

    public void cleanUpOrphanedEventCards(long event_id, ArrayList<Integer> cards) {
        EventCardDB.cleanUpOrphanedCards(db, event_id, cards);
    }

    public void cleanUpOrphanedRepCards(long company_id, ArrayList<Integer> cards) {
        RepresentativeCardDB.cleanUpOrphanedCards(db, company_id, cards);
    }
    
    public void cleanUpOrphanedExhibitors(long event_id, ArrayList<Integer> exhibitor_ids) {
        EventCardDB.cleanUpOrphanedExhibitors(db, event_id, exhibitor_ids);
    }
    
    public void cleanUpOrphanedSponsors(long event_id, ArrayList<Integer> sponsor_ids) {
        EventCardDB.cleanUpOrphanedSponsors(db, event_id, sponsor_ids);
    }
    
    public void cleanUpOrphanedEvents(ArrayList<Integer> ids) {
        EventDB.cleanUpOrphanedEvents(db, ids);
    }
    
    public void addCardToCompany(long company_id, long card_id) {
        RepresentativeCardDB.update(db, company_id, card_id);
        
        return;
    }
    
    public ArrayList<Integer> getRepresentativesForCompany(long company_id) {
        return RepresentativeCardDB.getCardsForCompany(company_id, db);
    }
    
    public void updateNewsItem(NewsItem item) {
        NewsItemDB.update(db, item);
        
        return;
    }
    
    public NewsItem getNewsItem(long id) {
        return NewsItemDB.getNewsItem(db, id);
    }
    
    public ArrayList<NewsItem> getAllNewsItems(long event_id) {
        return NewsItemDB.getNewsItemsByEvent(db, event_id);
    }
    
    public void cleanUpOrphanedNewsItems(ArrayList<Integer> items, long event_id) {
        NewsItemDB.cleanUpOrphanedNewsItems(db, items, event_id);
    }

    public void updatePanel(Panel panel) {
        PanelDB.update(db, panel);
        
        return;
    }
    
    public Panel getPanel(long id) {
        return PanelDB.getPanel(db, id);
    }

    public void addCardToPanel(long panel_id, long card_id, int weight) {
        PanelCardDB.update(db, panel_id, card_id, weight);
        
        return;
    }
    
    public ArrayList<Integer> getCardIdsForPanel(long panel_id) {
        return PanelCardDB.getCardsForPanel(panel_id, db);
    }

    public void cleanUpOrphanedPanelists(long panel_id, ArrayList<Integer> ids) {
        PanelCardDB.cleanUpOrphanedCards(db, panel_id, ids);
    }
    
    public void updateSuggestion(Suggestion suggestion) {
        SuggestionDB.update(db, suggestion);
        
        return;
    }
    
    public Suggestion getSuggestion(long id) {
        return SuggestionDB.getSuggestion(db, id);
    }

    /**
     * Removes the per-user state: every remembered and suggestion row, every card's suggestion
     * link, and every joined mark on events. Cards and events themselves stay. After it runs,
     * getPeopleLvwCursorConnected and the remembered cursors return no rows, because the
     * remembered table is empty.
     */
    public void logoutFunctions() {
        db.execSQL("DELETE FROM remembered");
        db.execSQL("DELETE FROM suggestion");
        // The 0 is passed as a bind argument, so SQLite receives it as an integer rather than as
        // text.
        db.execSQL("UPDATE card SET suggestion_id=?", new Object[] { 0 });
        // The is_joined=1 condition limits the write to events currently joined.
        db.execSQL("UPDATE event SET is_joined=0 WHERE is_joined=1");
        
        return;
    }
    
}
