// Stand-in for the Radaee PDF core's page (see Document); only its annotation type is named.
package com.radaee.pdf;

public class Page {
	/** An annotation on a page. */
	public static class Annotation {
	}
}
