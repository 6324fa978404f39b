package com.lanraria.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewManagerTest {
    ViewManager viewManager;
    RelativeLayout root;
    Factory factory;

    static class RemovableView extends View implements Removable {
        int removed;

        RemovableView() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void remove() {
            removed++;
        }
    }

    static class Factory extends ViewFactory {
        ViewParent parentSeen;

        Factory(ViewManager viewManager) {
            super(viewManager);
        }

        @Override
        protected View createView(int viewId, ViewParent parent) {
            parentSeen = parent;
            return new RemovableView();
        }
    }

    @Before
    public void setUp() {
        viewManager = new ViewManager();
        root = new RelativeLayout(RuntimeEnvironment.getApplication());
        viewManager.setRoot(root);
        factory = new Factory(viewManager);
    }

    @Test
    public void createdViewIsRegisteredPositionedReorderedClippedAndRemoved() {
        int id = factory.create();
        RemovableView view = (RemovableView) viewManager.findView(id);
        assertSame(root, factory.parentSeen);
        assertSame(root, view.getParent());
        assertEquals(id, viewManager.findId(view));
        assertTrue(viewManager.exists(id));

        ViewData data = viewManager.findViewData(id);
        data.Left = 10;
        data.Top = 20;
        data.Width = 300;
        data.Height = 200;
        data.RightMargin = 5;
        viewManager.updatePositionAndSize(data);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(300, params.width);
        assertEquals(200, params.height);
        assertEquals(5, params.rightMargin);

        int otherId = factory.create();
        View other = viewManager.findView(otherId);
        assertSame(other, root.getChildAt(1));
        data.ZIndex = 5;
        viewManager.reorderViews(root);
        assertSame(view, root.getChildAt(1));

        viewManager.createOrUpdateClipRect(data, new Rect(4, 8, 104, 58));
        LinearLayout clip = (LinearLayout) view.getParent();
        assertSame(root, clip.getParent());
        RelativeLayout.LayoutParams clipParams = (RelativeLayout.LayoutParams) clip.getLayoutParams();
        assertEquals(4, clipParams.leftMargin);
        assertEquals(8, clipParams.topMargin);
        assertEquals(100, clipParams.width);
        assertEquals(50, clipParams.height);
        LinearLayout.LayoutParams inner = (LinearLayout.LayoutParams) view.getLayoutParams();
        assertEquals(6, inner.leftMargin);
        assertEquals(12, inner.topMargin);

        viewManager.removeClipRect(data);
        assertSame(root, view.getParent());
        assertNull(data.ClipView);
        assertEquals(10, ((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin);

        viewManager.remove(id);
        assertEquals(1, view.removed);
        assertNull(view.getParent());
        assertFalse(viewManager.exists(id));
        assertEquals(ViewManager.INVALID_VIEW_ID, viewManager.findId(view));

        viewManager.removeAll();
        assertEquals(0, root.getChildCount());
        assertEquals(1, ((RemovableView) other).removed);
    }

    @Test
    public void lockedViewKeepsItsLayout() {
        ViewData data = viewManager.findViewData(factory.create());
        data.Left = 10;
        viewManager.updatePositionAndSize(data);
        data.Locked = true;
        data.Left = 99;
        viewManager.updatePositionAndSize(data);
        assertEquals(10, ((RelativeLayout.LayoutParams) data.View.getLayoutParams()).leftMargin);
    }

    @Test
    public void withoutRootNothingIsCreated() {
        viewManager.setRoot(null);
        assertEquals(ViewManager.INVALID_VIEW_ID, factory.create());
        viewManager.remove(12345);
    }

    @Test
    public void layoutParamsFollowTheParentType() {
        LinearLayout linear = new LinearLayout(RuntimeEnvironment.getApplication());
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewManager.generateLayoutParams(linear, 1, 2, 3, 4, 5, 6);
        assertEquals(1, params.leftMargin);
        assertEquals(0, params.rightMargin);
        RelativeLayout subclass = new RelativeLayout(RuntimeEnvironment.getApplication()) { };
        assertFalse(viewManager.generateLayoutParams(subclass, 1, 2, 3, 4, 5, 6) instanceof RelativeLayout.LayoutParams);
    }
}
