/*
 * Starts WebView print jobs and looks them up by integer id.
 */
package app.print;

import android.webkit.WebView;

import java.util.Set;

public interface PrintService {
	int print2(WebView view, String jobName);
	
	Set<Integer> getJobIds();
	
	PrintJob2 getJob(int jobId);
	
}
