/*
 * Draws each drive as a list row showing where it went from and to, its date, its rounded distance
 * and a one-way or two-way icon. When it is built with animate set, the first row it draws blinks
 * once, and the flag is then cleared.
 */
package com.selnerex.fahrtenbuch.controls;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnerex.fahrtenbuch.R;
import com.selnerex.fahrtenbuch.data.Drive;

import java.util.ArrayList;
import java.util.Locale;

public class DriveAdapter extends ArrayAdapter<Drive> {
    private final Context context;
    private final ArrayList<Drive> values;
    private boolean animate = false;


    public DriveAdapter(Context context, ArrayList<Drive> values, boolean animate) {
        super(context, R.layout.drive_item_row, values);
        this.context = context;
        this.values = values;
        this.animate = animate;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a fresh row and does not reuse convertView, so the labels and icon
        // are always set from scratch.
        View rowView = inflater.inflate(R.layout.drive_item_row, parent, false);
        TextView lblDriveInfoTo = (TextView) rowView.findViewById(R.id.lblDriveInfoTo);
        TextView lblDriveInfoFrom = (TextView) rowView.findViewById(R.id.lblDriveInfoFrom);
        TextView lblDriveInfoDate = (TextView) rowView.findViewById(R.id.lblDriveInfoDate);
        TextView lblDriveInfoDistance = (TextView) rowView.findViewById(R.id.lblDriveInfoDistance);
        ImageView imgDriveInfoDirection = (ImageView) rowView.findViewById(R.id.imgDriveInfoDirection);

        Drive d = values.get(position);
        // A place without a name falls back to "street, city" from Adresse.toString.
        if (d.getDestination().getName().length() > 0) {
            lblDriveInfoTo.setText(d.getDestination().getName());
        } else {
            lblDriveInfoTo.setText(d.getDestination().toString());
        }
        if (d.getStart().getName().length() > 0) {
            lblDriveInfoFrom.setText(d.getStart().getName());
        } else {
            lblDriveInfoFrom.setText(d.getStart().toString());
        }

        // Only the unit suffix depends on the device locale: " mi" when the country is US, " km"
        // otherwise, with the rounded distance printed either way.
        String countryCode = Locale.getDefault().getCountry();
        String unit = " km";
        if("US".equals(countryCode)) {
            unit = " mi";
        }

        lblDriveInfoDistance.setText(String.valueOf(Math.round(d.getDistance())) + unit);
        // Day and month only, e.g. 5 March is shown as "05.03.".
        lblDriveInfoDate.setText(DateFormat.format("dd.MM.", d.getDate()));
        // A round-trip value of 1 selects the one-way icon, and any other value selects the
        // two-way icon.
        if (d.getRoundTrip() == 1) {
            imgDriveInfoDirection.setImageResource(R.drawable.ic_one_way);
        } else {
            imgDriveInfoDirection.setImageResource(R.drawable.ic_two_way);
        }

        if (position == 0 && animate) {
            Animation anim = new AlphaAnimation(1.0f, //fromAlpha
                    0.0f); //toAlpha
            anim.setFillAfter(true); //Tells AA to apply the transformation after it concludes
            anim.setDuration(300);
            anim.setRepeatMode(Animation.REVERSE);
            // With reverse mode, the fade of 300 ms runs four times (out, in, out, in), so the row
            // blinks for about 1.2 s and ends fully visible.
            anim.setRepeatCount(3);
            rowView.setAnimation(anim);
            // Cleared after the first use, so row 0 blinks once instead of each time the list
            // redraws it.
            animate = false;
        }

        return rowView;
    }
}
