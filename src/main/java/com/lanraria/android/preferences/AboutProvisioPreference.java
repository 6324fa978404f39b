/*
 * A preference that only swaps in the about_provisio layout; its view creation is left to the base
 * class.
 */
package com.lanraria.android.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lanraria.android.LayoutRes;

public class AboutProvisioPreference extends Preference {

	public AboutProvisioPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(LayoutRes.about_provisio);
	}

	/**
	 * Adds nothing to the inherited view creation; the custom look comes entirely from the layout
	 * set in the constructor.
	 */
	@Override
	protected View onCreateView(ViewGroup parent) {
		return super.onCreateView(parent);
	}

}
