package com.lanraria.android.ui.view.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.lanraria.android.IdRes;
import com.lanraria.android.ui.view.ViewManager;
import com.lanraria.android.util.UniqueId;

public abstract class ViewBase {

    protected ViewManager viewManager;
    protected Context context;
    private ViewGroup root;

    public ViewBase(ViewManager viewManager, Context context) {
        this.viewManager = viewManager;
        this.context = context;
    }
    
	protected abstract View createView(int viewId, ViewParent parent);

	public int create() {
		return create( true );
	}
	
	/**
	 * Returns the new id, or INVALID_VIEW_ID when no root is found. Shared mode uses the
	 * viewmanager_root view at the top of the caller's hierarchy, cached once found. Otherwise the
	 * calling view itself is used and must be a ViewGroup.
	 */
	public int create( boolean sharedParent )
	{
  	int vid = ViewManager.INVALID_VIEW_ID;
  	ViewGroup root;
	  if( sharedParent )
	  {
      // if this is the first time in this object, we will try to attach the view to the highest parent
      if( this.root == null ) {
        // find our view
        root = (ViewGroup) viewManager.findView(viewManager.getCurrent());
        
        // and trace on up to the top parent view
        while( root != null ) {
          ViewParent parent = root.getParent();
          if( !( parent instanceof ViewGroup ) ) {
            // we found the top view which has our specific relative layout id on it
            this.root = (ViewGroup)root.findViewById(IdRes.viewmanager_root);
            break;
          }
          root = (ViewGroup)parent;
        }
      }
      root = this.root;
	  } else {
	    root = (ViewGroup) viewManager.findView(viewManager.getCurrent());
	  }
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
