/*
 * Exposes maintenance mode over RPC: changeMode and isActive go straight to MaintenanceManager,
 * while a subscription made in the constructor relays mode changes to registered callback handles.
 * maintenanceActive caches the last mode seen, so a report repeating that mode sends no callbacks.
 * The sync object guards both that cache and the handle set. dispose ends the subscription.
 */
package com.lanraria.objectmodel;

import com.google.inject.Inject;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.siteremote.jobs.MaintenanceManager;

import java.util.HashSet;
import java.util.Set;

@RPCInterface("maintenance")
public class Maintenance implements Disposable {
  ObjectModel objectModel;
  MaintenanceManager maintenanceManager;
  MaintenanceManager.MaintenanceModeChangedSubscription subscription;

  Set<Integer> modeChangedListeners = new HashSet<Integer>();

  /**
   * Last mode seen by this object; read and written only under sync.
   */
  boolean maintenanceActive;
  Object sync = new Object();

  @Inject
  public Maintenance(ObjectModel objectModel, MaintenanceManager maintenanceManager) {
    this.objectModel = objectModel;
    this.maintenanceManager = maintenanceManager;
    // Seeded before subscribing, so the first change report is compared against the mode at
    // construction.
    this.maintenanceActive = maintenanceManager.isMaintenanceActive();

    this.subscription = maintenanceManager.subscribe(new MaintenanceManager.MaintenanceModeChangedListener() {
      @Override
      public void onChanged(boolean mode) {
        synchronized (sync) {
          // With the cache at false, onChanged(false) sends nothing, while onChanged(true) sets
          // the cache and sends true to each handle.
          if(maintenanceActive != mode) {
            maintenanceActive = mode;

            for(int handle : modeChangedListeners) {
              objectModel.sendCallback(handle, null, mode);
            }
          }
        }
      }
    });
  }

  public void changeMode(boolean mode) {
    maintenanceManager.changeMode(mode);
  }

  @Override
  @RPCHideMethod
  public void dispose() {
    subscription.unsubscribe();
  }

  public boolean isActive() {
    // Reads the manager directly, not the cached maintenanceActive value.
    return maintenanceManager.isMaintenanceActive();
  }

  public void registerModeChangedListener(int callbackHandle) {
    synchronized (sync) {
      modeChangedListeners.add(callbackHandle);
    }
  }

  public void unregisterModeChangedListener(int callbackHandle) {
    synchronized (sync) {
      modeChangedListeners.remove(callbackHandle);
    }
  }
}
