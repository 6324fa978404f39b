package com.lanraria.browser.sitecoach;

/**
 * What a classification's allowed column says about a matching page.
 */
public enum AccessPolicy {
	Allow, Forbid, Neutral
}
