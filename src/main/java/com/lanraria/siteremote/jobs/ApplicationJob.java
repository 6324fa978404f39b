/*
 * Job that turns appname and cmdtype arguments into a LanraRia command event, posts it on the
 * EventBus and waits up to three seconds for any executed event. Missing or unknown arguments
 * complete the job with IncompleteJobInfo instead of throwing, and every path returns true.
 * RunMethod and the inner listener change the job state while holding the lock of the same wait
 * event, so whichever reaches that lock last decides between Completed and NoLanraRia.
 */
package com.lanraria.siteremote.jobs;

import android.os.Bundle;

import com.lanraria.events.LanraRiaCommandEvent;
import com.lanraria.events.LanraRiaCommandExecutedEvent;
import com.lanraria.events.EventBus;
import com.lanraria.events.Subscribe;
import com.lanraria.lang.ManualResetEvent;

import java.util.Map;

import org.joda.time.Duration;

public class ApplicationJob extends Job {
	public static final String Name = "Application";

	protected ApplicationJob(String name) {
		super(name);
	}
	
	/**
	 * Codes 1 to 4 map to command names, with 3 and 4 both giving browser logout; any other code
	 * returns null, which RunMethod reports as an unknown cmdtype.
	 */
	private LanraRiaCommandEvent createLanraRiaCommandEvent(String cmdType) {
		Bundle arguments = new Bundle();
		if (cmdType.equals("1")) {
			return new LanraRiaCommandEvent(this, "lanraRia.restart", arguments);
		} else if (cmdType.equals("2")) {
			return new LanraRiaCommandEvent(this, "lanraRia.quit", arguments);
		} else if (cmdType.equals("3")) {
			return new LanraRiaCommandEvent(this, "lanraRia.apps.browser.logout", arguments);
		} else if (cmdType.equals("4")) {
			return new LanraRiaCommandEvent(this, "lanraRia.apps.browser.logout", arguments);
		} else
			return null;
	}

	@Override
	protected Boolean RunMethod(ISuspendNextJob suspender)
			throws JobException, CommandException {

		Map<String, String> argumentList = getArguments();
		if (!argumentList.containsKey("appname")) {
			setResult(Result.IncompleteJobInfo);
			setErrorMessage("Argument 'appname' missing.");
			setState(ExecutionState.Completed);
			return true;
		} else if (!argumentList.containsKey("cmdtype")) {
			setResult(Result.IncompleteJobInfo);
			setErrorMessage("Argument 'cmdtype' missing.");
			setState(ExecutionState.Completed);
			return true;
		}	

		String appName = argumentList.get("appname");
		String cmdType = argumentList.get("cmdtype");

		if (appName.equals("LanraRia")) {
			LanraRiaCommandEvent event =createLanraRiaCommandEvent(cmdType);
			// The suspension is requested before the event is checked, so an unknown cmdtype still
			// triggers it.
			suspender.suspend(Duration.standardMinutes(2)); // Give it two
															// minutes.
			if (event != null) {
				ManualResetEvent applicationLauncherFinished = new ManualResetEvent(
						false);
				LanraRiaCommandExecutedListener listener = new LanraRiaCommandExecutedListener(
						applicationLauncherFinished);
				// Registering before posting means an executed event sent during the post is not
				// missed.
				EventBus.register(listener);
				// Running before the post: the home screen may answer on this thread at once.
				synchronized (applicationLauncherFinished) {
					setState(ExecutionState.Running);
				}
				EventBus.post(event);
				try {
					// The wait result is not read; an interrupt is handled like a timeout, and the
					// state check below decides the outcome.
					applicationLauncherFinished.awaitMillis(3000);
				} catch (InterruptedException e) {
				}
				EventBus.unregister(listener);
				synchronized (applicationLauncherFinished) {
					// Still Running means no executed event arrived within 3000 ms, so the job
					// completes as NoLanraRia; if the listener already ran, its Completed state is
					// kept.
					if (getState() == ExecutionState.Running) {
						setResult(Result.NoLanraRia);
						setState(ExecutionState.Completed);
					}
				}
				return true;
			} else {
				setResult(Result.IncompleteJobInfo);
				setErrorMessage("Value '" + cmdType
						+ "' for argument 'cmdtype' is unknown.");
				setState(ExecutionState.Completed);
				return true;
			}
		} else {
			setResult(Result.IncompleteJobInfo);
			setErrorMessage("Application '" + appName
					+ "' for argument 'appname' is unknown.");
			setState(ExecutionState.Completed);
			return true;
		}
	}

	/**
	 * Any LanraRiaCommandExecutedEvent completes the job; the command it reports is not checked.
	 */
	public class LanraRiaCommandExecutedListener {
		/**
		 * This is the object RunMethod locks on, so setting Completed here cannot interleave with
		 * the Running check there.
		 */
		ManualResetEvent resetEvent;

		public LanraRiaCommandExecutedListener(ManualResetEvent resetEvent) {
			this.resetEvent = resetEvent;
		}

		@Subscribe
		public void handleLanraRiaCommandExecutedEvent(
				LanraRiaCommandExecutedEvent event) {
			synchronized (resetEvent) {
				setState(ExecutionState.Completed);
				resetEvent.set();
			}
		}
	}
}
