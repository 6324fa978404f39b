/*
 * Declares a web view that also reports its creator ObjectModel and runs scripts.
 */
package com.lanraria.ui.view.web;

import com.lanraria.objectmodel.core.ObjectModel;

public interface ChildWebViewInterface extends WebViewInterface {

    ObjectModel getCreator();
    void executeScript(String script);
}
