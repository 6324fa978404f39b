/*
 * Creates object models for web views, holding the UI thread, view manager, parent injector and ID
 * source that each ObjectModel's constructor needs. Every create call builds a new model with its
 * own child injector, a fresh context ID and a full set of registered modules.
 */
package com.lanraria.objectmodel.core;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.lanraria.objectmodel.UniqueId;
import com.lanraria.ui.UIThread;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.ui.view.web.WebViewInterface;

public class ObjectModelFactory {

    private final UIThread uiThread;
    private final ViewManager viewManager;
    private final Injector injector;
    private final UniqueId uniqueId;

    @Inject
    public ObjectModelFactory(UIThread uiThread, ViewManager viewManager, Injector injector, UniqueId uniqueId) {
        this.uiThread = uiThread;
        this.viewManager = viewManager;
        this.injector = injector;
        this.uniqueId = uniqueId;
    }

    public ObjectModel create(WebViewInterface webView) {
        return new ObjectModel(uiThread, viewManager, injector, uniqueId, webView);
    }
}
