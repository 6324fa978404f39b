/*
 * Runs a looper thread that loads and frees tiles and runs page searches away from the drawing
 * thread. Callers post work through loadBlock, recycleBlock and postFinder. Load and search
 * results go to the handler stored by setGlHandler. start() blocks until run has created the
 * thread's handler, and destroy posts a quit message and joins.
 */
package com.radaee.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import javax.microedition.khronos.opengles.GL10;

public class RenderThread extends Thread {
    private Handler glHandler;
    private Handler uiHandler;

    private boolean finished;
    private boolean waiting;

    public RenderThread() {
        glHandler = null;
        uiHandler = null;
        finished = false;
        waiting = false;
    }

    /**
     * Does nothing if the thread never created its handler; message 100 quits the looper, and join
     * waits for run to return.
     */
    public synchronized void destroy() {
        if (glHandler == null)
            return;
        try {
            glHandler.sendEmptyMessage(100);
            join();
            glHandler = null;
        } catch (InterruptedException e) {
        }
    }

    /**
     * Needs start to have returned, since glHandler is created in run.
     */
    public void loadBlock(TileBlock block) {
        if (block == null || !block.needsLoad())
            return;
        glHandler.sendMessage(glHandler.obtainMessage(0, block));
    }

    /**
     * tryRecycle runs on the caller's thread with the GL handle; only when it succeeds is the tile
     * queued to be freed on the worker, and the result reports whether that happened.
     */
    public boolean recycleBlock(GL10 gl, TileBlock block) {
        if (block == null)
            return false;
        boolean isRecycle = block.tryRecycle(gl);
        if (isRecycle)
            glHandler.sendMessage(glHandler.obtainMessage(1, block));
        return isRecycle;
    }

    protected void postFinder(PageSearcher finder) {
        glHandler.sendMessage(glHandler.obtainMessage(2, finder));
    }

    public void setGlHandler(Handler handGl) {
        uiHandler = handGl;
    }

    @Override
    public void run() {
        Looper.prepare();
        glHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg == null)
                    return;
                // Code 0 loads a tile and passes it on with code 0; code 1 frees a tile; code 2
                // searches and reports the page number as arg1.
                if (msg.what == 0) {
                    TileBlock block = (TileBlock) msg.obj;
                    block.load();
                    if (uiHandler != null)
                        uiHandler.sendMessage(uiHandler.obtainMessage(0, 0, 0, block));
                    msg.obj = null;
                    super.handleMessage(msg);
                } else if (msg.what == 1) {
                    TileBlock block = (TileBlock) msg.obj;
                    block.free();
                    msg.obj = null;
                    super.handleMessage(msg);
                } else if (msg.what == 2) {
                    PageSearcher finder = (PageSearcher) msg.obj;
                    int pageno = finder.searchPages();
                    if (uiHandler != null)
                        uiHandler.sendMessage(uiHandler.obtainMessage(2, pageno, 0, msg.obj));
                    msg.obj = null;
                    super.handleMessage(msg);
                } else if (msg.what == 100) {
                    super.handleMessage(msg);
                    this.getLooper().quit();
                }
            }
        };
        // The signal comes only after glHandler is assigned, so the posting methods work as soon
        // as start returns.
        signalWaiter();
        Looper.loop();
    }

    /**
     * Wakes start if it is already waiting; otherwise leaves finished set so awaitSignal returns
     * at once.
     */
    private synchronized void signalWaiter() {
        if (waiting)
            notify();
        else
            finished = true;
    }

    private synchronized void awaitSignal() {
        try {
            if (finished) {
                finished = false;
            } else {
                waiting = true;
                wait();
                waiting = false;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void start() {
        super.start();
        // Blocks the caller until run has created glHandler.
        awaitSignal();
    }
}
