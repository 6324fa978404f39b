/*
 * Holds one suggestion entry: an id, icon, title, subtitle, value string and the provider that
 * produced it. Each field except the source has a setter, so the source stays fixed after
 * construction.
 */
package com.lanraria.android.ui;

import android.graphics.drawable.Drawable;

import com.lanraria.android.ui.SuggestView.SuggestProvider;

public class Suggestion {
	
	long id;
	Drawable icon;
	String title;
	String subtitle;
	String value;
	SuggestProvider source;
	
	/**
	 * The source comes first here, even though the fields are assigned in a different order.
	 */
	public Suggestion(SuggestProvider source, long id, Drawable icon, String title,
			String subtitle, String value) {
		this.id = id;
		this.icon = icon;
		this.title = title;
		this.subtitle = subtitle;
		this.value = value;
		this.source = source;
	}
	
	public Drawable getIcon() {
		return icon;
	}
	
	public long getId() {
		return id;
	}
	
	public SuggestProvider getSource() {
		return source;
	}
	
	public String getSubtitle() {
		return subtitle;
	}
	
	public String getTitle() {
		return title;
	}
		
	public String getValue() {
		return value;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
