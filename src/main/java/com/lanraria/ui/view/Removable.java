package com.lanraria.ui.view;

/**
 * Called by ViewManager.remove before detaching, while the view's id still resolves.
 */
public interface Removable {

  public void remove();

}
