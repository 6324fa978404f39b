package com.lanraria.ui.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.lanraria.objectmodel.UniqueId;

public abstract class ViewFactory {

    protected ViewManager viewManager;

    public ViewFactory(ViewManager viewManager) {
        this.viewManager = viewManager;
    }
    
	protected abstract View createView(int viewId, ViewParent parent);

	/**
	 * Returns the new id, or INVALID_VIEW_ID when the view manager has no root yet. The view is
	 * created for, and attached to, the viewmanager_root layout that AppLoadingView sets.
	 */
	public int create()
	{
  	int vid = ViewManager.INVALID_VIEW_ID;
  	ViewGroup root = viewManager.getRoot();
  	if( root != null )
  	{
  		vid = UniqueId.Next();
  		View view = createView( vid, root );
  		view.setVisibility(View.VISIBLE);
  		viewManager.registerView( view, root, vid );
  	}
  	return vid;
	}
  
}
