/*
 * Shows an unlock dialog over the lock screen and finishes with RESULT_OK when the entered
 * password is accepted, otherwise with RESULT_CANCELED. Each attempt reloads settings and checks
 * the input against the stored hash through PasswordHasher. Both outcomes finish the activity, so
 * there is one attempt per launch. The dialog is rebuilt in onStart, hidden and reshown across
 * pause and resume, and cancelled in onStop.
 */
package com.lanraria.quickstart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.settings.Configuration2;
import app.settings.ConfigManager;
import security.password.PasswordHasher;

import com.lanraria.android.full.R;

import javax.inject.Inject;

import roboguice.activity.RoboActivity;

public class CheckPasswordActivity extends RoboActivity {
	@Inject
	PasswordHasher passwordChecker;
	@Inject
	ConfigManager configurations;

	EditText passwordField;

	AlertDialog passwordDialog;

	private void verifyPassword()
	{
		configurations.loadSettings(new ConfigManager.LoadCallback() {

			@Override
			public void onLoaded(Configuration2 configuration) {
				String enteredPassword = passwordField.getText().toString();
				String passwordHash = null;

				// A missing path or a read failure leaves passwordHash null, which is treated as
				// no password set.
				try {
					passwordHash = configuration
							.getString("Security/DefinePassword/Password/text()");
				}
				catch (Exception e)
				{
				}

				// Accepted when no hash is stored, when checkLicensePassword accepts the input, or
				// when the input verifies against the stored hash. These are tried in that order
				// and short-circuit.
				if ((passwordHash == null) || passwordChecker.checkLicensePassword(enteredPassword) || passwordChecker.verify(passwordHash, enteredPassword)) {
					setResult(RESULT_OK);
					finish();
				}
				else
				{
					setResult(RESULT_CANCELED);
					finish();
				}
			}

			@Override
			public void onError(Exception exception) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private View createPasswordView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.password, null);

		passwordField = (EditText) view.findViewById(R.id.current_password);
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_ACTION_SEND is 4, so any action id with that bit set passes, DONE (6) and
				// NEXT (5) included. Returning false leaves the editor's default handling in
				// place.
				if ((actionId & EditorInfo.IME_ACTION_SEND) == EditorInfo.IME_ACTION_SEND)
					verifyPassword();
				
				return false;
			}
		});

		return view;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the window already carries the flag when it is first shown
		// over the keyguard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		passwordDialog.hide();

		super.onPause();
	}

	@Override
	protected void onResume() {
		passwordDialog.show();

		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		passwordDialog = new AlertDialog.Builder(this)
				.setTitle("Enter password")
				.setView(createPasswordView())
				.setCancelable(false)
				.setPositiveButton("Unlock", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						verifyPassword();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				
					@Override
					public void onCancel(DialogInterface dialog) {
						setResult(RESULT_CANCELED);
						finish();
					}
				})
				.create();

		passwordDialog.show();

	}

	@Override
	protected void onStop() {
		// cancel() also fires the OnCancelListener above, which sets RESULT_CANCELED and finishes.
		passwordDialog.cancel();

		super.onStop();
	}
}
