/*
 * Lets the object model listen for and send Android broadcasts. registerReceiver gives out an
 * integer ID and wraps a callback ID in a BroadcastReceiver. That receiver turns the extras of
 * each received intent into a JSON object and passes it to objectModel.sendCallback. The receiver
 * is kept in receivers under its ID and registered with BroadcastController. removeReceiver and
 * dispose look up receivers by ID and unregister them. sendBroadcast builds an Intent from a JSON
 * options object and hands it to the same controller.
 */
package com.lanraria.objectmodel.system.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.google.inject.Inject;
import com.lanraria.core.BroadcastController;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@RPCInterface("system.android.broadcast")
public class Broadcast implements Disposable {

	
	// data members
	private final BroadcastController broadcast;
	private final ObjectModel objectModel;
	/**
	 * Source of receiver IDs: each registerReceiver call takes the current value and then
	 * increments it, so IDs run 0, 1, 2 and one instance never hands out the same ID twice.
	 */
	int nextID = 0;
	/**
	 * Maps each handed-out ID to its receiver, so that removeReceiver and dispose can find the
	 * object that was registered with BroadcastController.
	 */
	private HashMap<Integer, BroadcastReceiver> receivers = new HashMap<Integer,BroadcastReceiver>();
	
	// constructor
	@Inject
	public Broadcast(BroadcastController broadcast, ObjectModel objectModel) {
		super();
		this.broadcast = broadcast;
		this.objectModel = objectModel;
	}
	
	/**
	 * Object model disposables must implement this method.
	 * When the object model is destroyed the dispose method of all
	 * registered interfaces are called.
	 */
	@Override
	public void dispose() {
		// The keys are copied first because removeReceiver removes entries from receivers while
		// this loop runs.
		for (Integer id : new ArrayList<Integer>(receivers.keySet())) {
			removeReceiver(id);
		}
	}
	
	/**
	 * Registers a callback to be called for a broadcast of the given action.
	 * The callback is called with the extras of the received intent.
	 * 
	 * @param action
	 *      Broadcast action of the intent to register for.
	 * @param callbackID
	 *      ID used to call the callback on broadcast.
	 *      
	 * @return        
	 *      A unique ID used in the removeReceiver method.
	 */
	public int registerReceiver(String action, final int callbackID) {
		final int id = nextID;
		nextID++;
		
		BroadcastReceiver receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// intents without extras are reported with an empty object
				if (intent.getExtras() == null) {
					objectModel.sendCallback(callbackID, null, new JSONObject());
					return;
				}
				Set<String> keys = intent.getExtras().keySet();
				ArrayList<JSONArray> extras = new ArrayList<JSONArray>();
				JSONObject extrasJSON = new JSONObject();
				for (String key : keys) {
					try {
						// Each extra is read as a Serializable and stored under its own key; a key
						// whose value put rejects is left out instead of failing the whole
						// callback.
						extrasJSON.put(key, intent.getExtras().getSerializable(key));
					} catch (JSONException e) { }
					
				}
				objectModel.sendCallback(callbackID, null, extrasJSON);
			}
		};
		
		this.receivers.put(id, receiver);
		// The receiver is stored before it is registered, so its ID can always be removed later;
		// the filter matches only the one action given.
		broadcast.registerReceiver(receiver, new IntentFilter(action));
		return id;
	}
	
	/**
	 * Unregisters the receiver that has been registered by the given id.
	 * 
	 * @param id
	 *      Id of the receiver to remove.
	 */
	public void removeReceiver(int id) {
	    broadcast.unregisterReceiver(receivers.remove(id));
	}
	
	/**
	 * Sends a broadcast with the given broadcast dispatcher.
	 * The object model might not be allowed to send permission protected
	 * broadcasts.
	 * 
	 * @param options
	 *      The options for the new broadcast.
	 */
	public void sendBroadcast(JSONObject options) throws JSONException {
		Intent intent = new Intent();
		
		if (options.has("action")) {
			intent.setAction(options.getString("action"));
		}
		if (options.has("data")) {
			intent.setData(Uri.parse(options.getString("data")));
		}
		if (options.has("categories")) {
			JSONArray categories = options.getJSONArray("categories");
			for (int i = 0; i < categories.length(); i++) {
				intent.addCategory(categories.getString(i));
			}
		}
		if (options.has("type")) {
			// setType would clear the data URI set above, so the type is applied together with the
			// current data and both are kept.
			intent.setDataAndType(intent.getData(), options.getString("type"));
		}
		if (options.has("component")) {
			// The component string must be in the package/class form that ComponentName parses.
			intent.setComponent(ComponentName.unflattenFromString(options.getString("component")));
		}
		if (options.has("extras")) {
			JSONArray extras = options.getJSONArray("extras");
			for (int i = 0; i < extras.length(); i++) {
				// Each entry carries string fields key, type and value; for example {key:n,
				// type:int, value:5} puts the int 5 under n. A type that matches no branch adds
				// nothing, char takes only the first character, and an unparsable number throws.
				JSONObject pair = extras.getJSONObject(i);
				String key = pair.getString("key");
				
				String type = pair.getString("type");
				
				String value = pair.getString("value");
				if (type.equalsIgnoreCase("string")) {
					intent.putExtra(key, value);
				} else if (type.equalsIgnoreCase("boolean") || type.equalsIgnoreCase("bool")) {
					intent.putExtra(key, Boolean.parseBoolean(value));
				} else if (type.equalsIgnoreCase("byte")) {
					intent.putExtra(key, Byte.parseByte(value));
				} else if (type.equalsIgnoreCase("char")) {
					intent.putExtra(key, value.charAt(0));
				} else if (type.equalsIgnoreCase("short")) {
					intent.putExtra(key, Short.parseShort(value));
				} else if (type.equalsIgnoreCase("int") || type.equalsIgnoreCase("integer")) {
					intent.putExtra(key, Integer.parseInt(value));
				} else if (type.equalsIgnoreCase("float")) {
					intent.putExtra(key, Float.parseFloat(value));
				} else if (type.equalsIgnoreCase("double")) {
					intent.putExtra(key, Double.parseDouble(value));
				} else if (type.equalsIgnoreCase("charSequence")) {
					intent.putExtra(key, (CharSequence)value);
				}
			}
		}
		if (options.has("flags")) {
			// setFlags replaces any flags already on the intent instead of adding to them.
			intent.setFlags(options.getInt("flags"));
		}
		broadcast.sendBroadcast(intent, false);
		
	}
}
