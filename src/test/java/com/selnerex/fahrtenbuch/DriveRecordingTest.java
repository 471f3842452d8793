/*
 * Drives the new-drive flow end to end. It passes through the start and destination screens,
 * geocoding through ShadowDeviceGeocoder, the route distance from the local directions server, and
 * the drive stored through DatabaseHandler, after which MainActivity is expected to be started
 * with "showReport". Expected distances are recomputed with DirectionsServer.distanceKm from the
 * same coordinates, so they follow whatever that server reports. Further tests cover input errors,
 * leaving a screen while a lookup runs, starting from the current location with its provider
 * dialog, and suggestions drawn from stored addresses.
 */
package com.selnerex.fahrtenbuch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.selnerex.fahrtenbuch.data.Adresse;
import com.selnerex.fahrtenbuch.data.DatabaseHandler;
import com.selnerex.fahrtenbuch.data.Drive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import directions.DirectionsServer;

@RunWith(RobolectricTestRunner.class)
public class DriveRecordingTest extends AppTestBase {

    /**
     * Rebuilds the one-decimal kilometre value the app is expected to store: the distance is
     * formatted with "%.1f" and parsed back, so 12.345 becomes 12.3. Locale.US keeps a decimal
     * point, because a German locale would write a comma that parseDouble rejects.
     */
    double serviceKm(String from, String to) {
        double km = DirectionsServer.distanceKm(ShadowDeviceGeocoder.PLACES.get(from), ShadowDeviceGeocoder.PLACES.get(to));
        return Double.parseDouble(String.format(Locale.US, "%.1f", km));
    }

    /**
     * Fails unless exactly one drive is stored, then returns it.
     */
    Drive onlyDrive() throws Exception {
        ArrayList<Drive> drives = new DatabaseHandler(activity).getAllDrives();
        assertEquals(1, drives.size());
        return drives.get(0);
    }

    /**
     * getNextStartedActivity takes the intent off Robolectric's queue, so each started activity is
     * checked only once.
     */
    void assertReportRequested() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("showReport", false));
    }

    String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Polls up to 500 times, 10 ms apart, idling the main looper each round, which gives about
     * five seconds. Suggestion filters deliver their results through the looper, hence the wait.
     * The final assertion fails the test if the condition never held.
     */
    void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * With a German locale the distance stays in kilometres. Checking the two-way box doubles the
     * rounded one-way value, for example 12.3 km becomes 24.6, and sets the round trip to 2. Each
     * address used gets a count of 1.
     */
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
        assertEquals(2, d.getRoundTrip());
        assertEquals(2 * serviceKm("Marienplatz 1, München", "Königsallee 1, Düsseldorf"), d.getDistance(), 1e-9);
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Only the calendar day is compared, so the time stored with the drive does not matter.
        assertEquals(day.format(new Date()), day.format(d.getDate()));
        assertReportRequested();
    }

    /**
     * With a US locale the stored distance is in miles: the rounded kilometre value times
     * 0.621371192. The Done key on the city field is expected to act like the continue button, and
     * the accept menu item like the finish button.
     */
    @Test
    @Config(qualifiers = "en-rUS")
    public void doneKeyAndAcceptActionSubmitAndUsDeviceGetsMiles() throws Exception {
        click(R.id.btnStartpunktEingeben);
        enter("", "Römerberg 1", "", "Frankfurt am Main");
        text(R.id.txtOrt).onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertTrue(screen() instanceof ZielpunktController);
        enter("", "Schlossplatz 1", "", "Stuttgart");
        shadowOf(activity).clickMenuItem(R.id.action_accept);
        idle();

        Drive d = onlyDrive();
        assertEquals(1, d.getRoundTrip());
        assertEquals(serviceKm("Römerberg 1, Frankfurt am Main", "Schlossplatz 1, Stuttgart") * 0.621371192, d.getDistance(), 1e-9);
        assertReportRequested();
    }

    /**
     * The expected value here skips the one-decimal rounding: the distance is rounded to whole
     * metres and then divided by 1000, so 0.3804 km gives 380 m and then 0.38. The miles factor
     * applies under the default configuration.
     */
    @Test
    public void shortRouteGivenInMetersIsConverted() throws Exception {
        click(R.id.btnStartpunktEingeben);
        enter("", "Marienplatz 1", "", "München");
        click(R.id.btnWeiter);
        enter("", "Rindermarkt 1", "", "München");
        click(R.id.btnAbschließen);
        double meters = Math.round(1000 * DirectionsServer.distanceKm(ShadowDeviceGeocoder.PLACES.get("Marienplatz 1, München"),
                ShadowDeviceGeocoder.PLACES.get("Rindermarkt 1, München")));
        assertEquals(meters / 1000 * 0.621371192, onlyDrive().getDistance(), 1e-9);
    }

    /** Presses the button, then Back while the address lookup it starts is still running. */
    void leaveDuringLookup(int button) {
        // Queues AsyncTasks instead of running them, so the lookup started by the click is still
        // pending when Back is pressed.
        ArrayList<Runnable> lookups = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        activity.findViewById(button).performClick();
        activity.onBackPressed();
        // Idling for one second lets the back navigation and any delayed posts finish before the
        // queued lookups run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Inline running is restored first, so any task started from here on also runs at once.
        // The queued lookups then deliver to a screen that has already been left.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        lookups.forEach(Runnable::run);
        idle();
    }

    /**
     * Back during the start lookup must return to NeueFahrtController with no address stored. Back
     * during the final lookup must return to StartpunktController with no drive stored.
     */
    @Test
    public void leavingWhileAnAddressIsLookedUpNeitherCrashesNorStores() throws Exception {
        click(R.id.btnStartpunktEingeben);
        enter("", "Marienplatz 1", "", "München");
        leaveDuringLookup(R.id.btnWeiter);
        assertTrue(screen() instanceof NeueFahrtController);
        assertTrue(new DatabaseHandler(activity).getAllAddresses().isEmpty());

        click(R.id.btnStartpunktEingeben);
        enter("", "Marienplatz 1", "", "München");
        click(R.id.btnWeiter);
        enter("", "Königsallee 1", "", "Düsseldorf");
        leaveDuringLookup(R.id.btnAbschließen);
        assertTrue(screen() instanceof StartpunktController);
        assertTrue(new DatabaseHandler(activity).getAllDrives().isEmpty());
    }

    /**
     * A two-letter street, and a city that is a single letter padded with spaces, are each
     * rejected with an error on that field alone. Neither leaves the screen or stores anything. An
     * address the geocoder does not know is reported in a dialog instead.
     */
    @Test
    public void shortStreetOrCityAndUnknownAddressStopTheEntry() throws Exception {
        click(R.id.btnStartpunktEingeben);
        enter("", "Ab", "", "Köln");
        click(R.id.btnWeiter);
        assertEquals("Bitte eine Straße eingeben.", text(R.id.txtStraße).getError().toString());
        assertNull(text(R.id.txtOrt).getError());
        enter("", "Domkloster 4", "", " K ");
        click(R.id.btnWeiter);
        assertNull(text(R.id.txtStraße).getError());
        assertEquals("Bitte einen Ort eingeben.", text(R.id.txtOrt).getError().toString());
        assertTrue(screen() instanceof StartpunktController);
        assertTrue(new DatabaseHandler(activity).getAllAddresses().isEmpty());

        enter("", "Nirgendweg 7", "", "Nirgendwo");
        click(R.id.btnWeiter);
        assertEquals("Die Adresse wurde nicht gefunden.", latestDialogMessage());
        assertTrue(screen() instanceof StartpunktController);
        assertTrue(new DatabaseHandler(activity).getAllAddresses().isEmpty());
    }

    /**
     * Finishing before any location fix shows an error dialog and stores nothing. After a
     * simulated fix, the start becomes the reverse-geocoded address carrying the fix's latitude.
     */
    @Test
    public void driveFromCurrentLocationUsesTheReverseGeocodedFix() throws Exception {
        click(R.id.btnVonAktuellemStandort);
        assertTrue(screen() instanceof ZielpunktController);
        enter("", "Leopoldstraße 50", "80802", "München");
        click(R.id.btnAbschließen);
        assertEquals("Der Standort konnte nicht ermittelt werden.", latestDialogMessage());
        assertTrue(new DatabaseHandler(activity).getAllDrives().isEmpty());

        fixAtMarienplatz();
        click(R.id.btnAbschließen);

        Drive d = onlyDrive();
        // toString joins street and city with ", " without the postal code.
        assertEquals("Marienplatz 1, München", d.getStart().toString());
        assertEquals(48.1374, d.getStart().getLatitude(), 1e-9);
        assertEquals("Leopoldstraße 50, München", d.getDestination().toString());
        assertEquals(serviceKm("Marienplatz 1, München", "Leopoldstraße 50, München") * 0.621371192, d.getDistance(), 1e-9);
        assertReportRequested();
    }

    /**
     * Feeds one network-provider fix through the shadow location manager and idles, so the
     * screen's listener has received it before the caller continues.
     */
    void fixAtMarienplatz() {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.1374);
        fix.setLongitude(11.5755);
        locationManager().simulateLocation(fix);
        idle();
    }

    @Test
    public void fixNearAStoredAddressReusesItAndUnknownRouteStoresZero() throws Exception {
        // The stored address has an empty postal code and lies about 0.0006° north and 0.0005°
        // east of the fix used below. The start is expected to be this row, with its id and name,
        // instead of a new address.
        Adresse office = new Adresse("Marienplatz 8", "München", "");
        office.setName("Büro");
        office.setLatitude(48.1380);
        office.setLongitude(11.5760);
        int officeId = new DatabaseHandler(activity).insertAddress(office);

        click(R.id.btnVonAktuellemStandort);
        fixAtMarienplatz();
        enter("", "Leopoldstraße 50", "80802", "München");
        click(R.id.btnAbschließen);

        Drive d = onlyDrive();
        assertEquals(officeId, d.getStart().getId());
        assertEquals("Büro", d.getStart().getName());
        assertEquals(1, d.getStart().getCount());
        // The directions stand-in knows no route from "Marienplatz 8".
        assertEquals(0.0, d.getDistance(), 0);
    }

    /**
     * Opening the screen registers exactly one network-provider request, and Back must remove it.
     */
    @Test
    public void leavingTheCurrentLocationScreenStopsLocationUpdates() throws Exception {
        click(R.id.btnVonAktuellemStandort);
        assertEquals(1, locationManager().getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof NeueFahrtController);
        assertTrue(locationManager().getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    /**
     * Turning the provider off shows a dialog. Its positive button opens the system location
     * settings and leaves the dialog showing.
     */
    @Test
    public void disabledProviderOffersLocationSettings() throws Exception {
        click(R.id.btnVonAktuellemStandort);
        locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Bitte die Standortbestimmung in den Einstellungen aktivieren.", latestDialogMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // After the provider is switched on and off again, the dialog captured earlier is showing.
        // Its negative button closes it and returns to NeueFahrtController.
        locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        idle();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(screen() instanceof NeueFahrtController);
    }

    /**
     * Two stored addresses feed the suggestion lists. Picking one fills all four fields, and
     * finishing reuses the stored row as the start.
     */
    @Test
    public void storedAddressIsSuggestedAndReusedWithoutGeocoding() throws Exception {
        DatabaseHandler db = new DatabaseHandler(activity);
        Adresse home = new Adresse("Marienplatz 1", "München", "80331");
        home.setName("Zuhause");
        home.setLatitude(48.0);
        home.setLongitude(11.0);
        home.setCount(3);
        int homeId = db.insertAddress(home);
        Adresse shop = new Adresse("Schlossplatz 1", "Stuttgart", "70173");
        shop.setName("Werkstatt");
        shop.setLatitude(48.7784);
        shop.setLongitude(9.18);
        db.insertAddress(shop);

        click(R.id.btnStartpunktEingeben);
        // Before any typing, the city field's adapter already holds both stored addresses.
        assertEquals(2, ((AutoCompleteTextView) text(R.id.txtOrt)).getAdapter().getCount());
        final AutoCompleteTextView street = (AutoCompleteTextView) text(R.id.txtStraße);
        street.requestFocus();
        street.setText("schloss");
        // Typing "schloss" narrows the street suggestions to the one stored match, regardless of
        // letter case.
        waitFor(() -> street.getAdapter().getCount() == 1);
        assertEquals("Werkstatt", ((Adresse) street.getAdapter().getItem(0)).getName());
        CharSequence line = ((TextView) street.getAdapter().getView(0, null, null).findViewById(R.id.lblAddress)).getText();
        StyleSpan[] bold = ((Spanned) line).getSpans(0, line.length(), StyleSpan.class);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        // The matched part of the row is set in bold, in the row's own capitalisation.
        assertEquals("Schloss", line.subSequence(((Spanned) line).getSpanStart(bold[0]), ((Spanned) line).getSpanEnd(bold[0])).toString());

        final AutoCompleteTextView name = (AutoCompleteTextView) text(R.id.txtName);
        name.requestFocus();
        name.setText("zuh");
        waitFor(() -> name.getAdapter().getCount() == 1);
        // The pick from the drop-down list, as its list reports it.
        android.widget.ListView list = new android.widget.ListView(activity);
        // The ListView only serves as the parent carrying the field's adapter; position 0 is the
        // single match.
        list.setAdapter(name.getAdapter());
        name.getOnItemClickListener().onItemClick(list, null, 0, 0);
        assertEquals("Zuhause", name.getText().toString());
        assertEquals("Marienplatz 1", text(R.id.txtStraße).getText().toString());
        assertEquals("80331", text(R.id.txtPlz).getText().toString());
        assertEquals("München", text(R.id.txtOrt).getText().toString());

        click(R.id.btnWeiter);
        enter("", "Königsallee 1", "", "Düsseldorf");
        click(R.id.btnAbschließen);
        Drive d = onlyDrive();
        assertEquals(homeId, d.getStart().getId());
        // The start keeps the stored latitude 48.0, so no geocoding replaced the picked address.
        assertEquals(48.0, d.getStart().getLatitude(), 1e-9);
        // The count was stored as 3, and using the address once raises it to 4.
        assertEquals(4, d.getStart().getCount());
        // The two stored addresses plus the new destination; the start was not stored a second
        // time.
        assertEquals(3, db.getAllAddresses().size());
    }

    @Test
    public void suggestionPassesKeepTheirResultsAndRecycledRowsShowTheAddress() throws Exception {
        DatabaseHandler db = new DatabaseHandler(activity);
        Adresse home = new Adresse("Marienplatz 1", "München", "80331");
        home.setName("Zuhause");
        for (Adresse a : new Adresse[]{home, new Adresse("Schlossplatz 1", "Stuttgart", "70173")}) {
            a.setLatitude(48.0);
            a.setLongitude(11.0);
            db.insertAddress(a);
        }
        click(R.id.btnStartpunktEingeben);

        ArrayAdapter<?> streets = (ArrayAdapter<?>) ((AutoCompleteTextView) text(R.id.txtStraße)).getAdapter();
        // Finds the position of the named address, whatever order the adapter uses. Its row is
        // then built on the other row's recycled view, and the address label must still be VISIBLE
        // despite whatever that row left on the view.
        int named = ((Adresse) streets.getItem(0)).getName().isEmpty() ? 1 : 0;
        View row = streets.getView(named, streets.getView(1 - named, null, null), null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.lblAddress).getVisibility());

        // A pass's results stay as they were while the next pass runs on the filter's thread.
        Method pass = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        // performFiltering is protected in Filter, so it is reached through reflection.
        pass.setAccessible(true);
        // For each field, the first text yields one match and the second pass runs with the other
        // text.
        String[][] typed = {{"zu", "schloss"}, {"schloss", "zu"}};
        int[] fields = {R.id.txtName, R.id.txtStraße};
        for (int i = 0; i < fields.length; i++) {
            Filter filter = ((Filterable) ((AutoCompleteTextView) text(fields[i])).getAdapter()).getFilter();
            Object first = pass.invoke(filter, typed[i][0]);
            pass.invoke(filter, typed[i][1]);
            // FilterResults.values is read reflectively because invoke returns Object. The first
            // pass's list must still hold one entry after the second pass has run.
            assertEquals(1, ((List<?>) first.getClass().getField("values").get(first)).size());
        }
    }
}
