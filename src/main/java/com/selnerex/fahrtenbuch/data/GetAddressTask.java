/*
 * Turns one latitude/longitude pair into an Adresse off the main thread, optionally behind a
 * progress dialog. onPreExecute shows the dialog, doInBackground asks the platform Geocoder for at
 * most one match, and onPostExecute dismisses the dialog and hands the result, or null, to the
 * delegate. The delegate must be set before the task runs, because onPostExecute calls it without
 * a null check.
 */
package com.selnerex.fahrtenbuch.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.selnerex.fahrtenbuch.R;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GetAddressTask extends AsyncTask<String, String, Adresse> {

    ProgressDialog pd;
    Context context;
    double latitude;
    double longitude;
    boolean showDialog;

    public GetAddressResult delegate = null;

    /**
     * Arguments come longitude first, then latitude; each is stored under its own name, so
     * swapping them at the call site looks up the wrong point without any error.
     */
    public GetAddressTask(Context cx, double longitude, double latitude, boolean showDialog) {
        super();
        this.context = cx;
        this.latitude = latitude;
        this.longitude = longitude;
        this.showDialog = showDialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if(showDialog) {
            pd = new ProgressDialog(context);
            pd.setTitle(context.getResources().getString(R.string.dlg_pleaseWait));
            pd.setMessage(context.getResources().getString(R.string.dlg_identifyingAddress));
            // Not cancelable, so the user cannot close it before onPostExecute does.
            pd.setCancelable(false);
            pd.show();
        }

    }

    @Override
    protected Adresse doInBackground(String... params) {
        // Identify location name
        Adresse address = null;

        if (context != null) {

            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            try {
                List<Address> lstAddresses = geocoder.getFromLocation(this.latitude, this.longitude, 1);

                // A null or empty list, like an IOException from the geocoder, leaves the result
                // null.
                if (lstAddresses != null && lstAddresses.size() > 0) {
                    Address returnedAddress = lstAddresses.get(0);
                    System.out.println(returnedAddress.toString());

                    // Get address composed of the first address line (street name + number),
                    // city/locality and postal code
                    address = new Adresse(returnedAddress.getAddressLine(0), returnedAddress.getLocality(), returnedAddress.getPostalCode());

                    // Set latitude and longitude
                    address.setLatitude(this.latitude);
                    address.setLongitude(this.longitude);

                    Log.i("Location", "Detected: " + address.getFullAddress());
                } else {
                    address = null;
                }

            } catch (IOException e) {
                e.printStackTrace();
                address = null;
            }
        }

        return address;
    }

    @Override
    protected void onPostExecute(Adresse param) {
        super.onPostExecute(param);

        // pd is only created when showDialog is true, so dismissal checks the same flag.
        if(showDialog) {
            pd.dismiss();
        }

        this.delegate.setCoordinatesFinished(param, context);
    }
}
