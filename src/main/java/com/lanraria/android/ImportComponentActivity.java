/*
 * Installs packaged skins, start pages and screensavers that arrive as view intents, from onCreate
 * or onNewIntent. Each intent is classified first by MIME type and then by file extension, its
 * display name is read, and a confirmation dialog is shown; an UNKNOWN type is logged and closes
 * the activity. The install button hands intent, type and name to InstallClickListener.
 * installComponent shows a blocking progress dialog and starts InstallThread with the same values.
 * unzip unpacks a ZIP stream below a target directory.
 */
package com.lanraria.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.lanraria.android.util.Log;
import com.lanraria.android.util.LogTags;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Class to handle import of skins and startpages. 
 *
 */
public class ImportComponentActivity extends Activity {
	/**
	 * These MIME types and extensions are the only values the type lookups recognise; anything
	 * else maps to InstallType.UNKNOWN.
	 */
	public static String SKIN_MIME_TYPE = "application/vnd.pv.sk.skin";
	public static String STARTPAGE_MIME_TYPE = "application/vnd.pv.sk.startpage";
	public static String SCREENSAVER_MIME_TYPE = "application/vnd.pv.sk.screensaver";
	public static String SKIN_EXTENSION = ".skskin";
	public static String STARTPAGE_EXTENSION = ".skstartpage";
	public static String SCREENSAVER_EXTENSION = ".skscreensaver";

	/**
	 * Recursively deletes files or directories.
	 * 
	 * @param file The file object to delete.
	 */
	private void deleteRecursively(File file) {
		// Children are deleted first because File.delete does not remove a non-empty directory.
		if (file.isDirectory()) {
			for (File child : file.listFiles())
				deleteRecursively(child);
		}
		file.delete();
	}

	/**
	 * Helper function to make sure the specified directory exists and that it
	 * is really a directory, not a file.
	 * 
	 * @param directory
	 *            The directory name to ensure.
	 * @return @c true if the directory exists after the call, @c false
	 *         otherwise.
	 */
	private boolean ensureDirectory(File directory) {
		// A null directory counts as present, so unzip still writes a file whose path has no
		// parent directory.
		if (directory == null)
			return true;

		boolean exists;
		if (!directory.exists()) {
			File parent = directory.getParentFile();
			// Parents are created from the root down. If an ancestor exists as a plain file the
			// whole chain fails: ensureDirectory(/a/b/c) returns false when /a is a file.
			if (parent != null)
				if (!ensureDirectory(parent))
					return false;

			exists = directory.mkdirs();
		} else
			exists = directory.isDirectory();
		return exists;
	}

	private String getFolderName(InstallType type) {
		String name = null;
		// UNKNOWN matches no case, so the method returns null for it.
		switch (type) {
			case SKIN:
				name = "skins";
				break;
			case STARTPAGE:
				name = "startpages";
				break;
			case SCREENSAVER:
				name = "screensavers";
				break;
		}
		return name;
	}

	/**
	 * Retrieves the original file name for the intent in question. 
	 * 
	 * @param intent The intent to query for the file name.
	 * 
	 * @return The file name without its component extension.
	 */
	private String getDisplayName(Intent intent) {
		Uri dataUri = intent.getData();

		ContentResolver cr = getContentResolver();
		// Queries all columns of the data URI. A null cursor, or a cursor without a DISPLAY_NAME
		// column, falls back to the last part of the URI string.
		Cursor cursor = cr.query(dataUri, null, null, null, null);
		
		String originalName;

		if (cursor == null) {
			File temp = new File(dataUri.toString());
			originalName = temp.getName();
		} else {
			cursor.moveToFirst();
			int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
			if (nameIndex >= 0) {
				originalName = cursor.getString(nameIndex);
			} else { 
				File temp = new File(dataUri.toString());
				originalName = temp.getName();
			}
		}
		
		// Strips a component extension, so blue.skskin becomes blue. replace removes every
		// occurrence of the extension, not only the trailing one.
		if (originalName.endsWith(SKIN_EXTENSION))
			originalName = originalName.replace(SKIN_EXTENSION, "");
		if (originalName.endsWith(STARTPAGE_EXTENSION))
			originalName = originalName.replace(STARTPAGE_EXTENSION, "");
		if (originalName.endsWith(SCREENSAVER_EXTENSION))
			originalName = originalName.replace(SCREENSAVER_EXTENSION, "");
		
		return originalName;
	}
	
	private String getFragmentClassName(InstallType type) {
		String name = null;
		switch (type) {
			case SKIN:
			case STARTPAGE:
				// Skins and start pages share one preference fragment; UNKNOWN yields null.
				name = "com.lanraria.android.preferences.SkinPreferenceFragment";
				break;
			case SCREENSAVER:
				name = "com.lanraria.android.preferences.ScreensaverPreferenceFragment";
				break;
		}
		return name;
	}
	
	private InstallType resolveType(Intent intent) {
		// The MIME type wins, and the extension is consulted only when the MIME type is null or
		// unrecognised. For example, a null type with path /x/a.skstartpage gives STARTPAGE.
		InstallType type = typeFromMime(intent.getType());
		if (type == InstallType.UNKNOWN)
			type = typeFromPath(intent.getData().getPath());
		return type;
	}

	private String getTitleForType(InstallType type) {
		String title = null;
		switch (type) {
			case SKIN:
				title = getResources().getString(ResourceIds.skin);
				break;
			case STARTPAGE:
				title = getResources().getString(ResourceIds.startpage);
				break;
			case SCREENSAVER:
				title = getResources().getString(ResourceIds.screensaver);
				break;
		}
		return title;
	}

	/**
	 * Shows the install dialog.
	 * 
	 * @param intent The intent to show the install dialog for.
	 */
	private void showInstallDialog(Intent intent) {
		InstallType type = resolveType(intent);
		// The display name is read before the type check, so it is also queried for intents that
		// are then rejected.
		String originalName = getDisplayName(intent);
		if (type == InstallType.UNKNOWN) {
			// An unrecognised component gets no dialog: it is only logged, and the activity
			// closes.
			Log.e(LogTags.DEFAULT, 0, String.format(getResources().getString(
					ResourceIds.import_component_invalid_type), intent.getType()));
			finish();
		} else {
			// The cancel button and a back-press dismissal each have their own listener, and both
			// listeners receive this activity.
			new AlertDialog.Builder(this)
				.setTitle(String.format(getResources().getString(ResourceIds.import_component_title), getTitleForType(type)))
				.setMessage(String.format(getResources().getString(ResourceIds.import_component_question), getTitleForType(type), originalName))
				.setPositiveButton(ResourceIds.import_component_install_btn,
						new InstallClickListener(this, intent, type, originalName))
				.setNegativeButton(android.R.string.cancel,
						new CancelClickListener(this)).setOnCancelListener(
						new CancelListener(this)).create().show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		showInstallDialog(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent delivered to a running instance gets its own dialog.
		super.onNewIntent(intent);

		showInstallDialog(intent);
	}

	/**
	 * Resolves the component type from the given MIME type.
	 * 
	 * @param mime The MIME type to find the corresponding component type for.
	 * 
	 * @return The InstallType associated with the MIME type, InstallType.UNKNOWN otherwise.
	 */
	private InstallType typeFromMime(String mime) {
		if (mime == null)
			return InstallType.UNKNOWN;
		// MIME matching ignores case. The extension checks in typeFromPath are case-sensitive
		// suffix matches.
		if (mime.equalsIgnoreCase(SKIN_MIME_TYPE))
			return InstallType.SKIN;
		if (mime.equalsIgnoreCase(STARTPAGE_MIME_TYPE))
			return InstallType.STARTPAGE;
		if (mime.equalsIgnoreCase(SCREENSAVER_MIME_TYPE))
			return InstallType.SCREENSAVER;
		return InstallType.UNKNOWN;
	}
	
	/**
	 * Resolves the component type from the given path or file name.
	 * 
	 * @param mime The path or file name to find the corresponding component type for.
	 * 
	 * @return The InstallType associated with the path or file name, {@link InstallType#UNKNOWN} otherwise.
	 */
	private InstallType typeFromPath(String mime) {
		if (mime == null)
			return InstallType.UNKNOWN;
		if (mime.endsWith(SKIN_EXTENSION))
			return InstallType.SKIN;
		if (mime.endsWith(STARTPAGE_EXTENSION))
			return InstallType.STARTPAGE;
		if (mime.endsWith(SCREENSAVER_EXTENSION))
			return InstallType.SCREENSAVER;
		return InstallType.UNKNOWN;
	}

	/**
	 * The progress dialog is indeterminate and not cancelable. InstallThread receives it and runs
	 * on its own thread while the dialog stays up.
	 */
	final void installComponent(Intent intent, InstallType type, String displayName) {
		ProgressDialog instPrgDlg = ProgressDialog
				.show(this, getResources().getString(
						ResourceIds.import_component_progess_title),
						String.format(getResources().getString(
								ResourceIds.import_component_progress_message),
								getTitleForType(type), displayName), true, false);

		new InstallThread(this, intent, type, displayName, instPrgDlg).start();
	}

	/**
	 * 
	 * Unzips the specified stream into a target directory.
	 * 
	 * @param in
	 *            The input stream which should be interpreted as ZIP file.
	 * @param targetDir
	 *            The target directory which should be used as root directory during unpack.
	 * @throws IOException
	 */
	final void unzip(InputStream in, File targetDir) throws IOException {
		ZipInputStream zipInput = new ZipInputStream(in);
		ZipEntry entry;
		// The separator is appended so that a sibling such as /d/skinsX cannot pass a prefix check
		// meant for /d/skins.
		String targetPath = targetDir.getCanonicalPath() + File.separator;


		while ((entry = zipInput.getNextEntry()) != null) {
			// Entry names are treated as paths relative to the target. Canonicalisation resolves
			// segments such as .., so an entry ../x lands outside the target and the check below
			// skips it.
			File outFile = new File(targetDir, entry.getName());
			Log.v(LogTags.DEFAULT, 0, "Unzipping " + outFile.getAbsolutePath());

			// skip entries that would end up outside of the target directory
			if (!outFile.getCanonicalPath().startsWith(targetPath))
				continue;
			
			// Directory entries only create their directory. A file entry whose parent cannot be
			// made is skipped.
			if (entry.isDirectory()) {
				ensureDirectory(outFile);
			} else {
				if (!ensureDirectory(outFile.getParentFile()))
					continue;
				
				FileOutputStream outStream = new FileOutputStream(outFile);
				// Copies one byte at a time until read returns -1, which marks the end of the
				// current entry, not of the whole archive.
				int read = zipInput.read();
				while (read != -1) {
					outStream.write(read);
					read = zipInput.read();
				}

				zipInput.closeEntry();

				outStream.close();
			}
		}

		// Closing the ZipInputStream also closes the stream that was passed in.
		zipInput.close();
	}
}
