/*
 * Lets the user enter a trip's destination, finds its coordinates, asks a directions web service
 * for the driving distance from the start address, and saves the result as a drive. The start
 * address comes from initFragment, or, if none was given, from network location updates whose
 * coordinates are looked up into addressResult. The Done button, the menu accept item and the
 * keyboard Done action on the city field all call abschliessen. It checks the form, saves the
 * start address and runs GetCoordinatesTask. That task's callback, setCoordinatesFinished, saves
 * the destination and runs DistanceTask, whose onPostExecute saves the drive and opens the report
 * screen.
 */
package com.selnerex.fahrtenbuch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.selnerex.fahrtenbuch.controls.AutoCompleteAddressNameAdapter;
import com.selnerex.fahrtenbuch.controls.AutoCompleteAddressStreetAdapter;
import com.selnerex.fahrtenbuch.data.Adresse;
import com.selnerex.fahrtenbuch.data.DatabaseHandler;
import com.selnerex.fahrtenbuch.data.Drive;
import com.selnerex.fahrtenbuch.data.GetAddressResult;
import com.selnerex.fahrtenbuch.data.GetAddressTask;
import com.selnerex.fahrtenbuch.data.GetCoordinatesResponse;
import com.selnerex.fahrtenbuch.data.GetCoordinatesTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for its own button and as the delegate that GetCoordinatesTask
 * reports back to.
 */
public class ZielpunktController extends Fragment implements View.OnClickListener, GetCoordinatesResponse
{
	View view;
	AutoCompleteTextView txtName;
	AutoCompleteTextView txtStreet;
	EditText txtPlz;
	AutoCompleteTextView txtCity;
	ProgressDialog pdDistance;

	/**
	 * Receives the result of each reverse lookup that locationChanged starts; abschliessen reads
	 * its address as the start when aFrom is still null.
	 */
	GetAddressResult addressResult = new GetAddressResult();

	/**
	 * aFrom is the start and aTo the destination; aTo is first built from the form fields, then
	 * replaced by the looked-up result in setCoordinatesFinished.
	 */
	Adresse aFrom;
	Adresse aTo;
	DatabaseHandler db;
	GetCoordinatesTask ct;
	AlertDialog gpsDialog;

	/**
	 * True only between requestLocationUpdates and removeUpdates, so stopGPS can be called again
	 * and again (onStop, the cancel button, abschliessen). It also keeps stopGPS away from
	 * mlocManager, which stays null when a start address was passed in.
	 */
	private boolean isRunning;

	private LocationManager mlocManager;
	private LocationListener mlocListener;

	/**
	 * Last coordinates passed to locationChanged, 0.00 until the first fix; they are only stored
	 * and logged here.
	 */
	double latitude = 0.00;
	double longitude = 0.00;



	/**
	 * Diese Methode soll den Startpunkt setzen.
	 * @param a Die Adresse des Abfahrtortes
	 */
	public void initFragment(Adresse a)
	{
		// Must run before the fragment is shown: onCreateView and onResume test aFrom to decide
		// whether to build the location dialog and request updates.
		aFrom = a;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.title_activity_zielpunkt);
		// Location is needed only without a given start; a minimum time of 0 ms and distance of 0
		// m deliver every fix the network provider reports.
		if (aFrom == null)
		{

			mlocManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);

			mlocListener = new MyLocationListener();

			// request location information from network provider
			mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					0,
					0,
					mlocListener);

			// remember that location updates are running
			isRunning = true;
		}
		else
		{
			Log.i("Address", "Start address: " + aFrom.toString());
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// onResume requests the updates again.
		stopGPS();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_zielpunkt, container, false);
		// Without this, onCreateOptionsMenu is not called and the accept menu item never appears.
		setHasOptionsMenu(true);

		Button btnAbschliessen = (Button) view.findViewById(R.id.btnAbschließen);
		btnAbschliessen.setOnClickListener(this);
		db = new DatabaseHandler(getActivity());

		txtName = (AutoCompleteTextView)view.findViewById(R.id.txtName);
		txtStreet = (AutoCompleteTextView)view.findViewById(R.id.txtStraße);
		txtPlz = (EditText)view.findViewById(R.id.txtPlz);
		txtCity = (AutoCompleteTextView)view.findViewById(R.id.txtOrt);

		// The city is the last field, so the keyboard's Done action finishes the form just like
		// the button; other actions return false and keep their default handling.
		txtCity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					abschliessen();
					handled = true;
				}
				return handled;
			}
		});

		pdDistance = new ProgressDialog(getActivity());
		pdDistance.setTitle(getResources().getString(R.string.dlg_pleaseWait));
		pdDistance.setMessage(getResources().getString(R.string.dlg_calculatingDistance));

		// The dialog is only built when the start must come from location; the listener shows it
		// when the provider is turned off and hides it when the provider is turned on.
		if (aFrom == null)
		{
			// Create alert dialog builder
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(getResources().getString(R.string.dlg_locationDisabledTitle));
			builder.setMessage(getResources().getString(R.string.dlg_locationDisabledText));

			// Add option to go to location settings
			builder.setPositiveButton(getResources().getString(R.string.dlg_settings), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Go to location settings
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS );
					startActivity(intent);
				}
			});

			// Not cancelable, so the user has to pick either the settings or the cancel option.
			builder.setCancelable(false);

			// Add cancel option
			builder.setNegativeButton(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Cancelling stops the updates and replaces this fragment with
							// NeueFahrtController, adding the change to the back stack so Back
							// returns here.
							stopGPS();
							dialog.cancel();
							NeueFahrtController frgmNewDrive = new NeueFahrtController();
							FragmentManager m =getActivity().getSupportFragmentManager();
							m.beginTransaction().replace(R.id.fragment_container,frgmNewDrive, frgmNewDrive.getTag()).addToBackStack(null).commit();
						}
					});

			gpsDialog = builder.create();
		}

		// Shared by the name and street dropdowns. It fills all fields from the chosen stored
		// address and keeps a typed name when the stored name is empty. It also clears the
		// validation errors and hides the keyboard.
		final AdapterView.OnItemClickListener onListener = new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id)
			{
				Adresse selected = (Adresse) parent.getAdapter().getItem(position);
				if (!selected.getName().equals(""))
				{
					txtName.setText(selected.getName());
				}
				txtStreet.setText(selected.getStreet());
				txtPlz.setText(selected.getPostalCode());
				txtCity.setText(selected.getLocality());
				txtStreet.setError(null);
				txtCity.setError(null);
				Log.i("Dropdown", "Address " + selected.getId() + " selected. " + selected.getFullAddress());
				View ctrlAct = getActivity().getCurrentFocus();
				if (ctrlAct!=null)
				{
					InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(ctrlAct.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		};

		// Loaded once, sorted by Adresse's natural ordering and reused for the street adapter; the
		// second block loads it again only if the first left it null.
		ArrayList<Adresse> lstAddresses = null;


		try {
			lstAddresses = db.getAllAddresses();
			Collections.sort(lstAddresses);
			AutoCompleteAddressNameAdapter nameAdapter = new AutoCompleteAddressNameAdapter(getActivity(), R.layout.autocomplete_adress_name, lstAddresses);
			txtName.setAdapter(nameAdapter);
		}
		catch(Exception e)
		{
			Log.e("DB Error", "Autocomplete for streets could not be initialized.");
			e.printStackTrace();
		}
		txtName.setOnItemClickListener(onListener);

		try {
			if (lstAddresses == null)
			{
				lstAddresses = db.getAllAddresses();
				Collections.sort(lstAddresses);
			}

			AutoCompleteAddressStreetAdapter streetAdapter = new AutoCompleteAddressStreetAdapter(getActivity(), R.layout.autocomplete_adress_name, lstAddresses);
			txtStreet.setAdapter(streetAdapter);
		}
		catch(Exception e)
		{
			Log.e("DB Error", "Autocomplete for streets could not be initialized.");
			e.printStackTrace();
		}
		txtStreet.setOnItemClickListener(onListener);

		try {
			// City suggestions come from db.getAllCities; on failure the error is only logged and
			// the field has no suggestions.
			ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, db.getAllCities());
			txtCity.setAdapter(cityAdapter);
		}
		catch(Exception e)
		{
			Log.e("DB Error", "Autocomplete for streets could not be initialized.");
			e.printStackTrace();
		}

		return view;
	}

	/**
	 * Diese Methode soll überprüfen, ob alle Daten eingegeben wurden und im positiven Fall fortfahren.
	 */
	public void abschliessen()
	{
		boolean foundError = false;
		// Street and city must each have at least 3 characters after trimming: "  Ab " trims to
		// "Ab", length 2, and gets the error. Both fields are checked, so both errors can show at
		// once.
		if (txtStreet.getText().toString().trim().length() <3)
		{
			txtStreet.setError(getResources().getString(R.string.dlg_enterStreet));
			foundError = true;
		}
		else
		{
			txtStreet.setError(null);
		}
		if (txtCity.getText().toString().trim().length() <3)
		{
			txtCity.setError(getResources().getString(R.string.dlg_enterCity));
			foundError = true;
		}
		else
		{
			txtCity.setError(null);
		}

		if (!foundError)
		{
			// Built up front but shown only when no start address can be found.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

			alertDialog.setTitle(getResources().getString(R.string.dlg_error));


			alertDialog.setMessage(getResources().getString(R.string.diag_LocationCouldNotBeRetrieved));

			alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {

				}
			});

			// Without a passed start, the address found for the current location is used; aFrom
			// stays set afterwards, so later calls skip this fallback.
			if (aFrom == null)
			{
				aFrom = addressResult.getAddress();
			}

			if (aFrom==null)
			{
				Log.i("ERROR", "Start address not found. Location services enabled?");
				alertDialog.show();
			}
			else
			{
				// Once the start is known, further fixes are not needed.
				stopGPS();
				try {
					// May swap in a matching stored address; if it throws, the original aFrom is
					// kept and saved anyway.
					aFrom = aFrom.findSimilarAddressByCoordinates(getActivity());
				}
				catch (Exception e)
				{
					Log.e("Address", "Address comparision failed for start address.");
					e.printStackTrace();
				}
				// The id returned by insertAddress is stored on the address so later updates and
				// the drive can refer to it.
				aFrom.setId(db.insertAddress(aFrom));
				// The constructor takes street, city and postal code in that order.
				aTo = new Adresse(txtStreet.getText().toString(), txtCity.getText().toString(), txtPlz.getText().toString());
				ct = new GetCoordinatesTask(getActivity(), aTo, true);
				// The delegate must be set before execute so that the result reaches
				// setCoordinatesFinished.
				ct.delegate = this;
				ct.execute();
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btnAbschließen)
		{
			abschliessen();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_zielpunkt, menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_accept)
		{
			abschliessen();
		}
		// Even after handling accept, the item still goes to the superclass, and its result is
		// returned.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * @param longitude Longitude
	 * @param latitude Latitude
	 */
	public void locationChanged(double longitude, double latitude)
	{
		// Called for every fix; each call starts a new lookup, so several can be running at once,
		// all reporting into the same addressResult.
		this.longitude = longitude;
		this.latitude = latitude;
		Log.i("Location", "Latitude: " + latitude);
		Log.i("Location", "Longitude: " + longitude);

		GetAddressTask ca = new GetAddressTask(getActivity(), longitude, latitude, false);
		ca.delegate = addressResult;
		ca.execute();
	}

	public class MyLocationListener implements LocationListener
	{

		@Override
		public void onLocationChanged(Location loc)
		{
			locationChanged(loc.getLongitude(), loc.getLatitude());
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			// The settings dialog is offered only while no start address is known; any exception
			// is just printed.
			try {
				// if still no location set
				if (aFrom == null)
				{
					displayGPSSettingsDialog();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onProviderEnabled(String provider)
		{
			if (gpsDialog != null)	{
				gpsDialog.hide();
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}

	}

	public void displayGPSSettingsDialog()
	{
		if (gpsDialog == null || !gpsDialog.isShowing()) {
			gpsDialog.show();
		}
	}

	public void stopGPS()
	{
		if (isRunning)
		{
			mlocManager.removeUpdates(mlocListener);
			isRunning = false;
		}
	}

	/**
	 * Picks the network provider when Wi-Fi is on and that provider is enabled, and GPS otherwise.
	 * Unlike onResume it does not test aFrom, and it needs mlocManager, which onResume sets.
	 */
	public void resumeGPS()
	{
		WifiManager wifi = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);

		// If WiFi is on and the network provider is enabled, use the NETWORK_PROVIDER.
		if(wifi.isWifiEnabled() && mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mlocListener);
			// Otherwise use the GPS_PROVIDER.
		else
			mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener);

		// Remember that location updates are running.
		isRunning = true;

	}
	/**
	 * Diese Methode überprüft, ob die Koordinaten des Zielortes bestimmt werden konnten und startet im positiven Fall die Entfernungsberechnung.
	 */
	@Override
	public void setCoordinatesFinished(Adresse result, Context context)
	{
		// A lookup that ends after the screen was left (Back, rotation) is dropped.
		if (getActivity() == null)
		{
			return;
		}
		// A null result means the destination could not be turned into coordinates.
		if (result != null)
		{
			aTo = result;
			// The name is read from the field when the lookup finishes, not when Done was pressed.
			aTo.setName(txtName.getText().toString());
			aTo.setId(db.insertAddress(aTo));

			// The progress dialog stays up until DistanceTask's onPostExecute dismisses it.
			pdDistance.show();
			DistanceTask dT = new DistanceTask(getActivity(), view);
			// Order matters: doInBackground treats params[0] as the start and params[1] as the
			// destination.
			dT.execute(aFrom, aTo);
		}
		else
		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

			alertDialog.setTitle(getResources().getString(R.string.dlg_error));

			alertDialog.setMessage(getResources().getString(R.string.diag_AddressNotFound));

			alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {

				}
			});

			alertDialog.show();
			// aTo here is still the address built from the form fields.
			Log.e("Address", "Coordinates for address could not be determined.\n" + aTo.getFullAddress());
		}
	}

	/**
	 * Diese Klasse verwendet den Google Directions Webservice um die Strecke zwischen den beiden übergebenen Orten zu bestimmen.
	 */
	class DistanceTask extends AsyncTask<Adresse, String, Drive>{
		Context context;
		View view;
		CheckBox TwoWay;
		/**
		 * Multiplier of 1 for one way or 2 for a round trip; TwoWay_Checked sets it from the
		 * cbxtwoWay checkbox in the view given to the constructor, not from its argument.
		 */
		int RoundTrip=1;

		public DistanceTask(Context context, View view){
			this.context = context;
			this.view = view;
		}

		public void TwoWay_Checked(View aView) {
			TwoWay = (CheckBox) view.findViewById(R.id.cbxtwoWay);
			if (TwoWay.isChecked()) {
				RoundTrip = 2;
				System.out.println("RoundTrip " + RoundTrip);
			}
			else {
				RoundTrip = 1;
				System.out.println("RoundTrip "+RoundTrip);
			}
		}

		@Override
		protected Drive doInBackground(Adresse... params)
		{
			// The response body is collected one byte at a time, each byte cast to a char.
			StringBuilder stringBuilder = new StringBuilder();
			double dist = 0.0;
			try {
				// Only the first route and its first leg are read. A failed request leaves the
				// body empty, so parsing throws and the drive is saved with distance 0.0.
				// The service's base URL is the "directions_url" setting, by default Google's.
				String url = PreferenceManager.getDefaultSharedPreferences(context).getString("directions_url", "https://maps.googleapis.com/maps/api/directions/json") + "?origin="
						+URLEncoder.encode(params[0].toString(), "UTF-8")+"&destination="+URLEncoder.encode(params[1].toString(), "UTF-8")+"&mode=driving&sensor=false";
				HttpPost httppost = new HttpPost(url);
				HttpClient client = new DefaultHttpClient();

				HttpResponse response = client.execute(httppost);
				HttpEntity entity = response.getEntity();
				InputStream stream = entity.getContent();
				int b;
				while ((b = stream.read()) != -1) {
					stringBuilder.append((char)b);
				}
				stream.close();
				client.getConnectionManager().shutdown();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// Parse the returned JSON
			try
			{
				JSONObject jsonObject = new JSONObject(stringBuilder.toString());
				JSONArray routes = jsonObject.getJSONArray("routes");
				JSONObject route = routes.getJSONObject(0);
				JSONArray legs = route.getJSONArray("legs");
				JSONObject leg = legs.getJSONObject(0);
				JSONObject distance = leg.getJSONObject("distance");

				Log.i("Distance", distance.toString());
				String text = distance.getString("text");
				// Only digits and dots survive, so "12.3 km" gives 12.3 and "1,234 km" gives 1234.
				dist = Double.parseDouble(text.replaceAll("[^\\.0123456789]", ""));
				// Short routes are given in meters or feet: "850 m" becomes 0.85 km, "528 ft" 0.1 mi.
				if (text.endsWith(" m"))
				{
					dist = dist / 1000;
					text = "km";
				}
				else if (text.endsWith(" ft"))
				{
					dist = dist / 5280;
					text = "mi";
				}

				// Converts to the locale's unit: in the US, 12.3 km × 0.621371192 ≈ 7.64 mi;
				// elsewhere, 10 mi / 0.621371192 ≈ 16.09 km. So the stored distance is in miles
				// for a US locale and kilometres otherwise.
				String countryCode = Locale.getDefault().getCountry();

				if (text.contains("km") && countryCode.equals("US"))
				{
					dist = dist * 0.621371192;
				}
				else if (text.contains("mi") && !countryCode.equals("US"))
				{
					dist = dist / 0.621371192;
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			// The multiplier is read just before use: a two-way 12.3 km trip is saved with
			// distance 24.6 and roundTrip 2.
			TwoWay_Checked(TwoWay);
			// Each address's increaseCount result is written back, start first, then destination.
			db.updateAddress(params[0].increaseCount());
			db.updateAddress(params[1].increaseCount());

			Drive d = new Drive();
			// The drive is dated with the current time, turned into a java.sql.Date.
			d.setDate(new Date(new java.util.Date().getTime()));
			d.setDestination(params[1]);
			d.setStart(params[0]);
			d.setDistance(dist*RoundTrip);
			d.setRoundTrip(RoundTrip);
			return d;
		}

		@Override
		protected void onPostExecute(Drive result)
		{
			super.onPostExecute(result);
			System.out.println(result);
			// Runs on the UI thread; the id that insertDrive returns is stored on the drive.
			result.setId(db.insertDrive(result));
			pdDistance.dismiss();
			// The drive is saved even if the fragment has been detached, but the report screen is
			// only opened while an activity is attached, after which this activity is finished.
			if (getActivity()!=null)
			{
				Intent in = new Intent(getActivity(), MainActivity.class);
				in.putExtra("showReport", true);
				startActivity(in);
				getActivity().finish();
			}

		}

	}
}
