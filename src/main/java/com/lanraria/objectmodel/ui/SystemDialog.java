/*
 * Shows alert-style dialogs as overlay views added straight to the WindowManager. show builds a
 * FrameLayout and a DialogInterface whose dismiss removes that view and its handle from views. It
 * then has an AlertController fill the layout with a title, a message and buttons, and each button
 * click sends its key to the given callback. close uses the returned handle, and dispose dismisses
 * every open dialog. All access to views holds the lock on that map.
 */
package com.lanraria.objectmodel.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;

import com.google.inject.Inject;
import com.lanraria.core.ContextHolder;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;
import com.lanraria.ui.AlertController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

@RPCInterface("ui.systemDialog")
public class SystemDialog implements Disposable {
	
	/**
	 * The overlay window type depends on the API level: TYPE_APPLICATION_OVERLAY from Android O
	 * on, TYPE_SYSTEM_ERROR before; both need the overlay permission to be added.
	 */
	public static int DIALOG_TYPE = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) ?
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

	ContextHolder contextProvider;
	WindowManager windowManager;
	/**
	 * Open dialogs by handle; every access to this map synchronizes on it.
	 */
	HashMap<Integer, DialogInterface> views;
	ObjectModel objectModel;
	int nextId = 0;
	
	@Inject
	public SystemDialog(ContextHolder contextProvider, ObjectModel objectModel, WindowManager windowManager) {
		this.contextProvider = contextProvider;
		this.windowManager = windowManager;
		this.objectModel = objectModel;
		views = new HashMap<Integer,DialogInterface>();
	}

	@MethodRunOnUIThread
	@RPCMethod("close")
	public void close(final int handle) {
		synchronized(views) {
			// An unknown or already closed handle is ignored; dismiss also removes the entry
			// itself, so the remove below then finds nothing.
			if (views.containsKey(handle)) {
				views.get(handle).dismiss();
				views.remove(handle);
			}
		}
	}
	
	@Override
	public void dispose() {
		synchronized(views) {
			// dismiss removes the dialog from views, so iterate over a copy
			for (DialogInterface view : new ArrayList<DialogInterface>(views.values())) {
				view.dismiss();
			}
			
			views.clear();
		}
	}

	@MethodRunOnUIThread
	@RPCMethod("show")
	public int show(JSONObject options, final int callback) {
		synchronized (views) {
			try {
				
				final int dialogId = nextId;
				nextId++;
				
				final Context context = this.contextProvider.getContext();
				final FrameLayout layout = new FrameLayout(context);
				
				final DialogInterface dialog = new DialogInterface() {
					@Override
					public void dismiss() {
						// Takes the views lock again; Java monitors are reentrant, so this also
						// works when called from close or dispose, which already hold the lock.
						synchronized (SystemDialog.this.views) {
							windowManager.removeView(layout);
							SystemDialog.this.views.remove(dialogId);
						}
					}
					
					@Override
					public void cancel() {
						this.dismiss();
					}
				};
				
				AlertController controller = new AlertController(context, dialog, layout);
				
				if (options.has("message")) {	      
					controller.setMessage(options.getString("message"));
				}
				
				if (options.has("title")) {
					controller.setTitle(options.getString("title"));
				}
				
				if (options.has("buttons")) {
					JSONObject buttons = options.getJSONObject("buttons");
					Iterator<String> i = buttons.keys();
					while (i.hasNext()) {
						int buttonType;
						final String key = i.next();
						
						// Only these three keys become buttons; the value is the label, and a
						// click sends the key, for example "deny", to the callback.
						if (key.equals("confirm")) {
							buttonType = DialogInterface.BUTTON_POSITIVE;
						} else if (key.equals("deny")) {
							buttonType = DialogInterface.BUTTON_NEGATIVE;
						} else if (key.equals("cancel")) {
							buttonType = DialogInterface.BUTTON_NEUTRAL;
						} else {
							// do not add this button.
							continue;
						}
						
						controller.setButton(buttonType, buttons.getString(key), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								SystemDialog.this.objectModel.sendCallback(callback, null, key);
							}
						}, null);
					}					
				}
				
				controller.installContent();
				views.put(dialogId, dialog);
				
				// The view is sized to its content and not focusable, so key input stays with the
				// window beneath while outside touches are still reported.
				windowManager.addView(layout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
						DIALOG_TYPE,
						 LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT));
				
				return dialogId;
				
			} catch (JSONException e) {
				// Any malformed option, such as buttons not being an object, becomes an
				// IllegalArgumentException; nextId has already advanced, so that handle is
				// skipped.
				throw new IllegalArgumentException("options");
			}
		}
	}
}
