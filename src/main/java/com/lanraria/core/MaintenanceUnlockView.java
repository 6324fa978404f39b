/*
 * Maintenance screen with a main content area and a password unlock panel, switched by
 * showMainContent and showUnlockPanel. The unlock button, or a matching editor action, reads and
 * clears the password field, loads settings, and checks the entry against the configured hash or
 * the license password. The result goes to the Callback, which must be set with setCallback before
 * the user can press anything. Cancel always reports failure.
 */
package com.lanraria.core;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import security.password.PasswordHasher;
import app.settings.ConfigManager;
import app.settings.Configuration2;

import com.google.inject.Inject;
import com.lanraria.android.full.R;

public class MaintenanceUnlockView {
    Callback callback;
    LayoutInflater inflater;
    PasswordHasher passwordChecker;
    ConfigManager configProvider;
    InputMethodManager inputMethodManager;

    View rootView;
    View mainContent;
    View unlockPanel;
    EditText passwordField;
    Button unlockButton;
    Button cancelButton;

    @Inject
    public MaintenanceUnlockView(Context context, LayoutInflater inflater,
                                 PasswordHasher passwordHasher,
                                 ConfigManager configProvider,
                                 InputMethodManager inputManager) {
        this.inflater = inflater;
        this.passwordChecker = passwordHasher;
        this.configProvider = configProvider;
        this.inputMethodManager = inputManager;
        // The view is inflated in the constructor, so getView returns the same root every time.
        this.rootView = this.createView();
    }

    private void attemptUnlock() {
        final String password = this.passwordField.getText().toString();
        // The field is cleared before checking, so a failed attempt leaves it empty for the next
        // try.
        this.passwordField.setText("");

        this.configProvider.loadSettings(new ConfigManager.LoadCallback() {
            @Override
            public void onError(Exception e) {
                // Without loadable settings, only the license password or the default accepted by
                // checkLicensePasswordOrDefault unlocks.
                if (passwordChecker.checkLicensePasswordOrDefault(password, true))
                    callback.onSuccess();
                else
                    callback.onFailure();
            }

            @Override
            public void onLoaded(Configuration2 settingsDoc) {
                // When settings exist, unlock succeeds if no password hash can be read, if the
                // entry verifies against the hash, or if it matches the license password.
                if (configProvider.hasSettings()) {
                    String hash = null;
                    try {
                        // A read failure leaves hash null, which counts as no password defined, so
                        // the unlock succeeds.
                        hash = settingsDoc.getString("Security/DefinePassword/Password/text()");
                    } catch (Exception ignored) {
                    }

                    if (hash == null ||
                            passwordChecker.verify(hash, password) ||
                            passwordChecker.checkLicensePassword(password)) {
                        callback.onSuccess();
                        return;
                    }
                } else if (passwordChecker.checkLicensePasswordOrDefault(password, true)) {
                    callback.onSuccess();
                    return;
                }

                callback.onFailure();
            }
        });
    }

    private View createView() {
        View root = inflater.inflate(R.layout.maintenance_activity, null);
        this.passwordField = (EditText) root.findViewById(R.id.current_password);
        this.unlockButton = (Button) root.findViewById(R.id.unlock_btn);
        this.cancelButton = (Button) root.findViewById(R.id.cancel_btn);

        this.mainContent = root.findViewById(R.id.text);
        this.unlockPanel = root.findViewById(R.id.unlock);

        this.passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Tests a bit rather than equality, so any action id with the SEND bit set
                // triggers an unlock, for example SEND (4) and DONE (6).
                if ((actionId & EditorInfo.IME_ACTION_SEND) == EditorInfo.IME_ACTION_SEND) {
                    attemptUnlock();
                }
                // Returning false lets the editor's default handling of the action run as well.
                return false;
            }
        });

        this.unlockButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                attemptUnlock();
            }
        });

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                callback.onFailure();
            }
        });

        return root;
    }

    public View getView() {
        return this.rootView;
    }

    /**
     * The keyboard is hidden through the password field's window token because the field is being
     * hidden.
     */
    public void showMainContent() {
        this.unlockPanel.setVisibility(View.GONE);
        this.mainContent.setVisibility(View.VISIBLE);
        this.inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
    }

    public MaintenanceUnlockView setCallback(Callback callbackInterface) {
        this.callback = callbackInterface;
        return this;
    }

    public void showUnlockPanel() {
        this.unlockPanel.setVisibility(View.VISIBLE);
        this.mainContent.setVisibility(View.GONE);
        // Focus is requested before showing the keyboard, so the soft input targets the password
        // field.
        this.passwordField.requestFocus();
        this.inputMethodManager.showSoftInput(passwordField, 0);
    }

    public static interface Callback {
        void onSuccess();

        void onFailure();
    }
}
