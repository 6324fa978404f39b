package com.lanraria.android.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanraria.android.events.CallbackDispatcher;
import com.lanraria.android.json.rpc.RPCMethod;
import com.lanraria.android.objectmodel.core.ObjectModel;
import com.lanraria.android.ui.view.views.IRemoveableView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/*
 * This class manages creation of visual elements and their interaction with the objectModel.
 */
public abstract class ViewManagerBase {

  /**
   * Returned by findId when no registered ViewData holds a view. It differs from CURRENT_VIEW_ID,
   * so the two cannot be confused.
   */
  public static final int INVALID_VIEW_ID = -2;
  /**
   * Stands for the WebView in ObjectModel.CurrentCallingView. Lookups resolve it on every call
   * instead of reading the map.
   */
  public static final int CURRENT_VIEW_ID = -1;

  protected ObjectModel objectModel;
  protected Context context;
  /**
   * Registered views keyed by view id. HashMap iteration order is unspecified, so ReorderViews
   * derives child order from ZIndex.
   */
  protected Map<Integer, ViewData> views = new HashMap<Integer, ViewData>();
  private final String REMOVED_EVENT = "removed";

  public ViewManagerBase(Context context, ObjectModel objectModel) {
    this.context = context;
    this.objectModel = objectModel;
  }

  /**
   * Records the calling WebView as creator of the new view, attaches the view to root in z-order,
   * then applies its initial geometry. It needs a current calling view whose View is a WebView,
   * because findViewData returns null without one.
   */
  public void registerView(View view, ViewGroup root, int viewID) {
    ViewData data = findViewData(getCurrent());
    // The lookup only supplied the creator; the variable now holds the new view's data.
    data = new ViewData((WebView)data.View, view, root);
    views.put(viewID, data);
    // Attach before sizing. GenerateLayoutParams picks the params type from the view's current
    // parent, and it cannot do that while the view has no parent.
    ReorderViews(root);
    UpdatePositionAndSize(data);    
  }

  public ObjectModel getObjectModel() {
    return objectModel;
  }
  
  /*
   * Property: current view
   * returns view id of current (active) view. 
   */
  @RPCMethod("current")
  public int getCurrent() {
    return CURRENT_VIEW_ID;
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
  public void remove( int vid ) throws JSONException {
    // The caller's own view is not removed here.
    if (vid == getCurrent()) {
      return;
    }

    ViewData data = findViewData( vid );
    if (data == null) {
      return;
    }

    CallbackDispatcher.dispatchEvent(data.Creator, REMOVED_EVENT, vid);
    // Runs before views.remove because Video's remove() looks up its own ViewData by id to reach
    // the creator.
    if (data.View instanceof IRemoveableView) {
      ((IRemoveableView)data.View).remove();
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

  /*
   * Removes all child views
   */
  public void removeAllChildren() throws JSONException {
    removeAllChildren(ObjectModel.CurrentCallingView);
  }  
  
  /**
   * Removes every view whose Creator is this WebView, compared by reference. Ids are collected
   * first because remove() changes views, and changing a HashMap while iterating it throws
   * ConcurrentModificationException.
   */
  public void removeAllChildren(WebView webstart) throws JSONException {
    List<Integer> remove = new ArrayList<Integer>();
    for (Map.Entry<Integer, ViewData> entry : views.entrySet()) {
      if (entry.getValue().Creator == webstart ) {
        remove.add(entry.getKey());
      }
    }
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
    // For CURRENT_VIEW_ID this returns the calling WebView itself, or null when there is none.
    View result = null;
    if (vid == getCurrent()) {
      if (ObjectModel.CurrentCallingView != null) {
        result = ObjectModel.CurrentCallingView;
      }
    } else {
      ViewData data = findViewData( vid );
      if( data != null ) {
        result = data.View;
      }
    }
    return result;
  }

  /*
   * Finds out the view data in the viewData structure
   * @param VID View id
   * @return View data or null
   */
  public ViewData findViewData(int vid) {
    // For CURRENT_VIEW_ID, a registered calling view returns its stored data. Otherwise a new,
    // unregistered ViewData is returned, and changing it affects nothing in views.
    ViewData result = null;
    if (vid == getCurrent()) {
      if (ObjectModel.CurrentCallingView == null) {
        result = null;
      } else {
        int internalVid = this.findId(ObjectModel.CurrentCallingView);
        if (internalVid != INVALID_VIEW_ID) {
          result = findViewData(internalVid);
        } else {

          // Creator, View and Root are all the calling WebView. The cast requires its parent to be
          // a ViewGroup.
          result = new ViewData(ObjectModel.CurrentCallingView, ObjectModel.CurrentCallingView,
              (ViewGroup)ObjectModel.CurrentCallingView.getParent());

          result.Left = getRelativeLeft(result.View);
          result.Top = getRelativeTop(result.View);

          ViewGroup.LayoutParams params = result.View.getLayoutParams();

          result.Width = params.width;
          result.Height = params.height;

          // but we want device/css pixels
          Rect rect = new Rect();
          // The drawing rect gives real pixel size even when the layout params hold MATCH_PARENT
          // (-1) or WRAP_CONTENT (-2). For example, a view drawn 1080x600 yields Width 1080 and
          // Height 600.
          result.View.getDrawingRect(rect);
          result.Width = rect.width();
          result.Height = rect.height();
        }
      }
    } else {
      result = views.get( vid );
    }
    return result;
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
   * iteration order.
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
  protected void ReorderViews( ViewGroup owner ) {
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
        // params until UpdatePositionAndSize replaces them.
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
  protected void createOrUpdateClipRect(ViewData data, Rect rect) {
    if (data.ClipRect == null) {
      // A view can have only one parent, so the old Root must leave Parent before being re-added
      // elsewhere.
      data.Parent.removeView(data.Root);
      LinearLayout clippingLayout = new LinearLayout(context);
      clippingLayout.setBackgroundColor(Color.TRANSPARENT);
      clippingLayout.setClipChildren(true);
      clippingLayout.setClipToPadding(true);
      clippingLayout.addView(data.View);
      data.ClipView = clippingLayout;
      data.Root = data.ClipView;
      ReorderViews(data.Parent);
    }
    data.ClipRect = rect;
    // After ReorderViews the wrapper's parent is data.Parent, so the params match that layout.
    UpdatePositionAndSize( data.ClipView, rect.left, rect.top, rect.width(), rect.height(),	data.RightMargin, data.BottomMargin);
    UpdatePositionAndSize( data );
  }

  /**
   * Requires an earlier createOrUpdateClipRect, so that ClipView is set.
   */
  protected void removeClipRect(ViewData data) {
    data.Parent.removeView(data.Root);
    ViewGroup parent = (ViewGroup)data.ClipView.getParent();
    parent.removeView(data.ClipView);
    // View becomes Root again, and ReorderViews re-adds it to Parent.
    data.Root = data.View;
    data.ClipRect = null;
    data.ClipView = null;
    ReorderViews(data.Parent);
    UpdatePositionAndSize( data );
  }

  /**
   * Does nothing while Locked. With a clip rect, the position is converted into the wrapper's
   * coordinates.
   */
  protected void UpdatePositionAndSize( ViewData data ) {
    if( !data.Locked ) {
      int top = data.Top;
      int left = data.Left;
      if (data.ClipRect != null) {
        left -= data.ClipRect.left;
        top -= data.ClipRect.top;
      }
      UpdatePositionAndSize( data.View, left, top, data.Width, data.Height, data.RightMargin, data.BottomMargin);
    }
  }

  /**
   * v must already have a parent, because the params type is chosen from it.
   */
  protected void UpdatePositionAndSize(View v, int left, int top, int width,int height, int rightMargin, int bottomMargin) {
    ViewParent parent = v.getParent();
    ViewGroup.LayoutParams params = GenerateLayoutParams(parent, left, top, width, height, rightMargin, bottomMargin );
    v.setLayoutParams(params);
  }

  /**
   * RelativeLayout is matched by exact class, so its subclasses fall through to the generic
   * branch. Only RelativeLayout receives right and bottom margins. The generic branch keeps size
   * only and drops position.
   */
  public ViewGroup.LayoutParams GenerateLayoutParams(ViewParent parent, int left, int top, int width,int height,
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

  /**
   * Adds getLeft values up the chain to the child of the root view. For example, 10 inside a
   * parent at 30 gives 40. Every ancestor below the root must be a View.
   */
  protected int getRelativeLeft(View myView) {
    if (myView.getParent() == myView.getRootView())
      return myView.getLeft();
    else
      return myView.getLeft()
          + getRelativeLeft((View) myView.getParent());
  }

  /**
   * Same walk as getRelativeLeft, using getTop.
   */
  protected int getRelativeTop(View myView) {
    if (myView.getParent() == myView.getRootView())
      return myView.getTop();
    else
      return myView.getTop()
          + getRelativeTop((View) myView.getParent());
  }  

  /*
   * Data class for every view.
   */
  public class ViewData {
    public ViewData( WebView creator, View view, ViewGroup parent ) {
      this.ZIndex = 0;
      this.ClipRect = null;
      // Zero size at -10000,-10000 keeps a new view off-screen until its geometry is set.
      this.Left = -10000;
      this.Top = -10000;
      this.RightMargin = 0;
      this.BottomMargin = 0;
      this.Width = 0;
      this.Height = 0;
      this.Locked = false;
      this.Root = view;
      this.View = view;
      this.Parent = parent;
      this.Creator = creator;
    }

    public ViewGroup Parent;

    /*
     * Root of the view. For views without clipping the Root is the View itself
     */
    public View Root;

    /*
     * Contained view.
     */
    public View View;

    /*
     * Whether position and/or size should not be updated by changing properties of the ViewData.
     */
    public boolean Locked;

    /*
     * Zindex 
     */
    public int ZIndex;

    /*
     * Width of the view.
     */
    public int Width;

    /*
     * Height of the view.
     */
    public int Height;

    /*
     * Left position
     */
    public int Left;

    /*
     * Top position
     */
    public int Top;

    /**
     * Margins are applied only when the parent is a RelativeLayout.
     */
    public int RightMargin;
    public int BottomMargin;

    /**
     * ClipRect and ClipView are set and cleared together; while set, Root is ClipView.
     */
    public Rect ClipRect;

    public ViewGroup ClipView;

    /**
     * Webview set in CurrentCallingView.
     */
    public WebView Creator;

  }
  
}
