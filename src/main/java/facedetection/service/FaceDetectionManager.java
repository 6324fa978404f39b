/*
 * Turns a separate camera face-detection service into an activity source. While at least one
 * listener is registered, it starts the service every 10 seconds and forwards each code-50 reply
 * to every listener's handleUserActivity. Replies come in through clientMessenger, which the
 * camera intent carries. The service's own Messenger arrives in code 10 or 30 replies and is then
 * used to send it 1 on screen-on and 2 on screen-off. The first addListener starts polling and
 * registers both screen receivers; removing the last listener, or calling dispose, unregisters
 * them and stops the service.
 */
package facedetection.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.activitytracker.ActivitySource;
import com.lanraria.activitytracker.ActivitySourceListener;
import com.lanraria.android.facedetection.CameraService;
import com.lanraria.watchdog.ForegroundHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class FaceDetectionManager implements ActivitySource {

	private final static String TAG = "FaceDetection";

	private Context context;

	/**
	 * Taken from the obj of a code 10 or 30 reply and null until then; both screen receivers do
	 * nothing while it is null.
	 */
	private Messenger messenger;

	/**
	 * Locked on itself wherever it is read or changed. Because it is a list, a listener added
	 * twice is notified twice and must be removed twice.
	 */
	List<ActivitySourceListener> trackers = new ArrayList<ActivitySourceListener>();

	/**
	 * Non-null exactly while the periodic service start is scheduled, so startPolling and
	 * stopPolling use it as their on/off flag.
	 */
	ScheduledFuture pollingTask;

	private ScheduledExecutorService scheduler;

	BroadcastReceiver screenOnReceiver;
	BroadcastReceiver screenOffReceiver;

	private Handler messageHandler;
	private Messenger clientMessenger;
	private Intent cameraIntent;

	boolean faceDetectionSupported = false;;

	@Inject
	public FaceDetectionManager(
            Context context,
            ScheduledExecutorService scheduler,
            ForegroundHelper foregroundHelper) {
		this.scheduler = scheduler;
		this.context = context;

		// not supported on armeabi-v7a devices without NEON
        boolean isSupported;
		// Any ABI other than armeabi-v7a counts as supported, whatever supportsNeon reports.
		if (foregroundHelper.getAbi().equals("armeabi-v7a") && !foregroundHelper.supportsNeon()) {
            isSupported = false;
        } else {
            isSupported = true;
        }
        faceDetectionSupported = isSupported;
		// Returning here leaves the receivers, handler and intent null, which is why every
		// listener method checks faceDetectionSupported before using them.
		if (!isSupported) {
			return;
		}
        
		// Besides sending code 2, it stops polling so the service is not restarted every 10
		// seconds while the screen is off; without a known messenger, polling keeps running.
		screenOffReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (messenger != null) {
					Message msg = Message.obtain();
					msg.what = 2;
					try {
						messenger.send(msg);
					} catch (RemoteException e) {
						Log.e(TAG,"error sending message to CameraService: " + e.getMessage());
					}
					stopPolling();
				}
			}
		};

		// Sends code 1 and resumes polling; startPolling ignores the call if a task is already
		// scheduled.
		screenOnReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (messenger != null) {
					Message msg = Message.obtain();
					msg.what = 1;
					try {
						messenger.send(msg);
					} catch (RemoteException e) {
						Log.e(TAG,"error sending message to CameraService: " + e.getMessage());
					}
					startPolling();
				}
			}
		};

		// A Handler built without a Looper binds to the constructing thread's Looper, so every
		// reply is handled on that thread, and that thread must have a Looper.
		messageHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 20) {// cameraservice service stopped msg
					Log.i(TAG, "Service stopped msg");
				} else if (msg.what == 10) {// cameraservice service startet msg
					if (msg.obj != null) {
						messenger = (Messenger) msg.obj;
					}
					Log.i(TAG, "Service startet msg");
				} else if (msg.what == 30) {// cameraservice service was already	startet msg
					if (msg.obj != null) {
						messenger = (Messenger) msg.obj;
					}
					Log.i(TAG, "Service was already startet msg");
				} else if (msg.what == 40) {// cameraservice could not start the camera msg
					Log.i(TAG, "CamOpenFailed msg");
				} else if (msg.what == 50) {
					// Listeners run while the list lock is held, so adding or removing listeners
					// from another thread waits until all of them have been notified.
					synchronized (trackers) {
						for (ActivitySourceListener l : trackers) {
							l.handleUserActivity();
						}
					}
				} else if (msg.what == 60) {// face disappeared msg
					// A missing key reads as null, so the disappearance is logged in full only
					// when id, upTime and viewTime are all present.
					Bundle data = new Bundle(msg.getData());
					Long id = (Long) data.get("id");// face id
					Long upTime = (Long) data.get("upTime");// face uptime
					Long viewTime = (Long) data.get("viewTime");// face viewtime
                    if (id != null && upTime != null && viewTime != null) {
                        com.lanraria.util.Log.getInstance().info(com.lanraria.util.Log.AppNames.lanraRiaAndroid, 1015, "Face Disappeared: Id:" + id + " UpTime:" + upTime + " ViewTime:" + viewTime);
                    } else {
                        Log.i(TAG, "FaceDisappeared msg without data..");
                    }
                } else {
					Log.i(TAG, "messagecode: " + msg.what);
				}
			}
		};

		clientMessenger = new Messenger(messageHandler);
		// Each periodic startService reuses this one intent and its extras, so the service always
		// gets the same reply messenger and settings.
		cameraIntent = new Intent(context,	CameraService.class);
		cameraIntent.putExtra(
				"com.lanraria.android.facedetection.CAMERA_MESSENGER",
				clientMessenger);
		cameraIntent.putExtra(
				"com.lanraria.android.facedetection.PAINT_ON_GUI",
				false);

		cameraIntent.putExtra(
				"com.lanraria.android.facedetection.USE_OPENCVD",
                true);

		cameraIntent.putExtra(
                "com.lanraria.android.facedetection.FPS_LIMIT",
                6);

		cameraIntent.putExtra(
                "com.lanraria.android.facedetection.MAX_WIDTH",
                480);

		cameraIntent.putExtra(
                "com.lanraria.android.facedetection.MAX_HEIGHT",
                320);

		cameraIntent.putExtra(
                "com.lanraria.android.facedetection.RELATIVE_FACE_SIZE",
                0.15f);
	}

	private void startPolling() {
		if (pollingTask == null) {
			// The initial delay is 0, so the first start is immediate and then repeats every 10
			// seconds on the scheduler's thread; if one run throws, later runs are suppressed.
			pollingTask = scheduler.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					context.startService(cameraIntent);
				}
			}, 0, 10, TimeUnit.SECONDS);
		}
	}

	private void stopPolling() {
		if (pollingTask != null) {
			// cancel(false) lets a start that is already running finish; clearing the field lets a
			// later startPolling schedule again.
			pollingTask.cancel(false);
			pollingTask = null;
		}
	}

	private void stopCameraService() {
		stopPolling();
		if (context.stopService(cameraIntent)) {
			Log.i(TAG, "service stopped");
		} else {
			Log.i(TAG, "service was tried to stop but was not running");
		}
	}

	@Override
	public void removeListener(ActivitySourceListener tracker) {
		if (!faceDetectionSupported) {
			return;
		}
		synchronized (trackers) {
			// Only the removal that actually empties the list undoes the registration made by the
			// first add; removing an unknown listener does nothing.
			if (trackers.remove(tracker) && trackers.isEmpty()) {
				context.unregisterReceiver(screenOffReceiver);
				context.unregisterReceiver(screenOnReceiver);
				stopCameraService();
			}
		}
	}

	@Override
	public void dispose() {
		if (!faceDetectionSupported) {
			return;
		}
		synchronized (trackers) {
			// The receivers are registered only while the list is non-empty, so this check keeps
			// an empty manager from unregistering them.
			if (!trackers.isEmpty()) {
				trackers.clear();
				context.unregisterReceiver(screenOffReceiver);
				context.unregisterReceiver(screenOnReceiver);
				stopCameraService();
			}
		}
	}

	@Override
	public void addListener(ActivitySourceListener tracker) {
		if (!faceDetectionSupported) {
			return;
		}
		synchronized (trackers) {
			// ArrayList.add always returns true, so size 1 is what marks the first listener.
			if (trackers.add(tracker) && trackers.size() == 1) {
				startPolling();
				context.registerReceiver(screenOnReceiver, new IntentFilter(
						"android.intent.action.SCREEN_ON"));
				context.registerReceiver(screenOffReceiver, new IntentFilter(
						"android.intent.action.SCREEN_OFF"));
			}
		}

	}

	@Override
	public boolean isSupported() {
		return faceDetectionSupported;
	}
}
