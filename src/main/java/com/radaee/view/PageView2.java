/*
 * Abstract scrolling page viewer for a Document: it holds one ViewPage per page, a RenderThread2
 * started by open, a Scroller whose clamped position is the scroll offset, and a view-sized bitmap
 * that is recomposed on each draw. Subclasses supply pageAt and layoutPages, which the range,
 * locate and zoom code depend on. The view size can arrive before or after open, and pages are
 * built only once both are known. draw refreshes the visible range, renders and composes the
 * pages, then overlays search hits and listener drawing. The handler given to RenderThread2 turns
 * its messages into ViewListener calls, and Global.g0 switches from one shared zoom to per-page
 * scales.
 */
package com.radaee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.widget.Scroller;

import com.radaee.pdf.BMP;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.VNBlock;
import com.radaee.pdf.VNCache;

public abstract class PageView2 {
    protected Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
	protected Bitmap viewBitmap = null;
	protected Document document = null;
	protected ViewPage pages[] = null;
	protected RenderThread2 renderThread = null;
	protected PageSearcher findSession = null;
	protected int viewWidth = 0;
	protected int viewHeight = 0;
	protected int contentWidth = 0;
	protected int contentHeight = 0;
	protected float zoom = 0;
	protected float baseZoom = 1.0f;
	protected float maxZoom = 1.0f;
    protected float minZoom = Global.n;
    /**
     * The zoom ratio above which drawPages passes true to setLowRes; it is compared with
     * zoom/baseZoom, or with each page's own ratio under Global.g0.
     */
    protected float zoomThreshold = Global.o;
    protected int firstVisible = 0;
    protected int lastVisible = 0;
    /**
     * Half-open page range that updateVisiblePages last kept cached; pages that fall outside a new
     * window are recycled.
     */
    protected int cachedFirst = 0;
    protected int cachedLast = 0;
    /**
     * Half-open range recorded by prepareRender for renderPending and checkPendingRender; 0 and -1
     * mark it empty.
     */
    protected int pendingStart;
    protected int pendingEnd;
    /**
     * Pixels between pages; open and resize subtract it from the width of a portrait view to size
     * the initial square pages, and scrollToPage backs off by half of it.
     */
    protected int pageGap = 4;
	protected int backgroundColor = Global.B;
    protected ViewListener listener = null;

    protected float docWidth;
    protected float docHeight;

    public abstract int pageAt(int viewX, int viewY);
    public void onUpdate(){

    }
    protected Scroller scroller = null;
    /**
     * Bound to the looper of the thread that constructs the view; messages arriving after release
     * are dropped because renderThread is then null.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (renderThread == null)
                return;
            switch (msg.what) {
                case 0: {
                    // arg1 carries the high 32 bits and arg2 the low 32; the mask stops a negative
                    // arg2 from sign-extending over the high half, so arg1 1 and arg2 -1 give
                    // 0x1FFFFFFFF instead of -1.
                    long L = msg.arg1;
                    L <<= 32;
                    L |= msg.arg2 & 0x00000000ffffffffl;
                    if (listener != null)
                        listener.onPageCached(VNCache.getNO(L));
                    break;
                }
                // An arg1 of 1 means a hit was found, so the view scrolls to it before the
                // listener is told.
                case 1:
                    if (msg.arg1 == 1) {
                        scrollToFocus();
                        if (listener != null)
                            listener.onSearchDone(true);
                    } else {
                        if (listener != null)
                            listener.onSearchDone(false);
                    }
                    break;
                case 2: {
                    long L = msg.arg1;
                    L <<= 32;
                    L |= msg.arg2 & 0x00000000ffffffffl;
                    if (listener != null) {
                        listener.onPageLoaded(VNBlock.getPageNO(L));
                    }
                    break;
                }
                case 100:
                    if (listener != null)
                        listener.onRefresh();
                    break;
            }
            super.handleMessage(msg);
        }
    };
	/**
	 * Current and base scale per page, used only under Global.g0; resize and release clear them.
	 */
	protected float pageScales[] = null;
    protected float pageBaseScales [] = null;

    static public interface ViewListener {
        public void onDrawPage(Canvas canvas, ViewPage vpage);

        public void onPageChanged(int pageNo);

        public void onSearchDone(boolean found);

        public void onPageLoaded(int pageNo);

        public void onPageCached(int pageNo);

        public void onRefresh();
    }

    /**
     * A point in page coordinates plus the index of its page, produced by locate and consumed by
     * scrollToPosition and zoomTo.
     */
    public class PagePosition{
        public float pageX = 0;
        public float pageY = 0;
        public int pageIndex=0;
    }

	/**
	 * The context is kept because stopScroll creates fresh Scroller instances.
	 */
	protected PageView2(Context context) {
		this.context = context;
		scroller = new Scroller(context);
	}
	private BMP bmpCanvas=new BMP();

	/**
	 * Erases the bitmap to the background colour and lets each visible page render into bmpCanvas,
	 * then composes the result onto the canvas. Global.t and Global.I choose one of four
	 * composition orders, and each order calls finishDraw on every visible page.
	 */
	private void drawPages(Canvas canvas, int ofsx, int ofsy){
        int first=firstVisible;
        int last=lastVisible;
        // setLowRes receives true once zoom exceeds the threshold times the base zoom; for
        // example, a threshold of 3 and a base of 2 switch it on above zoom 6.
        boolean astemp=(zoom>zoomThreshold*baseZoom);

        viewBitmap.eraseColor(backgroundColor);
        bmpCanvas.a(viewBitmap);

        for(int i=first;i<last;i++){
            // Under Global.g0, each page compares its own scale ratio instead.
            if(Global.g0)astemp=pageScales[i]/pageBaseScales[i]>zoomThreshold;
            ViewPage vpage = pages[i];
            vpage.setLowRes(renderThread,astemp);
            vpage.renderToBmp(renderThread, bmpCanvas, ofsx, ofsy);
        }
        if (Global.t) {
            if (Global.I) {
                bmpCanvas.c(viewBitmap);
                Canvas canvas2 = new Canvas(viewBitmap);
                for (int i = firstVisible; i < last; i++) {
                    ViewPage vpage = pages[i];
                    vpage.drawToCanvas(renderThread, canvas2);
                    vpage.finishDraw();
                }
                bmpCanvas.a(viewBitmap);
            } else {
                for (int i = firstVisible; i < last; i++) {
                    ViewPage vpage = pages[i];
                    vpage.drawToBmp(bmpCanvas);
                    vpage.finishDraw();
                }
            }
            bmpCanvas.d();
            bmpCanvas.c(viewBitmap);
            canvas.drawBitmap(viewBitmap, 0, 0, null);
        } else {
            // In this branch viewBitmap reaches the canvas first, and the pages then draw straight
            // onto the canvas on top of it.
            if (Global.I) {
                bmpCanvas.c(viewBitmap);
                canvas.drawBitmap(viewBitmap, 0, 0, null);
                for (int i = firstVisible; i < last; i++) {
                    ViewPage vpage = pages[i];
                    vpage.drawToCanvas(renderThread, canvas);
                    vpage.finishDraw();
                }
            } else {
                for (int i = firstVisible; i < last; i++) {
                    ViewPage vpage = pages[i];
                    vpage.drawToBmp(bmpCanvas);
                    vpage.finishDraw();
                }
                bmpCanvas.c(viewBitmap);
                canvas.drawBitmap(viewBitmap, 0, 0, null);
            }
        }
    }
    /**
     * Used when draw is called with dbpause: pages draw whatever they already hold at the current
     * offset, with no renderToBmp pass and no finishDraw.
     */
    private void drawZooming(Canvas canvas, int ofsx, int ofsy)
    {
        int first=firstVisible;
        int last=lastVisible;
	    if( Global.t ) {
            viewBitmap.eraseColor(backgroundColor);
            Canvas canvas2= new Canvas(viewBitmap);
            for (int i = first; i < last; i++) {
                ViewPage vpage = pages[i];
                vpage.drawToCanvasAt(renderThread, canvas2, ofsx, ofsy);
            }
            bmpCanvas.a(viewBitmap);
            bmpCanvas.d();
            bmpCanvas.c(viewBitmap);
            canvas.drawBitmap(viewBitmap, 0, 0, null);
        }
        else {
            canvas.drawColor(backgroundColor);
            for (int i = first; i < last; i++) {
                ViewPage vpage = pages[i];
                vpage.drawToCanvasAt(renderThread, canvas, ofsx, ofsy);
            }
        }
    }
    /**
     * Does nothing for a null document or one without pages; if the view size is not yet known,
     * the pages array stays empty and resize fills it later.
     */
    public void open(Document doc, ViewListener lsn) {
        if( doc == null ) return;
        int view_count = doc.i();
        if( view_count <= 0 ) return;
        listener = lsn;
        document = doc;
        float[] sz = doc.l();
        docWidth = sz[0];
        docHeight = sz[1];
        findSession = new PageSearcher();
        pages = new ViewPage[view_count];
        
        renderThread = new RenderThread2(handler);
        renderThread.start();

        scroller.setFinalX(0);
        scroller.setFinalY(0);
        if (viewWidth > 0 && viewHeight > 0) {
            viewBitmap = Bitmap.createBitmap(viewWidth, viewHeight, bitmapConfig);
            zoom = 0;
            // Pages start as squares sized to the view height, or to the width minus the gap in
            // portrait; a 1080 by 1920 view with a gap of 4 gives 1076.
            int page_size = viewHeight;
            if (viewWidth <= viewHeight)
                page_size = viewWidth - pageGap;
            for (int i = 0; i < view_count; i++) {
                if (pages[i] != null) {
                    pages[i].recycle(renderThread);
                    pages[i].release(renderThread);
                }
                pages[i] = new ViewPage(doc, i, page_size, page_size, bitmapConfig);
            }
            layoutPages();
        }
    }

    /**
     * Waits for the render thread to go idle before rendering the page again at its current
     * position in the view.
     */
    public void refreshPage(ViewPage page) {
        if (pages == null || page == null) return;
        page.recycle(renderThread);
        updateVisiblePages();
        renderThread.waitIdle();
        page.renderAt(renderThread, page.getPageX() - getScrollX(), page.getPageY()-getScrollY(), viewWidth, viewHeight);
    }

    /**
     * Non-positive or unchanged sizes are ignored, and before open only the size is stored.
     */
    public void resize(int w, int h){
        if(w<=0||h<=0||(w==viewWidth&&h==viewHeight))return;
        if( pages == null ) { viewWidth=w; viewHeight=h; return; }
        stopScroll();
        // Taken before the size changes so that locate still uses the old view; after relayout the
        // same page point is put back at the new centre.
        PagePosition posc=locate(viewWidth/2,viewHeight/2);
        viewWidth=w;viewHeight=h;
        if(viewBitmap!=null)	viewBitmap.recycle();
        viewBitmap=Bitmap.createBitmap(viewWidth,viewHeight,bitmapConfig);
        int view_count = pages.length;
        int page_size = viewHeight;
        if(viewWidth<=viewHeight)page_size=viewWidth-pageGap;
        for(int i=0;i<view_count;i++){
            if( pages[i] != null)
            {
                pages[i].recycle(renderThread);
                pages[i].release(renderThread);
            }
            pages[i]=new ViewPage( document,i,page_size,page_size,bitmapConfig);
        }
        pageScales=null;
        pageBaseScales=null;
        layoutPages();
        scrollToPosition(viewWidth/2,viewHeight/2,posc);

    }

    /**
     * Freezes a running fling or scroll by swapping in a new scroller whose target is the current
     * position; nothing happens without a document or listener, or when the scroller has already
     * finished.
     */
    public final void stopScroll(){
        if( document != null && !scroller.isFinished() && listener != null )
        {
            Scroller scrolx = new Scroller(context );
            scrolx.setFinalX(scroller.getCurrX());
            scrolx.setFinalY(scroller.getCurrY());
            scroller = scrolx;
            scroller.computeScrollOffset();
        }
    }
    /**
     * Returns false with no document open; otherwise returns what Scroller.computeScrollOffset
     * reports, which is true while an animation is running.
     */
    public final boolean computeScroll(){
        return document != null && scroller.computeScrollOffset();
    }
    /**
     * ALPHA_8 is refused; the view bitmap is recreated in the new format, and pages pick the
     * format up when prepareRender reconfigures them.
     */
    public void setBitmapConfig(Bitmap.Config config)
    {
        if( bitmapConfig == config || config == Bitmap.Config.ALPHA_8 ) return;
        bitmapConfig = config;
        if( viewBitmap != null )
        {
            viewBitmap.recycle();
            viewBitmap = Bitmap.createBitmap(viewWidth, viewHeight, config);
        }
    }
    /**
     * Scrolls so that the page point in posc lands at the given view point, within the content
     * bounds.
     */
    public void scrollToPosition(int aimViewX,int aimViewY,PagePosition posc) {
        if(posc==null)return;
        ViewPage vpage=pages[posc.pageIndex];
        int scrollx=vpage.getViewX(posc.pageX)-aimViewX;
        int scrolly=vpage.getViewY(posc.pageY)-aimViewY;
        setScrollX(scrollx);
        setScrollY(scrolly);
        scroller.computeScrollOffset();
    }

    /**
     * The upper bound is applied before the lower one, so content narrower than the view pins x to
     * 0; content 800 wide in a view 1000 wide gives -200, then 0.
     */
    public void setScrollX(int x){
        if(x>contentWidth-viewWidth)x=contentWidth-viewWidth;
        if(x<0)x=0;
        scroller.setFinalX(x);
    }
    public void setScrollY(int y){
        if(y>contentHeight-viewHeight)y=contentHeight-viewHeight;
        if(y<0)y=0;
        scroller.setFinalY(y);
    }

	public void renderPending()
    {
        int i=pendingStart;
        int ofsx=getScrollX();
        int ofsy=getScrollY();

        for( ; i<pendingEnd; i++ )
            pages[i].prefetchAt(renderThread, ofsx,ofsy,viewWidth,viewHeight);
    }
    /**
     * Returns true at once for an empty range; otherwise it returns false while any pending page
     * is unrendered, and once all are rendered it calls finishPage on each and empties the range.
     */
    public boolean checkPendingRender()
    {
        int i=pendingStart;
        if(i>=pendingEnd){
            pendingStart=0;pendingEnd=-1;return true;
        }
        for( ; i<pendingEnd; i++ )
            if( !pages[i].isRendered() ) return false;

        for(i=pendingStart; i<pendingEnd; i++ )
            pages[i].finishPage();
        pendingStart=0;pendingEnd=-1;
        return true;
    }
    /**
     * Sets the shared zoom to baseZoom times fZoom, then relays out and keeps posc under the aim
     * point.
     */
    public void zoomTo(int aimViewX,int aimViewY,PagePosition posc,float fZoom) {
        zoom=baseZoom*fZoom;
        if(Global.g0)
        {
            int pagecount=document.i();
            for(int i=0;i<pagecount;i++){
                float scale_page=pageBaseScales[i]*fZoom;
                // Each page scale is clamped between that page's base scale and maxZoom; a base of
                // 0.5 with fZoom 0.8 gives 0.4, which is raised back to 0.5.
                if(scale_page<pageBaseScales[i])scale_page=pageBaseScales[i];
                if(scale_page>getMaxZoom())scale_page=  getMaxZoom();
                pageScales[i]=scale_page;
            }
        }
        layoutPages();
        scrollToPosition(aimViewX,aimViewY,posc);
    }
    /**
     * Refreshes the visible range, stops scrolling, records that range as pending and switches
     * those pages to the current bitmap format for renderPending and checkPendingRender.
     */
    public void prepareRender()
    {
        updateRange();
        if( firstVisible < 0 || lastVisible < 0 ) return;
        stopScroll();
        int i;
        pendingStart = firstVisible;
        pendingEnd = lastVisible;

        for( i = pendingStart; i < pendingEnd; i++ )
            pages[i].reconfigure(bitmapConfig);
    }

    /**
     * Resets the search, frees the pages through the render thread, destroys the thread and drops
     * the bitmap; a second call returns early because pages is null.
     */
    public void release() {
        if( pages == null ) return;
        stopScroll();
        if( findSession != null )
        {
            findSession.reset();
            findSession = null;
        }
        int view_count = pages.length;
        for(int i=0; i<view_count; i++ )
        {
            // Pages are created in index order, so the first null slot ends the loop.
            if( pages[i] != null )
            {
                pages[i].recycle(renderThread);
                pages[i].release(renderThread);
            }
            else break;
        }
        renderThread.destroy();
        renderThread = null;
        pages = null;
        pageScales = null;
        pageBaseScales = null;
        if( viewBitmap != null )
        {
            viewBitmap.recycle();
            viewBitmap = null;
        }
    }
    /**
     * Does nothing until pages exist and at least one page is visible.
     */
    public void draw(Canvas canvas, boolean dbpause) {
        if( document == null || pages == null ) return;

        updateRange();
        int first = firstVisible;
        int last = lastVisible;
        if( first < 0 || last < 0 || last <=first) return;
        int ofsx=getScrollX();
        int ofsy=getScrollY();

        if(dbpause) drawZooming(canvas, ofsx,ofsy);
        else drawPages(canvas,ofsx,ofsy);

        // Search hits and then listener drawing go over the pages, so listeners draw on top; hits
        // appear only when the selected page is in the visible range.
        int page_selected = findSession.getPageIndex();
        if( page_selected >= firstVisible && page_selected < lastVisible ) {
            findSession.drawHitsTrimmed(canvas, pages[page_selected], ofsx, ofsy);
        }
        if( listener != null ) {
            for (int idx = first; idx < last; idx++)
                listener.onDrawPage(canvas, pages[idx]);
        }
    }
    /**
     * Returns 0 when moveHit yields a hit, after scrolling to it; returns -1 when it reports none;
     * returns 1 when the search is handed to the render thread.
     */
    public int findNext(int dir) {
        if(pages == null ) return -1;

        int result = findSession.moveHit(dir);
        if(result == 1){
            if (listener != null)
                listener.onSearchDone(true);
            scrollToFocus();
            return 0;
        }
        else if(result == 0) {
            if (listener != null)
                listener.onSearchDone(false);
            return -1;
        }

        renderThread.startFind(findSession);
        return 1;
    }
    public void stopFind() {
        if(pages == null ) return;
        findSession.reset();
    }

	@Override
	protected void finalize() throws Throwable
	{
		release();
		super.finalize();
	}
	/**
	 * Converts the selected hit rectangle to content coordinates and scrolls just enough to keep
	 * it inside a margin of one eighth of the view on each side.
	 */
	protected void scrollToFocus(){
		if( pages == null ) return;
		int idx_selected = findSession.getPageIndex();
		if ( idx_selected < 0 || idx_selected >= document.i() ) return;

        int ofsx = getScrollX();
        int ofsy = getScrollY();
        float[] rect = findSession.getHitRect();
        if (rect == null)
            return;

        ViewPage vpage = pages[idx_selected];
        // Each edge is mapped with toViewX or toViewY and shifted by the page's position.
        rect[0] = vpage.toViewX(rect[0])+ vpage.getPageX();
        rect[1] = vpage.toViewY(rect[1])+ vpage.getPageY();
        rect[2] = vpage.toViewX(rect[2])+ vpage.getPageX();
        rect[3] = vpage.toViewY(rect[3])+ vpage.getPageY();
		// The left edge is checked before the right edge. With an 800-wide view, a hit from 500 to
		// 1500 and ofsx 600, ofsx drops to 400, then rises to 800 because 400 < 1500 - 700. For
		// hits wider than three quarters of the view, the right edge wins.
		if (ofsx > rect[0] - viewWidth / 8)
            ofsx = (int) rect[0] - viewWidth / 8;
        if (ofsx < rect[2] - viewWidth * 7 / 8)
            ofsx = (int) rect[2] - viewWidth * 7 / 8;
        if (ofsy > rect[1] - viewHeight / 8)
            ofsy = (int) rect[1] - viewHeight / 8;
        if (ofsy < rect[3] - viewHeight * 7 / 8)
            ofsy = (int) rect[3] - viewHeight * 7 / 8;
        if (ofsx > contentWidth - viewWidth)
            ofsx = contentWidth - viewWidth;
        if (ofsx < 0)
            ofsx = 0;
        if (ofsy > contentHeight - viewHeight)
            ofsy = contentHeight - viewHeight;
        if (ofsy < 0)
            ofsy = 0;
        stopScroll();
        scroller.setFinalX(ofsx);
        scroller.setFinalY(ofsy);
        // The dual layout also jumps to the hit's page through scrollToPage.
        if(this instanceof  PDFLayoutDual){
            scrollToPage(idx_selected);
        }
	}

    public void find(String text, boolean b_match_case, boolean b_word) {
        findText(text,b_match_case,b_word,false);
    }

    /**
     * Starts from the page under the point a quarter of the way into the view, after resetting any
     * earlier session.
     */
    public void findText(String text, boolean b_match_case, boolean b_word, boolean b_skip_chart) {
        if(pages==null)return;
        int pgno = pageAt(viewWidth / 4, viewHeight / 4);
        findSession.reset();
        findSession.startSearchWithOptions(document, pgno, text, b_match_case, b_word, b_skip_chart);
    }

    public boolean fling(int x1, int y1, float x, float y, float velocityX, float velocityY) {
        scroller.abortAnimation();
        scroller.forceFinished(true);
        // Velocities are negated because the content moves opposite to the finger, and the bounds
        // let the scroller run one view past each end; getScrollX and getScrollY clamp the result.
        scroller.fling(getScrollX(), getScrollY(), (int) -velocityX,
                (int) -velocityY, -viewWidth,
                contentWidth, -viewHeight,
                contentHeight);

        return true;
    }

    // keeps the pages around the visible area (grown by the zoom ratio) cached, recycling the rest
    protected void updateVisiblePages() {
        // The window reaches beyond the view on every side by the view size times the zoom ratio,
        // so a ratio of 2 on a 1000-wide view spans x from -2000 to 3000.
        float scaleRatio=1.0f;
        if( Global.g0 ) {
            scaleRatio = pageScales[currentPage] / pageBaseScales[currentPage];
        } else {
            scaleRatio = zoom / baseZoom;
        }

        PagePosition pos0 = locate((int) (-viewWidth * scaleRatio), (int) (-viewHeight * scaleRatio));
        PagePosition pos1 = locate(viewWidth + (int) (viewWidth * scaleRatio), viewHeight + (int) (viewHeight * scaleRatio));
        if (pos0 == null || pos1 == null) {
            return;
        }
        int t;
        int page0 = pos0.pageIndex;
        int page1 = pos1.pageIndex;
        if (page0 >= 0 && page1 >= 0) {
            // page0 becomes the upper bound, page1 the lower bound
            if (page0 <= page1) {
                t = page0;
                page0 = page1;
                page1 = t;
            }

            // Now page0 is the exclusive upper end and page1 the lower end; cached pages below
            // page1, or at or above page0, are recycled before the two are swapped back.
            ++page0;

            if (cachedFirst < page1) {
                t = cachedLast;
                if (page1 <= t)
                    t = page1;

                for (int i = cachedFirst; i < t; i++)
                    pages[i].recycle(renderThread);
            }

            if (cachedLast > page0) {
                t = cachedFirst;
                if (page0 >= t)
                    t = page0;
                for (int i = t; i < cachedLast; i++)
                    pages[i].recycle(renderThread);
            }

            t = page0;
            page0 = page1;
            page1 = t;
        } else {
            for (int i = firstVisible; i < lastVisible; i++)
                pages[i].recycle(renderThread);
        }

        cachedFirst = page0;
        cachedLast = page1;

        // unloadPage is called outward from the current page, alternating below and above it, then
        // for whatever remains on either side, so the pages nearest the current one come first.
        t = currentPage;
        int pos = currentPage + 1;
        for (; t > pos0.pageIndex && pos < pos1.pageIndex; t--, pos++) {
            pages[t].unloadPage(renderThread);
            pages[pos].unloadPage(renderThread);
        }
        for (; pos < pos1.pageIndex; pos++)
        {
            pages[pos].unloadPage(renderThread);
        }
        for (; t > pos0.pageIndex; t--)
        {
            pages[t].unloadPage(renderThread);
        }
        // A single edge page gets selectRange; otherwise the last page gets selectEnd, the first
        // gets selectStart, and every page between them goes to unloadPage.
        ViewPage vpage0 = pages[pos0.pageIndex];
        ViewPage vpage1 = pages[pos1.pageIndex];
        if (vpage0 == vpage1) {
            vpage0.selectRange(renderThread, pos0.pageX, pos0.pageY, pos1.pageX, pos1.pageY);
        } else {
            vpage1.selectEnd(renderThread, pos1.pageX, pos1.pageY);
            vpage0.selectStart(renderThread, pos0.pageX, pos0.pageY);
            if(pos1.pageIndex>pos0.pageIndex) {
                for (pos = pos0.pageIndex + 1; pos < pos1.pageIndex; pos++)
                    pages[pos].unloadPage(renderThread);
            }else if(pos0.pageIndex>pos1.pageIndex){
                for(pos=pos1.pageIndex+1;pos<pos0.pageIndex;pos++)
                    pages[pos].unloadPage(renderThread);
            }
        }
    }
    // recomputes the visible page range and stops rendering of pages that left it
    protected void updateRange() {
        int vrange0;
        int vrange1;
        int vrange2, vrange3;

        // The view's corners give the first and last visible pages; the range is half-open, so the
        // larger index is incremented.
        vrange0 = pageAt(0, 0);
        vrange1 = pageAt(viewWidth, viewHeight);

        if( vrange0 >= 0 && vrange1 >= 0 )
        {
            if( vrange0 > vrange1 )
            {
                vrange2 = vrange1;
                vrange3 = vrange0;
            }
            else
            {
                vrange2 = vrange0;
                vrange3 = vrange1;
            }
            ++vrange3;
            // Pages that left the range get stopRender; an old range of 3 to 6 and a new one of 5
            // to 8 stop pages 3 and 4.
            if( firstVisible < vrange2 ) {
                vrange1 = lastVisible;
                if(vrange2<=vrange1)vrange1=vrange2;
                for( int i = firstVisible; i < vrange1; i++)
                    pages[i].stopRender(renderThread);
            }
            if( lastVisible > vrange3 ){
                vrange1=firstVisible;
                if(vrange3>=vrange1)vrange1=vrange3;
                for( int i = vrange1; i < lastVisible; i++ )
                    pages[i].stopRender(renderThread);
            }
        }
        else
        {
            // If either corner hits no page, every previously visible page is stopped, and the
            // negative bound makes draw and prepareRender return.
            vrange2 = vrange0;
            vrange3 = vrange1;
            for( int i = firstVisible; i < lastVisible; i++ )
                pages[i].stopRender(renderThread);
        }

        firstVisible = vrange2;
        lastVisible = vrange3;
        if (listener != null) {


            // The current page is the one under the point a quarter of the way into the view, and
            // onPageChanged fires only when it changes.
            int center_page = pageAt(viewWidth / 4, viewHeight / 4);
            if (center_page != currentPage) {
                currentPage = center_page;
                listener.onPageChanged(currentPage);
            }
        }
        if( Global.I )
            updateVisiblePages();
    }
    public final int getViewHeight(){return viewHeight;}
    public final float getMaxZoom(){return maxZoom;}
    public final float getBaseZoom(){
        // Under Global.g0, getBaseZoom and getZoom report the current page's scales instead of the
        // shared values.
        if(Global.g0&&pageBaseScales!=null&&currentPage>-1) {
           return pageBaseScales[currentPage];
        }
       return baseZoom;
    }

    /**
     * Out-of-range indexes are clamped to the first or last page.
     */
    public final ViewPage getPage(int pageno) {
        if( pageno < 0 ) pageno = 0;
        return pages[pageno > pages.length - 1 ? pages.length - 1 : pageno];
    }
    /**
     * Returns null when the view size is unknown or no page lies under the point; otherwise it
     * adds the scroll offset and converts to page coordinates.
     */
    public PagePosition locate(int viewX,int viewY){
        if(viewWidth<=0||viewHeight<=0)return null;
        int vpgidx=pageAt(viewX,viewY);
        if(vpgidx<0)return null;
        int docX=viewX+getScrollX(); int docY=viewY+getScrollY();

        ViewPage vpage= pages[vpgidx];
        PagePosition posc=new PagePosition();
        posc.pageX=vpage.toPageX(docX);
        posc.pageY=vpage.toPageY(docY);
        posc.pageIndex=vpgidx;
        return posc;
    }
        public final float getZoom(){
        if(Global.g0&&pageScales!=null&&currentPage>-1){
            return pageScales[currentPage];
        }
        return zoom;
    }
    public final  int getViewWidth(){return viewWidth;}
    public final int getScrollX(){
        int x=scroller.getCurrX();
        if(x>contentWidth-viewWidth)x=contentWidth-viewWidth;
        if(x<0)x=0;
        return x;
    }
    public final int getScrollY(){
        int y=scroller.getCurrY();
        if(y>contentHeight-viewHeight)y=contentHeight-viewHeight;
        if(y<0)y=0;
        return y;
    }
    public final float getZoomRatio(){
        if(Global.g0&&currentPage<pageScales.length)
        {
            float ratio=pageScales[currentPage]/ pageBaseScales[currentPage];
            return ratio;
        }
        return zoom/ baseZoom;
    }

    /**
     * Stays -1 until updateRange first finds a page, and getZoom and getBaseZoom fall back to the
     * shared values while it does.
     */
    protected int currentPage=-1;
    private Context context;

    public abstract void layoutPages();

    public void scrollToPage(int pageIndex){
        if (pages == null || pageIndex < 0 || pageIndex >= pages.length) {
            return;
        }
        // Puts the page's top-left corner just inside the view, backed off by half the gap (2
        // pixels for the default gap of 4), then clamps to the content.
        float scrollX = pages[pageIndex].getPageX() - pageGap / 2;
        float scrollY = pages[pageIndex].getPageY() -  pageGap / 2;
        if (scrollX > contentWidth - viewWidth) scrollX = contentWidth - viewWidth;
        if (scrollX < 0) scrollX = 0;
        if (scrollY > contentHeight - viewHeight) scrollY = contentHeight - viewHeight;
        if (scrollY < 0) scrollY = 0;
        scroller.setFinalX((int) scrollX);
        scroller.setFinalY((int) scrollY);
        scroller.computeScrollOffset();
    }
}
