package com.lanraria.siteremote.webdav;

import android.os.SystemClock;

import com.lanraria.siteremote.blackboard.BlackboardChangeType;
import com.lanraria.siteremote.blackboard.BlackboardException;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;
import com.lanraria.siteremote.blackboard.Ref;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Duration;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The machine's access to the team's WebDAV share: its root URL and credential from the
 * blackboard, the download time window, and download connections that resume a partial file and
 * answer digest challenges through {@link DigestUtils}.
 */
public class WebDavHelper {
	private static Logger log = Logger.getLogger("SiteRemote Client:WebDav");

	public static final String TeamAppRootKey = "Local.TeamAppRoot";
	public static final String PeerIdKey = "CtS.TorrentManager.PeerId";
	/** Minutes after local midnight at which the download window opens and closes. */
	public static final String DownloadStartTimeKey = "StC.ContentManagement.DownloadStartTime";
	public static final String DownloadEndTimeKey = "StC.ContentManagement.DownloadEndTime";

	private final BlackboardManagerInterface blackboardManager;
	private final String machineGuid;
	private final SecureRandom rng = new SecureRandom();
	private final List<HttpTeamRootUrlChangedListener> rootUrlListeners = new CopyOnWriteArrayList<>();
	private final List<DownloadTimeChangedListener> downloadTimeListeners = new CopyOnWriteArrayList<>();

	public WebDavHelper(BlackboardManagerInterface blackboardManager, String machineGuid) throws BlackboardException {
		this.blackboardManager = blackboardManager;
		this.machineGuid = machineGuid;
		// The peer id, "MO-" followed by device values, is the WebDAV password.
		if (blackboardManager.GetNValue(PeerIdKey) == null) {
			blackboardManager.Set(PeerIdKey, "MO-" + android.os.Build.MANUFACTURER + "_" + android.os.Build.SERIAL
					+ DateTime.now().getMillis() + "_" + SystemClock.elapsedRealtime());
		}
		EnumSet<BlackboardChangeType> all = EnumSet.allOf(BlackboardChangeType.class);
		blackboardManager.AddChangeHandler(TeamAppRootKey, all, rootUrlHandler);
		blackboardManager.AddChangeHandler(DownloadStartTimeKey, all, downloadTimeHandler);
		blackboardManager.AddChangeHandler(DownloadEndTimeKey, all, downloadTimeHandler);
	}

	public String getHttpRootUrl() {
		return blackboardManager.GetNValue(TeamAppRootKey);
	}

	public String getCredentialName() {
		return machineGuid + ":Guid";
	}

	public String getCredentialPassword() {
		return blackboardManager.GetNValue(PeerIdKey);
	}

	public DownloadTimeInfo getDownloadTimeInfo() {
		Integer start = blackboardManager.GetNValue(DownloadStartTimeKey);
		Integer end = blackboardManager.GetNValue(DownloadEndTimeKey);
		if (start == null || end == null) {
			return new DownloadTimeInfo(0, 0);
		}
		return new DownloadTimeInfo(start, end);
	}

	/**
	 * Opens a GET of url. A partial localFile is resumed with a Range request (isResume true); a
	 * server that answers the whole file instead has the partial file deleted first.
	 */
	public URLConnection createDownloadConnection(String url, File localFile, Ref<Boolean> isResume) throws IOException {
		long offset = localFile.exists() ? localFile.length() : 0;
		HttpURLConnection connection = openConnection(url, offset);
		if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && DigestUtils.readAuthenticateHeaders(connection)) {
			connection.disconnect();
			connection = openConnection(url, offset);
		}
		if (offset > 0 && connection.getResponseCode() == 416) {
			// The range starts at or after the end: the partial file is not part of this one.
			connection.disconnect();
			localFile.delete();
			offset = 0;
			connection = openConnection(url, 0);
		}
		boolean resumed = offset > 0 && connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
		if (offset > 0 && !resumed && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			localFile.delete();
		}
		isResume.set(resumed);
		return connection;
	}

	private HttpURLConnection openConnection(String url, long offset) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("GET");
		connection.setConnectTimeout(60000);
		connection.setReadTimeout(60000);
		if (offset > 0) {
			connection.setRequestProperty("Range", "bytes=" + offset + "-");
		}
		DigestUtils.addAuthorizationHeaders(connection, rng);
		return connection;
	}

	public void addRootUrlChangedListener(HttpTeamRootUrlChangedListener listener) {
		rootUrlListeners.add(listener);
		// A listener added after the URL was set learns it at once.
		String url = getHttpRootUrl();
		if (StringUtils.isNotEmpty(url)) {
			listener.httpTeamRootUrlChanged(url);
		}
	}

	public void removeRootUrlChangedListener(HttpTeamRootUrlChangedListener listener) {
		rootUrlListeners.remove(listener);
	}

	public void addDownloadTimeChangedListener(DownloadTimeChangedListener listener) {
		downloadTimeListeners.add(listener);
	}

	public void removeDownloadTimeChangedListener(DownloadTimeChangedListener listener) {
		downloadTimeListeners.remove(listener);
	}

	// The key that a handler gets is relative to the board that was written, so each key has its own.
	private final BlackboardManagerInterface.BlackboardChangeHandler rootUrlHandler =
			(source, changeType, key, oldValue, newValue) -> {
				String url = getHttpRootUrl();
				log.info("Team root url changed: " + url);
				for (HttpTeamRootUrlChangedListener listener : rootUrlListeners) {
					listener.httpTeamRootUrlChanged(url);
				}
			};

	private final BlackboardManagerInterface.BlackboardChangeHandler downloadTimeHandler =
			(source, changeType, key, oldValue, newValue) -> {
				for (DownloadTimeChangedListener listener : downloadTimeListeners) {
					listener.downloadTimeChanged();
				}
			};

	public void close() {
		blackboardManager.RemoveChangeHandler(rootUrlHandler);
		blackboardManager.RemoveChangeHandler(downloadTimeHandler);
	}

	/**
	 * The daily download window from start to end, in minutes after local midnight; it may span
	 * midnight. Equal values mean no pause: downloads may run all day.
	 */
	public static class DownloadTimeInfo {
		private static final int MinutesPerDay = 24 * 60;
		/** A window or pause shorter than this is too short to use. */
		private static final int SmallMinutes = 10;

		private final int start;
		private final int end;

		public DownloadTimeInfo(int start, int end) {
			this.start = ((start % MinutesPerDay) + MinutesPerDay) % MinutesPerDay;
			this.end = ((end % MinutesPerDay) + MinutesPerDay) % MinutesPerDay;
		}

		private int downloadMinutes() {
			return (end - start + MinutesPerDay) % MinutesPerDay;
		}

		public boolean hasDownloadPause() {
			return start != end;
		}

		public boolean hasSmallDownloadTime() {
			return hasDownloadPause() && downloadMinutes() < SmallMinutes;
		}

		public boolean hasSmallDownloadPause() {
			return hasDownloadPause() && MinutesPerDay - downloadMinutes() < SmallMinutes;
		}

		/** Downloads may run now: there is no pause, the pause is too short to keep, or now is in the window. */
		public boolean canStartDownload() {
			if (!hasDownloadPause() || hasSmallDownloadPause()) {
				return true;
			}
			int now = DateTime.now().getMinuteOfDay();
			return (now - start + MinutesPerDay) % MinutesPerDay < downloadMinutes();
		}

		/** Time until the window next opens or closes. */
		public Duration getNextModeChangeTimeOffset() {
			long now = DateTime.now().getMillisOfDay();
			long day = MinutesPerDay * 60000L;
			long toStart = ((start * 60000L - now) % day + day) % day;
			long toEnd = ((end * 60000L - now) % day + day) % day;
			if (toStart == 0) toStart = day;
			if (toEnd == 0) toEnd = day;
			return new Duration(Math.min(toStart, toEnd));
		}
	}
}
