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
import android.widget.ImageView;
import android.widget.ListView;

import app.settings.ConfigManager;
import app.settings.Configuration2;

import com.lanraria.android.full.R;
import com.lanraria.core.HomeScreenHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;

/**
 * The set-up checklist on the home screen: each row shows the device's state, the dialog closes
 * by itself after a minute, and OK with "show on startup" cleared keeps it away.
 */
@RunWith(RobolectricTestRunner.class)
public class ChecklistDialogTest {

    @After
    public void endTheProcess() {
        HomeScreenHost.endProcess(RuntimeEnvironment.getApplication());
    }

    final List<String> calls = new ArrayList<>();

    ChecklistDialog show(Activity activity, Configuration2 settings) {
        ChecklistDialog checklist = RoboGuice.getInjector(activity.getApplication()).getInstance(ChecklistDialog.class);
        checklist.addCallback(new ChecklistDialog.ChecklistCallback() {
            @Override
            public void onDismissed() {
                calls.add("dismissed");
            }

            @Override
            public void onConfirmed() {
                calls.add("confirmed");
            }
        });
        assertTrue(checklist.showIfEnabled(activity, settings));
        shadowOf(Looper.getMainLooper()).idle();
        return checklist;
    }

    @Test
    public void showsTheDeviceStateClosesAfterAMinuteAndStaysAwayWhenCleared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HomeScreenHost.setUpDevice(app);
        Configuration2 settings = HomeScreenHost.loadSettings(RoboGuice.getInjector(app).getInstance(ConfigManager.class));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        show(activity, settings);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView rows = dialog.findViewById(R.id.checklist_dialog_listview);
        assertEquals(6, rows.getAdapter().getCount());
        // no password set: red; device admin active: green
        assertEquals(R.drawable.config_deactivated_ico, stateOf(rows, 0));
        assertEquals(R.drawable.config_ok_ico, stateOf(rows, 3));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(dialog.isShowing());
        assertEquals(List.of("dismissed"), calls);

        show(activity, settings);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.checklist_dialog_checkbox)).setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("dismissed", "confirmed"), calls);
        assertFalse(new ChecklistDialog(null).showIfEnabled(activity, settings));
    }

    static int stateOf(ListView rows, int position) {
        ImageView state = rows.getAdapter().getView(position, null, rows).findViewById(R.id.checklist_item_state_image);
        return shadowOf(state.getDrawable()).getCreatedFromResId();
    }
}
