/*
 * Holds one logbook drive: start and destination addresses, date, distance and round-trip factor,
 * with plain getters and setters. DatabaseHandler maps it to and from a DRIVES row, storing the
 * two addresses by their ids and the date as a yyyyMMdd integer.
 */
package com.selnerex.fahrtenbuch.data;

import java.util.Date;

public class Drive {

    /**
     * -1 marks a drive not yet stored; insertDrive returns any id above -1 as is instead of
     * inserting a new row.
     */
    private int id = -1;
    private Adresse start;
    private Adresse destination;
    private Date date;
    private double distance;
    /**
     * 1 for a one-way drive, 2 for a round trip (the factor applied to the distance), stored in
     * the ROUNDTRIP column.
     */
    private int roundTrip;

    public Drive() {
    }

    public Drive(int id, Adresse start, Adresse destination, Date date, double distance, int roundTrip) {
        this.id = id;
        this.start = start;
        this.destination = destination;
        this.date = date;
        this.distance = distance;
        this.roundTrip = roundTrip;
    }

    @Override
    public String toString() {
        // Both start and destination must be set, since their toString is called directly; a drive
        // built with the no-argument constructor would throw here.
        String result = "";
        result += "Start: " + this.start.toString();
        result += "Destination: " + this.destination.toString();
        result += " Distance: " + this.distance;

        return result;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Adresse getStart() {
        return start;
    }

    public void setStart(Adresse start) {
        this.start = start;
    }

    public Adresse getDestination() {
        return destination;
    }

    public void setDestination(Adresse destination) {
        this.destination = destination;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getRoundTrip() {
        return roundTrip;
    }

    public void setRoundTrip(int roundTrip) {
        this.roundTrip = roundTrip;
    }
}
