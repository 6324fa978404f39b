package com.lanraria.browser.sitecoach;

/**
 * One database hit: where it was found (url, title, body, meta-keys or domain), the keyword or
 * domain, the classification's name and its policy.
 */
public class KeywordMatch {
	private final String source;
	private final String keyword;
	private final String content;
	private final AccessPolicy policy;
	private final boolean complaintsAllowed;

	public KeywordMatch(String source, String keyword, String content, AccessPolicy policy, boolean complaintsAllowed) {
		this.source = source;
		this.keyword = keyword;
		this.content = content;
		this.policy = policy;
		this.complaintsAllowed = complaintsAllowed;
	}

	public String getSource() {
		return source;
	}

	public String getKeyword() {
		return keyword;
	}

	public String getContent() {
		return content;
	}

	public AccessPolicy getPolicy() {
		return policy;
	}
}
