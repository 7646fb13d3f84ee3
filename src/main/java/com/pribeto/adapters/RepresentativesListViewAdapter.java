/*
 * Turns each NewCard into a "card" Link that carries its id, picture, name and title, and leaves
 * drawing and opening the rows to LinksListViewAdapter.
 */
package com.pribeto.adapters;

import android.content.Context;

import com.pribeto.datatypes.Link;
import com.pribeto.datatypes.NewCard;

import java.util.ArrayList;

/**
 * A company's representatives or a panel's members: LinksListViewAdapter's rows, each a "card"
 * link that opens that card's profile.
 */
public class RepresentativesListViewAdapter extends LinksListViewAdapter {

	/**
	 * is_company (representatives rather than panelists) changes nothing in the rows.
	 */
	public RepresentativesListViewAdapter(Context context, int layout, int resource, ArrayList<NewCard> objects, boolean is_company) {
		// The parent starts with an empty list, and its links field is filled afterwards in the
		// order of objects.
		super(context, layout, resource, new ArrayList<Link>());
		for (NewCard card : objects)
			links.add(new Link(card.id, 0, "card", String.valueOf(card.id), card.picture_url, card.name, card.title));
	}
}
