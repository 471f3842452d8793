/*
 * Report screen listing saved drives between two dates picked through a timespan spinner. Each
 * selection computes dateStart and dateEnd as yyyyMMdd integers and calls refreshDriveList, which
 * loads matching drives from DatabaseHandler into a swipeable list whose one swipe action deletes
 * a drive after a Yes/No dialog. The export button and the mail menu item both ask the database to
 * mail a report for the same range. initFragment, called before the view is built, sets driveNew;
 * a non-null value shows a toast and animates one list load.
 */
package com.selnerex.fahrtenbuch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.selnerex.fahrtenbuch.controls.DriveAdapter;
import com.selnerex.fahrtenbuch.data.DatabaseHandler;
import com.selnerex.fahrtenbuch.data.Drive;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ReportController extends Fragment implements View.OnClickListener{
    /**
     * Non-null only until the first refreshDriveList after the view is built; that refresh turns
     * it into the animate flag and clears it.
     */
    Drive driveNew;
    SwipeMenuListView lstDrives;
    /**
     * Assigned on every refreshDriveList call and read by export and the delete dialog, so export
     * needs at least one refresh to have run.
     */
    DatabaseHandler db;
    /**
     * Inclusive DATE bounds as year*10000 + month*100 + day, so integer order equals calendar
     * order; for example month 3 day 5 adds 305 to the year part.
     */
    int dateStart;
    int dateEnd;
    Spinner cbTimespan;

    public void initFragment(Drive driveNew){
        this.driveNew = driveNew;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report, container, false);

        //activate option menu
        setHasOptionsMenu(true);

        Button btnExport = (Button)view.findViewById(R.id.btnExport);
        btnExport.setOnClickListener(this);

        lstDrives = (SwipeMenuListView)view.findViewById(R.id.lstDrives);

        // driveNew set through initFragment marks a newly saved drive, so the entry-added toast is
        // shown.
        if(driveNew != null){
            Toast.makeText(getActivity(), getResources().getString(R.string.toast_entryAdded),Toast.LENGTH_SHORT).show();
        }

        //Create combobox
        cbTimespan = (Spinner)view.findViewById(R.id.cbZeitraum);

        //Fill combobox with values
        String arrTimespans[] = getResources().getStringArray(R.array.arr_zeitraum);
        ArrayAdapter<String> cbTimespanAdapter =
                new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_list_item_1,arrTimespans);
        cbTimespan.setAdapter(cbTimespanAdapter);

        //Create date handler
        cbTimespan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Both ends start at today and only the start moves to day 1, so the default range
                // is the current month up to today; the cases below shift one or both ends.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                Calendar calStart = Calendar.getInstance();
                Calendar calEnd = Calendar.getInstance();
                calStart.set(Calendar.DAY_OF_MONTH, 1);
                switch (position){
                    //this month
                    case 0: break;
                    //last Month
                    case 1:
                        // Both ends move back one month, then the end jumps to that month's last
                        // day; if today's day does not exist there, add clamps it first, and the
                        // set overrides it anyway.
                        calStart.add(Calendar.MONTH, -1);
                        calEnd.add(Calendar.MONTH, -1);
                        calEnd.set(Calendar.DAY_OF_MONTH, calEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
                        break;
                    //Two last months
                    case 2:
                        //startDate: Set day of month to 1 and add -2 months
                        calStart.add(Calendar.MONTH, -2);
                        // Same steps as the previous case but two months back, so the range is
                        // that single month from day 1 to its last day.
                        calEnd.add(Calendar.MONTH, -2);
                        //endDate: Set day of month to max-day
                        calEnd.set(Calendar.DAY_OF_MONTH, calEnd.getActualMaximum(Calendar.DAY_OF_MONTH));
                        break;
                    //quarter (last three months)
                    case 3:
                        // Counts 90 days back from day 1 of the current month, not from today; the
                        // end stays today.
                        calStart.add(Calendar.DATE, -90);
                        break;
                    //Half year - Current half year
                    case 4:
                        //check which half year is current half of month and calculate the half date
                        if(calStart.get(Calendar.MONTH) > Calendar.JUNE){
                            // MONTH is zero-based and JUNE is 5, so July through December start on
                            // July 1 and earlier months on January 1; in this case and the next
                            // one, the end stays today.
                            calStart.set(Calendar.MONTH, Calendar.JULY);
                        } else {
                            calStart.set(Calendar.MONTH, Calendar.JANUARY);
                        }
                        break;
                    //Year - Current year
                    case 5:
                        //Set month to beginning of year
                        calStart.set(Calendar.MONTH, Calendar.JANUARY);
                        break;
                    //last year
                    case 6:
                        //Set month to beginning of year
                        calStart.set(Calendar.MONTH, Calendar.JANUARY);
                        //...and set year minus 1
                        calStart.add(Calendar.YEAR, -1);

                        //last year: set month to end of year and set year minus 1
                        calEnd.set(Calendar.MONTH, Calendar.DECEMBER);
                        // The start becomes January 1 and the end December's last day, both moved
                        // one year back, covering the whole previous year.
                        calEnd.add(Calendar.YEAR, -1);
                        //last year: set day to end
                        calEnd.set(Calendar.DAY_OF_MONTH, calEnd.getActualMaximum(Calendar.DAY_OF_MONTH));

                        break;
                    default:break;
                }
                // Kept as ints; refreshDriveList turns them back into strings for the filter
                // criteria.
                dateStart = Integer.parseInt(sdf.format(calStart.getTime()));
                dateEnd = Integer.parseInt(sdf.format(calEnd.getTime()));
                Log.i("DateFilter", "Start Date: " + dateStart + "; End Date: " + dateEnd);

                refreshDriveList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        // Selects the current-month entry; the listener registered above computes the range and
        // loads the list.
        cbTimespan.setSelection(0);

        View empty = view.findViewById(R.id.empty);
        // The list shows this view whenever its adapter has no rows, such as when no drive falls
        // in the chosen range.
        lstDrives.setEmptyView(empty);

        return view;
    }

    public void refreshDriveList() {
        try {
            //Create Database connection
            db = new DatabaseHandler(getActivity());
            boolean animate = false;
            // The animate flag is used once: clearing driveNew stops later refreshes, from spinner
            // changes or deletes, from animating again.
            if (driveNew != null) {
                animate = true;
                driveNew = null;
            }

            //Create filter arrays
            DatabaseHandler.TBL_DRIVES_COLUMNS[] columnFilter = {DatabaseHandler.TBL_DRIVES_COLUMNS.DATE, DatabaseHandler.TBL_DRIVES_COLUMNS.DATE};
            DatabaseHandler.OPERATOR[] operatorFilter = {DatabaseHandler.OPERATOR.greaterOrEqual, DatabaseHandler.OPERATOR.smallerOrEqual};
            String[] criteriaFilter = {String.valueOf(dateStart), String.valueOf(dateEnd)};

            //Create adapter
            final DriveAdapter da = new DriveAdapter(getActivity(),
                    db.getAllDrives(DatabaseHandler.TBL_DRIVES_COLUMNS.ID, DatabaseHandler.ORDER.DESC, columnFilter, operatorFilter, criteriaFilter), animate);
            Log.i("DriveAdapter", String.valueOf(da.getCount()));

            lstDrives.setAdapter(da);

            // One menu item per row, so the click listener below sees index 0 for delete; the
            // width is 60dp converted to pixels for the current screen density.
            SwipeMenuCreator creator = new SwipeMenuCreator() {

                @Override
                public void create(SwipeMenu menu) {
                    // create "delete" item
                    SwipeMenuItem deleteItem = new SwipeMenuItem(
                            getActivity());
                    // set item background
                    deleteItem.setBackground(new ColorDrawable(Color.rgb(249,
                            63, 37)));
                    // set item width
                    deleteItem.setWidth(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics())));
                    // set a icon
                    deleteItem.setIcon(R.drawable.ic_action_delete);
                    // add to menu
                    menu.addMenuItem(deleteItem);
                }
            };

            // set creator
            lstDrives.setMenuCreator(creator);

            // listener for item click event
            lstDrives.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                    System.out.println("Position: " + position + "; index: " + index);
                    System.out.println("Addresse l\u00f6schen: " + da.getItem(position).toString());

                    // Index 0, the delete item, asks for confirmation, and one listener serves
                    // both dialog buttons; only Yes changes data.
                    switch (index) {
                        case 0:
                            //delete after confirmation
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which){
                                        case DialogInterface.BUTTON_POSITIVE:
                                            //Delete item
                                            System.out.println("Addresse l\u00f6schen: " + da.getItem(position).toString());

                                            //remove drive
                                            // The drive is read from the adapter only when Yes is
                                            // pressed, not when the swipe happens.
                                            db.removeDrive(da.getItem(position));
                                            //remove from list
                                            refreshDriveList();
                                            // refreshDriveList above has already rebuilt the
                                            // adapter from the database, so the list no longer
                                            // shows the deleted drive.
                                            Toast.makeText(getActivity(), getResources().getString(R.string.toast_entryDeleted), Toast.LENGTH_SHORT).show();
                                            da.notifyDataSetChanged();
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            //No button clicked
                                            break;
                                    }
                                }
                            };

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getResources().getString(R.string.dlg_delete_entry)).setPositiveButton(getResources().getString(R.string.yes), dialogClickListener)
                                    .setNegativeButton(getResources().getString(R.string.no), dialogClickListener).show();

                            break;
                    }
                    // false : close the menu; true : not close the menu
                    return false;
                }
            });

        } catch (Exception e) {
            // Any failure while querying or building the list is only printed, leaving the
            // previous adapter and menu in place.
            e.printStackTrace();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        ((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.title_activity_report);
        ListView mDrawerList = (ListView) getActivity().findViewById(R.id.drawerList);
        // Row 1 is the report entry, so the drawer highlight follows Back navigation to this
        // screen.
        mDrawerList.setItemChecked(1, true);
    }

    /**
     * menu_report appears only because onCreateView calls setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(
            Menu menu, MenuInflater inflater) {

        // Inflate the options menu from XML
        inflater.inflate(R.menu.menu_report, menu);
    }

    public void export(){
        // Mails the report for the range currently chosen in the spinner; a false result shows the
        // no-entries toast.
        if(!db.sendDriveReportViaMail(dateStart, dateEnd)) {
            Toast.makeText(getActivity(), getResources().getString(R.string.toast_noEnriesFound), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btnExport){
            export();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        if (item.getItemId() == R.id.action_mail) {
            export();
        }
        // After action_mail the event is still passed on to the superclass instead of being
        // returned as handled.
        return super.onOptionsItemSelected(item);
    }
}
