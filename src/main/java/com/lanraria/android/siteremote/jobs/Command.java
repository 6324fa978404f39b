/*
 * Base for named, versioned commands that produce their data as a JSON array through getData.
 * Subclasses share one Gson, built once from getDefaultGsonBuilder with adapters for Joda DateTime
 * and Duration and for byte arrays. complete rejects a JSONObject error by throwing
 * CommandException, while onError only records that the command failed.
 */
package com.lanraria.android.siteremote.jobs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lanraria.android.json.ByteArrayDeserializer;
import com.lanraria.android.json.ByteArraySerializer;
import com.lanraria.android.json.DateTimeDeserializer;
import com.lanraria.android.json.DateTimeSerializer;
import com.lanraria.android.json.DurationDeserializer;
import com.lanraria.android.json.DurationSerializer;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Command
{
	protected String name;

	protected int version;

	abstract public JSONArray getData() throws CommandException;

	protected static final Gson defaultGson = getDefaultGsonBuilder().create();

	/**
	 * Public, so callers can start from the same adapters and add their own before create.
	 */
	public static GsonBuilder getDefaultGsonBuilder()
	{
		GsonBuilder gsonBuilder = new GsonBuilder();

		gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeDeserializer());
		gsonBuilder.registerTypeAdapter(DateTime.class, new DateTimeSerializer());
		gsonBuilder.registerTypeAdapter(Duration.class, new DurationDeserializer());
		gsonBuilder.registerTypeAdapter(Duration.class, new DurationSerializer());

		gsonBuilder.registerTypeAdapter(byte[].class, new ByteArraySerializer());
		gsonBuilder.registerTypeAdapter(byte[].class, new ByteArrayDeserializer());

		return gsonBuilder;
	}

	public Command(String name, int version)
	{
		this.name = name;
		this.version = version;
	}

	public String getName()
	{
		return name;
	}

	public int getVersion()
	{
		return version;
	}

	public void complete(Object data, Object error) throws CommandException
	{
		checkIfError(error);
	}

	public void onError(Exception e)
	{
		failed = true;
	}

	/**
	 * Only onError sets this; nothing in this class clears it.
	 */
	private boolean failed = false;

	protected void checkIfError(Object error) throws CommandException
	{
		// Only a JSONObject error counts; null or any other type is ignored.
		if (error != null && error instanceof JSONObject)
		{
			throw new CommandException(name, error.toString());
		}
	}

	public boolean isFailed()
	{
		return failed;
	}
}
