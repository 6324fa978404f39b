/*
 * Declares the contract of a document viewer and its host. The host calls its operations to
 * configure display, move between pages, search text and pass on pause and resume. The viewer
 * reports back through the nested listener: page changes, rendering, scrolling, zoom, selection,
 * form, link, script alert and error events.
 */
package com.radaee.view;

import android.graphics.Canvas;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;

public interface DocumentView {
    /**
     * Marker with no members; PageView implements it, and the listener's draw and selection
     * callbacks receive it.
     */
    interface PageHost { }

    interface ViewListener {
        void onPageChanged(int pageno);
        void onPageRendered(int pageno, Page.Annotation item);
        void onScroll(float x, float y);
        void onZoomChanged(int zoom);
        void onAnnotations(int[] values, String text);
        void onError(String err);
        void onPageDraw(Canvas canvas, PageHost pageHost);
        void onPageSelected(PageHost pageHost);
        void onBusy(boolean busy);
        void onClose();
        void onTextFound(String key_word);
        void onUriOpened(String uri);
        void onTextSelected(String text);
        void onFormChanged(String editType);
        void onJsAlert(String msg);
        boolean onTap(float x, float y);
        void onLayoutComplete();
        void onRenderStart();
    }

    Document getDocument();

    void setDisplayMode(int mode);

    void setScrollMode(int mode);

    void setBorder(int border);

    void setBackground(int background);

    void setPageIndex(int index);

    void onPause();

    void onResume();

    void gotoPage(int index);

    void clearSelection();

    void setPageMode(int mode);

    void searchText(String text, boolean mc, boolean ww);

    void refresh();

    void setZoomLevel(int zoom);

    void reset();

    void requestLayout();

    boolean isReady();

    int getPageCount();

    void previousPage();

    void nextPage();

    public void setPageAnimated(int what);
}
