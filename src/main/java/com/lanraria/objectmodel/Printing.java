/*
 * Exposes print jobs over RPC through a PrintService fetched once from the provider; when the
 * provider returns null, every job method throws UnsupportedOperationException. getInfo copies a
 * PrintJobInfo2 into nested classes with public fields, one per job part: pages, attributes, media
 * size, margins and resolution. A missing part stays null in the copy, and dispose does nothing.
 */
package com.lanraria.objectmodel;

import android.content.pm.PackageManager;

import com.google.inject.Inject;
import com.lanraria.lang.Disposable;
import app.print.PageRange2;
import app.print.PrintAttributes2;
import app.print.PrintJobInfo2;
import app.print.PrintMargins;
import app.print.PrintMediaSize;
import app.print.PrintResolution;
import app.print.PrintService;
import app.print.PrintServiceProvider;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RPCInterface("printing")
public class Printing implements Disposable {
  PackageManager packageManager;
  PrintService printManager;

  @Inject
  public Printing(PackageManager packageManager, PrintServiceProvider printManagerProvider) {
    this.packageManager = packageManager;
    // Fetched once; a null here disables every method below that checks printManager.
    this.printManager = printManagerProvider.getPrintService();
  }

  public void cancel(int printJobId) {
    if(printManager == null) throw new UnsupportedOperationException();

    printManager.getJob(printJobId).cancel();
  }

  /**
   * Exposed under the RPC name "info" instead of the method name.
   */
  @RPCMethod("info")
  public Info getInfo(int printJobId) {
    if(printManager == null) throw new UnsupportedOperationException();

    PrintJobInfo2 info = printManager.getJob(printJobId).getInfo();
    // A job without info yields null rather than an empty Info.
    return info != null ? new Info(info) : null;
  }

  public Set<Integer> getPrintJob(int printJobId) {
    if(printManager == null) throw new UnsupportedOperationException();

    return printManager.getJobIds();
  }

  /**
   * Exposed under the RPC name "printJobs".
   */
  @RPCMethod("printJobs")
  public Set<Integer> getPrintJobs() {
    if(printManager == null) throw new UnsupportedOperationException();

    return printManager.getJobIds();
  }

  public void restart(int printJobId) {
    if(printManager == null) throw new UnsupportedOperationException();

    printManager.getJob(printJobId).restart();
  }

  @Override
  @RPCHideMethod
  public void dispose() {
  }

  /**
   * Start and end of one page range, copied as the range reports them.
   */
  private class Range {
    public int start;
    public int end;

    public Range(PageRange2 info) {
      this.start = info.getStart();
      this.end = info.getEnd();
    }
  }

  /**
   * Copy of one job's info; pages and attributes are null when the job reports none.
   */
  private class Info {
    public int copies;
    public long creationTime;
    public String label;
    public List<Range> pages;
    public int state;
    public String localPrinterId;
    public Attributes attributes;

    public Info(PrintJobInfo2 info) {
      this.copies = info.getCopies();
      this.creationTime = info.getCreationTime();
      this.label = info.getLabel();
      List<PageRange2> pageRanges = info.getPages();
      // A job with no page list keeps pages null rather than an empty list.
      if(pageRanges != null) {
        this.pages = new ArrayList<>(pageRanges.size());
        for(PageRange2 range : pageRanges) {
          this.pages.add(new Range(range));
        }
      }
      this.state = info.getState();
      // The printer id is stored under the name localPrinterId.
      this.localPrinterId = info.getPrinterId();
      PrintAttributes2 attributes = info.getAttributes();
      this.attributes = attributes != null ? new Attributes(attributes) : null;
    }
  }

  /**
   * Copy of a job's print attributes; each of media size, margins and resolution is null when not
   * set.
   */
  private class Attributes {
    public int colorMode;
    public MediaSize mediaSize;
    public Margins minMargins;
    public Resolution resolution;

    public Attributes(PrintAttributes2 info) {
      this.colorMode = info.getColorMode();
      PrintMediaSize mediaSize = info.getMediaSize();
      // The attributes' margins are stored as minMargins.
      PrintMargins minMargins = info.getMargins();
      PrintResolution resolution = info.getResolution();
      this.mediaSize = mediaSize != null ? new MediaSize(mediaSize) : null;
      this.minMargins = minMargins != null? new Margins(minMargins) : null;
      this.resolution = resolution != null ? new Resolution(resolution) : null;
    }
  }

  /**
   * Media size id, label, width and height, with sizes in mils as reported.
   */
  private class MediaSize {
    public String id;
    public String label;
    public int widthMils;
    public int heightMils;

    public MediaSize(PrintMediaSize info) {
      this.id = info.getId();
      this.label = info.getLabel();
      this.widthMils = info.getWidthMils();
      this.heightMils = info.getHeightMils();
    }
  }

  /**
   * Four margins in mils as reported by PrintMargins.
   */
  private class Margins {
    public int leftMils;
    public int topMils;
    public int rightMils;
    public int bottomMils;

    public Margins(PrintMargins info) {
      this.leftMils = info.getLeftMils();
      this.topMils = info.getTopMils();
      this.rightMils = info.getRightMils();
      this.bottomMils = info.getBottomMils();
    }
  }

  /**
   * Resolution id, label and horizontal and vertical dots per inch.
   */
  private class Resolution {
    public String id;
    public String label;
    public int horizontalDpi;
    public int verticalDpi;

    public Resolution(PrintResolution info) {
      this.id = info.getId();
      this.label = info.getLabel();
      this.horizontalDpi = info.getHorizontalDpi();
      this.verticalDpi = info.getVerticalDpi();
    }
  }
}
