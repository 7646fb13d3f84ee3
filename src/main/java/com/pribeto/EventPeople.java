/*
 * Lists the people of the active event in a pull-to-refresh list and lets the user narrow it to
 * presenters, suggested people, connected people or a text search. onAttach sets up the shared
 * image loader. onActivityCreated then reads the active event, builds the first list in initLvw
 * and wires the search box in initSearch. Each filter action follows the same steps: reload the
 * event's card ids, query a cursor, close the old adapter's cursor, install a new adapter and set
 * the filter icon. The static current_filter records which query is showing, and refreshPeople
 * calls APIHandler.getEventPeople before rerunning that query off the main thread.
 */
package com.pribeto;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pribeto.adapters.PeopleCursorAdapter;
import com.pribeto.api.APIHandler;
import com.pribeto.datatypes.Event;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;
import com.pribeto.misc.BetterBoolean;
import com.pribeto.misc.LoadImageCache;
import com.pribeto.misc.Utility;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

public class EventPeople extends Fragment {

    /**
     * These keys are compared with equals against current_filter and against the "current_filter"
     * intent extra, so a caller that preselects a filter must pass one of these exact strings.
     */
    public static final String PRESENTERS = "filter_presenters";
    public static final String SUGGESTED = "filter_suggested";
    public static final String EVERYONE = "filter_everyone";
    public static final String CONNECTED = "filter_connected";
    public static final String SEARCH = "filter_search";

    /**
     * Static, so one value is shared by every instance and outlives a single fragment; initLvw
     * resets it from the intent extra, or to EVERYONE, each time it runs.
     */
    public static String current_filter;

    /**
     * Card ids for the active event; every query reloads them from the database first and passes
     * them along with the event id.
     */
    ArrayList<Integer> ids;

    Activity activity;
    Context context;
    Event event;

    LinearLayout filter;
    PeopleCursorAdapter cursorAdapter;
    ImageView btn_filter;
    /**
     * columns and to are set only in initLvw and only with an active event. Every later adapter
     * reuses them to bind first_name to the name view and title to the title view, so they must be
     * set before any filter or search method runs.
     */
    String[] columns;
    int[] to;

    public PullToRefreshListView lvw_people;

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        activity = act;
        // The ImageLoader singleton is initialised on every attach; the application context kept
        // here is what all later database helper calls use.
        context = act.getApplicationContext();

        // Initialize ImageLoader with configuration.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(LoadImageCache.imageCacheOptions)
                .build();
        ImageLoader.getInstance().init(config);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_fragment_people, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up on the activity rather than on this fragment's view, so the
        // activity's layout must already contain this fragment's inflated layout.
        activity = getActivity();
        context = activity.getApplicationContext();

        // The active event may be null; then initLvw and initSearch leave the list without an
        // adapter and the search box without listeners.
        event = Utility.getActiveEvent(context);

        lvw_people = (PullToRefreshListView) activity.findViewById(R.id.lvw_people);
        lvw_people.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // With no active event there is nothing to refresh, so the pull ends at once.
                if (event != null) refreshPeople();
                else lvw_people.onRefreshComplete();
            }
        });

        initLvw();
        initSearch();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The first visible row and the wrapper's first child's top offset are read and set
        // straight back with setSelectionFromTop; y is 0 when no child view exists.
        int currentPosition = lvw_people.getRefreshableView().getFirstVisiblePosition();
        View v = lvw_people.getChildAt(0);
        int y = (v == null) ? 0 : v.getTop();
        if (currentPosition >= 0) {
            lvw_people.getRefreshableView().setSelectionFromTop(currentPosition, y);
        }

        // Each start logs a PageView analytics event tagged with this page's name and counts one
        // page view.
        HashMap<String, String> flurryEventParams = new HashMap<String, String>();
        flurryEventParams.put("page_name", "EventPeople");
        FlurryAgent.logEvent("PageView", flurryEventParams);
        FlurryAgent.onPageView();
    }

    public void initLvw() {

        btn_filter = (ImageView) activity.findViewById(R.id.btn_filter);

        filter = (LinearLayout) activity.findViewById(R.id.filter);

        // An intent extra can preselect the filter; a missing extra means EVERYONE.
        current_filter = activity.getIntent().getStringExtra("current_filter");

        if (current_filter == null) current_filter = EVERYONE;

        if (event != null) {
            // For example, with current_filter SUGGESTED the suggested query runs and the button
            // shows the people_menu_should icon; an unknown key falls to the full list.
            DatabaseHelper db = DatabaseHelper.getHelper(context);
            ids = db.getCardIdsForEvent(event.id);

            Cursor peopleCursor;

            EditText search = (EditText) activity.findViewById(R.id.search_text);

            // SEARCH applies only while BetterBoolean finds the box text true; otherwise it falls
            // through to the full list. This branch leaves the button icon as it is.
            if (current_filter.equals(SEARCH) && new BetterBoolean(search.getText().toString()).toBoolean()) {
                peopleCursor = db.getPeopleLvwCursorWithSearch(ids, search.getText().toString(), event.id);
            } else if (current_filter.equals(PRESENTERS)) {
                peopleCursor = db.getPeopleLvwCursorPresenters(ids, event.id);
                btn_filter.setImageResource(R.drawable.people_menu_presenters);
            } else if (current_filter.equals(SUGGESTED)) {
                peopleCursor = db.getPeopleLvwCursorSuggested(ids, event.id);
                btn_filter.setImageResource(R.drawable.people_menu_should);
            } else if (current_filter.equals(CONNECTED)) {
                peopleCursor = db.getPeopleLvwCursorConnected(ids, event.id);
                btn_filter.setImageResource(R.drawable.people_menu_connected);
            } else {
                peopleCursor = db.getPeopleLvwCursor(ids, event.id);
                btn_filter.setImageResource(R.drawable.people_menu_everyone);
            }
            columns = new String[] { "first_name", "title" };
            to = new int[] { R.id.lvw_people_name, R.id.lvw_people_title };

            // The list this one replaces releases its cursor.
            if (cursorAdapter != null) cursorAdapter.getCursor().close();
            cursorAdapter = new PeopleCursorAdapter(activity,
                    R.layout.lvw_people,
                    peopleCursor,
                    columns,
                    to,
                    0);

            lvw_people.setAdapter(cursorAdapter);
        }
    }

    public void initSearch() {
        if (event != null) {
            final EditText search = (EditText) activity.findViewById(R.id.search_text);
                                    // The box is cleared before the watcher is attached, so
                                    // clearing it does not start a search query.
                                    search.setText("");
            search.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void afterTextChanged(Editable s) {

                    // With no adapter there is no old cursor to close, so the change is ignored.
                    if (cursorAdapter == null) return;

                    // Each change reruns the search query with the full box text and replaces the
                    // adapter, closing the old cursor first. Any change, including emptying the
                    // box, sets current_filter to SEARCH, and the icon is not changed here.
                    ids = DatabaseHelper.getHelper(context).getCardIdsForEvent(event.id);
                    Cursor peopleCursor = DatabaseHelper.getHelper(context).getPeopleLvwCursorWithSearch(ids, s.toString(), event.id);
                    cursorAdapter.getCursor().close();
                    cursorAdapter = new PeopleCursorAdapter(activity,
                            R.layout.lvw_people,
                            peopleCursor,
                            columns,
                            to,
                            0);

                    lvw_people.setAdapter(cursorAdapter);

                    current_filter = EventPeople.SEARCH;

                }
            });

            search.setOnKeyListener(new View.OnKeyListener(){
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event){
                    // Only the key-down of Enter is handled, and it runs no query because the
                    // watcher has already filtered the list. It hides the keyboard and panel and
                    // picks the icon: an empty box counts as EVERYONE, any other text as SEARCH.
                    // Returning true consumes Enter; other keys return false and pass on.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_ENTER:

                                Utility.hideKeyboard(activity, search);
                                if (filter.getVisibility() == View.VISIBLE) {
                                    filter.setVisibility(View.GONE);
                                }
                                if (search.getText().toString().equals("")) {
                                    current_filter = EventPeople.EVERYONE;
                                    btn_filter.setImageResource(R.drawable.people_menu_everyone);
                                } else {
                                    current_filter = EventPeople.SEARCH;
                                    btn_filter.setImageResource(R.drawable.people_menu_search);
                                }

                                return true;
                            default:
                                break;
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * onActivityCreated overwrites event with Utility.getActiveEvent, so a value set before that
     * call does not last.
     */
    public void setEvent(Event ev) {
        event = ev;
    }

// On-Clicks
    /////////////////////////////////////////////////////////////////////////////////////////////
    public void filter_clicked() {
        // Toggles the filter panel. Closing it also hides the keyboard and shows the search icon
        // when a search is active; other filters keep their icon.
        if (filter.getVisibility() == View.GONE) {
            filter.setVisibility(View.VISIBLE);
        }
        else {
            filter.setVisibility(View.GONE);

            EditText search = (EditText) activity.findViewById(R.id.search_text);
            Utility.hideKeyboard(activity, search);

            if (current_filter.equals(SEARCH))
                btn_filter.setImageResource(R.drawable.people_menu_search);
            // else leave current
        }
    }

    public void filter_everyone() {
        // This and the filter methods below read event.id and the old adapter's cursor. They need
        // an active event and a list already built by initLvw, or they throw NullPointerException.
        ids = DatabaseHelper.getHelper(context).getCardIdsForEvent(event.id);
        Cursor peopleCursor = DatabaseHelper.getHelper(context).getPeopleLvwCursor(ids, event.id);

        cursorAdapter.getCursor().close();
        cursorAdapter = new PeopleCursorAdapter(activity,
                R.layout.lvw_people,
                peopleCursor,
                columns,
                to,
                0);
        lvw_people.setAdapter(cursorAdapter);
        filter.setVisibility(View.GONE);
        current_filter = EVERYONE;
        btn_filter.setImageResource(R.drawable.people_menu_everyone);
    }

    public void filter_presenters() {
        // Same steps as filter_everyone, using the presenters query and icon.
        ids = DatabaseHelper.getHelper(context).getCardIdsForEvent(event.id);
        Cursor peopleCursor = DatabaseHelper.getHelper(context).getPeopleLvwCursorPresenters(ids, event.id);

        cursorAdapter.getCursor().close();
        cursorAdapter = new PeopleCursorAdapter(activity,
                R.layout.lvw_people,
                peopleCursor,
                columns,
                to,
                0);
        lvw_people.setAdapter(cursorAdapter);
        filter.setVisibility(View.GONE);
        current_filter = PRESENTERS;
        btn_filter.setImageResource(R.drawable.people_menu_presenters);
    }

    public void filter_suggested() {
        // Same steps, using the suggested query and the people_menu_should icon.
        ids = DatabaseHelper.getHelper(context).getCardIdsForEvent(event.id);
        Cursor peopleCursor = DatabaseHelper.getHelper(context).getPeopleLvwCursorSuggested(ids, event.id);

        cursorAdapter.getCursor().close();
        cursorAdapter = new PeopleCursorAdapter(activity,
                R.layout.lvw_people,
                peopleCursor,
                columns,
                to,
                0);
        lvw_people.setAdapter(cursorAdapter);
        filter.setVisibility(View.GONE);
        current_filter = SUGGESTED;
        btn_filter.setImageResource(R.drawable.people_menu_should);
    }

    public void filter_connected() {
        // Same steps, using the connected query and icon.
        ids = DatabaseHelper.getHelper(context).getCardIdsForEvent(event.id);
        Cursor peopleCursor = DatabaseHelper.getHelper(context).getPeopleLvwCursorConnected(ids, event.id);

        cursorAdapter.getCursor().close();
        cursorAdapter = new PeopleCursorAdapter(activity,
                R.layout.lvw_people,
                peopleCursor,
                columns,
                to,
                0);
        lvw_people.setAdapter(cursorAdapter);
        filter.setVisibility(View.GONE);
        current_filter = CONNECTED;
        btn_filter.setImageResource(R.drawable.people_menu_connected);
    }

    public void filter_search() {
        ids = DatabaseHelper.getHelper(context).getCardIdsForEvent(event.id);
        EditText search = (EditText) activity.findViewById(R.id.search_text);
        // The query runs with whatever the box holds. With an empty box, current_filter becomes
        // EVERYONE below, even though the list shown is the search query run on empty text.
        Cursor peopleCursor = DatabaseHelper.getHelper(context).getPeopleLvwCursorWithSearch(ids, search.getText().toString(), event.id);

        cursorAdapter.getCursor().close();
        cursorAdapter = new PeopleCursorAdapter(activity,
                R.layout.lvw_people,
                peopleCursor,
                columns,
                to,
                0);
        lvw_people.setAdapter(cursorAdapter);
        filter.setVisibility(View.GONE);
        Utility.hideKeyboard(activity, search);

        if (search.getText().toString().equals("")) {
            current_filter = EVERYONE;
            btn_filter.setImageResource(R.drawable.people_menu_everyone);
        } else {
            current_filter = SEARCH;
            btn_filter.setImageResource(R.drawable.people_menu_search);
        }
    }

    public void x_clicked() {
        EditText search = (EditText) activity.findViewById(R.id.search_text);
        // setText("") fires the watcher first, which loads a search for empty text and sets
        // current_filter to SEARCH. The lines below then replace that list with the full one, and
        // current_filter stays SEARCH.
        search.setText("");

        ids = DatabaseHelper.getHelper(context).getCardIdsForEvent(event.id);
        Cursor peopleCursor = DatabaseHelper.getHelper(context).getPeopleLvwCursor(ids, event.id);

        cursorAdapter.getCursor().close();
        cursorAdapter = new PeopleCursorAdapter(activity,
                R.layout.lvw_people,
                peopleCursor,
                columns,
                to,
                0);
        lvw_people.setAdapter(cursorAdapter);
    }

    /**
     * The network fetch and the query run off the main thread; the adapter and icon are set in
     * onPostExecute. As in initLvw, SEARCH with an empty box loads the full list.
     */
    public void refreshPeople() {
        new AsyncTask<Void, Void, Cursor>() {
            String search_text;

            @Override
            protected void onPreExecute() {
                // The text is read here on the main thread because doInBackground must not touch
                // views.
                search_text = ((EditText) activity.findViewById(R.id.search_text)).getText().toString();
            }

            @Override
            protected Cursor doInBackground(Void... voids) {

                // Runs before the ids and cursor are read, so anything it writes to the database
                // is included in the query; its return value is not used.
                APIHandler.getEventPeople(context, event.id);

                ids = DatabaseHelper.getHelper(context).getCardIdsForEvent(event.id);
                Cursor peopleCursor;
                // current_filter is read when the background query runs, so a filter chosen while
                // the fetch is in progress decides which query is made.
                if (current_filter.equals(SEARCH) && new BetterBoolean(search_text).toBoolean()) {
                    peopleCursor = DatabaseHelper.getHelper(context).getPeopleLvwCursorWithSearch(ids, search_text, event.id);
                } else if (current_filter.equals(PRESENTERS)) {
                    peopleCursor = DatabaseHelper.getHelper(context).getPeopleLvwCursorPresenters(ids, event.id);
                } else if (current_filter.equals(SUGGESTED)) {
                    peopleCursor = DatabaseHelper.getHelper(context).getPeopleLvwCursorSuggested(ids, event.id);
                } else if (current_filter.equals(CONNECTED)) {
                    peopleCursor = DatabaseHelper.getHelper(context).getPeopleLvwCursorConnected(ids, event.id);
                } else {
                    peopleCursor = DatabaseHelper.getHelper(context).getPeopleLvwCursor(ids, event.id);
                }

                return peopleCursor;
            }

            // current_filter is read again here, so the icon follows its value when the refresh
            // completes. This adapter replaces cursorAdapter, whose cursor is released.
            @Override
            protected void onPostExecute(Cursor cursor) {
                // The old cursor is closed only after the new adapter exists, and
                // onRefreshComplete then ends the pull indicator.
                PeopleCursorAdapter adapter = new PeopleCursorAdapter(activity,
                        R.layout.lvw_people,
                        cursor,
                        columns,
                        to,
                        0);
                cursorAdapter.getCursor().close();
                cursorAdapter = adapter;
                lvw_people.getRefreshableView().setAdapter(adapter);
                lvw_people.onRefreshComplete();

                if (current_filter.equals(SEARCH) && new BetterBoolean(search_text).toBoolean()) {
                    btn_filter.setImageResource(R.drawable.people_menu_search);
                } else if (current_filter.equals(PRESENTERS)) {
                    btn_filter.setImageResource(R.drawable.people_menu_presenters);
                } else if (current_filter.equals(SUGGESTED)) {
                    btn_filter.setImageResource(R.drawable.people_menu_should);
                } else if (current_filter.equals(CONNECTED)) {
                    btn_filter.setImageResource(R.drawable.people_menu_connected);
                } else {
                    btn_filter.setImageResource(R.drawable.people_menu_everyone);
                }
            }
        }.execute();
    }

}
