/*
 * Read-only snapshot of a print job: printer, creation time, pages, copies, attributes, label and
 * state.
 */
package app.print;

import java.util.List;

public interface PrintJobInfo2 {

	public abstract String getPrinterId();
	public abstract long getCreationTime();
	public abstract List<PageRange2> getPages();
	public abstract int getCopies();
	public abstract PrintAttributes2 getAttributes();
	public abstract String getLabel();
	public abstract int getState();

}
