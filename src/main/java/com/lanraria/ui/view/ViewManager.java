package com.lanraria.ui.view;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * This class manages creation of visual elements and their interaction with the objectModel.
 * One instance per app (AppModule); its views are attached to the root set by AppLoadingView.
 */
public class ViewManager {

  /**
   * Returned by findId when no registered ViewData holds a view.
   */
  public static final int INVALID_VIEW_ID = -2;

  private ViewGroup root;
  /**
   * Registered views keyed by view id, in the order they were registered. reorderViews derives
   * child order from ZIndex; views with equal ZIndex keep that order, so a newer view is on top.
   */
  protected Map<Integer, ViewData> views = new LinkedHashMap<Integer, ViewData>();

  /**
   * The layout that ViewFactory attaches new views to.
   */
  public void setRoot(ViewGroup root) {
    this.root = root;
  }

  public ViewGroup getRoot() {
    return root;
  }

  /**
   * Attaches the view to root in z-order, then applies its initial geometry.
   */
  public void registerView(View view, ViewGroup root, int viewID) {
    ViewData data = new ViewData(view, root);
    views.put(viewID, data);
    // Attach before sizing. generateLayoutParams picks the params type from the view's current
    // parent, and it cannot do that while the view has no parent.
    reorderViews(root);
    updatePositionAndSize(data);    
  }

  /*
   * Finds out whether view with given id exists.
   * @param VID View id
   * @return Whether view exists
   */
  public boolean exists( int vid ) {
    return findView( vid ) != null;
  }

  /*
   * Removes and destroys view if exists
   * @param VID View id
   */ 
  public void remove( int vid ) {
    ViewData data = findViewData( vid );
    if (data == null) {
      return;
    }

    // Runs before views.remove, while the view's id still resolves.
    if (data.View instanceof Removable) {
      ((Removable)data.View).remove();
    }
    ViewGroup owner = data.Parent;
    if (owner != null) {
      // Root, not View: with a clip rect, Parent holds the clipping layout and View sits inside
      // it.
      owner.removeView(data.Root);
      // The map entry is dropped only when the view has a Parent.
      views.remove(vid);
    }
  }

  /**
   * Removes every view. Ids are collected first because remove() changes views, and changing a
   * map while iterating it throws ConcurrentModificationException.
   */
  public void removeAll() {
    List<Integer> remove = new ArrayList<Integer>(views.keySet());
    for (int vid : remove ) {
      remove(vid);
    }
  }

  /*
   * Finds the view in the viewData structure
   * @param vid View id
   * @return View or null
   */
  public View findView( int vid ) {
    View result = null;
    ViewData data = findViewData( vid );
    if( data != null ) {
      result = data.View;
    }
    return result;
  }

  /*
   * Finds out the view data in the viewData structure
   * @param VID View id
   * @return View data or null
   */
  public ViewData findViewData(int vid) {
    return views.get( vid );
  }

  /**
   * Linear scan by reference; the first matching id wins.
   */
  public int findId(View view) {
    int result = INVALID_VIEW_ID;
    for (Map.Entry<Integer, ViewData> entry : views.entrySet()) {
      if (entry.getValue().View == view) {
        result = entry.getKey();
        break;
      }
    }
    return result;
  }  
  
  /**
   * Ascending ZIndex. Collections.sort is stable, so entries with equal ZIndex keep the map's
   * registration order.
   */
  protected static Comparator<ViewData> zIndexViewDataComparator() {
    return new Comparator<ViewData>() {
      @Override
      public int compare(ViewData lhs, ViewData rhs) {
        return Integer.valueOf(lhs.ZIndex).compareTo(rhs.ZIndex);
      }
    };
  }

  /**
   * Each registered child of owner is added or brought to front in ascending ZIndex, so the
   * highest ZIndex ends on top. Children of owner that are not registered here end up behind all
   * of them.
   */
  public void reorderViews( ViewGroup owner ) {
    if( owner != null ) {
      List<ViewData> ordered = new ArrayList<ViewData>();

      // gather all views in this root
      for (Map.Entry<Integer, ViewData> entry : views.entrySet()) {
        ViewData data = entry.getValue();
        if( data.Parent == owner ) {
          ordered.add(data);
        }
      }

      // sort it
      Collections.sort(ordered, zIndexViewDataComparator());

      // and rebuild the children
      for( ViewData data : ordered ) {
        // Unattached Roots (new views, or views just wrapped for clipping) get centered wrap-size
        // params until updatePositionAndSize replaces them.
        if( data.Root.getParent() == null ) {
          RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.WRAP_CONTENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
          params.addRule(RelativeLayout.CENTER_IN_PARENT);
          owner.addView(data.Root, params);
        } else {
          owner.bringChildToFront(data.Root);
        }
      }
    }
  }

  /**
   * The first call wraps View in a clipping LinearLayout that becomes Root; later calls only move
   * and resize it. The wrapper takes the rect's position and size, and the inner view is shifted
   * by the rect origin. For example, Left 100 with a clip left of 40 gives an inner left of 60.
   */
  public void createOrUpdateClipRect(ViewData data, Rect rect) {
    if (data.ClipRect == null) {
      // A view can have only one parent, so the old Root must leave Parent before being re-added
      // elsewhere.
      data.Parent.removeView(data.Root);
      LinearLayout clippingLayout = new LinearLayout(data.View.getContext());
      clippingLayout.setBackgroundColor(Color.TRANSPARENT);
      clippingLayout.setClipChildren(true);
      clippingLayout.setClipToPadding(true);
      clippingLayout.addView(data.View);
      data.ClipView = clippingLayout;
      data.Root = data.ClipView;
      reorderViews(data.Parent);
    }
    data.ClipRect = rect;
    // After reorderViews the wrapper's parent is data.Parent, so the params match that layout.
    updatePositionAndSize( data.ClipView, rect.left, rect.top, rect.width(), rect.height(),	data.RightMargin, data.BottomMargin);
    updatePositionAndSize( data );
  }

  /**
   * Requires an earlier createOrUpdateClipRect, so that ClipView is set.
   */
  public void removeClipRect(ViewData data) {
    data.Parent.removeView(data.Root);
    // The wrapper has left Parent; View still sits inside it and must leave it too.
    ViewGroup parent = (ViewGroup)data.View.getParent();
    parent.removeView(data.View);
    // View becomes Root again, and reorderViews re-adds it to Parent.
    data.Root = data.View;
    data.ClipRect = null;
    data.ClipView = null;
    reorderViews(data.Parent);
    updatePositionAndSize( data );
  }

  /**
   * Does nothing while Locked. With a clip rect, the position is converted into the wrapper's
   * coordinates.
   */
  public void updatePositionAndSize( ViewData data ) {
    if( !data.Locked ) {
      int top = data.Top;
      int left = data.Left;
      if (data.ClipRect != null) {
        left -= data.ClipRect.left;
        top -= data.ClipRect.top;
      }
      updatePositionAndSize( data.View, left, top, data.Width, data.Height, data.RightMargin, data.BottomMargin);
    }
  }

  /**
   * v must already have a parent, because the params type is chosen from it.
   */
  protected void updatePositionAndSize(View v, int left, int top, int width,int height, int rightMargin, int bottomMargin) {
    ViewParent parent = v.getParent();
    ViewGroup.LayoutParams params = generateLayoutParams(parent, left, top, width, height, rightMargin, bottomMargin );
    v.setLayoutParams(params);
  }

  /**
   * RelativeLayout is matched by exact class, so its subclasses fall through to the generic
   * branch. Only RelativeLayout receives right and bottom margins. The generic branch keeps size
   * only and drops position.
   */
  public ViewGroup.LayoutParams generateLayoutParams(ViewParent parent, int left, int top, int width,int height,
      int rightMargin, int bottomMargin) {
    ViewGroup.LayoutParams result;
    if( parent.getClass() == RelativeLayout.class ) {
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
          width,
          height);						
      result = params;
      params.leftMargin = left;
      params.topMargin = top;
      params.rightMargin = rightMargin;
      params.bottomMargin = bottomMargin;
    } else if (parent instanceof AbsoluteLayout) {
      AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(width, height, left, top);
      result = params;
      params.x = left;
      params.y = top;
    } else if( parent instanceof LinearLayout) {
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          width, 
          height);
      result = params;
      params.leftMargin = left;
      params.topMargin = top;
    } else {
      result = new ViewGroup.LayoutParams(
          width, 
          height);
    }
    return result;
  }
}
