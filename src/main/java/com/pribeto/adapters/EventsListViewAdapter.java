/*
 * Binds Event objects to rows of a sticky-header list and ties each row's taps to network and
 * database work. getView fills in the title, location, formatted date and picture, then attaches
 * one of two sets of listeners, chosen by add_events. In one mode a tap opens the event in the
 * side menu and a long press offers to leave it. In the other a tap joins the event through
 * add_card_to_event, which can loop back through a key prompt on a 407 reply. getHeaderId sorts
 * each row into upcoming (1) or past (2), and getHeaderView labels that group; the tasks share the
 * active event id held by APIHandler, and the casts require context to be a
 * FeathrFragmentActivity.
 */
package com.pribeto.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.pribeto.AddEvents;
import com.pribeto.FeathrFragmentActivity;
import com.pribeto.FeathrMyEvents;
import com.pribeto.Login;
import com.pribeto.api.APIHandler;
import com.pribeto.api.EventAPI;
import com.pribeto.datatypes.Event;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;
import com.pribeto.misc.BetterBoolean;
import com.pribeto.misc.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.PushService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Adapter to fill in the events ListView
 *
 */
public class EventsListViewAdapter extends ArrayAdapter<Event> implements StickyListHeadersAdapter {
    /**
     * Used for resources, preferences, dialogs and starting activities; several paths cast it to
     * FeathrFragmentActivity, Activity or AddEvents.
     */
    Context context;
    /**
     * The same list handed to ArrayAdapter, so changes made to it are what the adapter shows.
     */
    ArrayList<Event> events;
    /**
     * Row layout resource inflated for every item.
     */
    int layout;
    /**
     * Selects the mode: true means a tap joins the event and headers hide their text; false means
     * rows open or leave events already joined.
     */
    boolean add_events;

    public EventsListViewAdapter(Context context, int layout, int resource, ArrayList<Event> objects, boolean add_events) {
        super(context, layout, resource, objects);
        this.context = context;
        this.layout = layout;
        this.events = objects;
        this.add_events = add_events;
    }

    /**
     * Replaces the contents in place rather than swapping the reference, so events and the
     * ArrayAdapter's list stay one object; passing events itself would leave it empty, since clear
     * runs before addAll.
     */
    public void updateEvents(ArrayList<Event> event_list) {
        events.clear();
        events.addAll(event_list);
        notifyDataSetChanged();
    }


    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = new ViewHolder();
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not used, so no state from an
        // earlier item carries over; this is why the joined highlight below needs no reset branch.
        View row = inflater.inflate(layout, parent, false);

        holder.row = (RelativeLayout) row.findViewById(R.id.lvw_event_row);

        holder.title = (TextView) row.findViewById(R.id.event_title);
        holder.title.setText(events.get(position).title);
        holder.date = (TextView) row.findViewById(R.id.event_date);
        holder.location = (TextView) row.findViewById(R.id.event_location);

        holder.date_button = (RelativeLayout) row.findViewById(R.id.lvw_events_date);
        holder.location_button = (RelativeLayout) row.findViewById(R.id.lvw_events_location);

        // The location line appears only when address passes the BetterBoolean check, but its text
        // comes from city plus state, or plus country when state fails; for example city Austin
        // and state TX give "Austin, TX", and a failing address clears the line.
        if (new BetterBoolean(events.get(position).address).toBoolean()) {
            String address = events.get(position).city;
            if (new BetterBoolean(events.get(position).state).toBoolean()) {
                address = address.concat(", " + events.get(position).state);
            } else if (new BetterBoolean(events.get(position).country).toBoolean()) {
                address = address.concat(", " + events.get(position).country);
            }
            holder.location.setText(address);
        } else {
            holder.location.setText("");
        }

        // time_start is parsed as yyyy-MM-dd HH:mm:ss and shown in the shorter MMM d, yyyy
        // pattern; if it does not parse, the raw string is shown instead.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            Date convertedDate = formatter.parse(events.get(position).time_start);
            DateFormat format = new SimpleDateFormat("MMM d, yyyy", Locale.US);
            holder.date.setText(format.format(convertedDate));
        } catch (ParseException e) {
            e.printStackTrace();
            holder.date.setText(events.get(position).time_start);
        }

        holder.image = (ImageView) row.findViewById(R.id.event_background);
        // Without a usable picture_url the ImageLoader call is made with null and the blank event
        // drawable is set afterwards, so that drawable is what the row shows.
        if (new BetterBoolean(events.get(position).picture_url).toBoolean()) {
            ImageLoader.getInstance().displayImage(events.get(position).picture_url, holder.image, Utility.getImageLoaderOptions());
        } else {
            ImageLoader.getInstance().displayImage(null, holder.image, Utility.getImageLoaderOptions());
            holder.image.setImageResource(R.drawable.eventlist_blank);
        }

        if (!add_events) {

            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Switching to a different event clears the stored agenda_date and
                    // modified_since preferences, then picks a path from how many card ids the
                    // local database holds for the new event.
                    long active_event_id = APIHandler.getActiveEvent();
                    if (active_event_id != events.get(position).id) {
                        APIHandler.setActiveEvent(events.get(position).id);
                        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.shared_prefs), Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.remove("agenda_date");
                        editor.remove("modified_since");
                        editor.commit();

                        // With fewer than two local card ids the event is fetched behind a
                        // progress dialog and the side menu is built only afterwards; otherwise
                        // the menu is built and shown at once and the event is refreshed in the
                        // background.
                        if (DatabaseHelper.getHelper(context).getCardIdsForEvent(events.get(position).id).size() < 2) {
                            // From API 11 on, execute() runs tasks one after another, so the
                            // thread pool executor is used to let this fetch run alongside other
                            // tasks.
                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
                                new get_event_info_with_dialog().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }else{
                                new get_event_info_with_dialog().execute();
                            }
                        } else {
                            ((FeathrFragmentActivity) context).init_side_menu();
                            show_side_nav();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                new get_event_info().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                new get_event_info().execute();
                            }
                        }
                    } else {
                        // Tapping the event that is already active skips the preference reset and
                        // just reopens the side menu while refreshing the event.
                        APIHandler.setActiveEvent(events.get(position).id);
                        show_side_nav();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new get_event_info().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new get_event_info().execute();
                        }
                    }
                }
            });

            // A long press offers to leave the event; returning true consumes the press so the
            // normal click does not also fire.
            holder.row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final Dialog dialog = new Dialog(context);
                    dialog.setContentView(R.layout.dialog_twitter_login);
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    dialog.setTitle("Leave " + events.get(position).title + "?");

                    TextView text = (TextView) dialog.findViewById(R.id.dialog_text);
                    text.setText("You will be removed from the list of attendees.");

                    Button btn_yes = (Button) dialog.findViewById(R.id.dialog_yes);
                    btn_yes.setText("Leave Event");
                    btn_yes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {


                            // Leaving removes the card on the server and in the local database and
                            // unsubscribes from the push channel named "event" plus the id; if
                            // this was the active event, the active id becomes 0 and the event
                            // section of the side menu is hidden, then the list is reloaded.
                            APIHandler.removeMyCardFromEvent(events.get(position).id);
                            DatabaseHelper.getHelper(context).removeMyCardFromEvent(events.get(position).id);
                            PushService.unsubscribe(context, "event" + events.get(position).id);
                            if (APIHandler.getActiveEvent() == events.get(position).id) {
                                APIHandler.setActiveEvent(0);
                                ((FeathrFragmentActivity) context).side_nav_event_contents.setVisibility(View.GONE);
                            }
                            FeathrMyEvents.updateEventList(context);
                            dialog.dismiss();
                        }
                    });

                    Button btn_no = (Button) dialog.findViewById(R.id.dialog_no);
                    btn_no.setText("Cancel");
                    btn_no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    return true;
                }
            });

        } else {


            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In join mode a tap starts add_card_to_event with an empty key; rows already
                    // marked is_joined == 1 only show a toast.
                    if (events.get(position).is_joined != 1) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            new add_card_to_event(position, "").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new add_card_to_event(position, "").execute();
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.joined_already), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Joined events get the selected background; since each row is freshly inflated, the
            // other rows keep the layout default.
            if (events.get(position).is_joined == 1) {
                holder.row.setBackgroundResource(R.drawable.white_blue_selected);
            }

        }

        // Opens a calendar edit screen prefilled with the title, address and times; if a time
        // fails to parse the intent is still sent, with beginTime alone when only time_end fails,
        // or with neither time when time_start fails.
        holder.date_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent calIntent = new Intent(Intent.ACTION_EDIT);
                calIntent.setType("vnd.android.cursor.item/event");

                calIntent.putExtra("title", events.get(position).title);
                calIntent.putExtra("eventLocation", events.get(position).address);


                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

                try {
                    long time_start = formatter.parse(events.get(position).time_start).getTime();
                    calIntent.putExtra("beginTime", time_start);
                    long time_end = formatter.parse(events.get(position).time_end).getTime();
                    calIntent.putExtra("endTime", time_end);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                context.startActivity(calIntent);
            }
        });

        holder.location_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // geo:0,0?q= makes the maps app search for the address text instead of going to
                // coordinates; the text is encoded so that characters such as # & ? stay part of it.
                String geoLocation = String.format("geo:0,0?q=%s", Uri.encode(events.get(position).address));
                Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse(geoLocation));
                // The new-task flag lets the start succeed even when context is not an Activity.
                navigation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(navigation);
            }
        });

        return row;
    }



    /**
     * Groups the views of one row while getView binds it.
     */
    static class ViewHolder {
        protected RelativeLayout row;

        protected TextView title;
        protected TextView date;
        protected ImageView image;

        protected TextView location;


        protected RelativeLayout date_button;
        protected RelativeLayout location_button;
    }


    //Pull event info upon selection of event
    @SuppressLint("NewApi")
    private class get_event_info extends AsyncTask<Void, Void, Void> {
        /**
         * Refreshes the active event in the background, passing true as the third argument, with
         * no UI before or after.
         */
        @Override
        protected Void doInBackground(Void... params) {

            APIHandler.getEventById(context, APIHandler.getActiveEvent(), true);
            return null;
        }
    }

    /**
     * Fetches the active event while a progress dialog covers the screen, then loads attendees and
     * opens the side menu; used when the local database holds little for the event.
     */
    private class get_event_info_with_dialog extends AsyncTask<Void, Void, Void> {
        ProgressDialog dialog;

        public get_event_info_with_dialog() {
            // The dialog is created in the constructor, which runs on the UI thread inside the
            // click that starts the task.
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Loading event info... please wait\nThis could take a minute");
            dialog.show();
            Log.d("pre", "dialog");
        }

        @Override
        protected Void doInBackground(Void... params) {

            // APIHandler is initialised with the activity before the fetch; this cast requires
            // context to be an Activity.
            APIHandler.init((Activity) context);
            APIHandler.getEventById(context, APIHandler.getActiveEvent(), false);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Attendees load in a separate task started after the event fetch, so the side menu
            // opens without waiting for them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new load_attendees().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new load_attendees().execute();
            }
            ((FeathrFragmentActivity) context).init_side_menu();
            show_side_nav();

            dialog.dismiss();
            Log.d("post", "dialog");
        }
    }

    private class load_attendees extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            EventAPI.getEventPeople(context, APIHandler.getActiveEvent());
            return null;
        }
    }

    /**
     * Shows the event section of the side menu and opens the menu; requires context to be a
     * FeathrFragmentActivity.
     */
    public void show_side_nav() {
        ((FeathrFragmentActivity) context).side_nav_event_contents.setVisibility(View.VISIBLE);
        ((FeathrFragmentActivity) context).menu.showMenu();
    }


    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.lvw_header_left, parent, false);

        TextView header_text = (TextView) view.findViewById(R.id.header_text);
        // In join mode the header label is hidden, so only the bare header layout is shown.
        if (add_events) {
            header_text.setVisibility(View.GONE);
        } else {
            header_text.setVisibility(View.VISIBLE);
        }
        // Group 1 is labelled upcoming; every other id, including the 2 returned on a parse
        // failure, is labelled past.
        if (getHeaderId(position) == 1) {
            header_text.setText(context.getString(R.string.UPCOMING));
        } else {
            header_text.setText(context.getString(R.string.PAST));
        }
        return view;
    }

    @Override
    public long getHeaderId(int position) {
        try{
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String time = new BetterBoolean(events.get(position).time_end).toBoolean()?
                    events.get(position).time_end: events.get(position).time_start;

            Date event_date = formatter.parse(time);
            if(event_date.getTime()> System.currentTimeMillis()){
                return 1;
            }else{
                return 2;
            }
        }catch (ParseException e){
            e.printStackTrace();
            return 2;
        }
    }


    //Joins the event; a 407 response asks the user for the event key and retries
    private class add_card_to_event extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Spinner shown while joining; it is also handed to APIHandler.addMyCardToEvent.
         */
        ProgressDialog pd;
        /**
         * Index into events taken when the task is made; the event is read from the list again in
         * doInBackground and on a retry.
         */
        int position;
        /**
         * Event key sent with the join: empty on the first try, and the user's entry on a retry.
         */
        String key;

        public add_card_to_event(int position, String key) {
            this.pd = new ProgressDialog(context);
            this.position = position;
            this.key = key;
        }

        @Override
        protected void onPreExecute() {

            // Failures while showing the spinner are only logged, so the join still runs.
            try {
                pd.setMessage("Joining event... Please wait.");
                pd.setCancelable(true);
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        protected JSONObject doInBackground(Void... v) {
            // The push subscription for the event's channel is made only when the reply has
            // status_code 200; a null reply or missing field is caught and logged, and the reply
            // is returned as it is.
            JSONObject obj = APIHandler.addMyCardToEvent(pd, context, events.get(position).id, key);
            try {
                if (obj.getInt("status_code") == 200) {
                    PushService.subscribe(context, "event" + events.get(position).id, Login.class);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return obj;
        }


        @Override
        protected void onPostExecute(JSONObject result) {
            try {
                // Status 407 opens a key dialog showing the server's prompt, and submitting starts
                // a new task with the same position and the typed key, repeating until the reply
                // is not 407 or the user cancels. Status 200 from an AddEvents screen tells that
                // screen the join succeeded.
                if (result.getInt("status_code") == 407) {
                    final Dialog dialog_key = new Dialog(context);
                    dialog_key.setContentView(R.layout.dialog_enter_key);
                    dialog_key.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    dialog_key.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // The keyboard is forced visible so the key can be typed straight away.
                    dialog_key.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    TextView key_text = (TextView) dialog_key.findViewById(R.id.dialog_key_text);
                    key_text.setText(result.getString("prompt"));
                    final EditText key_edit = (EditText) dialog_key.findViewById(R.id.dialog_key_edit);
                    Button btn_yes = (Button) dialog_key.findViewById(R.id.dialog_key_submit);
                    btn_yes.setOnClickListener(new View.OnClickListener() {
                        @SuppressLint("NewApi")
                        @Override
                        public void onClick(View v) {
                            String key = key_edit.getText().toString();
                            // The is_joined check runs again at submit time against the current
                            // list entry.
                            if (events.get(position).is_joined != 1) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    new add_card_to_event(position, key).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    new add_card_to_event(position, key).execute();
                                }
                            } else {
                                Toast.makeText(context, context.getString(R.string.joined_already), Toast.LENGTH_SHORT).show();
                            }

                            dialog_key.dismiss();
                        }
                    });
                    Button btn_no = (Button) dialog_key.findViewById(R.id.dialog_key_cancel);
                    btn_no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog_key.dismiss();
                        }
                    });
                    dialog_key.show();
                } else if (result.getInt("status_code") == 200 && context instanceof AddEvents) {
                    ((AddEvents) context).joined_event();
                }
            } catch (Exception e) {
                // Any failure, including a null result or a missing status_code or prompt, is only
                // logged and no dialog appears.
                e.printStackTrace();
            }
        }
    }


}
