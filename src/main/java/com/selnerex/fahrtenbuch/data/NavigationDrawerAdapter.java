/*
 * Supplies the rows of a navigation list from NavigationDrawerItem entries. For each position it
 * inflates layoutResourceId, fills txtTitle from the item's title string resource and, when one is
 * given, sets imgIcon from the item's image resource. The list given to the ArrayAdapter
 * superclass is also kept in data, and getView reads items from it by position.
 */
package com.selnerex.fahrtenbuch.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnerex.fahrtenbuch.R;

import java.util.ArrayList;

public class NavigationDrawerAdapter extends ArrayAdapter<NavigationDrawerItem> {
    private Context context;
    private int layoutResourceId;
    private ArrayList<NavigationDrawerItem> data;

    public NavigationDrawerAdapter(Context mContext, int layoutResourceId,
                                  ArrayList<NavigationDrawerItem> data) {
        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = mContext;
        this.data = data;
    }

    /**
     * Every call inflates a new row; convertView is never reused.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 2. Get rowView from inflater
        View rowView = inflater.inflate(layoutResourceId, parent, false);

        // 3. Get title textfield
        TextView txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
        // getTitle yields a string resource id that is resolved here, so it has to name an
        // existing string.
        txtTitle.setText(getContext().getResources().getString(data.get(position).getTitle()));

        ImageView imgIcon = (ImageView) rowView.findViewById(R.id.imgIcon);
        int imgID = data.get(position).getImg();
        // An id of zero or less means no icon, and the ImageView keeps what the layout defines.
        if (imgID > 0) {
            imgIcon.setImageResource(imgID);
        }

        return rowView;
    }
}
