/*
 * Wraps an accepted Suggestion as an event named SuggestionAccepted. Its parameters are, in order,
 * the suggestion's title, its value and the name of its source. getParams dereferences both the
 * suggestion and its source, so neither may be null when it runs.
 */
package com.lanraria.android.browser;

import com.lanraria.android.events.JavaScriptEventObject;
import com.lanraria.android.ui.Suggestion;

import java.util.ArrayList;
import java.util.List;

public class BrowserActivity$SuggestionAcceptedEvent extends JavaScriptEventObject {

	Suggestion suggestion;
    final BrowserActivity activity;

	public BrowserActivity$SuggestionAcceptedEvent(
			BrowserActivity activity, Suggestion suggestion) {
		super(activity);
        this.activity = activity;
		this.suggestion = suggestion;

	}

	@Override
	public String getName() {
		return "SuggestionAccepted";
	}

	@Override
	public List<Object> getParams() {
		List<Object> params = new ArrayList<Object>(1);
		params.add(this.suggestion.getTitle());
		params.add(this.suggestion.getValue());
		params.add(this.suggestion.getSource().getName());
		return params;
	}
}
