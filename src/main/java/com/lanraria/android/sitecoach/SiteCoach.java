package com.lanraria.android.sitecoach;

import android.content.Context;

import com.lanraria.android.ResourceIds;
import com.lanraria.android.preferences.LanraRiaPreferences;
import com.lanraria.android.util.Log;
import com.lanraria.android.util.LogTags;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;

/**
 * Classifies URLs by domain and pages by keyword matches. Results are cached per URL until
 * clearCache is called.
 */
public class SiteCoach {
	public static int URL_FILTER_FLAG = 1;
	
	public static int CONTENT_FILTER_FLAG = 2;
	
	/**
	 * Both bits set, so the value is 3.
	 */
	public static int ALL_FILTER_FLAGS = URL_FILTER_FLAG | CONTENT_FILTER_FLAG;
	
	private int filterMode = 0;
	
	SiteCoachFilter filter;
	
	SiteCoachDb database;
	
	Context context;
	
	HashMap<String, CacheEntry> cache = new HashMap<String, CacheEntry>();
	
	public SiteCoach(Context context) {
		database = new SiteCoachDb(context);
		this.context = context;
		LanraRiaPreferences settings = LanraRiaPreferences.getInstance(context);
		this.filter = new SiteCoachFilter(settings);
		String value = settings.getString(ResourceIds.setting_sitecoach_filter);
		// The setting holds the bit mask: 1 enables the URL filter and 2 the content filter. A
		// non-numeric value makes parseInt throw here.
		this.filterMode = Integer.parseInt(value);
	}
	
	/**
	 * Returns null when the content filter bit is off.
	 */
	private Classification classifyPage(PageInfo pageInfo) {
		Classification pageClassification = null;
		if (isContentFilterEnabled()) {
			Classification content = matchPage(pageInfo);
			String url = pageInfo.getUrl();
			pageClassification = logDecision(url, content);
		}
		return pageClassification;
	}
	
	private Classification classifyUrl(String url) {
		Classification urlClassification = null;
		if (isUrlFilterEnabled()) {
			Classification url2 = matchUrl(url);
			urlClassification = logDecision(url, url2);
		}
		return urlClassification;
	}
	
	private Classification matchPage(PageInfo pageInfo) {
		Collection<KeywordMatch> matches = database.queryPage(pageInfo);
		return filter.classify(matches);
	}
	
	private Classification matchUrl(String url) {
		String host = "";
		try {
			host = new URL(url).getAuthority();
		} catch (MalformedURLException e) {
		}

		Collection<KeywordMatch> matches = database.queryDomain(host);
		return filter.classify(matches);
	}
	
	public void clearCache() {
		cache.clear();
	}
	
	public void close() {
		database.close();
	}
	
	public boolean isUrlFilterEnabled() {
		return (filterMode & URL_FILTER_FLAG) > 0;
	}
	
	public boolean isContentFilterEnabled() {
		return (filterMode & CONTENT_FILTER_FLAG) > 0;
	}
	
	/**
	 * A URL result that carries a match wins. Otherwise the page content decides. The
	 * getUrlClassification call must come first because it creates the cache entry that cache.get
	 * reads below.
	 */
	public Classification getPageClassification(PageInfo pageInfo) {
		Classification result;
		Classification urlResult = getUrlClassification(pageInfo.getUrl());
		if ((urlResult == null) || (urlResult.getMatch() == null)) {
			CacheEntry cacheEntry = cache.get(pageInfo.getUrl());
			if (cacheEntry.pageClassification != null) {
				result = cacheEntry.pageClassification;
			} else {
				// Save the classification for later queries
				cacheEntry.pageClassification = classifyPage(pageInfo);
				result = cacheEntry.pageClassification;
			}
		} else {
			result = urlResult;
		}
		return result;
	}
	
	public Classification getUrlClassification(String url) {
		Classification result;
		// A cached page result takes precedence over the URL result for the same URL. A null field
		// counts as not yet computed, so a null result is recomputed on every call.
		if (cache.containsKey(url)) {
			CacheEntry cacheEntry = cache.get(url);
			if (cacheEntry.pageClassification != null) {
				result = cacheEntry.pageClassification;
			} else if (cacheEntry.urlClassification != null) {
				result = cacheEntry.urlClassification;
			} else {
				// Save the classification for later queries
				cacheEntry.urlClassification = classifyUrl(url);
				result = cacheEntry.urlClassification;
			}
		} else {
			result = classifyUrl(url);
			cache.put(url, new CacheEntry(this, result, null));
		}
		return result;
	}
	
	/**
	 * Returns the classification unchanged. It only decides whether to log.
	 */
	private Classification logDecision(String url, Classification classification) {
		if (classification == null) {
			
		} else if (classification.getMatch() != null) {
			KeywordMatch keyword = classification.getMatch();
			if (!classification.isAllowed()) // Only blocked URLs are logged
			Log.i(LogTags.SITE_COACH, 3000, String.format(
					"%s URL: %s Found token: \"%s\" (Source: %s, Content: %s)", 
							classification.isAllowed() ? "Allowing" : "Blocking", 
							url, 
							keyword.getKeyword(),
							keyword.getSource(),
							keyword.getContent()));
		} else {
			if (!classification.isAllowed()) // Only blocked URLs are logged
			Log.i(LogTags.SITE_COACH, 3000, String.format(
					"%s URL (Content: Unclassified)", classification.isAllowed() ? "Allowing" : "Blocking"));
		}
		return classification;
	}
}
