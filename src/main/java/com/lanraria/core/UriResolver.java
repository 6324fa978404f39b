package com.lanraria.core;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Resolves URIs into their actual storage path/file.
 */
public class UriResolver {
    /**
     * The base directory for data URIs; if null, the external storage directory is used.
     */
    File baseDirectory;
    
    /**
     * The separator goes only between elements. An empty collection gives "", and [a, b] with "/"
     * gives "a/b".
     */
    static String join(Collection<String> elements, String separator) {
        StringBuilder builder = new StringBuilder();
        
        for (Iterator<String> i = elements.iterator(); i.hasNext(); ) {
            String s = i.next();
            
            builder.append(s);
            
            if (!i.hasNext()) break;
            
            builder.append(separator);
        }
        
        return builder.toString();
    }
    
    /**
     * An empty path is rejected. Otherwise the first segment must be one of the three root names,
     * compared ignoring case.
     */
    private boolean isLanraRiaRoot(List<String> segments) {
        if (segments.size() < 1) return false;
        
        String root = segments.get(0);
        
        return root.equalsIgnoreCase("lanraRia") || root.equalsIgnoreCase("provisio") || root.equalsIgnoreCase("external");        
    }
    
    /**
     * Gets the path that the specified LanraRia URI points to.
     * @param uri URI to resolve to a path.
     * @return Path to target URI.
     */
    public String resolveToPath(Uri uri) {
        // If it's not an SK URI, then we cannot resolve it into a path:
        if (!"sk".equals(uri.getScheme())) return null;
        
        List<String> segments = uri.getPathSegments();
        
        // Need to check if URI path is a LanraRia root dir:
        if (!isLanraRiaRoot(segments)) return null;
        
        try {
            // Canonicalizing collapses "." and "..", so "/lanraRia/../x" becomes "/x" and fails
            // the second root check. substring(1) drops the leading "/" before splitting.
            segments = Arrays.asList(new File(uri.getPath()).getCanonicalPath().substring(1).split("/"));
            
            // Recheck directory after investigating canonical path. If no longer sk, then error:
            if (!isLanraRiaRoot(segments)) return null;
            
            // The result is relative, with no leading slash, for example "lanraRia/a/b".
            return join(segments, "/");
        }
        catch (IOException ex) {
            return null;
        }
    }
    
    /**
     * Accepts only URIs whose first path segment is "data". Returns null when the resolved file
     * canonicalizes outside the base directory.
     */
    public File resolveToFile(Uri uri) {
        // If it's not an SK URI, then we cannot resolve it into a path:
        if (!"sk".equals(uri.getScheme())) return null;
        
        List<String> segments = uri.getPathSegments();
        
        // Only sk://data/... URIs are accepted:
        if (segments.size() < 1 || !segments.get(0).equals("data")) return null;
        
        if (baseDirectory != null) {
            if (segments.size() > 1) {
                File file = new File(baseDirectory, join(segments.subList(1, segments.size()), "/"));
                
                return isInside(baseDirectory, file) ? file : null;
            }
            else
                return baseDirectory;
        }
        else {
            File exStore = Environment.getExternalStorageDirectory();
            
            if (exStore == null)
                return null;
            
            File lanraRiaDir = new File(exStore, "LanraRia");
            // This branch appends the whole path, including the "data" segment. The baseDirectory
            // branch above drops that segment.
            File file = new File(lanraRiaDir, uri.getPath());
            
            return isInside(lanraRiaDir, file) ? file : null;
        }
    }
    
    /**
     * True when file is base itself or lies beneath it after canonicalization. The trailing
     * separator stops "/a/bc" from matching base "/a/b". An I/O error counts as outside.
     */
    private static boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            
            return filePath.equals(basePath) || filePath.startsWith(prefix);
        }
        catch (IOException ex) {
            return false;
        }
    }
}
