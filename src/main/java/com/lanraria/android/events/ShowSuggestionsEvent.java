/*
 * Mutable holder for a suggestion request: query, hint, offset, count and limit are set through
 * setters after construction and read back unchanged.
 */
package com.lanraria.android.events;

import java.util.EventObject;

public class ShowSuggestionsEvent extends EventObject {
	
	/**
	 * Nothing is checked: unset strings stay null, unset numbers stay 0, and offset, count and
	 * limit may be any int, including negatives.
	 */
	private String query;
	private String hint;
	private int offset;
	private int count;
	private int limit;

	public ShowSuggestionsEvent(Object source) {
		super(source);
	}
	
	public int getOffset() {
		return offset;
	}

	public int getLimit() {
		return limit;
	}
	
	public String getQuery() {
		return query;
	}
	
	public String getHint() {
		return hint;
	}
	
	public int getCount() {
		return count;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	public void setLimit(int limit) {
		this.limit = limit;
	}
	
	public void setQuery(String query) {
		this.query = query;
	}
	
	public void setHint(String hint) {
		this.hint = hint;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	
}
