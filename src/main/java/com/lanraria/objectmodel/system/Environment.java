/*
 * Resolves path templates and named values for callers reached over RPC as "system.environment".
 * expandPath scans its input for references written as $(Name) or %Name% and replaces each one
 * with the result of getVariable. It joins the literal pieces and the values with path separators.
 * getVariable first checks a fixed set of names tied to the Android context, assets, storage, the
 * site-remote registration and the build, and only then falls back to a map filled through
 * addVariable. Storage directories come from a replaceable DeviceEnvironment.
 */
package com.lanraria.objectmodel.system;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import common.util.device.DeviceEnvironment;
import io.files.FileUtils;
import io.files.PathUtils;
import org.apache.commons.lang3.StringUtils;

import com.google.inject.Inject;
import com.lanraria.android.full.R;
import com.lanraria.core.ContextHolder;
import com.lanraria.core.PackageManagerProvider;
import com.lanraria.core.ResourceProvider;
import com.lanraria.licensing.DeviceIdentity;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;
import com.lanraria.siteremote.ConnectionInfo;
import com.lanraria.siteremote.Registration;
import com.lanraria.siteremote.blackboard.Ref;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@RPCInterface("system.environment")
public class Environment {

	/**
	 * Source for the asset-backed paths that getVariable returns for CommonData, LanraRia and
	 * config.
	 */
	private final ResourceProvider assetProvider;
	
	private ContextHolder contextProvider;
	
	/**
	 * Created in the constructor and replaceable through setEnvironment; the storage getters and
	 * isExternalStorageRemovable delegate to whichever instance is current.
	 */
	private DeviceEnvironment environment;
	
	/**
	 * Holds values added by addVariable and the cached application labels. getVariable reads it
	 * only after the built-in names, so an added entry named like a built-in, such as AppData, is
	 * never returned.
	 */
	private Map<String, String> variables = new HashMap<String, String>();
	
	private PackageManagerProvider packageManagerProvider;
	
	private Registration siteRemoteRegistration;
	
	@Inject
	public Environment(Registration siteRemoteRegistration, ResourceProvider assetProvider, ContextHolder contextProvider, PackageManagerProvider packageManagerProvider) {
		this.assetProvider = assetProvider;
		this.environment = new DeviceEnvironment();
		this.contextProvider = contextProvider;
		this.packageManagerProvider = packageManagerProvider;
		this.siteRemoteRegistration = siteRemoteRegistration;
	}
	
	private boolean findVariable(String inputPath, Ref<Integer> curPos, Ref<String> fromCurPosToVariablePart, Ref<String> variable) {
		// Start and end markers pair by index: "$(" closes with ")" and "%" closes with "%".
		return findVariable(inputPath, new String[] { "$(", "%" }, new String[] { ")", "%" }, curPos, fromCurPosToVariablePart, variable);
	}
	
	@RPCHideMethod
	public void addVariable(String key, String value) {
		// An existing key is overwritten. A key spelled exactly ApplicationLabel or
		// LongApplicationLabel also stops that label from being loaded, so the added value is
		// returned instead.
		variables.put(key, value);
	}
	
	@RPCMethod("expand")
	public String expandPath(String inputPath) {
		inputPath = PathUtils.normalizeSeparators(inputPath);
		StringBuilder outputPath = new StringBuilder();
		
		Ref<Integer> curPos = new Ref<Integer>(0);
		Ref<String> varNameWithSeparators = new Ref<String>();
		Ref<String> varName = new Ref<String>();
		// Each pass appends the literal text before the next reference, then that reference's
		// value. Example: "$(A)b$(C)" gives A's value, a separator (because "b" does not start
		// with one), "b", another separator, then C's value.
		while(findVariable(inputPath, curPos, varNameWithSeparators, varName)) {
			if(outputPath.length() > 0 && !FileUtils.isSeparator(outputPath.charAt(outputPath.length() - 1))) {
				if(varNameWithSeparators.get().length() > 0 && !FileUtils.isSeparator(varNameWithSeparators.get().charAt(0))) {
					outputPath.append(File.separator);
				}
			}
			// When the output already ends in a separator, a leading separator on the literal part
			// is dropped, so the two do not double up.
			if(outputPath.length() > 0 && FileUtils.isSeparator(outputPath.charAt(outputPath.length() - 1))) {
				if(varNameWithSeparators.get().length() > 0 && FileUtils.isSeparator(varNameWithSeparators.get().charAt(0))) {
					outputPath.append(varNameWithSeparators.get().substring(1));
				} else {
					outputPath.append(varNameWithSeparators.get());
				}
			} else {
				outputPath.append(varNameWithSeparators.get());
			}
			// The lookup runs after the literal part is appended, so an unknown name drops only
			// the reference itself and the surrounding text is kept.
			String value = getVariable(varName.get());
			if(value != null) {
				// A value always starts a new path component when the output is non-empty, so
				// "a$(X)" becomes "a", a separator, then X's value.
				if(outputPath.length() > 0 && !FileUtils.isSeparator(outputPath.charAt(outputPath.length() - 1))) {
					outputPath.append(File.separator);
				}
				outputPath.append(value);
			} else {
				Log.d("Environment", "Unknown variable " + varName.get());
			}
		}
		
		// Text after the last reference is copied as is. Unlike in the loop, no separator is
		// inserted here, so "$(A)b" joins A's value and "b" directly. A leading separator is
		// dropped only if the output already ends in one.
		if(curPos.get() < inputPath.length()) {
			if(outputPath.length() > 0 && FileUtils.isSeparator(outputPath.charAt(outputPath.length() - 1))) {
				if(FileUtils.isSeparator(inputPath.charAt(curPos.get()))) {
					outputPath.append(inputPath.substring(curPos.get() + 1));
				} else {
					outputPath.append(inputPath.substring(curPos.get()));
				}
			} else {
				outputPath.append(inputPath.substring(curPos.get()));
			}
		}
		return PathUtils.normalizeSeparators(outputPath.toString());
	}
	
	public File getDataDirectory() {
		return environment.getDataDirectory();
	}
	
	public DeviceEnvironment getEnvironment() {
		return environment;
	}
	
	public File getExternalStorageDirectory() {
		return environment.getExternalStorageDirectory();
	}
	
	@MethodRunOnUIThread
	@RPCMethod("getVariable")
	public String getVariable(String variable) {
		// NativeLibraryDir is matched with equalsAny, which compares case-sensitively; every other
		// built-in name ignores case.
		if(StringUtils.equalsAny(variable, "NativeLibraryDir")) {
			ApplicationInfo appInfo = contextProvider.getContext().getApplicationInfo();
			return appInfo.nativeLibraryDir;
		} else if(StringUtils.equalsIgnoreCase(variable, "AppData")) {
			return contextProvider.getContext().getFilesDir().getPath();
		} else if(StringUtils.equalsIgnoreCase(variable, "CommonApplicationData")) {
			return FileUtils.getAssetFile(assetProvider, "CommonData").getPath();
		} else if(StringUtils.equalsIgnoreCase(variable, "LanraRiaPath")) {
			return FileUtils.getAssetFile(assetProvider, "LanraRia").getPath();
		} else if(StringUtils.equalsIgnoreCase(variable, "ExternalStorage")) {
			return getExternalStorageDirectory().getPath();
		} else if(StringUtils.equalsIgnoreCase(variable, "LanraRiaData")) {
			return getExternalStorageDirectory().getPath() + "/LanraRia/data";
		} else if(StringUtils.equalsIgnoreCase(variable, "AppCachePath")) {
			// Built from android.os.Environment directly rather than the DeviceEnvironment field,
			// so setEnvironment does not change AppCachePath or LanraRiaDownloads.
			return new File(PathUtils.join(android.os.Environment.getExternalStorageDirectory().getAbsolutePath(), "LanraRia"), "appcache").getAbsolutePath();
		} else if(StringUtils.equalsIgnoreCase(variable, "LanraRiaDownloads")) {
			return new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "LanraRia").getAbsolutePath();
		} else if(StringUtils.equalsIgnoreCase(variable, "LanraRiaConfig")) {
			return FileUtils.getAssetFile(assetProvider, "config").getPath();
		} else if(StringUtils.equalsIgnoreCase(variable, "AppCommonDataDirectory") || StringUtils.equalsIgnoreCase(variable, "ApplicationCommonDataDirectory")) {
			return getExternalStorageDirectory().getPath() + "/LanraRia/";
		} else if(StringUtils.equalsIgnoreCase(variable, "newline")) {
			return java.lang.System.getProperty("line.separator");
		} else if(StringUtils.equalsIgnoreCase(variable, "DeviceModel")) {
			return Build.MODEL;
		} else if(StringUtils.equalsIgnoreCase(variable, "CurrentLocale")) {
			return java.util.Locale.getDefault().toString();
		}
		// Labels are cached in the variable map and then returned by the lookup below
		if(StringUtils.equalsIgnoreCase(variable, "LongApplicationLabel") && !variables.containsKey(variable)) {
			Context context = contextProvider.getContext();
			PackageManager packageManager = packageManagerProvider.get();
			// The cache key keeps the caller's casing, so "longapplicationlabel" and
			// "LongApplicationLabel" are each loaded and stored on their own.
			variables.put(variable, (String)packageManager.getApplicationLabel(context.getApplicationInfo()));
		}
		if(StringUtils.equalsIgnoreCase(variable, "ApplicationLabel") && !variables.containsKey(variable)) {
			String applicationLabel = contextProvider.getContext().getString(R.string.short_app_name);
			variables.put(variable, applicationLabel);
		}
		// When no connection info is registered, this name and SiteRemotePort fall through to the
		// variable map, so an entry added under the same spelling acts as a fallback.
		if(StringUtils.equalsIgnoreCase(variable, "SiteRemoteServer")) {
			ConnectionInfo connect = siteRemoteRegistration.getConnectionInfo();
			if(connect != null) {
				return connect.server;
			}
		}
		if(StringUtils.equalsIgnoreCase(variable, "SiteRemotePort")) {
			ConnectionInfo connect = siteRemoteRegistration.getConnectionInfo();
			if(connect != null) {
				return String.valueOf(connect.port);
			}
		}
		if(StringUtils.equalsIgnoreCase(variable, "Platform")) {
			return "android";
		}
		if(StringUtils.equalsIgnoreCase(variable, "InstallationId")) {
			return DeviceIdentity.getInstallationId(contextProvider.getContext());
		}
		// Unknown names return null after a verbose log, and expandPath then leaves the reference
		// out.
		String value = variables.get(variable);
		if (value == null) {
			Log.v("Environment", "unknown variable $(" + variable + ")");
		}
		return value;
	}
	
	@RPCMethod("os")
	public String getOs() {
		return "android";
	}
	
	public boolean isExternalStorageRemovable() {
		return environment.isExternalStorageRemovable();
	}
	
	// Finds the nearest variable reference at or after curPos, using the earliest matching start marker
	private boolean findVariable(String inputPath, String[] startMarkers, String[] endMarkers, Ref<Integer> curPos, Ref<String> fromCurPosToVariablePart, Ref<String> variable) {
		int foundVarAt = -1;
		int foundStartMarkerIndex = -1;
		for(int i = 0; i < startMarkers.length; ++i) {
			// Each marker is searched from curPos, and the smallest hit wins.
			int pos = inputPath.indexOf(startMarkers[i], curPos.get());
			if(pos != -1 && (foundVarAt == -1 || pos < foundVarAt)) {
				foundVarAt = pos;
				foundStartMarkerIndex = i;
			}
		}
		if(foundVarAt != -1) {
			// The end marker is searched only after the start marker, so "%%" yields an empty
			// name.
			int endPos = inputPath.indexOf(endMarkers[foundStartMarkerIndex], foundVarAt + startMarkers[foundStartMarkerIndex].length());
			if(endPos == -1) {
				// A missing closing marker aborts the whole expansion; expandPath does not catch
				// this, so "%Foo" reaches its caller as an IllegalArgumentException.
				throw new IllegalArgumentException(String.format("Path does contain \"%s\", but closing \"%s\" is missing.", startMarkers[foundStartMarkerIndex], endMarkers[foundStartMarkerIndex]));
			}
			fromCurPosToVariablePart.set(inputPath.substring(curPos.get(), foundVarAt));
			// curPos moves just past the closing marker. Example: "$(Foo)/x" gives prefix "",
			// endPos 5, name substring(2, 5) = "Foo", and curPos 6.
			curPos.set(endPos + 1);
			variable.set(inputPath.substring(foundVarAt + startMarkers[foundStartMarkerIndex].length(), endPos - endMarkers[foundStartMarkerIndex].length() + 1));
			return true;
		}
		return false;
	}
	
	public void setEnvironment(DeviceEnvironment environment) {
		this.environment = environment;
	}
}
