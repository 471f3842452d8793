/*
 * Callback receiving a finished lookup's address, or null if none.
 */
package com.selnerex.fahrtenbuch.data;

import android.content.Context;

public interface GetCoordinatesResponse {

    public void setCoordinatesFinished(Adresse result, Context cx);
}
