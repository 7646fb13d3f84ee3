/*
 * Shows sponsors as exhibitor rows under level headers. The NewCard list is copied into a
 * MatrixCursor for ExhibitorsCursorAdapter and also kept as cards, so row positions and header
 * lookups index the same order. The header id is the sponsor level, so rows next to each other
 * with the same level share one header.
 */
package com.pribeto.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.pribeto.datatypes.NewCard;
import com.pribeto.handheld_20131127.R;

import java.util.ArrayList;

/**
 * An event's sponsors in the order given (by level): ExhibitorsCursorAdapter's rows, each
 * opening the sponsor's profile, under their level's label.
 */
public class SponsorsListViewAdapter extends ExhibitorsCursorAdapter implements StickyListHeadersAdapter {
	/**
	 * Has the same order as the cursor rows and is indexed by list position for the header text
	 * and id.
	 */
	ArrayList<NewCard> cards;

	public SponsorsListViewAdapter(Context context, int layout, int textViewResourceId, ArrayList<NewCard> objects) {
		super(context, layout, toCursor(objects), new String[] { "first_name" }, new int[] { textViewResourceId }, 0);
		cards = objects;
	}

	/**
	 * The columns ExhibitorsCursorAdapter reads.
	 */
	static Cursor toCursor(ArrayList<NewCard> cards) {
		// _id carries card.id, the column CursorAdapter uses for row ids. The other three columns
		// are the only fields copied over.
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "first_name", "last_name", "picture_url" });
		for (NewCard card : cards)
			cursor.addRow(new Object[] { card.id, card.first_name, card.last_name, card.picture_url });
		return cursor;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new header view is inflated on every call; convertView is not reused.
		View view = inflater.inflate(R.layout.lvw_header_left, parent, false);
		((TextView) view.findViewById(R.id.header_text)).setText(cards.get(position).sponsor_level_label);
		return view;
	}

	// Sponsors of one level share one header.
	@Override
	public long getHeaderId(int position) {
		return cards.get(position).sponsor_level;
	}
}
