/*
 * Runs queued actions one at a time, in arrival order, on a single thread that starts during
 * construction. Queue adds work without waiting, while QueueWait blocks until its action has run
 * and rethrows any exception from it. close stops new work, lets work already queued drain, and
 * waits up to 30 seconds for the thread to end. The tasks queue is also the lock for all queue
 * access, and newTaskEvent wakes the idle thread.
 */
package com.lanraria.android.siteremote.filesync;

import com.lanraria.android.siteremote.ManualResetEvent;

import java.util.LinkedList;
import java.util.Queue;

public class TaskLoop
{
	/**
	 * Field initializers run before this body, so thread already exists when it is named and
	 * started.
	 */
	public TaskLoop(String threadName)
	{
		thread.setName(threadName);
		thread.start();
	}

	private Queue<DelegateTask> tasks = new LinkedList<DelegateTask>();

	private ManualResetEvent newTaskEvent = new ManualResetEvent(false);

	boolean disposed = false;

	boolean stopped = false;

	private Thread thread = new Thread(new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				Loop();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	});

	final void Loop() throws InterruptedException
	{
		while (true)
		{
			DelegateTask task = null;

			synchronized (tasks)
			{
				if (tasks.size() > 0)
				{
					task = tasks.remove();
				}
			}

			if (task != null)
			{
				task.Execute();
			}
			else
			{
				// Once stopped is set, waitOne is skipped, so the loop keeps draining tasks and
				// returns only when it finds the queue empty.
				if (stopped || newTaskEvent.waitOne())
				{
					if (stopped)
					{
						synchronized (tasks)
						{
							if (tasks.size() == 0)
							{
								return;
							}
						}
					}
				}

				newTaskEvent.reset();
			}
		}

	}

	private void Queue(DelegateTask task)
	{
		synchronized (tasks)
		{
			if (disposed)
			{
				throw new IllegalStateException(thread.getName());
			}

			tasks.offer(task);
			newTaskEvent.set();
		}
	}

	public void Queue(RunAction task)
	{
		DelegateTask delegateTask = new DelegateTask();
		delegateTask.Task = task;
		Queue(delegateTask);
	}

	public void QueueWait(RunAction action) throws Exception
	{
		DelegateTask delegateTask = new DelegateTask();
		delegateTask.Task = action;
		delegateTask.WaitHandle.reset();
		// Running inline on the loop's own thread avoids queuing behind itself, where waiting on
		// WaitHandle would never end.
		if (Thread.currentThread() == thread)
		{
			delegateTask.Execute();
		}
		else
		{
			Queue(delegateTask);
		}

		delegateTask.WaitHandle.waitOne();

		if (delegateTask.StoredException != null)
		{
			throw delegateTask.StoredException;
		}

	}

	public void close()
	{
		disposed = true;
		stopped = true;
		newTaskEvent.set();

		if (thread != null)
		{
			try
			{
				thread.join(30000); // 30 Seconds timeout ..
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		thread = null;
	}

	class DelegateTask
	{
		public DelegateTask()
		{
			this.WaitHandle = new ManualResetEvent(false);
			this.StoredException = null;
			this.Task = null;
		}

		public final ManualResetEvent WaitHandle;

		public Exception StoredException;

		public RunAction Task;

		public void Execute()
		{
			try
			{
				if (Task != null)
					Task.run();
			}
			catch (Exception ex)
			{
				this.StoredException = ex;
			}
			finally
			{
				// Set in finally so a QueueWait caller wakes even when the action throws.
				this.WaitHandle.set();
			}
		}
	}

}
