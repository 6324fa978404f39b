package com.lanraria.browser.sitecoach;

/**
 * SiteCoach's verdict on a URL or page: the match that decided it (null when unclassified) and
 * whether access is allowed.
 */
public class Classification {
	private final KeywordMatch match;
	private final boolean accessAllowed;

	public Classification(KeywordMatch match, boolean accessAllowed) {
		this.match = match;
		this.accessAllowed = accessAllowed;
	}

	public KeywordMatch getMatch() {
		return match;
	}

	public boolean isAccessAllowed() {
		return accessAllowed;
	}
}
