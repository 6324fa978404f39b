/*
 * Exposes web-view control to script callers over RPC: each public method resolves an integer view
 * id through the shared ViewManager, casts the result to WebViewInterface or
 * ChildWebViewInterface, and forwards the call to the view or its controller. When the id resolves
 * to nothing, the method returns a neutral value (null, false, 0, "", -1, 1 or its input) instead
 * of failing. New views come from an inner ViewFactory subclass, which builds either an Android
 * WebView based child or a Crosswalk based child from settings applied when the configuration load
 * succeeds. Every child keeps a reference to the creator object model, so scripts, callbacks and
 * listener registrations can be routed back to the context that created it. Private helpers
 * convert URL rules and content filter categories between JSON and Java collections in both
 * directions.
 */
package com.lanraria.objectmodel.ui.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import app.launcher.AppLauncher;
import app.print.PrintService;
import app.print.PrintServiceProvider;
import app.settings.ConfigManager;
import app.settings.Configuration2;

import com.google.inject.Inject;
import com.lanraria.apps.AppInstance;
import com.lanraria.browser.urlfilter.UrlRule;
import com.lanraria.core.ActivityProvider;
import com.lanraria.core.ContextHolder;
import com.lanraria.core.CrosswalkHelper;
import com.lanraria.core.HttpAuthCache;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.objectmodel.core.ObjectModelViews;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;
import com.lanraria.ui.UIThread;
import com.lanraria.ui.view.ViewFactory;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.ui.view.web.AndroidWebViewImpl;
import com.lanraria.ui.view.web.ChildWebViewInterface;
import com.lanraria.ui.view.web.WebViewInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkWebViewImpl;

/**
 * Registered as the RPC interface "ui.views.web". Several RPC names below are shared by a getter
 * and a setter that differ only in their parameter lists, such as url, zoom and popupHandlingMode.
 */
@RPCInterface("ui.views.web")
public class Web {

    EventBusDispatcher eventBus;
    AppLauncher systemAppManager;
    ViewManager viewManager;
    /**
     * Taken from the creator object model in the constructor, not from the injected
     * ObjectModelViews argument; create adds every new view id here.
     */
    ObjectModelViews views;
    /**
     * Object model of the context that created this instance. Children return it from getCreator,
     * and its context id tags every listener registration and script callback.
     */
    ObjectModel creatorObjectModel;
    HttpAuthCache authStore;
    AppInstance app;
    Context context;
    UIThread uiThread;
    /**
     * Replaced as a whole when settings load, so each create call reads whichever factory is
     * current at that moment.
     */
    ChildWebViewFactory childWebViewFactory;
    ActivityProvider activityProvider;
    ContextHolder contextProvider;
    /**
     * Resolved once from the provider at construction and handed to every child view.
     */
    PrintService printManager;
    CrosswalkHelper crosswalkHelper;

    @Inject
    public Web(final EventBusDispatcher eventBus,
            AppLauncher systemAppManager, ContextHolder contextProvider,
            ActivityProvider activityProvider, final AppInstance app,
            HttpAuthCache authStore, final ObjectModelViews views,
            final ViewManager viewManager,
            final ObjectModel creatorObjectModel,
            final UIThread uiThread,
            final ConfigManager configurations,
            final PrintServiceProvider printManagerProviderInterface, final CrosswalkHelper crosswalkHelper) {
        this.eventBus = eventBus;
        this.systemAppManager = systemAppManager;
        this.viewManager = viewManager;
        this.creatorObjectModel = creatorObjectModel;
        this.views = creatorObjectModel.getViews();
        this.app = app;
        this.authStore = authStore;
        this.context = contextProvider.getContext();
        this.uiThread = uiThread;
        this.activityProvider = activityProvider;
        this.contextProvider = contextProvider;
        this.printManager = printManagerProviderInterface.getPrintService();
        this.crosswalkHelper = crosswalkHelper;
        // Default factory with every flag off and media permissions set to "ask". It lets create
        // work even when the settings load below never reaches onLoaded.
        childWebViewFactory = new ChildWebViewFactory(eventBus, systemAppManager, viewManager,
                contextProvider, activityProvider, false, false, false, false, false, "ask", false);

        // On error the default factory stays in place; onLoaded swaps in a factory built from the
        // loaded values.
        configurations.loadSettings(new ConfigManager.LoadCallback() {

            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onLoaded(Configuration2 settings) {
                // Crosswalk support needs both checks to pass. If either is false, every child
                // falls back to the Android implementation, even when the app engine asks for
                // crosswalk.
                boolean useCrosswalk = crosswalkHelper.isNeon() && crosswalkHelper.isCrosswalkRequired(settings);
                boolean includeWebViewLogs = GetBooleanOrDefault(settings, "System/LogFiles/IncludeWebConsoleLogs/text()", false);
                boolean forceSoftwareRendering = GetBooleanOrDefault(settings, "System/ForceSoftwareRendering/text()", false);
                boolean allowInsecureHttpAuth = GetBooleanOrDefault(settings, "System/AllowInsecureHttpAuth/text()", false);
                // Stays "ask" when the Security path is absent, because a throwing getString
                // leaves this default untouched.
                String mediaResourcesPermissions = "ask";
                try {
                    mediaResourcesPermissions = settings.getString("Security/MediaResources/Permissions/@choice");
                } catch (Exception e) {
                    // ignore if path or text node does not exist
                }
                // Private browsing and custom views stay false here because create(boolean,
                // String, boolean) overrides them per call; the engine is read from the app config
                // inside the factory constructor.
                childWebViewFactory = new ChildWebViewFactory(Web.this.eventBus, Web.this.systemAppManager, Web.this.viewManager, 
                        Web.this.contextProvider, Web.this.activityProvider, false, includeWebViewLogs, forceSoftwareRendering, allowInsecureHttpAuth, useCrosswalk, mediaResourcesPermissions, false);
            }
        });
    }

    /**
     * Reads a setting as a boolean. Only a case-insensitive "true" gives true and any other text
     * gives false; def is returned only when getString throws, for instance on a missing path.
     * Example: "TRUE" gives true, "yes" gives false, and a missing node gives def.
     */
    private boolean GetBooleanOrDefault(Configuration2 settings,
            String path, boolean def) {
        try {
            return settings.getString(path).equalsIgnoreCase("true");
        } catch (Exception e) {
            return def;
        }
    }


    /**
     * Builds the RPC form of the categories; element order follows whatever iteration order the
     * given set has.
     */
    private JSONArray convertContentFilterCategories(
            Set<String> contentFilterCategories) throws JSONException {
        JSONArray array = new JSONArray();
        for (String category : contentFilterCategories) {
            array.put(category);
        }
        return array;
    }

    /**
     * Serialises each rule with its own toJson and keeps list order, so an empty list yields an
     * empty array rather than null.
     */
    private JSONArray convertUrlFilter(List<UrlRule> urlFilter) throws JSONException {
        JSONArray array = new JSONArray();
        for (UrlRule filterRule : urlFilter) {
            array.put(filterRule.toJson());
        }
        return array;
    }

    /**
     * ViewFactory that builds child web views from a fixed set of options. Per-view choices go
     * through create(boolean, String, boolean), and createView picks the implementation class from
     * the field values current at that moment.
     */
    class ChildWebViewFactory extends ViewFactory {
        /**
         * Always overwritten in the constructor with the app config engine.
         */
        private String engine = "";
        private EventBusDispatcher eventBus;
        private final ContextHolder contextProvider;
        private final ActivityProvider activityProvider;
        private boolean privateBrowsing;
        private boolean includeWebViewLogs;
        private boolean forceSoftwareRendering;
        private boolean crosswalkSupport;
        private boolean allowInsecureHttpAuth;
        private AppLauncher systemAppManager;
        private String mediaResourcesPermissions;
        private boolean enableCustomView;

        
        public ChildWebViewFactory(final EventBusDispatcher eventBus,
                AppLauncher systemAppManager, final ViewManager viewManager, ContextHolder contextProvider,
                ActivityProvider activityProvider,
                boolean privateBrowsing, boolean includeWebViewLogs,
                boolean forceSoftwareRendering,
                boolean allowInsecureHttpAuth, boolean crosswalkSupport, String mediaResourcesPermissions, boolean enableCustomView) {
            super(viewManager);
            this.eventBus = eventBus;
            this.contextProvider = contextProvider;
            this.activityProvider = activityProvider;
            this.privateBrowsing = privateBrowsing;
            this.includeWebViewLogs = includeWebViewLogs;
            this.forceSoftwareRendering = forceSoftwareRendering;
            // Factory-wide default engine, restored after each per-call override in create.
            this.engine = Web.this.app.getAppConfig().getEngine();
            this.crosswalkSupport = crosswalkSupport;
            this.allowInsecureHttpAuth = allowInsecureHttpAuth;
            this.systemAppManager = systemAppManager;
            this.mediaResourcesPermissions = mediaResourcesPermissions;
            this.enableCustomView = enableCustomView;
        }

        /**
         * Sets engine, private browsing and custom view for one base create() call, then restores
         * the previous values so the factory defaults survive. createView reads these fields,
         * which is why they are swapped rather than passed as arguments. synchronized keeps two
         * concurrent callers from interleaving their swaps and building a view with the other's
         * options.
         */
        public synchronized int create(boolean privateBrowsing, String engine, boolean enableCustomView) {
            String previousEngine = this.engine;
            boolean previousPrivateBrowsing = this.privateBrowsing;
            boolean previousEnableCustomView = this.enableCustomView;
            this.engine = engine;
            this.privateBrowsing = privateBrowsing;
            this.enableCustomView = enableCustomView;
            // Base ViewFactory call that returns the new view's id.
            int viewId = create();
            this.engine = previousEngine;
            this.privateBrowsing = previousPrivateBrowsing;
            this.enableCustomView = previousEnableCustomView;
            return viewId;
        }

        @Override
        protected View createView(int id, ViewParent parent) {
            // The engine match ignores case, so "Crosswalk" and "CROSSWALK" both qualify, but only
            // when crosswalkSupport is true. Every other engine string, including the empty one
            // sent by create(String, int), builds the Android variant. The Crosswalk variant
            // receives the activity but no private browsing or custom view flag.
            if (engine.equalsIgnoreCase("crosswalk") && crosswalkSupport) {
                return new XWalkChildWebViewImpl(eventBus, systemAppManager, contextProvider.getContext(), activityProvider.getActivity(),
                        includeWebViewLogs, forceSoftwareRendering, allowInsecureHttpAuth, mediaResourcesPermissions);
            } else {
                return new AndroidChildWebViewImpl(eventBus, systemAppManager, contextProvider.getContext(), privateBrowsing, includeWebViewLogs,
                        forceSoftwareRendering, allowInsecureHttpAuth, mediaResourcesPermissions, enableCustomView);
            }
        }
    }

    /**
     * Android WebView based child. It shares the enclosing Web's app, auth cache, view manager,
     * views, UI thread and print service, so every child built by one Web reports to the same
     * creator.
     */
    class AndroidChildWebViewImpl extends AndroidWebViewImpl implements ChildWebViewInterface {

        public AndroidChildWebViewImpl(EventBusDispatcher eventBus, AppLauncher systemAppManager, Context context,
                boolean privateBrowsing, boolean includeWebViewLogs,
                boolean forceSoftwareRendering, boolean allowInsecureHttpAuth, String mediaResourcesPermissions, boolean enableCustomView) {
            super(eventBus, systemAppManager, context, Web.this.app, Web.this.authStore, Web.this.viewManager,
                    Web.this.views, Web.this.uiThread, Web.this.printManager, privateBrowsing,
                    includeWebViewLogs, forceSoftwareRendering, allowInsecureHttpAuth, mediaResourcesPermissions, enableCustomView);
        }

        /**
         * Runs the script in the object model attached to this view's own controller, not in the
         * creator's.
         */
        @Override
        public void executeScript(String script) {
            getController().getObjectModel().executeScript(script);
        }

        /**
         * Points back to the object model of the context that created the view;
         * executeScriptInCreatorContext relies on this.
         */
        @Override
        public ObjectModel getCreator() {
            return Web.this.creatorObjectModel;
        }

    }

    /**
     * Crosswalk based counterpart of AndroidChildWebViewImpl, with the same creator and script
     * behaviour. It takes an Activity and has no private browsing or custom view option.
     */
    class XWalkChildWebViewImpl extends XWalkWebViewImpl implements ChildWebViewInterface {

        public XWalkChildWebViewImpl(EventBusDispatcher eventBus, AppLauncher systemAppManager, Context context,
                Activity activity, boolean includeWebViewLogs,
                boolean forceSoftwareRendering, boolean allowInsecureHttpAuth, String mediaResourcesPermissions) {
            super(eventBus, systemAppManager, context, activity, Web.this.app, Web.this.authStore,
                    Web.this.viewManager, Web.this.views, Web.this.uiThread, Web.this.printManager,
                    includeWebViewLogs, forceSoftwareRendering, allowInsecureHttpAuth, mediaResourcesPermissions);
        }

        @Override
        public void executeScript(String script) {
            getController().getObjectModel().executeScript(script);
        }

        @Override
        public ObjectModel getCreator() {
            return Web.this.creatorObjectModel;
        }

    }

    /**
     * Like most methods below, resolves the id through the view manager and returns quietly when
     * no view has that id. A view that does not implement WebViewInterface fails the cast with
     * ClassCastException.
     */
    @MethodRunOnUIThread
    @RPCMethod("applyParams")
    public void applyParams(int webViewId, JSONObject params) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.applyParams(params);
    }

    @MethodRunOnUIThread
    @RPCMethod("back")
    public void back(int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.goBack();
    }

    /**
     * Calls functionName on _lanraRia.interface inside the target child view. Any argument marked
     * with a callback id is turned into a function that routes its call back to the creator
     * context.
     */
    @MethodRunOnUIThread
    @RPCMethod("callInterfaceFunction")
    public void callInterfaceFunction(int targetContextId, String functionName, Object arguments) {
        ChildWebViewInterface cwvi = (ChildWebViewInterface) viewManager.findView(targetContextId);
        if (cwvi == null) {
            return;
        }
        // The generated script contains a guard, the argument literal, a loop that rewrites
        // callbacks, and then the apply call. The whole body sits inside the if opened here and
        // closed by the final brace.
        StringBuilder builder = new StringBuilder();

        builder.append("if (typeof(_lanraRia) !== 'undefined') {\n");
        
        // arguments is written through its toString, so a JSONArray or JSONObject becomes the
        // matching script literal.
        builder.append("var argArray = " + arguments + ";\n");

        builder.append("for (var argName in argArray) {\n");
        // Each iteration runs in its own function so that the closure built below captures that
        // iteration's arg rather than a later one.
        builder.append("  (function () {\n");
        builder.append("    if (argArray.hasOwnProperty(argName)) {\n");
        builder.append("      var arg = argArray[argName];\n");
        // An argument object carrying __provisio_callback_id is replaced by a function. Example:
        // with creator context id 3 and callback id 7, a page call with ("a", 2) becomes
        // _lanraRia.invokeCallback(3, 7, "a", 2).
        builder.append("      if (arg.__provisio_callback_id !== undefined) {\n");
        builder.append("        argArray[argName] = function () { \n");
        builder.append("        \tvar args = Array.prototype.slice.call(arguments, 0);\n");
        // The creator's context id is baked in as a number literal when the script is built.
        builder.append("      \t  args = [" + creatorObjectModel.getContextID() + ", arg.__provisio_callback_id].concat(args);\n");
        builder.append("          _lanraRia.invokeCallback.apply(_lanraRia, args);\n");
        builder.append("        }\n");
        builder.append("      }\n");
        builder.append("    }\n");
        builder.append("  }());\n");
        builder.append("}\n");
        
        builder.append(functionName);
        builder.append(".apply(_lanraRia.interface,");
        // Exact class test, so only a plain JSONArray is spread as the argument list. Any other
        // value, such as a JSONObject, is written again inside brackets, and the function receives
        // it as its single argument.
        if (arguments.getClass() == JSONArray.class) {
            builder.append("argArray");
        } else {
            builder.append("[");
            builder.append(arguments);
            builder.append("]");
        }
        builder.append(");").append("}");
        
        // Script failures are only logged; the RPC caller gets no error.
        try {
            cwvi.executeScript(builder.toString());
        } catch (Exception e) {
        	Log.w("WebView", "Exception while calling interface function: " + e.getMessage());
        }
    }

    /**
     * Reports false for an unknown id, so a missing view looks like one with no back history.
     */
    @MethodRunOnUIThread
    @RPCMethod("canGoBack")
    public boolean canGoBack(int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return false;
        }
        return wvi.canGoBack();
    }

    @MethodRunOnUIThread
    @RPCMethod("canGoForward")
    public boolean canGoForward(int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return false;
        }
        return wvi.canGoForward();
    }

    /**
     * Unlike its neighbours, it carries no RPCMethod annotation; it still returns quietly for an
     * unknown id.
     */
    @MethodRunOnUIThread
    public void clearHistory(int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.clearHistory();

    }

    /**
     * Shortest create form: not private, closable, and an empty engine, so createView builds the
     * Android variant. The six-argument overload holds the failure handling.
     */
    @MethodRunOnUIThread
    @RPCMethod("create")
    public int create(String name, int ownerViewId) {
        return create(name, false, true, "", ownerViewId);
    }

    /**
     * Reports the helper's minimum Chrome version; systemChromeVersion reports the installed
     * WebView's version.
     */
    @MethodRunOnUIThread
    @RPCMethod("crosswalkChromeVersion")
    public int crosswalkChromeVersion() {
        return crosswalkHelper.getMinChromeVersion();
    }

    /**
     * The three flags are passed through unchanged to the controller, one for each kind of data.
     */
    @MethodRunOnUIThread
    @RPCMethod("deletePrivateData")
    public void deletePrivateData(int webViewId, boolean deleteTempFiles, boolean deleteHistory, boolean deleteOtherData) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().deletePrivateData(deleteTempFiles, deleteHistory, deleteOtherData);
    }

    /**
     * Locks the view through its controller, and enableInteraction releases it; both ignore an
     * unknown id.
     */
    @MethodRunOnUIThread
    @RPCMethod("disableInteraction")
    public void disableInteraction(int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi != null) {
            wvi.getController().lockdown();
        }
    }

    @MethodRunOnUIThread
    @RPCMethod("enableInteraction")
    public void enableInteraction(int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi != null) {
            wvi.getController().releaseLockdown();
        }
    }

    /**
     * Finds the id of the creator's own web view, looks that view up as a child view and runs the
     * script in its creator object model. Failures are logged as warnings that mention interface
     * registration, since registerInterface reaches the creator through this method.
     */
    @MethodRunOnUIThread
    @RPCMethod("executeScriptInCreatorContext")
    public void executeScriptInCreatorContext(String scriptToExecute) {
        int findId = viewManager.findId(creatorObjectModel.getWebView().getView());
        ChildWebViewInterface cwvi = (ChildWebViewInterface) viewManager.findView(findId);

        try {
            cwvi.getCreator().executeScript(scriptToExecute);
        } catch (Exception e) {
        	Log.w("WebView", "Exception while registering interface: " + e.getMessage());
        }

    }

    @MethodRunOnUIThread
    @RPCMethod("forward")
    public void forward(int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.goForward();
    }

    /**
     * Returns null rather than an empty array for an unknown id. Otherwise it returns the
     * controller's rules serialised by convertUrlFilter(List).
     */
    @MethodRunOnUIThread
    @RPCMethod("certificateWhitelist")
    public JSONArray getCertificateWhitelist(int webViewId) throws JSONException {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return null;
        }
        return convertUrlFilter(wvi.getController().getCertificateWhitelist());
    }

    @MethodRunOnUIThread
    @RPCMethod("contentFilterCategories")
    public JSONArray getContentFilterCategories(int webViewId) throws JSONException, IOException {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return null;
        }
        return convertContentFilterCategories(wvi.getController()
                .getContentFilterCategories());
    }

    @MethodRunOnUIThread
    @RPCMethod("contentFilterMechanisms")
    public String[] getContentFilterMechanisms(int webViewId) throws JSONException {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return null;
        }
        return wvi.getController().getContentFilterMechanisms();
    }

    /**
     * An unknown id reports "default" as its engine.
     */
    @MethodRunOnUIThread
    @RPCMethod("engine")
    public String getEngine(int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return "default";
        }
        return wvi.getEngine();
    }

    @MethodRunOnUIThread
    @RPCMethod("filterExternalResources")
    public boolean getFilterExternalResources(int webViewId) throws JSONException {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return false;
        }
        return wvi.getController().getFilterExternalResources();
    }

    /**
     * Returns 0 for an unknown id; otherwise it returns the controller's mode unchanged.
     */
    @MethodRunOnUIThread
    @RPCMethod("popupHandlingMode")
    public int getPopupHandlingMode(int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return 0;
        }
        return wvi.getController().getPopupHandlingMode();
    }

    /**
     * Answers the scriptFilter RPC name and follows the same null-for-unknown rule as the other
     * filter getters.
     */
    @MethodRunOnUIThread
    @RPCMethod("scriptFilter")
    public JSONArray getScriptFilte(int webViewId) throws JSONException {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return null;
        }
        return convertUrlFilter(wvi.getController().getScriptFilter());
    }

    @MethodRunOnUIThread
    @RPCMethod("url")
    public String getUrl(int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return "";
        }
        return wvi.getUrl();
    }

    @MethodRunOnUIThread
    @RPCMethod("urlFilter")
    public JSONArray getUrlFilter(int webViewId) throws JSONException {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return null;
        }
        return convertUrlFilter(wvi.getController().getUrlFilter());
    }

    @MethodRunOnUIThread
    @RPCMethod("useWideViewPort")
    public boolean getUseWideViewPort(int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return false;
        }
        return wvi.getUseWideViewPort();
    }

    @MethodRunOnUIThread
    @RPCMethod("userAgentString")
    public String getUserAgentString(int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return "";
        }
        return wvi.getUserAgentString();
    }

    /**
     * Returns 1, a factor of no zoom, for an unknown id.
     */
    @MethodRunOnUIThread
    @RPCMethod("zoom")
    public double getZoom(int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return 1;
        }
        return wvi.getDefaultZoom();
    }

    /**
     * Unlike the others, it has no MethodRunOnUIThread annotation. With no view the url comes back
     * unchanged; otherwise the controller's guess is returned.
     */
    @RPCMethod("guessUrl")
    public String guessUrl(int webViewId, String url) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return url;
        }
        return wvi.getController().guessUrl(url);
    }

    /**
     * An unknown id allows access (true); the log flag goes to the controller together with the
     * url.
     */
    @MethodRunOnUIThread
    @RPCMethod("isUrlAccessAllowed")
    public boolean isUrlAccessAllowed(int webViewId, String url, boolean log) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return true;
        }
        return wvi.getController().isUrlAccessAllowed(url, log);
    }

    @MethodRunOnUIThread
    @RPCMethod("navigate")
    public void navigate(int webViewId, String url, boolean logNavigation) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().navigate(url, logNavigation);
    }

    /**
     * -1 marks an unknown id; otherwise the controller's print result is returned as is.
     */
    @MethodRunOnUIThread
    @RPCMethod("print")
    public int print(int webViewId, String jobName) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return -1;
        }
        return wvi.getController().print(jobName);
    }

    /**
     * Every register and unregister method passes the caller's handle together with the creator's
     * context id; an unregister call sends the same pair as its register call.
     */
    @MethodRunOnUIThread
    public void registerConfirmListener(int handle, int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().registerConfirmListener(handle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void registerDownloadStartListener(int handle, int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().registerDownloadStartListener(handle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void registerErrorListener(int handle, int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().registerErrorListener(handle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void registerHideCustomViewListener(int handle, int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().registerHideCustomViewListener(handle, creatorObjectModel.getContextID());
    }

    /**
     * Announces an interface to the creator context by calling _lanraRia.onInterfaceRegistered
     * with the creator view id and the definition literal. Example: view id 5 and definition
     * {"a":1} give _lanraRia.onInterfaceRegistered.apply(_lanraRia,[5,{"a":1}]) inside the guard.
     */
    @MethodRunOnUIThread
    @RPCMethod("registerInterface")
    public void registerInterface(Object interfaceDefinition) {
        executeScriptInCreatorContext("if (typeof(_lanraRia) != 'undefined') {_lanraRia.onInterfaceRegistered.apply(_lanraRia,["
                + viewManager.findId(creatorObjectModel.getWebView().getView())
                + "," + interfaceDefinition + "]);}");
    }

    @MethodRunOnUIThread
    public void registerPageBlockedListener(int handle, int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().registerPageBlockedListener(handle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void registerPageFinishedListener(int handle, int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().registerPageFinishedListener(handle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void registerPageProgressListener(int handle, int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().registerPageProgressListener(handle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void registerPageSecurityChangedListener(int handle, int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().registerPageSecurityChangedListener(handle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void registerPageStartedListener(int handle, int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().registerPageStartedListener(handle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void registerShowCustomViewListener(int handle, int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().registerShowCustomViewListener(handle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    @RPCMethod("reload")
    public void reload(int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.reload();
    }

    /**
     * Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws
     * IllegalArgumentException for anything else; that exception is not caught here.
     */
    @MethodRunOnUIThread
    @RPCMethod("backgroundColor")
    public void setBackgroundColor(int webViewId, String color) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.setBackgroundColor(Color.parseColor(color));
    }

    /**
     * Shares the builtInZoomControls RPC name with the one-argument reader further down.
     */
    @MethodRunOnUIThread
    @RPCMethod("builtInZoomControls")
    public void setBuiltInZoomControls(int webViewId, boolean zoom) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.setBuiltInZoomControls(zoom);
    }

    /**
     * The JSON is converted before the controller is touched. A non-object element throws
     * JSONException and leaves the old whitelist in place.
     */
    @MethodRunOnUIThread
    @RPCMethod("certificateWhitelist")
    public void setCertificateWhitelist(int webViewId, JSONArray filterRulesJson) throws JSONException {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().setCertificateWhitelist(convertUrlFilter(filterRulesJson));
    }

    /**
     * Duplicates collapse in the HashSet; for example ["news","games","news"] gives a two-element
     * set.
     */
    private Set<String> convertContentFilterCategories(JSONArray contentFilterCategories)
            throws JSONException {
        Set<String> categories = new HashSet<String>(contentFilterCategories.length());
        for (int i = 0; i < contentFilterCategories.length(); i++) {
            categories.add(contentFilterCategories.getString(i));
        }
        return categories;
    }

    /**
     * Builds a synchronized list presized to the array length. Each element must be a JSON object,
     * which UrlRule parses; an empty array yields an empty list.
     */
    private List<UrlRule> convertUrlFilter(JSONArray filterRulesJson)
            throws JSONException {
        List<UrlRule> rules = Collections
                .synchronizedList(new ArrayList<UrlRule>(filterRulesJson
                        .length()));
        for (int i = 0; i < filterRulesJson.length(); i++) {
            JSONObject filterRuleJson = filterRulesJson.getJSONObject(i);
            rules.add(new UrlRule(filterRuleJson));
        }
        return rules;
    }

    /**
     * The conversion removes duplicate categories before the controller sees them.
     */
    @MethodRunOnUIThread
    @RPCMethod("contentFilterCategories")
    public void setContentFilterCategories(int webViewId, JSONArray categories)
            throws JSONException, IOException {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().setContentFilterCategories(convertContentFilterCategories(categories));
    }

    /**
     * Mechanisms are passed as given, with no conversion here.
     */
    @MethodRunOnUIThread
    @RPCMethod("contentFilterMechanisms")
    public void setContentFilterMechanisms(int webViewId, String[] mechanisms) throws JSONException {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().setContentFilterMechanisms(mechanisms);
    }

    @MethodRunOnUIThread
    @RPCMethod("filterExternalResources")
    public void setFilterExternalResources(int webViewId, boolean filterExternalResources)
            throws JSONException {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().setFilterExternalResources(filterExternalResources);
    }

    @MethodRunOnUIThread
    @RPCMethod("popupHandlingMode")
    public void setPopupHandlingMode(int webViewId, int mode) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().setPopupHandlingMode(mode);
    }

    @MethodRunOnUIThread
    @RPCMethod("scriptFilter")
    public void setScriptFilter(int webViewId, JSONArray filterRulesJson)
            throws JSONException {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().setScriptFilter(convertUrlFilter(filterRulesJson));
    }

    /**
     * Sets the url through the controller, which is a separate call from navigate with its logging
     * flag.
     */
    @MethodRunOnUIThread
    @RPCMethod("url")
    public void setUrl(int webViewId, String url) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().setUrl(url);
    }

    @MethodRunOnUIThread
    @RPCMethod("urlFilter")
    public void setUrlFilter(int webViewId, JSONArray filterRulesJson)
            throws JSONException {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().setUrlFilter(convertUrlFilter(filterRulesJson));
    }

    @MethodRunOnUIThread
    @RPCMethod("useWideViewPort")
    public void setUseWideViewPort(int webViewId, boolean use) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.setUseWideViewPort(use);
    }

    @MethodRunOnUIThread
    @RPCMethod("userAgentString")
    public void setUserAgentString(int webViewId, String userAgentString) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.setUserAgentString(userAgentString);
    }

    /**
     * The factor is passed unchanged; getZoom reads it back.
     */
    @MethodRunOnUIThread
    @RPCMethod("zoom")
    public void setZoom(int webViewId, double zoom) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.setDefaultZoom(zoom);
    }

    /**
     * Stops loading; an unknown id is ignored.
     */
    @MethodRunOnUIThread
    @RPCMethod("stop")
    public void stop(int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.stopLoading();
    }

    /**
     * Reports the system WebView version from the helper; it is the counterpart of
     * crosswalkChromeVersion.
     */
    @MethodRunOnUIThread
    @RPCMethod("systemChromeVersion")
    public int systemChromeVersion() {
        return crosswalkHelper.getWebViewVersion();
    }

    /**
     * Unregister methods mirror the register ones and pass the same handle and creator context id
     * to the controller.
     */
    @MethodRunOnUIThread
    public void unregisterConfirmListener(int handle, int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().unregisterConfirmListener(handle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void unregisterDownloadStartListener(int handle, int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().unregisterDownloadStartListener(handle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void unregisterErrorListener(int handle, int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().unregisterErrorListener(handle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void unregisterHideCustomViewListener(int handle, int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().unregisterHideCustomViewListener(handle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void unregisterPageBlockedListener(int handle, int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().unregisterPageBlockedListener(handle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void unregisterPageFinishedListener(int handle, int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().unregisterPageFinishedListener(handle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void unregisterPageProgressListener(int handle, int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().unregisterPageProgressListener(handle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void unregisterPageSecurityChangedListener(int handle, int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().unregisterPageSecurityChangedListener(handle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void unregisterPageStartedListener(int handle, int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().unregisterPageStartedListener(handle, creatorObjectModel.getContextID());
    }

    @MethodRunOnUIThread
    public void unregisterShowCustomViewListener(int handle, int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return;
        }
        wvi.getController().unregisterShowCustomViewListener(handle, creatorObjectModel.getContextID());
    }

    /**
     * Same as the six-argument form with custom view support turned off.
     */
    @MethodRunOnUIThread
    @RPCMethod("create")
    public int create(String name, boolean privateBrowsing,
            boolean isClosable, String engine, int ownerViewId) {
        return create(name, privateBrowsing, isClosable, engine, ownerViewId, false);
    }

    /**
     * Builds the view through the factory with the per-call engine, private browsing and custom
     * view options, then records its id in the creator's views. Any exception is logged with the
     * exception class name as the tag and reported as id 0.
     */
    @MethodRunOnUIThread
    @RPCMethod("create")
    public int create(String name, boolean privateBrowsing,
            boolean isClosable, String engine, int ownerViewId, boolean enableCustomView) {
        try {
            int viewId = childWebViewFactory.create(privateBrowsing, engine,
                    enableCustomView);
            // Reached only when creation succeeded, so a failed create leaves nothing in views.
            views.add(viewId);
            return viewId;
        } catch (Exception e) {
            Log.e(e.getClass().getName(), e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Despite its name, it reads the current built-in zoom controls flag and gives false for an
     * unknown id. It is the one-argument partner of the setter that shares its RPC name.
     */
    @MethodRunOnUIThread
    @RPCMethod("builtInZoomControls")
    public boolean setBuiltInZoomControls(int webViewId) {
        WebViewInterface wvi = (WebViewInterface) viewManager.findView(webViewId);
        if (wvi == null) {
            return false;
        }
        return wvi.getBuiltInZoomControls();
    }

    @MethodRunOnUIThread
    @RPCMethod("filterContent")
    public boolean getFilterContent(int webViewId) throws JSONException {
        return true;
    }

    @RPCMethod("interfaceDefinition")
    public JSONObject getInterfaceDefinition(int webViewId) {
        return null;
    }

    @MethodRunOnUIThread
    @RPCMethod("userAgent")
    public int getUserAgent(int webViewId) {
        return 0;
    }

    @MethodRunOnUIThread
    @RPCMethod("filterContent")
    public void setFilterContent(int webViewId, boolean filterExternalResources) throws JSONException {
    }

    @MethodRunOnUIThread
    @RPCMethod("userAgent")
    public void setUserAgent(int webViewId, int userAgent) {
    }
}
