package com.selnerex.fahrtenbuch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selnerex.fahrtenbuch.data.Adresse;
import com.selnerex.fahrtenbuch.data.DatabaseHandler;
import com.selnerex.fahrtenbuch.data.Drive;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import directions.DirectionsServer;

@RunWith(RobolectricTestRunner.class)
public class DriveRecordingTest {
    HttpServer server;
    ActionBarActivity activity;

    @Before
    public void setUp() throws Exception {
        server = DirectionsServer.start(0, DirectionsServer.PLACES);
        // AsyncTasks run on the calling thread; their results arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = StartTest.launch();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("directions_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/api/directions/json").commit();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    void enter(String name, String street, String plz, String city) {
        ((TextView) activity.findViewById(R.id.txtName)).setText(name);
        ((TextView) activity.findViewById(R.id.txtStraße)).setText(street);
        ((TextView) activity.findViewById(R.id.txtPlz)).setText(plz);
        ((TextView) activity.findViewById(R.id.txtOrt)).setText(city);
    }

    double serviceKm(String from, String to) throws Exception {
        double km = DirectionsServer.distanceKm(DirectionsServer.loadPlaces(DirectionsServer.PLACES).get(from),
                DirectionsServer.loadPlaces(DirectionsServer.PLACES).get(to));
        return Double.parseDouble(String.format(Locale.US, "%.1f", km));
    }

    Drive onlyDrive() throws Exception {
        ArrayList<Drive> drives = new DatabaseHandler(activity).getAllDrives();
        assertEquals(1, drives.size());
        return drives.get(0);
    }

    void assertReportRequested() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("showReport", false));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void startPointThenDestinationStoresTwoWayDriveInKm() throws Exception {
        click(R.id.btnStartpunktEingeben);
        assertTrue(screen() instanceof StartpunktController);
        enter("Büro", "Marienplatz 1", "80331", "München");
        click(R.id.btnWeiter);
        assertTrue(screen() instanceof ZielpunktController);

        enter("Kunde", "Königsallee 1", "40212", "Düsseldorf");
        ((CheckBox) activity.findViewById(R.id.cbxtwoWay)).setChecked(true);
        click(R.id.btnAbschließen);

        Drive d = onlyDrive();
        assertEquals("Büro", d.getStart().getName());
        assertEquals("Marienplatz 1, 80331, München", d.getStart().getFullAddress());
        assertEquals("Kunde", d.getDestination().getName());
        assertEquals("Königsallee 1, 40212, Düsseldorf", d.getDestination().getFullAddress());
        assertEquals(1, d.getStart().getCount());
        assertEquals(1, d.getDestination().getCount());
        assertEquals(2, d.isRoundTrip());
        assertEquals(2 * serviceKm("Marienplatz 1, München", "Königsallee 1, Düsseldorf"), d.getDistance(), 1e-9);
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        assertEquals(day.format(new Date()), day.format(d.getDate()));
        assertReportRequested();
    }
}
