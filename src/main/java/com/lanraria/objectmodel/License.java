/*
 * Exposes licensing over RPC: it reads the stored license, reports full or lite edition by
 * comparing the running package name, activates a serial on the executor, and runs a license
 * check. registerLicense and validate return at once and report through the given callback handle.
 * Activation builds a fresh LicenseActivator each time from the application and the current
 * activity.
 */
package com.lanraria.objectmodel;

import android.app.Activity;
import android.content.Context;

import com.google.inject.Inject;
import com.lanraria.async.AsyncAction;
import com.lanraria.core.ActivityProvider;
import com.lanraria.core.ContextHolder;
import com.lanraria.core.LicenseStore;
import com.lanraria.core.LanraRiaApplication;
import com.lanraria.licensing.DeviceIdentity;
import com.lanraria.licensing.LicenseActivator;
import com.lanraria.licensing.LicenseData;
import com.lanraria.licensing.LicenseDocument;
import com.lanraria.licensing.LanraRiaLicense;
import com.lanraria.licensing.response.LicenseCallback;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCInterface;

import java.util.concurrent.ExecutorService;

@RPCInterface("license")
public class License {
  Context context;
  ActivityProvider activityProvider;
  ContextHolder contextProviderInterface;
  ExecutorService executorService;
  ObjectModel objectModel;
  LicenseStore licenseProvider;
  LanraRiaLicense licenseChecker;

  @Inject
  public License(ActivityProvider activityProvider, Context context, ObjectModel objectModel, ExecutorService taskHandler, LicenseStore licenseProvider, ContextHolder contextProviderInterface, LanraRiaLicense licenseChecker) {
    this.activityProvider = activityProvider;
    this.context = context;
    this.executorService = taskHandler;
    this.objectModel = objectModel;
    this.licenseProvider = licenseProvider;
    this.contextProviderInterface = contextProviderInterface;
    this.licenseChecker = licenseChecker;
  }

  public LicenseData getRegisteredLicense() {
    LicenseDocument license = licenseProvider.getLicense();
    // Returns null both when no license is stored and when the stored one is invalid, so callers
    // cannot tell these apart.
    if (license == null || !license.isValid()) return null;
    return new LicenseData(license);
  }

  public boolean isFullVersion() {
    // Exact package-name match; a package matching neither name makes both isFullVersion and
    // isLiteVersion return false.
    return this.contextProviderInterface.getContext().getPackageName().equals(LanraRiaApplication.fullPackageName);
  }

  public boolean isLiteVersion() {
    return this.contextProviderInterface.getContext().getPackageName().equals(LanraRiaApplication.litePackageName);
  }

  public void registerLicense(String serial, int callback) {
    // Submitted to the executor, so this call returns before activation runs.
    AsyncRegisterAction action = new AsyncRegisterAction(objectModel, callback, serial);
    executorService.submit(action);
  }

  public void validate(final int callback) {
    LicenseCallback cb = new LicenseCallback() {
      @Override
      public void allow() {
        // Only allow reports true; dontAllow and applicationError both report false.
        objectModel.sendCallback(callback, null, true);
      }

      @Override
      public void dontAllow() {
        objectModel.sendCallback(callback, null, false);
      }

      @Override
      public void applicationError(LicenseErrorCode errorCode) {
        // The error code is dropped, so the caller sees the same false as a denial.
        objectModel.sendCallback(callback, null, false);
      }
    };

    licenseChecker.checkLicense(cb);
  }

  private class AsyncRegisterAction extends AsyncAction {
    protected String key;

    public AsyncRegisterAction(ObjectModel caller, int callback, String key) {
      super(caller, callback);
      this.key = key;
    }

    @Override
    public Object[] perform() throws Exception {
      // Relies on the injected Context being the LanraRiaApplication. Any other Context throws
      // ClassCastException.
      LanraRiaApplication application = (LanraRiaApplication) context;
      // The activator needs the current activity to build its device identity.
      Activity activity = activityProvider.getActivity();
      LicenseActivator licenseActivator = new LicenseActivator(application, DeviceIdentity.getObfuscator(activity));

      // Wraps the activate result in a one-element array; the second argument to activate is
      // always false here.
      return new Object[]{licenseActivator.activate(key, false)};
    }
  }
}
