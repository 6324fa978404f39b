/*
 * Settings activity with headers. It opens on the header named by the intent's "fragment" extra
 * and falls back to the platform's initial header when none matches. It keeps the built header
 * list so later intents can switch panes. An image-picker result with request code 1000 is turned
 * into an ImagePickedEvent on the event bus. Back from the header list goes to QuickstartActivity
 * instead of just closing.
 */
package com.lanraria.android.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.view.WindowManager;

import com.lanraria.android.QuickstartActivity;
import com.lanraria.android.ResourceIds;
import com.lanraria.android.XmlRes;
import com.lanraria.android.browser.ProtectionModeHelper;
import com.lanraria.android.events.EventBus;

import java.util.List;

public class LanraRiaPreferenceActivity extends PreferenceActivity {
	/**
	 * Filled by onBuildHeaders; until then it is null and every lookup falls back to the default
	 * header.
	 */
	List<Header> headers;

	private Header headerFromIntent(Intent intent) {
		if (intent.hasExtra("fragment")) {
			return findHeaderByFragment(intent.getExtras().getString("fragment"));
		}
		return super.onGetInitialHeader();
	}

	/**
	 * Matches the fragment class name ignoring case. For example, "com.x.AboutFragment" matches a
	 * header whose fragment is "com.x.aboutfragment". Headers with no fragment are skipped, and a
	 * null name, no headers or no match all fall back to super's initial header.
	 */
	private Header findHeaderByFragment(String fragmentClassName) {
		if(fragmentClassName == null || headers == null) {
			return super.onGetInitialHeader();
		}
		for (Header curHeader : headers) {
			if (curHeader.fragment!= null && curHeader.fragment.compareToIgnoreCase(fragmentClassName) == 0) {
				return curHeader;
			}
		}
		return super.onGetInitialHeader();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			// result of the image picker
			case 1000:
				// A cancelled picker posts nothing. On RESULT_OK the data string of the returned
				// intent is the URI sent to listeners.
				if (resultCode == RESULT_OK) {
					EventBus.post(new LanraRiaPreferenceActivity$ImagePickedEvent(this, data.getDataString()));
				}
				break;
		}
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(XmlRes.preference_headers, target);
		headers = target;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Protection mode is switched on before super.onCreate, so it is active before the
		// platform builds headers and fragments.
		if (LanraRiaPreferences.getInstance(this).getBoolean(ResourceIds.setting_enable_protection_mode)) {
			ProtectionModeHelper.enable(new Handler());
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		// When a single settings screen is showing without the header list, back behaves normally.
		// From the header list it opens Quickstart and finishes this activity.
		if (this.onIsHidingHeaders()) {
			super.onBackPressed();
		} else {
			Intent intent = new Intent(this, QuickstartActivity.class);
			this.startActivity(intent);
			finish();
		}
	}

	@Override
	public Header onGetInitialHeader() {
		return headerFromIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent while running switches panes to the requested header, using the same lookup
		// as the first launch.
		Header header = headerFromIntent(intent);
		switchToHeader(header);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The two-pane layout is shown over the lock screen. The single-pane layout instead asks
		// to dismiss the keyguard. Both flags are set before super.onResume.
		if (onIsMultiPane()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}
		super.onResume();
	}
}
