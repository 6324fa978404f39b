/*
 * Provides a dialog preference that registers the device with a remote server, or unregisters it,
 * using the private "SiteRemote" preferences. Registration state is whether a "guid" key exists,
 * and it drives the title, summary, icon, button label and which fields appear. When the dialog
 * opens, onCreateDialogView refreshes that state and inflates the layout. onBindDialogView then
 * wires the fields and fills them from the stored host and port, onPrepareDialogBuilder sets the
 * button label, and showDialog attaches PositiveClickListener to the positive button.
 * startRegistration reads the fields and starts a single RegisterThread at a time.
 */
package com.lanraria.android.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.lanraria.android.ArrayRes;
import com.lanraria.android.DrawableIds;
import com.lanraria.android.IdRes;
import com.lanraria.android.LayoutRes;
import com.lanraria.android.ResourceIds;

public class SiteRemoteRegisterPreference extends DialogPreference {
	/**
	 * Mirrors whether "guid" is stored; it is refreshed in the constructor and each time the
	 * dialog view is created.
	 */
	boolean registered = false;
	RegisterThread registerThread;
	EditText displayNameField;
	EditText hostnameField;
	EditText portField;
	EditText usernameField;
	EditText passwordField;
	View addressLayout;
	EditText street1Field;
	EditText street2Field;
	EditText postalCodeField;
	EditText cityField;
	Spinner countrySpinner;
	Spinner stateSpinner;
	EditText notesField;
	ProgressDialog progressDialog;
	Button positiveButton;
	SharedPreferences prefs;
	ArrayAdapter<CharSequence> countriesAdapter;
	ArrayAdapter<CharSequence> usStatesAdapter;
	ArrayAdapter<CharSequence> germanStatesAdapter;
	LocationManager locationManager;
	
	public SiteRemoteRegisterPreference(Context context,  AttributeSet attrs) {
		super(context, attrs);
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Mode 0 is Context.MODE_PRIVATE.
		this.prefs = getContext().getSharedPreferences("SiteRemote", 0);
		registered = prefs.contains("guid");
		updatePreferenceTexts();
	}

	/**
	 * Picks a message from the server's code alone: 2 means not authenticated, 3 means no
	 * permission, and any other code gives a generic rejection.
	 */
	final String getUnregisterErrorMessage(int code, int error, String message) {
		switch (code) {
		case 2:
			return getStringRes(ResourceIds.siteremote_error_user_not_authenticated);
		case 3:
			return getStringRes(ResourceIds.siteremote_unregister_error_no_permission);
		default:
			return getStringRes(ResourceIds.siteremote_error_rejected);
		}
	}
	
	/**
	 * The code picks a category and error picks the detail within it. For example, code 3 with
	 * error 3 gives "maximum clients reached", while unlisted pairs such as code 6 with error 0
	 * fall back to a generic rejection.
	 */
	final String getRegisterErrorMessage(int code, int error, String message) {
		switch (code) {
		case -32602: // invalid parameters
			switch (error) {
			case 0:
				return getStringRes(ResourceIds.siteremote_register_error_unknown_country);
			
			case 1:
				return getStringRes(ResourceIds.siteremote_register_error_unknown_state);
			default:
				return getStringRes(ResourceIds.siteremote_error_rejected);
			}
		case 2:
			return getStringRes(ResourceIds.siteremote_error_user_not_authenticated);
		case 3: 
			switch (error) {
			case 0:
				return getStringRes(ResourceIds.siteremote_register_error_no_permission);
			case 3:
				return getStringRes(ResourceIds.siteremote_register_error_maximum_clients_reached);
			case 1:
				return getStringRes(ResourceIds.siteremote_register_error_invalid_license);
			case 2:
				return getStringRes(ResourceIds.siteremote_register_error_unlicensed_client_type);
			default:
				return getStringRes(ResourceIds.siteremote_error_rejected);
			}
		case 6:
			switch (error) {
			case 1:
				return getStringRes(ResourceIds.siteremote_register_error_recycle_bin);
			case 3:
				return getStringRes(ResourceIds.siteremote_register_error_mobile_device);
			case 2:
				return getStringRes(ResourceIds.siteremote_register_error_multiple_devices);
			default:
				return getStringRes(ResourceIds.siteremote_error_rejected);
			}
		default:
			return getStringRes(ResourceIds.siteremote_error_rejected);
		}
	}
	
	private String getStringRes(int id) {
		return getContext().getResources().getString(id);
	}
	

	
	final void startRegistration() {
		String hostname = hostnameField.getText().toString();
		Integer port = null;
		// An empty port field leaves port null. Text that does not parse, such as "abc", falls
		// back to 5222.
		if (portField.getText().length() > 0) {
			try {
				port = Integer.parseInt(portField.getText().toString());
			}
			catch (NumberFormatException e) {
				port = 5222;
			}
		}
		String username = usernameField.getText().toString();
		String password = passwordField.getText().toString();
		// Ignores presses while a registration thread is still running. new Handler() binds to the
		// calling thread's Looper.
		if (registerThread == null || !registerThread.isAlive()) {
			registerThread = new RegisterThread(this, hostname, port, username, password, new Handler());
			registerThread.start();
		}
	}
	
	@Override
	protected void showDialog(Bundle state) {
		Dialog dialog = this.getDialog();
		// Does nothing if the dialog is already showing, so the dialog and its listeners are not
		// rebuilt.
		if (!(dialog != null && dialog.isShowing())) {
			super.showDialog(state);
			
			// The dialog buttons exist only after super.showDialog has shown the dialog. Setting
			// the button's own click listener replaces the handler that would otherwise dismiss
			// the dialog.
			AlertDialog d = (AlertDialog) getDialog();
	        positiveButton = (Button) d.getButton(AlertDialog.BUTTON_POSITIVE);
	        positiveButton.setOnClickListener(new PositiveClickListener(this));
			Button negativeButton = (Button) d.getButton(AlertDialog.BUTTON_NEGATIVE);
			positiveButton.setFocusable(true);
			negativeButton.setFocusable(true);
			// Links keyboard focus from the notes field to the positive button and then to the
			// negative button.
			notesField.setNextFocusDownId(positiveButton.getId());
			positiveButton.setNextFocusDownId(negativeButton.getId());
		}
	}
	
	@Override
	protected View onCreateDialogView() {
		LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Re-reads registration so a change made since construction shows up in the texts and
		// layout.
		registered = prefs.contains("guid");
		updatePreferenceTexts();
		View view =  mInflater.inflate(LayoutRes.register_siteremote, null);
		return view;
	}
    
    @Override
	protected void onBindDialogView(View view) {
    	displayNameField = (EditText) view.findViewById(IdRes.display_name);
    	hostnameField = (EditText) view.findViewById(IdRes.hostname);
    	portField = (EditText) view.findViewById(IdRes.port);
    	usernameField = (EditText) view.findViewById(IdRes.username);
    	passwordField = (EditText) view.findViewById(IdRes.password);
    	addressLayout = view.findViewById(IdRes.address);
    	street1Field = (EditText) view.findViewById(IdRes.street1);
    	street2Field = (EditText) view.findViewById(IdRes.street2);
    	postalCodeField = (EditText) view.findViewById(IdRes.postal_code);
    	cityField = (EditText) view.findViewById(IdRes.city);
    	countrySpinner = (Spinner) view.findViewById(IdRes.country);
    	stateSpinner = (Spinner) view.findViewById(IdRes.state);
    	notesField = (EditText) view.findViewById(IdRes.notes);
    	

    	
    	// Once registered, the address and display name are hidden and the host and port are
    	// locked.
    	addressLayout.setVisibility(registered?View.GONE:View.VISIBLE);
    	displayNameField.setVisibility(registered?View.GONE:View.VISIBLE);
    	hostnameField.setEnabled(!registered);
    	portField.setEnabled(!registered);
    	
    	new LocationLookupTask(this).execute();
    	
    	usernameField.requestFocus();
    	
    	// Port text comes from the stored port, otherwise is empty when registered, otherwise
    	// defaults to "5222".
    	hostnameField.setText(prefs.getString("host", "server.example"));
    	if (prefs.contains("port")) {
    		portField.setText(Integer.toString(prefs.getInt("port", 5222)));
    	}
    	else if (registered) {
    		portField.setText("");
    	}
    	else {
    		portField.setText("5222");
    	}
    		
    	
    	// Prefills the display name with the device's Build.PRODUCT value.
    	displayNameField.setText(android.os.Build.PRODUCT);
    	
    	// Populate country spinner
    	countriesAdapter = ArrayAdapter.createFromResource(getContext(), ArrayRes.siteremote_countries, android.R.layout.simple_spinner_item);
    	germanStatesAdapter = ArrayAdapter.createFromResource(getContext(), ArrayRes.siteremote_states_de, android.R.layout.simple_spinner_item);
    	usStatesAdapter = ArrayAdapter.createFromResource(getContext(), ArrayRes.siteremote_states_us, android.R.layout.simple_spinner_item);
    	countriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	germanStatesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	usStatesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	// The state spinner gets no adapter here; it receives one only through the country
    	// selection listener.
    	countrySpinner.setOnItemSelectedListener(new CountrySelectionListener(this));
    	countrySpinner.setAdapter(countriesAdapter);
    	countrySpinner.setEnabled(true);
		
		super.onBindDialogView(view);
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Chooses the button label from registered, which onCreateDialogView has just refreshed.
		builder.setPositiveButton(registered?getStringRes(ResourceIds.siteremote_unregister_btn):getStringRes(ResourceIds.siteremote_register_btn), new DialogPositiveListener(this));
		super.onPrepareDialogBuilder(builder);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
	}

	/**
	 * Matches the exact display strings of the country list. The adapter is swapped only on
	 * change, so choosing the same country again keeps the chosen state; the state spinner is
	 * enabled either way. Other countries reset and disable it but keep its last adapter.
	 */
	private void updateStatesForCountry(String country) {
		if (country.equals("Germany")) {
			if (stateSpinner.getAdapter() != germanStatesAdapter) {
				stateSpinner.setAdapter(germanStatesAdapter);
			}
			stateSpinner.setEnabled(true);
		}
		else if (country.equals("USA")) {
			if (stateSpinner.getAdapter() != usStatesAdapter) {
				stateSpinner.setAdapter(usStatesAdapter);
			}
			stateSpinner.setEnabled(true);
		}
		else {
			// Resets the state spinner to its first entry before disabling it, so an earlier state
			// choice does not remain.
			stateSpinner.setSelection(0);
			stateSpinner.setSelected(false);
			stateSpinner.setEnabled(false);
		}
		return;
	}
	
	/**
	 * Call after registered changes so the title, dialog title, summary and icon agree with it.
	 */
	final void updatePreferenceTexts() {
		if (registered) {
			this.setTitle(ResourceIds.siteremote_preference_title_registered);
			this.setDialogTitle(ResourceIds.siteremote_preference_title_registered);
			this.setSummary(ResourceIds.siteremote_preference_text_registered);
			this.setIcon(DrawableIds.config_siteremote_unregister_ico);			
		}
		else {
			this.setTitle(ResourceIds.siteremote_preference_title_unregistered);
			this.setDialogTitle(ResourceIds.siteremote_preference_title_unregistered);
			this.setSummary(ResourceIds.siteremote_preference_text_unregistered);
			this.setIcon(DrawableIds.config_siteremote_register_ico);	
		}
	}
}
