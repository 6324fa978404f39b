/*
 * Exposes operations on native views as RPC methods under "ui.view", addressing each view by an
 * integer id that ViewManager resolves to either its ViewData record or its Android view.
 * Position, size, margin and clip setters write a ViewData field and then ask ViewManager to
 * re-apply layout, while visibility, opacity, padding and layer type go straight to the Android
 * view. Batch setters set the ViewData Locked flag around their steps, and allowLayoutUpdates
 * issues one more layout update at the end. "Relative" values are offsets from the left and top of
 * the view that hosts the current web view. Got-focus callbacks are kept in a multimap shared by
 * the register, unregister, focus-handler and dispose paths.
 */
package com.lanraria.objectmodel.ui;

import android.graphics.Rect;

import com.google.common.collect.HashMultimap;

import com.google.inject.Inject;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;
import com.lanraria.ui.view.ViewData;
import com.lanraria.ui.view.ViewManager;

import org.json.JSONException;
import org.json.JSONObject;

@RPCInterface("ui.view")
public class View implements Disposable {
  ViewManager viewManager;
  ObjectModel objectModel;
  /**
   * Maps a view id to the callback handles registered for its got-focus event. Being a set
   * multimap, the same view and handle pair is stored once.
   */
  HashMultimap<Integer,Integer> gotFocusListeners;

  @Inject
  public View(ViewManager viewManager, ObjectModel objectModel)  {
    this.viewManager = viewManager;
    this.objectModel = objectModel;
    this.gotFocusListeners = HashMultimap.create();
  }

  /**
   * Ends a Locked section: it calls updatePositionAndSize only if the flag was set, so a view that
   * was never locked gets no extra update. Locked is a plain boolean, not a count, so an inner
   * batch's call clears it before the outer batch finishes.
   */
  private void allowLayoutUpdates(int viewId) {
    ViewData viewData = this.viewManager.findViewData(viewId);

    if (viewData == null)
      return;

    if(viewData.Locked) {
      viewData.Locked = false;
      this.viewManager.updatePositionAndSize(viewData);
    }
  }

  /**
   * Missing views are skipped silently, so a batch on an unknown id makes no changes.
   */
  private void preventLayoutUpdates(int viewId) {
    ViewData viewData = this.viewManager.findViewData(viewId);

    if (viewData == null)
      return;

    viewData.Locked = true;
  }

  @MethodRunOnUIThread
  @RPCMethod("close")
  public void close(int viewId) {
    viewManager.remove(viewId);
  }


  @Override
  public void dispose() {
    // Only views that still have registered handles had a listener installed, so only those are
    // detached, and only if ViewManager still finds them.
    for (int handle : gotFocusListeners.keySet()) {
      android.view.View view = viewManager.findView(handle);
      if (view != null) {
        view.setOnFocusChangeListener(null);
      }
    }

    gotFocusListeners.clear();
  }

  @MethodRunOnUIThread
  @RPCMethod("focus")
  public void focus(int viewId) {
    android.view.View view = viewManager.findView(viewId);
    if (view == null) return;

    view.requestFocus();
  }

  @MethodRunOnUIThread
  @RPCMethod("clipRect")
  public Rect getClipRect(int viewId) {
    return getClipRect(viewId, false);
  }

  /**
   * Resolves the id ViewManager holds for the Android view of the object model's web view. The
   * relative getters and setters use this as their origin.
   */
  @RPCMethod("current")
  public int getCurrent() {
    return viewManager.findId(objectModel.getWebView().getView());
  }

  @MethodRunOnUIThread
  @RPCMethod("height")
  public int getHeight(int viewId) {
    // Returns the size from the last measure pass, not ViewData.Height, so a value just set with
    // setHeight may not show here until layout runs. A missing view gives 0.
    android.view.View view = viewManager.findView(viewId);
    if (view == null) return 0;

    return view.getMeasuredHeight();
  }

  @MethodRunOnUIThread
  @RPCMethod("isVisible")
  public boolean getIsVisible(int viewId) {
    android.view.View view = viewManager.findView(viewId);
    if (view == null) return false;

    // Only VISIBLE counts as visible; INVISIBLE and GONE both report false.
    return view.getVisibility() == android.view.View.VISIBLE;
  }

  @MethodRunOnUIThread
  @RPCMethod("layerType")
  public String getLayerType(int viewId) {
    android.view.View view = viewManager.findView(viewId);
    if (view == null) return null;

    // Maps the three Android layer types to the same lower-case names setLayerType accepts, and a
    // missing view or any other value gives null.
    final int layerType = view.getLayerType();
    if (layerType == android.view.View.LAYER_TYPE_NONE) return "none";
    if (layerType == android.view.View.LAYER_TYPE_SOFTWARE) return "software";
    if (layerType == android.view.View.LAYER_TYPE_HARDWARE) return "hardware";
    return null;
  }

  @MethodRunOnUIThread
  @RPCMethod("left")
  public int getLeft(int viewId) {
    // Reads the stored ViewData.Left, the value last given to setLeft, not the view's laid-out
    // position. A missing view reads as 0.
    ViewData viewData = viewManager.findViewData(viewId);
    if (viewData == null) return 0;

    return viewData.Left;
  }

  @MethodRunOnUIThread
  @RPCMethod("opacity")
  public float getOpacity(int viewId) {
    android.view.View view = viewManager.findView(viewId);
    if (view == null) return 1.0f;

    // This reads back what setOpacity stores as alpha: setting 0.25 gives alpha 0.25, and this
    // reads back 0.25. A missing view reports 1.0.
    return view.getAlpha();
  }

  @RPCMethod("parent")
  public int getParent(int viewId) {
    return getCurrent();
  }

  @MethodRunOnUIThread
  @RPCMethod("relativeClipRect")
  public Rect getRelativeClipRect(int viewId)  {
    return getClipRect(viewId, true);
  }

  @MethodRunOnUIThread
  @RPCMethod("relativeLeft")
  public int getRelativeLeft(int viewId) {
    // Subtracts the current view's left from this view's left. Example: current left 100 and view
    // left 130 give 30. A missing current view counts as 0, so the result is then the absolute
    // left.
    int currentLeft = getLeft(getCurrent());
    return getLeft(viewId) - currentLeft;
  }

  @MethodRunOnUIThread
  @RPCMethod("relativeTop")
  public int getRelativeTop(int viewId) {
    // Same as getRelativeLeft on the vertical axis. Example: current top 50 and view top 80 give
    // 30.
    int currentTop = getTop(getCurrent());
    return getTop(viewId) - currentTop;
  }

  @RPCMethod("root")
  public int getRoot(int viewId) {
    return getCurrent();
  }

  @RPCMethod("title")
  public String getTitle(int viewId) { return ""; }

  @MethodRunOnUIThread
  @RPCMethod("top")
  public int getTop(int viewId) {
    ViewData viewData = viewManager.findViewData(viewId);
    if (viewData == null) return 0;

    return viewData.Top;
  }

  @MethodRunOnUIThread
  @RPCMethod("width")
  public int getWidth(int viewId) {
    android.view.View view = viewManager.findView(viewId);
    if (view == null) return 0;

    return view.getMeasuredWidth();
  }

  @MethodRunOnUIThread
  @RPCMethod("zIndex")
  public int getZIndex(int viewId) {
    ViewData viewData = viewManager.findViewData(viewId);
    if (viewData == null) return 0;

    return viewData.ZIndex;
  }

  @MethodRunOnUIThread
  @RPCMethod("invalidate")
  public void invalidate(int viewId) {
    ViewData viewData = viewManager.findViewData(viewId);
    if (viewData == null) return;

    // Invalidates the ViewData Root rather than the view found by findView, so the redraw covers
    // whatever Root holds.
    viewData.Root.invalidate();
  }

  @RPCMethod("isViewReady")
  public boolean isViewReady(int viewId) {
    return true;
  }

  @MethodRunOnUIThread
  public void registerActivatedListener(int handle, int viewId)
  {
  }

  @MethodRunOnUIThread
  public void registerDeactivatedListener(int handle, int webViewId)
  {
  }

  @MethodRunOnUIThread
  public void registerGotFocusListener(int handle, int viewHandle) {
    android.view.View view = viewManager.findView(viewHandle);
    if (view == null) return;

    // put returns false when this exact pair is already stored, so a repeated registration changes
    // nothing.
    if (!gotFocusListeners.put(viewHandle, handle)) return;
    // only the first listener for a view installs the focus change listener
    if (gotFocusListeners.get(viewHandle).size() != 1) return;

    view.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

      @Override
      public void onFocusChange(android.view.View v, boolean hasFocus) {
        // Only gaining focus fires callbacks; losing focus is ignored.
        if (hasFocus) {
          // The id is looked up again from the focused view, and -2 is taken to mean ViewManager
          // no longer knows it.
          int androidViewId = viewManager.findId(v);
          if (androidViewId != -2) {
            // Reads the multimap when focus changes, so handles added after the listener was
            // installed are notified too. Each handle gets a callback with a null payload.
            for (int handle : gotFocusListeners.get(androidViewId)) {
              objectModel.sendCallback(handle, null);
            }
          }
        }
      }
    });
  }

  @MethodRunOnUIThread
  @RPCMethod("bottomMargin")
  public void setBottomMargin(int viewId, int bottomMargin) {
    ViewData viewData = viewManager.findViewData(viewId);
    if (viewData == null) return;

    viewData.BottomMargin = bottomMargin;
    viewManager.updatePositionAndSize(viewData);
  }

  @MethodRunOnUIThread
  @RPCMethod("clipRect")
  public void setClipRect(int viewId, android.graphics.Rect clipRect) {
    setClipRect(viewId, clipRect, false);
  }

  @MethodRunOnUIThread
  @RPCMethod("height")
  public void setHeight(int viewId, int height) {
    ViewData viewData = viewManager.findViewData(viewId);
    if (viewData == null) return;

    viewData.Height = height;
    viewManager.updatePositionAndSize(viewData);
  }

  @MethodRunOnUIThread
  @RPCMethod("isVisible")
  public void setIsVisible(int viewId, boolean visible) {
    android.view.View view = viewManager.findView(viewId);
    if (view == null) return;

    // Hiding uses INVISIBLE, which on Android keeps the view's layout space, not GONE.
    view.setVisibility(visible ? android.view.View.VISIBLE : android.view.View.INVISIBLE);
  }

  @MethodRunOnUIThread
  @RPCMethod("layerType")
  public void setLayerType(int viewId, String layerType) {
    android.view.View view = viewManager.findView(viewId);
    if (view == null)  return;

    // A null name leaves the layer type unchanged.
    if (layerType == null ) return;

    // Names match without regard to case, and any name other than none, hardware or software is
    // ignored.
    if (layerType.equalsIgnoreCase("none"))
    {
      view.setLayerType(android.view.View.LAYER_TYPE_NONE, null);
      return;
    }

    if (layerType.equalsIgnoreCase("hardware"))
      view.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null);
    else if (layerType.equalsIgnoreCase("software"))
      view.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
  }

  @MethodRunOnUIThread
  @RPCMethod("left")
  public void setLeft(int viewId, int left) {
    ViewData viewData = viewManager.findViewData(viewId);
    if (viewData == null) return;

    viewData.Left = left;
    viewManager.updatePositionAndSize(viewData);
  }

  @MethodRunOnUIThread
  @RPCMethod("opacity")
  public void setOpacity(int viewId, float opacity) {
    android.view.View view = viewManager.findView(viewId);
    if (view == null) return;

    // Opacity is stored directly as alpha, so opacity 0 gives a fully transparent view and
    // opacity 1 a fully opaque one.
    view.setAlpha(opacity);
  }

  @MethodRunOnUIThread
  @RPCMethod("setPadding")
  public void setPadding(int viewId, int left, int top, int right, int bottom) {
    android.view.View view = viewManager.findView(viewId);
    if (view == null) return;

    view.setPadding(left, top, right, bottom);
  }

  @MethodRunOnUIThread
  @RPCMethod("setPosition")
  public void setPosition(int viewId, int left, int top, boolean isRelativePosition) {
    // Locks around the two coordinate setters, each of which still calls updatePositionAndSize,
    // and the final allowLayoutUpdates re-applies the layout once more.
    preventLayoutUpdates(viewId);
    // In relative mode each coordinate is offset by the current view's left or top. Example: left
    // 20 with a current left of 100 stores Left 120.
    if (isRelativePosition) {
      setRelativeLeft(viewId, left);
      setRelativeTop(viewId, top);
    } else {
      setLeft(viewId, left);
      setTop(viewId, top);
    }
    allowLayoutUpdates(viewId);
  }

  @MethodRunOnUIThread
  @RPCMethod("setPositionAndSize")
  public void setPositionAndSize(int viewId, int left, int top, int width, int height, boolean isRelativePosition) {
    // setPosition runs its own lock and unlock, which clears Locked and triggers an update before
    // setSize runs. setSize then locks and unlocks again, and the last call here finds the flag
    // already clear.
    preventLayoutUpdates(viewId);
    setPosition(viewId, left, top, isRelativePosition);
    setSize(viewId, width, height);
    allowLayoutUpdates(viewId);
  }

  @MethodRunOnUIThread
  @RPCMethod("relativeClipRect")
  public void setRelativeClipRect(int viewId, Rect clipRect) {
    setClipRect(viewId, clipRect, true);
  }

  @MethodRunOnUIThread
  @RPCMethod("relativeLeft")
  public void setRelativeLeft(int viewId, int relativeLeft) {
    // Inverse of getRelativeLeft: stores currentLeft plus relativeLeft, so the view keeps its
    // offset from the current view only as of this call.
    int currentLeft = getLeft(getCurrent());
    setLeft(viewId, currentLeft + relativeLeft);
  }

  @MethodRunOnUIThread
  @RPCMethod("relativeTop")
  public void setRelativeTop(int viewId, int relativeTop) {
    int currentTop = getTop(getCurrent());
    setTop(viewId, currentTop + relativeTop);
  }

  @MethodRunOnUIThread
  @RPCMethod("rightMargin")
  public void setRightMargin(int viewId, int rightMargin) {
    ViewData viewData = viewManager.findViewData(viewId);
    if (viewData == null) return;

    viewData.RightMargin = rightMargin;
    viewManager.updatePositionAndSize(viewData);
  }

  @MethodRunOnUIThread
  @RPCMethod("setSize")
  public void setSize(int viewId, int width, int height) {
    // Width and height are each written through their own setter, so each also calls
    // updatePositionAndSize inside the locked section.
    preventLayoutUpdates(viewId);
    setWidth(viewId, width);
    setHeight(viewId, height);
    allowLayoutUpdates(viewId);
  }

  @MethodRunOnUIThread
  @RPCMethod("top")
  public void setTop(int viewId, int top) {
    ViewData viewData = viewManager.findViewData(viewId);
    if (viewData == null) return;

    viewData.Top = top;
    viewManager.updatePositionAndSize(viewData);
  }

  @MethodRunOnUIThread
  @RPCMethod("width")
  public void setWidth(int viewId, int width) {
    ViewData viewData = viewManager.findViewData(viewId);
    if (viewData == null) return;

    viewData.Width = width;
    viewManager.updatePositionAndSize(viewData);
  }

  @MethodRunOnUIThread
  @RPCMethod("zIndex")
  public void setZIndex(int viewId, int zIndex) {
    ViewData viewData = viewManager.findViewData(viewId);
    if (viewData == null) return;

    viewData.ZIndex = zIndex;
    // Changing the z-index reorders the children of the view's Parent instead of updating position
    // and size.
    viewManager.reorderViews(viewData.Parent);
  }

  @MethodRunOnUIThread
  public void unregisterActivatedListener(int handle, int viewId) {
  }

  @MethodRunOnUIThread
  public void unregisterDeactivatedListener(int handle, int viewId)
  {
  }

  @MethodRunOnUIThread
  public void unregisterGotFocusListener(int handle, int viewHandle) {
    android.view.View view = viewManager.findView(viewHandle);
    if (view == null) return;

    // Removes only this pair. The Android listener is detached once the view has no handles left,
    // because the single installed listener serves all of them.
    if (!gotFocusListeners.remove(viewHandle, handle)) return;
    if (gotFocusListeners.containsKey(viewHandle)) return;

    view.setOnFocusChangeListener(null);
  }

  @MethodRunOnUIThread
  @RPCMethod("updateViewProperties")
  public void updateViewProperties(int viewId, JSONObject pendingLayoutUpdates) throws JSONException {
    // The keys are applied in the fixed order below, not in JSON order. When both absolute and
    // relative keys are present, the relative ones run later and win. Example: left 10 and
    // relativeLeft 5 with a current left 100 end with Left 105.
    preventLayoutUpdates(viewId);

    if (pendingLayoutUpdates.has("height")) {
      setHeight(viewId, pendingLayoutUpdates.getInt("height"));
    }

    if (pendingLayoutUpdates.has("width")) {
      setWidth(viewId, pendingLayoutUpdates.getInt("width"));
    }

    if (pendingLayoutUpdates.has("isVisible")) {
      setIsVisible(viewId, pendingLayoutUpdates.getBoolean("isVisible"));
    }

    if (pendingLayoutUpdates.has("layerType")) {
      setLayerType(viewId, pendingLayoutUpdates.getString("layerType"));
    }

    if (pendingLayoutUpdates.has("left")) {
      setLeft(viewId, pendingLayoutUpdates.getInt("left"));
    }

    if (pendingLayoutUpdates.has("top")) {
      setTop(viewId, pendingLayoutUpdates.getInt("top"));
    }

    if (pendingLayoutUpdates.has("rightMargin")) {
      setRightMargin(viewId, pendingLayoutUpdates.getInt("rightMargin"));
    }

    if (pendingLayoutUpdates.has("bottomMargin")) {
      setBottomMargin(viewId, pendingLayoutUpdates.getInt("bottomMargin"));
    }

    if (pendingLayoutUpdates.has("opacity")) {
      // JSON numbers are read as double and narrowed to float for alpha.
      setOpacity(viewId, (float) pendingLayoutUpdates.getDouble("opacity"));
    }

    if (pendingLayoutUpdates.has("zIndex")) {
      setZIndex(viewId, pendingLayoutUpdates.getInt("zIndex"));
    }

    if (pendingLayoutUpdates.has("relativeLeft")) {
      setRelativeLeft(viewId, pendingLayoutUpdates.getInt("relativeLeft"));
    }

    if (pendingLayoutUpdates.has("relativeTop")) {
      setRelativeTop(viewId, pendingLayoutUpdates.getInt("relativeTop"));
    }

    if (pendingLayoutUpdates.has("clipRect")) {
      // The clip object must hold all four edges, since getInt throws JSONException when a key is
      // missing or is not a number.
      JSONObject cr = pendingLayoutUpdates.getJSONObject("clipRect");
      setClipRect(viewId, new Rect(cr.getInt("left"), cr.getInt("top"), cr.getInt("right"), cr.getInt("bottom")));
    }

    if (pendingLayoutUpdates.has("relativeClipRect")) {
      JSONObject cr = pendingLayoutUpdates.getJSONObject("relativeClipRect");
      setRelativeClipRect(viewId, new Rect(cr.getInt("left"), cr.getInt("top"), cr.getInt("right"), cr.getInt("bottom")));
    }

    // Padding goes straight to the Android view and does not touch ViewData.
    if (pendingLayoutUpdates.has("padding")) {
      JSONObject p = pendingLayoutUpdates.getJSONObject("padding");
      setPadding(viewId, p.getInt("left"), p.getInt("top"), p.getInt("right"), p.getInt("bottom"));
    }

    allowLayoutUpdates(viewId);
  }

  @RPCMethod("activate")
  public void activate(int viewId) {
  }

  @RPCMethod("parent")
  public void setParent(int viewId, int parentViewId) {

  }

  @RPCMethod("title")
  public void setTitle(int viewId, String s) {
  }

  private Rect getClipRect(int handle, Boolean relativePosition) {
    com.lanraria.ui.view.ViewData viewData = viewManager.findViewData(handle);
    // A missing view yields an empty Rect with all edges zero, not null.
    if (viewData == null) return new Rect();

    // Copies the stored rectangle so the relative shift below does not alter ViewData.ClipRect.
    Rect clipRect = new Rect(viewData.ClipRect);
    // Moves every edge by the current view's origin. Example: stored clip (110,60,210,160) with
    // current left 100 and top 50 gives (10,10,110,110).
    if (relativePosition) {
      int currentViewTop = getTop(getCurrent());
      int currentViewLeft = getLeft(getCurrent());
      clipRect.top -= currentViewTop;
      clipRect.left -= currentViewLeft;
      clipRect.bottom -= currentViewTop;
      clipRect.right -= currentViewLeft;
    }
    return clipRect;
  }

  private void setClipRect(int handle, Rect clipRect, Boolean relativePosition) {
    // Shifts the caller's Rect in place from relative to absolute coordinates, before the view is
    // looked up, so the passed object is changed even when the view is missing.
    if (relativePosition && clipRect != null) {
      int currentViewTop = getTop(getCurrent());
      int currentViewLeft = getLeft(getCurrent());
      clipRect.top += currentViewTop;
      clipRect.left += currentViewLeft;
      clipRect.bottom += currentViewTop;
      clipRect.right += currentViewLeft;
    }

    com.lanraria.ui.view.ViewData viewData = viewManager.findViewData(handle);
    if (viewData == null) return;

    // A null rectangle removes the view's clip, and any other rectangle creates or replaces it.
    if (clipRect == null) {
      viewManager.removeClipRect(viewData);
    }
    else {
      viewManager.createOrUpdateClipRect(viewData, clipRect);
    }
  }
}
