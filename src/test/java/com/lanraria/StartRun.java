package com.lanraria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanraria.watchdog.WatchDogService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import roboguice.RoboGuice;

/**
 * The program's start, the way its host starts it (README: {@code mvn -B test -Dtest=StartRun}).
 * Robolectric creates the Application from the manifest and starts the activity that the
 * launcher's intent (MAIN/LAUNCHER) resolves to. From there it does what the device and a person
 * would: it starts the activities and services that the program asks for, answers the system's
 * screens (settings, permission prompts, device admin) with "allow", and presses the confirming
 * button of each of the program's own screens, until the home screen runs. Each screen is saved
 * as a PNG in target/start-screenshots/. Not a test: surefire's default names leave it out of
 * {@code mvn verify}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartRun {
    static final File SCREENSHOTS = new File("target/start-screenshots");

    Application app;
    final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    final Map<Activity, Intent> requests = new HashMap<>();
    int shots;

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SCREENSHOTS.mkdirs();
        for (File old : SCREENSHOTS.listFiles()) {
            old.delete();
        }
        say("Application " + app.getClass().getName() + " created from the manifest");

        // the device binds the program to its watchdog service, which runs in its own process there
        Intent watchDog = new Intent(app, WatchDogService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(watchDog.getComponent(),
                Robolectric.buildService(WatchDogService.class, watchDog).create().get().onBind(watchDog));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Deque<Activity> stack = new ArrayDeque<>();
        stack.push(launch(launcher, null));

        for (int step = 0; step < 60 && !stack.isEmpty(); step++) {
            Activity current = stack.peek();
            settle();
            ShadowActivity shadow = shadowOf(current);
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            if (next != null) {
                ResolveInfo target = app.getPackageManager().resolveActivity(next.intent, 0);
                boolean forResult = next.requestCode >= 0;
                if (target != null && target.activityInfo.packageName.equals(app.getPackageName())) {
                    Activity started = launch(next.intent, target);
                    if (!forResult) {
                        // the starter hands over and leaves the stack when it finishes
                        controllers.get(current).pause().stop();
                    }
                    requests.put(started, forResult ? next.intent : null);
                    stack.push(started);
                    if (next.intent.hasCategory(Intent.CATEGORY_HOME)) {
                        // the home screen's start-up notices, then the root app
                        do {
                            settleFor(2000);
                            screenshot(started, "home screen");
                        } while (actOn(started));
                        Object rootApps = RoboGuice.getInjector(app).getInstance(Class.forName("com.lanraria.core.RootAppHolder"));
                        say("Home screen " + started.getClass().getName() + " runs the root app "
                                + rootApps.getClass().getMethod("get").invoke(rootApps) + "; done");
                        return;
                    }
                } else if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction())) {
                    String[] names = next.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                    say("Permission prompt " + Arrays.toString(names) + ": allowed");
                    shadowOf(app).grantPermissions(names);
                    current.onRequestPermissionsResult(next.requestCode, names, new int[names.length]);
                    controllers.get(current).pause().resume();
                } else {
                    say("System screen " + next.intent + ": allowed");
                    allow(next.intent, current);
                    if (forResult) {
                        shadow.receiveResult(next.intent, Activity.RESULT_OK, null);
                    }
                }
                continue;
            }
            if (current.isFinishing()) {
                stack.pop();
                Intent request = requests.remove(current);
                say(current.getClass().getSimpleName() + " finished with result " + shadow.getResultCode());
                controllers.remove(current).pause().stop().destroy();
                Activity below = stack.peek();
                if (below != null && request != null) {
                    shadowOf(below).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
                    controllers.get(below).restart().resume();
                }
                continue;
            }
            screenshot(current, current.getClass().getSimpleName());
            if (!actOn(current)) {
                say("Nothing left to do on " + current.getClass().getName() + "; stopped");
                return;
            }
        }
    }

    Activity launch(Intent intent, ResolveInfo target) throws Exception {
        if (target == null) {
            target = app.getPackageManager().resolveActivity(intent, 0);
        }
        Intent explicit = new Intent(intent).setComponent(new ComponentName(app, target.activityInfo.name));
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(target.activityInfo.name);
        say("Start " + type.getName() + " for " + intent);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, explicit).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** A person on the program's own screen: reads to the end and confirms. */
    boolean actOn(Activity activity) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing() && ownedBy(dialog, activity)) {
            ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
            if (list != null && list.getCount() > 0) {
                say("Read to the end of the list");
                list.setSelection(list.getCount() - 1);
                settle();
            }
            say("Confirm " + ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).getText());
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            return true;
        }
        return false;
    }

    /**
     * What the device's own screen would do when the person says yes. Where this host has no
     * screen for the exact action, the program falls back on the general settings, and the person
     * there allows what the asking screen is about.
     */
    void allow(Intent intent, Activity asker) throws Exception {
        String action = String.valueOf(intent.getAction());
        String about = asker.getClass().getSimpleName();
        String packageName = app.getPackageName();
        int uid = android.os.Process.myUid();
        if (action.equals(Settings.ACTION_USAGE_ACCESS_SETTINGS) || about.equals("UsageStatisticsActivity")) {
            shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, packageName, AppOpsManager.MODE_ALLOWED);
        } else if (action.equals(Settings.ACTION_MANAGE_WRITE_SETTINGS) || about.equals("WriteSettingsActivity")) {
            shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, packageName, AppOpsManager.MODE_ALLOWED);
        } else if (action.equals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION) || about.equals("DrawSystemOverlaysActivity")) {
            ShadowSettings.setCanDrawOverlays(true);
        } else if (action.equals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) || about.equals("IgnoreBatteryOptimizationsActivity")) {
            shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(packageName, true);
        } else if (action.equals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)) {
            // the system grants the policies that the receiver's device_admin meta-data lists
            ComponentName admin = intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
            ResolveInfo receiver = new ResolveInfo();
            receiver.activityInfo = app.getPackageManager().getReceiverInfo(admin, PackageManager.GET_META_DATA);
            ShadowDevicePolicyManager policies = shadowOf(app.getSystemService(DevicePolicyManager.class));
            policies.setActiveAdmin(admin);
            for (DeviceAdminInfo.PolicyInfo policy : new DeviceAdminInfo(app, receiver).getUsedPolicies()) {
                policies.grantPolicy(admin, policy.ident);
            }
        } else if (action.equals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD)) {
            shadowOf(app.getSystemService(DevicePolicyManager.class)).setActivePasswordSufficient(true);
        } else {
            PackageInfo info = app.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                shadowOf(app).grantPermissions(info.requestedPermissions);
            }
        }
    }

    /** Runs the main looper and the services that the program started, as the device would. */
    void settle() throws Exception {
        settleFor(300);
    }

    void settleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                ResolveInfo target = app.getPackageManager().resolveService(service, 0);
                if (target != null && target.serviceInfo.packageName.equals(app.getPackageName())) {
                    say("Start service " + target.serviceInfo.name);
                    @SuppressWarnings("unchecked")
                    Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) Class.forName(target.serviceInfo.name);
                    Robolectric.buildService(type, service).create().startCommand(0, 1);
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    void screenshot(Activity activity, String what) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && ownedBy(dialog, activity)) {
            View dialogView = dialog.getWindow().getDecorView();
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        File file = new File(SCREENSHOTS, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("Screenshot of " + what + ": " + file);
    }

    static boolean ownedBy(Dialog dialog, Activity activity) {
        android.content.Context context = dialog.getContext();
        while (context != activity && context instanceof android.content.ContextWrapper) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context == activity;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void say(String line) {
        System.out.println("[start] " + line);
    }
}
