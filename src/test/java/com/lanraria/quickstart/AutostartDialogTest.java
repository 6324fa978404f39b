package com.lanraria.quickstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;

import com.lanraria.android.full.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The autostart notice: it closes by itself after 60 s, and OK stores the "show on startup" box.
 */
@RunWith(RobolectricTestRunner.class)
public class AutostartDialogTest {

    private final List<String> calls = new ArrayList<>();

    private AutostartDialog showOn(Activity activity) {
        AutostartDialog dialog = new AutostartDialog();
        dialog.addCallback(new AutostartDialog.AutostartCallback() {
            @Override
            public void onDismissed() {
                calls.add("dismissed");
            }

            @Override
            public void onConfirmed() {
                calls.add("confirmed");
            }
        });
        assertTrue(dialog.showIfEnabled(activity, null));
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void closesAfterTheTimeoutAndShowsAgainOnTheNextStart() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        showOn(activity);
        AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shown.isShowing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(shown.isShowing());
        assertEquals(List.of("dismissed"), calls);
        assertTrue(AutostartDialog.isShowOnStartup(activity));
    }

    @Test
    public void okWithTheBoxClearedStopsShowingIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        showOn(activity);
        AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        CheckBox box = shown.findViewById(R.id.checklist_dialog_checkbox);
        assertTrue(box.isChecked());
        box.setChecked(false);
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("confirmed"), calls);
        assertFalse(AutostartDialog.isShowOnStartup(activity));
        assertFalse(new AutostartDialog().showIfEnabled(activity, null));
    }
}
