// Stand-in for Crosswalk's navigation history (see XWalkView): a list of visited URLs and a cursor.
package org.xwalk.core;

import java.util.ArrayList;
import java.util.List;

public class XWalkNavigationHistory {
	public enum Direction { BACKWARD, FORWARD }

	private final XWalkView view;
	private final List<XWalkNavigationItem> items = new ArrayList<>();
	private int current = -1;

	XWalkNavigationHistory(XWalkView view) {
		this.view = view;
	}

	void push(String url) {
		while (items.size() > current + 1)
			items.remove(items.size() - 1);
		items.add(new XWalkNavigationItem(url));
		current = items.size() - 1;
	}

	public boolean canGoBack() {
		return current > 0;
	}

	public boolean canGoForward() {
		return current + 1 < items.size();
	}

	public void navigate(Direction direction, int steps) {
		int index = current + (direction == Direction.FORWARD ? steps : -steps);
		if (index < 0 || index >= items.size())
			return;
		current = index;
		view.loaded(items.get(index).getUrl());
	}

	public void clear() {
		XWalkNavigationItem item = getCurrentItem();
		items.clear();
		current = -1;
		if (item != null) {
			items.add(item);
			current = 0;
		}
	}

	public int getCurrentIndex() {
		return current;
	}

	public XWalkNavigationItem getCurrentItem() {
		return getItemAt(current);
	}

	public XWalkNavigationItem getItemAt(int index) {
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	public int size() {
		return items.size();
	}
}
