/*
 * Forwards blackboard changes to a script callback identified by an integer handle. On
 * construction it subscribes under the key pattern for all three change types. Each change is
 * dispatched with the key, the old value, the new value and the change type. Expirable holders are
 * unwrapped, and a missing side is passed as null. Remove() unsubscribes it.
 */
package com.lanraria.android.siteremote.blackboard;

import android.webkit.WebView;

import com.lanraria.android.events.CallbackDispatcher;

import java.util.EnumSet;

class WebViewToHandle implements IBlackboardManager.BlackboardChangeHandler {
  final BlackboardComponent component;

  public int Handle;
  private WebView view;
  private SqLiteBlackboardManager blackboardManager;

  public WebViewToHandle(BlackboardComponent component, String keyPattern, int handle, SqLiteBlackboardManager blackboardManager) {
    this.component = component;
    this.blackboardManager = blackboardManager;
    this.blackboardManager.AddChangeHandler(keyPattern, EnumSet.of(BlackboardChangeType.Remove, BlackboardChangeType.AddOrModify, BlackboardChangeType.Expired), this);
    this.view = null;
    Handle = handle;
  }

  public void Remove() {
    blackboardManager.RemoveChangeHandler(this);
  }

  @Override
  public void onChanged(IBlackboard sender, BlackboardChangeType changeType, String key, Expirable oldValue, Expirable newValue) {
    CallbackDispatcher.dispatch(this.view, this.Handle, null, new Object[]{key, (oldValue == null) ? null : oldValue.Value, (newValue == null) ? null : newValue.Value, changeType});
  }
}
