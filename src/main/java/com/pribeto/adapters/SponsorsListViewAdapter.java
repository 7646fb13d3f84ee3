package com.pribeto.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.pribeto.datatypes.NewCard;

import java.util.ArrayList;

/**
 * An event's sponsors in the order given (by level): ExhibitorsCursorAdapter's rows, each
 * opening the sponsor's profile.
 */
public class SponsorsListViewAdapter extends ExhibitorsCursorAdapter {

	public SponsorsListViewAdapter(Context context, int layout, int textViewResourceId, ArrayList<NewCard> objects) {
		super(context, layout, toCursor(objects), new String[] { "first_name" }, new int[] { textViewResourceId }, 0);
	}

	/**
	 * The columns ExhibitorsCursorAdapter reads.
	 */
	static Cursor toCursor(ArrayList<NewCard> cards) {
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "first_name", "last_name", "picture_url" });
		for (NewCard card : cards)
			cursor.addRow(new Object[] { card.id, card.first_name, card.last_name, card.picture_url });
		return cursor;
	}
}
