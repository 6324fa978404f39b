/*
 * Serializes any payload with Gson and reparses the JSON text into org.json, giving a
 * single-element argument array whose element is a JSONArray or a JSONObject depending on asArray.
 */
package com.lanraria.siteremote.jobs;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleCommand<T> extends Command {

    public SimpleCommand(String name, int protocolVersion, T objectToSerialize, boolean asArray, Gson gson) {
		super(name, protocolVersion);
		
		this.data = objectToSerialize;
		
		{
			// A null Gson falls back to the shared defaultGson from Command.
			this.gson = ((gson != null) ? gson : defaultGson);
		}
		
		this.dataIsArray = asArray;
	}

	@Override
	public JSONArray getData() {

		JSONArray arguments = new JSONArray();
		
		try
		{			
			String json = gson.toJson(data);
			
			Object object;
		
	        if (dataIsArray) {
	            object = new JSONArray(json);
	        } else {
	        	object = new JSONObject(json);
	        }
	        
	        arguments.put(object);
		}
		catch (JSONException e)
		{
			// On a parse failure, such as asArray not matching the serialized shape, callers
			// receive null instead of an array.
			arguments = null;
			
			e.printStackTrace();
		}
		
		return arguments;
	}

	private T data;
    private Gson gson;
	private boolean dataIsArray;

}
