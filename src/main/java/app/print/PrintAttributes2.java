/*
 * Read-only view of a print job's media size, resolution, colour mode and margins.
 */
package app.print;

public interface PrintAttributes2 {
	PrintMediaSize getMediaSize();
	PrintResolution getResolution();
	int getColorMode();
	PrintMargins getMargins();
}
