/*
 * Shows suggestions from named providers in a list. Providers are registered by name;
 * showSuggestions asks one of them for results and passes a SuggestResponseCallback that wraps the
 * caller's callback together with this view. clearSuggestions cancels every provider and posts a
 * ClearSuggestionsTask, and the suggestionsCleared flag records which of the two calls came last.
 */
package com.lanraria.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class SuggestView extends ListView {
	
	public interface SuggestCallback {
		
		void gotResponse(Collection<Suggestion> suggestions);

	}
	
	public interface SuggestProvider {
		
		void cancel();
		String getName();
		void requestSuggestions(String text, int limit, SuggestCallback callback);

	}
	
	HashMap<String, SuggestProvider> providers = new HashMap<String, SuggestProvider>();
	/**
	 * The same list instance is handed to the adapter, so both share one backing list.
	 */
	List<Suggestion> suggestions;
	SuggestAdapter adapter;
	boolean suggestionsCleared = false;

	public SuggestView(Context context) {
		super(context);
		initialize(context);
	}

	public SuggestView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	
	public void addProvider(SuggestProvider provider) {
		// Providers are keyed by getName, so adding a second provider with the same name replaces
		// the first.
		providers.put(provider.getName(), provider);
	}
	
	public void clearSuggestions() {
		suggestionsCleared = true;
		for (SuggestProvider provider : providers.values()) {
			provider.cancel();
		}
		// Posted rather than run directly, so the task runs later on the view's message queue.
		post(new ClearSuggestionsTask(this));
	}
	
	private void initialize(Context context) {
		suggestions = new ArrayList<Suggestion>(5);
		adapter = new SuggestAdapter(this, context, suggestions);
		setAdapter(adapter);
	}
	
	public void showSuggestions(String providerName, int limit, String text, SuggestCallback callback) {
		SuggestProvider provider = providers.get(providerName);
		suggestionsCleared = false;
		// An unknown provider name is silently ignored and the callback is never invoked.
		if (provider != null) {
			provider.requestSuggestions(text, limit, new SuggestResponseCallback(this, callback));
		}
	}

}
