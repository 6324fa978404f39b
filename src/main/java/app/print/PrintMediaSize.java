/*
 * Paper size in mils, with an identifier and display label.
 */
package app.print;

public interface PrintMediaSize {
	String getId();
	int getHeightMils();
	int getWidthMils();
	String getLabel();
}
