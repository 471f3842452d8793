package com.selnerex.fahrtenbuch.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Adresse extends Address implements Comparable<Adresse> {
    /**
     * Stays -1 until setId or setDataFromAddress assigns a stored id.
     */
    private int id = -1;
    private int count = 0;
    private String name = "";
    private Date lastUsed;
    private boolean isGoogleSuggestion = false;

    ProgressDialog pd;

    public boolean isGoogleSuggestion() {
        return isGoogleSuggestion;
    }

    public void setGoogleSuggestion(boolean isGoogleSuggestion) {
        this.isGoogleSuggestion = isGoogleSuggestion;
    }

    /**
     * Trims street and city and turns a null postal code into "", so getFullAddress never prints
     * "null" for it, and sets lastUsed to the moment of construction.
     */
    public Adresse(String street, String city, String postalCode) {
        super(Locale.getDefault());
        //AddressLine(0) ==<Straße Hausnummer>
        setAddressLine(0, street.trim());
        setLocality(city.trim());

        if (postalCode != null)
            setPostalCode(postalCode);
        else
            setPostalCode("");

        lastUsed = new Date();
    }

    /**
     * A linear scan over every stored address using equals, which returns the first match or null
     * when none is found.
     */
    public Adresse findSimilarAddressByAddress(Context context) throws Exception {

        DatabaseHandler dbHelper = new DatabaseHandler(context);
        ArrayList<Adresse> adresses = dbHelper.getAllAddresses();

        for (Adresse a : adresses) {
            if (this.equals(a)) {
                Log.i("Address", "A similar address has been found for: " + this.toString() +"\n Similar address: " + a.toString());
                return a;
            }
        }
        return null;
    }

    /**
     * Returns the first stored address closer than 0.5 km, or this address itself when none is,
     * unlike findSimilarAddressByAddress, which returns null.
     */
    public Adresse findSimilarAddressByCoordinates(Context context) throws Exception {

        DatabaseHandler dbHelper = new DatabaseHandler(context);
        ArrayList<Adresse> adresses = dbHelper.getAllAddresses();

        for (Adresse a : adresses) {
            if (Adresse.getDistanceFromLatLonInKm(a, this) < 0.5) {
                Log.i("Address", "A similar address has been found for: " + this.toString() +"\n Similar address: " + a.toString());
                return a;
            }
        }
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof Adresse) {
            Adresse a2 = (Adresse) o;
            // Postal code, name and coordinates are ignored, so "Hauptstraße 5 " in Köln equals
            // "Hauptstraße 5" in Köln with a different postal code.
            return (getAddressLine(0).trim().equals(a2.getAddressLine(0).trim())) && (getLocality().trim().equals(a2.getLocality().trim()));
        }
        else
            return false;
    }

    @Override
    public String toString() {
        return this.getAddressLine(0) + ", " + this.getLocality();
    }

    public String getFullAddress() {
        return this.getAddressLine(0) + ", " + this.getPostalCode() + ", " + this.getLocality();
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name.trim();
    }

    public String getStreet()
    {
        return this.getAddressLine(0);
    }

    public void setStreet(String street) {
        this.setAddressLine(0, street.trim());
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Adresse increaseCount() {
        this.count += 1;
        return this;
    }

    public Date getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(Date lastUsed) {
        this.lastUsed = lastUsed;
    }

    /**
     * Takes the identity, count and position of a matching stored address while keeping this
     * address's own street, city and name.
     */
    public void setDataFromAddress(Adresse aSim) {
        this.id = aSim.getId();
        this.count = aSim.getCount();
        this.setLongitude(aSim.getLongitude());
        this.setLatitude(aSim.getLatitude());
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6371 km. For example, two points 0.01°
     * of latitude apart give c ≈ 0.0001745 rad, so d ≈ 1.11 km, well over the 0.5 km threshold
     * used above.
     */
    public static double getDistanceFromLatLonInKm(Adresse a1, Adresse a2) {
        double lat1 = a1.getLatitude();
        double lon1 = a1.getLongitude();
        double lat2 = a2.getLatitude();
        double lon2 = a2.getLongitude();
        int R = 6371; // Radius of the earth in km
        double dLat = deg2rad(lat2 - lat1);
        double dLon = deg2rad(lon2 - lon1);
        double a =
                Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                        Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) *
                                Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = R * c; // Distance in km
        Log.i("Distance (Coord.)",d + " from " + a1.toString() + " to " + a2.toString());
        return d;
    }

    private static double deg2rad(double deg) {
        return deg * (Math.PI / 180);
    }

    @Override
    public int compareTo(Adresse another) {
        // Sorts in descending count order: with this count 3 and another 7 the result is 4, so
        // this address comes after the more used one.
        return another.getCount() - this.getCount();
    }
}
