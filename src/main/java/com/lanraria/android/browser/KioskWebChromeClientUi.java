/*
 * Chrome client for the main browser WebView that turns page requests into native UI: geolocation
 * prompts, JavaScript alert, confirm and beforeunload dialogs, and fullscreen custom views placed
 * in a holder and container pair supplied by KioskBrowser. Each dialog answers through a listener
 * object that receives this client plus the JsResult or geolocation callback. Progress updates are
 * forwarded to the browser, which posts them as events.
 */
package com.lanraria.android.browser;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.lanraria.android.ResourceIds;

public class KioskWebChromeClientUi extends WebChromeClientBase
{
    /**
     * Only the current geolocation prompt is kept here; the JavaScript dialogs are not stored.
     */
    AlertDialog dialog;
    Context context;
    KioskBrowser browser = null;
    ViewGroup customViewContainer = null;
    ViewGroup customViewHolder = null;
    WebChromeClient.CustomViewCallback customViewCallback = null;

    /**
     * With this constructor, browser and the custom view containers stay null, so progress is not
     * forwarded and custom views are ignored.
     */
    public KioskWebChromeClientUi(Context context)
    {
        this.context = context;
    }

    public KioskWebChromeClientUi(Context context, KioskBrowser browser, ViewGroup customViewHolder, ViewGroup customViewContainer)
    {
        this.context = context;
        this.browser = browser;
        this.customViewHolder = customViewHolder;
        this.customViewContainer = customViewContainer;
    }

    @Override
    public void onGeolocationPermissionsHidePrompt()
    {
        if (dialog != null)
        {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
            final GeolocationPermissions.Callback callback)
    {      
        // Origins that pass isProvisioUrl are granted at once without being remembered, while
        // every other origin gets a prompt.
        if (isProvisioUrl(origin))
        {
            callback.invoke(origin, true, false);
        }
        else
        {
            // A new prompt replaces any open one, so at most one geolocation dialog exists at a
            // time.
            if (dialog != null)
            {
                dialog.dismiss();
                dialog = null;
            }
    
            final CheckBox chkBxRemember = new CheckBox(context);
            chkBxRemember.setText(ResourceIds.geolocations_remember);
            chkBxRemember.setPadding(37, 0, 0, 0);
            chkBxRemember.setBackgroundDrawable(null);
            dialog = new AlertDialog.Builder(context)
                    .setTitle(ResourceIds.geolocations_title)
                    .setMessage(String.format(context.getString(ResourceIds.geolocations_message), origin))
                    .setCancelable(true)
                    .setView(chkBxRemember)
                    .setPositiveButton(ResourceIds.geolocations_allow, new GeolocationAllowListener(this, callback, origin, chkBxRemember))
                    .setNegativeButton(ResourceIds.geolocations_deny, new GeolocationDenyListener(this, callback, origin, chkBxRemember))
                    .create();
            dialog.show();
        }
    }

    @Override
    public void onHideCustomView()
    {
        // All three must be set, so calling this when nothing is shown does nothing. Clearing the
        // callback is what makes isCustomViewShown report hidden.
        if (customViewContainer != null && customViewHolder != null && customViewCallback != null)
        {
            customViewHolder.setVisibility(View.GONE);
            customViewContainer.removeAllViews();
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
    }
    
    @Override
    public boolean onJsAlert(WebView view, String url, String message,
            final JsResult result)
    {
        new AlertDialog.Builder(context)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new AlertOkListener(this, result))
                .setOnCancelListener(new AlertCancelListener(this, result))
                .setCancelable(true)
                .create()
                .show();

        // Returning true tells the WebView that this client handles the dialog, so the listeners
        // must confirm or cancel result for the page's script to continue.
        return true;
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message,
            final JsResult result)
    {
        // A null or empty message confirms the unload at once, so a page is never held without
        // text to show the user.
        if (message != null && !message.isEmpty()) {
            new AlertDialog.Builder(context)
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new BeforeUnloadOkListener(this, result))
                    .setNegativeButton(android.R.string.cancel,
                            new BeforeUnloadCancelListener(this, result))
                    .setOnCancelListener(new BeforeUnloadDismissListener(this, result))
                    .setCancelable(true)
                    .create()
                    .show();
        }
        else
        {
            // No dialog is shown, so the result is answered here directly.
            result.confirm();
        }

        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message,
            final JsResult result)
    {
        new AlertDialog.Builder(context)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new ConfirmOkListener(this, result))
                .setNegativeButton(android.R.string.cancel,
                        new ConfirmCancelListener(this, result))
                .setOnCancelListener(new ConfirmDismissListener(this, result))
                .setCancelable(true)
                .create()
                .show();

        // As with alert, the OK, cancel and dismiss listeners each answer result once the user
        // responds.
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int progress)
    {
        // Without a browser, progress reaches only the base class.
        if (browser != null)
            browser.onProgressChanged(progress);

        super.onProgressChanged(view, progress);
    }
    
	@Override
	public void onShowCustomView(View view,
			WebChromeClient.CustomViewCallback callback) 
	{    		
		// onHideCustomView first tears down any earlier custom view and notifies its callback, so
		// the new view replaces it. Without both containers the request is ignored and the
		// callback is never stored.
		if (customViewContainer != null && customViewHolder != null)
		{
	        // Show custom view
	        onHideCustomView();
	        
	        customViewContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	        customViewHolder.setVisibility(View.VISIBLE);
	        customViewCallback = callback;
		}
	}
	
	/**
	 * True only between a successful onShowCustomView and the next onHideCustomView.
	 */
	public boolean isCustomViewShown() {
		return (customViewContainer != null && customViewHolder != null && customViewCallback != null);
	}
	
	@Override
	public Bitmap getDefaultVideoPoster() 
	{
		return super.getDefaultVideoPoster();
	}
	
	@Override
	public View getVideoLoadingProgressView() 
	{
		// A new blank FrameLayout is returned each time as the loading view for video.
		return new FrameLayout(context);
	}
}
