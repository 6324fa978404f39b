/*
 * Holds the values read from one app manifest. AppRepository fills the protected fields directly,
 * because the constructor is protected and there are no setters. Equality and hashing use the guid
 * alone, so two objects with the same guid act as one in sets and maps, and the guid must be set
 * before either is called. The URI getters resolve manifest-relative paths against baseUri and
 * return null when either part is missing.
 */
package com.lanraria.apps;

import android.net.Uri;

import org.json.JSONObject;

public class AppInfo {
	protected Uri baseUri;
	protected String[] modes;
	protected String name;
	protected String guid;
	protected String version;
	protected String startupUrl;
	protected String configUrl;
	protected String stringTablePath;
	protected String titleString;
	protected String descriptionString;
	protected String iconUrl;
	protected int order;
	protected boolean nonImmersive;
	protected String engine;
	protected String iconScales;
	protected String visibility;
	protected JSONObject hints;
	protected String[] permissions;

	protected AppInfo() {

	}

	public Uri getBaseUri() {
		return baseUri;
	}

	public String getDescription() {
		return descriptionString;
	}

	public String getGuid() {
		return guid;
	}

	public JSONObject getHints() {
		return hints;
	}

	public String getIconScales() {
		return iconScales;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AppInfo && guid.equals(((AppInfo) o).guid);
	}

	/**
	 * For a manifest without iconUrl, the field holds optString's empty string rather than null.
	 * In that case this returns baseUri with an empty segment appended.
	 */
	public Uri getIconUri() {
		if (baseUri != null && iconUrl != null) {
			return Uri.withAppendedPath(baseUri, iconUrl);
		}
		return null;
	}

	public String[] getModes() {
		return modes;
	}

	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		return guid.hashCode();
	}

	public boolean isNonImmersive() {
		return this.nonImmersive;
	}

	public int getOrder() {
		return order;
	}

	/**
	 * startupUrl is a required manifest key, so for parsed manifests only a missing baseUri gives
	 * null here.
	 */
	public Uri getStartupUri() {
		if (baseUri != null && startupUrl != null) {
			return Uri.withAppendedPath(baseUri, startupUrl);
		}
		return null;
	}

	public String getStringTablePath() {
		return stringTablePath;
	}

	public String getTitle() {
		return titleString;
	}

	public String getVisibility() {
		return visibility;
	}
}
