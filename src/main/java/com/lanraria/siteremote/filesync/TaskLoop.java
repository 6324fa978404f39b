package com.lanraria.siteremote.filesync;

import com.lanraria.lang.ManualResetEvent;

import java.util.LinkedList;
import java.util.Queue;

/** * 
 * This implements a thread for executing tasks with exceptions, 
 * and a tasks queue, which offers a convenient synchronous and an asynchronous method to send tasks
 */
public class TaskLoop 
{
	/**
	 * Set by Queue and close, and cleared by the loop once it finds the queue empty, so the worker
	 * blocks instead of spinning.
	 */
	private ManualResetEvent newTaskEvent = new ManualResetEvent(false);
	private Queue<DelegateTask> tasks = new LinkedList<DelegateTask>();
	boolean disposed = false;
	boolean stopped = false;
	private Thread thread; 
	
	private class DelegateTask 
	{
		public final ManualResetEvent WaitHandle = new ManualResetEvent(false);
		public Exception StoredException = null;
		public RunAction Task = null;
		
		/**
		 * WaitHandle is set in finally, so a waiting caller wakes even when the task throws. The
		 * exception is kept for QueueWait to rethrow.
		 */
		public void Execute() {
			try {
				if (Task != null)
					Task.run();
			} catch (Exception e) {
				StoredException = e;				
			} finally {
				WaitHandle.set();
			}
		}		
	}
		
	private void Loop() throws InterruptedException
	{	
		while (true) {
			DelegateTask task = null;
			// Queue offers under the same lock, so a remove never interleaves with an offer.
			synchronized(tasks) {
				if (tasks.size() > 0) {
					task = tasks.remove();
				}
			}
			if (null != task) {
				task.Execute();
			} else {
				// once stopped, the loop ends as soon as the queue is empty
				if ((stopped || newTaskEvent.await()) && stopped) {
					synchronized(tasks) {
						if (tasks.size() == 0)
							return;
					}
				}
				// After the reset the loop checks the queue again before waiting, so a task
				// offered just before the reset is still run.
				newTaskEvent.reset();
			}			
		}	
	}

	public TaskLoop(String threadName) {
				
		// The worker starts at once. An interrupt ends the loop and is swallowed.
		thread = new Thread(
		new Runnable() {
			@Override
			public void run() {
				try {
					Loop();
				} catch (InterruptedException e) {
				}
			}
		
		});
		thread.setName(threadName);
		thread.start();
	}
	
	private void Queue(DelegateTask task) {
        synchronized (tasks) {		
        	// Tasks are rejected once close has started.
        	if (disposed)
        		throw new IllegalStateException(thread.getName());
            tasks.offer(task); 
            newTaskEvent.set();
        }
	}
	
	
	/**
	 * Synchronous queing of a task
	 * 
	 * @param action
	 * @throws Exception 
	 */
	public void QueueWait(RunAction action) throws Exception {
		DelegateTask task = new DelegateTask();
		task.Task = action;
		task.WaitHandle.reset();
		// If this is called on the worker thread, queuing would wait on a task only this thread
		// can run, so it runs inline instead.
		if (Thread.currentThread() == thread) {
			task.Execute();
		} else {		
			Queue(task);
		}
		// Any exception from the task is rethrown here, in the caller's thread.
		task.WaitHandle.await();
		if (task.StoredException != null) 
			throw task.StoredException;
	}
	
	public void close() {
		disposed = true;
		// Signal after setting the flags so an idle loop wakes, drains the remaining tasks and
		// returns. join waits at most 30000 ms (30 s).
		stopped = true;
		newTaskEvent.set();
		if (thread != null)
		{
			try {
				thread.join(30000);
			} catch (InterruptedException e) {
			
			}
		}
		thread = null;
	}

	/**
	 * Asynchronous queuing of a task 
	 * @param action
	 */
	public void Queue(RunAction action) {
		// Returns without waiting. A task's exception is stored and never reaches the caller.
		DelegateTask task = new DelegateTask();
		task.Task = action;			
		Queue(task);			
	}
}
