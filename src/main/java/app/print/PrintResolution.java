/*
 * Print resolution in dots per inch, with identifier and label.
 */
package app.print;

public interface PrintResolution {
	String getId();
	int getVerticalDpi();
	int getHorizontalDpi();
	String getLabel();
}
