/*
 * String helpers for file paths that first turn both slash kinds into the platform separator, so
 * mixed inputs such as "a\b/c" compare and join consistently.
 */
package io.files;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class PathUtils {
	/**
	 * Example: join("a", "b") gives "a/b", join("a/", "b") gives "a/b", and join("a", "/b") gives
	 * "/b" because an absolute second part wins.
	 */
	public static String join(String path1, String path2) {
		path1 = normalizeSeparators(path1); ;
		path2 = normalizeSeparators(path2); ;
		if (path2 == null || path2.length() == 0) {
			return path1;
		}
		if (path1 == null || path1.length() == 0) {
			return path2;
		}
		if (isAbsolute(path2)) {
			return path2;
		}
		if (path1.charAt(path1.length() - 1) != File.separatorChar) {
			return path1 + File.separatorChar + path2;
		}
		return path1 + path2;
	}

	public static boolean isAbsolute(String filename) {
		if (filename == null) {
			return false;
		}
		filename = normalizeSeparators(filename); ;
		return (filename.length() >= 1)
				&& (filename.charAt(0) == File.separatorChar);
	}

	public static String getBaseName(String filename) {
		if( filename == null ) {
			return filename;
		}
		filename = normalizeSeparators(filename);

		int index;
		// Any name containing File.pathSeparator, which is ":" on Unix, yields an empty base name.
		if(StringUtils.contains(filename, File.pathSeparator)) {
			return "";
		}

		index = filename.lastIndexOf(File.separatorChar);
		if (index != -1) {
			return filename.substring(index+1);
		}
		return filename;
	}

	public static String normalizeSeparators(String filename) {
		if (filename == null) {
			return filename;
		}
		if (File.separatorChar == '\\') {
			return filename.replace('/', File.separatorChar); 
		}
		return filename.replace('\\', File.separatorChar);
	}
}
