/*
 * Builds a launcher grid from the app list stored under setting_apps and records whether the grid
 * is hidden and whether several apps are listed. Every constructor calls buildLayout, which
 * replaces all child views, so calling it again rebuilds the grid from the current preferences.
 * Item clicks go to LauncherItemClickListener. LauncherAdapter fills the cells from the same
 * intent list that getIntents returns.
 */
package com.lanraria.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.lanraria.android.preferences.LanraRiaPreferences;
import com.lanraria.android.watchdog.WatchDogService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LauncherView extends RelativeLayout {
    List<Intent> intents;
    
    boolean gridHidden;
    boolean multipleApps = false;
    
    public LauncherView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        buildLayout();
    }

    public LauncherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildLayout();
    }

    public LauncherView(Context context) {
        super(context);
        buildLayout();
    }

	public boolean isMultipleApps() {
		return multipleApps;
	}
	
	public boolean isGridHidden() {
		return gridHidden;
	}

	/**
	 * Returns the only intent when exactly one app resolved; zero or several apps give null.
	 */
	public Intent getSingleApplication() {
		if (intents != null && intents.size() == 1) {
			return intents.get(0);
		}
		
		return null;
	}
	
    public List<Intent> getIntents() {
    	return intents;
    }
    
    public void buildLayout() {
    	GridView grid = new GridView(getContext());
    	Resources res = getContext().getResources();
        LayoutParams layout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

    	grid.setPadding(
    			res.getDimensionPixelSize(DimenRes.launcher_padding_left),
    			res.getDimensionPixelSize(DimenRes.launcher_padding_top),
    			res.getDimensionPixelSize(DimenRes.launcher_padding_right),
    			res.getDimensionPixelSize(DimenRes.launcher_padding_bottom));
        grid.setLayoutParams(layout);
    	grid.setOnItemClickListener(new LauncherItemClickListener(this));
        grid.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(res.getDimensionPixelSize(DimenRes.launcher_icon_width));

        PackageManager manager = getContext().getPackageManager();
    	LanraRiaPreferences prefs = LanraRiaPreferences.getInstance(getContext());
    	Set<String> apps = prefs.getStringSet(ResourceIds.setting_apps);
    	intents = new ArrayList<Intent>();
    	
    	for (String app : apps) {
    		// Any entry starting with com.lanraria.android stands for this app. It becomes the
    		// WatchDogService restart intent with showBrowser set, in place of a package launch
    		// intent.
    		if (app.startsWith("com.lanraria.android")) {
	        	Intent startIntent = WatchDogService.getRestartIntent(getContext());
				startIntent.putExtra("showBrowser", true);
    			intents.add(startIntent);
    			continue;
    		}
    		
    		Intent intent = manager.getLaunchIntentForPackage(app);
    		// Packages without a launch intent are skipped, so the intent count can be smaller
    		// than the stored set.
    		if (intent != null) {
    			intents.add(intent);
    		}
    	}
    	
    	// filterEquals ignores extras, so the showBrowser flag does not prevent a match. A single
    	// other app hides the grid, while a single entry for this app keeps it visible. An empty
    	// list also keeps it visible, and getSingleApplication is never reached for it.
    	gridHidden = intents.size() == 1 && !getSingleApplication().filterEquals(WatchDogService.getRestartIntent(getContext()));
    	grid.setVisibility(gridHidden ? View.GONE : View.VISIBLE);
    	multipleApps = intents.size() > 1;
        grid.setAdapter(new LauncherAdapter(this, getContext(), intents));
        
        removeAllViews();
        addView(grid);
    }
}
