package com.lanraria.android.ui.view.views;

/**
 * Called by ViewManagerBase.remove before detaching, while the view's id still resolves.
 */
public interface IRemoveableView {

  public void remove();

}
