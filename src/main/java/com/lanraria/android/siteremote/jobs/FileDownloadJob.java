/*
 * Runs the FileDownload job. It reads the target path and the skip, overwrite and modified options
 * from the job arguments and resolves the destination file. It then downloads the file into a
 * temporary app file through a FileDownloadCommand and moves that file into place. Relative
 * destinations are resolved through FileHelper.getAppFile; absolute ones get their parent folders
 * created. Failures surface as a JobException or a CommandException, and success sets the state to
 * Completed.
 */
package com.lanraria.android.siteremote.jobs;

import android.content.Context;
import android.util.Log;

import com.lanraria.android.siteremote.EnvironmentDescription;
import com.lanraria.android.siteremote.FileHelper;

import java.io.File;
import java.io.IOException;

import org.apache.a.a.e;
import org.joda.time.DateTime;

public class FileDownloadJob extends Job {
	private Context context;
	private EnvironmentDescription environment;

	public FileDownloadJob(Context context, EnvironmentDescription environment) {
		super("FileDownload");
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (environment == null) {
			throw new IllegalArgumentException("environment is null");
		}
		this.context = context;
		this.environment = environment;		
	}
	
	@Override
	protected Boolean RunMethod() throws CommandException, JobException {
		// Both keys must be present; their values are checked further down.
		if (!getArguments().containsKey("filename")) {
			throw new JobException(getName(), "Argument \"filename\" missing.", 0, Result.IncompleteJobInfo);
		}

		if (!getArguments().containsKey("location")) {
			throw new JobException(getName(), "Argument \"location\" missing.", 0, Result.IncompleteJobInfo);
		}
		
		Boolean skipExisting = false;
		Boolean overwriteExisting = false;
		DateTime lastModified = null;
		
		// Boolean.parseBoolean is true only for "true" in any letter case, so a value such as
		// "yes" or "1" leaves the option off.
		if (getArguments().containsKey("skip")) {
			skipExisting = Boolean.parseBoolean(getArguments().get("skip"));
		}
		if (getArguments().containsKey("overwrite")) {
			overwriteExisting = Boolean.parseBoolean(getArguments().get("overwrite"));
		}
		if (getArguments().containsKey("modified")) {
			lastModified = DateTimeFromString(getArguments().get("modified"));
		}
		
		String filename = getArguments().get("filename");
		String location = getArguments().get("location");
		if (e.a(filename)) {
			throw new JobException("FileDownload", "File name not set.", 0, Result.IncompleteJobInfo);
		}
		if (!e.a(location)) {
			location = environment.ExpandPath(location);
		}
		filename = environment.ExpandPath(filename);
		
		// When location is null, new File(null, filename) uses filename alone.
		File destinationFile = new File(location, filename);
		try {
			// Relative paths are resolved through FileHelper.getAppFile. For absolute paths,
			// missing parent folders are created, and the mkdirs result is only logged.
			if (!destinationFile.isAbsolute()) {
				destinationFile = FileHelper.getAppFile(context, destinationFile.getPath());
			} else if (!destinationFile.getParentFile().exists()) {
				Log.d("SiteRemote Client", String.format("Creating dir (Success = %s): %s.", Boolean.toString(destinationFile.getParentFile().mkdirs()), destinationFile.getParent()));
			}
			
			boolean destinationFileExists = destinationFile.exists();
			// skip takes precedence over overwrite: an existing file ends the job as Completed
			// without downloading anything.
			if (skipExisting && destinationFileExists) {
				setState(ExecutionState.Completed);
				return true;
			}
			
			if (destinationFileExists && !overwriteExisting) {
				throw new JobException(this.getName(), "File already exists.", 0, Result.FileExists);				
			} else if (overwriteExisting && destinationFileExists) {
				// Remove existing file and then download the new one.
				destinationFile.setWritable(true, false);
				destinationFile.delete();
			}
			
		} catch (Exception e) {
			throw new JobException(getName(), "Error opening file: " + e.getMessage(), 0, Result.JobException);
		}

		File tempDstFile = null;
		try {
			// Downloading into a temporary file first means the destination is written only after
			// the whole body has arrived.
			tempDstFile = FileHelper.getTempAppFile(context);
			
		} catch (IOException e) {
			e.printStackTrace();
			throw new JobException(getName(), "Could not create temp file: " + e.getMessage(), 0, Result.JobException);
		}
		
		try {
			Command gds = new FileDownloadCommand(getJobIdx(), tempDstFile);
			connection.sendCommand(gds);
				
			// renameTo can fail, for example across file systems. In that case the file is copied
			// instead and the temporary file is deleted.
			if (!tempDstFile.renameTo(destinationFile)) {
				try {
					FileHelper.copyFile(tempDstFile, destinationFile);
					
				} catch (IOException e) {
					e.printStackTrace();
					throw new JobException(getName(), "Could not copy file to destination folder: " + e.getMessage(), 0, Result.CouldNotMoveFile);
				}
				
				tempDstFile.delete();
			}
			// The modified time is set after the move, so the copy's own write time does not
			// replace it.
			if (lastModified != null) {
				destinationFile.setLastModified(lastModified.getMillis());
			}
			
		} catch (CommandException e) {
			// A failed download deletes the temporary file before the exception is passed on.
			tempDstFile.delete();
			throw e;
		}
		
		setState(ExecutionState.Completed);
		return true;
	}

}
