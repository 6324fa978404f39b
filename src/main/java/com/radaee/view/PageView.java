/*
 * Places one document page in view pixels and converts coordinates between view space and page
 * space using a single scale. It splits the page's view rectangle into TileBlock tiles, which a
 * RenderThread loads and frees, and draws them through OpenGL. fitToSize or setScaleAt sets the
 * geometry, and markDirty flags it as changed. The next drawTiles call then moves the current
 * tiles aside as an old set and builds new ones. It keeps drawing the old set stretched to the new
 * size until every visible new tile is ready, then recycles it. drawLabel and loadFirst need tiles
 * to exist already.
 */
package com.radaee.view;

import android.graphics.Bitmap;

import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

import javax.microedition.khronos.opengles.GL10;

public class PageView implements DocumentView.PageHost {
     private Document document;
     private int pageIndex;
     /**
      * Page rectangle in view pixels; right minus left is the width and bottom minus top the
      * height.
      */
     private int viewLeft, viewTop, viewRight, viewBottom;
     /**
      * Page size in view pixels at the current scale; in fit mode it can be smaller than the view
      * rectangle, which then centres it.
      */
     private int pageWidth, pageHeight;

     /**
      * Tiles for the current geometry; oldBlocks is at most one previous set, still drawn while
      * replacements load.
      */
     private TileBlock[] blocks;
     private TileBlock[] oldBlocks;
     /**
      * Set by markDirty; drawTiles rebuilds on its next call, where a GL handle is available for
      * recycling.
      */
     private boolean dirty;
     /**
      * True after fitToSize: the page is centred in the view and conversions ignore scroll
      * offsets.
      */
     private boolean fitWidth;
     private float scale;

     /**
      * Outside fit mode, scroll is added, the page's left edge subtracted and the result divided
      * by scale. For example, x 100, scroll 50, viewLeft 30 and scale 2 give 60.
      */
     public final float viewToPdfX(float x, float scroll_x) {
          if (fitWidth)
               return viewToPdfX((int)x);
          return (x + scroll_x - viewLeft) / scale;
     }

     /**
      * Page y grows upward, so the offset is measured from the bottom edge. For example,
      * viewBottom 800, y 200, scroll 0 and scale 2 give 300.
      */
     public final float viewToPdfY(float y, float scroll_y) {
          if (fitWidth)
               return viewToPdfY((int)y);
          return (viewBottom - y - scroll_y) / scale;
     }

     public final float viewToPdfLength(float value) {
          return value / scale;
     }

     /**
      * Uses one block for the whole view in fit mode, with a non-positive tile size, or when both
      * sides are under two tiles. Otherwise it uses ceiling-divided rows and columns whose last
      * ones take the remainder. For example, 1000x600 with tileSize 256 gives columns
      * 256,256,256,232 and rows 256,256,88.
      */
     protected final void buildBlocks() {
          int vw = viewRight - viewLeft;
          int vh = viewBottom - viewTop;
          int tl = TileBlock.tileSize;
          if (fitWidth || tl <= 0 || (vw < (tl << 1) && vh < (tl << 1))) {
               blocks = new TileBlock[1];
               blocks[0] = new TileBlock(document, pageIndex, scale, 0, 0, viewRight - viewLeft, viewBottom - viewTop, vh);
               return;
          }
          int tcx = (vw + tl - 1) / tl;
          int tcy = (vh + tl - 1) / tl;
          blocks = new TileBlock[tcx * tcy];
          int bh = 0;
          int by = 0;
          for (int y = 0; y < tcy; y++) {
               if (y < tcy - 1)
                    bh = tl;
               else
                    bh = vh - by;
               int bw = 0;
               int bx = 0;
               for (int x = 0; x < tcx; x++) {
                    if (x < tcx - 1)
                         bw = tl;
                    else
                         bw = vw - bx;
                    // Row-major order: tile (x,y) is stored at y*tcx+x.
                    blocks[y * tcx + x] = new TileBlock(document, pageIndex, scale, bx, by, bw, bh, vh);
                    bx += bw;
               }
               by += bh;
          }
     }

    /**
     * Runs once per frame. It fills the clipped page area with a quad and draws the old tiles
     * stretched to the new size. Visible new tiles are drawn if ready and queued for loading if
     * not. Tiles outside the view plus a one-tile margin are recycled.
     */
    public final void drawTiles(GL10 gl, RenderThread threads, int defBackground, int scrollX, int scrollY, int width, int height) {
         if (dirty) {
              dirty = false;
              // The current tiles become the old set, or are recycled if an old set is still
              // showing, before tiles for the new geometry are built.
              releaseBlocks(gl, threads);
              buildBlocks();
         }

         int left = viewLeft - scrollX;
         int top = viewTop - scrollY;
         int right = viewRight - scrollX;
         int bottom = viewBottom - scrollY;

         if (left < 0) left = 0;
         if (top < 0) top = 0;
         if (right > width) right = width;
         if (bottom > height) bottom = height;
         if (right > left && bottom > top) {
              // Shifted into 16.16 fixed point before being passed to drawQuad.
              left = left << 16;
              top = top << 16;
              right = right << 16;
              bottom = bottom << 16;
              TileBlock.drawQuad(gl, left, top, right, top, left, bottom, right, bottom, 1, 1, 1);
         }

         final int viewCX = viewLeft - scrollX;
         int viewCY = viewTop - scrollY;
         boolean allReady = true;

         if (oldBlocks != null) {
              // The last old tile's getWidth/getHeight serve as the old extent, and old
              // coordinates are rescaled by new/old. With an old extent of 500 and a new one of
              // 1000, x 250 becomes 500.
              TileBlock latestBlock = oldBlocks[oldBlocks.length - 1];
              int oldCX = latestBlock.getWidth();
              int oldCY = latestBlock.getHeight();
              int newCX = viewRight - viewLeft;
              int newCY = viewBottom - viewTop;
              for (int index = 0; index < oldBlocks.length; ++index) {
                   TileBlock block = oldBlocks[index];
                   int x = viewCX + block.getX() * newCX / oldCX;
                   int y = viewCY + block.getY() * newCY / oldCY;
                   int x1 = viewCX + block.getWidth() * newCX / oldCX;
                   int y1 = viewCY + block.getHeight() * newCY / oldCY;
                   if (x1 > 0 && x < width && y1 > 0 && y < height && block.isReady())
                        block.draw(gl, -1, x, y, x1, y1);
              }
         }

         if (blocks == null)
              return;

         // Bounds are page-relative and widened by one tile on each side. For example, viewCX
         // -300, width 1080 and tileSize 256 give 44 and 1636.
         final int defTile = -viewCX - TileBlock.tileSize;
         final int defTiley = -viewCY - TileBlock.tileSize;
         final int limitTile = width - viewCX + TileBlock.tileSize;
         final int limitTiley = height - viewCY + TileBlock.tileSize;
         for (int index = 0; index < blocks.length; ++index) {
              TileBlock block = blocks[index];
              if (block.isVisible(defTile, defTiley, limitTile, limitTiley)) {
                   if (!block.isReady()) {
                        threads.loadBlock(block);
                        // An unready tile is painted with the background only when no old image is
                        // being shown beneath it.
                        if (oldBlocks == null)
                             block.draw(gl, defBackground, viewCX + block.getX(), viewCY + block.getY(),
                                     viewCX + block.getWidth(), viewCY + block.getHeight());
                        allReady = false;
                   } else {
                        block.draw(gl, defBackground, viewCX + block.getX(), viewCY + block.getY(),
                                viewCX + block.getWidth(), viewCY + block.getHeight());
                   }
              } else
                   threads.recycleBlock(gl, block);
          }
          // Old tiles are released only once no visible new tile is still loading.
          if (allReady)
               recycleOldBlocks(gl, threads);
     }

     /**
      * Works only on the first tile, so blocks must already be built; an unready tile is queued
      * before its label is drawn.
      */
     public final void drawLabel(GL10 gl, RenderThread threads, int bkgnd, int border, int fcolor, int viewx, int viewy) {
          if (!blocks[0].isReady())
               threads.loadBlock(blocks[0]);
          blocks[0].drawLabel(gl, bkgnd, fcolor, viewx, viewy, border);
     }

     /**
      * Geometry stays unset until fitToSize or setScaleAt is called, and tiles stay unset until a
      * dirty drawTiles builds them.
      */
     public PageView(Document doc, int index) {
          document = doc;
          pageIndex = index;
          blocks = null;
          oldBlocks = null;
          dirty = false;
     }

     /**
      * Returns a white-filled ARGB bitmap cx wide. The pixel count is capped at
      * tileSize*tileSize*4 by shrinking the height, and the method returns null for a zero or
      * negative area. For example, tileSize 256 caps at 262144 pixels, so cx 512 allows at most
      * 512 rows.
      */
     public Bitmap renderBitmap(int cx, float dpi, boolean annot) {
          // Computed once on first use and then shared by every page through the static field.
          if (cacheLimit <= 0)
               cacheLimit = TileBlock.tileSize * TileBlock.tileSize * 4;

          Page page = document.g(pageIndex);
          int cy = (int) page.t(cx, dpi, annot);
          int check = cx * cy;
          if (check > cacheLimit)
               cy = cacheLimit / cx;
          if (cx * cy <= 0)
               return null;

          Bitmap bmp = Bitmap.createBitmap(cx, cy, Bitmap.Config.ARGB_8888);
          bmp.eraseColor(0xffffffff);
          page.u(bmp, 0, 0);
          page.i();
          return bmp;
     }

     /**
      * Builds the Matrix from scale, negated scale and the page's bottom-left corner. In fit mode
      * that corner is taken from the centred page and fixX/fixY are ignored.
      */
     public final Matrix makeMatrix(float fixX, float fixY) {
          Matrix mat;
          if (fitWidth) {
               mat = new Matrix(scale, -scale, (viewLeft + viewRight - pageWidth) >> 1, (viewTop + viewBottom + pageHeight) >> 1);
               mat.b();
               return mat;
          }
          mat = new Matrix(scale, -scale, viewLeft - fixX, viewBottom - fixY);
          mat.b();
          return mat;
     }

     /**
      * Pixel cap for renderBitmap; 0 means not yet computed.
      */
     private static int cacheLimit = 0;


     public final void recycleOldBlocks(GL10 gl, RenderThread threads) {
          if (oldBlocks == null)
               return;
          for (int index = 0; index < oldBlocks.length; ++index)
               threads.recycleBlock(gl, oldBlocks[index]);
          oldBlocks = null;
     }

     /**
      * Each tile that recycleBlock accepts is replaced by a new TileBlock constructed from it;
      * refused tiles stay in place.
      */
     public final void reloadBlocks(GL10 gl, RenderThread threads) {
          if (blocks == null)
               return;
          for (int index = 0; index < blocks.length; ++index) {
               TileBlock block = blocks[index];
               if (threads.recycleBlock(gl, block))
                    blocks[index] = new TileBlock(block, document);
          }
     }

    /**
     * Outside fit mode the view rectangle equals the page size, so this centred formula reduces to
     * the bottom edge. Fit example: view 0..1000 tall, pageHeight 800, scale 2, pdfY 100 gives
     * 900-200=700.
     */
    public final int pdfToViewY(float pdfY) {
        return ((viewBottom + viewTop + pageHeight) >> 1) - (int)(pdfY * scale);
    }

    /**
     * Page x 0 maps to the left edge of the centred page, or to viewLeft outside fit mode, where
     * the two coincide.
     */
    public final int pdfToViewX(float pdfX) {
        return ((viewLeft + viewRight - pageWidth) >> 1) + (int)(pdfX * scale);
    }

    protected final float viewToPdfY(int y) {
        return (((viewTop + viewBottom + pageHeight) >> 1) - y) / scale;
    }

     public final int getPageIndex() {
          return pageIndex;
     }

    protected final int getViewLeft() { return viewLeft;}

    protected final int getViewTop() { return viewTop;}

    protected final int getViewRight() { return viewRight;}

    protected final int getViewBottom() { return viewBottom;}

    protected final float viewToPdfX(int x) {
        return ((x - ((viewLeft + viewRight - pageWidth) >> 1)) / scale);
    }

     public final float getScale() {
          return scale;
     }

     /**
      * Queues only the first tile; gl is unused and blocks must already exist.
      */
     public final void loadFirst(GL10 gl, RenderThread threads) {
          threads.loadBlock(blocks[0]);
     }

     /**
      * Fills the whole area and takes the smaller of the two ratios so the page fits entirely. For
      * example, a 1080x1920 view with w 612 and h 792 gives ratios of about 1.765 and 2.424. The
      * scale is therefore about 1.765, and the page is about 1080x1397, centred vertically.
      */
     protected final void fitToSize(int width, int height) {
          viewLeft = 0;
          viewTop = 0;
          viewRight = width + viewLeft;
          viewBottom = height + viewTop;
          float w = (float)document.k(pageIndex);
          float h = (float)document.j(pageIndex);
          float sx = (float) width / w;
          scale = (float) height / h;
          if (scale > sx)
               scale = sx;
          fitWidth = true;
          pageWidth = (int)(scale * w);
          pageHeight = (int)(scale * h);
     }

     /**
      * Places the page's top-left at (x,y) and sizes it to the two per-page values times fScale,
      * so the view rectangle and the page size coincide.
      */
     protected final void setScaleAt(int x, int y, float fScale) {
          viewLeft = x;
          viewTop = y;
          pageWidth = (int) (document.k(pageIndex) * fScale);
          pageHeight = (int) (document.j(pageIndex) * fScale);
          viewRight = viewLeft + pageWidth;
          viewBottom = viewTop + pageHeight;
          scale = fScale;
          fitWidth = false;
     }

     /**
      * Only sets the flag; the rebuild happens in the next drawTiles call.
      */
     protected void markDirty() {
          dirty = true;
     }

     /**
      * While an old set is still shown, the current tiles are recycled outright, so no more than
      * one previous set is ever kept.
      */
     protected final void releaseBlocks(GL10 gl, RenderThread threads) {
          if (oldBlocks != null) {
               if (blocks != null) {
                    for (int index = 0; index < blocks.length; ++index)
                         threads.recycleBlock(gl, blocks[index]);
                    blocks = null;
               }
          } else {
               oldBlocks = blocks;
               blocks = null;
          }
     }
}
