/*
 * Hosts the app's single screen: a toolbar, a navigation drawer with two entries and a
 * fragment_container whose content switches between the new-drive and report fragments. onCreate
 * logs a screen view, builds the drawer and, on a fresh start, shows the new-drive fragment,
 * stacking a report on top when the launching intent carries showReport. Drawer picks in
 * onItemClick replace the container content, while each fragment's onResume re-checks its own
 * drawer row, so the highlight also follows Back navigation. The about row opens a dialog with the
 * version name, and onStart/onStop report this activity's visibility to Google Analytics.
 */
package com.selnerex.fahrtenbuch;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selnerex.fahrtenbuch.data.Drive;
import com.selnerex.fahrtenbuch.data.NavigationDrawerAdapter;
import com.selnerex.fahrtenbuch.data.NavigationDrawerItem;

import java.util.ArrayList;

public class MainActivity extends ActionBarActivity implements AdapterView.OnItemClickListener, View.OnClickListener{

    protected DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerListener;
    private ListView mDrawerList;
    /**
     * Shared transition that NeueFahrtController applies when it pushes the next step of a drive.
     */
    public static int fragmentAnimation = FragmentTransaction.TRANSIT_FRAGMENT_OPEN;
    int currentAPIVersion = android.os.Build.VERSION.SDK_INT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Get tracker
        ((Fahrtenbuch)getApplication()).getTracker(Fahrtenbuch.TrackerName.APP_TRACKER);

        // Send tracking data:
        Tracker tracker = ((Fahrtenbuch)getApplication()).getTracker(
                Fahrtenbuch.TrackerName.APP_TRACKER);
        // Set screen name.
        // Where path is a String representing the screen name.
        tracker.setScreenName("/MainActivity");

        // Send a screen view.
        tracker.send(new HitBuilders.AppViewBuilder().build());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar1);
        // Only when the layout has toolbar1 does it become the action bar and get the new-drive
        // title.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("Neue Fahrt");
        }

        // Action bar elevation is set only on Lollipop and later.
        if(currentAPIVersion >= android.os.Build.VERSION_CODES.LOLLIPOP){
            getSupportActionBar().setElevation(15);
        }

        // Set Navigation Bar
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);

        mDrawerList = (ListView) findViewById(R.id.drawerList);

        // The order here fixes the drawer positions: 0 is new drive and 1 is report, matching
        // onItemClick and the setItemChecked calls in both fragments' onResume.
        ArrayList<NavigationDrawerItem> a = new ArrayList<NavigationDrawerItem>();

        a.add(new NavigationDrawerItem(R.string.action_new_drive, R.drawable.ic_action_directions));
        a.add(new NavigationDrawerItem(R.string.action_report, R.drawable.ic_action_storage));

        //Put NavigationDrawerAdapter to Listview
        NavigationDrawerAdapter nAdapter = new NavigationDrawerAdapter(MainActivity.this, R.layout.navigation_drawer_item, a);
        mDrawerList.setAdapter(nAdapter);
        // Row 0 is checked up front because the new-drive fragment is what the container shows
        // first.
        mDrawerList.setItemChecked(0, true);
        mDrawerList.setOnItemClickListener(this);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerListener = new ActionBarDrawerToggle(
                this, /* Host activity */
                mDrawerLayout, /* DrawerLayout object */
                R.string.drawer_open, /* "open drawer" description for accessibility */
                R.string.drawer_close /* "close drawer" description for accessibility */
        ) {
            // Opening the drawer hides the soft keyboard; hideSoftInputFromWindow needs a window
            // token from a view, so nothing happens when no view has focus.
            public void onDrawerOpened(View drawerView) {
                //hide the soft keyboard
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                View focus = getCurrentFocus();
                if (focus != null) {
                    inputManager.hideSoftInputFromWindow(focus.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }

            public void onDrawerClosed(View view) {
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerListener);
        // syncState aligns the toggle's indicator with whether the drawer is currently open.
        mDrawerListener.syncState();
        mDrawerLayout.setDrawerListener(mDrawerListener);

        LinearLayout lnlAbout = (LinearLayout) findViewById(R.id.layoutAbout);
        if (lnlAbout != null) {
            lnlAbout.setOnClickListener(this);
        }

        // Only on a fresh start; after recreation the FragmentManager restores the earlier
        // fragments and back stack itself, so adding them again would stack duplicates.
        if (savedInstanceState == null) {
            // Display the first fragment first
            NeueFahrtController frgmNewDrive = new NeueFahrtController();
            FragmentManager m = getSupportFragmentManager();
            FragmentTransaction t = m.beginTransaction();
            // Transaction laufen lassen
            t.replace(R.id.fragment_container, frgmNewDrive, frgmNewDrive.getTag());
            t.commit();

            //check if an entry has been added to show content summary
            if((getIntent().getExtras() != null) && (getIntent().getExtras().getBoolean("showReport", false))) {
                //Push new drive fragment to backstack
                t = m.beginTransaction();
                // Display the results of the drive
                ReportController frgmReport = new ReportController();
                frgmReport.initFragment(new Drive());
                t.replace(R.id.fragment_container, frgmReport).addToBackStack(null);
                // Transaction laufen lassen
                t.commit();

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerListener.onOptionsItemSelected(item)) {
            // True means the toggle consumed a tap on the home icon and opened or closed the
            // drawer.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 1 passes null to initFragment, so the report opens without the toast or
        // animation; any other position leaves f null and only moves the checked row.
        Fragment f = null;
        if (position == 0){
            //start new ride
            f = new NeueFahrtController();
        } else if (position == 1) {
            //Check results
            f = new ReportController();
            ((ReportController)f).initFragment(null);
        }
        mDrawerList.setItemChecked(position, true);
        if(f != null) {
            // popBackStack removes only the top entry and is queued before the new commit, so
            // consecutive drawer picks replace each other on the stack instead of piling up;
            // deeper entries pushed from the new-drive flow stay.
            FragmentManager m = getSupportFragmentManager();
            // Release Back stack
            m.popBackStack();
            // Push fragment
            FragmentTransaction t = m.beginTransaction().replace(R.id.fragment_container, f, f.getTag());
            // Add to backstack
            t.addToBackStack(null);
            t.commit();

            //close drawer
            mDrawerLayout.closeDrawers();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and leaves the fragments untouched; only with the
        // drawer closed does it pop the back stack or finish.
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)){
            mDrawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the about row is registered with this listener in onCreate; other ids are ignored.
        switch (v.getId()) {
            case R.id.layoutAbout:
                mDrawerLayout.closeDrawers();
                final Dialog dialog = new Dialog(MainActivity.this);
                // requestWindowFeature has to come before setContentView, otherwise Android
                // throws.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.fragment_about);
                dialog.setTitle("Title...");
                TextView txtVersion = (TextView) dialog.findViewById(R.id.about_txtVersion);
                try {
                    // The version text comes from the installed package's versionName; if the
                    // lookup fails, the text view keeps its layout text and only a log line is
                    // written.
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    txtVersion.setText("Version " + pInfo.versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("About", "Could not get version number.");
                }

                Button btnClose = (Button) dialog.findViewById(R.id.about_btnClose);
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.setTitle(null);
                dialog.show();

                break;
            default:
                break;
        }
    }

    /**
     * Google Analytics interceptor function
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Paired with reportActivityStart in onStart so Google Analytics can track when this
        // activity is visible.
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Google Analytics interceptor function
     */
    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

}
