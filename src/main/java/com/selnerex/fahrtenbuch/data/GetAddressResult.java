/*
 * Keeps the address handed to the geocoding callback so a caller can read it later through
 * getAddress.
 */
package com.selnerex.fahrtenbuch.data;

import android.content.Context;

public class GetAddressResult implements GetCoordinatesResponse{
    Adresse address;

    @Override
    public void setCoordinatesFinished(Adresse result, Context cx) {
        this.address = result;
    }

    public Adresse getAddress() {
        return address;
    }
}
