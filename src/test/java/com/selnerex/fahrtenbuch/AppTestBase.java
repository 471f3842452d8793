/*
 * Gives each Robolectric test a running app connected to a local directions HTTP server. startApp
 * starts that server on a free port, makes AsyncTasks run inline, launches the activity, and then
 * points the "directions_url" preference at the server; stopServer shuts the server down after
 * every test. Subclasses drive the UI through click, text and enter, and read the visible fragment
 * through screen.
 */
package com.selnerex.fahrtenbuch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import directions.DirectionsServer;

/** Starts the directions stand-in and the app's launcher activity for each test. */
public abstract class AppTestBase {
    HttpServer server;
    ActionBarActivity activity;

    @Before
    public void startApp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        server = DirectionsServer.start(0, DirectionsServer.PLACES);
        // AsyncTasks run on the calling thread; their results arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = StartTest.launch();
        // This runs after launch because the activity is the context used for the preferences. It
        // uses commit rather than apply, so the value is stored before the test goes on.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("directions_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/api/directions/json").commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Runs every task already posted to the paused main looper, so AsyncTask results and posted UI
     * work have landed before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Idles after the click so that whatever the click posted has run before the caller checks
     * anything.
     */
    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    TextView text(int id) {
        return (TextView) activity.findViewById(id);
    }

    /**
     * The fields are filled in the order name, street, postal code, city, which differs from the
     * Adresse constructor's street, city, postal code. Nothing is submitted.
     */
    void enter(String name, String street, String plz, String city) {
        text(R.id.txtName).setText(name);
        text(R.id.txtStraße).setText(street);
        text(R.id.txtPlz).setText(plz);
        text(R.id.txtOrt).setText(city);
    }
}
