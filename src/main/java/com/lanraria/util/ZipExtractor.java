package com.lanraria.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip stream into a directory.
 */
public class ZipExtractor {

	/**
	 * Writes each entry of the stream below targetPath, creating the folders it needs. Entries
	 * that would land outside targetPath are skipped. The stream is read to its end, not closed.
	 */
	public static void unzip(InputStream in, String targetPath) throws IOException {
		File targetDir = new File(targetPath);
		String canonicalTarget = targetDir.getCanonicalPath() + File.separator;
		ZipInputStream zipInput = new ZipInputStream(in);
		byte[] buffer = new byte[8192];
		ZipEntry entry;
		while ((entry = zipInput.getNextEntry()) != null) {
			File outFile = new File(targetDir, entry.getName());
			if (!outFile.getCanonicalPath().startsWith(canonicalTarget)) {
				continue;
			}
			if (entry.isDirectory()) {
				if (!outFile.isDirectory() && !outFile.mkdirs()) {
					throw new IOException("Could not create " + outFile);
				}
				continue;
			}
			File parent = outFile.getParentFile();
			if (!parent.isDirectory() && !parent.mkdirs()) {
				throw new IOException("Could not create " + parent);
			}
			OutputStream out = new FileOutputStream(outFile);
			try {
				int read;
				while ((read = zipInput.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
			zipInput.closeEntry();
		}
	}
}
