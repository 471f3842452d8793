/*
 * Screen for entering a trip's start address, with autocomplete suggestions for name, street and
 * city drawn from the addresses and cities in the database. The confirm button, the accept menu
 * item and the Done key on the city field all lead to weiter, which checks street and city and
 * then starts a GetCoordinatesTask with this fragment as its delegate. The outcome arrives in
 * setCoordinatesFinished. On success the address is saved and this screen is replaced by
 * ZielpunktController, which gets the start address. On failure an error dialog is shown. The
 * fields filled in onCreateView must exist before weiter or the callback run.
 */
package com.selnerex.fahrtenbuch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selnerex.fahrtenbuch.controls.AutoCompleteAddressNameAdapter;
import com.selnerex.fahrtenbuch.controls.AutoCompleteAddressStreetAdapter;
import com.selnerex.fahrtenbuch.data.Adresse;
import com.selnerex.fahrtenbuch.data.DatabaseHandler;
import com.selnerex.fahrtenbuch.data.GetCoordinatesResponse;
import com.selnerex.fahrtenbuch.data.GetCoordinatesTask;

import java.util.ArrayList;
import java.util.Collections;

public class StartpunktController extends Fragment implements View.OnClickListener, GetCoordinatesResponse {

    AutoCompleteTextView txtName;
    AutoCompleteTextView txtStreet;
    EditText txtPlz;
    AutoCompleteTextView txtCity;

    /**
     * Holds the address built from the form in weiter, and is then replaced by the looked-up
     * result on success; on failure it still holds the typed address that is logged.
     */
    Adresse aStart;
    GetCoordinatesTask ct;
    /**
     * Created in onCreateView and used both there for suggestions and later in the callback to
     * store the confirmed start address.
     */
    DatabaseHandler db;

    //Empty constructor for fragment manager
    public StartpunktController() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_startpunkt, container, false);
        // Without this call onCreateOptionsMenu and onOptionsItemSelected are not invoked, so the
        // accept action would not appear.
        setHasOptionsMenu(true);
        Button btnWeiter = (Button) view.findViewById(R.id.btnWeiter);
        btnWeiter.setOnClickListener(this);

        txtName = (AutoCompleteTextView) view.findViewById(R.id.txtName);
        txtStreet = (AutoCompleteTextView) view.findViewById(R.id.txtStraße);
        txtPlz = (EditText) view.findViewById(R.id.txtPlz);
        txtCity = (AutoCompleteTextView) view.findViewById(R.id.txtOrt);
        // Only the Done action is consumed and confirms the form; other editor actions return
        // false and keep their default behaviour.
        txtCity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consumed = false;
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    weiter();
                    consumed = true;
                }
                return consumed;
            }
        });
        db = new DatabaseHandler(getActivity());

        // Shared by the name and street dropdowns, so picking a stored address by either field
        // fills the whole form. The name is only overwritten when the stored one is non-empty, so
        // a nameless entry keeps what the user typed. Errors left by a failed weiter are cleared.
        AdapterView.OnItemClickListener onListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long rowId) {
                // The cast assumes both address adapters return Adresse items.
                Adresse selected = (Adresse) parent.getAdapter().getItem(position);
                if (!selected.getName().equals("")) txtName.setText(selected.getName());
                txtStreet.setText(selected.getStreet());
                txtPlz.setText(selected.getPostalCode());
                txtCity.setText(selected.getLocality());
                txtStreet.setError(null);
                txtCity.setError(null);
                Log.i("Dropdown", "Address " + selected.getId()  + " selected. " + selected.getFullAddress());

                //hide the soft keyboard
                View ctrlAct = getActivity().getCurrentFocus();
                // getCurrentFocus can return null when no view has focus, and then there is no
                // window token to hide the keyboard with.
                if (ctrlAct != null) {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(ctrlAct.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        };

        // Left null so the street block can tell whether the first database read failed and must
        // be retried.
        ArrayList<Adresse> lstAddresses = null;

        try{
            lstAddresses = db.getAllAddresses();
            // Sorted in place once; the same sorted list then feeds both the name and the street
            // adapter.
            Collections.sort(lstAddresses);
            AutoCompleteAddressNameAdapter nameAdapter = new AutoCompleteAddressNameAdapter(getActivity(), R.layout.autocomplete_adress_name, lstAddresses);
            txtName.setAdapter(nameAdapter);
        } catch (Exception ex) {
            Log.e("DB Error", "Autocomplete for streets could not be initialized.");
            ex.printStackTrace();
        }
        txtName.setOnItemClickListener(onListener);

        try {
            // The database is only queried again when getAllAddresses failed above; otherwise the
            // list already loaded is reused.
            if (lstAddresses == null) {
                lstAddresses = db.getAllAddresses();
                Collections.sort(lstAddresses);
            }
            AutoCompleteAddressStreetAdapter streetAdapter = new AutoCompleteAddressStreetAdapter(getActivity(), R.layout.autocomplete_adress_name, lstAddresses);
            txtStreet.setAdapter(streetAdapter);
        } catch (Exception ex) {
            Log.e("DB Error", "Autocomplete for streets could not be initialized.");
            ex.printStackTrace();
        }
        txtStreet.setOnItemClickListener(onListener);

        try{
            // A failure here only costs the city suggestions; the field stays usable as plain
            // input.
            ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, db.getAllCities());
            txtCity.setAdapter(cityAdapter);
        } catch (Exception ex) {
            Log.e("DB Error", "Autocomplete for streets could not be initialized.");
            ex.printStackTrace();
        }


        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_startpunkt, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId()==R.id.action_accept) {
            weiter();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both fields are checked before deciding, so both errors show at once. Trimmed length must be
     * at least 3: "  ab " trims to "ab", length 2, and is rejected. The postal code is not
     * checked, and the name is only attached after the lookup succeeds.
     */
    public void weiter() {
        System.out.println("weiter geklickt");

        boolean foundError = false;
        if (txtStreet.getText().toString().trim().length() < 3) {
            txtStreet.setError(getResources().getString(R.string.dlg_enterStreet));
            foundError = true;
        } else {
            txtStreet.setError(null);
        }
        if (txtCity.getText().toString().trim().length() < 3) {
            txtCity.setError(getResources().getString(R.string.dlg_enterCity));
            foundError = true;
        } else {
            txtCity.setError(null);
        }

        if (!foundError) {
            aStart = new Adresse(txtStreet.getText().toString(), txtCity.getText().toString(), txtPlz.getText().toString());
            ct = new GetCoordinatesTask(getActivity(), aStart, true);
            // The delegate must be set before execute so the lookup result reaches
            // setCoordinatesFinished.
            ct.delegate = this;
            // The address already travels in the constructor, so no execute parameters are passed.
            ct.execute(new String[0]);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnWeiter) {
            weiter();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_activity_startpunkt);
    }

    @Override
    public void setCoordinatesFinished(Adresse result, Context context) {
        // A lookup that ends after the screen was left (Back, rotation) is dropped.
        if (getActivity() == null) {
            return;
        }
        if (result != null) {
            aStart = result;
            // The name is read from the field when the lookup finishes, not when weiter was
            // called. The id that insertAddress returns is stored on the object before it is
            // handed on.
            aStart.setName(txtName.getText().toString());
            aStart.setId(db.insertAddress(aStart));

            ZielpunktController frgmtZiel = new ZielpunktController();
            // The start address is given to the next fragment before the transaction.
            // addToBackStack lets Back return to this screen.
            frgmtZiel.initFragment(aStart);
            FragmentManager m = getActivity().getSupportFragmentManager();
            m.beginTransaction().replace(R.id.fragment_container, frgmtZiel).setTransition(MainActivity.fragmentAnimation).addToBackStack(null).commit();
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle(getResources().getString(R.string.dlg_error));
            alertDialog.setMessage(getResources().getString(R.string.diag_AddressNotFound));
            // The empty listener only gives the dialog an OK button; pressing it just closes the
            // dialog.
            alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.show();

            // result is null here, so aStart is still the address typed in weiter.
            Log.e("Address", "Coordinates for address could not be determined.\n" + aStart.getFullAddress());
        }
    }
}
