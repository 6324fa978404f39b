/*
 * Makes the user read and accept a license, recording acceptance in the
 * "com.lanraria.licensing.displayoptions" preferences. Only when the license is not yet accepted
 * does the constructor load the text from assets, by locale and edition, and build the dialog;
 * showIfNeeded then shows it. OK stays disabled until the list is scrolled to its end. OK saves
 * the acceptance state and version and finishes the activity with RESULT_OK. Cancel calls the
 * activity's cancel, and back or an outside touch finishes the activity without a result.
 */
package com.lanraria.quickstart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.lanraria.android.full.R;
import com.lanraria.core.LicenseCheckActivity;
import com.lanraria.core.LanraRiaApplication;
import com.lanraria.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LicenseDialog {
    /**
     * Reports every row as disabled, so license lines appear as plain text and cannot be selected
     * or clicked.
     */
    class LicenseAdapter<T> extends ArrayAdapter<T> {
        public LicenseAdapter(Context context, int resource1, int resource2, List<T> stringObjects) {
            super(context, resource1, resource2, stringObjects);
        }

        /**
         * Disables all list items.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int arg0) {
            return false;
        }
    }

    LicenseCheckActivity activity;
    List<String> licenseLines;
    LanraRiaApplication application;
    AlertDialog dialog;

    /**
     * The application must be a LanraRiaApplication, or the cast throws. When the license is
     * already accepted, no text is loaded and dialog stays null.
     */
    public LicenseDialog(LicenseCheckActivity activity) {
        this.activity = activity;
        this.application = (LanraRiaApplication)activity.getApplication();

        if (!isLicenseAccepted(activity)) {
            loadLicenseText();
            buildDialog();
        }
    }

    /**
     * Picks a "-de" file only for German; English and every other language use the unsuffixed
     * file. For example, German with the full edition gives "shared/license-android-full-de.txt",
     * and French with the lite edition gives "shared/license-android-lite.txt".
     */
    private String getLicenseFileName() {
        String localeLanguageCode = java.util.Locale.getDefault().getLanguage();
        if (localeLanguageCode.equals(java.util.Locale.ENGLISH.getLanguage())) {
            return application.isLiteEdition() ? "shared/license-android-lite.txt" : "shared/license-android-full.txt";
        } else if (localeLanguageCode.equals(java.util.Locale.GERMAN.getLanguage())) {
            return application.isLiteEdition() ? "shared/license-android-lite-de.txt" : "shared/license-android-full-de.txt";
        } else {
            return application.isLiteEdition() ? "shared/license-android-lite.txt" : "shared/license-android-full.txt";
        }
    }

    /**
     * The ordinals are stored in preferences, so reordering these constants changes what saved
     * values mean.
     */
    enum AcceptanceState {
        ACCEPTED_NONE,
        ACCEPTED_FULL_LICENSE,
        ACCEPTED_LITE_LICENSE
    }

    // The accepted license version is fixed at 1 for both editions.
    static int getAcceptedVersion(final LanraRiaApplication application) {
        // Raising this number makes every stored acceptance fail isLicenseAccepted, so the dialog
        // appears again.
        return application.isLiteEdition() ? 1 : 1;
    }

    /**
     * Used both by saveAcceptance and by isLicenseAccepted, so the stored ordinal is compared
     * against the same expression that wrote it.
     */
    static AcceptanceState acceptedLicenseState(final LanraRiaApplication application) {
        return application.isLiteEdition() ? AcceptanceState.ACCEPTED_LITE_LICENSE : AcceptanceState.ACCEPTED_LITE_LICENSE;
    }

    /**
     * True only when both stored values match the expected ones. On a fresh install the defaults
     * are 0 (ACCEPTED_NONE) and -1, while the expected values are ordinal 2 and version 1, so the
     * result is false.
     */
    public static boolean isLicenseAccepted(final Context activity) {
        final SharedPreferences preferences = activity.getSharedPreferences("com.lanraria.licensing.displayoptions", Context.MODE_PRIVATE);
        final int accepted = preferences.getInt("licenseAccepted", AcceptanceState.ACCEPTED_NONE.ordinal());
        final int acceptedVersion = preferences.getInt("acceptedOnVersion", -1);
        // The application context must be a LanraRiaApplication, or this cast throws
        // ClassCastException.
        final LanraRiaApplication application = (LanraRiaApplication) activity.getApplicationContext();
        return accepted == acceptedLicenseState(application).ordinal() && acceptedVersion == getAcceptedVersion(application);
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Needs licenseLines from loadLicenseText first, because the adapter wraps that list.
     */
    void buildDialog() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.license_dialog, null);
        final ListView licenseList = (ListView) dialogView.findViewById(R.id.list_view);

        LicenseAdapter<String> listAdapter = new LicenseAdapter<String>(activity, R.layout.license_dialog_item, R.id.text, licenseLines);
        licenseList.setAdapter(listAdapter);

        licenseList.setDividerHeight(0);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        builder.setTitle(R.string.license_dialog_title)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Saving before finish lets isLicenseAccepted report true the next time it
                        // is checked.
                        saveAcceptance();
                        dialog.dismiss();

                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();

                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        activity.cancel();
                    }
                });


        dialog = builder.create();
        // Disables OK as the dialog appears, so the license cannot be accepted before scrolling.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                Button b = ((AlertDialog) arg0).getButton(AlertDialog.BUTTON_POSITIVE);
                if (b != null)
                    b.setEnabled(false);
            }
        });

        licenseList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1) {}

            @Override
            public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalItems) {
                // Enables OK once the last row is visible. For example, with 120 lines,
                // firstVisible 100 and 20 visible rows give 120 >= 120. Nothing disables it again.
                if (visibleCount >= 0 && firstVisible + visibleCount >= totalItems) {

                    Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (b != null)
                        b.setEnabled(true);
                }
            }
        });

        // Back or an outside touch finishes the activity without setting a result and without
        // saving acceptance.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                activity.finish();
            }
        });
    }

    /**
     * Reads the chosen asset line by line as UTF-8. On any exception the failure is logged and the
     * lines read so far are kept, so licenseLines is never null after this runs.
     */
    void loadLicenseText() {
        final List<String> lines = new ArrayList<String>();

        try {
            final InputStream licenseStream = activity.getAssets().open(getLicenseFileName());
            if (licenseStream != null) {
                final InputStreamReader inputStreamReader = new InputStreamReader(licenseStream, "UTF-8");
                final BufferedReader reader = new BufferedReader(inputStreamReader);

                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }

                licenseStream.close();
            } else {
                Log.getInstance().trace(Log.AppNames.lanraRiaAndroid, 0, "License file not found: " + getLicenseFileName());
            }
        } catch (Exception ex) {
            Log.getInstance().trace(Log.AppNames.lanraRiaAndroid, 0, ex.toString() + ex.getMessage());
        }

        licenseLines = lines;
    }

    /**
     * Commits synchronously, so isLicenseAccepted sees the new values immediately.
     */
    void saveAcceptance() {
        final SharedPreferences preferences = activity.getSharedPreferences("com.lanraria.licensing.displayoptions", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("licenseAccepted", acceptedLicenseState(application).ordinal());
        editor.putInt("acceptedOnVersion", getAcceptedVersion(application));
        editor.commit();
    }

    /**
     * Returns true when the dialog was shown, and false when the license is already accepted.
     */
    public boolean showIfNeeded() {
        if (!isLicenseAccepted(activity)) {
            dialog.show();
            return true;
        }
        return false;
    }
}
