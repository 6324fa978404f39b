/*
 * Represents one running app. It owns the app's object models keyed by context id, weak references
 * to the web views attached to it, a loading view and a per-app ViewManager, all taken from a
 * child injector built around this instance. Startup listeners wait in a queue until finishLoading
 * hides the loading view and runs them; after that, new listeners run at once. ping waits for a
 * pong from every loaded web view before calling back, and dispose clears the ViewManager before
 * disposing any models still registered.
 */
package com.lanraria.apps;

import android.util.Log;
import android.view.View;

import com.google.inject.Injector;
import com.lanraria.objectmodel.UniqueId;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.objectmodel.core.ObjectModelFactory;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.ui.view.web.PingCallback;
import com.lanraria.ui.view.web.WebViewInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AppInstance {
	private int id;
	private AppInfo info;
	private ObjectModelFactory modelFactory;
	private AppLoadingView loadingView;
	private ViewManager viewManager;
	private AppConfig config;
	
	public AppInstance(Injector injector, UniqueId uniqueId, AppInfo appInfo, AppConfig config) {
		this.id = uniqueId.next();
		this.info = appInfo;
		this.config = config;
		// AppModule's providers hand out this instance and its config. They are resolved by the
		// getInstance calls below, so config must already be assigned when those calls run.
		Injector appInjector = injector.createChildInjector(new AppModule(this));
		this.modelFactory = appInjector.getInstance(ObjectModelFactory.class);
		this.loadingView = appInjector.getInstance(AppLoadingView.class);
		this.viewManager = appInjector.getInstance(ViewManager.class);
	}
	
	public AppConfig getAppConfig() {
		return this.config;
	}
	
	public int getId() {
		return this.id;
	}
	
	public AppInfo getInfo() {
		return info;
	}
	
	private HashMap<Integer, ObjectModel> models = new HashMap<Integer, ObjectModel>();
	
	public ObjectModel getObjectModel(int contextId) {
		return models.get(contextId);
	}
	
	public Iterable<ObjectModel> getObjectModels() {
		return models.values();
	}
	
	private void onModelDestroyed(final ObjectModel model) {
		models.remove(model.getContextID());
	}
	
	public View getView() {
		return loadingView.getView();
	}

	public void showLoading() {
		loadingView.showLoading();
	}
	
	public void showLoadingWithText(String text) {
		loadingView.setStatusText(text);
		loadingView.showLoading();
	}
	
	public void ping(final PingCallback callback) {
		// The counter starts at 1 as a guard, so the callback cannot fire while the loop is still
		// counting, even if a view answers synchronously. Example: two loaded views raise it to 3.
		// The final decrement brings it to 2, and the second pong brings it to 0. With no loaded
		// views, the final decrement reaches 0 and pongs at once.
		final AtomicInteger lifetime = new AtomicInteger(1);
		for(WeakReference<WebViewInterface> ref : webViews) {
			WebViewInterface view = ref.get();
			// Cleared references and pages that have not finished loading are skipped and not
			// waited for.
			if(view != null && view.isPageLoaded()) {
				lifetime.incrementAndGet();
				view.ping(new PingCallback() {

					@Override
					public void pong() {
						if(lifetime.decrementAndGet() == 0) {
							callback.pong();
						}
					}
				});
			}
		}
		if(lifetime.decrementAndGet() == 0){
			callback.pong();
		}
	}
	
	/**
	 * Runs once the app has finished starting: its page has reported ready (finishLoading).
	 */
	public void setOnFinishedListener(Runnable listener) {
		whenReady(listener);
	}

	public void finishLoading() {
		loadingView.hideLoading();
		runPendingListeners();
	}
	
	/**
	 * Executed when the app has finished loading its initial content.
	 */
	private final ArrayList<Runnable> pendingListeners = new ArrayList<Runnable>();
	private boolean ready = false;
	/**
	 * Both branches hold the pendingListeners lock, so a listener cannot be queued after the queue
	 * has been drained and then be left unrun. When loading has already finished, the listener
	 * runs on the caller's thread.
	 */
	public void whenReady(Runnable listener) {
		synchronized(pendingListeners) {
			if(ready) {
				listener.run();
			}
			else {
				pendingListeners.add(listener);
			}
		}
	}
	
	private void runPendingListeners() {
		synchronized(this.pendingListeners) {
			// ready is set before the loop. A listener that calls whenReady again (the lock is
			// reentrant) then runs the new listener directly instead of adding to the list being
			// iterated, which would throw ConcurrentModificationException.
			this.ready = true;
			
			for(Runnable runnable : this.pendingListeners) {
				runnable.run();
			}
			this.pendingListeners.clear();
		}
	}
	
	private List<WeakReference<WebViewInterface>> webViews = new ArrayList<WeakReference<WebViewInterface>>();
	public void attachWebView(WebViewInterface webView) {
		this.webViews.add(new WeakReference<WebViewInterface>(webView));
	}
	
	/**
	 * Deletes private data across all web views of this app's object models.
	 * @param deleteTempFiles If true temporary files are deleted.
	 * @param deleteHistory If true the history is deleted.
	 * @param deleteOtherData If true other private data is deleted.
	 */
	public void clearPrivateData(boolean deleteTempFiles, boolean deleteHistory, boolean deleteOtherData) {
		for(ObjectModel model : getObjectModels()) {
			model.getWebView().getController().deletePrivateData(deleteTempFiles, deleteHistory, deleteOtherData);
		}
	}
	
	/**
	 * The explicit remove keeps the map right whether or not dispose already removed the model
	 * through its destroy listener. Removing an absent key does nothing.
	 */
	public void releaseObjectModel(int contextId) {
		ObjectModel model = this.models.get(contextId);
		if(model != null) {
			model.dispose();
			models.remove(contextId);
		}
	}

	/**
	 * Creates a new ObjectModel for the given web view.
	 */
	public ObjectModel createObjectModel(WebViewInterface webview) {
		if(webview == null) {
			throw new IllegalArgumentException("webView is null");
		}
		ObjectModel model = modelFactory.create(webview);
		// Keeps the map in step when a model is destroyed by some other path than
		// releaseObjectModel or dispose.
		model.setOnDestroyListener(() -> onModelDestroyed(model));
		// A model whose context id is already present replaces the earlier entry.
		this.models.put(model.getContextID(), model);
		return model;
	}
	
	public void dispose() {
		// Models still in the map after removeAll are disposed below, with a warning for each.
		this.viewManager.removeAll();
		// A copy: each model's dispose removes it from the map.
		for(ObjectModel model : new ArrayList<ObjectModel>(this.models.values())) {
			Log.w("App", "Disposing object model, was not added to the ViewManager");
			model.dispose();
		}
	}
}
