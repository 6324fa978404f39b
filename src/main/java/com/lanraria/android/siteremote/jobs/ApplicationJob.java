/*
 * Turns appname and cmdtype arguments into a command event for LanraRia, posts it on the EventBus,
 * and waits up to three seconds for an executed event. Missing or unknown arguments end the job at
 * once as Completed with IncompleteJobInfo and an error message. A listener registered only around
 * the post and the wait marks the job Completed. If it has not done so when the wait ends, the job
 * completes with NoLanraRia. Every path returns true.
 */
package com.lanraria.android.siteremote.jobs;

import com.lanraria.android.events.EventBus;
import com.lanraria.android.events.LanraRiaCommand;
import com.lanraria.android.events.LanraRiaCommandEvent;
import com.lanraria.android.events.LanraRiaCommandExecutedEvent;
import com.lanraria.android.events.Subscribe;
import com.lanraria.android.siteremote.ManualResetEvent;

import java.util.Map;

public class ApplicationJob extends Job
{
	public static final String Name = "Application";

	protected ApplicationJob(String name)
	{
		super(name);
	}

	@Override
	protected Boolean RunMethod()
	{
		Map<String, String> args = getArguments();
		if (!args.containsKey("appname"))
		{
			setResult(Result.IncompleteJobInfo);
			setErrorMessage("Argument 'appname' missing.");
			setState(ExecutionState.Completed);
			return true;
		}
		if (!args.containsKey("cmdtype"))
		{
			setResult(Result.IncompleteJobInfo);
			setErrorMessage("Argument 'cmdtype' missing.");
			setState(ExecutionState.Completed);
			return true;
		}
		String app = args.get("appname");
		String cmdtype = args.get("cmdtype");
		// Only "LanraRia" is accepted as appname.
		if (app.equals("LanraRia"))
		{
			LanraRiaCommandEvent evt = createLanraRiaCommandEvent(cmdtype);
			if (evt != null)
			{
				final ManualResetEvent resetEvent = new ManualResetEvent(false);
				LanraRiaCommandExecutedListener listener = new LanraRiaCommandExecutedListener(resetEvent);
				EventBus.register(listener);
				// State changes from this thread and from the listener happen under the same lock.
				// Running is set before the post: the executed event may arrive on this thread at once.
				synchronized (resetEvent)
				{
					setState(ExecutionState.Running);
				}
				EventBus.post(evt);
				try
				{
					// Wait 3 seconds
					resetEvent.WaitOne(3000);
				}
				catch (InterruptedException e)
				{
				}
				// An interrupted or timed-out wait reaches this point like a completed one;
				// unregistering before the check stops a late event from changing the state
				// afterwards.
				EventBus.unregister(listener);
				synchronized (resetEvent)
				{
					if (getState() == ExecutionState.Running)
					{
						// LanraRia did not execute the command
						setResult(Result.NoLanraRia);
						setState(ExecutionState.Completed);
					}
				}
				return true;
			}
			else
			{
				setResult(Result.IncompleteJobInfo);
				setErrorMessage("Value '" + cmdtype + "' for argument 'cmdtype' is unknown.");
				setState(ExecutionState.Completed);
				return true;
			}
		}
		else
		{
			setResult(Result.IncompleteJobInfo);
			setErrorMessage("Application '" + app + "' for argument 'appname' is unknown.");
			setState(ExecutionState.Completed);
			return true;
		}
	}

	private LanraRiaCommandEvent createLanraRiaCommandEvent(String cmdtype)
	{
		// Codes map one to one: 1 Restart, 2 Quit, 3 Logout, 4 Reset; anything else returns null,
		// which RunMethod reports as an unknown cmdtype.
		if (cmdtype.equals("1"))
		{
			return new LanraRiaCommandEvent(this, LanraRiaCommand.Restart);
		}
		else if (cmdtype.equals("2"))
		{
			return new LanraRiaCommandEvent(this, LanraRiaCommand.Quit);
		}
		else if (cmdtype.equals("3"))
		{
			return new LanraRiaCommandEvent(this, LanraRiaCommand.Logout);
		}
		else if (cmdtype.equals("4"))
		{
			return new LanraRiaCommandEvent(this, LanraRiaCommand.Reset);
		}
		else
		{
			return null;
		}
	}

	public class LanraRiaCommandExecutedListener
	{
		ManualResetEvent resetEvent;

		public LanraRiaCommandExecutedListener(ManualResetEvent resetEvent)
		{
			this.resetEvent = resetEvent;
		}

		@Subscribe
		public void handleLanraRiaCommandExecutedEvent(LanraRiaCommandExecutedEvent evt)
		{
			synchronized (resetEvent)
			{
				ApplicationJob.this.setState(ExecutionState.Completed);
				resetEvent.set();
			}
		}
	}
}
