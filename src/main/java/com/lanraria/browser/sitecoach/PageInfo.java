/*
 * Holds the parent URL, URL, title, keywords and body of one page. All of them are fixed at
 * construction, and a domain is derived from the URL on demand.
 */
package com.lanraria.browser.sitecoach;

import java.net.URI;
import java.net.URISyntaxException;

public class PageInfo {
    private String metaKeys;
    private String url;
    private String parentUrl;
    private String title;
    private String body;

    public PageInfo(String parentUrl, String url, String title, String keywords, String body) {
        this.parentUrl = parentUrl;
        this.url = url;
        this.title = title;
        this.metaKeys = keywords;
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    /**
     * Returns the URL's authority part, so any port or user info stays attached (host:port). An
     * unparsable URL, or one with no authority such as a relative path, gives an empty string
     * rather than null.
     */
    public String getDomain() {
        String result = "";
        try {
            result = new URI(url).getAuthority();
        } catch (URISyntaxException e) { }
        return result == null ? "" : result;
    }

    public String getMetaKeys() {
        return metaKeys;
    }

    public String getWebViewVersion() {
        return parentUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
