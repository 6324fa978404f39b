/*
 * Decides whether a URL or page may be shown by querying SiteCoachDb and reducing the matches to a
 * Classification, with results cached per URL. classify(url) checks the host when the URL filter
 * is on and stores that result. updateSite calls it first; when that result names no match, it
 * classifies the page content if the content filter is on, keeping that result in the same cache
 * entry. Changing categories clears the cache, since stored results depend on them. logResult
 * writes only blocked results to the log.
 */
package com.lanraria.browser.sitecoach;

import android.content.Context;

import com.lanraria.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public class SiteCoachFilter {
	public static int URL_FILTER_FLAG = 1;
	
	public static int CONTENT_FILTER_FLAG = 2;
	
	public static int ALL_FILTER_FLAGS = URL_FILTER_FLAG | CONTENT_FILTER_FLAG;
	
	private int filterMode = 0;
	
	SiteCoachDb database;
	
	Context context;
	
	HashMap<String, CacheEntry> cache = new HashMap<String, CacheEntry>();
	
	/**
	 * domains turns on the URL filter and keywords the content filter; categories are written to
	 * the database as SiteCoachDb.replaceAllowedCategories does.
	 */
	public SiteCoachFilter(Context context, boolean domains, boolean keywords, Set<String> categories) throws IOException {
		// A RuntimeException from opening the database or from writing categories, such as a
		// non-numeric category, reaches callers as an IOException.
		try {
			database = new SiteCoachDb(context, categories);
		} catch (RuntimeException e) {
			throw new IOException("SiteCoach database could not be opened", e);
		}
		this.context = context;
		this.filterMode = (domains ? URL_FILTER_FLAG : 0) | (keywords ? CONTENT_FILTER_FLAG : 0);
	}
	
	private Classification classifyPage(PageInfo pageInfo) {
		Classification pageClassification = null;
		// With the content filter off this returns null, and updateSite returns that null as its
		// result.
		if (isFilterKeywords()) {
			pageClassification = matchPage(pageInfo);
		}
		return pageClassification;
	}
	
	private Classification classifyUrl(String url) {
		Classification urlClassification = null;
		// With the URL filter off this returns null, which updateSite treats like a result with no
		// match.
		if (isFilterDomains()) {
			urlClassification = matchUrl(url);
		}
		return urlClassification;
	}
	
	private Classification matchPage(PageInfo pageInfo) {
		Collection<KeywordMatch> matches = database.queryPage(pageInfo);
		return classify(matches);
	}
	
	private Classification matchUrl(String url) {
		String host = "";
		try {
			// A malformed URL leaves host empty, so queryDomain returns no matches and the result
			// is allowed with no match.
			host = new URL(url).getHost();
		} catch (MalformedURLException e) {
		}

		Collection<KeywordMatch> matches = database.queryDomain(host);
		return classify(matches);
	}
	
	/**
	 * A forbidding match blocks; otherwise an allowing match is kept as the reason, and a page
	 * with neither is allowed unclassified.
	 */
	private Classification classify(Collection<KeywordMatch> matches) {
		// The first Forbid in iteration order wins; otherwise the first Allow is kept, and Neutral
		// matches are ignored. For example, [Allow a, Neutral b, Forbid c] gives c, blocked.
		KeywordMatch allowing = null;
		for (KeywordMatch match : matches) {
			if (match.getPolicy() == AccessPolicy.Forbid)
				return new Classification(match, false);
			if (match.getPolicy() == AccessPolicy.Allow && allowing == null)
				allowing = match;
		}
		return new Classification(allowing, true);
	}
	
	public Set<String> getAllowedCategories() {
		return database.getAllowedCategories();
	}
	
	public void setCategories(Set<String> categories) {
		database.replaceAllowedCategories(categories);
		clearCache();
	}
	
	public void clearCache() {
		cache.clear();
	}
	
	public void close() {
		database.close();
	}
	
	public boolean isFilterDomains() {
		return (filterMode & URL_FILTER_FLAG) > 0;
	}
	
	public boolean isFilterKeywords() {
		return (filterMode & CONTENT_FILTER_FLAG) > 0;
	}
	
	public Classification updateSite(PageInfo pageInfo) {
		Classification result;
		// Besides giving the host verdict, classify(url) makes sure a cache entry exists for this
		// URL, which the lookup below relies on. It may also return a page classification that was
		// stored earlier.
		Classification urlResult = classify(pageInfo.getUrl());
		// A host verdict with a match decides alone; otherwise the page content decides.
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
	
	public Classification classify(String url) {
		Classification result;
		// A stored page classification takes precedence over the URL one. A stored null is not
		// treated as a result, so it is computed again on the next call.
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
	 * Returns its argument unchanged so the call can wrap a result; a null classification logs
	 * nothing.
	 */
	public Classification logResult(String url, Classification classification) {
		if (classification == null) {
			
		} else if (classification.getMatch() != null) {
			KeywordMatch keyword = classification.getMatch();
			if (!classification.isAccessAllowed()) // Only blocked URLs are logged
			Log.getInstance().info("SiteCoach", 3000, String.format(
					"%s URL: %s Found token: \"%s\" (Source: %s, Content: %s)", 
							classification.isAccessAllowed() ? "Allowing" : "Blocking", 
							url, 
							keyword.getKeyword(),
							keyword.getSource(),
							keyword.getContent()));
		} else {
			if (!classification.isAccessAllowed()) // Only blocked URLs are logged
			Log.getInstance().info("SiteCoach", 3000, String.format(
					"%s URL (Content: Unclassified)", classification.isAccessAllowed() ? "Allowing" : "Blocking"));
		}
		return classification;
	}

	/**
	 * The URL and page classifications known for one URL; null stands for not yet computed.
	 */
	static class CacheEntry {
		Classification urlClassification;
		Classification pageClassification;

		CacheEntry(SiteCoachFilter owner, Classification urlClassification, Classification pageClassification) {
			this.urlClassification = urlClassification;
			this.pageClassification = pageClassification;
		}
	}
}
