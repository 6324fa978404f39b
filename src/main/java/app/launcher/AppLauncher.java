/*
 * Lists, launches, shows, hides and closes other installed apps, limited by a set of allowed
 * package names taken from the loaded configuration. buildAppInfo turns a package name into an
 * AppInfo and caches its icons as PNG files on external storage; the listing methods and getApp
 * are built on it. buildLaunchIntent repeats its checks but throws, and backs launchApp and
 * showApp. URI and intent launches accept only handlers from allowed packages, and the close
 * methods kill allowed background processes in repeated passes until one finds nothing or a second
 * passes.
 */
package app.launcher;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import app.settings.ConfigManager;
import app.settings.Configuration2;

import com.google.inject.Inject;
import com.lanraria.apps.AppManager;
import com.lanraria.util.Log;
import com.lanraria.watchdog.WatchDogSettings;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

public class AppLauncher {
	/**
	 * Starts empty and is replaced when the configuration loads, so until then isAllowed returns
	 * false and launchAllowedIntent and the close methods act on no package.
	 */
	Set<String> allowedPackages;

	Context context;
	PackageManager packageManager;
	ActivityManager activityManager;
	ScheduledExecutorService executorService;
	AppManager appManager;

	Log log;

	@Inject
	public AppLauncher(final Context currentContext, PackageManager packageManager, ActivityManager activityManager,
			ScheduledExecutorService executorService, ConfigManager configManager,
			AppManager lanraRiaAppManager, Log log) {
		this.context = currentContext;
		this.packageManager = packageManager;
		this.activityManager = activityManager;
		this.executorService = executorService;
		this.appManager = lanraRiaAppManager;
		this.allowedPackages = new HashSet<String>();
		this.log = log;

		// onLoaded replaces the whole set rather than adding to it; onError leaves the current set
		// unchanged.
		configManager.loadSettings(new ConfigManager.LoadCallback() {
			@Override
			public void onError(Exception e) {
			}

			@Override
			public void onLoaded(Configuration2 configuration) {
				allowedPackages = WatchDogSettings.getWhitelistedPackages(configuration);
			}

		});
	}

	public class AppInfo {
		String packageName;
		String label;
		String iconUrl;
		String largeIconUrl;

		public String getLabel() {
			return label;
		}

		public String getIconUrl() {
			return iconUrl;
		}

		public String getLargeIconUrl() {
			return largeIconUrl;
		}

		public String getPackageName() {
			return packageName;
		}
	}

	/**
	 * Convert Drawable into Bitmap
	 */

	private Bitmap toBitmap(Drawable drawable) {

		// A BitmapDrawable hands back its own bitmap; any other drawable is painted at its
		// intrinsic size onto a new ARGB_8888 bitmap, so it needs a positive intrinsic width and
		// height.
		Bitmap bitmap = null;
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}

		else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			// Bounds must be set before drawing, because a drawable's default bounds are empty and
			// it would paint nothing.
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}

		return bitmap;
	}

	/**
	 * Returns null for this app itself, packages with no launch intent, home apps, launch intents
	 * that do not resolve, labels not exactly equal to a non-null labelFilter (so "Camera" does
	 * not match "camera"), and activities whose resources cannot be loaded.
	 */
	private AppInfo buildAppInfo(String packageName, String labelFilter) {
		if (packageName.equals(context.getPackageName())) {
			return null;
		}
		
		Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);

		// don't allow apps without a launch intent or home (launcher) apps
		if (launchIntent == null || launchIntent.hasCategory(Intent.CATEGORY_HOME)) {
			return null;
		}

		ResolveInfo resolveInfo = packageManager.resolveActivity(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveInfo == null) {
			return null;
		}

		String label = resolveInfo.loadLabel(packageManager).toString();
		// The label check runs before any file work, so a filtered lookup writes icons only for
		// matching apps.
		if (labelFilter != null && !label.equals(labelFilter)) {
			return null;
		}

		File iconDirectory = new File(Environment.getExternalStorageDirectory(), "ExampleApp/icons");
		File largeIconDirectory = new File(Environment.getExternalStorageDirectory(), "ExampleApp/icons/large");

		File iconPath = new File(iconDirectory, packageName + ".png");
		File largeIconPath = new File(largeIconDirectory, packageName + ".png");

		if (!iconDirectory.exists()) {
			iconDirectory.mkdirs();
		}
		if (!largeIconDirectory.exists()) {
			largeIconDirectory.mkdirs();
		}

		// A non-zero icon resource lets both sizes be drawn from the app's own resources; zero
		// leaves only the single icon from loadIcon.
		int resourceId = resolveInfo.getIconResource();
		if (resourceId != 0) {
			Resources resources;
			try {
				resources = packageManager.getResourcesForActivity(launchIntent.getComponent());
			} catch (PackageManager.NameNotFoundException e) {
				return null;
			}

			DisplayMetrics metrics = resources.getDisplayMetrics();
			int densityDpi = metrics.densityDpi;

			// Icon files are written only when absent, so an existing PNG is reused unchanged on
			// later calls.
			if (!iconPath.exists()) {
				saveIcon(resources.getDrawableForDensity(resourceId, densityDpi), iconPath);
			}
			if (!largeIconPath.exists()) {
				// Doubling the density requests a higher-resolution variant, e.g. a 320 dpi screen
				// asks for the 640 dpi drawable.
				saveIcon(resources.getDrawableForDensity(resourceId, densityDpi * 2), largeIconPath);
			}
		} else {
			// we only have one icon, no need to write again if it already
			// exists
			if (!iconPath.exists()) {
				Drawable drawable = resolveInfo.loadIcon(packageManager);
				saveIcon(drawable, iconPath);
			}
		}

		AppInfo appInfo = new AppInfo();
		appInfo.packageName = packageName;
		appInfo.label = label;
		appInfo.iconUrl = "file://" + iconPath;
		// With no icon resource no large file exists, so the large URL points at the small icon.
		appInfo.largeIconUrl = "file://" + (resourceId != 0 ? largeIconPath : iconPath);
		return appInfo;

	}

	/**
	 * Applies buildAppInfo's checks but throws UnsupportedOperationException instead of returning
	 * null; the resolved activity is only checked for existence.
	 */
	private Intent buildLaunchIntent(AppInfo appInfo) {
		if (appInfo.packageName.equals(context.getPackageName())) {
			throw new UnsupportedOperationException("cannot launch ExampleApp as a system app");
		}
		
		Intent intent = packageManager.getLaunchIntentForPackage(appInfo.packageName);

		// ensure home apps and apps that cannot be launched for some reason
		// cannot be launched
		if (intent == null || intent.hasCategory(Intent.CATEGORY_HOME)) {
			throw new UnsupportedOperationException("cannot launch home app as a system app");
		}

		ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveInfo == null) {
			throw new UnsupportedOperationException("could not resolve activity for package " + appInfo.packageName);
		}

		return intent;
	}

	/**
	 * Encodes to PNG in memory first, then writes the bytes to the file; IO errors are swallowed,
	 * so buildAppInfo still records the path.
	 */
	private void saveIcon(Drawable drawable, File imageSrc) {
		Bitmap bitmap = toBitmap(drawable);

		ByteArrayOutputStream iconOutputStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, iconOutputStream);
		
		BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(imageSrc));
            bos.write(iconOutputStream.toByteArray());
        } catch (IOException e) {

        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {

                }
            }
        }
	}

	/**
	 * True when at least one activity matching the intent under MATCH_DEFAULT_ONLY belongs to an
	 * allowed package; no matching activity gives false.
	 */
	public boolean isAllowed(Intent intent) {
		List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		// check if any of the activities that can handle this intent are in the
		// list of allowed packages
		// if one is, it is ok to launch it
		for (ResolveInfo resolveInfo : resolveInfos) {
			if (allowedPackages.contains(resolveInfo.activityInfo.packageName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Builds the same ACTION_VIEW intent as launchUri, so true means launchUri would find an
	 * allowed handler for the same arguments.
	 */
	public boolean canViewUri(Uri uri, String mimeType) {
		if (allowedPackages == null) {
			throw new IllegalStateException("allowed aps not available");
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		
		
		
		// With no MIME type, handlers are matched on the URI alone.
		if (mimeType == null) {
			intent.setData(uri);
		} else {
			intent.setDataAndType(uri, mimeType);
		}
		return this.isAllowed(intent);
	}

	/**
	 * Repeats hiding the app and killing its background processes until a pass finds nothing left
	 * to wait on, or until one second has passed.
	 */
	public void closeSystemApp(AppInfo app) {
		// appsClosed gathers packages killed in any pass; appsLeftOpen is cleared each pass, so it
		// reflects only the final pass.
		Set<String> appsClosed = new HashSet<String>();
		Set<String> appsLeftOpen = new HashSet<String>();

		long stopAt = SystemClock.uptimeMillis() + 1000;
		
		while (true) {
			boolean waiting = false;
			
			hideApp(app);
			
			appsLeftOpen.clear();
			// go through the running apps and try to close this one if it is allowed
			for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
				for (String runningPackageName : appProcess.pkgList) {
					if (runningPackageName.equals(app.getPackageName()) && allowedPackages.contains(runningPackageName)) {
						// A foreground process is not killed; it only keeps the loop going so the
						// next pass calls hideApp again.
						if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
							//this is to report which app is being left open
							appsLeftOpen.add(runningPackageName);
							waiting=true;
						}

						// Importance numbers grow as processes matter less, so this catches
						// background and less important processes; visible or service processes
						// between the two thresholds are neither killed nor waited on.
						if (appProcess.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {

							activityManager.killBackgroundProcesses(runningPackageName);
							appsLeftOpen.add(runningPackageName);
							appsClosed.add(runningPackageName);
							waiting=true;
						}
					}
				}
			}
			
			
			// Ending here means the last pass found nothing, so appsLeftOpen is empty; passes
			// otherwise run back to back with no pause.
			if (!waiting) {
				break;
			}

			// exit loop if timeout
			if (SystemClock.uptimeMillis() >= stopAt) {
				break;
			}

		}
		
		//remove the ones that remained open from the closed, they need time to complete
		if (!appsLeftOpen.isEmpty()) {
			for (String string : appsLeftOpen) {
				log.warn(Log.AppNames.mainApp, 1000, "System app could not be closed: '" + string);
			}
			appsClosed.removeAll(appsLeftOpen);
		}
		
		for (String string : appsClosed) {
			log.info(Log.AppNames.mainApp, 1000, "System app closed: '" + string);
		}
	}

	/**
	 * Same loop as closeSystemApp, but each pass asks appManager to close all apps and acts on
	 * every allowed package.
	 */
	public void closeSystemApps() {
		Set<String> appsClosed = new HashSet<String>();
		Set<String> appsLeftOpen = new HashSet<String>();

		long stopAt = SystemClock.uptimeMillis() + 1000;
		
		while (true) {
			boolean waiting = false;
			
			appManager.closeAll();
			
			appsLeftOpen.clear();
			// go through the running apps and try to close any in the allowed packages
			for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
				for (String runningPackageName : appProcess.pkgList) {
					if (allowedPackages.contains(runningPackageName)) {
						if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
							//this is to report which app is being left open
							appsLeftOpen.add(runningPackageName);
							waiting=true;
						}

						if (appProcess.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {

							activityManager.killBackgroundProcesses(runningPackageName);
							appsLeftOpen.add(runningPackageName);
							appsClosed.add(runningPackageName);
							waiting=true;
						}
					}
				}
			}
			
			
			if (!waiting) {
				break;
			}

			// exit loop if timeout
			if (SystemClock.uptimeMillis() >= stopAt) {
				break;
			}

		}
		
		//remove the ones that remained open from the closed, they need time to complete
		if (!appsLeftOpen.isEmpty()) {
			for (String string : appsLeftOpen) {
				log.warn(Log.AppNames.mainApp, 1000, "System app could not be closed: '" + string);
			}
			appsClosed.removeAll(appsLeftOpen);
		}
		
		for (String string : appsClosed) {
			log.info(Log.AppNames.mainApp, 1000, "System app closed: '" + string);
		}
	}

	/**
	 * Keeps the order from getInstalledApplications; a non-null label keeps only exact label
	 * matches, so the result may be empty.
	 */
	public Iterable<AppInfo> getInstalledApps(String label) {
		List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);

		List<AppInfo> result = new ArrayList<AppInfo>(packages.size());
		for (int i = 0; i < packages.size(); i++) {
			AppInfo appInfo = buildAppInfo(packages.get(i).packageName, label);
			// app info is null for packages we don't want to expose,
			// e.g. this app, home apps and apps without a launch intent
			// so we exclude those here
			if (appInfo != null) {
				result.add(appInfo);
			}
		}

		return result;
	}

	public Iterable<AppInfo> getInstalledAppsSorted() {
		List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);

		List<AppInfo> result = new ArrayList<AppInfo>(packages.size());
		for (int i = 0; i < packages.size(); i++) {
			AppInfo appInfo = buildAppInfo(packages.get(i).packageName, null);
			// app info is null for packages we don't want to expose,
			// e.g. this app, home apps and apps without a launch intent
			// so we exclude those here
			if (appInfo != null) {
				result.add(appInfo);
			}
		}
		
		// String.compareTo is case-sensitive, so "Zoom" sorts before "apps" because uppercase
		// letters come first.
		Collections.sort(result, new Comparator<AppInfo>() {
			@Override
			public int compare(AppInfo lhs, AppInfo rhs) {
				return lhs.label.compareTo(rhs.label);
			}
		});

		return result;
	}

	/**
	 * Null when buildAppInfo rejects the package; may also write the app's icons to the cache.
	 */
	public AppInfo getApp(String packageName) {
		return buildAppInfo(packageName, null);
	}

	/**
	 * Brings the first listed task (most recent first) whose base activity belongs to another
	 * package to the front; if every task belongs to the app, nothing moves, though the log line
	 * is still written.
	 */
	public void hideApp(final AppInfo app) {
		log.info(Log.AppNames.mainApp, 1000, "System app hidden: '" + app.getPackageName());
		for (ActivityManager.RunningTaskInfo runningTaskInfo : activityManager.getRunningTasks(Integer.MAX_VALUE)) {
			if (!runningTaskInfo.baseActivity.getPackageName().equals(app.packageName)) {
				activityManager.moveTaskToFront(runningTaskInfo.id, 0);
				break;
			}
		}

	}

	/**
	 * NEW_TASK with MULTIPLE_TASK starts a fresh task even when the app already has one, unlike
	 * showApp.
	 */
	public void launchApp(final AppInfo appInfo) {
		Intent intent = buildLaunchIntent(appInfo);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		context.startActivity(intent);
		log.info(Log.AppNames.mainApp, 1000, "System app launched: " + appInfo.getPackageName());
	}

	/**
	 * Uses the first allowed handler in query order and fixes its component so no chooser appears;
	 * the passed intent is changed in place, and with no allowed handler nothing is started or
	 * logged.
	 */
	public void launchAllowedIntent(Intent intent) {
		// check that launching this intent is allowed
		// any apps that not in our allowed list will not be launched with this
		// intent
		List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolveInfo : resolveInfos) {
			if (allowedPackages.contains(resolveInfo.activityInfo.packageName)) {
				intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
				context.startActivity(intent);
				log.info(Log.AppNames.mainApp, 1000, "System app launched: '" + resolveInfo.activityInfo.packageName);
				break;
			}
		}
	}

	/**
	 * Throws only when allowedPackages is null; otherwise builds the view intent as canViewUri
	 * does and hands it to launchAllowedIntent.
	 */
	public void launchUri(Uri uri, String mimeType) {

		if (allowedPackages == null) {
			throw new IllegalStateException("allowed aps not available");
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		if (mimeType == null) {
			intent.setData(uri);
		} else {
			intent.setDataAndType(uri, mimeType);
		}
		launchAllowedIntent(intent);
	}

	/**
	 * NEW_TASK alone lets the system bring an existing task for the app forward rather than
	 * starting another.
	 */
	public void showApp(AppInfo appInfo) {

		Intent intent = buildLaunchIntent(appInfo);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);
		log.info(Log.AppNames.mainApp, 1000, "System app showed: '" + appInfo.getPackageName());
	}

}
