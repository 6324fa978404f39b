/*
 * Runs a background worker thread with its own Looper that renders, extracts and releases page
 * bitmaps and runs page tasks, then reports back to the UI handler. start() launches the thread
 * and blocks until run() has created the worker handler, using a notify-or-latch handshake so the
 * wake is not lost whichever side gets there first. After that, a Timer sends message 100 to the
 * UI handler every 50 ms. renderPage and extractPage queue work as messages, and destroy() stops
 * the timer, asks the looper to quit and joins the thread.
 */
package com.radaee.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @deprecated
 */
@Deprecated
public class PageRenderThread extends Thread {
	/**
	 * Created inside run() on the worker thread, so it stays null until the start() handshake
	 * completes.
	 */
	private Handler workerHandler = null;
	private Handler uiHandler = null;
	private Timer timer;
	private TimerTask timerTask = null;
	/**
	 * The pair forms a one-shot latch: signalled records a wake that came before any wait, and
	 * waiting records a thread blocked in wait().
	 */
	private boolean signalled = false;
    private boolean waiting = false;
    /**
     * If start() is already blocked, this wakes it; otherwise it sets the latch so the later
     * waitForWake returns at once without blocking.
     */
    private synchronized void wakeWorker() {
        if(waiting)
            notify();
        else
            signalled = true;
    }
    private synchronized void waitForWake() {
        try
        {
            // Consumes a wake that arrived before this call, or blocks until wakeWorker notifies.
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
    protected PageRenderThread(Handler uiHandler)
    {
    	this.uiHandler = uiHandler;
    }

    protected final void postFirstResult(PageSlot page)
    {
        // Hands the page's stale renderer to the worker as message 1, which releases it on the
        // worker thread.
        PageBitmapRenderer result = page.takeStaleRenderer();
        if(result != null)
            workerHandler.sendMessage(workerHandler.obtainMessage(1, result));
    }

	public final void renderPage(PageSlot page) {
		// State 2 posts the stale renderer for release and then recurses to act on the page's
		// updated state. State 1 does nothing, and any other state queues a render of the page's
		// renderer.
		switch (page.checkState()) {
		case 2: {
			postFirstResult(page);
			renderPage(page);
			} break;
		case 1: break;
		default:
			workerHandler.sendMessage(workerHandler.obtainMessage(0, page.renderer));
		}
	}
	public synchronized void destroy()
	{
	    try
	    {
			// The timer is stopped first so that no more periodic UI messages are sent. The join
			// then waits for message 100 to make the looper quit, and the handlers are cleared
			// only after the thread has ended.
			timer.cancel();
			timerTask.cancel();
			timer = null;
			timerTask = null;
			this.workerHandler.sendEmptyMessage(100);
            join();
			workerHandler = null;
			uiHandler = null;

		}
	    catch (InterruptedException e)
	    {
	    }

	}
	protected final void extractPage(PageSlot page) {
		switch (page.checkState()) {
		case 2:
		{
			postFirstResult(page);
			extractPage(page);	
		}break;
		case 1:break;
		default:
			workerHandler.sendMessage(workerHandler.obtainMessage(3, page.renderer ));
		}
	}
	@Override
	public void run()
	{  
		Looper.prepare();
		workerHandler = new Handler(Looper.myLooper()) {  
            @Override  
            public void handleMessage(Message msg) {
            	if(msg == null)
            	{
                    getLooper().quit();
            		return;
            	}
            	switch (msg.what) {  
                case 0:  
                {
                    //重绘
                    ((PageBitmapRenderer)msg.obj).render();
                    // Tells the UI thread, with what 0 and the renderer in obj, that this renderer
                    // has finished drawing.
                    uiHandler.sendMessage(uiHandler.obtainMessage(0, (PageBitmapRenderer)msg.obj));
                    msg.obj = null;
                    super.handleMessage(msg);
                }  
                break;
                case 1:  
                {
                    //释放
                    ((PageBitmapRenderer)msg.obj).release();
                    msg.obj = null;
                    super.handleMessage(msg);  
                }  
                break;
                case 2:
                {
                    // The task returns a page number, which is sent to the UI as arg1 of a what 1
                    // message.
                    int pgno = ((PageTask)msg.obj).execute();
                    uiHandler.sendMessage(uiHandler.obtainMessage(1, pgno, 0 ));
                    msg.obj = null;
                    super.handleMessage(msg);
                }
                break;
                case 3: {
					//提取
					((PageBitmapRenderer)msg.obj).extract();	
					uiHandler.sendMessage(uiHandler.obtainMessage(0, (PageBitmapRenderer)msg.obj ));
					msg.obj = null;
					super.handleMessage(msg);
            	}
				break;
                // Quitting the looper ends Looper.loop() in run(), which lets the join in
                // destroy() return.
                case 100:  
                    super.handleMessage(msg);
				getLooper().quit();
            }
          }  
			
		};  
        // Called only after workerHandler has been assigned, so start() cannot go on to use a null
        // handler.
        wakeWorker();
		Looper.loop();
	}
	@Override
	public void start()
	{
		super.start();
		// Blocks until run() has built workerHandler. The timer is set up afterwards, so its first
		// tick comes 100 ms after the handler exists.
		waitForWake();
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				uiHandler.sendEmptyMessage(100);
			}
		};
		timer.schedule(timerTask, 100, 50);	
	}
}
