/*
 * Backs an auto-complete field whose suggestions are matched against each address's name. The
 * filter runs performFiltering on the full copy itemsAll, stores the typed text in filterText, and
 * publishResults replaces the adapter's contents with the matches. getView then shows the name
 * with the matched part in bold, the street and city, and the use count. convertResultToString
 * makes the name the text placed in the field when a suggestion is picked.
 */
package com.selnerex.fahrtenbuch.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.selnerex.fahrtenbuch.R;
import com.selnerex.fahrtenbuch.data.Adresse;

import java.util.ArrayList;

public class AutoCompleteAddressNameAdapter extends ArrayAdapter<Adresse> {

    /**
     * The same list handed to the super constructor, so the clear() and add() calls in
     * publishResults change exactly the list that getView reads by position.
     */
    private ArrayList<Adresse> items;
    /**
     * Copy taken at construction that filtering always searches, so narrowing the visible list
     * never loses addresses for later queries.
     */
    private ArrayList<Adresse> itemsAll;
    private int viewResourceId;
    /**
     * Written by performFiltering and read by getView to choose the span to bold, so rows drawn
     * after a filter pass highlight the latest query.
     */
    protected String filterText;


    public AutoCompleteAddressNameAdapter(Context context, int viewResourceId, ArrayList<Adresse> items) {
        super(context, viewResourceId, items);
        this.items = items;
        this.itemsAll = (ArrayList<Adresse>) items.clone();
        this.viewResourceId = viewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(viewResourceId, null);
        }

        Adresse a = items.get(position);
        if (a != null) {
            TextView lblAddressName = (TextView) v.findViewById(R.id.lblName);
            if (lblAddressName != null) {
                lblAddressName.setText(AutoCompleteAddressStreetAdapter.makeSectionOfTextBold(a.getName(), filterText));
            }

            TextView lblAddressStreet = (TextView) v.findViewById(R.id.lblAddress);
            if (lblAddressStreet != null) {
                lblAddressStreet.setText(a.toString());
            }

            TextView lblAddressCount = (TextView) v.findViewById(R.id.lblCount);
            if (lblAddressCount != null) {
                lblAddressCount.setText(String.valueOf(a.getCount()));
            }
        }
        return v;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    Filter nameFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            return ((Adresse) resultValue).getName();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = null;
            if (constraint != null) {
                filterText = constraint.toString();
                // A new list each pass, as the previous one may still be read by publishResults.
                ArrayList<Adresse> suggestions = new ArrayList<Adresse>();
                for (Adresse a : itemsAll) {
                    // Case-insensitive substring test on the name only: typing "büro" matches a
                    // name "Büro Mitte" but not an unnamed address whose street contains it.
                    if (a.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(a);
                    }
                }
                filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                // A null constraint clears the highlight and returns empty results with count 0,
                // which publishResults ignores.
                filterText = "";
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<Adresse> filteredList = (ArrayList<Adresse>) results.values;
            // When nothing matches, the list keeps its previous suggestions instead of becoming
            // empty.
            if (results != null && results.count > 0) {
                clear();
                for (Adresse c : filteredList) {
                    add(c);
                }
                notifyDataSetChanged();
            }
        }
    };
}
