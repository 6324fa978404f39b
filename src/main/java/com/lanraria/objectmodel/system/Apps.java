/*
 * Exposes the installed-app launcher over RPC as "system.apps". Apps are addressed by a guid that
 * is their package name, and each call looks the app up through AppLauncher and passes the action
 * on. Results are wrapped in Manifest objects. File operations turn a path into a Uri and ask the
 * launcher to view or open it; when no mime type is given, one is inferred from the file extension
 * through MimeTypeMap.
 */
package com.lanraria.objectmodel.system;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import app.launcher.AppLauncher;
import app.launcher.AppLauncher.AppInfo;

import com.google.inject.Inject;
import com.lanraria.core.ContextHolder;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.watchdog.WatchDogSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RPCInterface("system.apps")
public class Apps {
	AppLauncher systemAppManager;
	MimeTypeMap mimeTypeMap;
	ContextHolder contextProvider;
	
    @Inject
    public Apps(AppLauncher systemAppManager, MimeTypeMap mimeTypeMap, ContextHolder contextProvider) {
        this.systemAppManager = systemAppManager;
        this.mimeTypeMap = mimeTypeMap;
        this.contextProvider = contextProvider;
    }
    
    private Uri getUriFromPath(String path)
    {
        // From Android N on, a content Uri comes from FileProvider with the authority "<package
        // name>.files", which needs a matching provider declared for the app. Older versions use a
        // plain file Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
        	Context context = contextProvider.getContext();
            return FileProvider.getUriForFile(context, String.format("%s.files", context.getPackageName()), new File(path));
        }
        else
        {
            return Uri.fromFile(new File(path));
        }
    }

    /**
     * Tests whether an installed app can view the given path with the given mime type.
     */
    public boolean canOpen(String path, String mimeType)
    {
        // Unlike the other file methods, this builds a file Uri directly on every Android version,
        // and the caller supplies the mime type.
        Uri uri = Uri.fromFile(new File(path));
        return systemAppManager.canViewUri(uri, mimeType);
    }

    public void close(String guid)
    {
        systemAppManager.closeSystemApp(systemAppManager.getApp(guid));
    }

    public void closeAll()
    {
        systemAppManager.closeSystemApps();
    }

    public Manifest findByName(String name)
    {
        // Only the first match is returned, and null when nothing matches.
        Iterable<AppInfo> apps = systemAppManager.getInstalledApps(name);
        for (AppInfo app : apps)
        {
            return new Manifest(app);
        }
        return null;
    }

    public Iterable<Manifest> getAll()
    {
        List<Manifest> retVal = new ArrayList<Manifest>();
        // Order follows the launcher's sorted list, and each entry becomes its own Manifest.
        for (AppInfo app : systemAppManager.getInstalledAppsSorted())
        {
            retVal.add(new Manifest(app));
        }
        return retVal;
    }

    public Manifest getByGuid(String guid)
    {
    	AppInfo app = systemAppManager.getApp(guid);
    	if(app == null)
    		return null;
    	
        return new Manifest(app);
    }

    public void hide(String guid)
    {
        systemAppManager.hideApp(systemAppManager.getApp(guid));
    }

    public boolean isUsable()
    {
    	return WatchDogSettings.isUsageAccessGranted(contextProvider.getContext());
    }

    /**
     * The second and third arguments are ignored, and the guid is returned unchanged.
     */
    public String launch(String guid, String unused2, String unused3)
    {
    	systemAppManager.launchApp(systemAppManager.getApp(guid));
        return guid;
    }

    public void openFile(String path, String mimeType)
    {
        Uri uri = getUriFromPath(path);
        systemAppManager.launchUri(uri, mimeType);
    }

    public void show(String guid)
    {
        systemAppManager.showApp(systemAppManager.getApp(guid));
    }

    public boolean canOpen(String path) {
        Uri uri = getUriFromPath(path);
        // For "/sdcard/a.pdf" the extension is "pdf" and the map gives "application/pdf". An
        // unknown extension yields a null mime type, which is passed on as is.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);

        return systemAppManager.canViewUri(uri, mimeType);
    }
    
    public void openFile(String path)
    {
        Uri uri = getUriFromPath(path);
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
        systemAppManager.launchUri(uri, mimeType);
    }

	public class Manifest
    {
        public String name;
        public String guid;
        public String iconUrl;
        public String largeIconUrl;
        public String[] modes;


        public Manifest(AppInfo app)
        {
            // guid holds the package name, matching what getApp looks up, and modes is always the
            // single entry "systemApp".
            this.guid = app.getPackageName();
            this.name = app.getLabel();
            this.iconUrl = app.getIconUrl();
            this.largeIconUrl = app.getLargeIconUrl();
            this.modes = new String[] { "systemApp" };
        }
    }
}
