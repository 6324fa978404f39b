/*
 * Downloads a list of remote files over HTTP into a local directory on a background thread, and
 * keeps enough progress in the job arguments to resume after a reload. RunMethod reads the
 * arguments through extractParameters, prepares the target directory, then starts a thread that
 * runs ExecProc and download. download walks fileNames from the stored index. For each file it
 * waits for an allowed download time, opens a connection through WebDavHelper, and appends the
 * response body to the local file, retrying after I/O errors. updateArguments saves the file index
 * and elapsed seconds; close sets stopEvent, waits for the thread, and saves them once more.
 */
package com.lanraria.siteremote.jobs;

import android.content.Context;

import com.lanraria.lang.ManualResetEvent;
import com.lanraria.objectmodel.system.Environment;
import com.lanraria.siteremote.blackboard.Ref;
import com.lanraria.siteremote.webdav.WebDavHelper;

import org.apache.commons.lang3.StringUtils;
import io.files.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class WebDavDownloadJob extends PersistentJob {

	private static Logger Log = Logger.getLogger("SiteRemote Client");

	public static final String Name = "WebDavDownload";

	private Context context;

	private Environment environment;

	private WebDavHelper webDavHelper;

	private Thread execThread;
	private Duration jobTimeout;
	/**
	 * Set by close. Polled with awaitMillis(0) as an abort check, used as an abortable sleep for
	 * the waits, and locked around notifyStateChanged.
	 */
	private ManualResetEvent stopEvent;

	private boolean started;

	private String targetLocation;

	private String[] fileNames;

	private String baseSourceFolder;

	/**
	 * Index of the last file that received bytes, or -1 if none has. It is stored as
	 * "downloadedfileindex", so a reloaded job restarts at this file and appends to its partial
	 * local copy.
	 */
	private int downloadedFileIndex;

	private boolean deleteAll;

	private boolean overwrite;

	private boolean ignoreTimeWindow;

	private boolean timeoutIsRelativeToLastReceivedByte;

	/**
	 * Time counted against jobTimeout. It is stored in whole seconds as "timeoutpasttime", so the
	 * count carries over a reload.
	 */
	private Duration timeWithoutProgress = Duration.ZERO;

	public WebDavDownloadJob(Context context, Environment environment,
			WebDavHelper webDavHelper) {
		super(Name);
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (environment == null) {
			throw new IllegalArgumentException("environment is null");
		}
		if (webDavHelper == null) {
			throw new IllegalArgumentException("webDavHelper is null");
		}
		this.context = context;
		this.environment = environment;
		this.webDavHelper = webDavHelper;
		this.stopEvent = new ManualResetEvent(false);
		this.started = false;
	}

	/**
	 * An abort or interrupt only saves progress and leaves the state unchanged, so the job can
	 * resume later. Any other exception ends the job as Completed with Result.JobException and
	 * error code 0.
	 */
	private void ExecProc() {

		// Main body of the job:
		try {

			// Do the job:
			download();

			// Job is now completed:
			setState(ExecutionState.Completed);
		} catch (OperationAbortedException | InterruptedException e) {
			updateArguments();
		} catch (Exception exc) {
			Log.info("WebDavDownloadJob: download failed. Exception: "
					+ exc.getMessage());
			setResult(Result.JobException);
			setErrorMessage("Download failed: " + exc.getMessage());
			setErrorCode(0);
			setState(ExecutionState.Completed);
		}
	}

	class OperationAbortedException extends Exception {
		private static final long serialVersionUID = 1L;

		public OperationAbortedException() {
			super("Operation aborted.");
		}
	}

	/**
	 * Measures time since startTime against a timeout. The constructor backdates startTime by the
	 * carried-over duration. Example: with timeout 86400 s and 600 s carried over, IsTimeout turns
	 * true once more than 85800 s pass with no reset.
	 */
	class ProgressTimer {
		private Duration timeout;
		private DateTime startTime;
		private boolean timeoutIsRelativToLastReceivedByte;

		public ProgressTimer(Duration timeout,
				boolean timeoutIsRelativToLastReceivedByte,
				Duration pastTimeWithoutUpdate) {
			startTime = new DateTime(DateTimeZone.UTC).minus(pastTimeWithoutUpdate);
			this.timeoutIsRelativToLastReceivedByte = timeoutIsRelativToLastReceivedByte;
			this.timeout = timeout;
		}

		public boolean IsTimeout() {
			return PastTime().getMillis() > timeout.getMillis();
		}

		public Duration PastTime() {
			DateTime currentTime = new DateTime(DateTimeZone.UTC);
			// If the clock went backwards and the start lies in the future, the start is clamped
			// to now so the elapsed time is never negative.
			if(startTime.getMillis() > currentTime.getMillis()) {
				startTime = currentTime;
			}		
			return new Duration(startTime, new DateTime(DateTimeZone.UTC));
		}

		/**
		 * Only in relative mode does each call restart the count. Otherwise the timeout runs from
		 * the job's start plus the carried-over time.
		 */
		public void UpdateProgress() {
			if (timeoutIsRelativToLastReceivedByte) {
				startTime = new DateTime(DateTimeZone.UTC);
			}
		}
	}

	private void download() throws Exception {

		Log.info("WebDavDownloadJob: start download.");

		ProgressTimer timer = new ProgressTimer(jobTimeout,
				timeoutIsRelativeToLastReceivedByte, timeWithoutProgress);

		File destinationDir = new File(targetLocation);
		destinationDir.mkdirs();

		URL teamUrl = getTeamRootUrl();
		int port = teamUrl.getPort() == -1 ? (StringUtils.equals("https",
				teamUrl.getProtocol()) ? 443 : 80) : teamUrl.getPort();
		setCredentials(teamUrl.getHost(), port);

		// Starts at 0 on a fresh job (index -1), or at the partially downloaded file on a resume.
		for (int i = Math.max(0, downloadedFileIndex); i < fileNames.length; i++) {
			String fileName = fileNames[i];

			File localFile = new File(destinationDir,
					new File(fileName).getName());

			// The file at downloadedFileIndex is kept for resuming, while later files that already
			// exist locally are deleted or fail the job. Example: with index 2 stored, file 2 is
			// appended to, and an existing file 3 is removed only if overwrite is true.
			if (i > downloadedFileIndex && localFile.exists()) {
				if (!overwrite)
					throw new Exception("File with the same name found '"
							+ localFile.getAbsolutePath() + "'");
				FileUtils.deleteFile(localFile, true);
			}

			if (stopEvent.awaitMillis(0)) {
				throw new OperationAbortedException();
			}

			// The root URL text, the base folder ("dir/" form) and the file name are joined by
			// string concatenation. The multi-argument URI constructor then percent-encodes
			// characters such as spaces in the path.
			URL remoteFileUrl = new URL(teamUrl + baseSourceFolder + fileName);
			String remoteFileUrlString = new URI(remoteFileUrl.getProtocol(),
					remoteFileUrl.getUserInfo(), remoteFileUrl.getHost(),
					remoteFileUrl.getPort(), remoteFileUrl.getPath(),
					remoteFileUrl.getQuery(), remoteFileUrl.getRef()).toString();

			boolean firstTry = true;

			// Each pass checks the timeout and the download window, then tries the current file.
			// The loop ends only through break after a complete file or through an exception.
			reconnect: while (true) {

				// Update webdav timeout if it has changed
				int lastWholeSeconds = (int) timer.PastTime()
						.getStandardSeconds();
				// Progress is saved only when the whole-second count changes, not on every pass.
				if ((int) timeWithoutProgress.getStandardSeconds() != lastWholeSeconds) {
					timeWithoutProgress = timer.PastTime();
					updateArguments();
				}

				// Check timeout
				if (timer.IsTimeout()) {
					throw new Exception("Download aborted by timeout.");
				}

				WebDavHelper.DownloadTimeInfo downloadTimeInfo = getDownloadTimeInfo();

				if (downloadTimeInfo.hasSmallDownloadTime())
					throw new Exception("Configured download time is too short.");

				// Outside the allowed window the loop sleeps 5 minutes at a time, abortably, and
				// logs once per wait. In relative mode it also resets the timer so waiting does
				// not count as lack of progress.
				if (!downloadTimeInfo.canStartDownload()) {
					if (firstTry) {
						firstTry = false;
						Log.info("WebDavDownloadJob: Waiting for download time.");
					}
					if (stopEvent.awaitMillis(300000L)) {
						throw new OperationAbortedException();
					}

					timer.UpdateProgress();
					continue;
				}
				try {

					// Filled by createDownloadConnection; here it is only logged.
					Ref<Boolean> isResume = new Ref<Boolean>();
					HttpURLConnection httpConnection = null;
					try {

						httpConnection = (HttpURLConnection) webDavHelper
								.createDownloadConnection(
										remoteFileUrlString, localFile, isResume);

						if (httpConnection.getResponseCode() == 404)
							throw new Exception("Resource '"
									+ remoteFileUrlString + "' not found.");

						if ((httpConnection.getResponseCode() / 100) != 2) {
							// On a 400 with a local copy present, the partial file is removed, so
							// the retry after the IOException wait requests the file with no local
							// copy.
							if (httpConnection.getResponseCode() == 400
									&& localFile.exists()) {
								localFile.delete();
							}
							throw new IOException("Invalid response from server: "
									+ Integer.toString(httpConnection
											.getResponseCode()));
						}		

						InputStream inStream = httpConnection.getInputStream();
						try {

							// Check if a stop was requested!
							if (stopEvent.awaitMillis(0)) {
								throw new OperationAbortedException();
							}
							Log.info("WebDavDownloadJob: downloading the file (resumed="
									+ Boolean.toString(isResume.get())
									+ "): "
									+ localFile);

							(new File(localFile.getParent())).mkdirs();

							// Opened in append mode so resumed bytes land after the partial
							// content already on disk.
							FileOutputStream outFileStream = new FileOutputStream(
									localFile, true);
							try {

								// Check if a stop was requested!
								if (stopEvent.awaitMillis(0)) {
									throw new OperationAbortedException();
								}

								// Actually download the file (throws if stop
								// signaled):
								if (writeStreamToFile(inStream, outFileStream,
										timer, i)) {
									Log.info("WebDavDownloadJob: downloaded the file: "
											+ localFile);
									break reconnect;
								}

								// Download time window closed: reconnect and
								// resume this file
								firstTry = true;
							} finally {
								outFileStream.close();
							}
						} finally {
							inStream.close();
						}
					} finally {
						if (httpConnection != null)
							httpConnection.disconnect();
					}
				} catch (OperationAbortedException
						| InterruptedException
						| UnknownHostException ex) {
					throw ex;
				} catch (IOException ioex) {
					Log.info("WebDavDownloadJob: failed to download a file"
							+ remoteFileUrlString + ". Ex: "
							+ ioex.getMessage());
					if (stopEvent.awaitMillis((int) Duration.standardMinutes(5)
							.getMillis())) {
						throw new OperationAbortedException();
					}
				} catch (Exception ex) {
					Log.debug("WebDavDownloadJob: exception in thread - "
							+ ex.getMessage());
					if (localFile.exists()) {
						localFile.delete();
					}
					throw ex;
				} finally {
					timeWithoutProgress = timer.PastTime();
					updateArguments();
				}
			}
		}
	}

	/**
	 * Each ';'-separated file name is trimmed, has backslashes turned into slashes, loses one
	 * leading and one trailing slash, and is dropped if empty. Example: " \a\b.txt ;;c/ " gives
	 * ["a/b.txt", "c"].
	 */
	private void extractParameters() throws JobException {
		targetLocation = getArgumentByName("location", "").trim();
		if (StringUtils.isEmpty(targetLocation)) {
			throw new JobException(getName(),
					"Argument \"Location\" missing or empty",
					Result.IncompleteJobInfo);
		}
		targetLocation = environment.expandPath(targetLocation.trim());

		String fileNamesArg = getArgumentByName("filenames", "").trim();
		if (StringUtils.isEmpty(fileNamesArg))
			fileNames = new String[0];
		else {

			List<String> files = new ArrayList<String>();
			for (String fn : fileNamesArg.split(";")) {
				fn = normalizeToUrl(fn, false, false);
				if (StringUtils.isNotEmpty(fn)) {
					files.add(fn);
				}
			}
			fileNames = new String[files.size()];
			files.toArray(fileNames);
		}

		baseSourceFolder = getArgumentByName("basesourcefolder", "").trim();
		if (!StringUtils.isEmpty(baseSourceFolder)) {
			// Normalized to "dir/" form. An empty value stays empty, so URLs become root plus file
			// name.
			baseSourceFolder = normalizeToUrl(baseSourceFolder, false, true);
		}
		deleteAll = getArgumentByName("deleteall", "false").toLowerCase()
				.equals("true");
		overwrite = getArgumentByName("overwrite", "false").toLowerCase()
				.equals("true");
		ignoreTimeWindow = getArgumentByName("ignoretimewindow", "false")
				.toLowerCase().equals("true");
		timeoutIsRelativeToLastReceivedByte = getArgumentByName(
				"TimeoutIsRelativeToLastReceivedByte", "false")
				.equalsIgnoreCase("true");

		String value = getArgumentByName("TimeoutInSec", "86400");
		try {
			jobTimeout = Duration.standardSeconds(Integer.parseInt(value));
		} catch (Exception e) {
			throw new JobException(getName(),
					"Could not parse 'TimeoutInSec' value '" + value
							+ "' as int.", Result.IncompleteJobInfo);
		}

		// Together with timeoutpasttime, this restores the progress saved by updateArguments; -1
		// means no file has received bytes yet.
		downloadedFileIndex = Integer.parseInt(getArgumentByName(
				"downloadedfileindex", "-1"));
		// Stored in seconds by updateArguments()
		long pastTime = Long.parseLong(getArgumentByName("timeoutpasttime", "0"));
		timeWithoutProgress = Duration.standardSeconds(pastTime);
	}

	private WebDavHelper.DownloadTimeInfo getDownloadTimeInfo() {
		// ignoreTimeWindow replaces the helper's schedule with a fixed DownloadTimeInfo(0,0).
		return ignoreTimeWindow ?  new WebDavHelper.DownloadTimeInfo(0,0) : webDavHelper.getDownloadTimeInfo();
	}

	private URL getTeamRootUrl() throws Exception {

		String teamRootUrl = webDavHelper.getHttpRootUrl();
		if (StringUtils.isEmpty(teamRootUrl)) {
			throw new Exception("Team root url is not defined");
		}
		return new URL(teamRootUrl);
	}

	/**
	 * The flags choose whether one leading and one trailing slash is forced or stripped. Example:
	 * ("\docs\", false, true) becomes "/docs/" and then "docs/".
	 */
	private String normalizeToUrl(String path, boolean beginSlash,
			boolean endSlash) {

		String result = path.trim().replace("\\", "/");

		if (beginSlash) {
			if (!result.startsWith("/"))
				result = "/" + result;
		} else {
			if (result.startsWith("/"))
				result = StringUtils.removeStart(result, "/");
		}

		if (endSlash) {
			if (!result.endsWith("/"))
				result = result + "/";
		} else {
			if (result.endsWith("/"))
				result = StringUtils.removeEnd(result, "/");
		}

		return result;
	}

	private void prepareDestinationPath(String targetLocation)
			throws JobException {

		try {
			File destinationDir = new File(targetLocation);
			if (destinationDir.exists() && destinationDir.isFile()) {
				throw new Exception("File with the same name found '"
						+ destinationDir.getAbsolutePath() + "'");
			}

			// The directory is cleared only on a fresh start (index < 0) with deleteAll, so a
			// resumed job keeps its partial files.
			if (destinationDir.isDirectory() && deleteAll && downloadedFileIndex < 0) {
				FileUtils
						.clearDirectory(destinationDir, true, true);
			}

			if (!destinationDir.exists()) {
				if (!destinationDir.mkdirs()) {
					throw new Exception("Could not create the directory '"
							+ targetLocation + "'.");
				}
			}
		} catch (Exception e) {
			throw new JobException(getName(),
					"Create destination directory failed: " + e.getMessage(),
					0, Result.CreateDirFailed, e);
		}
	}

	private void setCredentials(final String teamHost, final int teamPort) {

		String name = webDavHelper.getCredentialName();
		String password = webDavHelper.getCredentialPassword();

		final PasswordAuthentication authentication = new PasswordAuthentication(
				name, password.toCharArray());

		// Installs a process-wide default Authenticator that returns the helper's credentials only
		// for the exact root host and port; other requests get null.
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {

				String requestedHost = getRequestingHost();
				if (requestedHost == null || !requestedHost.equals(teamHost))
					return null;

				int requestedPort = getRequestingPort();
				return teamPort != requestedPort ? null : authentication;
			}
		});
	}

	/**
	 * Called from the job thread and from close; the notification runs while holding stopEvent's
	 * lock.
	 */
	private void updateArguments() {

		getArguments().put("downloadedfileindex",
				Integer.toString(downloadedFileIndex));
		getArguments().put("timeoutpasttime",
				Long.toString(timeWithoutProgress.getStandardSeconds()));

		synchronized (stopEvent) {
			notifyStateChanged();
		}
	}

	/**
	 * Returns true at end of stream and false when the download window has closed, so the caller
	 * reconnects and resumes. The window is checked every 5000 reads, which is at most 5000 × 4096
	 * = 20,480,000 bytes between checks.
	 */
	private boolean writeStreamToFile(InputStream inStream,
			FileOutputStream outFileStream, ProgressTimer timer, int fileIndex)
			throws IOException, InterruptedException, OperationAbortedException {

		// Do the actual copy loop:
		byte[] buffer = new byte[4096];
		int readLen = 0;
		int iterations = 0;

		WebDavHelper.DownloadTimeInfo downloadTimeInfo = getDownloadTimeInfo();

		while ((readLen = inStream.read(buffer, 0, 4096)) > 0) {

			outFileStream.write(buffer, 0, readLen);
			timer.UpdateProgress();			
			// Marks this file as started once bytes are written, so a reload resumes it instead of
			// deleting it.
			downloadedFileIndex = fileIndex;

			// Check if a stop was requested!
			if (stopEvent.awaitMillis(0)) {
				throw new OperationAbortedException();
			}

			if (++iterations % 5000 == 0) {
				if (!downloadTimeInfo.canStartDownload()) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Returns true right after starting the thread; the job completes asynchronously in ExecProc.
	 * Parameters must be extracted before the directory is prepared, since prepareDestinationPath
	 * reads deleteAll and downloadedFileIndex.
	 */
	@Override
	protected Boolean RunMethod(ISuspendNextJob suspendingJob)
			throws JobException, CommandException {
		started = true;

		// Extract and validate parameters:
		extractParameters();

		// Set state as running:
		setState(ExecutionState.Running);

		// Specific code to ensure the path for the destination directory:
		prepareDestinationPath(targetLocation);

		// Start the job thread:
		execThread = new Thread(new Runnable() {
			@Override
			public void run() {
				ExecProc();
			}
		}, Name);
		execThread.start();

		return true;
	}

	@Override
	public void close() {
		if (execThread == null) {
			// Not run since it was loaded: no thread to stop, and its arguments stand as loaded.
			super.close();
			return;
		}
		stopEvent.set(); // signal stop to job thread:
		try {
			// Waits at most 30 seconds for the job thread before saving progress.
			execThread.join(30000 /* MS */);
		} catch (InterruptedException e) {
			// Nothing to do here...
		}
		updateArguments();
		super.close();
	}

	@Override
	public boolean isStartedAfterLoad() {
		// True once RunMethod has run on this instance.
		return started;
	}
}
