/*
 * Builds the app screen from the app layout, hands its viewmanager_root container to the
 * ViewManager, and starts with the loading overlay and spinner showing. When the app's info has a
 * startup URI, it also creates a full-screen web view through the factory and loads that URI.
 * Callers then use setStatusText while loading and hideLoading to reveal the content.
 */
package com.lanraria.apps;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.inject.Inject;
import com.lanraria.android.full.R;
import com.lanraria.core.ActivityProvider;
import com.lanraria.core.ActivityViewProvider;
import com.lanraria.ui.view.ViewData;
import com.lanraria.ui.view.ViewManager;
import com.lanraria.ui.view.web.WebViewFactory;
import com.lanraria.ui.view.web.WebViewInterface;

public class AppLoadingView {
    private View view;
    private WebViewInterface webView;
    Animation spinnerAnimation;
    ViewManager viewManager;

    @Inject
    public AppLoadingView(WebViewFactory webViewProvider, AppInstance instance, ViewManager viewManager, ActivityViewProvider activityViewProvider, ActivityProvider activityProvider) {
        app = instance;

        // Inflated with no parent, so whoever calls getView must attach the returned view.
        view = activityViewProvider.getInflater().inflate(R.layout.app, null);

        this.viewManager = viewManager;
        viewManager.setRoot((ViewGroup) view.findViewById(R.id.viewmanager_root));
        spinnerAnimation = AnimationUtils.loadAnimation(view.getContext(), R.anim.spinner);

        // Called before the web view is created, so the overlay is already up while the startup
        // page loads.
        showLoading();

        if( instance.getInfo().getStartupUri() != null) {
            // The factory returns an id, not a view, so both the ViewData and the view are looked
            // up by that id.
            int viewId = webViewProvider.create();
            ViewData viewData = viewManager.findViewData(viewId);

            viewData.Top = 0;
            viewData.Left = 0;
            viewData.Width = ViewGroup.LayoutParams.MATCH_PARENT;
            viewData.Height = ViewGroup.LayoutParams.MATCH_PARENT;

            webView = (WebViewInterface) viewManager.findView(viewId);

            webView.loadUrl(instance.getInfo().getStartupUri().toString());

            // Applies the zero offsets and MATCH_PARENT sizes set above. Editing viewData alone
            // does not move the view.
            viewManager.updatePositionAndSize(viewData);
        }
    }

    public View getView() {
        return view;
    }

    AppInstance app;

    /**
     * Hides the loading view
     */
    public void hideLoading() {
        // Stops the spinner's animation so it does not keep running while the overlay is gone.
        view.findViewById(R.id.spinner).clearAnimation();
        view.findViewById(R.id.loading_overlay).setVisibility(View.GONE);
    }

    public void setStatusText(String text) {
        TextView statusView = ((TextView) view.findViewById(R.id.text));
        statusView.setText(text);
    }

    /**
     * Shows the loading view
     */
    public void showLoading() {
        view.findViewById(R.id.loading_overlay).setVisibility(View.VISIBLE);

        View spinner = view.findViewById(R.id.spinner);
        // A hardware layer lets the repeating spinner animation redraw from a cached layer.
        spinner.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        spinner.startAnimation(spinnerAnimation);
    }
}
