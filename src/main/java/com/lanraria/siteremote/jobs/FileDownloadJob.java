/*
 * Downloads a file from the server into a destination on the device, based on the job's string
 * arguments. RunMethod checks the arguments, resolves and prepares the destination, and has
 * FileDownloadCommand write the server's bytes into a temporary file through the connection. It
 * then moves that file into place and optionally stamps its modification time. Destination errors
 * become JobExceptions with specific Result codes, while command errors propagate as
 * CommandException, which Job.Run reports as CommandFailed.
 */
package com.lanraria.siteremote.jobs;

import android.content.Context;

import io.files.FileUtils;

import com.lanraria.objectmodel.system.Environment;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.joda.time.base.BaseDateTime;

/**
 * File download job.
 */
public class FileDownloadJob extends Job
{
	/**
	 * Logger.
	 */
	private static Logger Log = Logger.getLogger("SiteRemote Client");

    private Context context;


    private Environment environment;

	/**
	 * Constructor.
	 */
	public FileDownloadJob(Context context, Environment environment)
	{
		super("FileDownload");

		if(context == null)
			throw new IllegalArgumentException("context is null");

        if(environment == null)
            throw new IllegalArgumentException("environment is null");

		this.context = context;

        this.environment = environment;
	}

	@Override
	protected Boolean RunMethod(ISuspendNextJob nextJob) throws JobException, CommandException
	{
		// Both keys must be present even though location may be empty; only filename must also be
		// non-empty, which is checked below.
		if(!getArguments().containsKey("filename"))
			throw new JobException(getName(), "Argument \"filename\" missing.", 0, Result.IncompleteJobInfo);

		if(!getArguments().containsKey("location"))
			throw new JobException(getName(), "Argument \"location\" missing.", 0, Result.IncompleteJobInfo);


		// Boolean.parseBoolean treats only "true" in any case as true, so a malformed flag
		// silently counts as false.
		boolean skip = false;
		if(getArguments().containsKey("skip")) {
			skip = Boolean.parseBoolean(getArguments().get("skip"));
        }


		boolean overwrite = false;
		if(getArguments().containsKey("overwrite")) {
            overwrite = Boolean.parseBoolean(getArguments().get("overwrite"));
        }

		BaseDateTime modified = null;

		if(getArguments().containsKey("modified")) {
            // Parsed with Job.DateTimeFromString's fixed pattern; a value in another format throws
            // there, outside any try here, and Job.Run reports it as Result.JobException.
            modified = Job.DateTimeFromString(getArguments().get("modified"));
        }

		String fileName = getArguments().get("filename");
		String location = getArguments().get("location");

		if(StringUtils.isEmpty(fileName))
			throw new JobException("FileDownload", "File name not set.", 0, Result.IncompleteJobInfo);

		if(!StringUtils.isEmpty(location)) {
            location = environment.expandPath(location);
        }

        fileName = environment.expandPath(fileName);

		File dstFile = null;

		// Analyze destination file name
		try
		{
			dstFile = new File(location, fileName);

            // If path is not absolute, use application private folder
			if(!dstFile.isAbsolute()) {
                dstFile = FileUtils.getPrivateFile(context, dstFile.getPath());
			}
			else {
				// If path is absolute, make sure folder exist
				if(!dstFile.getParentFile().exists()) {
                    boolean dirCreated = dstFile.getParentFile().mkdirs();
                    Log.debug(String.format("Creating dir (Success = %s): %s.", Boolean.toString(dirCreated), dstFile.getParent()));
                }
			}

			boolean fileExists = dstFile.exists();

			// File exists and skip is set: return
			if(skip && fileExists) {
                setState(ExecutionState.Completed);
				return true;
			}

			// File already exists and overwrite is not set: error
			if (fileExists && !overwrite) {
				throw new JobException(getName(), "File already exists.", 0, Result.FileExists);
			}

			// File already exists and overwrite is set:
			// make sure it can be deleted
			if(overwrite && fileExists) {
				// The file is made writable for all users before it is deleted, so a read-only
				// destination can still be replaced.
				dstFile.setWritable(true, false);
			}

			if(overwrite && fileExists)
				dstFile.delete();
		}
		catch(JobException ex)
		{
			throw ex;
		}
		catch(Exception ex)
		{
			throw new JobException(getName(), "Error opening file: " + ex.getMessage(), 0, Result.JobException);
		}

        File tmpDownloadFile = null;

		try {
			tmpDownloadFile = FileUtils.createTempFile(context);
		} catch (IOException e) {
            Log.debug("FileDownloadJob failed. Exception: " + e.getMessage(), e);
			throw new JobException(getName(), "Could not create temp file: " + e.getMessage(), 0, Result.JobException);
		}

		try
		{
			// Let server send a file
			FileDownloadCommand cmd = new FileDownloadCommand(getJobIdx(), tmpDownloadFile);

            connection.sendCommand(cmd);

            // Downloaded file, move it to destination folder
			if(!tmpDownloadFile.renameTo(dstFile))
			{
				// Try with copy
				try {
					FileUtils.copyFile(tmpDownloadFile, dstFile);
				} catch (IOException e) {
					throw new JobException(getName(), "Could not copy file to destination folder: " + e.getMessage(), 0, Result.CouldNotMoveFile);
				}

				tmpDownloadFile.delete();
			}

            if(modified != null) {
                dstFile.setLastModified(modified.getMillis());
            }
		}
		catch(CommandException cmdEx)
		{
			// The temporary file is removed before the failure propagates to Job.Run.
			tmpDownloadFile.delete();
			throw cmdEx;
		}

        setState(ExecutionState.Completed);

		return true;
	}
}
