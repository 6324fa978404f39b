/*
 * Skin contract covering fades, quit-button visibility, main and secondary heights, secondary skin
 * dimensions and animation duration, browser margins and the theme.
 */
package com.lanraria.android.objectmodel;

import android.content.res.Resources;

public interface SkinInterface
{
	void fadeIn();	
	void fadeOut();	
	boolean shouldShowQuitButton();
	
	void setHeight(int height);
	void setSecondaryHeight(int height);	
	/**
	 * The parameters are height, x, y, width, left margin, right margin and duration, in that
	 * order; the order must match at every call site.
	 */
	void setSecondarySkinDimensions(int height, int x, int y, int width, int marginLeft, int marginRight, int duration);
	
	void setBrowserMargins(int marginLeft, int marginTop, int marginRight, int marginBottom);
		
	Resources.Theme getTheme();
}
