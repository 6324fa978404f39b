/*
 * Bridges the registration service to RPC as "siteRemote.registration". Simple queries pass
 * straight through, and the asynchronous register and unregister results become object-model
 * callbacks. Each callback carries a RegistrationError converted to JSON, or null on success. A
 * successful registration starts SiteRemoteService through the current activity, and every
 * unregistration stops it, whatever the outcome.
 */
package com.lanraria.objectmodel.siteRemote;

import android.content.Intent;
import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.core.ActivityProvider;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.siteremote.ConnectionInfo;
import com.lanraria.siteremote.Registration.AddMachineBehaviour;
import com.lanraria.siteremote.Registration.SendRegistrationCallable;
import com.lanraria.siteremote.Registration.SendUnregistrationCallable;
import com.lanraria.siteremote.RegistrationError;
import com.lanraria.siteremote.RegistrationInfo;
import com.lanraria.siteremote.SiteRemoteService;

import org.json.JSONException;
import org.json.JSONObject;

@RPCInterface("siteRemote.registration")
public class Registration {
	private final ActivityProvider activityProvider;
	private final com.lanraria.siteremote.Registration registration;
	private final ObjectModel objectModel;
	
    @Inject
    public Registration(com.lanraria.siteremote.Registration registration, ObjectModel objectModel, ActivityProvider activityProvider) {
		this.activityProvider = activityProvider;
		this.registration = registration;
		this.objectModel = objectModel;
	}
    
    /**
     * Null maps to null, which is how callbacks signal success. If a put fails, the partly filled
     * object is still returned after logging.
     */
    private JSONObject convertToJson(RegistrationError error) {
        if (error != null)
        {
        	JSONObject retVal = new JSONObject();
        	try {
				retVal.put("code", error.code);
	            retVal.put("detail", error.detail);
	            retVal.put("message", error.message);
			} catch (JSONException e) {
				Log.wtf("Registration", "Error converting error object to JSON.");
			}
            
            return retVal;            
        }
        else
            return null;
    }

    
    public void deleteRegistrationInfo() {
        registration.deleteRegistrationInfo();
    }

    public ConnectionInfo getConnectionInfo() {
        return registration.getConnectionInfo();
    }

    public Boolean isRegistered() {
        return registration.isRegistered();
    }

    /**
	 * Registers with the given connection. On success the SiteRemoteService
	 * is started; the result is reported through the callback.
	 * 
	 * @param connection
	 * @param info
	 * @param machineExists
	 * @param callbackID
	 */
    public void register(ConnectionInfo connection, RegistrationInfo info, boolean machineExists, final int callbackID) {
        // machineExists picks the behaviour: true replaces an existing machine entry, and false
        // has the service report an error instead.
        registration.register(connection, info, machineExists ? AddMachineBehaviour.ReplaceMachine : AddMachineBehaviour.ReturnError, 
        		new SendRegistrationCallable() {
					
					@Override
					public void completed(RegistrationError error, String token, String guid) {
						// The service is started only on success, but the callback below is sent
						// in both cases.
						if(error == null)
							activityProvider.getActivity().startService(new Intent(activityProvider.getActivity(), SiteRemoteService.class));

						// Token and guid are forwarded exactly as the registration service
						// supplied them, alongside the error JSON or null.
						objectModel.sendCallback(callbackID, null, convertToJson(error), token, guid);
					}
			    });
    }

    public void unregister(ConnectionInfo connection, final int callbackID) {
        registration.unregister(connection, new SendUnregistrationCallable() {
			
			@Override
			public void completed(RegistrationError error) {
				// The service is stopped before the callback, even if unregistration reported an
				// error.
				activityProvider.getActivity().stopService(new Intent(activityProvider.getActivity(), SiteRemoteService.class));

				objectModel.sendCallback(callbackID, null, convertToJson(error));
			}
		});
    }

}
