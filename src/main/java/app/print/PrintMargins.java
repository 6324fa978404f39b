/*
 * Page margins in mils, thousandths of an inch.
 */
package app.print;

public interface PrintMargins {
	int getBottomMils();
	int getTopMils();
	int getRightMils();
	int getLeftMils();
}
