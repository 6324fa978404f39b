package com.lanraria.android.facedetection;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.lanraria.android.facedetection.opencv.DetectionCameraView;
import com.lanraria.android.facedetection.preview.AndroidFaceDetectionView;
import com.lanraria.watchdog.ForegroundHelper;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Foreground service that owns the camera. It shows or hides the detector view as an overlay and
 * forwards face events to the client Messenger.
 */
public class CameraService extends Service implements CameraProvider, FaceListener {
    private int previewWidth;
    private int previewHeight;

    private WindowManager windowManager;
    private View previewView;
    private Button removeButton;
    private static boolean openCvLoaded = false;

    private boolean paintOnGui = false;
    private boolean useOpenCv = false;

    /**
     * These defaults hold until onStartCommand extras override them; an absent extra keeps the
     * previous value.
     */
    private int fpsLimit = 15;
    private int maxWidth = 1024;
    private int maxHeight = 768;
    private float relativeFaceSize = 0.15f;

    private FaceDetector detector;

    private long lastFrameTime = 0;
    private long lastDetectTime = 0;
    private boolean trackingEnabled = false;

    /**
     * From Android O on, apps may only add overlay windows with TYPE_APPLICATION_OVERLAY; older
     * releases use the system error type.
     */
    public static int overlayWindowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;

    WindowManager.LayoutParams previewParams;
    WindowManager.LayoutParams buttonParams;

    private Camera camera;
    private int cameraId;

    private Messenger clientMessenger;
    /**
     * Also handed to clients wrapped in a Messenger, so they can send START and STOP themselves.
     */
    private final ServiceHandler handler = new ServiceHandler(this);

    /**
     * Set while a worker thread opens the camera, so openCamera2 returns instead of starting
     * another one.
     */
    private volatile boolean opening;

    private final static String TAG = "CameraService";

    static {

        ForegroundHelper foregroundHelper = new ForegroundHelper();

        // OpenCV is skipped on armeabi-v7a devices without NEON; elsewhere it is loaded once per
        // process.
        boolean load = foregroundHelper.getAbi().equals("armeabi-v7a") && !foregroundHelper.supportsNeon() ? false : true;
        if (!load || !OpenCvInitializer.initOpenCv()) {
            openCvLoaded = false;
            Log.e(TAG, "opencv coult not loaded correctly");
        } else {
            openCvLoaded = true;
        }
    }

    /**
     * Hides the preview but restarts detection, so tracking goes on with an invisible view.
     */
    private void onRemoveButtonClick(View v) {
        paintOnGui = false;
        handler.sendEmptyMessage(ServiceHandler.START);
    }

    /**
     * Applies START and STOP on the thread that created the service. The weak reference keeps
     * queued messages from holding a destroyed service.
     */
    private static class ServiceHandler extends Handler {
        public static final int START = 1;
        public static final int STOP = 2;

        private final WeakReference<CameraService> serviceRef;

        public ServiceHandler(CameraService service) {
            serviceRef = new WeakReference<CameraService>(service);
        }

        @Override
        public void handleMessage(Message msg) {

            CameraService service = serviceRef.get();
            if (service != null) {
                // START first tears down any previous views and detector, so it can be sent again
                // to rebuild with the current settings.
                if (msg.what == START) {

                    try {
                        Log.i(TAG, "start face detection");
                        if (service.windowManager != null && service.removeButton != null) {

                            try {
                                // removeView throws when the view is not attached; that case is
                                // ignored.
                                service.windowManager.removeView(service.removeButton);
                            } catch (Exception ex) {
                                // ignore
                            }
                        }

                        if (service.windowManager != null && service.previewView != null) {

                            try {
                                service.windowManager.removeView(service.previewView);
                                service.previewView = null;
                            } catch (Exception ex) {
                                // ignore
                            }
                        }

                        if (service.detector != null) {
                            service.detector.stop();
                            service.detector = null;
                        }

                        // Native detection is tried first; once it reports unsupported, useOpenCv
                        // stays true for every later START.
                        if (!service.useOpenCv) {
                            service.detector = new AndroidFaceDetectionView(service, service.paintOnGui, service);
                            if (!service.detector.isSupported()) {
                                service.detector.stop();
                                service.detector = null;
                                service.useOpenCv = true;
                            } else {
                                Log.i(TAG, "using native android face detection");
                            }
                        }

                        // Without a loaded OpenCV, detector stays null and nothing is shown or
                        // tracked.
                        if (service.useOpenCv) {
                            if (!openCvLoaded) {
                                Log.e(TAG, "OpenCVLoader static init failed.");
                            } else {
                                service.detector = new DetectionCameraView(service, service, service.lastFrameTime, service.lastDetectTime, service.trackingEnabled, service.fpsLimit, service.relativeFaceSize);
                                Log.i(TAG, "using opencv face detection");
                            }
                        }

                        if (service.detector != null) {

                            service.detector.start();
                            service.previewView = service.detector.getView();

                            if (!service.paintOnGui) {
                                // Just keep detector running for tracking purposes, but do not show anything anywhere
                                service.previewParams.width = 1;
                                service.previewParams.height = 1;
                                service.previewParams.x = -10000;
                                service.previewParams.y = -10000;
                                service.windowManager.addView(service.previewView, service.previewParams);
                            } else {
                                // The window is square with the longer preview side, e.g. 800x600
                                // gives 800x800.
                                service.previewParams.width = service.previewWidth > service.previewHeight ? service.previewWidth : service.previewHeight;
                                service.previewParams.height = service.previewWidth > service.previewHeight ? service.previewWidth : service.previewHeight;
                                service.previewParams.x = 0;
                                service.previewParams.y = 0;
                                service.previewParams.gravity = Gravity.CENTER;

                                service.windowManager.addView(service.previewView, service.previewParams);
                                service.windowManager.addView(service.removeButton, service.buttonParams);
                            }

                            // The listener is attached only after the view is in place; events
                            // then reach notifyFaceAppeared and notifyFaceDisappeared.
                            service.detector.setListener(service);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "error while starting face detection: " + ex.getMessage());
                    }

                } else if (msg.what == STOP) {
                    // STOP mirrors the START teardown and leaves the camera to releaseCamera2.
                    try {
                        Log.i(TAG, "stop face detection");

                        if (service.windowManager != null && service.removeButton != null) {
                            try {
                                service.windowManager.removeView(service.removeButton);
                            } catch (Exception ex) {
                                // ignore
                            }
                        }

                        if (service.windowManager != null && service.previewView != null) {
                            try {
                                service.windowManager.removeView(service.previewView);
                                service.previewView = null;
                            } catch (Exception ex) {
                                // ignore
                            }
                        }

                        if (service.detector != null) {
                            service.detector.stop();
                            service.detector = null;
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "error while stopping face detection: " + ex.getMessage());
                    }
                }
            }
        }
    }

    private void configureAndOpenCamera(int numberOfCameras) {

        // Runs on a worker thread; the lock keeps two openings from overlapping.
        synchronized (this) {

            this.opening = true;

            Camera.CameraInfo info = new Camera.CameraInfo();

            // Picks the first front camera; without one, cameraId keeps its previous value, 0 at
            // first.
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    break;
                }
            }

            try {

                Log.i(TAG, "try to open camera..");
                camera = Camera.open(cameraId);

                Log.i(TAG, "..camera opened");

                Camera.Parameters params = camera.getParameters();

                List<Camera.Size> supportedPreviewSizes = params.getSupportedPreviewSizes();

                previewWidth = 0;
                previewHeight = 0;
                if (supportedPreviewSizes != null) {
                    for (Camera.Size previewSize : supportedPreviewSizes) {
                        // Takes the largest size within maxWidth x maxHeight that is not smaller
                        // in either dimension than the current pick. With 1024x768 limits,
                        // 640x480, 1280x720, 800x600 ends at 800x600. If none fits, 0x0 is
                        // requested.
                        if (previewSize.width <= maxWidth && previewSize.height <= maxHeight && previewSize.width >= previewWidth && previewSize.height >= previewHeight) {
                            previewWidth = previewSize.width;
                            previewHeight = previewSize.height;
                        }
                    }
                }

                Log.i(TAG, "previewSize:" + previewWidth + "x" + previewHeight);
                params.setPreviewSize(previewWidth, previewHeight);

                camera.setParameters(params);

                // Read back because the camera may apply a different size than the one requested.
                previewWidth = camera.getParameters().getPreviewSize().width;
                previewHeight = camera.getParameters().getPreviewSize().height;

                // The preview overlay takes no touches or focus, so the UI below stays usable.
                previewParams = new WindowManager.LayoutParams(previewWidth, previewHeight, overlayWindowType, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

                buttonParams = new WindowManager.LayoutParams(150, 50, overlayWindowType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                // do not use positions, use gravity instead.
                buttonParams.gravity = Gravity.BOTTOM;

                removeButton = new Button(this);
                removeButton.setText("Remove View");
                removeButton.setOnClickListener(v -> onRemoveButtonClick(v));

            } catch (RuntimeException e) {
                Log.e(TAG, e.getMessage() + " Try to restart your device to get a valid connection to the camera");
                Message msg = Message.obtain();
                // The client is told the open failed; camera stays null so a later start can
                // retry.
                msg.what = 40;
                try {
                    if (clientMessenger != null) {
                        clientMessenger.send(msg);
                    }
                } catch (RemoteException remote) {
                    Log.e(TAG, "error sending message: CamOpenFailed: " + remote.getMessage());
                }
                if (camera != null) {
                    camera.release();
                }
                camera = null;
                return;

            } finally {
                // Cleared before START is queued, on success and on failure alike.
                this.opening = false;
            }

            // Sent only after previewParams, buttonParams and removeButton exist, which START
            // relies on.
            handler.sendEmptyMessage(ServiceHandler.START);
        }
    }

    /**
     * Returns at once when the camera is open, absent or already opening; otherwise opens it on a
     * new thread.
     */
    public void openCamera2() {

        Log.i(TAG, "openCamera()");
        int numberOfCameras = Camera.getNumberOfCameras();

        if (this.camera != null) {
            Log.i(TAG, "Camera was already opened.");
            return;
        }

        if (numberOfCameras == 0) {
            Log.i(TAG, "Camera does not exist.");
            return;
        }

        if (this.opening) {
            Log.i(TAG, "Camera is already in an open process.");
            return;
        }

        // open and configure the camera off the calling thread
        this.opening = true;
        Thread th = new Thread(() -> configureAndOpenCamera(numberOfCameras));

        th.start();
    }

    public void releaseCamera2() {

        Log.i(TAG, "releaseCamera()");

        try {
            if (this.camera != null) {
                // The preview callback is removed first so no frame arrives on a released camera.
                this.camera.setPreviewCallback(null);
                this.camera.release();
                this.camera = null;
                Log.i(TAG, "Camera released");
                return;
            }

            Log.i(TAG, "Camera tried to release: was null");

        } catch (Exception ex) {
            Log.e(TAG, "error releasing camera.");
        }
    }

    @Override
    public int getCameraId() {
        return cameraId;
    }

    @Override
    public Camera getCamera() {
        return camera;
    }

    @Override
    public void notifyFaceDisappeared(long id, long existedTime, long detectTime) {
        // Keys "upTime" and "viewTime" carry existedTime and detectTime; the client reads them by
        // these names.
        Message msg = Message.obtain();
        msg.what = 60;

        Bundle b = new Bundle(3);

        b.putLong("id", id);
        b.putLong("upTime", existedTime);
        b.putLong("viewTime", detectTime);

        msg.setData(b);

        try {
            if (clientMessenger != null) {
                clientMessenger.send(msg);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "error sending message: notifyFaceDisappeared: " + e.getMessage());
        }
    }


    @Override
    public void notifyFaceAppeared() {
        // Carries no data; only the what code reaches the client.
        Message msg = Message.obtain();
        msg.what = 50;

        try {
            if (clientMessenger != null) {
                clientMessenger.send(msg);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "error sending message: notifyFaceDisappeared: " + e.getMessage());
        }
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate()");

        int id = 1;
        Notification notification;

        // On Android O and later a notification needs a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this, this.getNotificationChannelId())
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setSmallIcon(android.R.drawable.presence_online)
                    .setContentTitle("Camera")
                    .setContentText("Camera in use..")
                    .build();
        } else {
            notification = new Notification.Builder(this)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setSmallIcon(android.R.drawable.presence_online)
                    .setContentTitle("Camera")
                    .setContentText("Camera in use..")
                    .build();
        }

        // Runs first so the service is in the foreground while the camera is in use.
        startForeground(id, notification);
        super.onCreate();

        fpsLimit = 15;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");

        // STOP is only queued; releaseCamera2 below runs first and frees the camera before the
        // handler tears down the detector.
        handler.sendEmptyMessage(ServiceHandler.STOP);
        releaseCamera2();

        try {
            Message msg = Message.obtain();
            msg.what = 20;
            try {
                if (clientMessenger != null) {
                    clientMessenger.send(msg);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "error sending to messenger:" + e.getMessage());
            }

        } catch (Exception ex) {
            Log.e(TAG, "error while destroying CameraService: " + ex.getMessage());
        }

        // true also removes the ongoing notification.
        stopForeground(true);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(TAG, "onStartCommand(): startID:" + startId);

        // Fetched once and kept for the service's lifetime.
        if (windowManager == null) {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        }

        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Replaced on every start that has extras; a missing key sets it to null and
                // events are dropped.
                clientMessenger = (Messenger) extras.get("com.lanraria.android.facedetection.CAMERA_MESSENGER");

                Boolean boolValue = (Boolean) extras.get("com.lanraria.android.facedetection.PAINT_ON_GUI");
                if (boolValue != null) {
                    paintOnGui = boolValue.booleanValue();
                }

                boolValue = (Boolean) extras.get("com.lanraria.android.facedetection.USE_OPENCVD");
                if (boolValue != null) {
                    useOpenCv = boolValue.booleanValue();
                }

                Integer value = (Integer) extras.get("com.lanraria.android.facedetection.FPS_LIMIT");
                if (value != null) {
                    fpsLimit = value.intValue();
                }

                value = (Integer) extras.get("com.lanraria.android.facedetection.MAX_WIDTH");
                if (value != null) {
                    maxWidth = value.intValue();
                }

                value = (Integer) extras.get("com.lanraria.android.facedetection.MAX_HEIGHT");
                if (value != null) {
                    maxHeight = value.intValue();
                }

                Float floatValue = (Float) extras.get("com.lanraria.android.facedetection.RELATIVE_FACE_SIZE");
                if (floatValue != null) {
                    relativeFaceSize = floatValue.floatValue();
                }

                // Code 10 answers a first start, code 30 a start with the camera already open;
                // both carry the handler's Messenger. Settings read above take effect only on the
                // next START.
                if (camera == null) {

                    try {
                        if (clientMessenger != null) {
                            Message msg = Message.obtain();
                            msg.what = 10;
                            msg.obj = new Messenger(handler);
                            clientMessenger.send(msg);
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "error sending to messenger:" + e.getMessage());
                    }

                    openCamera2();
                } else {
                    try {
                        if (clientMessenger != null) {
                            Message msg = Message.obtain();
                            msg.what = 30;
                            msg.obj = new Messenger(handler);
                            clientMessenger.send(msg);
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "error sending to messenger:" + e.getMessage());
                    }
                }
            }
        }

        // If the process is killed, the last intent is redelivered, restoring settings and the
        // messenger.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Create Notification Channel
     *
     * @return Notification ChannelID
     */
    @TargetApi(Build.VERSION_CODES.O)
    public String getNotificationChannelId() {
        // Reuses the channel if it exists, otherwise creates it once with low importance.
        String channelName = "LanraRia";
        String channelId = "lanraria-camera";

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return "";
        }

        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        if (channel != null) {
            return channel.getId();
        }

        channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);
        return channel.getId();
    }

    /**
     * Started only, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
