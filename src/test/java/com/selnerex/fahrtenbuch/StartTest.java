/*
 * Starts the app from the manifest's launch intent under Robolectric and checks the first screen.
 * The launched activity must be MainActivity, and the application must hand out one cached tracker
 * per tracker name. The action bar must show "Neue Fahrt", the drawer must list two entries with
 * the first checked, and both start-point buttons must be visible.
 */
package com.selnerex.fahrtenbuch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the manifest's launcher activity as the host does. */
    static ActionBarActivity launch() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // If the manifest declares no launcher activity this returns null and the next line
        // throws; otherwise the test follows whichever activity the manifest names.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends ActionBarActivity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(ActionBarActivity.class);
        // setup() takes the activity through create, start, resume and the rest of its start-up,
        // so views and the action bar exist before the assertions read them.
        return Robolectric.buildActivity(activity, launcher).setup().get();
    }

    @Test
    public void launcherShowsToolbarDrawerAndNewDriveScreen() throws Exception {
        ActionBarActivity activity = launch();
        assertTrue(activity instanceof MainActivity);
        Fahrtenbuch app = (Fahrtenbuch) activity.getApplication();
        // Asking twice per name and comparing identity checks that each tracker is created once
        // and then reused.
        for (Fahrtenbuch.TrackerName name : Fahrtenbuch.TrackerName.values()) {
            assertSame(app.getTracker(name), app.getTracker(name));
        }
        assertNotSame(app.getTracker(Fahrtenbuch.TrackerName.GLOBAL_TRACKER), app.getTracker(Fahrtenbuch.TrackerName.ECOMMERCE_TRACKER));
        assertEquals("Neue Fahrt", activity.getSupportActionBar().getTitle().toString());

        ListView drawer = (ListView) activity.findViewById(R.id.drawerList);
        assertEquals(2, drawer.getAdapter().getCount());
        // Rows are built here with a null convertView, so their titles can be read without the
        // list having laid the rows out.
        assertEquals("Neue Fahrt", ((TextView) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Auswertung", ((TextView) drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.txtTitle)).getText().toString());
        assertTrue(drawer.isItemChecked(0));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnStartpunktEingeben).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnVonAktuellemStandort).getVisibility());
    }
}
