/*
 * Activity that shows a license dialog when one is needed and otherwise finishes. The dialog is
 * built before super.onCreate, dismissed on every pause and checked again on every resume, and
 * cancel() finishes with RESULT_CANCELED.
 */
package com.lanraria.core;

import android.os.Bundle;

import com.lanraria.quickstart.LicenseDialog;

import roboguice.activity.RoboActivity;

public class LicenseCheckActivity extends RoboActivity {
    private LicenseDialog licenseChecker;
    
    public void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        licenseChecker = new LicenseDialog(this);
        
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onPause() {
        licenseChecker.dismissDialog();
        
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        if (!licenseChecker.showIfNeeded())
            finish();
    }
}
