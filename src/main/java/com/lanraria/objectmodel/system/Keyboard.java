/*
 * Hides or shows the soft keyboard for whichever activity ActivityProvider currently returns.
 */
package com.lanraria.objectmodel.system;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.google.inject.Inject;
import com.lanraria.core.ActivityProvider;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

@RPCInterface("system.keyboard")
public class Keyboard {
	private final ActivityProvider activityProvider;
	
	@Inject
	public Keyboard(ActivityProvider activityProvider) {
		this.activityProvider = activityProvider;
	}
	
	@RPCMethod("hide")
	public void hide() {
		InputMethodManager imm = (InputMethodManager)activityProvider.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hiding needs a window token; the decor view's token refers to the activity's window, so
		// no focused view is needed.
		imm.hideSoftInputFromWindow(activityProvider.getActivity().getWindow().getDecorView().getWindowToken(), 0);
	}
	
	@RPCMethod("show")
	public void show() {
		Activity thisActivity = activityProvider.getActivity(); 
		InputMethodManager imm = (InputMethodManager)thisActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the current state, so calling show while the keyboard is already
		// visible can hide it.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
}
