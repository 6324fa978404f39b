package com.lanraria.siteremote;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.lanraria.android.environment.LanraRiaEnvironment;
import com.lanraria.android.events.AppEvent;
import com.lanraria.android.events.AppEventType;
import com.lanraria.android.events.EventBus;
import com.lanraria.android.json.rpc.GlobalRPCHandler;
import com.lanraria.android.siteremote.blackboard.BlackboardComponent;
import com.lanraria.android.siteremote.filesync.FileSyncComponent;
import com.lanraria.android.siteremote.jobs.ApplicationListCommand;
import com.lanraria.android.siteremote.jobs.ChangeConfigJob;
import com.lanraria.android.siteremote.jobs.CommandException;
import com.lanraria.android.siteremote.jobs.DbJobManager;
import com.lanraria.android.siteremote.jobs.FileDownloadJob;
import com.lanraria.android.siteremote.jobs.IJobCreator;
import com.lanraria.android.siteremote.jobs.Job;
import com.lanraria.android.siteremote.jobs.JobCreators;
import com.lanraria.android.siteremote.jobs.JobLoop;
import com.lanraria.android.siteremote.jobs.JobResultJob;
import com.lanraria.android.siteremote.jobs.LogFileJob;
import com.lanraria.android.siteremote.jobs.MachineInfoCommand;
import com.lanraria.android.siteremote.jobs.RpcCommandConnection;
import com.lanraria.android.siteremote.jobs.ScreenshotComponent;
import com.lanraria.android.siteremote.jobs.LanraRiaComponent;
import com.lanraria.android.siteremote.performance.PerformanceComponent;
import com.lanraria.android.siteremote.sitecaster.SiteCasterComponent;
import com.lanraria.android.siteremote.statistic.StatisticComponent;
import com.lanraria.android.siteremote.statistic.StatisticDataJob;
import com.lanraria.android.siteremote.wmi.WmiComponent;

import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;

public class SiteRemoteService extends Service {

	EnvironmentDescription environment = new EnvironmentDescription(this);
	
	public SiteRemoteService() {
		
	}

	public SiteRemoteService(LanraRiaEnvironment env) {
		this();
		environment.setEnvironment( env );
	}
	
	public EnvironmentDescription getEnvironmentDescription()
	{
		return environment;
	}
	
	@Override
	public void onCreate() {
		busPublisher = new EventBusPublisher(this);
		
		busPublisher.registerStatusEvent(Intent.ACTION_SCREEN_OFF, AppEventType.UserIdle, null);
		busPublisher.registerStatusEvent(Intent.ACTION_SCREEN_OFF, AppEventType.MonitorOff, null);
		busPublisher.registerStatusEvent(Intent.ACTION_SCREEN_ON, AppEventType.MonitorOn, null);
		busPublisher.registerStatusEvent(Intent.ACTION_SCREEN_ON, AppEventType.UserIdleResumed, null);
		
		initXmppClient();
		scheduler = new ScheduledThreadPoolExecutor(2);
		
		serverLoginManager = new ServerLoginManager(xmpp, scheduler);

		commandConnection = new RpcCommandConnection(rpc);

		jobCreator = new JobCreators();

		blackboardComponent = new BlackboardComponent(this, scheduler, jobCreator);

		configComponent = new ConfigComponent(this, blackboardComponent.getManager());

		initFileSyncComponent();

		statisticComponent = new StatisticComponent(this, jobCreator);
		
		wmiComponent = new WmiComponent(this, jobCreator, environment);
		
		logHandler = new RemoteLogHandler(this, commandConnection);

		statusHandler = new StatusHandler(this, commandConnection, statisticComponent.getManager());
		
		appTracker = new AppTracker();
		appTracker.addApp( "LanraRia Android");
		
		jobManager = new DbJobManager();

		lanraRiaComponent = new LanraRiaComponent( jobCreator );
		
		screenshotComponent = new ScreenshotComponent(this, jobCreator, jobManager);

		siteCasterComponent = new SiteCasterComponent(blackboardComponent.getManager());
		globalRPCHandler = new GlobalRPCHandler( null, "SiteRemote" );
		globalRPCHandler.getRPC().registerCallableInstance( siteCasterComponent );
		
		addJobCreators();
		
		jobLoop = new JobLoop(commandConnection, jobManager, jobCreator, serverLoginManager, statusHandler);
		
		haveJobHandler = new HaveJobHandler(rpc, new Runnable() {
			public void run() {
				Log.i("SiteRemote Client", "Start job loop.");
				jobLoop.Start();
			}
		});
		
		rpc.AddRequestListener( "haveJob", haveJobHandler );
				
		xmppConnectionManager.setOnConnected( new Runnable() {
			
			public void run() {

				try {
					StatisticDataJob.sendData(commandConnection, statisticComponent.getManager());
				}
				catch( Exception exception) {
				}
				
				final ApplicationListCommand applicationListCommand = new ApplicationListCommand(SiteRemoteService.this, "updateApplicationList", 0);
				try {
					commandConnection.sendCommand( applicationListCommand);
				} catch (CommandException e) {
				}
				
				MachineInfoCommand machineInfoCommand = new MachineInfoCommand(SiteRemoteService.this, blackboardComponent.getManager(), serverLoginManager);try {
					commandConnection.sendCommand(machineInfoCommand);
					statusHandler.sendStatus();
					
					if (fileSyncComponent == null) {
						initFileSyncComponent();
					}
				} catch (CommandException e) {}

			}
		});

		busPublisher.registerReceiver(new BroadcastReceiver() {
			
			public void onReceive(Context arg0, Intent arg1) {
				SiteRemoteService.this.stopSelf();
			}
		}, new IntentFilter( Intent.ACTION_SHUTDOWN ));

		EventBus.register( appTracker );
		EventBus.getInstance().addListener(logHandler);
		EventBus.register(statusHandler);
		EventBus.register(configComponent);		
		
		new Thread( new Runnable() {
			
			public void run() {
				Looper.prepare();
				networkHandler = new Handler( Looper.myLooper() );
				try {
					
					performanceComponent = new PerformanceComponent(SiteRemoteService.this, jobCreator, scheduler, networkHandler, appTracker);
					
					xmppConnectionManager.connect();

					statusHandler.add(new AppEvent(AppEventType.Boot));
					statusHandler.add(new AppEvent(AppEventType.MonitorOn));
					statusHandler.add(new AppEvent(AppEventType.AppStarted, null));
					statusHandler.add(new AppEvent(AppEventType.UserLogon, "Android"));
					statusHandler.add(new AppEvent(AppEventType.UserUnlock, "Android"));
				}
				catch (Throwable e) {
					Log.e("SiteRemote Client", "Exception in thread: "
							+ e.getMessage(), e);
				}
				Looper.loop();
			}
		} , "Service loop" ).start();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i("SiteRemote Client", "Destroying...");
		rpc.RemoveRequestListener( "haveJob" );
		EventBus.unregister( appTracker );

		busPublisher.close();
		
		statusHandler.add(new AppEvent(AppEventType.UserLock, "Android"));
		statusHandler.add(new AppEvent(AppEventType.UserLogoff, "Android"));

		for (Map.Entry<String, AppTracker.Status> app : appTracker.getApps().entrySet()) {
			if (app.getValue().getRunning()) {
				statusHandler.add(new AppEvent(AppEventType.AppClosed, app.getKey()));
			}
		}
		statusHandler.add(new AppEvent(AppEventType.AppClosed, null));
		statusHandler.add(new AppEvent(AppEventType.MonitorOff));
		statusHandler.add(new AppEvent(AppEventType.Shutdown));
		
		jobLoop.Stop();
		
	
		Log.i("SiteRemote Client", "Sending status...");
		statusHandler.sendStatus();
		Log.i("SiteRemote Client", "Sent status.");
		
		globalRPCHandler.dispose();
		
		networkHandler.post( new Runnable() {		
			public void run() {
				EventBus.getInstance().removeListener(logHandler);
				EventBus.unregister(statusHandler);
				EventBus.unregister(configComponent);
				
				siteCasterComponent.close();

				serverLoginManager.close();

				if( performanceComponent != null ) {
					performanceComponent.close();
				}
				
				statisticComponent.close();
			
				statusHandler.sendStatus();
				statusHandler.close();

				logHandler.close();

				appTracker.close();
				
				wmiComponent.close();

				screenshotComponent.close();

				if (fileSyncComponent != null)
					fileSyncComponent.close();

				xmppConnectionManager.disconnect();
				if( xmpp.isConnected())
					xmpp.logoutService();
				
				if( blackboardComponent != null )
					blackboardComponent.close();
				
				scheduler.shutdown();
				networkHandler.getLooper().quit();

			}
		});

	}

	public static class LocalBinder extends Binder {
		final SiteRemoteService service;

		public LocalBinder(SiteRemoteService service) {
			super();
			this.service = service;
		}

		SiteRemoteService getService() {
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
		XMPPConnection.DEBUG_ENABLED = false;

		// Create XMPP client
		SharedPreferences settings = getSharedPreferences("SiteRemote",
				Context.MODE_WORLD_READABLE);
		String host = settings.getString("host", "xmpp-host.example");
		String guid = settings.getString("guid", null);
		String xmppPassword = settings.getString("token", null);

		ConnectionConfiguration config;
		if (settings.contains("port")) {
			int port = settings.getInt("port", 5222);
			config = new ConnectionConfiguration(host, port);
		} else {
			config = new ConnectionConfiguration(host);
		}
		config.setSelfSignedCertificateEnabled(true);
		config.setReconnectionAllowed(true);
		config.setDebuggerEnabled(false);
		
		xmpp = new XmppClient(config);
		xmppConnectionManager = new XmppConnectionManager(xmpp, guid, xmppPassword, "service");

		rpc = new JsonRpc(xmpp);

	}

	final void initFileSyncComponent() {
		SharedPreferences settings = getSharedPreferences("SiteRemote",
				Context.MODE_WORLD_READABLE);
		final String guid = settings.getString("guid", null);
		final String teamAppRoot = (String) blackboardComponent.getManager().GetNValue(
				("Local.TeamAppRoot"));

		if ((teamAppRoot != null) && (guid != null)) {
			fileSyncComponent = new FileSyncComponent(
					blackboardComponent.getManager(), scheduler,
					new EnvironmentDescription( SiteRemoteService.this ), teamAppRoot, guid);
		}
	}

	private JsonRpc rpc;

	private HaveJobHandler haveJobHandler;

	DbJobManager jobManager;

	JobLoop jobLoop;

	Handler networkHandler;

	private EventBusPublisher busPublisher;

	ServerLoginManager serverLoginManager;
	XmppClient xmpp;
	ScheduledThreadPoolExecutor scheduler;
	RpcCommandConnection commandConnection;
	JobCreators jobCreator;
	BlackboardComponent blackboardComponent;
	ConfigComponent configComponent;
	FileSyncComponent fileSyncComponent;
	XmppConnectionManager xmppConnectionManager;
	StatisticComponent statisticComponent;
	WmiComponent wmiComponent;
	RemoteLogHandler logHandler;
	StatusHandler statusHandler;
	AppTracker appTracker;
	private LanraRiaComponent lanraRiaComponent;
	ScreenshotComponent screenshotComponent;
	SiteCasterComponent siteCasterComponent;
	private GlobalRPCHandler globalRPCHandler;
	PerformanceComponent performanceComponent;

	private void addJobCreators() {

		jobCreator.add(new IJobCreator() {

			public Job create(String command) {
				return new JobResultJob(jobManager) ;
			}

			public String[] getSupportedJobs() {	
				return new String[] { "JobResult" };
			}

			public Boolean isSupported(String command) {
				return "JobResult".equals(command);
			}
		});
		
	    jobCreator.add(new IJobCreator(){
            
            public String[] getSupportedJobs() {
                return new String[]{"LogFile"};
            }
            
            public Job create(String command) {
                return new LogFileJob(logHandler);
            }
            
            public Boolean isSupported(String command) {
                return "LogFile".equals(command);
            }
        });
		
	    jobCreator.add(new IJobCreator(){
            
            public String[] getSupportedJobs() {
                return new String[]{"FileDownload"};
            }
            
            public Job create(String command) {
                return new FileDownloadJob(SiteRemoteService.this, environment);
            }
            
            public Boolean isSupported(String command) {
                return "FileDownload".equals(command);
            }
        });
	    
	    jobCreator.add(new IJobCreator(){
            
            public String[] getSupportedJobs() {
                return new String[] {"ChangeConfig"};
            }
            
            public Job create(String command) {
                return new ChangeConfigJob(SiteRemoteService.this, environment );
            }
            
            public Boolean isSupported(String command) {
                return "ChangeConfig".equals(command);
            }
        });	    

	}


}
