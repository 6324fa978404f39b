/*
 * Hosts a LicenseChecker created in onCreate, stops it on every pause, and finishes when a resume
 * finds it no longer running. cancel ends the activity with RESULT_CANCELED for the caller.
 */
package com.lanraria.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LicenseCheckActivity extends Activity {
    private LicenseChecker licenseChecker;


    
    
    public void cancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {        
    	// The checker is built before super.onCreate, so it already exists when base-class setup
    	// runs.
    	licenseChecker = new LicenseChecker(this);
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        getIntent()
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }


	@Override
	protected void onPause() {
    	licenseChecker.stop();
    	super.onPause();
	}


	@Override
    protected void onResume() {
        super.onResume();
        if (!licenseChecker.isRunning()) {
            finish();
        }
    }
}
