/*
 * Shows the About screen: license holder and seat count, app version, FAQ and feedback links, and
 * a license-import entry. onCreate loads the XML screen, then initStaticPreferences wires the
 * links and version and fills the license summaries, then the import entry is configured. When
 * import is allowed, text-entry watchers and listeners are attached; otherwise the entry opens a
 * description URL. onResume refreshes the license summaries so a license imported elsewhere shows
 * up, and onStop cancels any open import dialog.
 */
package com.lanraria.android.preferences;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import com.lanraria.android.ResourceIds;
import com.lanraria.android.LanraRiaApplication;
import com.lanraria.android.XmlRes;
import com.lanraria.android.watchdog.WatchDogService;
import com.lanraria.licensing.License;

import java.util.regex.Pattern;

public class AboutPreferenceFragment extends PreferenceFragment {

	/**
	 * Shows the licensee and seat count only when a License object exists and the checker reports
	 * the app licensed. Otherwise it shows the "none" string and "0". A read-only license only
	 * disables the two entries; their summaries are still refreshed.
	 */
	private void updateLicenseSummary() {
		LanraRiaApplication app = (LanraRiaApplication) getActivity().getApplication();
		Preference licenseNamePreference = findPreference("license_name");
		Preference licenseCountPreference = findPreference("license_count");

		// Disabling does not skip the summary update below, so read-only entries still show
		// current data.
		if (app.isLicenseReadOnly()) {
			licenseNamePreference.setEnabled(false);
			licenseCountPreference.setEnabled(false);

		}

		License license = app.getLicense();
		if (license == null || !app.getLicenseChecker().isLicensed()) {
			licenseNamePreference.setSummary(getResources().getString(ResourceIds.preferences_about_license_name_none));
			licenseCountPreference.setSummary("0");
		} else {
			licenseNamePreference.setSummary(license.getLicenseeName());
			licenseCountPreference.setSummary(String.valueOf(license.getLicenseCount()));
		}
	}

	/**
	 * Runs once from onCreate, after the preference XML is loaded, because every findPreference
	 * call here needs those keys.
	 */
	private void initStaticPreferences() {
		// Load FAQ URLs
		Intent intent = WatchDogService.getRestartIntent(getActivity());
		// The intent comes from WatchDogService.getRestartIntent and is then pointed at the FAQ
		// URL string resource, so tapping the entry fires it.
		intent.setData(Uri.parse(getString(ResourceIds.preferences_about_faq_url)));
		findPreference("faq").setIntent(intent);

		// Load feedback URLs
		intent = WatchDogService.getRestartIntent(getActivity());
		intent.setData(Uri.parse(getString(ResourceIds.preferences_about_feedback_url)));
		findPreference("feedback").setIntent(intent);

		// Load version name
		try {
			// If the package lookup throws NameNotFoundException, the version entry keeps its XML
			// summary and stays enabled.
			PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			Preference versionNamePref = findPreference("version_name");
			versionNamePref.setSummary(packageInfo.versionName);
			// Disabled so the entry only displays the version and cannot be tapped.
			versionNamePref.setEnabled(false);
		} catch (PackageManager.NameNotFoundException nnfe) {
		}
		updateLicenseSummary();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(XmlRes.preference_screen_about);
		final LanraRiaApplication app = (LanraRiaApplication) getActivity().getApplication();
		initStaticPreferences();

		final EditTextPreference licenseImport = (EditTextPreference) findPreference("license_import");

		if (app.isLicenseImportAllowed()) {
			EditText editText = licenseImport.getEditText();
			editText.setSingleLine();
			// The pattern matches runs of one or more characters outside A-Z and a-z, for example
			// the "-12 " in "ab-12 cd". It goes to the input watcher along with the field.
			final Pattern pattern = Pattern.compile("[^A-Za-z]+");
			editText.addTextChangedListener(new LicenseInputWatcher(this, pattern, editText));
			editText.setOnKeyListener(new LicenseKeyListener(this, editText));
			licenseImport.setOnPreferenceChangeListener(new LicenseChangeListener(this, licenseImport));
		} else {
			// Without import, the same entry is retitled and opens the license description URL
			// instead of an edit dialog.
			licenseImport.setTitle(ResourceIds.preferences_about_license_description);
			licenseImport.setSummary(ResourceIds.preferences_about_license_description_summary);
			final Intent intent = WatchDogService.getRestartIntent(getActivity());
			intent.setData(Uri.parse(getString(ResourceIds.preferences_about_license_description_url)));
			licenseImport.setIntent(intent);
		}
	}


	@Override
	public void onResume() {
		// Runs on every return to the fragment, so a license change made while it was hidden is
		// shown.
		updateLicenseSummary();
		super.onResume();
	}

	@Override
	public void onStop() {
		// Cancelling here keeps the import dialog from outliving the stopped fragment; getDialog
		// is null when it was never shown.
		EditTextPreference licenseImport = (EditTextPreference) findPreference("license_import");
		Dialog d = licenseImport.getDialog();
		if (d != null) {
			d.cancel();
		}
		super.onStop();
	}
}
