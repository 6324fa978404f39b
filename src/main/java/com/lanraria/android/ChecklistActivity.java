/*
 * Hosts a Checklist created in onCreate and stops it on back press and on every pause. Each resume
 * checks isRunning and finishes the activity when it reports false. On back press the task is also
 * moved behind other tasks before the default handling runs.
 */
package com.lanraria.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ChecklistActivity extends Activity {
    private Checklist checklist;

    
    @Override
    public void onBackPressed() {
        checklist.stop();
        moveTaskToBack(true);
        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checklist = new Checklist(this);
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
    	checklist.stop();
    	super.onPause();
	}


	@Override
    protected void onResume() {
        super.onResume();
        if (!checklist.isRunning()) {
            finish();
        }
    }
    
}
