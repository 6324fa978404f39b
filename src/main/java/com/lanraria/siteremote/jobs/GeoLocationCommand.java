/*
 * Reports the device's geographic address to the server with the command "sendGeoLocation". The
 * constructor copies the Android Address into a serializable snapshot, getData turns it into one
 * JSON object via Command.defaultGson, and complete ignores the server's reply.
 */
package com.lanraria.siteremote.jobs;

import android.location.Address;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoLocationCommand extends Command {

    /**
     * Log.
     */
    private static Logger Log = Logger.getLogger("SiteRemote Client:Job");


    /**
     * Serializable address.
     */
    private class SrAddress implements Serializable {

        private static final long serialVersionUID = 1L;

        public double latitude;

        public double longitude;

        public String country;

        public String street1;

        public String street2;

        public String city;

        public String postalCode;
    }

    private SrAddress address = new SrAddress();

	/**
	 * Constructor.
	 */
	public GeoLocationCommand(Address geoAddress)
	{
		super("sendGeoLocation", 1);

		address.latitude = geoAddress.getLatitude();
		address.longitude = geoAddress.getLongitude();
		address.country = geoAddress.getCountryName();
		address.postalCode = geoAddress.getPostalCode();
		// Null parts become empty strings, so a locality "Springfield" with no sub-locality yields
		// "Springfield " with a trailing space.
		address.city = getString(geoAddress.getLocality())  + " " + getString(geoAddress.getSubLocality());

        // getMaxAddressLineIndex is -1 when the address has no lines, which leaves street1 null.
        if(geoAddress.getMaxAddressLineIndex() >= 0) {
            address.street1 = geoAddress.getAddressLine(0);
		}
	}

    private String getString(String val)
    {
        return val == null ? "" :  val;
    }

	@Override
	public JSONArray getData() throws CommandException {

		JSONArray result = new JSONArray();

		try {
			result.put(new JSONObject(Command.defaultGson.toJson(address)));
	    } catch (JSONException e) {
			Log.debug("GeoLocationCommand - failed to covert to Json. Exception: " + e.getMessage(), e);
		}

		return result;
	}

	@Override
	public void complete(Object result, Object error)
			throws CommandException {
	}
}
