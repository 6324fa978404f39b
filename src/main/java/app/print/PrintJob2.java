/*
 * Controls a tracked print job: restart, cancel, or read its info.
 */
package app.print;

public interface PrintJob2 {
	void restart();
	PrintJobInfo2 getInfo();
	void cancel();
}
