// Stand-in for Crosswalk's answer handle of a page dialog (see XWalkView).
package org.xwalk.core;

public interface XWalkJavascriptResult {
	void confirm();
	void confirmWithResult(String result);
	void cancel();
}
