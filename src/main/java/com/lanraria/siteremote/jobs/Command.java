/*
 * Base class for commands that produce a JSONArray payload. Subclasses supply getData; complete
 * turns a JSONObject error into a CommandException, onError marks the command failed, and one
 * shared Gson, built in the static block, serializes Joda DateTime and Duration values and byte
 * arrays through custom adapters.
 */
package com.lanraria.siteremote.jobs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.lanraria.json.gson.ByteArrayDeserializer;
import com.lanraria.json.gson.ByteArraySerializer;
import com.lanraria.json.gson.DateTimeDeserializer;
import com.lanraria.json.gson.DateTimeSerializer;
import com.lanraria.json.gson.DurationDeserializer;
import com.lanraria.json.gson.DurationSerializer;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Command {
	protected String name;
	protected int version;
	private boolean failed = false;
	/**
	 * Built once in the static block below, before any subclass uses it.
	 */
	protected static final Gson defaultGson;
	
	public Command(String name, int version) {
		this.name = name;
		this.version = version;
	}
	
	public abstract JSONArray getData() throws CommandException;

	public String getName() {
		return name;
	}

	public int getVersion() {
		return version;
	}
	
	public boolean isFailed() {
		return failed;
	}
	
	public void complete(Object result, Object error) throws CommandException {
		checkIfError(error);
	}
	
	public void onError(Exception ex) {
		failed = true;
	}

	/**
	 * Only a JSONObject error throws, with its text as the message; null or other error types pass
	 * silently.
	 */
	protected void checkIfError(Object error) throws CommandException {
		if (error != null && error instanceof JSONObject) {
			throw new CommandException(name, error.toString());
		}
	}

	/**
	 * Returns a new builder on each call, so callers can add settings without changing
	 * defaultGson.
	 */
	public static GsonBuilder getDefaultGsonBuilder() {
		GsonBuilder gsonBuilder = new GsonBuilder();
			
		gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeDeserializer());
		gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeSerializer());
		
	  	gsonBuilder.registerTypeAdapter(Duration.class, new DurationDeserializer());
    	gsonBuilder.registerTypeAdapter(Duration.class, new DurationSerializer());
    	
    	gsonBuilder.registerTypeAdapter(byte[].class, new ByteArraySerializer());
    	gsonBuilder.registerTypeAdapter(byte[].class, new ByteArrayDeserializer());
		return gsonBuilder;
	}	
	
	static {
		defaultGson = getDefaultGsonBuilder().create();
	}


}
