package com.lanraria.apps;

import android.app.Activity;
import android.app.Application;

import com.google.inject.Injector;
import com.google.inject.Stage;
import com.google.inject.util.Modules;
import com.lanraria.android.full.R;
import com.lanraria.core.ActivityProvider;
import com.lanraria.core.LanraRiaApplicationModuleBase;
import com.lanraria.core.LanraRiaApplicationModuleMain;

import org.robolectric.Robolectric;

import roboguice.RoboGuice;

/**
 * The application injector, made from the modules that LanraRiaApplication.onCreate combines (its
 * singletons made when first asked for), with an activity showing the app_activity layout that
 * AppManager puts the apps in.
 */
public class AppInjector {
    public static final String ROOT_GUID = "29140CA4-CFD5-4008-A5E2-1E161EBA152C";

    public static Injector create(Application application) {
        RoboGuice.setUseAnnotationDatabases(false);
        Injector injector = RoboGuice.getOrCreateBaseApplicationInjector(application, Stage.DEVELOPMENT,
                Modules.combine(new LanraRiaApplicationModuleBase(), RoboGuice.newDefaultRoboModule(application),
                        new LanraRiaApplicationModuleMain()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.app_activity);
        injector.getInstance(ActivityProvider.class).setActivity(activity);
        return injector;
    }

    public static AppInstance startRootApp(Injector injector, AppInstance parent) {
        AppInfo root = injector.getInstance(AppRepository.class).getAppInfo(ROOT_GUID);
        return injector.getInstance(AppManager.class).startApp(root, new AppConfig("<config/>", "root", root, false, null), parent, false);
    }
}
