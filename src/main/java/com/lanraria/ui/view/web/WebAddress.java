package com.lanraria.ui.view.web;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A web address split into scheme, user info, host, port and path (path includes query and
 * fragment). A missing scheme is http, a missing path "/", and the port is written back only when
 * it is not the scheme's default. An address that does not parse throws ParseException.
 */
public class WebAddress {
	private static final Pattern ADDRESS = Pattern.compile(
			"(?:([a-zA-Z][a-zA-Z0-9+.-]*)://)?(?:([^/?#@]*)@)?(\\[[^\\]]*\\]|[^/?#:]*)(?::(\\d*))?([/?#].*)?", Pattern.DOTALL);

	private String scheme;
	private String authInfo;
	private String host;
	private int port;
	private String path;

	public WebAddress(String address) {
		if (address == null)
			throw new NullPointerException();
		Matcher matcher = ADDRESS.matcher(address.trim());
		if (!matcher.matches())
			throw new ParseException("Bad address: " + address);
		scheme = matcher.group(1) == null ? "http" : matcher.group(1).toLowerCase(Locale.ROOT);
		authInfo = matcher.group(2) == null ? "" : matcher.group(2);
		host = matcher.group(3);
		String portText = matcher.group(4);
		try {
			port = portText == null || portText.isEmpty() ? -1 : Integer.parseInt(portText);
		} catch (NumberFormatException e) {
			throw new ParseException("Bad port: " + address);
		}
		path = matcher.group(5) == null ? "/" : matcher.group(5);
		if (path.charAt(0) != '/')
			path = "/" + path;
		if (port == -1)
			port = scheme.equals("https") ? 443 : 80;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public String toString() {
		boolean defaultPort = (port == 443 && scheme.equals("https")) || (port == 80 && !scheme.equals("https"));
		return scheme + "://" + (authInfo.isEmpty() ? "" : authInfo + "@") + host + (defaultPort ? "" : ":" + port) + path;
	}
}
