// Stand-in for the StickyListHeaders library's list view: a ListView that shows a StickyListHeadersAdapter's
// header view above the first row of each header id (the headers neither stick nor animate).
package com.emilsjolander.components.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class StickyListHeadersListView extends ListView {
	private ListAdapter adapter;

	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		super.setAdapter(adapter instanceof StickyListHeadersAdapter ? new Headers((StickyListHeadersAdapter) adapter) : adapter);
	}

	/** The adapter given, whose rows keep their positions. */
	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	/** The adapter's rows, each under its header when its header id differs from the row above. */
	private static class Headers extends BaseAdapter {
		private final StickyListHeadersAdapter adapter;

		Headers(StickyListHeadersAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout view = new LinearLayout(parent.getContext());
			view.setOrientation(LinearLayout.VERTICAL);
			if (position == 0 || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1))
				view.addView(adapter.getHeaderView(position, null, parent));
			view.addView(adapter.getView(position, null, parent));
			return view;
		}
	}
}
