/*
 * First step of recording a drive: each of two buttons pushes the next step into MainActivity's
 * fragment_container, and onResume restores the title and drawer highlight whenever this fragment
 * becomes visible again.
 */
package com.selnerex.fahrtenbuch;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

/**
 * NeueFahrtController class.
 * This class allows the user to start a new drive.
 */
public class NeueFahrtController extends Fragment implements View.OnClickListener{

    /**
     * Both buttons route to this fragment's onClick, which tells them apart by view id.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_neue_fahrt, container, false);

        Button btnStartEingeben = (Button)view.findViewById(R.id.btnStartpunktEingeben);
        btnStartEingeben.setOnClickListener(this);

        Button btnVonAktuellemStandort = (Button)view.findViewById(R.id.btnVonAktuellemStandort);
        btnVonAktuellemStandort.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Both branches replace the container, apply MainActivity's shared transition and add to
        // the back stack, so Back returns here.
        if(v.getId() == R.id.btnStartpunktEingeben){
            //Start normal Drive
            StartpunktController frgmStartpunkt = new StartpunktController();
            FragmentManager m = getActivity().getSupportFragmentManager();
            // Transaction laufen lassen
            m.beginTransaction().replace(R.id.fragment_container, frgmStartpunkt, frgmStartpunkt.getTag()).setTransition(MainActivity.fragmentAnimation).addToBackStack(null).commit();
        } else if(v.getId() == R.id.btnVonAktuellemStandort) {
            //Start drive from current location
            ZielpunktController frgmZiel = new ZielpunktController();
            // The destination fragment gets initFragment(null) before it is added; this branch
            // skips the start-point step that the other button leads to.
            frgmZiel.initFragment(null);
            FragmentManager m = getActivity().getSupportFragmentManager();
            // Transaction laufen lassen
            m.beginTransaction().replace(R.id.fragment_container, frgmZiel, frgmZiel.getTag()).setTransition(MainActivity.fragmentAnimation).addToBackStack(null).commit();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        ((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.title_activity_neue_fahrt);
        ListView mDrawerList = (ListView) getActivity().findViewById(R.id.drawerList);
        // Re-checks row 0 so the drawer shows the new-drive entry again after Back from the
        // report.
        mDrawerList.setItemChecked(0, true);
    }


}
