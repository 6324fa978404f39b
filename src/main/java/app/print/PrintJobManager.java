/*
 * Tracks the system PrintManager's jobs under small integer ids that callers use instead of
 * PrintJobId. print2 starts a WebView print job and registers it at once; getJobIds first
 * reconciles the registry with the PrintManager's current list, adding unseen jobs and dropping
 * vanished ones. jobsById and jobsByPrintJobId hold the same wrappers and are changed only while
 * lock is held. Job details come back as copies: each getInfo call copies the live PrintJobInfo
 * into the private value classes below.
 */
package app.print;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.print.PrinterId;
import android.webkit.WebView;

import com.lanraria.core.PackageManagerProvider;
import com.lanraria.core.ActivityProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class PrintJobManager implements PrintService {
	ActivityProvider activityProvider;
	/**
	 * Guards both maps and nextId; the wrapper constructor takes it again inside addJob, which
	 * works because Java monitors are reentrant.
	 */
	private Object lock = new Object();
	/**
	 * Starts at 0 and only grows, so ids of dropped jobs are not reused.
	 */
	private int nextId;
	PackageManager packageManager;

	HashMap<Integer,PrintJobWrapper> jobsById;
	HashMap<PrintJobId, PrintJobWrapper> jobsByPrintJobId;
	
	public PrintJobManager(ActivityProvider activityProviderInterface, PackageManagerProvider packageManagerProviderInterface) {
		activityProvider = activityProviderInterface;
		this.packageManager = packageManagerProviderInterface.get();
		nextId = 0;
		
		jobsById = new HashMap<Integer,PrintJobWrapper>();
		jobsByPrintJobId = new HashMap<PrintJobId, PrintJobWrapper>();
	}

	/**
	 * Callers must hold lock since both maps change together; the first job registered gets id 0.
	 */
	private int addJob(PrintJob printJob) {
		PrintJobWrapper wrapper = new PrintJobWrapper(printJob);
		jobsByPrintJobId.put(printJob.getId(), wrapper);
		jobsById.put(wrapper.getId(), wrapper);
		return wrapper.getId();
	}
	
	private void syncJobs() {
		synchronized(lock) {
			// ensure jobs in list not already added
			List<PrintJob> printJobs = ((PrintManager) activityProvider.getActivity().getSystemService(Context.PRINT_SERVICE)).getPrintJobs();
			Set<PrintJobId> printerJobIds = new HashSet<PrintJobId>();
			for (PrintJob job : printJobs) {
				PrintJobId jobId = job.getId();
				printerJobIds.add(jobId);
				// Jobs already known keep their existing local id.
				if (!jobsByPrintJobId.containsKey(jobId)) {
					addJob(job);
				}
			}

			// drop jobs that the print manager no longer knows about
			Iterator<Map.Entry<PrintJobId, PrintJobWrapper>> iterator = jobsByPrintJobId.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<PrintJobId, PrintJobWrapper> e = iterator.next();
				if (!printerJobIds.contains(e.getKey())) {
					iterator.remove();
					jobsById.remove(e.getValue().getId());
				}
			}

		}
	}
	
	/**
	 * Neither syncs nor locks, so a job not started through print2 is found only after getJobIds
	 * has picked it up; unknown ids give null.
	 */
	@Override
	public PrintJob2 getJob(int jobId) {
		return jobsById.get(jobId);
	}

	@Override
	public Set<Integer> getJobIds() {
		// make sure our list is up to date and then return the ids
		syncJobs();
		// A copy of the keys, taken under the lock, so later changes to the map do not affect it.
		synchronized(lock) {
			return new HashSet<Integer>(jobsById.keySet());
		}
	}

	/**
	 * Uses default attributes from an empty builder and returns the new local id, usable before
	 * any sync.
	 */
	@Override
	public int print2(WebView webView, String jobName) {
		PrintManager printManager = (PrintManager) activityProvider.getActivity().getSystemService(Context.PRINT_SERVICE);
		PrintDocumentAdapter printDocumentAdapter = webView.createPrintDocumentAdapter();
		PrintAttributes printAttributes = new PrintAttributes.Builder().build();
		PrintJob job = printManager.print(jobName, printDocumentAdapter, printAttributes);
		synchronized(lock) {
			return addJob(job);
		}
	}

	/**
	 * Resolution values copied once at construction.
	 */
	private class PrintResolutionImpl implements PrintResolution {

		private int horizontalDpi;
		private String id;
		private String label;
		private int verticalDpi;

		public PrintResolutionImpl(PrintAttributes.Resolution resolution) {
			this.id = resolution.getId();
			this.label = resolution.getLabel();
			this.horizontalDpi = resolution.getHorizontalDpi();
			this.verticalDpi = resolution.getVerticalDpi();
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public int getVerticalDpi() {
			return verticalDpi;
		}

		@Override
		public int getHorizontalDpi() {
			return horizontalDpi;
		}

		@Override
		public String getLabel() {
			return label;
		}
	}

	/**
	 * Margin values in mils, copied once at construction.
	 */
	private class PrintMarginsImpl implements PrintMargins {

		private int bottomMils;
		private int leftMils;
		private int rightMils;
		private int topMils;

		public PrintMarginsImpl(PrintAttributes.Margins margins) {
			this.leftMils = margins.getLeftMils();
			this.topMils = margins.getTopMils();
			this.rightMils = margins.getRightMils();
			this.bottomMils = margins.getBottomMils();
		}

		@Override
		public int getBottomMils() {
			return bottomMils;
		}

		@Override
		public int getTopMils() {
			return topMils;
		}

		@Override
		public int getRightMils() {
			return rightMils;
		}

		@Override
		public int getLeftMils() {
			return leftMils;
		}

	}

	/**
	 * printerId stays null when no printer is set, and pages stays null when the info has no page
	 * ranges.
	 */
	private class PrintJobInfoImpl implements PrintJobInfo2 {

		private PrintAttributesImpl attributes;
		private int copies;
		private long creationTime;
		private String label;
		private List<PageRange2> pages;
		private String printerId;
		private int state;

		public PrintJobInfoImpl(PrintJobInfo printJobInfo) {
			PrinterId printerIdInstance = printJobInfo.getPrinterId();
			if (printerIdInstance != null) {
				this.printerId = printerIdInstance.getLocalId();
			}
			this.copies = printJobInfo.getCopies();
			this.creationTime = printJobInfo.getCreationTime();
			this.label = printJobInfo.getLabel();
			PageRange[] pageArray = printJobInfo.getPages();
			if (pageArray != null) {
				List<PageRange> pageList = Arrays.asList(pageArray);
				this.pages = new ArrayList<PageRange2>(pageList.size());
				for (PageRange page : pageList) {
					this.pages.add(new PageRangeImpl(page));
				}
			}

			this.state = printJobInfo.getState();
			this.attributes = new PrintAttributesImpl(printJobInfo.getAttributes());
		}

		@Override
		public String getPrinterId() {
			return this.printerId;
		}

		@Override
		public long getCreationTime() {
			return this.creationTime;
		}

		@Override
		public List<PageRange2> getPages() {
			return this.pages;
		}

		@Override
		public int getCopies() {
			return this.copies;
		}

		@Override
		public PrintAttributesImpl getAttributes() {
			return this.attributes;
		}

		@Override
		public String getLabel() {
			return this.label;
		}

		@Override
		public int getState() {
			return this.state;
		}
	}

	/**
	 * Each nested value stays null when the source attribute is absent.
	 */
	private class PrintAttributesImpl implements PrintAttributes2 {

		private int colorMode;
		private PrintMediaSize mediaSize;
		private PrintMargins margins;
		private PrintResolutionImpl resolution;

		public PrintAttributesImpl(PrintAttributes printAttributes) {
			this.colorMode = printAttributes.getColorMode();
			PrintAttributes.MediaSize printMediaSize = printAttributes.getMediaSize();
			if (printMediaSize != null) {
				this.mediaSize = new PrintMediaSizeImpl(printMediaSize);
			}
			// Taken from getMinMargins, the margins PrintAttributes exposes.
			PrintAttributes.Margins printMargins = printAttributes.getMinMargins();
			if (printMargins != null) {
				this.margins = new PrintMarginsImpl(printMargins);
			}

			if (printAttributes.getResolution() != null) {
				this.resolution = new PrintResolutionImpl(printAttributes.getResolution());
			}

		}

		@Override
		public int getColorMode() {
			return this.colorMode;
		}

		@Override
		public PrintMediaSize getMediaSize() {
			return this.mediaSize;
		}

		@Override
		public PrintMargins getMargins() {
			return this.margins;
		}

		@Override
		public PrintResolutionImpl getResolution() {
			return this.resolution;
		}
	}

	private class PrintMediaSizeImpl implements PrintMediaSize {

		private String id;
		private String label;
		private int heightMils;
		private int widthMils;

		public PrintMediaSizeImpl(PrintAttributes.MediaSize mediaSize) {
			this.id = mediaSize.getId();
			// The label is resolved through the package manager once, at construction.
			this.label = mediaSize.getLabel(packageManager);
			this.widthMils = mediaSize.getWidthMils();
			this.heightMils = mediaSize.getHeightMils();
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public int getHeightMils() {
			return heightMils;
		}

		@Override
		public int getWidthMils() {
			return widthMils;
		}

		@Override
		public String getLabel() {
			return label;
		}

	}

	/**
	 * Page bounds copied once at construction.
	 */
	private class PageRangeImpl implements PageRange2 {

		private int end;
		private int start;

		public PageRangeImpl(PageRange pageRange) {
			this.start = pageRange.getStart();
			this.end = pageRange.getEnd();
		}

		@Override
		public int getEnd() {
			return this.end;
		}

		@Override
		public int getStart() {
			return this.start;
		}
	}
	
	
	/**
	 * Ties a local id to a live PrintJob; restart and cancel act on the system job directly.
	 */
	private class PrintJobWrapper implements PrintJob2 {
		PrintJob printJob;
		int id;
		
		
		public PrintJobWrapper(PrintJob printJob) {
			this.printJob = printJob;
			synchronized(lock) {
				// Taken under lock so concurrent registrations never share an id.
				id = nextId++;
			}
		}
		
		@Override
		public void restart() {
			printJob.restart();
		}

		public int getId() {
			return id;
		}

		@Override
		public void cancel() {
			printJob.cancel();
		}

		@Override
		public PrintJobInfo2 getInfo() {
			// Builds a fresh copy on each call, so the returned info does not change as the job
			// progresses.
			return new PrintJobInfoImpl(printJob.getInfo());
		}

		@Override
		public boolean equals(Object o) {
			return printJob.equals(o);
		}

		/**
		 * Hashing defers to the wrapped PrintJob.
		 */
		@Override
		public int hashCode() {
			return printJob.hashCode();
		}
		
	}
	
}
