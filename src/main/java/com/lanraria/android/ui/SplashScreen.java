/*
 * Builds a splash panel that starts hidden, fills in the app version and either licence text or
 * the lite graphic, and becomes visible for a fixed time when show is called. initView runs from
 * both constructors, inflating the layout into this frame and branching on the application's lite
 * flag. show makes the panel visible and schedules a HideSplashTask on the view's message queue.
 */
package com.lanraria.android.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanraria.android.DrawableIds;
import com.lanraria.android.IdRes;
import com.lanraria.android.LayoutRes;
import com.lanraria.android.ResourceIds;
import com.lanraria.android.LanraRiaApplication;
import com.lanraria.android.util.Log;
import com.lanraria.android.util.LogTags;
import com.lanraria.licensing.License;

public class SplashScreen extends FrameLayout {
	
	/**
	 * Delay in milliseconds before the HideSplashTask runs; it is static, so a change applies to
	 * every instance.
	 */
	static int displayDuration = 5000;
	
	public SplashScreen(Context context) {
		super(context);
		
		initView();
	}
	
	public SplashScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView();
	}
	
	/**
	 * Returns null when the application reports the licence status as invalid, which initView
	 * turns into the unlicensed text.
	 */
	private License getLicense() {
		LanraRiaApplication app = (LanraRiaApplication)getContext().getApplicationContext();
		
		if (app.getLicenseStatus().isValid())
			return app.getLicense();
		else
			return null;
	}
	
	/**
	 * Falls back to an empty string, after logging, when the package manager cannot find this
	 * package.
	 */
	private String getVersionName() {
		String versionName = "";
		
		try {
			PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LogTags.DEFAULT, 0, e.getMessage(), e);
		}
		
		return versionName;
	}
	
	/**
	 * Hidden with GONE so the panel takes no layout space until show is called.
	 */
	private void initView() {
		setVisibility(GONE);
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(LayoutRes.splashscreen, this);
		
		LanraRiaApplication app = (LanraRiaApplication)getContext().getApplicationContext();
		
		TextView version = (TextView)findViewById(IdRes.splashscreen_dialog_version);
		version.setText(getVersionName());
		
		// Full builds show the network key text and the licensee name, or the unlicensed text when
		// getLicense returns null.
		if (!app.isLite()) {
			License license = getLicense();
			
			TextView licenseIdentifier = (TextView)findViewById(IdRes.splashscreen_dialog_license);
			TextView hostname = (TextView)findViewById(IdRes.splashscreen_dialog_netkey);
			
			hostname.setText(getResources().getString(ResourceIds.splashscreen_netkey));
			if (license != null)
				licenseIdentifier.setText(String.format(getResources().getString(ResourceIds.splashscreen_licensed), license.getLicensee()));
			else
				licenseIdentifier.setText(getResources().getString(ResourceIds.splashscreen_unlicensed));
		} else {
			ImageView image = (ImageView)findViewById(IdRes.splashscreen_dialog_image);
			image.setImageDrawable(getResources().getDrawable(DrawableIds.splashscreen_lite_gfx));
			
			// Scale the version's top padding to fit the lite splash graphic.
			version.setPadding(version.getPaddingLeft(),
					(int)Math.round(version.getPaddingTop() * 248.0 / 214.0),
					version.getPaddingRight(),
					version.getPaddingBottom());
		}
	}
	
	public void show() {
		// The visibility check stops repeated calls from posting another hide task while the
		// splash is already showing.
		if (getVisibility() != View.VISIBLE) {
			setVisibility(VISIBLE);
			postDelayed(new HideSplashTask(this), displayDuration);
		}
	}

}
