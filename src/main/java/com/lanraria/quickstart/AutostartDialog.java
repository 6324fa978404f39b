/*
 * Shows a startup dialog whose checkbox sets the "showOnStartup" flag in the
 * "com.lanraria.autostart.displayoptions" preferences, which defaults to true. showIfEnabled
 * checks the flag, then on the UI thread showDialog builds a fresh dialog, shows it and starts a
 * 60-second auto-cancel timer. OK saves the checkbox. OK and cancel each notify every registered
 * callback once and then clear the list.
 */
package com.lanraria.quickstart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import app.settings.Configuration2;

import com.google.inject.Inject;
import com.lanraria.android.full.R;

import java.util.ArrayList;
import java.util.List;

public class AutostartDialog {

    /**
     * Emptied after each confirm or cancel, so callbacks must be added again before the next
     * showing.
     */
    private List<AutostartCallback> callbacks = new ArrayList<>();

    public interface AutostartCallback {
        void onDismissed();
        void onConfirmed();
    }

    private AlertDialog autostartDialog;
    private View dialogView;


    @Inject
    public AutostartDialog() {
    }

    /**
     * Must run before show because it assigns both autostartDialog and dialogView. Back, an
     * outside touch and dismissDialog all reach onCancelled.
     */
    private void buildDialog(final Context activity) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.autostart_dialog, null);
        CheckBox checkbox = (CheckBox) dialogView.findViewById(R.id.checklist_dialog_checkbox);
        checkbox.setChecked(isShowOnStartup(activity));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.autostart_dialog_title)
                .setView(dialogView)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, (di, i) -> onConfirmed(activity, di, i))
                .setOnCancelListener(di -> onCancelled(di));

        autostartDialog = builder.create();
    }

    public static boolean isShowOnStartup(final Context activity) {
        SharedPreferences preferences = activity.getSharedPreferences("com.lanraria.autostart.displayoptions", Context.MODE_PRIVATE);
        return preferences.getBoolean("showOnStartup", true);
    }

    /**
     * The checkbox value is committed synchronously, so the next isShowOnStartup call already sees
     * it. Unchecking makes later showIfEnabled calls return false.
     */
    private void onConfirmed(final Context activity, DialogInterface dialog, int id) {
        CheckBox checkbox = (CheckBox) dialogView.findViewById(R.id.checklist_dialog_checkbox);

        SharedPreferences preferences = activity.getSharedPreferences("com.lanraria.autostart.displayoptions", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("showOnStartup", checkbox.isChecked());
        editor.commit();

        dialog.dismiss();

        for (AutostartCallback callback : callbacks) {
            callback.onConfirmed();
        }
        callbacks.clear();
    }

    /**
     * Leaves the stored flag as it was, even if the checkbox was toggled.
     */
    private void onCancelled(DialogInterface dialog) {
        dialog.dismiss();

        for (AutostartCallback callback : callbacks) {
            callback.onDismissed();
        }
        callbacks.clear();
    }

    /**
     * Calls cancel rather than dismiss so that the cancel listener fires and callbacks get
     * onDismissed.
     */
    private void dismissDialog() {
        autostartDialog.cancel();
    }

    private void showDialog(final Activity activity) {
        buildDialog(activity);
        autostartDialog.show();
        final AlertDialog shownDialog = autostartDialog;

        // Start timer for dialog
        dialogView.postDelayed(() -> {
            // Acts only on the same dialog while it is still visible. If OK was pressed after 10
            // seconds, isShowing is false and nothing happens at 60000 ms.
            if (shownDialog == autostartDialog && shownDialog.isShowing()) {
                dismissDialog();
            }
        }, 60000);
    }

    public void addCallback(AutostartCallback cb) {
        callbacks.add(cb);
    }

    /**
     * True means showing was scheduled on the UI thread, not that the dialog is already visible.
     */
    public boolean showIfEnabled(Activity activity, Configuration2 configurationInterface) {
        if (isShowOnStartup(activity)) {
            activity.runOnUiThread(() -> showDialog(activity));
            return true;
        }
        return false;
    }

}
