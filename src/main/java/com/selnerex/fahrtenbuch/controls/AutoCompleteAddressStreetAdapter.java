/*
 * Backs an auto-complete field whose suggestions are matched against the full address: street,
 * postal code and city. Its Filter works as in the name adapter: it searches the copy itemsAll,
 * records the query in filterText and refills the adapter's list, which getView then draws. Each
 * row shows the name, the street and city with the query in bold, and the use count. It also holds
 * the static makeSectionOfTextBold helper that the name adapter uses for its own highlight.
 */
package com.selnerex.fahrtenbuch.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.selnerex.fahrtenbuch.R;
import com.selnerex.fahrtenbuch.data.Adresse;

import java.util.ArrayList;
import java.util.Locale;

public class AutoCompleteAddressStreetAdapter extends ArrayAdapter<Adresse>{

    private ArrayList<Adresse> items;
    private ArrayList<Adresse> itemsAll;
    private int viewResourceId;
    /**
     * Starts empty, so rows drawn before any filter pass get no bold span.
     */
    protected String filterText = "";


    public AutoCompleteAddressStreetAdapter(Context context, int viewResourceId, ArrayList<Adresse> items) {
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
                if (!lblAddressName.equals("")) {
                    lblAddressName.setText(a.getName());
                }

                TextView lblAddressStreet = (TextView) v.findViewById(R.id.lblAddress);
                if (lblAddressStreet != null) {
                    // Without a name, the address is shown in the name label instead
                    TextView lbl;
                    if (lblAddressName.getText().length() == 0) {
                        lbl = lblAddressName;
                        lblAddressStreet.setVisibility(View.GONE);
                    } else {
                        lbl = lblAddressStreet;
                        // Views are recycled, so the address label must be made visible again here
                        // after an unnamed row has hidden it.
                        lblAddressStreet.setVisibility(View.VISIBLE);
                    }
                    // The highlight is searched in street and city only, so a query that matched
                    // on the postal code finds no span and the text stays plain.
                    lbl.setText(makeSectionOfTextBold(a.toString(), filterText));
                }

                TextView lblAddressCount = (TextView) v.findViewById(R.id.lblCount);
                if (lblAddressCount != null) {
                    lblAddressCount.setText(String.valueOf(a.getCount()));
                }
        }
        return v;
    }

    /**
     * Returns text with its first case-insensitive occurrence of textToBold set in bold. For
     * example, text "Hauptstraße 5, Köln" with "haupt" gives index 0 to 5, so "Haupt" is bold;
     * when there is no match, the text is copied unchanged.
     */
    public static SpannableStringBuilder makeSectionOfTextBold(String text, String textToBold){
        SpannableStringBuilder builder=new SpannableStringBuilder();

        // An empty or all-whitespace query leaves the whole text plain, instead of placing a
        // zero-width span or bolding only spaces.
        if (textToBold.length() > 0 && !textToBold.trim().equals("")) {
            //for counting start/end indexes
            String testText = text.toLowerCase(Locale.US);
            String testTextToBold = textToBold.toLowerCase(Locale.US);
            // indexOf finds only the first occurrence, so a query that appears twice is bolded
            // once.
            int startingIndex = testText.indexOf(testTextToBold);
            int endingIndex = startingIndex + testTextToBold.length();

            if (startingIndex >= 0 && endingIndex >= 0) {
                //for making text bold
                builder.append(text);
                // Both strings are lowercased with the same locale, so an index found in the
                // lowercased copy is applied to the original text.
                builder.setSpan(new StyleSpan(Typeface.BOLD), startingIndex, endingIndex, 0);
            } else {
                builder = builder.append(text);

            }
        }
        else {
            builder = builder.append(text);
        }
        return builder;
    }


    @Override
    public Filter getFilter() {
        return addressFilter;
    }

    Filter addressFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            // A suggestion matched by street still puts its name into the field when picked, which
            // for an unnamed address is its initial empty name.
            return ((Adresse) resultValue).getName();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = null;
            if (constraint != null) {
                filterText = constraint.toString();
                // A new list each pass, as the previous one may still be read by publishResults.
                ArrayList<Adresse> suggestions = new ArrayList<>();
                for (Adresse a : itemsAll) {
                    // Matches anywhere in "street, postal code, city", so "50667" finds every
                    // address with that postal code, and the postal code can be matched only here,
                    // not in the name adapter.
                    if (a.getFullAddress().toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault()))) {
                        suggestions.add(a);
                    }
                }
                filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                filterText = "";
                return new FilterResults();
            }
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<Adresse> filteredList = (ArrayList<Adresse>) results.values;
            // When a query matches nothing, the previous suggestions stay visible.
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
