/*
 * Checks DatabaseHandler directly, with the Robolectric application as context and no UI. setUp
 * stores two addresses with fixed coordinates: the office has a name and the client has an empty
 * one. The drive helper stores drives between them on a date given as a yyyyMMdd int. The tests
 * cover read-back by id and the exception for unknown ids, the sorting and operator filters of
 * getAllDrives, inserting rows that are already stored, usage counts, and the distinct-value
 * lists.
 */
package com.selnerex.fahrtenbuch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.selnerex.fahrtenbuch.data.Adresse;
import com.selnerex.fahrtenbuch.data.DatabaseHandler;
import com.selnerex.fahrtenbuch.data.DatabaseHandler.OPERATOR;
import com.selnerex.fahrtenbuch.data.DatabaseHandler.ORDER;
import com.selnerex.fahrtenbuch.data.DatabaseHandler.TBL_DRIVES_COLUMNS;
import com.selnerex.fahrtenbuch.data.Drive;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {
    DatabaseHandler db;
    Adresse office;
    Adresse client;

    /**
     * Stores the address and copies the returned row id onto it, so later drives and updates refer
     * to the stored row.
     */
    Adresse address(String name, String street, String city, String plz) {
        Adresse a = new Adresse(street, city, plz);
        a.setName(name);
        a.setLatitude(48.1);
        a.setLongitude(11.5);
        a.setId(db.insertAddress(a));
        return a;
    }

    Drive drive(int date, double distance) {
        // The id starts as -1 and is replaced by insertDrive's result. The last argument is the
        // round-trip factor, 1 for a one-way drive.
        Drive d = new Drive(-1, office, client, db.getDateFromInt(date), distance, 1);
        d.setId(db.insertDrive(d));
        return d;
    }

    /**
     * Reduces the list to ids in list order, so assertArrayEquals checks the order as well as the
     * content.
     */
    int[] ids(ArrayList<Drive> drives) {
        return drives.stream().mapToInt(Drive::getId).toArray();
    }

    @Before
    public void setUp() {
        db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        office = address("Büro", "Marienplatz 1", "München", "80331");
        client = address("", "Königsallee 1", "Düsseldorf", "40212");
    }

    @Test
    public void addressesAndDrivesReadBackByIdAndUnknownIdsThrow() {
        Adresse a = db.getAddressById(office.getId());
        assertEquals("Büro", a.getName());
        // getFullAddress joins street, postal code and city with ", ".
        assertEquals("Marienplatz 1, 80331, München", a.getFullAddress());
        assertEquals(48.1, a.getLatitude(), 1e-9);
        assertEquals(11.5, a.getLongitude(), 1e-9);

        Drive d = drive(20240305, 12.5);
        Drive read = db.getDriveById(d.getId());
        // The date comes back as the same yyyyMMdd int it was stored from.
        assertEquals(20240305, db.getIntFromDate(read.getDate()));
        assertEquals(12.5, read.getDistance(), 1e-9);
        assertEquals(office.getId(), read.getStart().getId());
        assertEquals(client.getId(), read.getDestination().getId());

        // Each lookup must throw IllegalArgumentException. The AssertionError thrown inside the
        // try is not caught by that handler, so a lookup that returns normally fails the test.
        for (Runnable unknown : Arrays.<Runnable>asList(() -> db.getAddressById(999), () -> db.getDriveById(999))) {
            try {
                unknown.run();
                throw new AssertionError("no exception");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void drivesListedSortedAndFilteredByOperators() {
        Drive march = drive(20240305, 30);
        Drive april = drive(20240401, 10);
        Drive may = drive(20240531, 20);

        // Ascending by distance, the values 30, 10 and 20 give April, May, March. Descending by id
        // reverses the insertion order.
        assertArrayEquals(new int[]{april.getId(), may.getId(), march.getId()}, ids(db.getAllDrives(TBL_DRIVES_COLUMNS.DISTANCE, ORDER.ASC)));
        assertArrayEquals(new int[]{may.getId(), april.getId(), march.getId()}, ids(db.getAllDrives(TBL_DRIVES_COLUMNS.ID, ORDER.DESC)));
        // The date column appears twice so that the two conditions, matched to operators and
        // values by index, bound it from both sides. The expected results show that both
        // conditions must hold.
        TBL_DRIVES_COLUMNS[] date = {TBL_DRIVES_COLUMNS.DATE, TBL_DRIVES_COLUMNS.DATE};
        // Inclusive bounds keep both end days: the 20240305 and 20240401 drives match and 20240531
        // does not.
        assertArrayEquals(new int[]{march.getId(), april.getId()}, ids(db.getAllDrives(TBL_DRIVES_COLUMNS.DATE, ORDER.ASC,
                date, new OPERATOR[]{OPERATOR.greaterOrEqual, OPERATOR.smallerOrEqual}, new String[]{"20240305", "20240401"})));
        // Strict bounds drop both end days, leaving only the April drive.
        assertArrayEquals(new int[]{april.getId()}, ids(db.getAllDrives(TBL_DRIVES_COLUMNS.ID, ORDER.ASC,
                date, new OPERATOR[]{OPERATOR.greaterThan, OPERATOR.smallerThan}, new String[]{"20240305", "20240531"})));
        // The filter value is passed as a string even for the numeric distance column; "20"
        // matches the drive stored with 20.
        assertArrayEquals(new int[]{may.getId()}, ids(db.getAllDrives(TBL_DRIVES_COLUMNS.ID, ORDER.ASC,
                new TBL_DRIVES_COLUMNS[]{TBL_DRIVES_COLUMNS.DISTANCE}, new OPERATOR[]{OPERATOR.equals}, new String[]{"20"})));

        db.removeDrive(april);
        assertArrayEquals(new int[]{march.getId(), may.getId()}, ids(db.getAllDrives(TBL_DRIVES_COLUMNS.ID, ORDER.ASC)));
    }

    @Test
    public void storedDriveIsNotInsertedAgainAndStoredAddressIsUpdated() throws Exception {
        Drive d = drive(20240305, 30);
        // A drive that already has an id gets the same id back and no second row, so the count
        // stays 1.
        assertEquals(d.getId(), db.insertDrive(d));
        assertEquals(1, db.getAllDrives().size());

        office.setName("Zentrale");
        // For a stored address, insertAddress returns its existing id and changes that row in
        // place: there are still two rows, and the row now carries the new name.
        assertEquals(office.getId(), db.insertAddress(office));
        assertEquals(2, db.getAllAddresses().size());
        assertEquals("Zentrale", db.getAddressById(office.getId()).getName());
    }

    @Test
    public void countsRaised() {
        // increaseCount only changes the object; the new count of 1 reaches the table through
        // updateAddress. increaseAddressCount then raises the stored count to 2 and returns it.
        db.updateAddress(office.increaseCount());
        assertEquals(1, db.getAddressById(office.getId()).getCount());
        assertEquals(2, db.increaseAddressCount(office));
        assertEquals(2, db.getAddressById(office.getId()).getCount());
    }

    @Test
    public void distinctCitiesPostalCodesAndNames() {
        // A third address with the same city and postal code checks that cities and postal codes
        // come back without duplicates, while names include the empty one.
        address("Lager", "Marienplatz 8", "München", "80331");
        assertArrayEquals(new String[]{"Düsseldorf", "München"}, sorted(db.getAllCities()));
        assertArrayEquals(new String[]{"40212", "80331"}, sorted(db.getAllPostalCodes()));
        assertArrayEquals(new String[]{"", "Büro", "Lager"}, sorted(db.getAllNames()));
    }

    /**
     * The handler's order is not asserted, so arrays are sorted in place first; "" sorts before
     * every other string.
     */
    String[] sorted(String[] values) {
        Arrays.sort(values);
        return values;
    }
}
