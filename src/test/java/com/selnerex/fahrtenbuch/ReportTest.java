/*
 * Checks the report screen over drives stored directly through DatabaseHandler between two fixed
 * addresses. Spinner positions select time spans, and the list shows drives newest id first. Rows
 * show names, date, rounded distance and a one-way or two-way icon. A left swipe reveals a delete
 * item confirmed by a dialog, and export writes a semicolon-separated CSV into Download and starts
 * a send intent. Drive dates are midnight in the system zone, so the screen and the tests agree on
 * the day.
 */
package com.selnerex.fahrtenbuch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.selnerex.fahrtenbuch.data.Adresse;
import com.selnerex.fahrtenbuch.data.DatabaseHandler;
import com.selnerex.fahrtenbuch.data.Drive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportTest extends AppTestBase {
    DatabaseHandler db;
    Adresse office;
    Adresse client;

    @Before
    public void storeAddresses() {
        db = new DatabaseHandler(activity);
        office = new Adresse("Marienplatz 1", "München", "80331");
        office.setName("Büro");
        office.setLatitude(48.1374);
        office.setLongitude(11.5755);
        office.setId(db.insertAddress(office));
        client = new Adresse("Königsallee 1", "Düsseldorf", "40212");
        client.setLatitude(51.2254);
        client.setLongitude(6.7763);
        client.setId(db.insertAddress(client));
    }

    Drive store(LocalDate day, double distance, int roundTrip) {
        Drive d = new Drive(-1, office, client, Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant()), distance, roundTrip);
        d.setId(db.insertDrive(d));
        return d;
    }

    /**
     * Clicks drawer position 1 directly, without opening the drawer, to reach the report.
     */
    void openReport() {
        ListView drawer = (ListView) activity.findViewById(R.id.drawerList);
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        idle();
        assertTrue(screen() instanceof ReportController);
    }

    SwipeMenuListView list() {
        return (SwipeMenuListView) activity.findViewById(R.id.lstDrives);
    }

    void selectSpan(int position) {
        ((Spinner) activity.findViewById(R.id.cbZeitraum)).setSelection(position);
        idle();
    }

    int[] listedIds() {
        int[] ids = new int[list().getAdapter().getCount()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Drive) list().getAdapter().getItem(i)).getId();
        }
        return ids;
    }

    @Test
    public void eachSpanListsExactlyItsDrivesNewestIdFirst() {
        LocalDate today = LocalDate.now();
        LocalDate first = today.withDayOfMonth(1);
        // One span per spinner position, in order: this month to today, last month, the month
        // before it, 90 days before this month's first day to today, the current half year, the
        // current year, and last year.
        LocalDate[][] spans = {
                {first, today},
                {first.minusMonths(1), first.minusDays(1)},
                {first.minusMonths(2), first.minusMonths(1).minusDays(1)},
                {first.minusDays(90), today},
                {first.withMonth(today.getMonthValue() > 6 ? 7 : 1), today},
                {first.withMonth(1), today},
                {first.withMonth(1).minusYears(1), first.withMonth(1).minusDays(1)},
        };
        List<Drive> drives = new ArrayList<Drive>();
        for (LocalDate[] span : spans) {
            // Each span gets drives the day before, on both bounds, and the day after, so both the
            // inclusive bounds and the neighbouring days are checked. Spans overlap, so one drive
            // can belong to several.
            drives.add(store(span[0].minusDays(1), 1, 1));
            drives.add(store(span[0], 1, 1));
            drives.add(store(span[1], 1, 1));
            drives.add(store(span[1].plusDays(1), 1, 1));
        }
        openReport();
        for (int p = 0; p < spans.length; p++) {
            selectSpan(p);
            List<Integer> expected = new ArrayList<Integer>();
            for (Drive d : drives) {
                LocalDate day = d.getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                if (!day.isBefore(spans[p][0]) && !day.isAfter(spans[p][1])) {
                    // Inserting at index 0 reverses storing order, which gives the newest-id-first
                    // order because ids grow with each insert.
                    expected.add(0, d.getId());
                }
            }
            assertArrayEquals("span " + p, expected.stream().mapToInt(Integer::intValue).toArray(), listedIds());
        }
    }

    String rowText(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    int rowIcon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.imgDriveInfoDirection)).getDrawable()).getCreatedFromResId();
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void rowShowsNamesDateRoundedKmAndDirectionIcon() {
        // The row shows the stored 12.6 rounded to 13, not doubled by the round-trip factor 2.
        // That factor only selects the two-way icon.
        store(LocalDate.now(), 12.6, 2);
        openReport();
        View row = list().getAdapter().getView(0, null, list());
        assertEquals("Büro", rowText(row, R.id.lblDriveInfoFrom));
        assertEquals("Königsallee 1, Düsseldorf", rowText(row, R.id.lblDriveInfoTo));
        // The date shows day and month with dots and no year.
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.")), rowText(row, R.id.lblDriveInfoDate));
        assertEquals("13 km", rowText(row, R.id.lblDriveInfoDistance));
        assertEquals(R.drawable.ic_two_way, rowIcon(row));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void usDeviceShowsMilesAndOneWayIcon() {
        // The US row shows the stored 7.4 rounded to 7 with the "mi" unit, with no conversion
        // applied.
        store(LocalDate.now(), 7.4, 1);
        openReport();
        View row = list().getAdapter().getView(0, null, list());
        assertEquals("7 mi", rowText(row, R.id.lblDriveInfoDistance));
        assertEquals(R.drawable.ic_one_way, rowIcon(row));
    }

    @Test
    public void spanWithoutDrivesShowsTheEmptyView() {
        store(LocalDate.now(), 5, 1);
        openReport();
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        // Position 6 is last year, and a drive stored today never falls in it.
        selectSpan(6);
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void reportAfterANewDriveToastsOnceAndBlinksTheNewRow() {
        store(LocalDate.now(), 5, 1);
        Intent intent = new Intent(activity, MainActivity.class).putExtra("showReport", true);
        // A new MainActivity started with "showReport" set opens straight on the report. Assigning
        // it to activity makes every helper use the new instance.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        assertTrue(screen() instanceof ReportController);
        assertEquals("Eintrag hinzugefügt", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        // The first row's first child carries an animation, the blink marking the new drive.
        assertNotNull(((ViewGroup) list().getChildAt(0)).getChildAt(0).getAnimation());
        // Changing the span reloads the list but must not show the toast again.
        selectSpan(5);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /**
     * Swipes 200 px left, from x 300 to x 100, at the row's vertical middle within 100 ms.
     */
    void swipeLeft(int position) {
        View row = list().getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        list().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, y, 0));
        list().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, y, 0));
        idle();
    }

    /**
     * Child 1 of the row is the swipe menu. Its first item is returned only while the menu is
     * visible, and null otherwise.
     */
    View deleteItem(int position) {
        ViewGroup menu = (ViewGroup) ((ViewGroup) list().getChildAt(position)).getChildAt(1);
        return menu.getVisibility() == View.VISIBLE ? menu.getChildAt(0) : null;
    }

    @Test
    public void swipeShowsDeleteAndYesRemovesTheDriveWhileNoKeepsIt() throws Exception {
        Drive older = store(LocalDate.now(), 5, 1);
        Drive newer = store(LocalDate.now(), 8, 1);
        openReport();
        assertNull(deleteItem(0));

        // Row 1 holds the older drive, since newer ids are listed first.
        swipeLeft(1);
        assertNull(deleteItem(0));
        deleteItem(1).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Diesen Eintrag löschen?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertArrayEquals(new int[]{newer.getId(), older.getId()}, listedIds());

        swipeLeft(1);
        deleteItem(1).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertArrayEquals(new int[]{newer.getId()}, listedIds());
        assertEquals(1, db.getAllDrives().size());
        assertEquals("Eintrag gelöscht", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportWritesTheSpansDrivesAsCsvAndOffersThemByMail() throws Exception {
        // The CSV is expected under Download in external storage, so that directory is created
        // before export.
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        LocalDate today = LocalDate.now();
        store(today, 12.5, 2);
        openReport();
        click(R.id.btnExport);

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        // Span 0 runs from the first of the month to today. Both dates appear in yyyy_MM_dd form
        // in the subject and in the file name.
        String from = today.withDayOfMonth(1).format(DateTimeFormatter.ofPattern("yyyy_MM_dd"));
        String to = today.format(DateTimeFormatter.ofPattern("yyyy_MM_dd"));
        assertEquals("Fahrten vom " + from + " bis " + to, send.getStringExtra(Intent.EXTRA_SUBJECT));
        File csv = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Download/Fahrten_" + from + "_bis_" + to + ".csv"), csv);
        // A header, then one row per drive. The id is 1 in the fresh database, addresses are in
        // full form, the date is yyyyMMdd, the distance uses a dot, and the round trip comes last.
        assertEquals(List.of("_id;LOCFROM;LOCTO;DATE;DISTANCE;ROUNDTRIP",
                        "1;Marienplatz 1, 80331, München;Königsallee 1, 40212, Düsseldorf;" + today.format(DateTimeFormatter.BASIC_ISO_DATE) + ";12.5;2"),
                Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8));

        shadowOf(activity).clickMenuItem(R.id.action_mail);
        idle();
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());

        // With no drives in the span, export starts no intent and shows a toast instead.
        selectSpan(6);
        click(R.id.btnExport);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Keine Einträge gefunden", ShadowToast.getTextOfLatestToast());
    }
}
