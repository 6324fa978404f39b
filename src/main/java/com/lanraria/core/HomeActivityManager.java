/*
 * Switches which of two launcher activities, LanraRiaActivity or LanraRiaHomelessActivity, is
 * enabled through PackageManager component settings. It also builds an intent that launches
 * whichever one is enabled, or opens the home screen. enableLanraRia, enableHomeless and
 * disableAll each set both components, and getLaunchIntent reads the same settings back, trying
 * LanraRiaActivity first. Every state change goes through setComponentState, which writes only
 * when the setting differs.
 */
package com.lanraria.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.inject.Inject;

public class HomeActivityManager implements HomeController {

    Context context;
    PackageManager packageManager;

    @Inject
    public HomeActivityManager(Context context, PackageManager packageManager) {

        this.context = context;
        this.packageManager = packageManager;
    }

    private ComponentName getLanraRiaComponent() {
        return new ComponentName(context, LanraRiaActivity.class);
    }

    private ComponentName getHomelessComponent() {
        return new ComponentName(context, LanraRiaHomelessActivity.class);
    }

    /**
     * Reads the current setting and writes only on a change; DONT_KILL_APP keeps the app process
     * alive across the write. A component still at its manifest default reads as
     * COMPONENT_ENABLED_STATE_DEFAULT, which differs from both states passed in here, so the first
     * call writes.
     */
    private void setComponentState(ComponentName component, int state ) {
        int oldState = packageManager.getComponentEnabledSetting(component);
        if ( oldState != state ) {
            packageManager.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * LanraRia is disabled before homeless is enabled, so this method never leaves both enabled.
     */
    @Override
    public void enableHomeless() {
        // disable LanraRiaActivity
        setComponentState(getLanraRiaComponent(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        // enable LanraRiaHomelessActivity
        setComponentState(getHomelessComponent(), PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    @Override
    public Intent getLaunchIntent() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        ComponentName component = getLanraRiaComponent();
        // Only an explicit ENABLED setting counts, so a component left at its manifest default is
        // skipped and the homeless one is tried next.
        if ( packageManager.getComponentEnabledSetting(component) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ) {
            intent.setComponent(component);
            return intent;
        }

        component = getHomelessComponent();
        if ( packageManager.getComponentEnabledSetting(component) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ) {
            intent.setComponent(component);
            return intent;
        }

        // Null when neither component is explicitly enabled, for example after disableAll, so
        // callers must handle null.
        return null;
    }

    /**
     * Enables LanraRia before disabling homeless, the reverse of the order in enableHomeless, so
     * between the two writes both components are enabled.
     */
    @Override
    public void enableLanraRia() {
        // enable LanraRiaActivity
        setComponentState(getLanraRiaComponent(), PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        // disable LanraRiaHomelessActivity
        setComponentState(getHomelessComponent(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }


    @Override
    public void disableAll() {
        setComponentState(getLanraRiaComponent(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        setComponentState(getHomelessComponent(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    /**
     * Resolves to whatever activity the system uses for CATEGORY_HOME, not to a component of this
     * class; NEW_TASK lets it start from a non-activity Context.
     */
    @Override
    public Intent getHomeIntent() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
