/*
 * A page range given by its start and end pages.
 */
package app.print;

public interface PageRange2 {
	int getEnd();
	
	int getStart();
}
