/*
 * Shows a startup checklist of device setup steps, each with an ok, deactivated or unknown state
 * icon. showIfEnabled stores the activity and reads whether a password is configured. If the
 * "showOnStartup" flag in "com.lanraria.checklist.displayoptions" allows, it then, on the UI
 * thread, runs buildItems, builds the dialog with showDialog, shows it and starts a 60-second
 * auto-cancel timer. These steps all use the activity field, so showIfEnabled must come first. OK
 * stores the checkbox in the flag, and OK and cancel both notify each registered callback and
 * clear the list.
 */
package com.lanraria.quickstart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.CheckBox;
import android.widget.ListView;

import app.settings.Configuration2;

import com.google.inject.Inject;
import com.lanraria.android.full.R;
import com.lanraria.core.DeviceAdmin;
import com.lanraria.core.PackageManagerProvider;

import java.util.ArrayList;
import java.util.List;

public class ChecklistDialog {

    public interface ChecklistCallback {
        void onDismissed();
        void onConfirmed();
    }

    private final int okIcon = R.drawable.config_ok_ico;
    private final int deactivatedIcon = R.drawable.config_deactivated_ico;
    private final int unknownIcon = R.drawable.config_unknown_ico;

    /**
     * Rebuilt by every buildItems call and handed to the adapter in showDialog, which therefore
     * must run afterwards.
     */
    private List<ChecklistItemModel> items;
    private DeviceAdmin deviceAdmin;
    private AccessibilityManager accessibilityManager;
    private KeyguardManager keyguardManager;
    private AlertDialog checklistDialog;
    private PackageManagerProvider packageManager;
    private List<ChecklistCallback> callbacks;
    private View dialogView;
    /**
     * Set by showIfEnabled and read by buildItems, showDialog, isHomeScreenSet and the button
     * handlers. The handlers set it to null while notifying callbacks.
     */
    private Activity activity;

    @Inject
    public ChecklistDialog(PackageManagerProvider packageManager) {
        this.packageManager = packageManager;
        callbacks = new ArrayList<ChecklistCallback>();
    }

    /**
     * Creates six rows in a fixed order, each with 0 as its icon argument. It also creates the
     * system services that isLockScreenActive and the device admin row depend on.
     */
    private void buildItems(boolean passwordIsSet) {
        deviceAdmin = new DeviceAdmin(activity);
        accessibilityManager = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);

        // first item, password
        items = new ArrayList<ChecklistItemModel>();
        // The password row shows ok when passwordIsSet. The home screen and device admin rows show
        // ok when set or active. The lock screen row is inverted: a secure keyguard gives
        // deactivatedIcon, and none gives okIcon.
        items.add(new ChecklistItem(0, R.string.checklist_item_password_header,
                R.string.checklist_item_password_description, passwordIsSet ? okIcon : deactivatedIcon));
        // second item, home screen
        items.add(new ChecklistItem(0, R.string.checklist_item_homescreen_header,
                R.string.checklist_item_homescreen_description, isHomeScreenSet() ? okIcon : deactivatedIcon));
        // third item, lock screen
        items.add(new ChecklistItem(0, R.string.checklist_item_lockscreen_header,
                R.string.checklist_item_lockscreen_description, isLockScreenActive() ? deactivatedIcon : okIcon));
        // fourth item, device admin activation
        items.add(new ChecklistItem(0, R.string.checklist_item_deviceadmin_header,
                R.string.checklist_item_deviceadmin_description, !deviceAdmin.isAdminActive()? deactivatedIcon : okIcon));
        // final items, no state information
        items.add(new ChecklistItem(0, R.string.checklist_item_debuggable_header,
                R.string.checklist_item_debuggable_description, unknownIcon));
        items.add(new ChecklistItem(0, R.string.checklist_item_notifications_header,
                R.string.checklist_item_notifications_description, unknownIcon));

    }

    /**
     * Builds the dialog but does not show it; the caller calls show on checklistDialog. The
     * checkbox starts from the stored flag, and cancel comes from back, an outside touch or the
     * timer.
     */
    private void showDialog() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.checklist_dialog, null);

        ListView checkList = (ListView) dialogView.findViewById(R.id.checklist_dialog_listview);
        ChecklistAdapter adapter = new ChecklistAdapter(activity, 0, items);
        checkList.setAdapter(adapter);

        CheckBox checkbox = (CheckBox) dialogView.findViewById(R.id.checklist_dialog_checkbox);
        checkbox.setChecked(isShowOnStartup(activity));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.checklist_dialog_title)
                .setView(dialogView)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Commits the checkbox synchronously, so isShowOnStartup sees the new value at
                    // once. Unchecking stops later showIfEnabled calls from showing the checklist.
                    public void onClick(DialogInterface dialog, int id) {
                        CheckBox checkbox = (CheckBox) dialogView.findViewById(R.id.checklist_dialog_checkbox);

                        SharedPreferences preferences = activity.getSharedPreferences("com.lanraria.checklist.displayoptions", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("showOnStartup", checkbox.isChecked());
                        editor.commit();

                        dialog.dismiss();

                        for (ChecklistCallback callback : callbacks) {
                            callback.onConfirmed();
                            activity = null;
                        }
                        callbacks.clear();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reached through back, an outside touch or the timer. The stored flag
                        // stays unchanged.
                        dialog.dismiss();

                        for (ChecklistCallback callback : callbacks) {
                            callback.onDismissed();
                            activity = null;
                        }
                        callbacks.clear();
                    }
                });

        checklistDialog = builder.create();
    }

    /**
     * Uses a separate preferences file from the autostart dialog, so the two flags are
     * independent. An unset flag reads as true.
     */
    public static boolean isShowOnStartup(final Context activity) {
        SharedPreferences preferences = activity.getSharedPreferences("com.lanraria.checklist.displayoptions", Context.MODE_PRIVATE);
        return preferences.getBoolean("showOnStartup", true);
    }

    /**
     * Resolves the default handler for a HOME intent and returns true only if it is an activity of
     * this app's own package. A chooser or another launcher yields a different package, so the
     * result is false.
     */
    private boolean isHomeScreenSet() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ResolveInfo info = packageManager.get().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return info != null &&
                info.activityInfo != null &&
                info.activityInfo.packageName.equals(activity.getPackageName());
    }

    /**
     * Reports whether a secure lock screen is configured.
     */
    private boolean isLockScreenActive() {
        // keyguardManager is assigned in buildItems, so this must not run earlier.
        return keyguardManager.isKeyguardSecure();
    }

    /**
     * Any non-empty stored string counts as a password. Null, empty, a missing key or any
     * exception all yield false.
     */
    private boolean isPasswordDefined(Configuration2 configurationInterface) {
        try {
            String encryptedPassword = configurationInterface.getString("Security/DefinePassword/Password/text()");
            if (encryptedPassword != null && encryptedPassword.length() > 0) {
                return true;
            }
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    public void addCallback(ChecklistCallback cb) {
        callbacks.add(cb);
    }

    /**
     * Uses dismiss, which skips the cancel listener, so callbacks are not notified and the list is
     * kept.
     */
    public void dismissDialog() {
        if (checklistDialog != null) {
            checklistDialog.dismiss();
        }
    }

    /**
     * The password is read on the calling thread before posting. True means the checklist was
     * scheduled; false means the flag is off.
     */
    public boolean showIfEnabled(Activity activity, Configuration2 configurationInterface) {
        this.activity = activity;

        final boolean passwordIsDefined = isPasswordDefined(configurationInterface);
        if (isShowOnStartup(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buildItems(passwordIsDefined);
                    showDialog();
                    checklistDialog.show();
                    final AlertDialog shownDialog = checklistDialog;

                    // Start timer for dialog
                    dialogView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Cancels only the same dialog, and only if it is still visible after
                            // 60000 ms. This runs the cancel listener, which notifies onDismissed.
                            if (shownDialog == checklistDialog && shownDialog.isShowing()) {
                                checklistDialog.cancel();
                            }
                        }
                    }, 60000);
                }
            });
            return true;
        }
        return false;
    }

}
