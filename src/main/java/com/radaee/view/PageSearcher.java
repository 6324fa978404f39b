/*
 * Searches a document page by page for a pattern, steps the current hit forward or backward, and
 * paints every hit on the loaded page, with the current hit in its own color. moveHit moves within
 * the loaded page when it can. When the page runs out of hits, it returns -1 and clears idle,
 * which means searchPages must be run to walk pages in direction dir until one has hits or the
 * document ends. searchPages signals completion through a notify-or-latch pair. drawHits,
 * drawHitsTrimmed, reset and moveHit wait on that signal while a search is running. reset sets
 * idle before it waits, which makes searchPages stop at its next loop check. Only one page and its
 * finder are open at a time, and they are closed whenever the search moves to another page or
 * stops.
 */
package com.radaee.view;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;

public class PageSearcher {
	private String search_string = null;

	private boolean match_case = false;
	private boolean whole_word = false;
	private boolean alef_lam_unification = false;

	/**
	 * Index of the page being searched or shown. It may lie outside 0..pageCount-1 until
	 * searchPages clamps it or stops.
	 */
	private int page_no = -1;

	/**
	 * Index of the current hit on the loaded page. It runs from -1 (before the first hit) up to
	 * hit_cnt (past the last hit), and those two ends mean another page is needed.
	 */
	private int hit_no = -1;
	private int hit_cnt = 0;

	private Page page = null;
	private Document doc = null;
	private Page.Finder hits = null;

	/**
	 * Sign of the last moveHit step: negative searches backward, and zero or positive searches
	 * forward.
	 */
	private int dir = 0;
	/**
	 * False while a page walk requested by moveHit is pending or running. Setting it to true makes
	 * searchPages give up.
	 */
	private boolean idle = true;
    private boolean signalled = false;
    private boolean waiting = false;

    private Paint cur_paint = new Paint();
	private Paint other_paint = new Paint();
    private synchronized void wakeSearcher() {
        if(waiting)
            notify();
        else
            signalled = true;
    }
    /**
     * Clears any stale latch before a new search, so that the next awaitSignal waits for that
     * search's own completion.
     */
    private synchronized void resetSignal() {
        signalled = false;
        waiting = false;
    }
    private synchronized void awaitSignal() {
        try
        {
            if(signalled)
                signalled = false;
            else {
                waiting = true;
                wait();
                waiting = false;
            }
        }
        catch (Exception e) {
        }
    }
	/**
	 * Looks for any of sixteen code points in the Arabic diacritic range U+064B–U+0652 and the
	 * lam-alef ligature forms U+FEF5–U+FEFC.
	 */
	private boolean hasDiacritics(String text) {
		return text.contains("\uFEF7") || text.contains("\uFEF8") ||
			   text.contains("\uFEFC") || text.contains("\uFEFB") ||
			   text.contains("\uFEF9") || text.contains("\uFEFA") ||
			   text.contains("\uFEF5") || text.contains("\uFEF6") ||
			   text.contains("\u064E") || text.contains("\u0650") ||
			   text.contains("\u064F") || text.contains("\u064B") ||
			   text.contains("\u064D") || text.contains("\u064C") ||
			   text.contains("\u0652") || text.contains("\u0651");
	}
	private void drawHitRects(Canvas canvas, PageView view, int i, Paint paint, int scrollX, int scrollY)
	{
		int start = hits.getStartChar(i);
		// The highlighted span is assumed to be exactly as many characters as the pattern,
		// starting at the hit's first character.
		int end = start + search_string.length();
		float dt[] = new float[4];
		float ct[] = new float[4];
		float rect[] = new float[4];
		page.getCharRect(start, dt);
		ct[0] = dt[0];
		ct[1] = dt[1];
		ct[2] = dt[2];
		ct[3] = dt[3];
		for(int j = start+1; j < end; j++)
		{
			page.getCharRect(j, dt);
			// Adjacent characters merge into one box only if they share top and bottom and the
			// horizontal gap is under half the glyph height. For example, with box [10,100,20,112]
			// and next char [21,100,30,112], h is 6. Since 20+6 > 21, the box grows to right edge
			// 30. A char at x 27 would start a new box.
			float h = (dt[3] - dt[1]) / 2;
			if(ct[1] != dt[1] || ct[3] != dt[3] || ct[2] + h <= dt[0] || ct[0] - h >= dt[2])
			{
				rect[0] = view.toViewX(ct[0]) - scrollX;
				rect[3] = view.toViewY(ct[3]) - scrollY;
				rect[2] = view.toViewX(ct[2]) - scrollX;
				rect[1] = view.toViewY(ct[1]) - scrollY;
				// The box's index-3 edge is passed as the canvas top and index-1 as the bottom,
				// after converting through the view.
				canvas.drawRect(rect[0], rect[3], rect[2], rect[1], paint);
				ct[0] = dt[0];
				ct[1] = dt[1];
				ct[2] = dt[2];
				ct[3] = dt[3];
			}
			else
			{
				if(ct[0] > dt[0])
					ct[0] = dt[0];
				if(ct[2] < dt[2])
					ct[2] = dt[2];
			}
		}
		// Flushes the last box, which the loop never draws itself.
		rect[0] = view.toViewX(ct[0]) - scrollX;
		rect[3] = view.toViewY(ct[3]) - scrollY;
		rect[2] = view.toViewX(ct[2]) - scrollX;
		rect[1] = view.toViewY(ct[1]) - scrollY;
		canvas.drawRect(rect[0], rect[3], rect[2], rect[1], paint);
	}
	private void drawHitRectsTrimmed(Canvas canvas, ViewPage view, int i, Paint paint, int scrollX, int scrollY)
	{
		int start = hits.getStartChar(i);
		// Unlike drawHitRects, the span comes from the finder's own end, so it can differ from the
		// pattern length when blanks were skipped.
		int end = hits.getEndChar(i);
		if (hasDiacritics(page.getCharsString(start, end)))
			end--;
		float dt[] = new float[4];
		float ct[] = new float[4];
		float rect[] = new float[4];
		page.getCharRect(start, dt);
		ct[0] = dt[0];
		ct[1] = dt[1];
		ct[2] = dt[2];
		ct[3] = dt[3];
		for(int j = start+1; j < end; j++)
		{
			page.getCharRect(j, dt);
			float h = (dt[3] - dt[1]) / 2;
			if(ct[1] != dt[1] || ct[3] != dt[3] || ct[2] + h <= dt[0] || ct[0] - h >= dt[2])
			{
				rect[0] = view.toViewX(ct[0]) - scrollX;
				rect[3] = view.toViewY(ct[3]) - scrollY;
				rect[2] = view.toViewX(ct[2]) - scrollX;
				rect[1] = view.toViewY(ct[1]) - scrollY;
				canvas.drawRect(rect[0], rect[3], rect[2], rect[1], paint);
				ct[0] = dt[0];
				ct[1] = dt[1];
				ct[2] = dt[2];
				ct[3] = dt[3];
			}
			else
			{
				if(ct[0] > dt[0])
					ct[0] = dt[0];
				if(ct[2] < dt[2])
					ct[2] = dt[2];
			}
		}
		rect[0] = view.toViewX(ct[0]) - scrollX;
		rect[3] = view.toViewY(ct[3]) - scrollY;
		rect[2] = view.toViewX(ct[2]) - scrollX;
		rect[1] = view.toViewY(ct[1]) - scrollY;
		canvas.drawRect(rect[0], rect[3], rect[2], rect[1], paint);
	}
	protected int searchPages() {
		int pg_cnt = doc.getPageCount();
		int ret = 1;
		if(dir < 0) {
			// Loops until a page with at least one hit is loaded, or until the search runs past
			// page 0 or is cancelled through idle.
			while (page == null || hit_no < 0) {
				if (page_no < 0 || idle) break;
				if(page == null) {
					// Clamps a start index past the end to the last page. A new page starts at its
					// last hit because the walk is moving backward.
					if (page_no >= pg_cnt)
						page_no = pg_cnt - 1;
					page = doc.getPage(page_no);
					page.prepareText();
					if(alef_lam_unification)
						hits = page.findOpenSkipBlank(search_string, match_case, whole_word, true);
					else
						hits = page.findOpen(search_string, match_case, whole_word);
					if(hits == null) hit_cnt = 0;
					else hit_cnt = hits.getCount();
					hit_no = hit_cnt - 1;
				}
				// A page with no hits is closed at once and the walk moves one page earlier.
				if(hit_no < 0)
				{
					if (hits != null) {
						hits.close();
						hits = null;
					}
					page.close();
					page = null;
					hit_cnt = 0;
					page_no--;
				}
			}
			// When cancelled or out of pages, nothing stays open and 0 is returned. Otherwise 1
			// means page and hit_no point at a valid hit.
			if (idle || page_no < 0) {
				if (hits != null) {
					hits.close();
					hits = null;
				}
				if (page != null) {
					page.close();
					page = null;
				}
				ret = 0;
			}
		}
		else
		{
			while(page == null || hit_no >= hit_cnt)
			{
				if(page_no >= pg_cnt || idle) break;
				if(page == null) {
					// A forward walk clamps a negative start to page 0 and begins each new page at
					// its first hit.
					if (page_no < 0)
						page_no = 0;
					page = doc.getPage(page_no);
					page.prepareText();
					if(alef_lam_unification)
						hits = page.findOpenSkipBlank(search_string, match_case, whole_word, true);
					else
						hits = page.findOpen(search_string, match_case, whole_word);
					if(hits == null) hit_cnt = 0;
					else hit_cnt = hits.getCount();
					hit_no = 0;
				}
				if(hit_no >= hit_cnt)
				{
					if (hits != null) {
						hits.close();
						hits = null;
					}
					page.close();
					page = null;
					hit_cnt = 0;
					page_no++;
				}
			}
			if (idle || page_no >= pg_cnt) {
				if (hits != null) {
					hits.close();
					hits = null;
				}
				if (page != null) {
					page.close();
					page = null;
				}
				ret = 0;
			}
		}
		// Wakes any thread blocked in awaitSignal, or latches the wake if no thread has started
		// waiting yet.
		wakeSearcher();
		return ret;
	}
	protected PageSearcher()
	{
		// Splits the packed ARGB int into bytes. For example, 0x400000FF gives alpha 0x40, red 0,
		// green 0 and blue 0xFF.
		cur_paint.setARGB((Global.currentHitColor>>24)&0x0FF, (Global.currentHitColor>>16)&0x0FF, (Global.currentHitColor>>8)&0x0FF, (Global.currentHitColor)&0x0FF);
		cur_paint.setStyle(Paint.Style.FILL);
		other_paint.setARGB((Global.otherHitColor>>24)&0x0FF, (Global.otherHitColor>>16)&0x0FF, (Global.otherHitColor>>8)&0x0FF, (Global.otherHitColor)&0x0FF);
		other_paint.setStyle(Paint.Style.FILL);
	}
	protected void drawHits(Canvas canvas, PageView view, int scrollX, int scrollY)
	{
		if(!idle)
		{
			// Blocks until a pending page walk finishes, so that page and hits are not read while
			// they change.
			awaitSignal();
			idle = true;
		}
		if(search_string == null)return;
		// Hits are drawn only when hit_no points inside the loaded page, not at the -1 or hit_cnt
		// boundary states.
		if(hits != null && hit_no >= 0 && hit_no < hit_cnt)
		{
			for(int i = 0; i < hit_cnt; i++)
			{
				if(i == hit_no)
					drawHitRects(canvas, view, i, this.cur_paint, scrollX, scrollY);
				else
					drawHitRects(canvas, view, i, this.other_paint, scrollX, scrollY);
			}
		}
	}
	protected void drawHitsTrimmed(Canvas canvas, ViewPage view, int scrollX, int scrollY)
	{
		if(!idle)
		{
			awaitSignal();
			idle = true;
		}
		if(search_string == null)return;
		if(hits != null && hit_no >= 0 && hit_no < hit_cnt)
		{
			for(int i = 0; i < hit_cnt; i++)
			{
				if(i == hit_no)
					drawHitRectsTrimmed(canvas, view, i, this.cur_paint, scrollX, scrollY);
				else
					drawHitRectsTrimmed(canvas, view, i, this.other_paint, scrollX, scrollY);
			}
		}
	}
	protected void reset()
	{
		if(!idle)
		{
			// Set before waiting so that a running searchPages breaks out of its loop and signals.
			// Waiting first could block until the whole walk ended.
			idle = true;
			awaitSignal();
		}
		search_string = null;
		if(this.page != null) {
			if(hits != null) hits.close();
			hits = null;
			page.close();
			page = null;
		}
	}
	protected int getPageIndex()
	{
		return page_no;
	}
	protected float[] getHitRect()
	{
		// Returns the PDF rectangle of the first character of the current hit. It returns null if
		// no finder is open or the start index is negative.
		if(hits == null) return null;
		int index = hits.getStartChar(hit_no);
		if(index < 0) return null;
		float rect[] = new float[4];
		page.getCharRect(index, rect);
		return rect;
	}
	protected int moveHit(int diff)
	{
		if(search_string == null) return 0;
		if(!idle)
		{
			awaitSignal();
		}
		// dir tells the following searchPages run which way to walk.
		dir = diff;
		resetSignal();
		// Right after startSearch no page is loaded, so the first move always asks for a page walk
		// starting at page_no.
		if(page == null)
		{
			idle = false;
			return -1;
		}
		else
			idle = true;
		if(diff < 0)
		{
			if(hit_no >= 0)
				hit_no--;
			if(hit_no < 0)
			{
				// Only asks for a walk when an earlier page exists. On page 0, returning 0 means
				// there are no more hits backward.
				if(page_no > 0)
				{
					idle = false;
					return -1;
				}
				else
					return 0;
			}
			else
				return 1;
		}
		else
		{
			// Stops at hit_cnt, so repeated forward moves do not push hit_no beyond the
			// past-the-end position.
			if(hit_no < hit_cnt)
				hit_no++;
			if(hit_no >= hit_cnt)
			{
				if(page_no < doc.getPageCount() - 1)
				{
					idle = false;
					return -1;
				}
				else
					return 0;
			}
			else
				return 1;
		}
	}
	protected void startSearch(Document doc, int page_no, String pattern, boolean match_case, boolean whole_word) {
		startSearchWithOptions(doc, page_no, pattern, match_case, whole_word, false);
	}
	protected void startSearchWithOptions(Document doc, int page_no, String pattern, boolean match_case, boolean whole_word, boolean alef_lam_unification) {
		this.search_string = pattern;
		this.match_case = match_case;
		this.whole_word = whole_word;
		this.alef_lam_unification = alef_lam_unification;
		this.doc = doc;
		// Any open page is closed and hit_no is reset, so the first moveHit finds page null and
		// starts a walk from this page index.
		this.page_no = page_no;
		if(this.page != null) {
			if(hits != null) hits.close();
			hits = null;
			page.close();
			page = null;
		}
		hit_no = -1;
		hit_cnt = 0;
	}
}
