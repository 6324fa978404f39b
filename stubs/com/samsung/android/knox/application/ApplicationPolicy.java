// Stand-in for Samsung Knox's application policy (see com.samsung.android.knox.EnterpriseDeviceManager).
package com.samsung.android.knox.application;

public class ApplicationPolicy {
	private boolean androidMarket = true, voiceDialer = true, youTube = true;

	public boolean disableAndroidMarket() { androidMarket = false; return true; }
	public boolean enableAndroidMarket() { androidMarket = true; return true; }
	public boolean disableVoiceDialer() { voiceDialer = false; return true; }
	public boolean enableVoiceDialer() { voiceDialer = true; return true; }
	public boolean disableYouTube() { youTube = false; return true; }
	public boolean enableYouTube() { youTube = true; return true; }
}
