package com.selnerex.fahrtenbuch.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.selnerex.fahrtenbuch.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Reads and writes the ADDRESSES and DRIVES tables. Most methods open the database and close it
 * again before returning. Dates are stored as integers in the form yyyyMMdd.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DB_NAME = "db.sqlite";
    /**
     * Raising this number runs onUpgrade, which drops both tables. Every stored drive and address
     * is lost on that update.
     */
    private static final int DB_VERSION = 6;

    private static final String TBL_ADDRESS = "ADDRESSES";
    private static final String TBL_DRIVES = "DRIVES";

    /**
     * Android's CursorAdapter needs a column with exactly this name, so both tables use it as the
     * primary key.
     */
    private static final String COL_ID = "_id";
    private static final String COL_NAME = "NAME";
    private static final String COL_ADDRESS_STREET = "STREET";
    private static final String COL_ADDRESS_CITY = "CITY";
    private static final String COL_ADDRESS_PLZ = "PLZ";
    private static final String COL_LATITUDE = "LATITUDE";
    private static final String COL_LONGITUDE = "LONGITUDE";
    private static final String COL_COUNT = "COUNT";
    private static final String COL_LAST_USED = "LASTUSED";
    /**
     * Holds year*10000 + month*100 + day. For example, month 3, day 5 ends in ...0305. Numeric
     * order therefore equals date order, which the range queries rely on.
     */
    private static final String COL_DATE = "DATE";
    private static final String COL_DISTANCE = "DISTANCE";
    private static final String COL_FROM = "LOCFROM";
    private static final String COL_TO = "LOCTO";
    private static final String COL_ROUNDTRIP = "ROUNDTRIP";

    private Context context;

    /**
     * Enum to get table columns of TBL_DRIVES by name
     */
    public enum TBL_DRIVES_COLUMNS {
        ID(COL_ID),
        FROM(COL_FROM),
        TO(COL_TO),
        DATE(COL_DATE),
        DISTANCE(COL_DISTANCE),
        ROUNDTRIP(COL_ROUNDTRIP);

        private String columnName;

        // Constructor
        private TBL_DRIVES_COLUMNS (String columnName) {
            this.columnName = columnName;
        }

        @Override
        public String toString() {
            // Returns the bare column name, so the constant can be concatenated straight into SQL
            // text.
            return this.columnName;
        }
    }

    /**
     * Enum to get order expression by name, ascending or descending
     */
    public enum ORDER {
        ASC,
        DESC;
    }

    /**
     * Enum to get operator expression by name
     */
    public enum OPERATOR {
        smallerThan("<"),
        greaterThan(">"),
        equals("="),
        smallerOrEqual("<="),
        greaterOrEqual(">=");

        private String operator;

        // Constructor
        private OPERATOR(String operator) {
            this.operator = operator;
        }

        @Override
        public String toString() {
            // Returns the SQL operator symbol, so it can be concatenated between a column name and
            // a value.
            return this.operator;
        }
    }

    /**
     * The context is kept for string resources and for starting the send activity in the report
     * export.
     */
    public DatabaseHandler(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }


    /**
     * COUNT defaults to 1 and ROUNDTRIP to 0 when an insert leaves them out.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Create table ADDRESS using raw SQL
        String createTblAddress = "CREATE TABLE " + TBL_ADDRESS + " ( " +
                COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COL_NAME + " STRING, " +
                COL_ADDRESS_STREET + " STRING NOT NULL, " +
                COL_ADDRESS_CITY + " STRING NOT NULL, " +
                COL_ADDRESS_PLZ + " STRING NOT NULL, " +
                COL_LATITUDE + " REAL NOT NULL, " +
                COL_LONGITUDE + " REAL NOT NULL, " +
                COL_COUNT + " INTEGER DEFAULT 1, " +
                COL_LAST_USED + " INTEGER DEFAULT (strftime('%s','now')))";

        // Execute the query
        db.execSQL(createTblAddress);

        // Create table DRIVES using raw SQL
        String createTblDrives = "CREATE TABLE " + TBL_DRIVES + "(" +
                COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COL_FROM + " INTEGER NOT NULL, " +
                COL_TO + " INTEGER NOT NULL, " +
                COL_DATE + " INTEGER NOT NULL DEFAULT (strftime('%s','now')), " +
                COL_DISTANCE + " REAL NOT NULL, " +
                COL_ROUNDTRIP + " INTEGER DEFAULT 0)";
        // Execute the query
        db.execSQL(createTblDrives);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Tables are rebuilt, not migrated. Any version increase discards all existing rows.
        if(newVersion > oldVersion) {
            // Delete old tables due to db structure change
            System.out.println("Deleting old tables on db update...");
            db.execSQL("DROP TABLE IF EXISTS ADDRESSES");
            db.execSQL("DROP TABLE IF EXISTS DRIVES");
            this.onCreate(db);
        }
    }

    /**
     * Returns the ContentValues that is used to insert or update a record into the DB
     * @param drive Drive object that contains the values
     * @return ContentValues that contains the data for DB-insert
     */
    public ContentValues getContentValuesFromDrive(Drive drive) {

        // Start, destination and date must be non-null. The addresses' IDs are stored as
        // references into ADDRESSES, so the addresses should be inserted first.
        ContentValues values = new ContentValues();
        values.put(COL_FROM, drive.getStart().getId());
        values.put(COL_TO, drive.getDestination().getId());
        values.put(COL_DATE, getIntFromDate(drive.getDate()));
        values.put(COL_DISTANCE, drive.getDistance());
        values.put(COL_ROUNDTRIP, drive.getRoundTrip());

        return values;
    }

    /**
     * Insert a new drive to the database or return the ID, if the drive already exists in
     * the database
     * @param drive The Drive that should be inserted.
     * @return The ID of the inserted drive (either the new inserted one, or the existing one)
     */
    public int insertDrive(Drive drive) {
        // Stays -1 if the insert throws.
        int id = -1;

        // If drive already exists in db, return the id
        if(drive.getId() > -1) {
            // An ID above -1 means the drive is already stored. Nothing is written, so changed
            // fields of an existing drive are not saved here.
            return drive.getId();
        }

        // Get a ContentValues object from the Drive-object
        ContentValues values = getContentValuesFromDrive(drive);

        // Open the database
        SQLiteDatabase db = this.getWritableDatabase();

        // SQLiteDatabase.insert reports a failed insert as -1 instead of throwing. The long row ID
        // is narrowed to int.
        try {
            // Insert new row into the DB for the Drives-table
            id = (int) db.insert(TBL_DRIVES, null, values);
            Log.i("Database", "Drive inserted with id " + id + ": " + drive.toString());
        }
        // If exception while trying to insert occurs.
        // E.g. NOT NULL field is null
        catch (Exception e) {
            Log.e("ERROR", e.toString());
        }
        finally {
            db.close();
        }

        return id;
    }

    /**
     * Deletes a drive by the drive id
     * @param drive Drive-object
     */
    public void removeDrive(Drive drive) {
        // Open the database
        SQLiteDatabase db = this.getWritableDatabase();

        // Only the drive's ID is used to select the row.
        try {
            // Delete the row of the drive from the Drives-table
            db.execSQL("DELETE FROM " + TBL_DRIVES + " WHERE " + COL_ID + "=" + drive.getId());
            Log.i("Database", "Drive deleted with id " + drive.getId() + ": " + drive.toString());
        }
        // If exception while trying to delete occurs
        catch (Exception e) {
            Log.e("ERROR", e.toString());
        }
        finally {
            // Close the database
            db.close();
        }
    }


    /**
     * Creates a Drive-Object from a cursor-row
     * @param cursor Cursor Object
     * @return Drive-Object based on the query result
     */
    public Drive getDriveFromCursorRow(Cursor cursor) {

        // ROUNDTRIP is read as the int factor, 1 or 2. DATE goes back through getDateFromInt, so an
        // unparsable value gives a null date.
        Drive d = new Drive();
        d.setId(cursor.getInt(cursor.getColumnIndex(COL_ID)));
        d.setDate(getDateFromInt(cursor.getInt(cursor.getColumnIndex(COL_DATE))));
        d.setDistance(cursor.getDouble(cursor.getColumnIndex(COL_DISTANCE)));
        d.setRoundTrip(cursor.getInt(cursor.getColumnIndex(COL_ROUNDTRIP)));

        // Each address is loaded by a separate query. An ID with no matching ADDRESSES row throws
        // IllegalArgumentException out of this method.
        d.setStart(getAddressById(cursor.getInt(cursor.getColumnIndex(COL_FROM))));
        d.setDestination(getAddressById(cursor.getInt(cursor.getColumnIndex(COL_TO))));

        return d;
    }

    /**
     * Returns the drive for the passed ID
     * @param id Integer with the ID of the drive
     * @return Drive-Object
     * @throws IllegalArgumentException Thrown if nothing was found or the result could not
     *                                  be read
     */
    public Drive getDriveById(int id) throws IllegalArgumentException {

        // Open the database
        SQLiteDatabase db = this.getReadableDatabase();

        // Prepare the raw query statement
        String query = "SELECT * FROM " + TBL_DRIVES + " WHERE " + COL_ID + "=" + id;

        // Declare a cursor
        Cursor cursor = db.rawQuery(query, null);

        // If return was null, throw exception
        if(cursor == null) {
            throw new IllegalArgumentException("Drive ID not found.");
        }
        // If cursor returned rows
        else {
            try {
                // Check the result
                if(!cursor.moveToFirst()){
                    // An empty result means no drive has this ID.
                    throw new IllegalArgumentException("Drive ID not found. Could not read the result.");
                }
                // If the result could be read, fetch it
                else {
                    return getDriveFromCursorRow(cursor);
                }
            }
            finally {
                db.close();
                cursor.close();
            }
        }
    }

    /**
     * Returns a list of all drives sorted by the given column in the
     * given order.
     * @param column Specifies the column by which the result is to be sorted.
     *              This is a TBL_DRIVES_COLUMN enum.
     *               <ul>
     *               <li>ID, the id of the drive</li>
     *               <li>FROM, the address-id of the starting point</li>
     *               <li>TO, the address-id of the target point</li>
     *               <li>DATE, the date in format YYYYMMDD as integer</li>
     *               <li>DISTANCE, the distance</li>
     *               </ul>
     * @param order Specifies the order, ascending or descending.
     *              <ul>
     *              <li>ASC, ascending</li>
     *              <li>DESC descending</li>
     *              </ul>
     * @return An ArrayList of all drives.
     */
    public ArrayList<Drive> getAllDrives(TBL_DRIVES_COLUMNS column, ORDER order) {
        return getAllDrives(column, order, null, null, null);
    }

    /**
     * Returns a list of all drives sorted by the given column with the give filter columns/values
     * in the given order.
     * @param columnOrder Specifies the column by which the result is to be sorted.
     *              This is a TBL_DRIVES_COLUMN enum.
     *               <ul>
     *               <li>ID, the id of the drive</li>
     *               <li>FROM, the address-id of the starting point</li>
     *               <li>TO, the address-id of the target point</li>
     *               <li>DATE, the date in format YYYYMMDD as integer</li>
     *               <li>DISTANCE, the distance</li>
     *               </ul>
     * @param order Specifies the order, ascending or descending.
     *              <ul>
     *              <li>ASC, ascending</li>
     *              <li>DESC descending</li>
     *              </ul>
     * @param where An array of TBL_DRIVES_COLUMN, containing the columns to be filtered.
     *              <ul>
     *               <li>ID, the id of the drive</li>
     *               <li>FROM, the address-id of the starting point</li>
     *               <li>TO, the address-id of the target point</li>
     *               <li>DATE, the date in format YYYYMMDD as integer</li>
     *               <li>DISTANCE, the distance</li>
     *               </ul>
     * @param operator An array of DatabaseHandler.OPERATOR, containing the operator
     *                 for each filter identified by its index in the where-array
     * @param filter An array of strings containg the filter values for each filter
     * @return An ArrayList of all drives.
     */
    public ArrayList<Drive> getAllDrives(TBL_DRIVES_COLUMNS columnOrder, ORDER order, TBL_DRIVES_COLUMNS[] where, OPERATOR[] operator, String[] filter) {
        // Open the database
        SQLiteDatabase db = this.getReadableDatabase();

        // Prepare the query statement
        String query = "SELECT * FROM " + TBL_DRIVES;

        // If any filters have been defined, iterate over the infos to build
        // the WHERE-statement
        if(where != null) {
            for (int i = 0; i < where.length; i++) {
                // If it is the first condition, write " WHERE"
                // If it is not the first, write " AND"
                if(i == 0) {
                    // The where, operator and filter arrays are read by the same index, so they
                    // must have equal length. Values go into the SQL text unchanged, so a text
                    // value must already be a quoted SQL literal. For example, {DISTANCE},
                    // {greaterThan}, {"5"} gives " WHERE DISTANCE>5".
                    query += " WHERE " + where[i] + operator[i] + filter[i];
                }
                else {
                    query += " AND " + where[i] + operator[i] + filter[i];
                }
            }
        }

        // If a sort column is defined, include it
        if(columnOrder != null) {
            // The order must be non-null whenever a sort column is given, because it is appended
            // as text.
            query+= " ORDER BY " + columnOrder + " " + order;
        }

        System.out.println(query);

        // Execute the query statement
        Cursor cursor = db.rawQuery(query, null);

        // Check the result
        try {
            // With no rows this falls through to an empty list, so callers never get null.
            if(cursor.getCount() > 0){
                ArrayList<Drive> drives = new ArrayList<Drive>();

                // If any rows are returned, iterate through them
                // and generate new Drive objects for each row
                while (cursor.moveToNext()){
                    Drive d = getDriveFromCursorRow(cursor);
                    drives.add(d);
                }

                db.close();
                // Return the drive array
                return drives;
            }
        }
        finally {
            // Close the database
            db.close();
            cursor.close();
        }

        // If no result was found, return an empty array
        return new ArrayList<Drive>();
    }

    /**
     * Returns a list of all drives unsorted
     * @return An ArrayList of all drives.
     * @throws Exception
     */
    public ArrayList<Drive> getAllDrives() throws Exception {
        // No filter and no ORDER BY, so the row order is whatever SQLite returns.
        return this.getAllDrives(null, null);
    }

    /**
     * Returns the ContentValues that is used to insert or update a record into the DB
     * @param adresse Adresse object that contains the values
     * @return ContentValues that contains the data for DB-insert
     */
    public ContentValues getContentValuesFromAddress(Adresse adresse) {
        // lastUsed must be non-null, because getIntFromDate formats it. COUNT is always written,
        // so the table default of 1 only applies to rows inserted without it.
        ContentValues values = new ContentValues();
        values.put(COL_NAME, adresse.getName());
        values.put(COL_ADDRESS_STREET, adresse.getStreet());
        values.put(COL_ADDRESS_CITY, adresse.getLocality());
        values.put(COL_ADDRESS_PLZ, adresse.getPostalCode());
        values.put(COL_LATITUDE, adresse.getLatitude());
        values.put(COL_LONGITUDE, adresse.getLongitude());
        values.put(COL_COUNT, adresse.getCount());
        values.put(COL_LAST_USED, getIntFromDate(adresse.getLastUsed()));

        return values;
    }

    /**
     * Insert a new address to the database
     * @param adresse Address-Object that contains the new address data
     * @return The ID that was assigned to the address in the databse. On error this is -1
     */
    public int insertAddress(Adresse adresse) {
        int id = -1;

        // If the address is already in the database
        // update it
        if(adresse.getId() > -1) {
            // Existing addresses are updated, and their own ID is returned even if the update
            // changed no row.
            this.updateAddress(adresse);
            id = adresse.getId();
        }
        // If the address is new
        // insert it
        else {
            // Get a ContentValues object from the address object
            ContentValues values = getContentValuesFromAddress(adresse);

            // Open the database
            SQLiteDatabase db = this.getWritableDatabase();

            try {
                // Insert new row into the DB for the Address-table
                id = (int) db.insert(TBL_ADDRESS, null, values);
                Log.i("Database", "Address inserted with id: " + id + " for address " + adresse.getFullAddress());
            }
            // If exception while trying to insert occurs.
            // E.g. NOT NULL field is null
            catch (Exception e) {
                Log.e("ERROR", e.toString());
            }
            finally {
                // Close the databse
                db.close();
            }
        }

        return id;
    }


    /**
     * Updates an address
     * @param adresse The Address-Object that contains the updated values. ID has to be set
     * @return The number of updated rows, 0 = no update
     */
    public int updateAddress(Adresse adresse) {
        // Get a ContentValues object from the address object
        ContentValues values = getContentValuesFromAddress(adresse);

        // Open the database
        SQLiteDatabase db = this.getWritableDatabase();

        // Returns the number of rows changed, which is 0 or 1 for a single ID.
        try {
            // Update the row
            return db.update(TBL_ADDRESS, values, COL_ID + "=" + adresse.getId(), null);
        }
        // If exception while trying to update occurs.
        // E.g. NOT NULL field is null
        catch (Exception e) {
            Log.e("ERROR", e.toString());
        }
        finally {
            // Closes the database
            db.close();
        }

        // Default return-value if errors occur
        return 0;
    }

    /**
     * Increases the count of an address by one.
     * Needed if an old address is used as starting point or destination
     * on a new drive.
     * @param adresse The address whose count is increased
     * @return The new count of the address
     */
    public int increaseAddressCount(Adresse adresse) {
        // The new count comes from the object's count, not the stored one. The object itself is
        // not changed, so the caller has to apply the returned value.
        int newCount = adresse.getCount() + 1;

        // Prepare the query
        String query = "UPDATE " + TBL_ADDRESS + " SET " + COL_COUNT + "=" + newCount + " WHERE " + COL_ID + "=" + adresse.getId();

        // Open the database
        SQLiteDatabase db = this.getWritableDatabase();

        // Execute the query
        db.execSQL(query);

        return newCount;
    }

    /**
     * Converts a row of the query result to an Address object
     * @param cursorRow Cursor object
     * @return an Address object
     */
    public Adresse getAddressFromCursorRow(Cursor cursorRow) {

        // The constructor takes street, city and postal code in that order.
        Adresse a = new Adresse(cursorRow.getString(cursorRow.getColumnIndex(COL_ADDRESS_STREET)), cursorRow.getString(cursorRow.getColumnIndex(COL_ADDRESS_CITY)), cursorRow.getString(cursorRow.getColumnIndex(COL_ADDRESS_PLZ)));
        a.setId(cursorRow.getInt(cursorRow.getColumnIndex(COL_ID)));
        a.setName(cursorRow.getString(cursorRow.getColumnIndex(COL_NAME)));
        a.setLatitude(cursorRow.getDouble(cursorRow.getColumnIndex(COL_LATITUDE)));
        a.setLongitude(cursorRow.getDouble(cursorRow.getColumnIndex(COL_LONGITUDE)));
        a.setCount(cursorRow.getInt(cursorRow.getColumnIndex(COL_COUNT)));
        a.setLastUsed(getDateFromInt(cursorRow.getInt(cursorRow.getColumnIndex(COL_LAST_USED))));

        return a;
    }

    /**
     * Returns an address with the given ID
     * @param id The id of the searched address
     * @return The Address-Object
     * @throws IllegalArgumentException Thrown if nothing was found or the result could not
     *                                  be read
     */
    public Adresse getAddressById(int id) throws IllegalArgumentException {
        // Open the database
        SQLiteDatabase db = this.getReadableDatabase();

        // Prepare the query statement
        String query = "SELECT * FROM " + TBL_ADDRESS + " WHERE " + COL_ID + "=" + id;

        // Execute the query
        Cursor cursor = db.rawQuery(query, null);

        // If the cursor is null, throw an exception
        if(cursor == null) {
            throw new IllegalArgumentException("Address ID not found.");
        }
        // If the cursor is not empty, read the result
        else {
            try {

                // If the result could not be read, throw an exception
                if(!cursor.moveToFirst()) {
                    throw new IllegalArgumentException("Address ID not found. Could not read the result.");
                }
                else {
                    return getAddressFromCursorRow(cursor);
                }
            }
            finally {
                db.close();
                cursor.close();
            }
        }


    }

    /**
     * Returns a list of all stored addresses
     * @return An ArrayList of all stored addresses
     */
    public ArrayList<Adresse> getAllAddresses() throws Exception{
        // Open the database
        SQLiteDatabase db = this.getReadableDatabase();

        // Prepare the query statement
        String sql = "SELECT * FROM " + TBL_ADDRESS;

        // Execute the query
        Cursor cursor = db.rawQuery(sql, null);

        // Fetch the rows
        try {
            //If more than 0 rows were returned
            if(cursor.getCount() > 0){
                ArrayList<Adresse> adressen = new ArrayList<Adresse>();

                // If any rows are returned, iterate through them
                // and generate new Adresse objects for each row
                while (cursor.moveToNext()){
                    Adresse a = getAddressFromCursorRow(cursor);
                    adressen.add(a);
                }
                db.close();
                // Return the adresses list
                return adressen;
            }
        }
        finally {
            db.close();
            cursor.close();
        }

        // If no result was found, return an empty array
        return new ArrayList<Adresse>();
    }

    /**
     * Returns the distinct values of one ADDRESSES column. The column name is put into the SQL
     * unchanged, so it must be one of the table's columns.
     */
    public String[] getValuesByColumn(String column) {
        // Open the database
        SQLiteDatabase db = this.getReadableDatabase();

        // Prepare the query statement
        String sql = "SELECT DISTINCT " + column + " FROM " + TBL_ADDRESS;

        // Execute the query
        Cursor cursor = db.rawQuery(sql, null);

        try {
            if(cursor.getCount() > 0) {
                String[] result = new String[cursor.getCount()];
                int i = 0;
                int colIdx = cursor.getColumnIndex(column);

                // Loop through the cursor and write the rows into the result-array
                while(cursor.moveToNext()) {
                    // A NULL cell, such as an unnamed address in NAME, comes back as a null array
                    // entry.
                    result[i] = cursor.getString(colIdx);
                    i++;
                }

                db.close();

                return result;
            }
        }
        finally {
            db.close();
            cursor.close();
        }

        // Return an empty array if no results were found
        return new String[]{};
    }

    public String[] getAllCities() {
        return getValuesByColumn(COL_ADDRESS_CITY);
    }

    public String[] getAllPostalCodes() {
        return getValuesByColumn(COL_ADDRESS_PLZ);
    }

    public String[] getAllNames() {
        return getValuesByColumn(COL_NAME);
    }

    /**
     * Writes the drives of the date interval as csv file and sends it to any app, e.g. mail
     */
    public boolean sendDriveReportViaMail(int dateFrom, int dateTo) {

        // Open the database
        SQLiteDatabase db = this.getReadableDatabase();

        // Create a file in the download directory
        //Create fileString where file is exported
        String fileStringName;
        // The report is written to the Download folder of external storage.
        String fileStringPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        fileStringPath += "/Download/";
        System.out.println("Export dir: " + fileStringPath);

        //Date formats for input and output string
        SimpleDateFormat dateFormatIn = new SimpleDateFormat("yyyyMMdd",
                Locale.getDefault());
        SimpleDateFormat dateFormatOut = new SimpleDateFormat("yyyy_MM_dd",
                Locale.getDefault());

        // Create output-filename from date
        try {
            // Both dates must be yyyyMMdd integers, otherwise parsing fails and no report is made.
            // The name has the form <export_drive>_yyyy_MM_dd_<export_to>_yyyy_MM_dd.csv.
            fileStringName = context.getResources().getString(R.string.export_drive) + "_" + dateFormatOut.format(dateFormatIn.parse(String.valueOf(dateFrom))) + "_" + context.getResources().getString(R.string.export_to) +"_" + dateFormatOut.format(dateFormatIn.parse(String.valueOf(dateTo))) + ".csv";
        } catch (ParseException e) {
            Log.e("Error", "Report could not be generated.");
            e.printStackTrace();
            return false;
        }

        // Wrap the db in a try/finally clause and
        // write the report into a csv-file
        Cursor c = null;
        try {
            // Prepare the query to select the drives in the date interval
            String query = "SELECT * FROM " + TBL_DRIVES + " WHERE " + COL_DATE + " >= " + dateFrom + " AND " + COL_DATE + " <= " + dateTo;
            // Both bounds are inclusive.
            c = db.rawQuery(query, null);

            // No drives in the interval means no file and no intent, and the method returns false.
            if(c != null && c.getCount() != 0) {
                // Get the Column Names.
                String colName[] = c.getColumnNames();

                File outputFile = new File(fileStringPath, fileStringName);
                BufferedWriter bw = new BufferedWriter(
                        new OutputStreamWriter(
                                new FileOutputStream(outputFile),
                                Charset.forName("UTF-8").newEncoder()));

                // Write out the column names separated by ;.
                String line = "";
                // The header line lists the DRIVES column names in query order, separated by ";".
                for(int i=0; i< colName.length; i++) {
                    line += colName[i];
                    if (i < colName.length-1) line +=";";
                }
                bw.write(line + "\n");
                // Now write all the records.
                while (c.moveToNext()){
                    line = "";
                    for(int i=0; i< colName.length; i++) {

                        // Replace address-ids in the drive report by the fulladdress for the row
                        if(colName[i].startsWith(COL_TO) || colName[i].startsWith(COL_FROM)) {
                            // Address IDs are replaced by the full address text. A missing address
                            // throws, and the export ends with false.
                            line += getAddressById(c.getInt(i)).getFullAddress();

                        // Convert the integer dates to string dates
                        } else if(colName[i].startsWith(COL_DATE)) {
                            // The stored integer is parsed and formatted back to yyyyMMdd. A
                            // stored value that does not parse ends the export with false.
                            line += dateFormatIn.format(getDateFromInt(c.getInt(i)));
                        }
                        else {
                            line += c.getString(i);
                        }

                        // If the current element is not the last element
                        // add a separator
                        if (i < colName.length-1) {
                            line +=";";
                        }
                    }
                    bw.write(line + "\n");
                }

                // Close the file
                bw.close();

                //Create sending intent
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                String emailSubject = context.getResources().getString(R.string.export_drive) + " " + context.getResources().getString(R.string.export_from) + " " + dateFormatOut.format(dateFormatIn.parse(String.valueOf(dateFrom)))
                    + " " + context.getResources().getString(R.string.export_to) + " " +  dateFormatOut.format(dateFormatIn.parse(String.valueOf(dateTo)));
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "");
                System.out.println("Exported File:"+Uri.fromFile(new File(fileStringPath, fileStringName)).toString());
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileStringPath, fileStringName)));
                // This MIME type makes the chooser offer mail apps.
                sendIntent.setType("message/rfc822");
                context.startActivity(sendIntent);

                return true;
            }
        }
        catch(Exception ex) {
            Log.e("Error", "DB table could not be exported. " + ex.getMessage());
        }
        finally {
            if (c != null) {
                c.close();
            }
            db.close();
        }
        // Reached on an empty interval or any exception while exporting.
        return false;
    }

    /**
     * Parses a yyyyMMdd integer into a Date at midnight in the default time zone. Returns null if
     * the text cannot be parsed.
     */
    public Date getDateFromInt(int dt) {
        // Date-Format used to convert from String
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd",
                Locale.getDefault());

        Date dtConverted = null;

        try {
            dtConverted = dateFormat.parse(String.valueOf(dt));
        } catch (ParseException e) {
            dtConverted = null;
        }

        return dtConverted;
    }

    /**
     * Inverse of getDateFromInt. For example, year Y, month 3, day 5 becomes Y*10000 + 305. Time
     * of day is dropped, and a null date throws.
     */
    public int getIntFromDate(Date dt) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd",
                Locale.getDefault());

        return Integer.parseInt(dateFormat.format(dt));
    }
}
