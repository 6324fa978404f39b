/*
 * Registers and unregisters this device as a machine with a remote service over XMPP, and keeps
 * the result locally. register and unregister each queue a task on the injected executor. The task
 * logs in through connect, wraps the client in an XmppRpc and sends a registerMachine or
 * unregisterMachine call. It reports through a callback and closes the connection before the
 * caller hears back. A successful registration writes guid, token, host and port to the private
 * "SiteRemote" preferences, which getConnectionInfo and isRegistered read back.
 * deleteRegistrationInfo wipes those preferences and three blackboards, and unregister triggers it
 * from its response callback.
 */
package com.lanraria.siteremote;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.lanraria.core.ContextHolder;
import com.lanraria.core.PackageManagerProvider;
import com.lanraria.siteremote.XmppRpc.Request;
import com.lanraria.siteremote.XmppRpc.Response;
import com.lanraria.siteremote.XmppRpc.ResponseListener;
import com.lanraria.siteremote.blackboard.BlackboardDbOpenHelper;
import com.lanraria.siteremote.blackboard.BlackboardException;
import com.lanraria.siteremote.blackboard.BlackboardInterface;
import com.lanraria.siteremote.blackboard.SqLiteBlackboardManager;
import com.lanraria.util.Log;

import org.apache.commons.lang3.RandomStringUtils;

import java.io.IOException;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Registration {

	/**
	 * Tells the server what to do when registering; the enum's code, not its name or ordinal, is
	 * sent as the first registerMachine parameter, e.g. ReplaceMachine sends 1.
	 */
	public static enum AddMachineBehaviour {
		AddMachine(0),
		ReplaceMachine(1),
		ReturnError(2);
		
		private int code;
		
		private AddMachineBehaviour(final int aCode) {
			code = aCode;
		}
		
		public int getCode() {
			return code;
		}
	}
	
	/**
	 * Receives a registration result: on success error is null and token and guid carry the
	 * server's values, while on every failure path error is set and both strings are null.
	 */
	public static interface SendRegistrationCallable {
		void completed(final RegistrationError error, final String token, final String guid);
	}
	
	/**
	 * Receives an unregistration result, where a null error means the server answered without an
	 * error object.
	 */
	public static interface SendUnregistrationCallable {
		void completed(final RegistrationError error);
	};
	
	/**
	 * Runs every register and unregister task, so those methods return before any network work
	 * starts and the callable fires later.
	 */
	private final ExecutorService executorService;
	
	private final ContextHolder contextProvider;
	
	private final PackageManagerProvider packageManagerProvider;
	
	@Inject
	public Registration(final ExecutorService anExecutorService, final ContextHolder aContext,
			final PackageManagerProvider aPackageManagerProvider) {
		executorService = anExecutorService;
		contextProvider = aContext;
		packageManagerProvider = aPackageManagerProvider;
	}
	
	/**
	 * Empties one blackboard by removing every key matching "*"; a BlackboardException is only
	 * printed, so deleteRegistrationInfo still goes on to the next blackboard, and the finally
	 * block closes the interface in every case.
	 */
	private void RemoveBlackboardValues(final SqLiteBlackboardManager aBlackboardManager,final String aBlackBoardName) {
		final BlackboardInterface anInterface = aBlackboardManager.Get(aBlackBoardName);
		try {
			anInterface.RemoveAll("*");
		} catch (BlackboardException e) {
			e.printStackTrace();
		} finally {
			anInterface.Close();
		}
	}
	
	/**
	 * Connects and logs in with a random ten-character resource and returns the logged-in client;
	 * any connect or login failure propagates to the caller after the half-open connection is
	 * closed.
	 */
	private XmppClient connect(final String aHost, final int aPort,
			final String aUserName, final String aPassword) throws XMPPException, IOException, SmackException {
		final XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
		
		// The connection requires encryption, checks the hostname with the platform's default
		// HTTPS verifier and sends no presence on login.
		builder.setServiceName(aHost)
			.setHost(aHost)
			.setPort(aPort)
			.setSecurityMode(ConnectionConfiguration.SecurityMode.required)
			.setSendPresence(false)
			.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
		
		final XMPPTCPConnectionConfiguration connectionConfiguration = builder.build();

		// The reply timeout is global Smack state in milliseconds; both send methods read it back
		// as their RPC timeout, so each waits up to 100 seconds.
		System.setProperty("smack.debugEnabled", "false");
		SmackConfiguration.setDefaultPacketReplyTimeout(100000);
		final XmppClient finalClient = new XmppClient(connectionConfiguration);
		
		if (finalClient.isConnected()) {
			finalClient.disconnect();
		}
		
		// loggedIn stays false if connect or login throws, which lets the finally block close the
		// socket before the exception leaves the method.
		boolean loggedIn = false;
		try {
			//throws XMPPException
			finalClient.connect();
			
			//throws XMPPException
			finalClient.login(aUserName, aPassword, RandomStringUtils.randomAlphanumeric(10));
			loggedIn = true;
		} finally {
			if (!loggedIn && finalClient.isConnected()) {
				finalClient.disconnect();
			}
		}
		
		return finalClient;
	}

	/**
	 * Pairs the RPC id taken from anXmppRpc with the registerMachine method and the positional
	 * parameters built by getParams.
	 */
	private Request createRegisterMachineRequest(final AddMachineBehaviour aBehaviour, final RegistrationInfo aRegistrationInfo, final XmppRpc anXmppRpc) {
		Request request = new Request();
		request.setId(anXmppRpc.getId());
		request.setMethod("registerMachine");

		JSONArray params = getParams(aBehaviour, aRegistrationInfo);
		request.setParams(params);
		return request;
	}
	
	/**
	 * unregisterMachine takes the guid first and the token second; swapping the two puts would
	 * send them in the wrong positions.
	 */
	private XmppRpc.Request createUnregisterMachineRequest(final String aToken, final String aGuid, final XmppRpc anXmppRpc) {
		Request request = new Request();
		request.setId(anXmppRpc.getId());
		request.setMethod("unregisterMachine");

		JSONArray params = new JSONArray();
		params.put(aGuid);
		params.put(aToken);
		request.setParams(params);
		return request;
	}

	/**
	 * Builds the positional parameters in a fixed order: behaviour code, display name, address
	 * object, time zone ID, notes, version and DIEType.
	 */
	private JSONArray getParams(final AddMachineBehaviour aBehaviour, final RegistrationInfo aRegistrationInfo) {
		JSONArray params = new JSONArray();

		params.put(aBehaviour.getCode());
		params.put(aRegistrationInfo.displayName);
		
		JSONObject addr = null;
		
		try {
			// org.json's put drops a key whose value is null, so missing address parts are left
			// out rather than sent as null.
			addr = new JSONObject();
			addr.put("street1", aRegistrationInfo.street1);
			addr.put("street2", aRegistrationInfo.street2);
			addr.put("postalCode", aRegistrationInfo.postalCode);
			addr.put("city", aRegistrationInfo.city);
			addr.put("state", aRegistrationInfo.state);
			addr.put("country", aRegistrationInfo.country);
		} catch (JSONException e) {
			addr = null;
		} finally {
			// The finally block keeps the address in third position even when building it fails,
			// adding null instead so later parameters do not shift.
			params.put(addr);
		}

		String version = null;
		String versionName = "2.11 build 8554";

		// Keeps only the text before " build ": "2.11 build 8554" matches and group 1 gives
		// "2.11", while a string without that shape is sent unchanged.
		Pattern countryPrefsPattern = Pattern.compile("(\\S+)\\s+build\\s+(\\S+).*");

		final Matcher m = countryPrefsPattern.matcher(versionName);
		if (m.matches()) {
			version = m.group(1);
		} else {
			version = versionName;
		}
		
		params.put(TimeZone.getDefault().getID());
		params.put(aRegistrationInfo.notes);
		params.put(version);
		
		final int DIEType = 2099167;
		params.put(DIEType);
		
		return params;
	}

	/**
	 * Sends aRequest and turns the listener callbacks into one SendRegistrationCallable result; a
	 * transport failure becomes code 0, detail 0 and the exception message.
	 */
	private void sendRegistrationRequest(final XmppRpc.Request aRequest, final XmppRpc anXmppRpc,
			final ConnectionInfo aConnectionInfo, final SendRegistrationCallable aCallable) {
		Log.getInstance().verbose(Log.AppNames.siteRemoteClient, 6000, "Registration sendRegistrationRequest");
		anXmppRpc.SendRpcRequest(aRequest, SmackConfiguration.getDefaultPacketReplyTimeout(), new ResponseListener() {

			@Override
			public void onError(Exception e) {
				Log.getInstance().verbose(Log.AppNames.siteRemoteClient, 6000, "Registration sendRegistrationRequest onError");
				aCallable.completed(new RegistrationError(0, 0, e.getMessage()), null, null);
			}

			@Override
			public void onResponse(Response aResponse) {
				Log.getInstance().verbose(Log.AppNames.siteRemoteClient, 6000, "Registration sendRegistrationRequest onResponse");
				final Object result = aResponse.getResult();
				// Any JSON object result counts as success even if token or guid is absent, in
				// which case optString yields null for that value.
				if (result != null && result != JSONObject.NULL && result instanceof JSONObject) {
					JSONObject json = (JSONObject) result;
					final String token = json.optString("token", null);
					final String guid = json.optString("guid", null);
					
					// Saving happens before the callable fires, so getConnectionInfo already sees
					// the new registration when the caller is notified; a null guid stored here
					// makes getConnectionInfo report no registration.
					saveRegistrationInfo(token, guid);
					
					aCallable.completed(null, token, guid);
				} else {
					final Object error = aResponse.getError();
					if (error != null && error != JSONObject.NULL && error instanceof JSONObject) {
						JSONObject json = (JSONObject) aResponse.getError();
						// Missing code or data fields fall back to -1.
						int code = json.optInt("code", -1);
						int data = json.optInt("data", -1);
						String message = json.optString("message", null);
						
						aCallable.completed(new RegistrationError(code, data, message), null, null);
					} else {
						// A response with neither an object result nor an object error is reported
						// as code 0.
						aCallable.completed(new RegistrationError(0, 0, "Invalid response"), null, null);
					}
				}
			}

			// Writes into the same preferences that getConnectionInfo reads, storing host and port
			// from aConnectionInfo alongside the server-issued guid and token; commit writes
			// synchronously and a failure is only logged.
			private void saveRegistrationInfo(final String aToken, final String aGuid) {
				Log.getInstance().verbose(Log.AppNames.siteRemoteClient, 6000, "Registration sendRegistrationRequest saveRegistrationInfo");
				final SharedPreferences prefs = contextProvider.getContext().getSharedPreferences("SiteRemote", Context.MODE_PRIVATE);
				
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("guid", aGuid);	
				editor.putString("token", aToken);
				editor.putString("host", aConnectionInfo.server);
				editor.putInt("port", aConnectionInfo.port);
				
				final boolean saveResult = editor.commit();
				if (!saveResult) {
					android.util.Log.wtf("SiteRemoteRegistration", "Could not save registration info");
				}
			}

		});
	}
	
	/**
	 * Success is judged only by the absence of an error object; the result value is not inspected.
	 */
	private void sendUnregistrationRequest(final XmppRpc.Request aRequest, final XmppRpc anXmppRpc,
			final SendUnregistrationCallable aCallable) {
		anXmppRpc.SendRpcRequest(aRequest, SmackConfiguration.getDefaultPacketReplyTimeout(),
				new ResponseListener() {

					@Override
					public void onError(Exception e) {
						aCallable.completed(new RegistrationError(0, 0, e.getMessage()));
					}

					@Override
					public void onResponse(Response aResponse) {
						RegistrationError error = null;
						final Object theError = aResponse.getError();
						if (theError != null && theError != JSONObject.NULL && theError instanceof JSONObject) {
							JSONObject errorJson = (JSONObject) theError;
							// Starting from the no-argument RegistrationError keeps -1, -1 and
							// null for any field the error object lacks.
							error = new RegistrationError();
							error.code = errorJson.optInt("code", error.code);
							error.detail = errorJson.optInt("data", error.detail);
							error.message = errorJson.optString("message", error.message);
						}
						
						aCallable.completed(error);
					}
		});
	}
	
	/**
	 * Clears the whole "SiteRemote" preferences file, not only the keys saveRegistrationInfo
	 * writes, so isRegistered returns false afterwards; then it empties the three blackboards and
	 * removes the applied version from StC.
	 */
	public void deleteRegistrationInfo() {
		Log.getInstance().verbose(Log.AppNames.siteRemoteClient, 6000, "Registration deleteRegistrationInfo");
		final SharedPreferences prefs = contextProvider.getContext().getSharedPreferences("SiteRemote", Context.MODE_PRIVATE);
		final boolean saveResult = prefs.edit().clear().commit();
		if (!saveResult) {
			android.util.Log.wtf("SiteRemoteRegistration", "Could not clear registration info");
		}

		SqLiteBlackboardManager m = new SqLiteBlackboardManager(new BlackboardDbOpenHelper(contextProvider.getContext()),
				"CtS.");
		RemoveBlackboardValues(m,"CtS.");
		RemoveBlackboardValues(m,"Local.");
		RemoveBlackboardValues(m,"StC.");
		BlackboardInterface anInterface = m.Get("StC.");
		try{
			anInterface.RemoveAppliedVersion();
		}finally {
			anInterface.Close();
		}
		
		Log.getInstance().info(Log.AppNames.lanraRiaAndroid, 1000, "removed blackboard entries - CtS.*, StC.*, Local.*");
	}
	
	/**
	 * Rebuilds the stored registration: no stored guid yields null, otherwise host defaults to
	 * "server.example", port to 5222 and token to null.
	 */
	public ConnectionInfo getConnectionInfo() {
		final SharedPreferences prefs = contextProvider.getContext().getSharedPreferences("SiteRemote", Context.MODE_PRIVATE);
		ConnectionInfo result = new ConnectionInfo();
		result.guid = prefs.getString("guid", null);
		
		if (result.guid == null) {
			result = null;
		} else {
			result.server = prefs.getString("host", "server.example");
			result.token = prefs.getString("token", null);
			result.port = prefs.getInt("port", 5222);
		}
		
		return result;
	}
	
	/**
	 * True exactly when a guid is stored.
	 */
	public Boolean isRegistered() {
		return getConnectionInfo() != null;
	}

	/**
	 * Returns at once; connecting, logging in and sending registerMachine run on executorService,
	 * and aCallable is called with either the connect error or the server's answer.
	 */
	public void register(final ConnectionInfo aConnection,
			final RegistrationInfo aRegistrationInfo, final AddMachineBehaviour aBehaviour,
			final SendRegistrationCallable aCallable) {
		Log.getInstance().verbose(Log.AppNames.siteRemoteClient, 6000, "Registration register");
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				XmppClient finalClient;
				XmppRpc rpc;
				Log.getInstance().verbose(Log.AppNames.siteRemoteClient, 6000, "Registration connecting");
				try {
					finalClient = connect(aConnection.server, aConnection.port,
							aConnection.userName, aConnection.password);
					
					rpc = new XmppRpc(finalClient);
				} catch (Throwable e) {
					Log.getInstance().errorWithThrowable(Log.AppNames.lanraRiaAndroid, 1000, "Could not connect to XMPP server. Exception: "+e.getMessage(), e);
					Log.getInstance().errorWithThrowable(Log.AppNames.lanraRiaAndroid, 1000, e.getMessage(), e);
					// 1: connection failed, 2: authentication failed
					int errorCode = 1;
					// An XMPP error stanza sets the code to its condition's position in the
					// XMPPError.Condition enum; the PLAIN message check applies only when no
					// stanza is attached.
					if(e instanceof XMPPException.XMPPErrorException) {
						XMPPError error = ((XMPPException.XMPPErrorException)e).getXMPPError();
						if(error!=null) {
							errorCode = error.getCondition().ordinal();
						} else if(e.getMessage().contains("SASL authentication failed using mechanism PLAIN")) {
							errorCode = 2;
						}
					} else if (e instanceof SASLErrorException) {
						// Smack 4 reports a refused PLAIN login as its own exception.
						errorCode = 2;
					}
					// The chosen code goes out with detail 0, and no RPC is attempted after a
					// failed connect.
					aCallable.completed(new RegistrationError(errorCode, 0, e
							.getMessage()), null, null);
					Log.getInstance().warnWithThrowable(Log.AppNames.siteRemoteClient, 6000, "Registration connect failed:", e);
					return;
				}
				
				Log.getInstance().verbose(Log.AppNames.siteRemoteClient, 6000, "Registration connected");
				Request request = createRegisterMachineRequest(aBehaviour, aRegistrationInfo, rpc);
				sendRegistrationRequest(request, rpc, aConnection,
						new SendRegistrationCallable() {

							@Override
							public void completed(final RegistrationError error,
									final String token,
									final String guid) {
								if (error == null) {
									Log.getInstance().verbose(Log.AppNames.siteRemoteClient, 6000, "Registration sendRegistrationRequest callback");
								} else {
									Log.getInstance().verbose(Log.AppNames.siteRemoteClient, 6000,
											String.format("Registration sendRegistrationRequest callback error code: %s message: %s detail: %s",
													error.code, error.message, error.detail));
								}
								
								
								// The session is closed before the caller is notified, whatever
								// the outcome.
								if (finalClient.isConnected()) {
									finalClient.disconnect();
								}

								aCallable.completed(error, token, guid);
							}
						});
			}
		});
	}
	
	/**
	 * Works like register: the queued task logs in with aConnectionInfo's credentials and sends
	 * unregisterMachine with its stored guid and token.
	 */
	public void unregister(final ConnectionInfo aConnectionInfo, final SendUnregistrationCallable aCallable) {
		Log.getInstance().verbose(Log.AppNames.siteRemoteClient, 6000, "Registration unregister");
		executorService.submit(new Runnable() {

			@Override
			public void run() {

				XmppClient finalClient;
				XmppRpc rpc;
	
				Log.getInstance().verbose(Log.AppNames.siteRemoteClient, 6000, "Registration unregister connect");
				try {
					finalClient = connect(aConnectionInfo.server, aConnectionInfo.port,
							aConnectionInfo.userName, aConnectionInfo.password);
					
					rpc = new XmppRpc(finalClient);
				} catch (Throwable e) {
					Log.getInstance().errorWithThrowable(Log.AppNames.lanraRiaAndroid, 1000, "Could not connect to XMPP server. Exception: "+e.getMessage(),e);
					Log.getInstance().errorWithThrowable(Log.AppNames.lanraRiaAndroid, 1000, e.getMessage(),e);
					// 1: connection failed, 2: authentication failed
					int errorCode = 1;
					if(e instanceof XMPPException.XMPPErrorException) {
						XMPPError error = ((XMPPException.XMPPErrorException)e).getXMPPError();
						if(error!=null) {
							errorCode = error.getCondition().ordinal();
						} else if(e.getMessage().contains("SASL authentication failed using mechanism PLAIN")) {
							errorCode = 2;
						}
					} else if (e instanceof SASLErrorException) {
						// Smack 4 reports a refused PLAIN login as its own exception.
						errorCode = 2;
					}

					// A failed connect leaves the local registration untouched, so it remains
					// until a server reply allows removal.
					Log.getInstance().errorWithThrowable(Log.AppNames.siteRemoteClient, 6000, "Registration unregister connect failed", e);
					aCallable.completed(new RegistrationError(errorCode, 0, e.getMessage()));
					return;
				}

				Request request = createUnregisterMachineRequest(aConnectionInfo.token, aConnectionInfo.guid, rpc);
				sendUnregistrationRequest(request, rpc, new SendUnregistrationCallable() {

					@Override
					public void completed(RegistrationError error) {
						if (error == null) {
							Log.getInstance().verbose(Log.AppNames.siteRemoteClient, 6000, "Registration unregister sendUnregistrationRequest callback");
						} else {
							Log.getInstance().verbose(Log.AppNames.siteRemoteClient, 6000,
									String.format("Registration unregister sendUnregistrationRequest callback error code: %s message: %s detail: %s",
											error.code, error.message, error.detail));
						}
						
						// The connection is closed first, local registration is then removed when
						// allowed, and only after that is aCallable told, so the caller sees the
						// cleared state.
						if (finalClient.isConnected()) {
							finalClient.disconnect();
						}
						
						// on success or error code 5 the local registration is discarded
						if (error == null || error.code == 5) {
							deleteRegistrationInfo();
						}

						aCallable.completed(error);
					}
				});
			}
		});

	}
	
}
