/*
 * Fluent builder that gathers size, position, modality, title and URL; create() then assembles an
 * HtmlDialog around a JavaScript-enabled WebView. create() inflates the layout and scales the page
 * and sizes to screen density. It then wires the object model and the LanraRiaDialog JavaScript
 * interface and positions the window, and only then loads the URL. Setters only store values, so
 * they can be called in any order before create().
 */
package com.lanraria.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.lanraria.android.IdRes;
import com.lanraria.android.LayoutRes;
import com.lanraria.android.StyleRes;
import com.lanraria.android.browser.KioskWebChromeClientUi;
import com.lanraria.android.objectmodel.core.ObjectModel;

public class HtmlDialog$Builder {
    Context context;
    int gravity;
    Integer height;
    int offsetX;
    int offsetY;
    ObjectModel objectModel;
    boolean modal;
    String title;
    String url;
    Integer width;

    public HtmlDialog$Builder(Context context, ObjectModel objectModel) {
        // Gravity 17 is Gravity.CENTER and -2 is WRAP_CONTENT. By default the dialog is therefore
        // centred, sized to its content, non-modal, and shows the bundled default page.
        this.gravity = 17;
        this.modal = false;
        this.offsetX = 0;
        this.offsetY = 0;
        this.url = "file:///android_asset/dialogs/default.html";
        this.width = Integer.valueOf(-2);
        this.height = Integer.valueOf(-2);
        this.context = context;
        this.objectModel = objectModel;
    }

    public com.lanraria.android.ui.HtmlDialog$Builder setOffsetX(int offset) {
        this.offsetX = offset;
        return this;
    }

    public com.lanraria.android.ui.HtmlDialog$Builder setOffsetY(int offset) {
        this.offsetY = offset;
        return this;
    }

    public com.lanraria.android.ui.HtmlDialog$Builder setUrl(String url) {
        this.url = url;
        return this;
    }

    public com.lanraria.android.ui.HtmlDialog$Builder setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public com.lanraria.android.ui.HtmlDialog$Builder setModal(boolean modal) {
        this.modal = modal;
        return this;
    }

    public com.lanraria.android.ui.HtmlDialog$Builder setTitle(String title) {
        this.title = title;
        return this;
    }

    public com.lanraria.android.ui.HtmlDialog$Builder setWidth(int width) {
        this.width = Integer.valueOf(width);
        return this;
    }

    public com.lanraria.android.ui.HtmlDialog$Builder setHeight(int height) {
        this.height = Integer.valueOf(height);
        return this;
    }

    public HtmlDialog create() {
        // The inflated view has no parent until setContentView below attaches it to the dialog.
        View mainView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(LayoutRes.html_dialog, null);
        float scaleFactor = this.context.getResources().getDisplayMetrics().density;
        WebView webView = (WebView) mainView.findViewById(IdRes.webview);
        // The initial scale is a percentage that follows density, so density 2.0 gives 200.
        webView.setInitialScale(Math.round(scaleFactor * 100.0f));
        webView.setScrollBarStyle(0);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new KioskWebChromeClientUi(this.context));
        // Modal selects the modal theme and also stops touches outside the dialog from cancelling
        // it.
        HtmlDialog dialog = new HtmlDialog(this.context, this.modal ? StyleRes.HtmlDialogModal : StyleRes.HtmlDialog, webView);
        dialog.setCanceledOnTouchOutside(!this.modal);
        // Positive sizes are in dp; negative values are layout constants
        int pxw = this.width.intValue();
        // A width of 300 at density 1.5 becomes 450 px. A value of -2 passes through unchanged,
        // and 0 stays 0.
        if (pxw > 0) {
            pxw = Math.round(((float) this.width.intValue()) * scaleFactor);
        }
        int pxh = this.height.intValue();
        if (pxh > 0) {
            pxh = Math.round(((float) this.height.intValue()) * scaleFactor);
        }
        webView.setLayoutParams(new LinearLayout.LayoutParams(pxw, pxh));
        if (this.title != null) {
            dialog.setTitle(this.title);
        }
        // objectModel must be non-null here, since it is used without a check. It is attached
        // before the URL is loaded.
        this.objectModel.attach(webView, false);
        // Page scripts reach this dialog object under the name LanraRiaDialog.
        webView.addJavascriptInterface(dialog, "LanraRiaDialog");
        Window window = dialog.getWindow();
        dialog.setOnDismissListener(new DialogDismissListener(this, webView, dialog));
        window.setGravity(this.gravity);
        // Offsets are written into the window's attribute object and apply relative to the gravity
        // set just above.
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = this.offsetX;
        params.y = this.offsetY;
        dialog.setContentView(mainView);
        // A null URL leaves the WebView blank.
        if (this.url != null) {
            webView.loadUrl(this.url);
        }
        return dialog;
    }
}
