package com.lanraria.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanraria.android.full.R;
import com.lanraria.core.HomeController;
import com.lanraria.core.LanraRiaActivity;
import com.lanraria.core.LanraRiaApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
@Config(application = LanraRiaApplication.class)
public class UnlicensedStartTest {
  ProtectedActivityBase activity;
  AdNotifier notice;

  /** The start's licence check finds no licence; the task it schedules 105 s ahead is run now. */
  TimerTask showNotice() throws Exception {
    activity = Robolectric.buildActivity(LanraRiaActivity.class).get();
    RoboGuice.getInjector(activity).injectMembers(activity);
    RoboGuice.getInjector(activity).getInstance(HomeController.class).enableLanraRia();  // as the set-up wizard does
    notice = activity.licenseDialogSheduler;
    activity.checkLicenseInBackground();
    for (int i = 0; i < 3000 && notice.timer == null; i++)
      Thread.sleep(10);
    Field queue = Timer.class.getDeclaredField("queue");
    queue.setAccessible(true);
    Object tasks = queue.get(notice.timer);
    Field heap = tasks.getClass().getDeclaredField("queue");
    heap.setAccessible(true);
    TimerTask task = ((TimerTask[]) heap.get(tasks))[1];
    task.run();
    shadowOf(Looper.getMainLooper()).idle();
    return task;
  }

  @After
  public void stopNotice() {
    // the notice's timer would go on showing it into later tests
    if (notice != null) notice.stop();
  }

  @Test
  public void withoutLicenseTheNoticeShowsInTheWindowAndItsImageOpensTheProductPage() throws Exception {
    showNotice();
    ShadowWindowManagerImpl window = Shadow.extract(notice.windowManager);
    assertTrue(window.getViews().contains(notice.dialogView));
    TextView title = notice.dialogView.findViewById(R.id.text);
    assertTrue(title.isShown());
    assertEquals(activity.getString(R.string.browser_ads_notification_us), title.getText().toString());
    // In the US it has no close button; the image opens the product's page on the home screen.
    assertEquals(View.GONE, notice.dialogView.findViewById(R.id.cancel).getVisibility());
    notice.dialogView.findViewById(R.id.image).performClick();
    Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(activity.getString(R.string.product_url), page.getDataString());
    assertEquals(LanraRiaActivity.class.getName(), page.getComponent().getClassName());
    assertFalse(notice.dialogView.isShown());
    // 15 s on, it leaves the window
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    assertFalse(window.getViews().contains(notice.dialogView));
  }

  @Test
  @Config(qualifiers = "de")
  public void outsideTheUsTheNoticeClosesOnItsButtonOrATouchOutsideIt() throws Exception {
    TimerTask task = showNotice();
    TextView title = notice.dialogView.findViewById(R.id.text);
    assertEquals(activity.getString(R.string.unlicensed_title), title.getText().toString());
    notice.dialogView.findViewById(R.id.cancel).performClick();
    assertFalse(title.isShown());
    // the next round shows it again, and a touch outside it closes it
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    task.run();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(title.isShown());
    notice.dialogView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
    assertFalse(title.isShown());
  }
}
