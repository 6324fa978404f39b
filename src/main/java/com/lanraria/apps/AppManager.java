package com.lanraria.apps;

import android.app.ActivityManager;
import android.app.ActivityManager.AppTask;
import android.app.ActivityManager.RunningTaskInfo;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.lanraria.android.full.R;
import com.lanraria.core.ActivityProvider;
import com.lanraria.core.ActivityViewProvider;
import com.lanraria.core.ComponentNameProvider;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.ui.view.web.PingCallback;
import com.lanraria.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.AssetManagerProvider;

/**
 * Keeps apps as a tree of nodes whose views are stacked in appsContainer. The last child is on top
 * and is the only visible one.
 */
public class AppManager {
	ViewGroup appsContainer;
	private final ActivityViewProvider viewProvider;
	Log log;
	boolean shownEnabled = false;
	boolean activeEnabled = false;
	ActivityProvider activityProvider;
	ComponentNameProvider componentNameProvider;
	/**
	 * List of listeners that will be notified when an app is shown
	 */
	List<AppChangeListener> showListeners = new ArrayList<AppChangeListener>();

	/**
	 * List of listeners that will be notified when an app is hidden
	 */
	List<AppChangeListener> hideListeners = new ArrayList<AppChangeListener>();

	/**
	 * List of listeners that will be notified when an app is activated
	 */
	List<AppChangeListener> activateListeners = new ArrayList<AppChangeListener>();

	/**
	 * List of listeners that will be notified when an app is deactivated
	 */
	List<AppChangeListener> deactivateListeners = new ArrayList<AppChangeListener>();
	
	AppInstanceFactory factory;
	AssetManagerProvider assetManagerProvider;
	ActivityManager activityManager;
	HashMap<Integer, AppNode> nodes;
	AppNode lastShown, lastActive;
	
	EventBusDispatcher eventBus;

	@Inject
	public AppManager(AppInstanceFactory factory, 
			ActivityManager activityManager, 
			ComponentNameProvider componentNameProvider,
			ActivityViewProvider viewProvider, 
			EventBusDispatcher eventBusDispatcher,
			ActivityProvider activityProvider, 
			AssetManagerProvider assetManagerProvider, Log log) {
		this.factory = factory;
		this.activityManager = activityManager;
		this.nodes = new HashMap<Integer, AppNode>();
		this.componentNameProvider = componentNameProvider;
		this.viewProvider = viewProvider;
		this.eventBus = eventBusDispatcher;
		this.activityProvider = activityProvider;
		this.assetManagerProvider = assetManagerProvider;
		this.log = log;
	}

	/**
	 * Ties an AppInstance to its view in appsContainer and to its parent and children.
	 */
	public class AppNode {
		List<AppNode> children = new LinkedList<AppManager.AppNode>();
		AppInstance instance;
		AppNode parent;

		/**
		 * appsContainer must already be set. startApp does this before it builds a node.
		 */
		public AppNode(AppInfo appInfo, AppConfig config, AppNode parent, boolean invisible) {
			this.instance = factory.create(appInfo, config);
			if (parent != null) {
				this.parent = parent;
				parent.children.add(this);
			}
			nodes.put(instance.getId(), this);

			if (!invisible) {
				appsContainer.addView(instance.getView());
				updateVisibility();
				instance.getView().requestFocus();
				bringToFront();
			} else {
				// Added at index 0, below the others, so it stays hidden. In an empty container it
				// still ends up on top.
				appsContainer.addView(instance.getView(), 0);
				updateVisibility();
			}
		}

		/**
		 * Children are removed first, so the whole subtree leaves nodes and the container before
		 * this instance is disposed.
		 */
		public void remove() {
			for (AppNode child : new ArrayList<AppNode>(this.children)) {
				child.remove();
			}
			this.children.clear();
			if (parent != null) {
				parent.children.remove(this);
			}

			nodes.remove(instance.getId());
			appsContainer.removeView(instance.getView());
			updateVisibility();

			instance.dispose();
		}

		public AppInstance getApp() {
			return this.instance;
		}

		public void sendToBack() {
			appsContainer.removeView(instance.getView());
			appsContainer.addView(instance.getView(), 0);
			updateVisibility();
		}

		public boolean isTop() {
			if (appsContainer == null || appsContainer.getChildCount() <= 0)
				return false;
			return appsContainer.getChildAt(appsContainer.getChildCount() - 1) == instance.getView();
		}

		public void focus() {
			if (!isTop()) {
				appsContainer.bringChildToFront(instance.getView());
				updateVisibility();
			}
			instance.getView().requestFocus();
			bringToFront();
		}
	}

	/**
	 * Only the last child, the top of the stack, stays visible and focusable. All others become
	 * GONE so they take no input.
	 */
	private void updateVisibility() {
		for (int i = 0; i < appsContainer.getChildCount(); i++) {
			View view = appsContainer.getChildAt(i);
			boolean isTop = i == appsContainer.getChildCount() - 1;
			view.setVisibility(isTop ? View.VISIBLE : View.GONE);
			view.setFocusable(isTop);
			view.setFocusableInTouchMode(isTop);
		}
	}

	/**
	 * Listeners see events in this order: deactivate, then hide and show, then activate. Disabling
	 * a flag makes its finder return null, which fires hide or deactivate for the previous node.
	 */
	private synchronized void refreshState() {
		AppNode lastShown = this.lastShown;
		AppNode shown = findShownNode();
		AppNode lastActive = this.lastActive;
		AppNode active = findActiveNode();

		if (lastActive != active && lastActive != null) {
			for (AppChangeListener acl : deactivateListeners) {
				acl.onChanged(this.lastActive.getApp());
			}
		}

		if (lastShown != shown) {
			if (lastShown != null) {
				for (AppChangeListener acl : hideListeners) {
					acl.onChanged(this.lastShown.getApp());
				}

				log.info(Log.AppNames.lanraRiaAndroid, 1000, "App hidden: " + this.lastShown.getApp().getInfo().getName());
			}

			if (shown != null) {
				for (AppChangeListener acl : showListeners) {
					acl.onChanged(shown.getApp());
				}
				log.info(Log.AppNames.lanraRiaAndroid, 1000, "App showed: " + shown.getApp().getInfo().getName());
			}
		}

		if (lastActive != active && active != null) {
			for (AppChangeListener acl : activateListeners) {
				acl.onChanged(active.getApp());
			}
		}

		this.lastShown = shown;
		this.lastActive = active;
	}

	/**
	 * Null while disabled; otherwise the node whose view is on top.
	 */
	private AppNode findActiveNode() {
		if (!activeEnabled)
			return null;
		for (AppNode node : nodes.values()) {
			if (node.isTop())
				return node;
		}
		return null;
	}

	private AppNode findShownNode() {
		if (!shownEnabled)
			return null;
		for (AppNode node : nodes.values()) {
			if (node.isTop())
				return node;
		}
		return null;
	}

	/**
	 * Adds the specified listener to the list of listeners to notify when an
	 * app is hidden.
	 */
	public void addAppHiddenListener(AppChangeListener toAdd) {
		this.hideListeners.add(toAdd);
	}

	/**
	 * Adds the specified listener to the list of listeners to notify when an
	 * app is deactivated.
	 */
	public void addAppPausedListener(AppChangeListener toAdd) {
		this.deactivateListeners.add(toAdd);
	}

	/**
	 * Adds the specified listener to the list of listeners to notify when an
	 * app is activated.
	 */
	public void addAppResumedListener(AppChangeListener toAdd) {
		this.activateListeners.add(toAdd);
	}

	/**
	 * Adds the specified listener to the list of listeners to notify when an
	 * app is shown.
	 */
	public void addAppShowedListener(AppChangeListener toAdd) {
		this.showListeners.add(toAdd);
	}

	/**
	 * The app must still be managed by this manager.
	 */
	public void stopApp(AppInstance app) {
		AppNode node = nodes.get(app.getId());
		// closeAll (on quitting) may have removed it already
		if (node != null)
			node.remove();
		refreshState();
	}

	/**
	 * Removes every app; each root takes its children with it.
	 */
	public void closeAll() {
		for (AppNode node : new ArrayList<AppNode>(nodes.values())) {
			if (node.parent == null) {
				node.remove();
			}
		}
		refreshState();
	}

	public AppInstance getAppById(int id) {
		if (nodes.containsKey(id)) {
			return nodes.get(id).instance;
		}
		return null;
	}

	public void pauseApps() {
		this.activeEnabled = false;
		refreshState();
	}

	public void resumeApps() {
		this.activeEnabled = true;
		refreshState();
	}

	public void onActivitiesStarted() {
		this.shownEnabled = true;
		refreshState();
	}

	public void onActivitiesStopped() {
		this.shownEnabled = false;
		refreshState();
	}

	public void hideApp(AppInstance app) {
		nodes.get(app.getId()).sendToBack();
		refreshState();
	}

	public boolean isAppActive(AppInstance app) {
		return nodes.get(app.getId()) == findActiveNode();
	}

	public boolean isAppForeground(AppInstance app) {
		return nodes.get(app.getId()) == findShownNode();
	}

	/**
	 * The container is looked up again on every call. Other methods rely on startApp having run
	 * at least once.
	 */
	public AppInstance startApp(AppInfo appInfo, AppConfig config, AppInstance parent, boolean invisible) {
		this.appsContainer = (ViewGroup) this.viewProvider.findView(R.id.app_root);

		if (appInfo == null) {
			this.log.error(Log.AppNames.lanraRiaAndroid, 1000, "appInfo == null!!!!");
		}

		AppNode appNode = null;
		if (parent != null) {
			// A parent this manager does not know maps to null, so the new app becomes a root.
			appNode = new AppNode(appInfo, config, nodes.get(parent.getId()), invisible);
		} else {
			appNode = new AppNode(appInfo, config, null, invisible);
		}

		refreshState();

		return appNode.getApp();
	}

	public void bringToFront() {
		// From API 21 on, getAppTasks lists only this app's own tasks, and the first one is moved.
		// Before that, the running tasks are searched for one whose base and top activity are both
		// this component.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			for (AppTask task : activityManager.getAppTasks()) {
				task.moveToFront();
				break;
			}
		} else {
			for (RunningTaskInfo info : activityManager.getRunningTasks(Integer.MAX_VALUE)) {
				if (info.baseActivity.equals(componentNameProvider.get()) && info.topActivity.equals(componentNameProvider.get())) {
					activityManager.moveTaskToFront(info.id, 0);
					break;
				}
			}
		}
	}

	/**
	 * Uses the same counting as AppInstance.ping: the start value 1 holds the callback until every
	 * ping has been sent. The top node and each of its ancestors are pinged once.
	 */
	public void runWhenReady(final PingCallback callback) {
		final AtomicInteger lifetime = new AtomicInteger(1);
		for (AppNode node : nodes.values()) {
			// Ping top-most instances and walk up the chain to the parents
			// But only apps that have been loaded already
			if (node.isTop()) {
				do {
					lifetime.incrementAndGet();
					node.getApp().ping(new PingCallback() {

						@Override
						public void pong() {
							if (lifetime.decrementAndGet() == 0) {
								callback.pong();
							}
						}
					});

					node = node.parent;
				} while (node != null);
			}
		}
		if (lifetime.decrementAndGet() == 0) {
			callback.pong();
		}
	}

	public interface AppChangeListener {
		/**
		 * Called when the state of an app has changed
		 */
		void onChanged(AppInstance app);
	}

	/**
	 * Removes the specified listener from the list of listeners to notify when
	 * an app is hidden.
	 */
	public void removeAppHiddenListener(AppChangeListener toRemove) {
		this.hideListeners.remove(toRemove);
	}

	/**
	 * Removes the specified listener from the list of listeners to notify when
	 * an app is deactivated.
	 */
	public void removeAppPausedListener(AppChangeListener toRemove) {
		this.deactivateListeners.remove(toRemove);
	}

	/**
	 * Removes the specified listener from the list of listeners to notify when
	 * an app is activated.
	 */
	public void removeAppResumedListener(AppChangeListener toRemove) {
		this.activateListeners.remove(toRemove);
	}

	/**
	 * Removes the specified listener from the list of listeners to notify when
	 * an app is shown.
	 */
	public void removeAppShowedListener(AppChangeListener toRemove) {
		this.showListeners.remove(toRemove);
	}

	public void showApp(AppInstance app) {
		nodes.get(app.getId()).focus();
		refreshState();
	}
}
