/*
 * Static helpers that delete, clear and copy files and directory trees, resolve files under the
 * app's private storage, and report partition sizes. Every delete goes through deleteRecursively,
 * and every file copy goes through copyFileWithOptions. In each one, recursive decides whether
 * subdirectories are descended into or left alone. The read-only flags only make a target writable
 * before it is deleted or overwritten; without them, an unwritable target is still attempted and
 * may fail. Null arguments throw ArgumentNullException and missing sources throw
 * FileNotFoundException.
 */
package io.files;

import android.content.Context;
import android.os.StatFs;

import com.lanraria.core.ResourceProvider;
import com.lanraria.objectmodel.system.Environment;
import com.lanraria.siteremote.ArgumentNullException;
import com.lanraria.siteremote.ArgumentNullOrBlankException;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Helpers for copying and deleting files and directories and for
 * querying disk space.
 */
public class FileUtils {

	/**
	 * Removes the contents but keeps the directory itself. For example, a directory holding a.txt
	 * and sub/ with recursive false loses only a.txt; with recursive true, sub and everything in
	 * it go too.
	 */
	public static void clearDirectory(File directory, boolean recursive, boolean deleteReadonly) throws IOException {
        if (directory == null) {
			throw new ArgumentNullException("directory");
		}
		if (!directory.exists()) {
			throw new FileNotFoundException(String.format("Could not find file or directory '%s'",directory));
		}
		// The writable check is on the directory itself, since deleting entries needs write access
		// to it; when deleteReadonly is false the method carries on and any failing delete throws
		// later.
		if (!directory.canWrite() && deleteReadonly && !directory.setWritable(true)) {
			throw new IOException(String.format("Could not remove 'read only' from the file '%s'",directory));
		}
		if (!directory.isDirectory()) {
			throw new IOException(String.format("It's not a directory '%s'",directory));
		}
		String[] names = directory.list();
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				File f = new File(directory, names[i]);
				if (recursive || f.isFile()) {
					deleteRecursively(f, recursive, deleteReadonly);
				}
			}
		}
	}

	public static void copyDirectory(File sourceLocation, File targetLocation, boolean recursive, boolean overwriteExisting, boolean overwriteReadonly) throws IOException {
		if (sourceLocation == null) {
			throw new ArgumentNullException("sourceLocation");
		}
		if (targetLocation == null) {
			throw new ArgumentNullException("targetLocation");
		}
		if (!sourceLocation.exists()) {
			throw new FileNotFoundException(String.format("Could not find directory '%s'",sourceLocation));
		}
		if (!sourceLocation.isDirectory()) {
			throw new IOException(String.format("The element '%s' is not a directory",sourceLocation));
		}
		// check if the target exists
		if (targetLocation.exists()) {
			if (!overwriteExisting) {
				throw new IOException(String.format("The directory or file '%s' already exists",targetLocation));
			}
			if (!targetLocation.canWrite() && overwriteReadonly) {
				if( !targetLocation.setWritable(true) ) {
					throw new IOException(String.format("Could not remove 'read only' from '%s'",targetLocation));
				}
			}
			// A file in the way is removed so that the mkdir below can create the directory in its
			// place.
			if (targetLocation.isFile()) {
				deleteFile(targetLocation, overwriteReadonly);
			}
		}
		File parent;
		if (!targetLocation.exists()) {
			// if a part of the path does not exist
			 parent = targetLocation.getParentFile();
			// Only the last path element is created, so copying to a/b/c fails unless a/b already
			// exists.
			if (parent!=null && !parent.exists()) {
				throw new IOException(String.format("Could not find a part of the path '%s'",parent));
			}
			if(!targetLocation.mkdir()) {
				// The read-only note is appended only when the parent exists and is not writable;
				// a null parent adds nothing.
				throw new IOException(String.format("Could not create the directory '%s'."+(parent == null || parent.canWrite()?"":"Parent directory is readonly"),targetLocation));
			}
		}

		String[] children = sourceLocation.list();

		for (int i = 0; i < children.length; i++) {
			File elem = new File(sourceLocation, children[i]);
			// With recursive false, subdirectories are skipped entirely, so only the top-level
			// files are copied.
			if (elem.isDirectory()) {
				if (recursive) {
					File target = new File(targetLocation, children[i]);
					copyDirectory(elem, target, recursive,overwriteExisting,overwriteReadonly);
				}
			} else {
				File target = new File(targetLocation, children[i]);
				copyFileWithOptions(elem, target, overwriteExisting,overwriteReadonly);
			}
		}
	}

	public static void copyFile(File sourceFile, File targetFile) throws IOException {
        // default is to not overwrite target file
		copyFileWithOptions( sourceFile, targetFile, false, false );
	}

	/**
	 * An existing target, whether file or directory, is deleted and recreated as an empty file
	 * before copying, so the result never keeps old content past the new length.
	 */
	public static void copyFileWithOptions (File sourceFile, File targetFile, boolean overwriteExisting, boolean canDeleteReadonly) throws IOException {
		if (sourceFile == null) {
			throw new ArgumentNullException("sourceFile");
		}
		if (targetFile == null) {
			throw new ArgumentNullException("targetFile");
		}
		if (!sourceFile.exists()) {
			throw new FileNotFoundException(String.format("Could not find file '%s'",sourceFile));
		}
		// check if the target exists
		if (targetFile.exists()) {
			if (!overwriteExisting) {
				throw new IOException(String.format("The file '%s' already exists",targetFile));
			}
			if (!targetFile.canWrite() && canDeleteReadonly) {
				if (!targetFile.setWritable(true)) {
					throw new IOException( String.format("Cannot remove 'read only' from '%s'",targetFile));
				}
			}
			if(targetFile.isFile()) {
				deleteFile( targetFile, canDeleteReadonly);
			}
			if(targetFile.isDirectory()) {
				deleteDirectory( targetFile, true, canDeleteReadonly);
			}
		}

		if ( !targetFile.exists() ) {
			// if a part of the path does not exist
			File parent = targetFile.getParentFile();
			if (parent!=null && !parent.exists()) {
				throw new IOException(String.format("Could not find a part of the path '%s'",parent));
			}
			targetFile.createNewFile();
		}

		FileChannel src = null;
		FileChannel dst = null;
		FileInputStream source = null;
		FileOutputStream destination = null;

		try {
			source = new FileInputStream(sourceFile);
			destination = new FileOutputStream(targetFile);
			src = source.getChannel();
			dst = destination.getChannel();
			if(src == null) {
				throw new IOException( "Failed to get source channel" );
			}
			if(dst == null) {
				throw new IOException( "Failed to get destination channel" );
			}
			// transferFrom copies from the source's current position into the target starting at
			// offset 0. A single call may move fewer bytes, and such a short copy is reported as
			// an error rather than retried.
			long transferred = dst.transferFrom(src, 0, src.size());
			if(transferred != src.size()){
				throw new IOException( String.format("Failed to copy the file '%s'",sourceFile.getName()) );
			}
		} finally {
			// Channels are closed before the streams they came from; each close is null-guarded
			// because any of the four may not have been opened when an exception was thrown.
			if (src != null) {
				src.close();
			}
			if (dst != null) {
				dst.close();
			}
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}

	}
	/**
	 * Gets the directory for the given path from the resource provider.
	 */
	public static File getAssetFile(ResourceProvider resourceProvider, String name) {
		return resourceProvider.getDirectory(name, Context.MODE_PRIVATE);
	}

	/**
	 * Resolves a relative path inside the app's private directories.
	 */
	public static File getPrivateFile(Context context, String relativePath) {
        // The parent part of the path becomes a private directory name from getDir and the last
        // part the file name; for example, "logs/today.txt" gives today.txt inside the app's
        // private directory named logs.
        if (StringUtils.isBlank(relativePath)){
            throw new ArgumentNullOrBlankException("filePath");
        }
        
		File absolute = new File(relativePath);
		File privateDir = context.getDir(absolute.getParent(), Context.MODE_PRIVATE);
		return new File(privateDir, absolute.getName());
	}

	/**
	 * Creates a temporary file in the app's private directory.
	 */
	public static File createTempFile(Context context) throws IOException {
		// With a null suffix, File.createTempFile uses ".tmp", so names look like SK_<random
		// digits>.tmp.
		return File.createTempFile("SK_", null, context.getDir("", Context.MODE_PRIVATE));
	}

	/**
	 * Checks if c is a path separator character.
	 */
	public static boolean isSeparator(char c) {
		// A backslash always counts as a separator, even on Android, where File.separatorChar is
		// '/'.
		return (c == '\\') || (c == File.separatorChar);
	}



	/**
	 * @param environment
	 * @return The available bytes on the data partition
	 */
	public static long getDataAvailableBytes(Environment environment) {
		return getAvailableBytes(environment.getDataDirectory().getAbsolutePath());
	}

	public static long getAvailableBytes(String path) {
		StatFs stat = new StatFs(path);
		// Both factors are widened to long before multiplying because the product overflows int;
		// for example, 2,000,000 free blocks of 4096 bytes is 8,192,000,000 bytes.
		return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
	}

	/**
	 * @param environment
	 * @return The total bytes of the data partition
	 */
	public static long getDataTotalBytes(Environment environment) {
		return getTotalBytes(environment.getDataDirectory().getAbsolutePath());
	}

	public static long getTotalBytes(String path) {
		StatFs stat = new StatFs(path);
		return (long) stat.getBlockCount() * (long) stat.getBlockSize();
	}

	private static void deleteRecursively(File file, boolean recursive, boolean deleteReadonly) throws IOException {
		if( file == null ) {
			throw new ArgumentNullException("file");
		}
		if (!file.exists()) {
			throw new FileNotFoundException(String.format("Could not find file or directory '%s'",file));
		}
		if (!file.canWrite() && deleteReadonly && !file.setWritable(true)) {
			throw new IOException( String.format("Could not remove 'read only' from the file '%s'",file));
		}
		// Becomes false when a subdirectory is kept because recursive is false; the directory is
		// then left in place, since deleting it while it is not empty would fail.
		boolean deleteSelf = true;
		if (file.isFile()) {
			if (!file.delete()) {
					throw new IOException(String.format("Could not delete the file '%s'",file));
			}
		} else {
			String[] names = file.list();
			if (names != null) {
				for (int i = 0; i < names.length; i++) {
					File f = new File(file, names[i]);
					if (recursive || f.isFile()) {
						deleteRecursively(f, recursive, deleteReadonly);
					} else {
						deleteSelf = false;
					}
				}
			}
			if( deleteSelf ) {
				if(!file.delete()) {
					throw new IOException(String.format("Could not delete the file '%s'",file));
				}
			}
		}
	}

	public static void deleteDirectory(File directory, boolean recursive, boolean deleteReadonly) throws IOException {
        if (directory == null) {
			throw new ArgumentNullException("directory");
		}
		// Only an existing non-directory is rejected here; a missing path falls through and
		// deleteRecursively throws FileNotFoundException.
		if (directory.exists() && !directory.isDirectory()) {
			throw new IOException(String.format("The element '%s' is not a directory",directory));
		}
		deleteRecursively(directory, recursive, deleteReadonly);
	}


	public static void deleteFile(File file, boolean deleteReadonly) throws IOException {
        if (file==null) {
			throw new ArgumentNullException("file");
		}
		if (file.exists() && !file.isFile()) {
			throw new IOException(String.format("The element '%s' is not a file",file));
		}
		// recursive is passed as true but has no effect, because the file branch of
		// deleteRecursively never looks at it.
		deleteRecursively(file, true, deleteReadonly);
	}

	public static long getExternalAvailableBytes( Environment environment ) {
		return getAvailableBytes( environment.getExternalStorageDirectory().getPath() );
	}

    public static long getExternalTotalBytes( Environment environment ) {
		return getTotalBytes( environment.getExternalStorageDirectory().getAbsolutePath() );
	}
}
