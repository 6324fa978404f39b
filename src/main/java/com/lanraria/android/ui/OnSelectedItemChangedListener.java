/*
 * Callback that receives the position of a newly selected item.
 */
package com.lanraria.android.ui;

public interface OnSelectedItemChangedListener {
	void onSelectedItemChanged(int position);
}
