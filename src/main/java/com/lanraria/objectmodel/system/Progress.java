package com.lanraria.objectmodel.system;

import android.app.ProgressDialog;

import com.google.inject.Inject;
import com.lanraria.core.ActivityProvider;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;

/**
 * A progress dialog over the current activity that the page shows and hides.
 */
@RPCInterface("system.progress")
public class Progress {
	private final ActivityProvider activityProvider;
	private ProgressDialog progressDialog;

	@Inject
	public Progress(ActivityProvider activityProvider) {
		this.activityProvider = activityProvider;
	}

	@MethodRunOnUIThread
	public void show(String title, String message) {
		hide();
		progressDialog = ProgressDialog.show(activityProvider.getActivity(), title, message, true, false);
	}

	@MethodRunOnUIThread
	public void hide() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
