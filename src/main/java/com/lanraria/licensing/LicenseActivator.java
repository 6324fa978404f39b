package com.lanraria.licensing;

import android.content.Context;
import android.os.AsyncTask;

import com.lanraria.core.LicenseStore;
import com.lanraria.core.LanraRiaApplication;
import com.lanraria.licensing.response.LicensePolicy;
import com.lanraria.licensing.response.Obfuscator;
import com.lanraria.licensing.response.PreferenceStore;
import com.lanraria.licensing.soap.ActivationResponse;
import com.lanraria.licensing.soap.RegistryClient;
import com.lanraria.siteremote.SslUtilities;
import com.lanraria.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Async task that tries to do a full license activation via the SOAP interface.
 */
public class LicenseActivator extends AsyncTask<String, Integer, Boolean> {

	LanraRiaApplication app;
	PreferenceStore deviceLimiter;

	private HostnameVerifier hostnameVerifier;
	private SSLSocketFactory socketFactory;

	/**
	 * Constructs a new async activator.
	 * @param app
	 * The application context.
	 * @param obfuscator
	 * An obfuscator instance required by the preference store.
	 */
	public LicenseActivator(LanraRiaApplication app, Obfuscator obfuscator) {
		// Keeps the application-wide instance, which outlives the caller.
		this.app = (LanraRiaApplication)app.getApplicationContext();
		this.deviceLimiter = new PreferenceStore(app.getSharedPreferences("com.lanraria.licensing.LanraRiaDeviceLimiter", Context.MODE_PRIVATE), obfuscator);
		this.hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		// Created once per activator and reused for the maintenance request.
		this.socketFactory = SslUtilities.createSocketFactory(false);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		this.publishProgress(0);

		int status = this.activate(params[0], true);

		// null marks a failed remote call and FALSE any other rejection, so callers can tell
		// network errors apart.
		switch (status) {
		case 0:
			return Boolean.TRUE;
		case 1:
			return null;
		default:
			return Boolean.FALSE;
		}
	}

	/**
	 * Runs the activation method, checks and saves the received license.
	 * @param licenseKey
	 * The license key string.
	 * @param isAsync
	 * Defines if the activator is run in an async task or not. Determines if it is allowed to publish progress notifications.
	 * @return
	 * Returns 0 if the activation was successful. In that case the license has been saved to the store.
	 * Returns 1 if the remote activation call threw an exception.
	 * Returns 2 if the SOAP response had no license XML.
	 * Returns 3 if the license XML was invalid or the activation was not successful.
	 * Returns 4 if the computed device limit is below 104.
	 */
	public int activate(String licenseKey, boolean isAsync)
	{
		if (isAsync)
			this.publishProgress(0);

		ComputerInfo computerInfo = new ComputerInfo(this.app);

		RegistryClient client = new RegistryClient("https://www.vendor.example/registrycentral/ClientLicenses.asmx");

		ActivationResponse response;

		try {
			response = client.activate(licenseKey, computerInfo);
		} catch (Exception e) {
			Log.getInstance().errorWithThrowable(Log.AppNames.lanraRiaAndroid, 0, "Could not activate license.", e);
			return 1;
		}

		if (isAsync)
			this.publishProgress(33);

		// A missing license XML gets its own code, separate from an invalid one.
		if (response.licenseXml == null)
			return 2;

		LicenseDocument licenseDocument = LicenseDocument.fromString(response.licenseXml);
		
		// Both the server's success flag and the document's own validity check must hold.
		if (licenseDocument == null || !response.success || !licenseDocument.isValid())
			return 3;

		if (isAsync)
			this.publishProgress(67);

		SignedLicense maintenance = null;

		try {
			// The key is URL-encoded so that reserved characters survive in the query string.
			URL url = new URL(String.format("https://www.vendor.example/registrycentral/Maintenance.ashx?licenseKey=%s", URLEncoder.encode(licenseDocument.getLicenseKey(), "UTF-8")));
			HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
			connection.setRequestMethod("POST");
			connection.setSSLSocketFactory(this.socketFactory);
			connection.setHostnameVerifier(this.hostnameVerifier);

			int responseCode = connection.getResponseCode();
			// Non-200 responses and read errors leave maintenance null, and activation continues
			// without it.
			if (responseCode == HttpURLConnection.HTTP_OK)
				maintenance = SignedLicense.parse(connection.getInputStream());
		} catch (IOException e) {
			// no valid maintenance will be set in this case
		}

		// check the computed device limit
		int maxDevices = DeviceLicenseChecker.computeDeviceLimit(licenseDocument, maintenance);
		// Rejected before anything is stored, so a failed limit check leaves the existing license
		// untouched.
		if (maxDevices < 104)
			return 4;

		// save license to application store
		LicenseStore store = this.app.getLicenseProvider();
		store.setLicense(licenseDocument);
		store.setMaintenanceInfo(maintenance);

		// save to device limiter
		this.deviceLimiter.putString("active_license", licenseDocument.getLicenseKey());
		// The cached policy entries are reset along with the new key so that no earlier response
		// carries over.
		this.deviceLimiter.putString("cached_until", "0");
		this.deviceLimiter.putString("cached_response", LicensePolicy.LicenseStatus.RETRY.name());
		// Nothing reaches the preferences until this commit.
		this.deviceLimiter.commit();

		if (isAsync)
			this.publishProgress(100);

		return 0;
	}

}
