/*
 * Exposes view geometry, visibility, opacity, z-order and clip rectangles over JSON-RPC under
 * "ui.view", addressing views by integer id. Getter and setter pairs share one RPC name. Setters
 * write into the ViewData found by id and then call UpdatePositionAndSize or ReorderViews from the
 * base class. "Relative" variants offset values by the position of the view returned by
 * getCurrent(). Unknown ids are ignored by setters, while getters return defaults such as 0, 1.0f,
 * false or an empty Rect.
 */
package com.lanraria.android.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.lanraria.android.json.rpc.RPCInterface;
import com.lanraria.android.json.rpc.RPCMethod;
import com.lanraria.android.objectmodel.core.ObjectModel;

@RPCInterface("ui.view")
public class ViewManager extends ViewManagerBase {
	
	/**
	 * Returns true only for ACTION_MOVE, consuming drags so the web view cannot scroll or pan;
	 * taps and other actions still reach it.
	 */
	private View.OnTouchListener webViewLockDownOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return event.getAction() == MotionEvent.ACTION_MOVE;
		}
		
	};

	public ViewManager(Context context, ObjectModel objectModel) {
		super(context, objectModel);
	}
	
	/**
	 * RPC opacity is View alpha. Example: opacity 0.25 sets alpha 0.25.
	 */
	@RPCMethod("opacity")
	public void setOpacity(int viewId, float opacity) {
		View view = findView(viewId);
		if (view != null)
			view.setAlpha(opacity);
	}
	
	@RPCMethod("opacity")
	public float getOpacity(int viewId) {
		View view = findView(viewId);
		// An unknown id reports full opacity, 1.0f, rather than 0.
		if (view != null)
			return view.getAlpha();
		else
			return 1.0f;
	}
	
	@RPCMethod("rightMargin")
	public void setRightMargin(int viewId, int value) {
		ViewData viewData = findViewData(viewId);
		if (viewData != null) {
			// The margin is stored in ViewData first and only applied to the real view by
			// UpdatePositionAndSize.
			viewData.RightMargin = value;
			UpdatePositionAndSize(viewData);
		}
	}
	
	@RPCMethod("bottomMargin")
	public void setBottomMargin(int viewId, int value) {
		ViewData viewData = findViewData(viewId);
		if (viewData != null) {
			viewData.BottomMargin = value;
			UpdatePositionAndSize(viewData);
		}
	}
	
	@RPCMethod("left")
	public void setLeft(int viewId, int value) {
		ViewData viewData = findViewData(viewId);
		if (viewData != null) {
			viewData.Left = value;
			UpdatePositionAndSize(viewData);
		}
	}
	
	@RPCMethod("left")
	public int getLeft(int viewId) {
		ViewData viewData = findViewData(viewId);
		// Unknown ids read as 0, and the relative getters and setters rely on this when the
		// current view is missing.
		return viewData == null ? 0 : viewData.Left;
	}
	
	@RPCMethod("top")
	public void setTop(int viewId, int value) {
		ViewData viewData = findViewData(viewId);
		if (viewData != null) {
			viewData.Top = value;
			UpdatePositionAndSize(viewData);
		}
	}
	
	@RPCMethod("top")
	public int getTop(int viewId) {
		ViewData viewData = findViewData(viewId);
		return viewData == null ? 0 : viewData.Top;
	}
	
	@RPCMethod("relativeLeft")
	public void setRelativeLeft(int viewId, int relativeLeft) {
		// Example: if the current view's left is 100, setRelativeLeft(id, 30) stores left 130.
		// With no current view, currentLeft is 0 and the value is used as absolute.
		int currentLeft = getLeft(getCurrent());
		setLeft(viewId, currentLeft + relativeLeft);
	}
	
	@RPCMethod("relativeLeft")
	public int getRelativeLeft(int viewId) {
		int currentLeft = getLeft(getCurrent());
		int viewIdLeft = getLeft(viewId);
		// Inverse of setRelativeLeft: a view at left 130 with the current view at 100 reports 30.
		return viewIdLeft - currentLeft;
	}
	
	@RPCMethod("relativeTop")
	public void setRelativeTop(int viewId, int relativeTop) {
		int currentTop = getTop(getCurrent());
		setTop(viewId, currentTop + relativeTop);
	}
	
	@RPCMethod("relativeTop")
	public int getRelativeTop(int viewId) {
		int currentTop = getTop(getCurrent());
		int viewIdTop = getTop(viewId);
		return viewIdTop - currentTop;
	}
	
	@RPCMethod("width")
	public void setWidth(int viewId, int value) {
		ViewData viewData = findViewData(viewId);
		if (viewData != null) {
			viewData.Width = value;
			UpdatePositionAndSize(viewData);
		}
	}
	
	@RPCMethod("width")
	public int getWidth(int viewId) {
		ViewData viewData = findViewData(viewId);
		return viewData == null ? 0 : viewData.Width;
	}
	
	@RPCMethod("height")
	public void setHeight(int viewId, int value) {
		ViewData viewData = findViewData(viewId);
		if (viewData != null) {
			viewData.Height = value;
			UpdatePositionAndSize(viewData);
		}
	}
	
	@RPCMethod("height")
	public int getHeight(int viewId) {
		ViewData viewData = findViewData(viewId);
		return viewData == null ? 0 : viewData.Height;
	}
	
	@RPCMethod("zIndex")
	public void setZIndex(int viewId, int value) {
		ViewData viewData = findViewData(viewId);
		if (viewData != null) {
			viewData.ZIndex = value;
			// Changing ZIndex reorders all siblings under the view's parent, not just this view.
			ReorderViews(viewData.Parent);
		}
	}
	
	@RPCMethod("zIndex")
	public int getZIndex(int viewId) {
		ViewData viewData = findViewData(viewId);
		return viewData == null ? 0 : viewData.ZIndex;
	}
	
	@RPCMethod("isVisible")
	public boolean getIsVisible(int viewId) {
		View view = findView(viewId);
		return view != null ? view.getVisibility() == View.VISIBLE : false;
	}
	
	@RPCMethod("isVisible")
	public void setIsVisible(int viewId, boolean isVisible) {
		View view = findView(viewId);
		if (view != null)
			view.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
	}
	
	@RPCMethod("clipRect")
	public Rect getClipRect(int viewId) {
		return getClipRect(viewId, false);
	}
	
	@RPCMethod("relativeClipRect")
	public Rect getRelativeClipRect(int viewId) {
		return getClipRect(viewId, true);
	}
	
	@RPCMethod("clipRect")
	public void setClipRect(int viewId, Rect rect) {
		setClipRect(viewId, rect, false);
	}
	
	@RPCMethod("relativeClipRect")
	public void setRelativeClipRect(int viewId, Rect rect) {
		setClipRect(viewId, rect, true);
	}
	
	private Rect getClipRect(int viewId, Boolean relative) {
		Rect rect = null;
		ViewData viewData = findViewData(viewId);
		if (viewData == null)
			rect = new Rect();
		else {
			// Returned as a copy, so callers cannot change the stored clip rectangle through it;
			// an unknown id yields an empty Rect.
			rect = new Rect(viewData.ClipRect);
			if (relative) {
				int currentTop = getTop(getCurrent());
				int currentLeft = getLeft(getCurrent());
				// Example: stored clip (left 110, top 50, right 210, bottom 150) with the current
				// view at left 100 and top 40 gives (10, 10, 110, 110).
				rect.top -= currentTop;
				rect.left -= currentLeft;
				rect.bottom -= currentTop;
				rect.right -= currentLeft;
			}
		}
		return rect;
	}
	
	private void setClipRect(int viewId, Rect rect, Boolean relative) {
		// The caller's Rect is shifted in place by the current view's offset before it is stored.
		if (relative && rect != null) {
			int currentTop = getTop(getCurrent());
			int currentLeft = getLeft(getCurrent());
			rect.top += currentTop;
			rect.left += currentLeft;
			rect.bottom += currentTop;
			rect.right += currentLeft;
		}
		ViewData viewData = findViewData(viewId);
		if (viewData != null) {
			// A null rect removes the view's clip instead of setting one.
			if (rect == null)
				removeClipRect(viewData);
			else
				createOrUpdateClipRect(viewData, rect);
		}
	}
	
	public void lock(int viewId) {
		ViewData viewData = findViewData(viewId);
		if (viewData != null)
			viewData.Locked = true;
	}
	
	public void unlock(int viewId) {
		ViewData viewData = findViewData(viewId);
		// Unlocking a view that is not locked does nothing; otherwise the stored position and size
		// are applied again at once.
		if (viewData != null && viewData.Locked) {
			viewData.Locked = false;
			UpdatePositionAndSize(viewData);
		}
	}
	
	public void invalidate(int viewId) {
		ViewData viewData = findViewData(viewId);
		if (viewData != null)
			viewData.Root.invalidate();
	}
	
	public void lockdown() {
		// Acts only on the web view that made the current call, as held in
		// ObjectModel.CurrentCallingView.
		if (ObjectModel.CurrentCallingView != null) {
			WebView webview = ObjectModel.CurrentCallingView;
			webview.getSettings().setSupportZoom(false);
			webview.getSettings().setUseWideViewPort(false);
			webview.setOnTouchListener(webViewLockDownOnTouchListener);
		}
	}
	
	public void releaseLockdown() {
		if (ObjectModel.CurrentCallingView != null) {
			WebView webview = ObjectModel.CurrentCallingView;
			// Zoom and wide viewport are turned on unconditionally, not restored to the values
			// they had before lockdown.
			webview.getSettings().setSupportZoom(true);
			webview.getSettings().setUseWideViewPort(true);
			webview.setOnTouchListener(null);
		}
	}

}
