/*
 * Fluent builder for an HtmlPopup. Setters only store values; create() builds a JavaScript-enabled
 * WebView, starts loading the URL, then applies size, gravity, offsets, focus and anchor to the
 * popup. Unlike the dialog builder, sizes and page scale are used as given, with no density
 * conversion.
 */
package com.lanraria.android.ui;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.lanraria.android.browser.KioskWebChromeClientUi;
import com.lanraria.android.objectmodel.core.ObjectModel;

public class HtmlPopup$Builder {
    View anchor;
    Context context;
    boolean focusable;
    int gravity;
    int height;
    int offsetX;
    int offsetY;
    ObjectModel objectModel;
    String url;
    int width;

    public HtmlPopup$Builder(Context context, ObjectModel objectModel, View anchor) {
        // Defaults are the bundled default page, -2 (WRAP_CONTENT) for both sizes, not focusable,
        // and gravity 17 (Gravity.CENTER).
        this.url = "file:///android_asset/dialogs/default.html";
        this.width = -2;
        this.height = -2;
        this.focusable = false;
        this.gravity = 17;
        this.offsetX = 0;
        this.offsetY = 0;
        this.context = context;
        this.objectModel = objectModel;
        this.anchor = anchor;
    }

    public com.lanraria.android.ui.HtmlPopup$Builder setUrl(String url) {
        this.url = url;
        return this;
    }

    public com.lanraria.android.ui.HtmlPopup$Builder setWidth(int width) {
        this.width = width;
        return this;
    }

    public com.lanraria.android.ui.HtmlPopup$Builder setHeight(int height) {
        this.height = height;
        return this;
    }

    public com.lanraria.android.ui.HtmlPopup$Builder setFocusable(boolean focusable) {
        this.focusable = focusable;
        return this;
    }

    public com.lanraria.android.ui.HtmlPopup$Builder setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public com.lanraria.android.ui.HtmlPopup$Builder setOffsetX(int offset) {
        this.offsetX = offset;
        return this;
    }

    public com.lanraria.android.ui.HtmlPopup$Builder setOffsetY(int offset) {
        this.offsetY = offset;
        return this;
    }

    public HtmlPopup create() {
        // The fourth argument is the WebView private-browsing flag, set to true here.
        WebView webView = new WebView(this.context, null, 0, true);
        // Fixed 100 percent scale, not tied to screen density.
        webView.setInitialScale(100);
        webView.setScrollBarStyle(0);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new KioskWebChromeClientUi(this.context));
        HtmlPopup popup = new HtmlPopup(this.context, webView);
        if (this.url != null) {
            webView.loadUrl(this.url);
        }
        popup.setBackgroundDrawable(null);
        popup.setFocusable(this.focusable);
        popup.setGravity(this.gravity);
        // 1 is PopupWindow.INPUT_METHOD_NEEDED.
        popup.setInputMethodMode(1);
        popup.setParent(this.anchor);
        // Negative sizes are layout modes, non-negative ones explicit sizes
        popup.setWindowLayoutMode(this.width < 0 ? this.width : 0, this.height < 0 ? this.height : 0);
        if (this.width >= 0) {
            popup.setWidth(this.width);
        }
        if (this.height >= 0) {
            popup.setHeight(this.height);
        }
        popup.setOffsetX(this.offsetX);
        popup.setOffsetY(this.offsetY);
        // Without an object model, the page gets no LanraRiaDialog interface and no dismiss
        // listener is set.
        if (this.objectModel != null) {
            this.objectModel.attach(webView, false);
            webView.addJavascriptInterface(popup, "LanraRiaDialog");
            popup.setOnDismissListener(new PopupDismissListener(this, webView));
        }
        return popup;
    }
}
