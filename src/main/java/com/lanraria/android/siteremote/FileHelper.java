/*
 * Static file-system helpers: recursive delete and copy, app-private directories and files, path
 * normalization, and disk space figures from StatFs. The phoneStorage and sdCard methods take the
 * data or external-storage directory from an EnvironmentDescription and pass its path to the
 * matching StatFs calculation. isDelimiter is the separator test that EnvironmentDescription uses
 * when it joins expanded paths.
 */
package com.lanraria.android.siteremote;

import android.content.Context;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.a.a.e;

public class FileHelper {
    /**
     * Deletes depth first and stops at the first entry that can't be removed, returning false and
     * leaving the rest in place. A directory that doesn't exist counts as removed, while null or a
     * plain file gives false.
     */
    public static boolean removeDirectory(File directory) {
        if (directory == null)
            return false;
        if (!directory.exists())
            return true;
        if (!directory.isDirectory())
            return false;

        String[] list = directory.list();

        // File.list() may return null
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                File entry = new File(directory, list[i]);

                if (entry.isDirectory()) {
                    if (!removeDirectory(entry))
                        return false;
                } else {
                    if (!entry.delete())
                        return false;
                }
            }
        }

        return directory.delete();
    }

    /**
     * A missing source is skipped without error. The output stream truncates dest, and
     * transferFrom copies sourceC.size() bytes starting at position 0.
     */
    public static void copyFile(File source, File dest) throws IOException {
        if (!source.exists())
            return;

        if (!dest.exists())
            dest.createNewFile();

        FileInputStream fIn = new FileInputStream(source);
        FileOutputStream fOut = new FileOutputStream(dest);

        FileChannel sourceC = fIn.getChannel();
        FileChannel destC = fOut.getChannel();

        if (destC != null && sourceC != null)
            destC.transferFrom(sourceC, 0, sourceC.size());

        if (sourceC != null)
            sourceC.close();
        if (destC != null)
            destC.close();
        fIn.close();
        fOut.close();
    }

    public static void copyDirectory(File sourceLocation, File targetLocation)
            throws IOException {
        // Recurses for each child, and a plain source goes to copyFile. mkdir creates only the
        // last path level, so the parent of targetLocation must already exist.
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }

            String[] children = sourceLocation.list();
            for (int i = 0; i < children.length; i++) {
                copyDirectory(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
            }
        } else {
            copyFile(sourceLocation, targetLocation);
        }
    }

    /**
     * The parent part of name picks the app directory and the last part names the file, e.g.
     * "cfg/a.json" resolves to "a.json" inside getDir("cfg").
     */
    public static File getAppFile(Context context, String name) {
        File file = new File(name);
        File dir = context.getDir(file.getParent(), 0);
        return new File(dir, file.getName());
    }

    public static File getAppDir(Context context, String name) {
        return context.getDir(name, 0);
    }

    public static String normalizePath(String path) {
        return path.replace('\\', '/');
    }

    public static String normalizePathToApp(String path) {
        // Everything up to the last '%' is dropped and backslashes become '/', so
        // "%LanraRiaPath%\sub\f.txt" becomes "/sub/f.txt" before the final call.
        int p = path.lastIndexOf('%');
        if (p != -1)
            path = path.substring(p + 1);
        path = path.replace('\\', '/');
        return e.a(path, "/");
    }

    public static File getTempAppFile(Context context) throws IOException {
        // With a null suffix File.createTempFile uses ".tmp", so the file gets the "SK_" prefix
        // and the ".tmp" ending in the directory returned by getDir("").
        return File.createTempFile("SK_", null, context.getDir("", 0));
    }

    /**
     * Used space is total minus available blocks, times the block size; e.g. 1000 blocks with 400
     * available at 4096 bytes gives 600 * 4096 = 2457600. The values are held as long before
     * multiplying, so large volumes don't overflow int.
     */
    public static long getDiskUsedSpace(String path) {
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocks();
        long usedBlocks = totalBlocks - availableBlocks;
        return usedBlocks * blockSize;
    }

    public static long getDiskTotalSpace(String path) {
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    /**
     * Counts only the blocks that StatFs reports as available to the app, which can be fewer than
     * all free blocks.
     */
    public static long getDiskFreeSpace(String path) {
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    public static long phoneStorageFree(EnvironmentDescription environment) {
        return getDiskFreeSpace(environment.getDataDirectory().getAbsolutePath());
    }

    public static long phoneStorageUsed(EnvironmentDescription environment) {
        return getDiskUsedSpace(environment.getDataDirectory().getAbsolutePath());
    }

    public static long phoneStorageTotal(EnvironmentDescription environment) {
        return getDiskTotalSpace(environment.getDataDirectory().getAbsolutePath());
    }

    public static long sdCardFree(EnvironmentDescription environment) {
        return getDiskFreeSpace(environment.getExternalStorageDirectory().getPath());
    }

    public static long sdCardUsed(EnvironmentDescription environment) {
        return getDiskUsedSpace(environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public static long sdCardTotal(EnvironmentDescription environment) {
        return getDiskTotalSpace(environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * Both slash kinds count on every platform, because the paths that ExpandPath joins can mix
     * them.
     */
    public static boolean isDelimiter(final char ch) {
        if (ch == '\\' || ch == '/')
            return true;
        return false;
    }

}
