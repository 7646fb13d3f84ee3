/*
 * Shows the remembered cards as a list of follow-ups, grouped under event headers, with completed
 * ones hidden until the toggle asks for them. The image loader is configured on attach, the list
 * and toggle views are found once the activity exists, and initLvw builds a new adapter over a
 * fresh database cursor on every start, toggle and long-press. RememberedAdapter wraps each
 * PeopleCursorAdapter row in a vertical layout with a header above it, and shows that header by
 * comparing the row's event_id with the previous cursor row. RememberedCursor lets the remembered
 * cursors answer for the two columns PeopleCursorAdapter reads but the queries lack.
 */
package com.pribeto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pribeto.adapters.PeopleCursorAdapter;
import com.pribeto.datatypes.Event;
import com.pribeto.datatypes.NewCard;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;
import com.pribeto.misc.LoadImageCache;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * Follow-ups: the remembered cards, open ones grouped by event, completed ones on demand.
 */
public class FeathrRemembered extends Fragment {

	/**
	 * Set on attach and again in onActivityCreated; it is the context for the adapter, the row
	 * layouts and the profile intent.
	 */
	Activity activity;
	/**
	 * The application context, used for every DatabaseHelper call and for the image loader
	 * configuration.
	 */
	Context context;

	/**
	 * Read by FeathrFragmentActivity.onActivityResult (request 1) to update the row of the card
	 * just closed; its items are NewCard.
	 */
	public static ListView lvw_remembered;
	TextView btn_show_completed;
	/**
	 * Starts false, so completed follow-ups are hidden; it lives only as long as this fragment
	 * instance.
	 */
	boolean show_completed = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		this.context = activity.getApplicationContext();

		// Universal Image Loader
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).defaultDisplayImageOptions(LoadImageCache.imageCacheOptions).build();
		// Runs on every attach and sets LoadImageCache's options as the loader default, so images
		// shown without their own options are cached in memory and on disk.
		ImageLoader.getInstance().init(config);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.feathr_fragment_remembered, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();

		// Looked up through the activity rather than the fragment's own view; initLvw in onStart
		// needs both views, and onActivityCreated runs before onStart.
		lvw_remembered = (ListView) activity.findViewById(R.id.lvw_remembered);
		btn_show_completed = (TextView) activity.findViewById(R.id.btn_show_completed);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Read again on each start, so a row changed in its profile binds as the database has it.
		initLvw();

		// FLURRY
		Map<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("page_name", "Remembered");
		FlurryAgent.logEvent("PageView", flurryParams);
		FlurryAgent.onPageView();
	}

	/**
	 * Each call flips the filter and rebuilds the list, so two calls restore the first state.
	 */
	public void show_completed_clicked() {
		show_completed = !show_completed;
		initLvw();
	}

	/**
	 * A new adapter is built on every call. The button names the action the next click takes:
	 * hide_completed while completed rows are shown, show_completed otherwise.
	 */
	public void initLvw() {
		DatabaseHelper db = DatabaseHelper.getHelper(context);
		Cursor cursor = show_completed ? db.getRememberedLvwCursor() : db.getRememberedLvwCursorWithoutCompleted();
		lvw_remembered.setAdapter(new RememberedAdapter(cursor));
		btn_show_completed.setText(show_completed ? R.string.hide_completed : R.string.show_completed);
	}

	/**
	 * PeopleCursorAdapter's rows with an event header above the first row of each event. A row
	 * opens the profile for a result (request 1), and getItem gives the row's NewCard.
	 */
	class RememberedAdapter extends PeopleCursorAdapter {

		/**
		 * The wrapped cursor gives 0 for suggestion_id and is_promoted. first_name and title bind
		 * to the row's name and title views, and flags 0 asks for neither auto-requery nor a
		 * content observer.
		 */
		RememberedAdapter(Cursor c) {
			super(activity, R.layout.lvw_people, new RememberedCursor(c), new String[] { "first_name", "title" },
					new int[] { R.id.lvw_people_name, R.id.lvw_people_title }, 0);
		}

		@Override
		public NewCard getItem(int position) {
			// Reads the card from the database by row id on every call instead of taking it from
			// the cursor.
			return DatabaseHelper.getHelper(context).getCard(getItemId(position));
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled view is always one this adapter built: child 0 is the header and child 1
			// the row, which super rebinds in place.
			LinearLayout item = (LinearLayout) convertView;
			if (item == null) {
				item = new LinearLayout(activity);
				item.setOrientation(LinearLayout.VERTICAL);
				item.addView(LayoutInflater.from(activity).inflate(R.layout.lvw_header_left, item, false));
				item.addView(super.getView(position, null, item));
			} else {
				super.getView(position, item.getChildAt(1), item);
			}

			// The header shows when the event differs from the previous row's (event 0: directory).
			Cursor c = getCursor();
			// Each call moves the cursor to its own position first, because the check below leaves
			// it on the previous row.
			c.moveToPosition(position);
			long event_id = c.getLong(c.getColumnIndex("event_id"));
			// Position 0 has no previous row, so it always gets a header. Example: event_ids 5, 5,
			// 0 give headers on rows 0 and 2 only.
			boolean first = !c.moveToPrevious() || c.getLong(c.getColumnIndex("event_id")) != event_id;
			View header = item.getChildAt(0);
			header.setVisibility(first ? View.VISIBLE : View.GONE);
			if (first) {
				// When getEvent returns null (as for event 0), the header shows the directory
				// label instead of a title.
				Event event = DatabaseHelper.getHelper(context).getEvent(event_id);
				((TextView) header.findViewById(R.id.header_text)).setText(event != null ? event.title : getString(R.string.directory));
			}

			item.findViewById(R.id.lvw_people_row).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent profile = new Intent(activity, NewProfileActivity.class);
					// The card id is passed as a string in the "link" extra.
					profile.putExtra("link", String.valueOf(getItemId(position)));
					profile.putExtra("remember_layout", true);
					// Through the activity: FeathrFragmentActivity handles request 1 itself.
					getActivity().startActivityForResult(profile, 1);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			});
			// A long-press marks the follow-up completed, or open again when it is completed.
			item.findViewById(R.id.lvw_people_row).setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					DatabaseHelper db = DatabaseHelper.getHelper(context);
					// Flips the stored flag for this card. The rebuild then drops a newly
					// completed row unless completed rows are shown, and the navigation count is
					// refreshed.
					db.updateCompleted(getItemId(position), !db.isCompleted(getItemId(position)));
					initLvw();
					FeathrFragmentActivity.activity.init_nav_remembered_number();
					return true;
				}
			});
			return item;
		}
	}

	/**
	 * The remembered cursors lack PeopleCursorAdapter's suggestion_id and is_promoted; both read
	 * as 0 here (no suggestion, not promoted).
	 */
	static class RememberedCursor extends CursorWrapper {

		RememberedCursor(Cursor c) {
			super(c);
		}

		@Override
		public int getColumnIndex(String name) {
			// Both missing columns map to getColumnCount(), one past the last real index, which
			// getInt below recognises.
			return name.equals("suggestion_id") || name.equals("is_promoted") ? getColumnCount() : super.getColumnIndex(name);
		}

		@Override
		public int getInt(int column) {
			// Only getInt handles the fake index, so the two missing columns must be read through
			// getInt; every other getter passes it to the wrapped cursor.
			return column == getColumnCount() ? 0 : super.getInt(column);
		}
	}
}
