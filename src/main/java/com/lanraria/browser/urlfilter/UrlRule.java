package com.lanraria.browser.urlfilter;

import android.net.Uri;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One surf-area rule: scheme, authority and path patterns ('*' matches any run of characters,
 * matching ignores case) and whether a matching URL is allowed. In JSON:
 * {"scheme": "https", "authority": "*.example.com", "path": "/*", "allowed": true}; a missing
 * pattern is "*", a missing "allowed" is true.
 */
public class UrlRule {
	private final String scheme;
	private final String authority;
	private final String path;
	private final boolean allowed;
	private final Pattern schemePattern;
	private final Pattern authorityPattern;
	private final Pattern pathPattern;

	public UrlRule(String scheme, String authority, String path, boolean allowed) {
		this.scheme = scheme;
		this.authority = authority;
		this.path = path;
		this.allowed = allowed;
		schemePattern = toPattern(scheme);
		authorityPattern = toPattern(authority);
		pathPattern = toPattern(path);
	}

	public UrlRule(JSONObject json) {
		this(json.optString("scheme", "*"), json.optString("authority", "*"), json.optString("path", "*"), json.optBoolean("allowed", true));
	}

	private static Pattern toPattern(String glob) {
		StringBuilder regex = new StringBuilder();
		for (String part : glob.split("\\*", -1)) {
			if (regex.length() > 0)
				regex.append(".*");
			regex.append(Pattern.quote(part));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	public boolean matches(String url) {
		Uri uri = Uri.parse(url);
		String path = uri.getEncodedPath() == null ? "" : uri.getEncodedPath();
		return schemePattern.matcher(nonNull(uri.getScheme())).matches()
				&& authorityPattern.matcher(nonNull(uri.getEncodedAuthority())).matches()
				&& (pathPattern.matcher(path).matches() || (path.isEmpty() && pathPattern.matcher("/").matches()));
	}

	private static String nonNull(String value) {
		return value == null ? "" : value.toLowerCase(Locale.ROOT);
	}

	public boolean isAllowed() {
		return allowed;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("scheme", scheme);
		json.put("authority", authority);
		json.put("path", path);
		json.put("allowed", allowed);
		return json;
	}
}
