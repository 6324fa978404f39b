/*
 * Builds the whole remote-management client in onCreate in dependency order. The XMPP client and
 * RPC layer come first, then the shared scheduler, login manager, command connection and job
 * creators, then the blackboard, config, logging, status and location handlers and the content
 * components, and last the job manager and the job loop that uses them all. The job loop starts on
 * a "haveJob" push from the server and each time the connection manager reports a connection.
 * Listeners waiting for the first connection outcome are released on connect, on failed
 * reconnection, or at once when no guid is stored. onDestroy unregisters everything and closes the
 * parts on a background thread, from the job loop first to the scheduler last.
 */
package com.lanraria.siteremote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import app.settings.ConfigManager;

import com.google.inject.Inject;
import com.lanraria.events.EventBus;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.SystemEvent;
import com.lanraria.events.SystemEvent.EventType;
import com.lanraria.objectmodel.system.Environment;
import com.lanraria.siteremote.blackboard.BlackboardComponent;
import com.lanraria.siteremote.blackboard.BlackboardException;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;
import com.lanraria.siteremote.filesync.FileSyncComponent;
import com.lanraria.siteremote.jobs.ApplicationListCommand;
import com.lanraria.siteremote.jobs.ChangeConfigJob;
import com.lanraria.siteremote.jobs.CommandException;
import com.lanraria.siteremote.jobs.FileActionJob;
import com.lanraria.siteremote.jobs.FileDownloadJob;
import com.lanraria.siteremote.jobs.IJobCreator;
import com.lanraria.siteremote.jobs.Job;
import com.lanraria.siteremote.jobs.JobCreators;
import com.lanraria.siteremote.jobs.JobLoop;
import com.lanraria.siteremote.jobs.JobResultJob;
import com.lanraria.siteremote.jobs.LanraRiaComponent;
import com.lanraria.siteremote.jobs.LogFileJob;
import com.lanraria.siteremote.jobs.MaintenanceComponent;
import com.lanraria.siteremote.jobs.MaintenanceManager;
import com.lanraria.siteremote.jobs.RpcCommandConnection;
import com.lanraria.siteremote.jobs.ScriptJob;
import com.lanraria.siteremote.jobs.WebDavDownloadJob;
import com.lanraria.siteremote.jobs.XmlJobManager;
import com.lanraria.siteremote.performance.PerformanceComponent;
import com.lanraria.siteremote.statistic.StatisticComponent;
import com.lanraria.siteremote.webdav.WebDavHelper;
import com.lanraria.siteremote.wmi.WmiComponent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.net.ssl.HttpsURLConnection;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import roboguice.service.RoboService;

/**
 * The machine's session with the SiteRemote server: logs in as guid/token (resource "service")
 * to the XMPP server stored in the SharedPreferences "SiteRemote", keeps the session up, and runs
 * the job loop when the server pushes "haveJob".
 */
public class SiteRemoteService extends RoboService {

	@Inject
	EventBusDispatcher eventBus;
	@Inject
	ConfigManager configurations;
	@Inject
	MaintenanceManager maintenanceManager;
	@Inject
	Environment environment;
	@Inject
	BlackboardManagerInterface blackboardManager;

	/**
	 * Actions waiting for the first connection outcome. They are guarded by this list's monitor
	 * together with connectionEstablished, which only ever goes from false to true, so listeners
	 * added after that run immediately.
	 */
	private final List<Runnable> connectionEstablishedListeners = new ArrayList<Runnable>();
	private boolean connectionEstablished;

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before the status events and the shutdown receiver are registered through it;
		// closed in onDestroy.
		busPublisher = new EventBusPublisher(this);

		busPublisher.registerStatusEvent(Intent.ACTION_SCREEN_OFF, EventType.MonitorOff, null);
		busPublisher.registerStatusEvent(Intent.ACTION_SCREEN_ON, EventType.MonitorOn, null);

		// Must run first: it sets guid, xmpp, xmppConnectionManager and rpc, which the rest of
		// onCreate uses.
		initXmppClient();
		// Two threads shared by the login manager, blackboard, performance counters and file sync;
		// shut down last in onDestroy.
		scheduler = new ScheduledThreadPoolExecutor(2);

		serverLoginManager = new ServerLoginManager(xmpp, scheduler);

		commandConnection = new RpcCommandConnection(rpc);

		jobCreator = new JobCreators();

		// The blackboard must exist before the config component and initContentComponents, which
		// both take its manager.
		blackboardComponent = new BlackboardComponent(this, blackboardManager, scheduler, jobCreator);

		configComponent = new ConfigComponent(this, blackboardComponent.getManager(), configurations);

		logHandler = new RemoteLogHandler(this, commandConnection, configurations);

		statusHandler = new StatusHandler(this, commandConnection);

		geoLocationManager = new GeoLocationManager(this, configurations);

		lanraRiaComponent = new LanraRiaComponent(jobCreator);

		// Content components and the built-in creators are added to jobCreator before the job
		// manager and job loop receive it.
		initContentComponents();

		addJobCreators();

		// Jobs are kept in jobs.xml in the app's private files directory.
		jobManager = new XmlJobManager(jobCreator, new File(getFilesDir(), "jobs.xml").getPath());

		jobLoop = new JobLoop(this, commandConnection, jobManager, jobCreator, serverLoginManager, statusHandler,
				geoLocationManager, new MaintenanceComponent(maintenanceManager), eventBus);

		haveJobHandler = new HaveJobHandler(rpc, new Runnable() {
			public void run() {
				Log.i("SiteRemote Client", "Start job loop.");
				jobLoop.Start();
			}
		});

		// Registered under the same key that onDestroy removes first.
		rpc.AddRequestListener("haveJob", haveJobHandler);

		// Connect sequence: a failed application list is only logged, so status, job loop and
		// listener release still happen.
		xmppConnectionManager.setOnConnected(new Runnable() {

			public void run() {
				try {
					commandConnection.sendCommand(new ApplicationListCommand(SiteRemoteService.this, "updateApplicationList", 0));
				} catch (CommandException e) {
					Log.d("SiteRemote Client", "Application list not sent: " + e.getMessage());
				}
				statusHandler.sendStatus();
				// Jobs that the server queued while the machine was away.
				jobLoop.Start();
				fireConnectionEstablished();
			}
		});
		// Without a connection the waiting screens go on too.
		xmpp.addConnectionListener(new AbstractConnectionListener() {
			@Override
			public void reconnectionFailed(Exception e) {
				// Safe to fire again after a successful connect: the listener list was already
				// cleared, so nothing runs twice.
				fireConnectionEstablished();
			}
		});

		busPublisher.registerReceiver(new BroadcastReceiver() {

			public void onReceive(Context arg0, Intent arg1) {
				// Stopping on system shutdown leads to onDestroy, which sends the closing status
				// events.
				SiteRemoteService.this.stopSelf();
			}
		}, new IntentFilter(Intent.ACTION_SHUTDOWN));

		// util/Log posts its LogEvents on the async bus.
		EventBus.getAsyncBus().register(logHandler);
		// Each registration here has a matching unregister in onDestroy.
		eventBus.register(statusHandler);
		eventBus.register(jobLoop);
		eventBus.register(configComponent);

		// Startup events go to the status handler before connecting; the connect callback then
		// calls sendStatus.
		statusHandler.add(new SystemEvent(EventType.Boot));
		statusHandler.add(new SystemEvent(EventType.MonitorOn));
		statusHandler.add(new SystemEvent(EventType.AppStarted, null));

		// With no stored guid there is no account to log in as, so waiting listeners are released
		// at once and no connection is attempted.
		if (guid == null) {
			fireConnectionEstablished();
		} else {
			xmppConnectionManager.connect();
		}
	}

	/**
	 * Runs the action once the session is up, or the first attempt failed (at once if that
	 * happened already).
	 */
	public void addOnConnectionEstablishedListener(Runnable listener) {
		// Checking the flag and adding under one lock means a listener can't slip in after
		// fireConnectionEstablished copied the list; it runs outside the lock.
		synchronized (connectionEstablishedListeners) {
			if (!connectionEstablished) {
				connectionEstablishedListeners.add(listener);
				return;
			}
		}
		listener.run();
	}

	/**
	 * Sets the flag and snapshots and clears the list under the lock, then runs the snapshot
	 * outside it. Example: two queued listeners run on the first call; a later reconnectionFailed
	 * finds an empty list and runs none.
	 */
	private void fireConnectionEstablished() {
		List<Runnable> listeners;
		synchronized (connectionEstablishedListeners) {
			connectionEstablished = true;
			listeners = new ArrayList<Runnable>(connectionEstablishedListeners);
			connectionEstablishedListeners.clear();
		}
		for (Runnable listener : listeners) {
			listener.run();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky, so the system restarts the service after killing it.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i("SiteRemote Client", "Destroying...");
		// Removed first so no new push can start the job loop while shutting down.
		rpc.RemoveRequestListener("haveJob");

		busPublisher.close();

		// These closing events are sent by the sendStatus call on the shutdown thread.
		statusHandler.add(new SystemEvent(EventType.AppClosed, null));
		statusHandler.add(new SystemEvent(EventType.MonitorOff));
		statusHandler.add(new SystemEvent(EventType.Shutdown));

		EventBus.getAsyncBus().unregister(logHandler);
		eventBus.unregister(statusHandler);
		eventBus.unregister(jobLoop);
		eventBus.unregister(configComponent);

		// The network is not used on the main thread.
		new Thread(new Runnable() {
			// Order matters: the job loop stops before its job manager closes, the final status is
			// sent before the status handler closes, XMPP goes down after everything that sends
			// over it, and the scheduler shuts down last because components still use it while
			// closing.
			public void run() {
				jobLoop.Stop();
				jobManager.close();
				statusHandler.sendStatus();
				statusHandler.close();
				serverLoginManager.close();
				geoLocationManager.close();
				logHandler.close();

				xmppConnectionManager.disconnect();
				try {
					// Logout only while still connected; any exception is only logged so the
					// remaining closes still run.
					if (xmpp.isConnected()) {
						xmpp.logoutService();
						xmpp.disconnect();
					}
				} catch (Exception e) {
					Log.d("SiteRemote Client", "Logout failed: " + e.getMessage());
				}

				closeContentComponents();
				blackboardComponent.close();

				scheduler.shutdown();
			}
		}, "SiteRemote shutdown").start();
		// Returns without waiting for the shutdown thread.
		super.onDestroy();
	}

	/**
	 * Lets in-process clients that bind to the service reach the running instance directly.
	 */
	public static class LocalBinder extends Binder {
		final SiteRemoteService service;

		public LocalBinder(SiteRemoteService service) {
			super();
			this.service = service;
		}

		public SiteRemoteService getService() {
			return service;
		}
	}

	private final IBinder mBinder = new LocalBinder(this);

	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private void initXmppClient() {
		// Disable very verbose XMPP Debug output
		System.setProperty("smack.debugEnabled", "false");

		// Create XMPP client
		SharedPreferences settings = getSharedPreferences("SiteRemote", Context.MODE_PRIVATE);
		// A missing guid stays null, which makes onCreate skip connecting.
		String host = settings.getString("host", "xmpp-host.example");
		guid = settings.getString("guid", null);
		String xmppPassword = settings.getString("token", null);

		// The host serves as both XMPP service name and socket host; TLS is required and host
		// names are checked by the platform's default verifier.
		XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
				.setServiceName(host)
				.setHost(host)
				.setPort(settings.getInt("port", 5222))
				.setSecurityMode(ConnectionConfiguration.SecurityMode.required)
				.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
				.build();

		xmpp = new XmppClient(config);
		// Logs in as guid with the token as password, under resource "service".
		xmppConnectionManager = new XmppConnectionManager(xmpp, guid, xmppPassword, "service");

		rpc = new XmppRpc(xmpp);
	}

	private String guid;

	private XmppRpc rpc;

	private HaveJobHandler haveJobHandler;

	XmlJobManager jobManager;

	JobLoop jobLoop;

	private EventBusPublisher busPublisher;

	ServerLoginManager serverLoginManager;
	XmppClient xmpp;
	ScheduledThreadPoolExecutor scheduler;
	RpcCommandConnection commandConnection;
	JobCreators jobCreator;
	BlackboardComponent blackboardComponent;
	ConfigComponent configComponent;
	XmppConnectionManager xmppConnectionManager;
	RemoteLogHandler logHandler;
	StatusHandler statusHandler;
	GeoLocationManager geoLocationManager;
	private LanraRiaComponent lanraRiaComponent;

	StatisticComponent statisticComponent;
	WmiComponent wmiComponent;
	PerformanceComponent performanceComponent;
	WebDavHelper webDavHelper;
	FileSyncComponent fileSyncComponent;
	/**
	 * Started in initContentComponents and quit in closeContentComponents.
	 */
	private HandlerThread counterThread;

	/**
	 * Statistics, inventory, performance counters, file sync and WebDAV
	 * downloads: each registers its jobs or watches the blackboard.
	 */
	private void initContentComponents() {
		BlackboardManagerInterface manager = blackboardComponent.getManager();
		statisticComponent = new StatisticComponent(this, jobCreator);
		wmiComponent = new WmiComponent(this, jobCreator, environment);
		counterThread = new HandlerThread("Performance counters");
		counterThread.start();
		// Performance counters get their own looper thread, apart from the scheduler.
		performanceComponent = new PerformanceComponent(this, jobCreator, scheduler, new Handler(counterThread.getLooper()), new AppTracker());
		// If the helper can't be built, the early return leaves webDavHelper and fileSyncComponent
		// null and registers no WebDAV download creator.
		try {
			webDavHelper = new WebDavHelper(manager, guid);
		} catch (BlackboardException e) {
			Log.w("SiteRemote Client", "File sync not started: " + e.getMessage());
			return;
		}
		fileSyncComponent = new FileSyncComponent(manager, scheduler, webDavHelper, environment);
		jobCreator.add(new IJobCreator() {
			public String[] getSupportedJobs() {
				return new String[] { WebDavDownloadJob.Name };
			}

			// Builds a new job per call; the command needs no check since only this name is
			// registered.
			public Job create(String command) {
				return new WebDavDownloadJob(SiteRemoteService.this, environment, webDavHelper);
			}

			public Boolean isSupported(String command) {
				return WebDavDownloadJob.Name.equals(command);
			}
		});
	}

	private void closeContentComponents() {
		// Null only after the early return above; whenever it is set, webDavHelper is set too.
		if (fileSyncComponent != null) {
			fileSyncComponent.close();
			webDavHelper.close();
		}
		performanceComponent.close();
		// quitSafely lets messages already due finish before the looper ends.
		counterThread.quitSafely();
		statisticComponent.close();
		wmiComponent.close();
	}

	/**
	 * Each creator maps exactly one job name, matched case-sensitively, to a fresh job per create
	 * call.
	 */
	private void addJobCreators() {

		jobCreator.add(new IJobCreator() {

			public Job create(String command) {
				// jobManager is assigned only after addJobCreators, which works because create
				// runs later, from the job loop.
				return new JobResultJob(jobManager);
			}

			public String[] getSupportedJobs() {
				return new String[] { "JobResult" };
			}

			public Boolean isSupported(String command) {
				return "JobResult".equals(command);
			}
		});

		jobCreator.add(new IJobCreator() {

			public String[] getSupportedJobs() {
				return new String[] { "LogFile" };
			}

			public Job create(String command) {
				// logHandler is built before addJobCreators, so this reference is set.
				return new LogFileJob(logHandler);
			}

			public Boolean isSupported(String command) {
				return "LogFile".equals(command);
			}
		});

		jobCreator.add(new IJobCreator() {

			public String[] getSupportedJobs() {
				return new String[] { "FileDownload" };
			}

			public Job create(String command) {
				return new FileDownloadJob(SiteRemoteService.this, environment);
			}

			public Boolean isSupported(String command) {
				return "FileDownload".equals(command);
			}
		});

		jobCreator.add(new IJobCreator() {

			public String[] getSupportedJobs() {
				return new String[] { "FileAction" };
			}

			public Job create(String command) {
				return new FileActionJob(SiteRemoteService.this, environment);
			}

			public Boolean isSupported(String command) {
				return "FileAction".equals(command);
			}
		});

		jobCreator.add(new IJobCreator() {

			public String[] getSupportedJobs() {
				return new String[] { "ChangeConfig" };
			}

			public Job create(String command) {
				return new ChangeConfigJob(SiteRemoteService.this, environment, configurations);
			}

			public Boolean isSupported(String command) {
				return "ChangeConfig".equals(command);
			}
		});

		jobCreator.add(new IJobCreator() {

			public String[] getSupportedJobs() {
				return new String[] { ScriptJob.Name };
			}

			public Job create(String command) {
				return new ScriptJob(eventBus);
			}

			public Boolean isSupported(String command) {
				return ScriptJob.Name.equals(command);
			}
		});
	}
}
