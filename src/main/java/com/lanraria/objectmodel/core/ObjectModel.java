/*
 * Connects one web view to the host. The constructor builds a child injector bound to this
 * instance and registers the listed modules with its RPC dispatcher. It also turns global RPC
 * responses and sync-task events into page events. The page calls in through the inner JavaScript
 * interface, which passes method strings to RPC and routes callback results back. Host-to-page
 * traffic is built as javascript: URLs, loaded only when the controller allows scripting for the
 * current URL. dispose tears the instance down once.
 */
package com.lanraria.objectmodel.core;

import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.google.inject.Injector;
import com.lanraria.events.EventBus;
import com.lanraria.events.JavaScriptEventObject;
import com.lanraria.events.Subscribe;
import com.lanraria.json.Serializer;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.ActivityTracker;
import com.lanraria.objectmodel.Crypto;
import com.lanraria.objectmodel.License;
import com.lanraria.objectmodel.Log;
import com.lanraria.objectmodel.Maintenance;
import com.lanraria.objectmodel.Printing;
import com.lanraria.objectmodel.SiteCaster;
import com.lanraria.objectmodel.LanraRia;
import com.lanraria.objectmodel.UniqueId;
import com.lanraria.objectmodel.Version;
import com.lanraria.objectmodel.Viewer;
import com.lanraria.objectmodel.apps.Apps;
import com.lanraria.objectmodel.apps.current.Current;
import com.lanraria.objectmodel.apps.current.Status;
import com.lanraria.objectmodel.io.FileSystem;
import com.lanraria.objectmodel.io.Zip;
import com.lanraria.objectmodel.network.Ajax;
import com.lanraria.objectmodel.network.FileDownload;
import com.lanraria.objectmodel.services.Node;
import com.lanraria.objectmodel.siteRemote.Blackboard;
import com.lanraria.objectmodel.siteRemote.Events;
import com.lanraria.objectmodel.siteRemote.FileSync;
import com.lanraria.objectmodel.siteRemote.Registration;
import com.lanraria.objectmodel.siteRemote.ScriptJob;
import com.lanraria.objectmodel.siteRemote.Vnc;
import com.lanraria.objectmodel.system.Audio;
import com.lanraria.objectmodel.system.Battery;
import com.lanraria.objectmodel.system.Environment;
import com.lanraria.objectmodel.system.Keyboard;
import com.lanraria.objectmodel.system.Network;
import com.lanraria.objectmodel.system.Power;
import com.lanraria.objectmodel.system.Progress;
import com.lanraria.objectmodel.system.android.Broadcast;
import com.lanraria.objectmodel.system.android.Window;
import com.lanraria.objectmodel.text.Utf8Encoding;
import com.lanraria.objectmodel.ui.SystemDialog;
import com.lanraria.objectmodel.ui.View;
import com.lanraria.objectmodel.ui.views.TextInput;
import com.lanraria.objectmodel.ui.views.Video;
import com.lanraria.objectmodel.ui.views.Web;
import com.lanraria.rpc.GlobalRPCHandler;
import com.lanraria.rpc.GlobalRPCResponseEvent;
import com.lanraria.rpc.RPC;
import com.lanraria.siteremote.filesync.SyncTaskCompletedEvent;
import com.lanraria.ui.UIThread;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.ui.view.web.WebViewInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONTokener;

public class ObjectModel {
    /**
     * Runs first in dispose, before any views, resources or modules are torn down.
     */
    private Runnable onDestroyListener;
    /**
     * Listeners for callbacks sent with a listener, keyed by callback handle. They are written by
     * sendCallback and read by dispatchHostCallbackResult, which the page reaches through the
     * JavaScript interface, so the two can run on different threads.
     */
    private Map<Integer, ResponseListener<?>> callbacksByHandle = new ConcurrentHashMap<Integer, ObjectModel.ResponseListener<?>>();

    /**
     * Set once by dispose. It blocks a second disposal and makes fireJavaScriptEvent drop events
     * from then on.
     */
    private boolean disposing = false;
    private final UIThread uiThread;
    private ObjectModelViews views;
    private Injector injector;
    private RPC rpc;
    private GlobalRPCHandler globalRPCHandler;
    private ResourceManager resourceManager;
    private ViewManager viewManager;
    /**
     * Taken from uniqueId in the constructor. Invoke uses it to pick the models a "callbacks" call
     * is meant for.
     */
    private final int contextID;
    private final InternalObjectModel internalObjectModel;
	private WebViewInterface webView;

    /**
     * Registered modules that implement Disposable, in registration order; dispose disposes them
     * in that order.
     */
    private List<Disposable> disposableModules = new LinkedList<Disposable>();

    public ObjectModel(UIThread uiThread, ViewManager viewManager, Injector injector, UniqueId uniqueId, WebViewInterface webView) {
        this.uiThread = uiThread;
        this.viewManager = viewManager;
		// A child injector gives each object model its own RPC, GlobalRPCHandler and
		// ResourceManager singletons and lets modules receive this ObjectModel by injection.
		this.injector = injector.createChildInjector(new ObjectModelModule(this));

        // These must be fetched before registerModule runs, because registerModule hands each
        // module to rpc.
        rpc = this.injector.getInstance(RPC.class);
        globalRPCHandler = this.injector.getInstance(GlobalRPCHandler.class);
        resourceManager = this.injector.getInstance(ResourceManager.class);
        views = this.injector.getInstance(ObjectModelViews.class);
        this.webView = webView;
        contextID = uniqueId.next();

        // Each module is built by the child injector and exposed through rpc. The system Apps,
        // System and Process classes are written out in full because their simple names clash with
        // the imported Apps and with java.lang.
        registerModule(LanraRia.class);
        registerModule(Viewer.class);
        registerModule(Broadcast.class);
        registerModule(Window.class);
        registerModule(Apps.class);
        registerModule(Current.class);
        registerModule(Status.class);
        registerModule(Battery.class);
        registerModule(Power.class);
        registerModule(Progress.class);
        registerModule(Keyboard.class);
        registerModule(Network.class);
        registerModule(Printing.class);
        registerModule(Invoke.class);
        registerModule(Utf8Encoding.class);
        registerModule(ActivityTracker.class);
        registerModule(Crypto.class);
        registerModule(Log.class);
        registerModule(UniqueId.class);
        registerModule(Maintenance.class);
        registerModule(FileSystem.class);
        registerModule(Zip.class);
        registerModule(Ajax.class);
        registerModule(com.lanraria.objectmodel.system.Apps.class);
        registerModule(Audio.class);
        registerModule(Environment.class);
        registerModule(View.class);
        registerModule(SystemDialog.class);
        registerModule(Video.class);
        registerModule(TextInput.class);
        registerModule(Web.class);
        registerModule(com.lanraria.objectmodel.system.System.class);
        registerModule(Registration.class);
        registerModule(Blackboard.class);
        registerModule(Events.class);
        registerModule(ScriptJob.class);
        registerModule(Vnc.class);
        registerModule(License.class);
        registerModule(FileDownload.class);
        registerModule(FileSync.class);
        registerModule(com.lanraria.objectmodel.system.Process.class);
        registerModule(Version.class);
        registerModule(SiteCaster.class);
        registerModule(Node.class);

        // The bridge object handed to the web view as its JavaScript interface; see
        // getJavascriptInterface.
        internalObjectModel = new InternalObjectModel();

        // Every reply the global RPC handler receives is pushed to the page as an event carrying
        // its id and JSON text.
        globalRPCHandler.setOnResponseReceivedListener(new GlobalRPCHandler.OnResponseReceivedListener() {
            @Override
            public void onReceived(int id, String jsonResponse) {
                fireJavaScriptEvent(new GlobalRPCResponseEvent(ObjectModel.this, id, jsonResponse));
            }
        });
        // Completed file-sync tasks reach the page as LanraRia.onSyncTaskCompleted.
        EventBus.register(this);
    }

    /**
     * Called by EventBus for each completed sync task while this model is registered; dispose
     * unregisters it.
     */
    @Subscribe
    public void handleSyncTaskCompletedEvent(SyncTaskCompletedEvent event) {
        fireJavaScriptEvent(event);
    }
    
    /**
     * Emits a call to the page's objectModelCallback with _lanraRia as this. apply spreads the
     * JSON array, so the handle arrives as the first argument. For example, params [7,"a"] give
     * objectModelCallback(7, "a") in the page.
     */
    private void appendCallback(String jsonParams, StringBuilder sb) {
    	sb.append("_lanraRia.objectModelCallback.apply(_lanraRia, ");
    	sb.append(jsonParams);
    	sb.append(");");
    }

    /**
     * Builds the event script with the prefix "LanraRia" and loads it on the UI thread. Nothing is
     * sent once disposing is set. A JSONException while building the script is logged, and a
     * NullPointerException while scheduling or delivering is logged with the script.
     */
    private void fireJavaScriptEvent(final JavaScriptEventObject e) {
        try {
            if (disposing) return;

            final String script = e.getEventUrl("LanraRia");
            try {
                uiThread.run(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Scripting is checked when the runnable runs, so the page loaded at
                            // delivery time decides, not the one loaded when the event fired.
                            if (webView.getController().isScriptingAllowed(webView.getUrl())) {
                                webView.loadUrl(script);
                            }
                        } catch (NullPointerException e) {
                            android.util.Log.e("ObjectModel", "Delivering event failed badly: " +  script);
                        }
                    }
                });
            } catch (NullPointerException e1) {
                android.util.Log.e("ObjectModel", "Delivering event failed badly: " +  script);
            }
        } catch (JSONException e1) {
            android.util.Log.e("ObjectModel", String.format("Script event failed: %s", e1.getMessage()), e1);
        }
    }

    /**
     * Serializes each argument to its own JSON string, in order. A null array gives an empty list.
     */
    private List<String> getJSONParams(Object[] args) throws JSONException, IllegalAccessException {
        List<String> params = new ArrayList<String>();
        if (args == null) return params;
        for (Object a : args) {
            String p = Serializer.Serialize(a);
            params.add(p);
        }
        return params;
    }

    /**
     * Blocks on the handle's monitor for up to timeout milliseconds; whoever answers must notify
     * on that same object. A set result wins over an error. If neither was set, or the result is
     * null, the call ends in TimeoutException. With timeout 0, Object.wait waits without limit.
     */
    private static <T> T waitForResponse(Response<T> waitHandle, int timeout) throws InterruptedException, TimeoutException, Exception {
        synchronized (waitHandle) {
            waitHandle.wait(timeout);
        }
        if (waitHandle.result != null) return waitHandle.result;
        if (waitHandle.error != null) throw waitHandle.error;

        throw new java.util.concurrent.TimeoutException();
    }

    /**
     * Removes every view ID recorded in views from the view manager, then destroys all resources.
     * The ID set itself is left unchanged.
     */
    public void clearResources() {
        for (Integer viewID : views.getAll()) {
            viewManager.remove(viewID);
        }

        resourceManager.destroyAll();
    }

    /**
     * The order matters: the destroy listener runs while views and resources still exist, then
     * views and resources go, then modules, then the global RPC handler and the event bus
     * subscription. Later calls do nothing.
     */
    public void dispose() {
        if (!disposing) {
            disposing = true;

            if (onDestroyListener != null) {
                onDestroyListener.run();
            }
            
            clearResources();

            for (Disposable m : disposableModules) {
                m.dispose();
            }
            
            globalRPCHandler.dispose();
            EventBus.unregister(this);
        }
    }

    /**
     * Executes a string of JavaScript code in the web view of the object model.
     *
     * @param script the code to run
     */
    public void executeScript(final String script) {
		// Posts to the web view's own handler rather than uiThread. Scripting is checked at run
		// time, and the code is sent with a javascript: prefix.
		webView.getView().post(new Runnable() {
			@Override
			public void run() {
				if (webView.getController().isScriptingAllowed(webView.getUrl())) {
					webView.loadUrl(String.format("javascript:%s", script));
				}
			}
		});
    }

    public int getContextID() {
    	return contextID;
    }

    /**
     * The inner bridge whose annotated methods the page can call.
     */
    public ObjectModelInterface getJavascriptInterface() {
        return internalObjectModel;
    }
    
    public WebViewInterface getWebView() {
    	return webView;
    }

    /**
     * The views this object model's modules create; clearResources removes them. Injection gives
     * each module its own ObjectModelViews, so the modules take this one.
     */
    public ObjectModelViews getViews() {
        return views;
    }

    <T> T registerModule(Class<T> moduleClass) {
        // Any registered module that implements Disposable is also kept for dispose. Every
        // instance is given to rpc, so its RPC methods become callable from the page.
        Object instance = injector.getInstance(moduleClass);
        if (instance instanceof Disposable) {
            disposableModules.add((Disposable) instance);
        }
        rpc.registerCallableInstance(instance);
        return (T) instance;
    }

    /**
     * Asks the page to unregister the handle only when scripting is allowed, but always drops the
     * local listener. The URL is loaded on the caller's thread, not through uiThread.
     */
    public void removeCallbackResultListener(int handle) {
        if (webView.getController().isScriptingAllowed(webView.getUrl())) {
			webView.loadUrl(String.format("javascript:_lanraRia.unregisterCallback(%s);", handle));
        }
        callbacksByHandle.remove(handle);
    }

    /**
     * Sends one call to the page's callback identified by handle. The listener, if any, is stored
     * before the script is built, so a quick reply finds it. The JSON array holds the handle
     * followed by the arguments: handle 5 with args (true, "x") becomes [5,true,"x"]. If
     * serialization fails, the listener gets onError and nothing is sent.
     */
    public void sendCallback(final int handle, ResponseListener<?> resultListener, Object... args) {
        if (resultListener != null) {
            callbacksByHandle.put(handle, resultListener);
        }

        // Sized for the handle plus every argument.
        List<Object> params = new ArrayList<Object>(args.length + 1);
        params.add(handle);
        params.addAll(Arrays.asList(args));

        String jsonParams = null;
        try {
            jsonParams = Serializer.Serialize(params);
            // On KitKat and later the JSON is percent-encoded before it goes into the javascript:
            // URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                jsonParams = Uri.encode(jsonParams);
            }
        } catch (JSONException e) {
            android.util.Log.e("ObjecModel", "e");
            if (resultListener != null) resultListener.onError(e);
            return;
        } catch (IllegalAccessException e) {
            android.util.Log.e("ObjecModel", "e");
            if (resultListener != null) resultListener.onError(e);
            return;
        }

        StringBuilder code = new StringBuilder();

        code.append("javascript:");
        // With a listener, the call is wrapped in a self-invoking function. It stringifies the
        // callback's return value, or catches a thrown exception into errorString, and reports
        // both with the handle to the page's _lanraRia.dispatchHostCallbackResult. resultString is
        // declared with var inside the try, so it is undefined when the callback threw.
        if (resultListener != null) {
        	code.append("(function () {");
        	
        	code.append("var errorString = '';");
        	code.append("try {");
        	code.append(" var retObj = ");
        	appendCallback(jsonParams, code);
        	code.append(";");
        	code.append(" var resultString = JSON.stringify(retObj);");
        	code.append("} catch (ex) {");
        	code.append(" errorString = JSON.stringify(ex);");
        	code.append("}");
        	code.append("_lanraRia.dispatchHostCallbackResult(");
        	code.append(handle);
        	code.append(" , ");
        	code.append("resultString");
        	code.append(", ");
        	code.append("errorString");
        	code.append(")}());");
        } else {
        	// Without a listener, the bare call is sent and no result is reported.
        	appendCallback(jsonParams, code);
        }
        final String javascript = code.toString();

        // Loading happens on the UI thread, and scripting is checked at that moment against the
        // URL loaded then.
        uiThread.run(new Runnable() {
            @Override
            public void run() {
                try {
					if (webView.getController().isScriptingAllowed(webView.getUrl())) {
						webView.loadUrl(javascript);
					}
                } catch (NullPointerException e) {
                    android.util.Log.e(com.lanraria.util.Log.AppNames.lanraRiaAndroid, "javascript callback failed: " + javascript
                            + ", exception: " + e.toString());
                }
            }
        });
    }

    /**
     * The page's answer to a callback sent with a listener: errorString, when not empty, is the
     * stringified exception; else resultString is the callback's JSON result.
     */
    @SuppressWarnings("unchecked")
    public void dispatchHostCallbackResult(int handle, String resultString, String errorString) {
        // Replies for unknown handles are ignored. The listener stays in the map after a reply
        // until removeCallbackResultListener removes it, so one handle can answer more than once.
        ResponseListener<Object> listener = (ResponseListener<Object>) callbacksByHandle.get(handle);
        if (listener == null) return;
        if (errorString != null && !errorString.isEmpty()) {
            listener.onError(new Exception(errorString));
            return;
        }
        try {
            // JSONTokener.nextValue turns the text into a JSONObject, JSONArray, String, Boolean,
            // Number or JSONObject.NULL. For example, "42" becomes the number 42 and "{\"a\":1}"
            // becomes a JSONObject. A null resultString gives onResult(null).
            listener.onResult(resultString == null ? null : new JSONTokener(resultString).nextValue());
        } catch (JSONException e) {
            listener.onError(e);
        }
    }

    public void setOnDestroyListener(Runnable listener) {
        onDestroyListener = listener;
    }

    /**
     * Holder filled by the answering side and read by waitForResponse after it wakes. It is an
     * inner class, so it needs an ObjectModel instance.
     */
    public class Response<T> {
        Exception error;
        T result;
    }
	
	public class StringWrapper {
		public String Value = "";
	}

	/**
	 * A callback's reply ends in either onResult or onError, never both, on the thread the reply
	 * arrived on.
	 */
	public interface ResponseListener<T> {
		void onResult(T t);
		void onError(Exception e);
	}

	/**
	 * Each method carries the JavaScript interface annotation of the platform WebView, the
	 * org.chromium content engine and the org.xwalk engine, so it is exposed whichever engine
	 * hosts the page.
	 */
	private class InternalObjectModel implements ObjectModelInterface {
        @Override
        @JavascriptInterface
        @org.chromium.content.browser.JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public int getContextID() {
            return contextID;
        }

        @Override
        @JavascriptInterface
        @org.chromium.content.browser.JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public String invokeHostRpc(final String method) {
            // The method string goes to rpc.invoke unchanged. Any exception is logged with that
            // string and the page receives null.
            String ret = null;
            try {
                ret = rpc.invoke(method);
            } catch (Exception e) {
                android.util.Log.e(com.lanraria.util.Log.AppNames.lanraRiaAndroid, String.format("RPC failed: %s\n\n%s", method, e.getMessage()), e);
            }
            return ret;
        }

        @Override
        @JavascriptInterface
        @org.chromium.content.browser.JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void dispatchHostCallbackResult(int handle, String resultString, String errorString) {
            // Forwards to the outer method, which looks up the listener by handle.
            ObjectModel.this.dispatchHostCallbackResult(handle, resultString, errorString);
        }
    }
}
