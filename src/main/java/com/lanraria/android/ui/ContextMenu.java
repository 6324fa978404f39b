/*
 * Base for a menu that supplies its own view and is told when the item it acts on changes.
 */
package com.lanraria.android.ui;

import android.view.View;
import android.view.ViewGroup;

public abstract class ContextMenu<T> {
    public abstract View getView(View view, ViewGroup viewGroup);

    public abstract void onContextChanged(T t);
}
