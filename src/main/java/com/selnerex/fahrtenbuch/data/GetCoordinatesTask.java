/*
 * Runs off the UI thread to give an Adresse coordinates, choosing one of three ways. If a similar
 * address is found and has both latitude and longitude, its data is copied into the given address.
 * Otherwise, if the address already has coordinates, a similar address is looked up by those
 * coordinates. Otherwise the platform Geocoder resolves the full address text. The optional
 * progress dialog opens in onPreExecute and closes in onPostExecute, and the result, null when
 * nothing was found, goes to delegate.
 */
package com.selnerex.fahrtenbuch.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.selnerex.fahrtenbuch.R;

import java.util.List;
import java.util.Locale;

// Diese AsyncTask findet zu einer vorhandenen Adresse ähnliche Adressen,
// in denen die Geokoordinaten aber gesetzt sind

public class GetCoordinatesTask extends AsyncTask<String, String, Adresse> {

    /**
     * Dereferenced in onPostExecute without a check, so it has to be assigned before the task
     * completes.
     */
    public GetCoordinatesResponse delegate = null;
    Adresse address;
    ProgressDialog pd;
    Context context;
    boolean showDialog;


    public GetCoordinatesTask(Context mContext, Adresse mAddress, boolean showDialog) {
        context = mContext;
        address = mAddress;
        this.showDialog = showDialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // pd exists only when showDialog is true, which is why onPostExecute tests the same flag
        // before dismissing.
        if(showDialog) {
            pd = new ProgressDialog(context);
            pd.setTitle(context.getResources().getString(R.string.dlg_pleaseWait));
            pd.setMessage(context.getResources().getString(R.string.dlg_fetchingCoordinates));
            pd.setCancelable(false);
            pd.show();
        }
    }

    @Override
    protected Adresse doInBackground(String... params) {
        Adresse aSim = null; //aSim = Similar Address
        Adresse a = null;

        // An exception here is logged and leaves aSim null, so control falls through to the other
        // two branches.
        try {
            aSim=address.findSimilarAddressByAddress(context);
        } catch (Exception e) {
            Log.e("SetCoordinatesTask", "Could not find similar addresses by comparing street, postal code and city.");
            e.printStackTrace();
        }
        // If a similar address exists and Latitude and Longitude is set
        if(aSim != null && aSim.hasLatitude() && aSim.hasLongitude()) {
            // The given address object is changed in place and returned.
            address.setDataFromAddress(aSim);
            a = address;
        } else if(address.hasLatitude() && address.hasLongitude()) {
            try {
                // The result here is whatever the coordinate lookup returns, not address itself,
                // and stays null if it throws.
                a = address.findSimilarAddressByCoordinates(context);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("SetCoordinatesTask", "Similar address could not be found be looking for similar coordinates.");
            }
        } else {
            Geocoder geoCoder = new Geocoder(context, Locale.getDefault());
            try {
                // Getting Address List from location name
                List<Address> addresses = geoCoder.getFromLocationName(address.getFullAddress(),1);
                // An empty list leaves a null, so the caller receives null.
                if(addresses.size() > 0) {
                    address.setLatitude(addresses.get(0).getLatitude());
                    address.setLongitude(addresses.get(0).getLongitude());
                    a = address;
                    Log.i("Address", "Coordinates for address: "+address.getFullAddress()+"\nLatitude: "+address.getLatitude()+" Longitude: "+address.getLongitude());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return a;
    }

    @Override
    protected void onPostExecute(Adresse result) {
        super.onPostExecute(result);
        if(showDialog) {
            pd.dismiss();
        }
        // Called on the UI thread after the dialog closes, with result passed even when null.
        delegate.setCoordinatesFinished(result, context);
    }
}
