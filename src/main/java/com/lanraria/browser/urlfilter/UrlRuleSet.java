package com.lanraria.browser.urlfilter;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An ordered list of rules: the first rule that matches a URL decides, and a URL that no rule
 * matches gets the default. Answers are cached per URL until clear().
 */
public class UrlRuleSet {
	private final List<UrlRule> rules;
	private final UrlRule defaultRule;
	private final ConcurrentHashMap<String, UrlRule> cache = new ConcurrentHashMap<>();

	public UrlRuleSet(List<UrlRule> rules, boolean defaultAllowed) {
		this.rules = rules;
		this.defaultRule = new UrlRule("*", "*", "*", defaultAllowed);
	}

	public UrlRule getRule(String url) {
		if (url == null)
			return defaultRule;
		UrlRule rule = cache.get(url);
		if (rule == null) {
			rule = defaultRule;
			synchronized (rules) {
				for (UrlRule candidate : rules) {
					if (candidate.matches(url)) {
						rule = candidate;
						break;
					}
				}
			}
			cache.put(url, rule);
		}
		return rule;
	}

	public List<UrlRule> getRules() {
		return rules;
	}

	public void clear() {
		cache.clear();
	}
}
