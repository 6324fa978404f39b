package com.lanraria.objectmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.Subscribe;
import com.lanraria.events.SystemEvent;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;
import com.lanraria.siteremote.filesync.SyncStage;
import com.lanraria.siteremote.filesync.SyncTaskState;
import com.lanraria.siteremote.jobs.ScriptJobEvent;
import com.lanraria.siteremote.jobs.ScriptJobResult;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 6: the SiteRemote modules: status events, script jobs, file-sync state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SiteRemoteModulesTest {
	public static class Received {
		final List<Object> events = new ArrayList<Object>();

		@Subscribe
		public void onSystemEvent(SystemEvent e) {
			events.add(e);
		}

		@Subscribe
		public void onScriptJobResult(ScriptJobResult r) {
			events.add(r);
		}
	}

	@Test
	public void pageReportsEventsRunsScriptJobsAndReadsFileSyncState() throws Exception {
		Page page = new Page();
		EventBusDispatcher bus = page.injector.getInstance(EventBusDispatcher.class);
		Received received = new Received();
		bus.register(received);
		try {
			page.result("siteRemote.events.post", 20, "kiosk page");
			SystemEvent event = (SystemEvent) received.events.get(0);
			assertEquals(SystemEvent.EventType.AppStarted, event.getType());
			assertEquals("kiosk page", event.getSource());

			// A script job reaches the page's start callback; the page reports its result.
			page.result("siteRemote.scriptJob.setOnAddedCallback", 31, 32);
			bus.post(new ScriptJobEvent("job-1", "doWork()", false));
			assertTrue(page.lastUrl().contains("[31,\"job-1\",\"doWork()\"]"));
			bus.post(new ScriptJobEvent("job-1", null, true));
			assertTrue(page.lastUrl().contains("[32,\"job-1\"]"));
			page.result("siteRemote.scriptJob.finish", "job-1", 3, "failed");
			ScriptJobResult result = (ScriptJobResult) received.events.get(1);
			assertEquals("job-1", result.getId());
			assertEquals(3, result.getReturnValue());
		} finally {
			bus.unregister(received);
		}

		// The file-sync component's task state on the blackboard.
		SyncTaskState state = new SyncTaskState("hash", DateTime.now(), SyncStage.Synchronized, DateTime.now());
		page.injector.getInstance(BlackboardManagerInterface.class).Set("CtS.ContentManagement.FolderSync.Lobby", state);
		assertEquals("Synchronized", page.result("siteRemote.fileSync.getStage", "Lobby"));
		assertEquals(true, page.result("siteRemote.fileSync.isSynchronized", "Lobby"));
		assertNull(page.result("siteRemote.fileSync.getStage", "Unknown"));
	}

	@Test
	public void pageFollowsSiteCasterBroadcastsAndVncSessions() throws Exception {
		Page page = new Page();
		BlackboardManagerInterface blackboard = page.injector.getInstance(BlackboardManagerInterface.class);

		// The newest synchronized broadcast; the server's status command is kept as a local copy.
		SyncTaskState old = new SyncTaskState("a", DateTime.now(), SyncStage.Synchronized, DateTime.now().minusHours(2));
		SyncTaskState newer = new SyncTaskState("b", DateTime.now(), SyncStage.Synchronized, DateTime.now().minusHours(1));
		blackboard.Set("CtS.ContentManagement.FolderSync.SiteCaster_Lobby_1", old);
		blackboard.Set("CtS.ContentManagement.FolderSync.SiteCaster_Hall_2", newer);
		assertEquals("Hall", page.result("siteCaster.findLatestBroadcast"));

		blackboard.Set("StC.SiteCaster.Broadcast.Status", "{\"Id\":\"1\",\"Content\":\"false\"}");
		assertEquals(true, page.result("siteCaster.isBroadcastPlaybackForcefullyStopped"));
		assertEquals("{\"Id\":\"1\",\"Content\":\"false\"}", blackboard.GetNValue("Local.SiteCaster.Broadcast.Status"));

		// A VNC session reaches the page's listener.
		page.result("siteRemote.vnc.registerSessionStartedListener", 91);
		page.injector.getInstance(EventBusDispatcher.class).post(new com.lanraria.events.VncSessionEvent(this));
		assertTrue(page.lastUrl().contains("objectModelCallback.apply(_lanraRia, [91])"));
	}

	@Test
	@Config(application = com.lanraria.core.LanraRiaApplication.class)
	public void pageWritesReadsAndRemovesBlackboardValues() throws Exception {
		Page page = new Page();
		page.result("siteRemote.blackboard.set", new org.json.JSONObject().put("key", "Local.Page.Note").put("value", "hello"));
		page.result("siteRemote.blackboard.set", "Local.Page.Count", "5", "java.lang.Integer");
		// only the blackboard's own value types are built from the page's JSON
		assertFalse(page.rpc("siteRemote.blackboard.set", "Local.Page.List", "{}", "java.util.ArrayList").isNull("error"));
		org.json.JSONArray all = (org.json.JSONArray) page.result("siteRemote.blackboard.getAll", "Local.Page.*");
		assertEquals(2, all.length());
		assertEquals((Object) 5, page.injector.getInstance(BlackboardManagerInterface.class).GetNValue("Local.Page.Count"));
		page.result("siteRemote.blackboard.remove", "Local.Page.Note");
		assertEquals("[{\"key\":\"Local.Page.Count\",\"value\":5}]", page.result("siteRemote.blackboard.getAll", "Local.Page.*").toString());
	}
}
