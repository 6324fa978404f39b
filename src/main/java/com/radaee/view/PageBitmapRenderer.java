/*
 * Keeps one document page and an off-screen buffer of fixed width and height, and fills the buffer
 * at a fixed scale when render or renderOrSkip runs. Both paths fetch the page and allocate the
 * buffer on first use, then reuse them. renderState moves from 0 to 1 when a pass finishes and
 * from 0 to 2 on cancel. release frees the buffer and the page and sets it back to 0, and finalize
 * calls release.
 */
package com.radaee.view;

import com.radaee.pdf.DIB;
import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

@Deprecated
public class PageBitmapRenderer {
    protected Document document;
    protected int pageIndex;
    protected Page page = null;
    protected float scale = 1.0f;

    protected DIB renderBuffer = null;
    protected int width = 0;
    protected int height = 0;
    /**
     * 0 means no pass has finished, 1 means a pass finished and 2 means cancelled; once it is 2,
     * both render paths return without drawing until release resets it.
     */
    protected int renderState = 0;

    protected PageBitmapRenderer(Document doc, int idx, float zoom, int w, int h ) {
        document = doc;
        pageIndex = idx;

        scale = zoom;
        renderBuffer = null;
        width = w; height = h;
        renderState = 0;
    }

    protected void release() {
        if (renderBuffer != null)
            renderBuffer.f();
        if (page != null)
            page.i();
        page = null;
        renderBuffer = null;
        renderState = 0;
    }

    public void render() {
        if( renderState == 2 ) return;
        if (page == null)
            page = document.g(pageIndex);
        if (renderBuffer == null) {
            renderBuffer = new DIB();
            renderBuffer.a(width, height);
            page.z(renderBuffer);
        }
        else
            page.z(renderBuffer);
        // Checked again after setup so that a cancel() landing between the steps skips the draw,
        // and checked once more at the end so a cancelled state is not overwritten with 1.
        if( renderState == 2 ) return;

        Matrix mat = new Matrix(scale, -scale, 0, height);
        page.v(renderBuffer, mat);
        mat.a();
        if( renderState != 2 )
            renderState = 1;
    }

    protected void renderOrSkip() {
        if( renderState == 2 ) return;
        if (page == null)
            page = document.g(pageIndex);
        if (renderBuffer == null) {
            renderBuffer = new DIB();
            renderBuffer.a(width, height);
            page.z(renderBuffer);
        }
        else
            page.z(renderBuffer);

        if( renderState == 2 ) return;
        // Unlike render, this path runs the matrix draw only when page.B returns false for the
        // buffer.
        if( !page.B(renderBuffer)) {
            Matrix mat = new Matrix(scale, -scale, 0, height);
            page.v(renderBuffer, mat);
            mat.a();
        }

        if( renderState != 2 )
            renderState = 1;
    }

    protected final boolean matchesSize(float aScale, int aWidth, int aHeight) {
        return (scale == aScale &&
                width == aWidth &&
                height == aHeight);
    }

    protected final void cancel() {
        // Only a pass that has not finished can be cancelled, so a state of 1 stays 1.
        if( renderState == 0 ) {
            renderState = 2;
            if( page != null )
                page.w();
        }
    }
    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }
};
