package com.selnerex.fahrtenbuch;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import directions.DirectionsServer;

/**
 * Test side: stands in for the device's geocoding service, which Robolectric does not provide for
 * the synchronous calls. Both directions look places up in the directions stand-in's places table.
 * (Robolectric's own ShadowGeocoder keeps reverse results per instance, and the app makes a new
 * Geocoder for each lookup.)
 */
@Implements(Geocoder.class)
public class ShadowDeviceGeocoder {
    static final Map<String, double[]> PLACES = load();

    static Map<String, double[]> load() {
        try {
            return DirectionsServer.loadPlaces(DirectionsServer.PLACES);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        // The app asks with "street, postal code, city".
        String[] parts = locationName.split(", ");
        double[] place = PLACES.get(DirectionsServer.key(parts[0], parts[parts.length - 1]));
        List<Address> result = new ArrayList<Address>();
        if (place != null) {
            Address a = new Address(Locale.getDefault());
            a.setLatitude(place[0]);
            a.setLongitude(place[1]);
            result.add(a);
        }
        return result;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> result = new ArrayList<Address>();
        for (Map.Entry<String, double[]> e : PLACES.entrySet()) {
            if (DirectionsServer.distanceKm(e.getValue(), new double[]{latitude, longitude}) < 0.1) {
                String[] parts = e.getKey().split(", ");
                Address a = new Address(Locale.getDefault());
                a.setAddressLine(0, parts[0]);
                a.setLocality(parts[1]);
                result.add(a);
            }
        }
        return result;
    }
}
