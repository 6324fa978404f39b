/*
 * Handles two kinds of input. A lanraria: URI whose path starts with /register has its key
 * parameter passed to a LicenseRegisterTask. Any other data URI is read as a license file and
 * confirmed in a dialog showing its name and seats. Each failure path shows a toast or logs, then
 * finishes the activity.
 */
package com.lanraria.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import com.lanraria.android.ui.LanraRiaToast;
import com.lanraria.android.util.Log;
import com.lanraria.android.util.LogTags;
import com.lanraria.licensing.License;
import com.lanraria.licensing.LicenseManager;

import java.io.IOException;
import java.io.InputStream;

public class ImportLicenseActivity extends Activity {
	public static String LICENSE_MIME_TYPE = "text/vnd.pv.sk.license+xml";

	private void handleIntent(Intent intent) {
		Uri cmd = intent.getData();

		if (cmd != null && cmd.getScheme().equals("lanraria") && cmd.getPath().startsWith("/register")) {
			String key = cmd.getQueryParameter("key");
			
			if (key == null) {
				LanraRiaToast.makeText(this, ResourceIds.register_license_license_error, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			
			new LicenseRegisterTask(this, (LanraRiaApplication)getApplication(), LicenseManager.getInstance(this)).execute(key);
		} else {
			try {
				InputStream inputStream = getContentResolver().openInputStream(intent.getData());
				// A null license means the stream did not parse. On success the activity stays
				// open under the dialog, whose listeners receive this activity and the parsed
				// license.
				final License license = License.parse(inputStream);
				if (license != null) {
					new AlertDialog.Builder(this).setTitle(ResourceIds.import_license_title)
							.setMessage(String.format(getResources().getString(ResourceIds.import_license_question), license.getName(), license.getSeats()))
							.setPositiveButton(ResourceIds.import_license_register_btn,
									new LicenseInstallListener(this, license))
							.setNegativeButton(android.R.string.cancel,
									new LicenseCancelListener(this)).create().show();
				} else {
					LanraRiaToast.makeText(this, ResourceIds.import_license_failed, Toast.LENGTH_LONG).show();
					finish();
				}
			} catch (IOException e) {
				Log.e(LogTags.DEFAULT, 0, e.getMessage(), e);
				finish();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		handleIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}
}
