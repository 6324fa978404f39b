/*
 * Preference that holds a password hash and edits it in a dialog with current, new and repeat
 * fields. The stored value is either empty, meaning no password, or the hasher's output; the clear
 * text is never persisted. The row shows an icon telling whether a password is set. When the
 * dialog closes with OK, the current password is checked against the stored hash if one exists,
 * the two new entries must match, and then the new hash (or empty) is stored and persisted.
 */
package com.lanraria.android.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanraria.android.DrawableIds;
import com.lanraria.android.IdRes;
import com.lanraria.android.LayoutRes;
import com.lanraria.android.PasswordHasher;
import com.lanraria.android.ResourceIds;
import com.lanraria.android.ui.LanraRiaToast;

import java.security.NoSuchAlgorithmException;

public class PasswordPreference extends DialogPreference {
	EditText currentPasswordField;
	EditText newPasswordField;
	EditText repeatPasswordField;
	ImageView statusIcon;

	/**
	 * True only when storedPassword is non-null and non-empty; it is recomputed whenever
	 * storedPassword changes.
	 */
	boolean passwordSet = false;
	/**
	 * The persisted value: a hash from PasswordHasher, or empty/null when no password is set.
	 */
	String storedPassword;
	PasswordHasher hasher;

	public PasswordPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		try {
			hasher = new PasswordHasher();
		} catch (NoSuchAlgorithmException e) {
		}
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View v = super.onCreateView(parent);

		// The platform hides the widget frame by default, so it is made visible before the
		// status-icon layout is inflated into it.
		ViewGroup widget_frame = (ViewGroup) v.findViewById(android.R.id.widget_frame);
		widget_frame.setVisibility(View.VISIBLE);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(LayoutRes.image_preference_widget, widget_frame);
		statusIcon = (ImageView) widget_frame.findViewById(IdRes.image);
		// statusIcon exists only after this view is built, and updateStatusIcon relies on it.
		updateStatusIcon();

		return v;
	}

	@Override
	protected View onCreateDialogView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(LayoutRes.password_preference, null);

		currentPasswordField = (EditText) v.findViewById(IdRes.current_password);
		newPasswordField = (EditText) v.findViewById(IdRes.new_password);
		repeatPasswordField = (EditText) v.findViewById(IdRes.new_password_repeat);

		// The repeat field gets its own editor-action handling, such as the keyboard's done
		// action.
		repeatPasswordField.setOnEditorActionListener(new PasswordEditorActionListener(this));

		return v;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		// Fields are cleared on each open. The current-password field is shown only when a
		// password is stored, so setting the first password needs no old one.
		currentPasswordField.setText("");
		currentPasswordField.setVisibility(passwordSet && storedPassword != null && !storedPassword.isEmpty() ?
				View.VISIBLE : View.GONE);
		newPasswordField.setText("");
		repeatPasswordField.setText("");
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		applyDialogResult(positiveResult);
	}

	/**
	 * Package-visible so the dialog result can also be applied from elsewhere in the package. The
	 * fields are read first and then wiped, so no typed text survives even on cancel. If both new
	 * fields are empty, the stored value becomes "" and the password is removed, for example when
	 * clearing it with the old password.
	 */
	final void applyDialogResult(boolean positiveResult) {
		String currentPassword = currentPasswordField.getText().toString();
		String newPassword = newPasswordField.getText().toString();
		String newPasswordRepeat = repeatPasswordField.getText().toString();

		// clear state
		currentPasswordField.setText("");
		newPasswordField.setText("");
		repeatPasswordField.setText("");

		if (positiveResult) {
			// A wrong current password is rejected before the new entries are compared, and
			// nothing is stored.
			if (passwordSet && storedPassword != null && !storedPassword.isEmpty() &&
				!hasher.verify(storedPassword, currentPassword)) {
				LanraRiaToast.makeText(getContext(), ResourceIds.old_password_invalid, Toast.LENGTH_LONG).show();
			} else if (!newPassword.equals(newPasswordRepeat)) {
				LanraRiaToast.makeText(getContext(), ResourceIds.new_password_invalid, Toast.LENGTH_LONG).show();
			} else {
				// An empty new password is stored as "" and never hashed, so "no password" stays
				// distinguishable from a hash.
				storedPassword = newPassword.isEmpty() ? "" : hasher.hash(newPassword);
				passwordSet = !storedPassword.isEmpty();
				updateStatusIcon();
				if (shouldPersist()) {
					persistString(storedPassword);
				}
			}
		}
	}

	private void updateStatusIcon() {
		if (storedPassword != null && !storedPassword.isEmpty()) {
			statusIcon.setImageResource(DrawableIds.config_ok_ico);
		} else {
			statusIcon.setImageResource(DrawableIds.config_deactivated_ico);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default comes from the XML attribute as a string, which may be null when none is
		// given.
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		String defaultStringValue = (String) defaultValue;
		if (restorePersistedValue) {
			// The persisted hash wins; the default is used only when nothing has been persisted
			// yet.
			storedPassword = getPersistedString(defaultStringValue);
		} else {
			storedPassword = defaultStringValue;
			if (shouldPersist()) {
				persistString(storedPassword);
			}
		}
		// A null or empty value counts as no password, the same as in the dialog checks.
		passwordSet = storedPassword != null && !storedPassword.isEmpty();
	}
}
