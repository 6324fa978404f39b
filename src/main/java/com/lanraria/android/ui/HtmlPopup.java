/*
 * Popup window whose content is a WebView page, offering the same DialogInterface methods as the
 * dialog: a result string, a random UUID id, send into the page, and sendMessage onto the event
 * bus. Every show and update variant that takes an anchor, gravity or offsets records them in
 * fields. The no-argument show() and update() then reuse the last placement. close destroys the
 * page, dismisses the popup, then posts a PopupResult event with the current result.
 */
package com.lanraria.android.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.lanraria.android.events.EventBus;
import com.lanraria.android.events.MessageEvent;
import com.lanraria.android.objectmodel.DialogInterface;
import com.lanraria.android.util.LogTags;
import com.lanraria.android.util.Log;

import java.util.Timer;
import java.util.UUID;

import org.json.JSONException;

public class HtmlPopup extends PopupWindow implements DialogInterface {
    /**
     * Last placement used. show() needs the anchor already set, by the builder's setParent or by
     * an earlier show or update.
     */
    View anchor;
    int gravity;
    int offsetX;
    int offsetY;

    UUID uuid;
    WebView webView;
    String result;

    public HtmlPopup(Context ctx, WebView webView) {
        super(ctx);
        // Starts as NO_GRAVITY; the builder replaces it with its own gravity, which defaults to
        // center.
        this.gravity = Gravity.NO_GRAVITY;
        this.offsetY = 0;
        this.offsetX = 0;
        this.webView = webView;
        this.uuid = UUID.randomUUID();
        setContentView(webView);
    }

    /**
     * The WebView is destroyed and set to null first, so send must not run after close. The result
     * event is posted after dismiss, carrying whatever setResult last stored, which may be null.
     */
    public void close() {
        this.webView.destroy();
        this.webView = null;
        dismiss();
        EventBus.post(new HtmlPopup$HtmlPopupResultEvent(this, this.result));
    }

    public int getGravity() {
        return this.gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public View getParent() {
        return this.anchor;
    }

    public void setParent(View parent) {
        this.anchor = parent;
    }

    public WebView getWebView() {
        return this.webView;
    }

    public int getxOffset() {
        return this.offsetX;
    }

    public void setOffsetX(int pixels) {
        this.offsetX = pixels;
    }

    public int getyOffset() {
        return this.offsetY;
    }

    public void setOffsetY(int pixels) {
        this.offsetY = pixels;
    }

    public String getResult() {
        return this.result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Sends the text to the page as an event named for the LanraRiaDialog interface. If encoding
     * fails, it is logged and dropped.
     */
    public void send(String url) {
        MessageEvent event = new MessageEvent(this);
        event.setMessage(url);
        try {
            this.webView.loadUrl(event.getEventUrl("LanraRiaDialog"));
        } catch (JSONException e) {
            Log.e(LogTags.TAG, 0, e.getMessage(), e);
        }
    }

    /**
     * Posts a PopupMessage event with this popup's id; the page itself is not touched.
     */
    public void sendMessage(String message) {
        EventBus.post(new HtmlPopup$HtmlPopupMessageEvent(this, message));
    }

    public String getId() {
        return this.uuid.toString();
    }

    public void show() {
        showAtLocation(this.anchor, this.gravity, this.offsetX, this.offsetY);
    }

    /**
     * Dismissal is scheduled on a new Timer after timeout milliseconds. PopupDismissTask runs on
     * that Timer's background thread, and each call creates another Timer.
     */
    public void show(long timeout) {
        show();
        Timer timer = new Timer();
        PopupDismissTask task = new PopupDismissTask(this);
        timer.schedule(task, timeout);
    }

    /**
     * Stores the gravity, so later show() calls keep it.
     */
    public void show(int gravity) {
        this.gravity = gravity;
        show();
    }

    /**
     * Records only the anchor; the stored offsets stay as they were.
     */
    public void showAsDropDown(View anchor) {
        this.anchor = anchor;
        super.showAsDropDown(anchor);
    }

    public void showAsDropDown(View anchor, int xoff, int yoff) {
        this.anchor = anchor;
        this.offsetX = xoff;
        this.offsetY = yoff;
        super.showAsDropDown(anchor, xoff, yoff);
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        this.anchor = parent;
        this.gravity = gravity;
        this.offsetX = x;
        this.offsetY = y;
        super.showAtLocation(this.anchor, gravity, x, y);
    }

    /**
     * Runs the plain update, then re-applies the stored anchor and offsets with the popup's
     * current width and height.
     */
    public void update() {
        super.update();
        super.update(this.anchor, this.offsetX, this.offsetY, getWidth(), getHeight());
    }

    /**
     * Stores x and y as the new offsets before updating, so a later show() or update() reuses
     * them.
     */
    public void update(int x, int y, int width, int height) {
        this.offsetX = x;
        this.offsetY = y;
        super.update(this.offsetX, this.offsetY, width, height);
    }

    public void update(int x, int y, int width, int height, boolean force) {
        this.offsetX = x;
        this.offsetY = y;
        super.update(this.offsetX, this.offsetY, width, height, force);
    }

    /**
     * Changes only the stored anchor; the offsets stay unchanged.
     */
    public void update(View anchor, int width, int height) {
        this.anchor = anchor;
        super.update(this.anchor, width, height);
    }

    public void update(View anchor, int x, int y, int width, int height) {
        this.anchor = anchor;
        this.offsetX = x;
        this.offsetY = y;
        super.update(this.anchor, this.offsetX, this.offsetY, width, height);
    }
}
