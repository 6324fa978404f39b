/*
 * Supplies the PrintService used to print and track jobs.
 */
package app.print;

public interface PrintServiceProvider {
	PrintService getPrintService();
}
