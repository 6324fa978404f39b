/*
 * Reads typed settings, looked up by string resource IDs, from a SharedPreferences store, and
 * falls back to defaults declared in resources. An instance wraps either the app's default
 * preferences or a named private file. On construction it fills a static per-file map from key
 * string to the resource ID of its default, and writes any missing default into the store. Each
 * getter resolves the key text, prefers the stored value, reparses a stored string when the stored
 * type differs, and otherwise parses the default resource. resetToDefaults removes every stored
 * key and then reloads the defaults, which writes them back.
 */
package com.lanraria.android.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.lanraria.android.ArrayRes;
import com.lanraria.android.ResourceIds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class LanraRiaPreferences {
	SharedPreferences prefs;
	Resources resources;
	Context context;
	String fileName;
	/**
	 * Maps a key string to the resource ID of its default: a string resource, or a string-array
	 * resource for string sets. It is the same map object held in the static tables, so all
	 * instances over one file share it.
	 */
	HashMap<String,Integer> fileDefaults;
	/**
	 * Defaults for the default preferences; valuesByFile holds one map per file name. Because both
	 * are static, defaults load once per process for each file unless reset or left empty.
	 */
	static HashMap<String,Integer> defaultValues = new HashMap<String,Integer>();
	static HashMap<String,HashMap<String,Integer>> valuesByFile = new HashMap<String,HashMap<String,Integer>>();
	
	public static LanraRiaPreferences getInstance(Context context) {
		// Returns a new instance on every call, bound to the application context rather than the
		// caller's.
		return new LanraRiaPreferences(context.getApplicationContext());
	}
	
	public LanraRiaPreferences(Context context, String fileName) {
		prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		resources = context.getResources();
		this.context = context;
		// The first instance for a file name creates its map, and later instances reuse it, so
		// loadDefaults runs only while that map is still empty.
		if (!valuesByFile.containsKey(fileName))
			valuesByFile.put(fileName, new HashMap<String, Integer>());
		this.fileName = fileName;
		this.fileDefaults = valuesByFile.get(fileName);
		// Locks the shared map so two instances over the same file do not fill it at the same
		// time.
		synchronized (fileDefaults) {
			if (fileDefaults.isEmpty())
				loadDefaults();	
		}
	}

	public LanraRiaPreferences(Context context) {
		// fileName stays null here, which makes loadDefaults take the branch that registers the
		// full settings list.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		resources = context.getResources();
		fileDefaults = defaultValues;
		synchronized (fileDefaults) {
			if (fileDefaults.isEmpty())
				loadDefaults();
		}
	}

	public SharedPreferences.Editor edit() {
		return prefs.edit();
	};
	
	public boolean getBoolean(int keyId) {
		boolean value = false;
		String key = resources.getString(keyId);
		// A stored value always wins over the default, even when it equals the default's text.
		if (prefs.contains(key)) {
			try {
				value = prefs.getBoolean(key, false);
			}
			catch (ClassCastException e) {
				value = Boolean.parseBoolean(prefs.getString(key, "false"));
			}
		}
		else if(fileDefaults.containsKey(key)) {
			value = Boolean.parseBoolean(resources.getString(fileDefaults.get(key)));
		}
		// False when the key is neither stored nor given a default.
		return value;
	}
	
	public float getFloat(int keyId) {
		float value = 0;
		String key = resources.getString(keyId);
		if (prefs.contains(key)) {
			try {
				value = prefs.getFloat(key, 0);
			}
			catch (ClassCastException e) {
				value = Float.parseFloat(prefs.getString(key, "0"));
			}
		}
		else if(fileDefaults.containsKey(key)) {
			value = Float.parseFloat(resources.getString(fileDefaults.get(key)));
		}
		// 0 when the key is neither stored nor given a default.
		return value;
	}
	
	public int getInt(int keyId) {
		int value = 0;
		String key = resources.getString(keyId);
		if (prefs.contains(key)) {
			try {
				value = prefs.getInt(key, 0);
			}
			catch (ClassCastException e) {
				value = Integer.parseInt(prefs.getString(key, "0"));
			}
		}
		else if(fileDefaults.containsKey(key)) {
			value = Integer.parseInt(resources.getString(fileDefaults.get(key)));
		}
		return value;
	}
	
	public String getString(int keyId) {
		String value = null;
		String key = resources.getString(keyId);
		// Has no type fallback, so a key stored as a non-string still throws ClassCastException.
		// The result is null when there is neither a stored value nor a default.
		if (prefs.contains(key)) {
			value = prefs.getString(key, null);
		}
		else if(fileDefaults.containsKey(key)) {
			value = resources.getString(fileDefaults.get(key));
		}
		return value;
	}
	
	public Set<String> getStringSet(int keyId) {
		Set<String> value = null;
		String key = resources.getString(keyId);
		if (prefs.contains(key)) {
			value = prefs.getStringSet(key, null);
		}
		else if(fileDefaults.containsKey(key)) {
			// Builds a new HashSet from the array resource on each call, so duplicate array
			// entries collapse into one.
			value = new HashSet<String>();
			for (String v: resources.getStringArray(fileDefaults.get(key)))
				value.add(v);
		}
		return value;
	}
	
	public void registerOnChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		prefs.registerOnSharedPreferenceChangeListener(listener);
	}
	
	public void unregisterOnChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		prefs.unregisterOnSharedPreferenceChangeListener(listener);
	}
	
	public void resetToDefaults() {
		SharedPreferences.Editor edit = prefs.edit();
		// Removes each key individually, including keys that have no registered default.
		Set<String> keys = prefs.getAll().keySet();
		for (String s: keys) {
			edit.remove(s);
		}
		// commit writes synchronously and reports success. Defaults reload only after the removal
		// is persisted, and the reload rewrites each default because none of the keys remain.
		if (edit.commit()) {
			synchronized (fileDefaults) {
				loadDefaults();
			}
		}
	}
	
	private void loadDefaults() {
		// Cleared first, so a reload replaces the old entries instead of mixing with them.
		fileDefaults.clear();
		// A null name means the default preferences. The two named files each register one string
		// default, and any other name registers none, which leaves the map empty and makes each
		// new instance reload.
		if (fileName == null) {
			setDefaultBoolean(resources, ResourceIds.setting_restart, ResourceIds.setting_restart_default);
			setDefaultBoolean(resources, ResourceIds.setting_enable_protection_mode, ResourceIds.setting_enable_protection_mode_default);
			setDefaultBoolean(resources, ResourceIds.setting_use_back_button, ResourceIds.setting_use_back_button_default);
			setDefaultBoolean(resources, ResourceIds.setting_splash_screen, ResourceIds.setting_splash_screen_default);
			setDefaultBoolean(resources, ResourceIds.setting_url_filter_block_unknown, ResourceIds.setting_url_filter_block_unknown_default);
			setDefaultBoolean(resources, ResourceIds.setting_showOnStartup, ResourceIds.setting_showOnStartup_default);
			setDefaultBoolean(resources, ResourceIds.setting_desktop_user_agent, ResourceIds.setting_desktop_user_agent_default);
			setDefaultBoolean(resources, ResourceIds.setting_private_browsing, ResourceIds.setting_private_browsing_default);
			setDefaultBoolean(resources, ResourceIds.setting_url_filter_external_resources, ResourceIds.setting_url_filter_external_resources_default);
			setDefaultBoolean(resources, ResourceIds.setting_sitecoach_enabled, ResourceIds.setting_sitecoach_enabled_default);
			setDefaultBoolean(resources, ResourceIds.setting_daily_sleep, ResourceIds.setting_daily_sleep_default);
			setDefaultBoolean(resources, ResourceIds.setting_zoom_activated, ResourceIds.setting_zoom_activated_default);
			setDefaultBoolean(resources, ResourceIds.setting_restart, ResourceIds.setting_restart_default);
			setDefaultBoolean(resources, ResourceIds.setting_daily_reboot, ResourceIds.setting_daily_reboot_default);
			setDefaultBoolean(resources, ResourceIds.setting_facedetection_paint_on_gui, ResourceIds.setting_facedetection_paint_on_gui_default);
			setDefaultBoolean(resources, ResourceIds.setting_facedetection_use_opencv, ResourceIds.setting_facedetection_use_opencv_default);
			
			// Int defaults are stored as ints, so a resource string "300" becomes 300, and later
			// getInt calls succeed without the string fallback.
			setDefaultInt(resources, ResourceIds.setting_licenseAccepted, ResourceIds.setting_licenseAccepted_default);
			setDefaultInt(resources, ResourceIds.setting_acceptedOnVersion, ResourceIds.setting_acceptedOnVersion_default);
			setDefaultInt(resources, ResourceIds.setting_auto_restart_interval, ResourceIds.setting_auto_restart_interval_default);
			setDefaultInt(resources, ResourceIds.setting_daily_wakeup_time, ResourceIds.setting_daily_wakeup_time_default);
			setDefaultInt(resources, ResourceIds.setting_daily_sleep_time, ResourceIds.setting_daily_sleep_time_default);
			setDefaultInt(resources, ResourceIds.setting_daily_reboot_time, ResourceIds.setting_daily_reboot_time_default);
			setDefaultInt(resources, ResourceIds.setting_facedetection_fps_limit, ResourceIds.setting_facedetection_fps_limit_default);
			setDefaultInt(resources, ResourceIds.setting_facedetection_max_width, ResourceIds.setting_facedetection_max_width_default);
			setDefaultInt(resources, ResourceIds.setting_facedetection_max_height, ResourceIds.setting_facedetection_max_height_default);
			setDefaultInt(resources, ResourceIds.setting_lock_timeout, ResourceIds.setting_lock_timeout_default);
			
			setDefaultFloat(resources, ResourceIds.setting_facedetection_relative_face_size, ResourceIds.setting_facedetection_relative_face_size_default);
			setDefaultString(resources, ResourceIds.setting_screensaver_activation, ResourceIds.setting_screensaver_activation_default);
			setDefaultString(resources, ResourceIds.setting_restart_interval, ResourceIds.setting_restart_interval_default);
			setDefaultString(resources, ResourceIds.setting_orientation, ResourceIds.setting_orientation_default);
			setDefaultString(resources, ResourceIds.setting_logging_loglevel, ResourceIds.setting_logging_loglevel_default);
			setDefaultString(resources, ResourceIds.setting_esc_menu_password, ResourceIds.setting_esc_menu_password_default);
			setDefaultString(resources, ResourceIds.setting_skin_filter_rules, ResourceIds.setting_skin_filter_rules_default);
			setDefaultString(resources, ResourceIds.setting_skin, ResourceIds.setting_skin_default);
			setDefaultString(resources, ResourceIds.setting_url_filter_rules, ResourceIds.setting_url_filter_rules_default);
			setDefaultString(resources, ResourceIds.setting_startpage, ResourceIds.setting_startpage_default);
			setDefaultString(resources, ResourceIds.setting_screensaver, ResourceIds.setting_screensaver_default);
			setDefaultString(resources, ResourceIds.setting_data_dir, ResourceIds.setting_data_dir_default);
			setDefaultString(resources, ResourceIds.setting_sitecoach_filter, ResourceIds.setting_sitecoach_filter_default);
			
			// String-set defaults take an array resource ID rather than a string resource ID.
			setDefaultStringSet(resources, ResourceIds.setting_apps, ArrayRes.setting_apps_default);
			setDefaultStringSet(resources, ResourceIds.setting_sitecoach_categories, ArrayRes.setting_sitecoach_categories_default);
			setDefaultStringSet(resources, ResourceIds.setting_screensaver_activators, ArrayRes.setting_screensaver_activators_default);
		}
		else if (fileName.equals("assets_screensavers_default")) {
			setDefaultString(resources, ResourceIds.settings_screensavers_default_schedule, ResourceIds.settings_screensavers_default_schedule_default);
		}
		else if (fileName.equals("assets_startpages_custom")) {
			setDefaultString(resources, ResourceIds.settings_startpages_custom_url, ResourceIds.settings_startpages_custom_url_default);
		}
	}
	
    /**
     * The default is recorded in the map even when a value is already stored, so the getters still
     * have a fallback after the key is removed. The store is written only when the key is missing,
     * using apply, which updates memory at once and writes to disk asynchronously.
     */
    private void setDefaultString(Resources r, int keyId, int valId) {
		String key = r.getString(keyId);
		fileDefaults.put(key, valId);
		if (!prefs.contains(key)) {
			SharedPreferences.Editor edit = prefs.edit(); 
			edit.putString(key, resources.getString(fileDefaults.get(key)));
			edit.apply();
		}
	}
		
	private void setDefaultInt(Resources r, int keyId, int valId) {
		String key = r.getString(keyId);
		fileDefaults.put(key, valId);
		if (!prefs.contains(key)) {
			SharedPreferences.Editor edit = prefs.edit(); 
			// Throws NumberFormatException if the default resource text is not an integer.
			edit.putInt(key, Integer.parseInt(resources.getString(fileDefaults.get(key))));
			edit.apply();
		}
	}

	private void setDefaultBoolean(Resources r, int keyId, int valId) {
		String key = r.getString(keyId);
		fileDefaults.put(key, valId);
		if (!prefs.contains(key)) {
			SharedPreferences.Editor edit = prefs.edit(); 
			edit.putBoolean(key, Boolean.parseBoolean(resources.getString(fileDefaults.get(key))));
			edit.apply();
		}
	}
	
	private void setDefaultFloat(Resources r, int keyId, int valId) {
		String key = r.getString(keyId);
		fileDefaults.put(key, valId);
		if (!prefs.contains(key)) {
			SharedPreferences.Editor edit = prefs.edit(); 
			edit.putFloat(key, Float.parseFloat(resources.getString(fileDefaults.get(key))));
			edit.apply();
		}
	}
	
	private void setDefaultStringSet(Resources r, int keyId, int arrayValId) {
		String key = r.getString(keyId);
		fileDefaults.put(key, arrayValId);
		
		// Stores a set built from every array entry only when the key is absent.
		if (!prefs.contains(key)) {
			SharedPreferences.Editor edit = prefs.edit();
			Set<String> value = new HashSet<String>();
			for (String v: resources.getStringArray(fileDefaults.get(key))) {
				value.add(v);
			}
		
			edit.putStringSet(key, value);
			edit.apply();
		}
	}
}
