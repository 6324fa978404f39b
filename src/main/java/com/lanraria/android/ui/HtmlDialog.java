/*
 * Dialog backed by a WebView that a page drives through the DialogInterface methods. It keeps a
 * result string and carries a random UUID as its id. It can send text either into its own page or
 * out on the event bus. close tears down the WebView before dismissing.
 */
package com.lanraria.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;

import com.lanraria.android.events.EventBus;
import com.lanraria.android.events.MessageEvent;
import com.lanraria.android.objectmodel.DialogInterface;
import com.lanraria.android.util.LogTags;
import com.lanraria.android.util.Log;

import java.util.UUID;

import org.json.JSONException;

public class HtmlDialog extends Dialog implements DialogInterface {
    String result;
    /**
     * Random for each instance, so each dialog reports its own id in events.
     */
    UUID uniqueId;
    WebView webView;

    protected HtmlDialog(Context ctx, int theme, WebView webView) {
        super(ctx, theme);
        this.uniqueId = UUID.randomUUID();
        this.webView = webView;
    }

    public void updateWidth(int width) {
    }

    public void updateHeight(int height) {
    }

    /**
     * The WebView is destroyed and the field set to null first, so send must not be called after
     * close.
     */
    public void close() {
        this.webView.destroy();
        this.webView = null;
        dismiss();
    }

    public String getResult() {
        return this.result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Delivers the message to the page as an event named for the LanraRiaDialog interface. If
     * encoding fails, it is logged and the message is dropped.
     */
    public void send(String message) {
        MessageEvent msg = new MessageEvent(this);
        msg.setMessage(message);
        try {
            this.webView.loadUrl(msg.getEventUrl("LanraRiaDialog"));
        } catch (JSONException e) {
            Log.e(LogTags.TAG, 0, e.getMessage(), e);
        }
    }

    /**
     * Unlike send, this does not touch the page; it posts a DialogMessage event with this dialog's
     * id for other listeners.
     */
    public void sendMessage(String message) {
        EventBus.post(new HtmlDialog$HtmlDialogMessageEvent(this, message));
    }

    public String getId() {
        return this.uniqueId.toString();
    }
}
