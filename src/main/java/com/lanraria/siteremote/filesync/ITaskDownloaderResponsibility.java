/*
 * Callbacks a task downloader makes into its owner: a pre-download hook given the stop event, a
 * credential supplier, and progress, success, failure and abort notifications.
 */
package com.lanraria.siteremote.filesync;

import com.lanraria.lang.ManualResetEvent;
import com.lanraria.siteremote.blackboard.Ref;

interface ITaskDownloaderResponsibility {
	
	void BeforeDownload(
		ITaskDownloader downloader,
		ManualResetEvent pauseEvent) throws OperationAbortedException, Exception;
	
	void GetCredential(Ref<String> user, Ref<String> password);
	
	void OnSuccess(ITaskDownloader downloader);
	
	void OnFailed(ITaskDownloader downloader, Exception exception);
	
	void OnStateChanged(ITaskDownloader downloader);
	
	void OnAborted(ITaskDownloader downloader);	
}
