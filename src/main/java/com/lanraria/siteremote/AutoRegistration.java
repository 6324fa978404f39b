/*
 * A background thread, started by the constructor, polls check. When the file is present and
 * parses, check stops SiteRemoteService, unregisters any earlier registration if the file supplies
 * old credentials, and sends a new registration through Registration. On success the file is
 * deleted and the callback restarts the service if connection info exists. On failure the file
 * stays for the next poll. The running field links the poll loop to the asynchronous callback, so
 * no new attempt begins while one is outstanding.
 */
package com.lanraria.siteremote;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import com.google.inject.Inject;
import com.lanraria.core.ContextHolder;
import com.lanraria.util.Log;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Every 10 seconds, looks for LanraRia/autoregistration.config on external storage and registers
 * the device with its settings.
 */
public class AutoRegistration {

	public interface AutoRegistrationCallback {
		void completed(ConnectionInfo conInfo, RegistrationInfo regInfo);
	}

	ContextHolder contextProviderInterface;
	Registration registration;
	Thread autoRegisterThread;
	
	@Inject
	public AutoRegistration(ContextHolder contextProviderInterface, final Registration registration) {
		this.contextProviderInterface = contextProviderInterface;
		this.registration = registration;
		// The loop never ends, and an interrupt only cuts the current sleep short.
		autoRegisterThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				while (true) {
					autoRegister();
					try {
						Thread.sleep(10000);
					} catch (InterruptedException ie) {
					}
				}
			}
		}, "SiteRemoteAutoRegisterThread");
		autoRegisterThread.start();
	}
	
	boolean running = false;
	private void autoRegister() {
		// running is set from check's result and cleared by the callback, so a tick that finds an
		// attempt still outstanding returns without reading the file again.
		if (running) { 
			Log.getInstance().verbose(Log.AppNames.siteRemoteClient, 6000, "Autoregistration autoRegister skipping, still running");
			return;
		}
		running = check(new AutoRegistrationCallback() {
			@Override
			public void completed(ConnectionInfo conInfo, RegistrationInfo regInfo) {
				// The service is restarted only when Registration holds connection info after the
				// attempt; check stopped it before registering.
				if (registration.getConnectionInfo() != null) {
					Log.getInstance().verbose(Log.AppNames.siteRemoteClient, 6000, "Autoregistration autoRegister connectionInfo present");
					Context context = contextProviderInterface.getContext();
					context.startService(new Intent(context, SiteRemoteService.class));
					Log.getInstance().verbose(Log.AppNames.siteRemoteClient, 6000, "Autoregistration autoRegister starting siteremote service");
				}
				running = false;
				Log.getInstance().verbose(Log.AppNames.siteRemoteClient, 6000, "Autoregistration autoRegister stopped");
			}
		});
		if (running)
			Log.getInstance().verbose(Log.AppNames.siteRemoteClient, 6000, "Autoregistration autoRegister started");
	}
	
	private String get(Document doc, String name) {
		// Takes the text of the first element with this local name in the configuration namespace,
		// anywhere in the document. It returns null when there is none, so absent optional fields
		// stay null.
		NodeList nl = doc.getElementsByTagNameNS("urn:schemas-lanraria-com:configuration", name);
		if (nl.getLength() > 0)
			return nl.item(0).getTextContent();
		return null;
	}

	private void register(final ConnectionInfo connectionInfo, final RegistrationInfo registrationInfo, final File autoregistration, final AutoRegistrationCallback callback) {
		Log.getInstance().verbose(Log.AppNames.siteRemoteClient, 6000, "Autoregistration register");
		registration.register(connectionInfo, registrationInfo, Registration.AddMachineBehaviour.AddMachine, new Registration.SendRegistrationCallable() {
			@Override
			public void completed(RegistrationError err, String token, String guid) {
				if (err == null) {
					Log.getInstance().verbose(Log.AppNames.siteRemoteClient, 6000, "Autoregistration successful");
					// The file is deleted only after a successful registration; if the delete
					// fails it is logged, and the attempt still counts as a success.
					if (!autoregistration.delete())
						Log.getInstance().warn(Log.AppNames.siteRemoteClient, 6000, "Autoregistration file could not be deleted");
					callback.completed(connectionInfo, registrationInfo);
				}
				else {
					// On error the file is kept so the next poll retries, and the callback
					// receives nulls.
					Log.getInstance().warn(Log.AppNames.siteRemoteClient, 6000, String.format("Autoregistration failed, keeping file: code: %s detail: %s message: %s", err.code, err.detail, err.message));
					callback.completed(null, null);
				}
			}
		});
	}
	
	/**
	 * Check and optionally register SiteRemote.Android using autoregistration file.
	 */
	public boolean check(final AutoRegistrationCallback callback) {
		// Returns false with no side effects when storage, the file or the context is unavailable,
		// so autoRegister leaves running false and tries again on the next tick.
		File sdcard = Environment.getExternalStorageDirectory();
		if (sdcard == null)
			return false;
		final File autoregistration = new File(sdcard, "LanraRia/autoregistration.config");
		if (!autoregistration.exists() || !autoregistration.isFile() || !autoregistration.canRead())
			return false;
		Context context = contextProviderInterface.getContext();
		if (context == null)
			return false;

		Log.getInstance().verbose(Log.AppNames.siteRemoteClient, 6000, "Autoregistration check starting");

		final ConnectionInfo connectionInfo = registration.getConnectionInfo();
		final ConnectionInfo info = new ConnectionInfo();
		final RegistrationInfo upreg = new RegistrationInfo();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			try {
				// Where the parser supports this feature, any file that declares a DOCTYPE is
				// rejected.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document doc = db.parse(autoregistration);
			info.server = get(doc, "server");
			// A missing or non-numeric port makes parseInt throw NumberFormatException, which is
			// an IllegalArgumentException. The last handler logs it and check returns false.
			info.port = Integer.parseInt(get(doc, "port"));
			info.userName = get(doc, "user-name");
			String p = get(doc, "password");
			if (p != null)
				info.password = new String(Base64.decode(p, Base64.DEFAULT), "UTF-8");
			upreg.displayName = get(doc, "display-name");
			upreg.street1 = get(doc, "street-1");
			upreg.street2 = get(doc, "street-2");
			upreg.postalCode = get(doc, "postal-code");
			upreg.city = get(doc, "city");
			upreg.state = get(doc, "state");
			upreg.country = get(doc, "country");
			upreg.notes = get(doc, "notes");
			// A null or an empty display name both fall back to the device model.
			if (upreg.displayName == null || upreg.displayName.isEmpty())
				upreg.displayName = Build.MODEL;
			// Stopped only once the file has been read: a file that fails to parse leaves it running.
			context.stopService(new Intent(context, SiteRemoteService.class));
			Log.getInstance().verbose(Log.AppNames.siteRemoteClient, 6000, "Autoregistration check stopping siteremote service");
			// Unregister the previous registration with the old credentials before registering again
			if (connectionInfo != null) {
				// The old user name and password are written into the object returned by
				// getConnectionInfo, which is then used to unregister.
				connectionInfo.userName = get(doc, "old-user-name");
				String oldPassword = get(doc, "old-password");
				// Both old values must be non-empty; otherwise the unregister step is skipped and
				// registration goes ahead directly.
				if (oldPassword != null && connectionInfo.userName != null && !oldPassword.isEmpty() && !connectionInfo.userName.isEmpty()) {
					connectionInfo.password = new String(Base64.decode(oldPassword, Base64.DEFAULT), "UTF-8");
					registration.unregister(connectionInfo, new Registration.SendUnregistrationCallable() {
						@Override
						public void completed(RegistrationError err) {
							// The new registration is sent whatever err holds, so a failed
							// unregister does not stop it.
							AutoRegistration.this.register(info, upreg, autoregistration, callback);
						}
					});
					// Returning true marks an attempt as outstanding until the callback runs.
					return true;
				}
			}

			register(info, upreg, autoregistration, callback);
			return true;
		} catch (SAXException e) {
			Log.getInstance().errorWithThrowable(Log.AppNames.siteRemoteClient, 6000, "Autoregistration check error", e);
		} catch (IOException e) {
			Log.getInstance().errorWithThrowable(Log.AppNames.siteRemoteClient, 6000, "Autoregistration check error", e);
		} catch (ParserConfigurationException e) {
			Log.getInstance().errorWithThrowable(Log.AppNames.siteRemoteClient, 6000, "Autoregistration check error", e);
		} catch (IllegalArgumentException e) {
			Log.getInstance().errorWithThrowable(Log.AppNames.siteRemoteClient, 6000, "Autoregistration check error", e);
		}
		return false;
	}
}
