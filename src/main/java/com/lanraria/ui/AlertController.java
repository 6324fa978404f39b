package com.lanraria.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds an alert's content (title, message, up to three buttons) into a given view group, for
 * dialogs that are not android.app.Dialog windows. A button click calls its listener, sends its
 * message, and dismisses the dialog.
 */
public class AlertController {
	private final Context context;
	private final DialogInterface dialog;
	private final ViewGroup parent;
	private CharSequence title;
	private CharSequence message;
	private final Button[] buttons = new Button[3];

	public AlertController(Context context, DialogInterface dialog, ViewGroup parent) {
		this.context = context;
		this.dialog = dialog;
		this.parent = parent;
	}

	public void setTitle(CharSequence title) {
		this.title = title;
	}

	public void setMessage(CharSequence message) {
		this.message = message;
	}

	/**
	 * whichButton is DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL; a second
	 * call for the same one replaces it.
	 */
	public void setButton(final int whichButton, CharSequence text, final DialogInterface.OnClickListener listener, final Message msg) {
		Button button = new Button(context);
		button.setText(text);
		button.setOnClickListener(v -> {
			if (listener != null)
				listener.onClick(dialog, whichButton);
			if (msg != null)
				msg.sendToTarget();
			dialog.dismiss();
		});
		buttons[-1 - whichButton] = button;
	}

	/**
	 * Lays out title, message and the buttons (positive, neutral, negative) in the view group.
	 */
	public void installContent() {
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		if (title != null) {
			TextView titleView = new TextView(context);
			titleView.setText(title);
			content.addView(titleView);
		}
		if (message != null) {
			TextView messageView = new TextView(context);
			messageView.setText(message);
			content.addView(messageView);
		}
		LinearLayout buttonBar = new LinearLayout(context);
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE }) {
			if (buttons[-1 - which] != null)
				buttonBar.addView(buttons[-1 - which]);
		}
		content.addView(buttonBar);
		parent.addView(content);
	}
}
