/*
 * Hosts a linear layout whose content is driven by an Adapter, using a single AdapterDataObserver
 * that is built once with this view and reused across adapter swaps.
 */
package com.lanraria.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.LinearLayout;

public class LinearListView extends LinearLayout {
	
	Adapter adapter;
	AdapterDataObserver dataSetObserver = new AdapterDataObserver(this, this);

	public LinearListView(Context context) {
		super(context);
	}

	public LinearListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Unregisters the shared observer from any previous adapter first, so an old adapter cannot
	 * keep notifying this view.
	 */
	public void setAdapter(Adapter adapter) {
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		
		this.adapter = adapter;
		adapter.registerDataSetObserver(dataSetObserver);
		// Calls onChanged immediately so the observer runs once for the new adapter's current
		// data.
		dataSetObserver.onChanged();
	}

}
