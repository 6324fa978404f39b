/*
 * Keeps a word-aligned character range selected on one PDF page and draws it as merged per-line
 * rectangles onto a Canvas, a BMP or a DIB. select maps two page-space points to character
 * indices, orders them and widens both ends to word boundaries. The drawing and handle methods
 * flip y against view_height and multiply by scale before adding the x and y offsets. Each query
 * returns nothing until select has run and both indices are non-negative. close releases the page
 * passed to the constructor.
 */
package com.radaee.view;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.radaee.pdf.BMP;
import com.radaee.pdf.DIB;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;

/**
 * @deprecated
 */
@Deprecated
public class TextSelection {
	protected Page page;
	protected int start_char;
	/**
	 * Inclusive end index, which is why the drawing loops use <= and getText passes end_char + 1.
	 */
	protected int end_char;
	Paint paint = new Paint();
	protected boolean selected = false;
	/**
	 * True when the drag ran from a later character back to an earlier one, so the start and end
	 * handles must swap characters.
	 */
	protected boolean reverse = false;
	protected void drawHighlight(Canvas canvas, float scale, float view_height, int x, int y)
	{
		if (start_char < 0 || end_char < 0)
			return;
		if (!selected)
			return;
		float[] dt = new float[4];
		float[] ct = new float[4];
		float[] rect = new float[4];
		int color = Global.selectionColor;
	    paint.setARGB((color>>24)&0x0FF,(color>>16)&0x0FF,(color>>8)&0x0FF,(color)&0x0FF);
		page.getCharRect(start_char, dt);
		ct[0] = dt[0];
		ct[1] = dt[1];
		ct[2] = dt[2];
		ct[3] = dt[3];
		// Characters on the same line that are less than half a glyph height apart merge into one
		// box. A change of top or bottom, or a wider gap, flushes the box and starts a new one.
		for(int i = start_char+1; i <= end_char; i++)
		{
			page.getCharRect(i, dt);
			float h = (dt[3] - dt[1]) / 2;
			if(ct[1] != dt[1] || ct[3] != dt[3] || ct[2] + h <= dt[0] || ct[0] - h >= dt[2])
			{
				rect[0] = ct[0] * scale;
				// Flips page y into view space. For example, a box with bottom 100 and top 112 on
				// an 800-high page at scale 2 spans view y 1376 to 1400.
				rect[1] = (view_height - ct[3]) * scale;
				rect[2] = ct[2] * scale;
				rect[3] = (view_height - ct[1]) * scale;
				canvas.drawRect(x+rect[0], y+rect[1], x+rect[2], (int)(y+rect[3]), paint);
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
		rect[0] = ct[0] * scale;
		rect[1] = (view_height - ct[3])*scale;
		rect[2] = ct[2] * scale;
		rect[3] = (view_height - ct[1])*scale;
		// Draws the last accumulated box, which the loop leaves undrawn.
		canvas.drawRect(x+rect[0], y+rect[1], x+rect[2], (int)(y+rect[3]), paint);
	}
	protected void drawToBmp(BMP bmp, float scale, float view_height, int x, int y)
	{
		if (start_char < 0 || end_char < 0)
			return;
		if (!selected)
			return;
		float[] dt = new float[4];
		float[] ct = new float[4];
		float[] rect = new float[4];
		page.getCharRect(start_char, dt);
		ct[0] = dt[0];
		ct[1] = dt[1];
		ct[2] = dt[2];
		ct[3] = dt[3];
		for(int i = start_char+1; i <= end_char; i++)
		{
			page.getCharRect(i, dt);
			float h = (dt[3] - dt[1]) / 2;
			if(ct[1] != dt[1] || ct[3] != dt[3] || ct[2] + h <= dt[0] || ct[0] - h >= dt[2])
			{
				rect[0] = ct[0] * scale;
				rect[1] = (view_height - ct[3]) * scale;
				rect[2] = ct[2] * scale;
				rect[3] = (view_height - ct[1]) * scale;
				// Unlike the Canvas version, BMP.drawRect takes a width and height here, computed
				// from the scaled edges.
				bmp.drawRect(Global.selectionColor, (int)(x + rect[0]), (int)(y + rect[1]), (int)(rect[2] - rect[0]), (int)(rect[3] - rect[1]), 0);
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
		rect[0] = ct[0] * scale;
		rect[1] = (view_height - ct[3])*scale;
		rect[2] = ct[2] * scale;
		rect[3] = (view_height - ct[1])*scale;
		bmp.drawRect(Global.selectionColor, (int)(x + rect[0]), (int)(y + rect[1]), (int)(rect[2] - rect[0]), (int)(rect[3] - rect[1]), 0);
	}
	protected void drawToDib(DIB dib, float scale, float view_height, int x, int y)
	{
		if (start_char < 0 || end_char < 0)
			return;
		if (!selected)
			return;
		float[] dt = new float[4];
		float[] ct = new float[4];
		float[] rect = new float[4];
		page.getCharRect(start_char, dt);
		ct[0] = dt[0];
		ct[1] = dt[1];
		ct[2] = dt[2];
		ct[3] = dt[3];
		for(int i = start_char+1; i <= end_char; i++)
		{
			page.getCharRect(i, dt);
			float h = (dt[3] - dt[1]) / 2;
			if(ct[1] != dt[1] || ct[3] != dt[3] || ct[2] + h <= dt[0] || ct[0] - h >= dt[2])
			{
				rect[0] = ct[0] * scale;
				rect[1] = (view_height - ct[3]) * scale;
				rect[2] = ct[2] * scale;
				rect[3] = (view_height - ct[1]) * scale;
				dib.drawRect(Global.selectionColor, (int)(x + rect[0]), (int)(y + rect[1]), (int)(rect[2] - rect[0]), (int)(rect[3] - rect[1]), 0);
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
		rect[0] = ct[0] * scale;
		rect[1] = (view_height - ct[3])*scale;
		rect[2] = ct[2] * scale;
		rect[3] = (view_height - ct[1])*scale;
		dib.drawRect(Global.selectionColor, (int)(x + rect[0]), (int)(y + rect[1]), (int)(rect[2] - rect[0]), (int)(rect[3] - rect[1]), 0);
	}
	protected int[] getStartRect(float scale, float view_height,int x, int y)
	{
		if (start_char < 0 || end_char < 0)
			return null;
		if (!selected)
			return null;
		float dt[] = new float[4];
		// With reverse set, the start handle sits on end_char, so the handle stays on the
		// character where the drag began.
		if(reverse)
			page.getCharRect(end_char, dt);
		else
			page.getCharRect(start_char, dt);
		// Returns left, top, right, bottom in view pixels, with y flipped the same way as in
		// drawHighlight.
		return new int[]{(int)(dt[0] * scale) + x, (int)((view_height - dt[3]) * scale) + y, (int)(dt[2] * scale) + x, (int)((view_height - dt[1]) * scale) + y};
	}
	protected int[] getEndRect(float scale, float view_height, int x, int y)
	{
		if (start_char < 0 || end_char < 0)
			return null;
		if (!selected)
			return null;
		float dt[] = new float[4];
		if(reverse)
			page.getCharRect(start_char, dt);
		else
			page.getCharRect(end_char, dt);
		return new int[]{(int)(dt[0] * scale) + x, (int)((view_height - dt[3]) * scale) + y, (int)(dt[2] * scale) + x, (int)((view_height - dt[1]) * scale) + y};
	}
	protected String getText()
	{
		if (start_char < 0 || end_char < 0)
			return null;
		if (!selected)
			return null;
		return page.getCharsString(start_char, end_char + 1);
	}
	protected void select(float bx, float by, float ex, float ey)
	{
		if(!selected)
		{
			// Text is prepared only on the first select, because that call is what turns selected
			// true.
			page.prepareText();
			selected = true;
		}
		float[] pos = new float[2];
		pos[0] = bx;
		pos[1] = by;
		start_char = page.getCharIndex(pos);
		pos[0] = ex;
		pos[1] = ey;
		end_char = page.getCharIndex(pos);
		// Sorts the two indices so that start_char is never greater than end_char, and remembers
		// whether they were swapped.
		if (start_char > end_char) {
			int ch = start_char;
			start_char = end_char;
			end_char = ch;
			reverse = true;
		} else
			reverse = false;
		// Widens the start backward and the end forward to word boundaries through alignWord.
		start_char = page.alignWord(start_char, -1);
		end_char = page.alignWord(end_char, 1);
	}
	protected TextSelection(Page _page)
	{
		page = _page;
		// -1 marks that nothing is selected yet, so each draw and query exits early until select
		// runs.
		start_char = -1;
		end_char = -1;
		paint.setStyle(Paint.Style.FILL);
	}
	protected void close()
	{
		// Closes the page given to the constructor. Later calls do nothing because the field is
		// then null.
		if (page != null) {
			page.close();
			page = null;
		}
	}
}
