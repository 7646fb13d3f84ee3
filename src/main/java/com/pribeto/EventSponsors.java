/*
 * Shows an event's sponsors in a list, filled again from the local database each time the fragment
 * starts. In the code shown, the event is set only by setEvent, so it must be set before onStart,
 * where initSponsors reads event.id. onStart records the scroll position before the adapter is
 * replaced, and onResume restores it.
 */
package com.pribeto;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pribeto.adapters.SponsorsListViewAdapter;
import com.pribeto.datatypes.Event;
import com.pribeto.db.DatabaseHelper;
import com.pribeto.handheld_20131127.R;
import com.pribeto.misc.LoadImageCache;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;

public class EventSponsors extends Fragment {

    Activity activity;
    Context context;
    Event event;

    /**
     * Scroll state is read in onStart and applied in onResume; savedPosition starts at 0, and
     * firstVisibleView stays null while the list has no row views.
     */
    int savedPosition = 0;
    View firstVisibleView = null;

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        activity = act;
        context = act.getApplicationContext();

        // Initialize ImageLoader with configuration.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(LoadImageCache.imageCacheOptions)
                .build();
        ImageLoader.getInstance().init(config);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.event_fragment_sponsors, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();
    }

    @Override
    public void onStart() {
        super.onStart();

        ListView lvw_sponsors = (ListView) activity.findViewById(R.id.lvw_sponsors);

        // An exception while reading the old position is printed and ignored, which keeps the
        // previous values, and the list is still filled.
        try {
            savedPosition = lvw_sponsors.getFirstVisiblePosition();
            firstVisibleView = lvw_sponsors.getChildAt(0);
        } catch(Exception e) {
            e.printStackTrace();
        }

        initSponsors();

        HashMap<String, String> flurryEventParams = new HashMap<String, String>();
        flurryEventParams.put("page_name", "EventSponsors");
        FlurryAgent.logEvent("PageView", flurryEventParams);
        FlurryAgent.onPageView();
    }

    @Override
    public void onResume() {
        super.onResume();

        ListView lvw_sponsors = (ListView) activity.findViewById(R.id.lvw_sponsors);

        // Without a saved row view the offset is 0, so the saved row sits at the top edge. For
        // example, savedPosition 3 with a row top of -20 puts row 3 twenty pixels above the edge.
        int top = (firstVisibleView == null) ? 0 : firstVisibleView.getTop();

        if (savedPosition >= 0) {
            lvw_sponsors.setSelectionFromTop(savedPosition, top);
        }
    }

    public void setEvent(Event ev) {
        event = ev;
    }

    // Fills in sponsor list
    public void initSponsors() {
        // A new adapter is built on every call from getAllSponsors for the current event; a null
        // event throws NullPointerException at event.id.
        ListView lvw_sponsors = (ListView) activity.findViewById(R.id.lvw_sponsors);
        SponsorsListViewAdapter adapter = new SponsorsListViewAdapter(
                activity,
                R.layout.lvw_sponsors,
                R.id.sponsor_name,
                DatabaseHelper.getHelper(context).getAllSponsors(event.id));
        lvw_sponsors.setAdapter(adapter);
    }

}
