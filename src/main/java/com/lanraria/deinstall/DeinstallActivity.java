/*
 * On resume the activity shows a cancellable progress dialog and runs DeinstallTask with the
 * intent's shouldDeleteSdCardData extra. On a background thread the task removes admin, may delete
 * the folder, polls DeviceAdmin and then starts ACTION_DELETE for this package. Cancelling the
 * dialog, pausing the activity or destroying it cancels the task. The task holds the activity only
 * through a weak reference.
 */
package com.lanraria.deinstall;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import io.files.FileUtils;

import com.lanraria.android.full.R;
import com.lanraria.core.DeviceAdmin;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Removes device admin, optionally deletes the LanraRia folder on external storage, waits until
 * admin is inactive, then opens the system uninstall prompt.
 */
public class DeinstallActivity extends Activity {

    /**
     * Created in onCreate, executed in onResume, and cancelled in onDestroy or when the dialog is
     * cancelled.
     */
    DeinstallTask asyncTask;
    ProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("LanraRia Deinstaller", "Activity started.");
        asyncTask = new DeinstallTask(this);
    }

    static private class DeinstallTask extends AsyncTask<Boolean, Void, Void> {
        /**
         * Kept weak so a destroyed activity can be collected while the task is still polling;
         * get() then returns null.
         */
        private final WeakReference<DeinstallActivity> activityRef;
        DeviceAdmin deviceAdmin;

        public DeinstallTask(DeinstallActivity context) {

            activityRef = new WeakReference<>(context);
            // Built from the activity here, so DeviceAdmin keeps its Context outside the weak
            // reference.
            deviceAdmin = new DeviceAdmin(context);
        }

        /**
         * Polls once per second. A cancel(true), during the wait or before it, returns without
         * starting the uninstall.
         */
        private void waitAndDeinstall() {

            // wait until device admin is not active
            while (deviceAdmin.isAdminActive()) {
                try {
                    // cancel(true) interrupts the background thread during this sleep, which ends
                    // the wait at once.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    return;
                }
            }

            DeinstallActivity activity = activityRef.get();
            // Cancelled (the dialog or the activity went) while the folder was deleted.
            if (isCancelled() || activity == null)
                return;

            // A package: URI with this app's package name makes ACTION_DELETE target this app.
            Uri packageUri = Uri.fromParts("package", activity.getPackageName(), null);
            Log.i("LanraRia Deinstaller", "Deinstalling package: " + packageUri);
            activity.startActivity(new Intent(Intent.ACTION_DELETE, packageUri));

            // Finishing after the start leaves the system uninstall prompt on top.
            activity.finish();
        }

        private void deleteSdCardContent() {
            Log.i("LanraRia Deinstaller", "Deleting SDCard content");
            // delete LanraRia folder from sdcard
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            // With no external storage directory, or no folder, there is nothing to delete.
            if (externalStorageDirectory == null)
                return;
            File sdCardFolder = new File(externalStorageDirectory, "LanraRia");
            if (!sdCardFolder.exists())
                return;

            try {
                // The IOException is swallowed, so a failed delete still goes on to the wait and
                // the uninstall.
                FileUtils.deleteDirectory(sdCardFolder, true, true);
            } catch (IOException ex) {
            }

        }

        @Override
        protected Void doInBackground(Boolean... args) {
            // Admin removal comes first, the optional delete runs while it takes effect, and
            // waitAndDeinstall then polls until admin is inactive.
            deviceAdmin.removeAdmin();
            // Unboxes args[0]; onResume always passes exactly one value, which is false when the
            // extra is absent.
            Boolean deleteSdCardData = args[0];
            if (deleteSdCardData)
                deleteSdCardContent();

            waitAndDeinstall();
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // In the usual lifecycle onPause has already cancelled the dialog and set it to null, so
        // this only dismisses one that is still showing.
        if (dialog != null)
            dialog.dismiss();

        // cancel(true) interrupts the polling sleep, so the task stops once the activity is gone.
        asyncTask.cancel(true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancelling the dialog runs its OnCancelListener, which cancels the task and finishes the
        // activity, so leaving the screen abandons the uninstall.
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The two true flags make the dialog indeterminate and cancelable, and the listener ties
        // cancelling the dialog to cancelling the task.
        dialog = ProgressDialog.show(this, getString(R.string.please_wait),
                getString(R.string.deactivating_device_admin), true, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        asyncTask.cancel(true);
                        DeinstallActivity.this.finish();
                    }
                });

        // A missing extra defaults to false, which keeps the folder.
        boolean deleteSdCardContent = getIntent().getBooleanExtra("shouldDeleteSdCardData", false);
        asyncTask.execute(deleteSdCardContent);
    }
}
