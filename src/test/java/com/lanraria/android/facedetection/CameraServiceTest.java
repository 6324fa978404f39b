package com.lanraria.android.facedetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import com.lanraria.android.facedetection.opencv.CameraView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraServiceTest {
    /** Pictures of python3-skimage's data set, unpacked by .ci/run. */
    static final String PICTURES = "/opt/python3-skimage/usr/lib/python3/dist-packages/skimage/data/";

    final List<Integer> answers = new ArrayList<>();

    /** A camera frame: the picture scaled to the preview size, in the camera's NV21 layout. */
    public static byte[] nv21(String picture, int width, int height) {
        Mat bgr = Imgcodecs.imread(PICTURES + picture);
        Imgproc.resize(bgr, bgr, new Size(width, height));
        Mat i420 = new Mat();
        Imgproc.cvtColor(bgr, i420, Imgproc.COLOR_BGR2YUV_I420);
        byte[] planes = new byte[width * height * 3 / 2];
        i420.get(0, 0, planes);
        byte[] frame = planes.clone();
        int y = width * height, quarter = y / 4;
        for (int i = 0; i < quarter; i++) {
            frame[y + 2 * i] = planes[y + quarter + i];
            frame[y + 2 * i + 1] = planes[y + i];
        }
        return frame;
    }

    /** Hands the frame to the camera until the condition holds or the time is up. */
    public static void feedUntil(Camera camera, byte[] frame, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The detector's camera view once the service has put it on the screen, or null. */
    public static CameraView cameraView(CameraService service) {
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        for (View added : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews())
            if (added instanceof CameraView)
                return (CameraView) added;
        return null;
    }

    /** Waits for the camera, which opens on a worker thread, and the detector's view; then creates its surface. */
    public static Camera startPreview(CameraService service) throws InterruptedException {
        CameraView view = null;
        for (int i = 0; i < 200 && view == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            view = cameraView(service);
        }
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
            callback.surfaceCreated(holder);
        return service.getCamera();
    }

    static final String[] EMULATED_ABIS = Build.SUPPORTED_ABIS;

    /** Gives the emulated device its ABIs back for the tests that follow. */
    public static void restoreAbis() {
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", EMULATED_ABIS);
    }

    @After
    public void tearDown() {
        restoreAbis();
    }

    /** The device is this machine: its ABI, not the emulated armeabi-v7a. A front camera. */
    public static void deviceWithFrontCamera(String abi) {
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {abi});
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
    }

    public static String thisMachinesAbi() {
        return System.getProperty("os.arch").equals("aarch64") ? "arm64-v8a" : "x86_64";
    }

    @Test
    public void detectsFaceAppearingAndGoneWithOpenCv() throws Exception {
        deviceWithFrontCamera(thisMachinesAbi());
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> answers.add(msg.what)));

        Intent start = new Intent(RuntimeEnvironment.getApplication(), CameraService.class)
                .putExtra("com.lanraria.android.facedetection.CAMERA_MESSENGER", client)
                .putExtra("com.lanraria.android.facedetection.USE_OPENCVD", true)
                .putExtra("com.lanraria.android.facedetection.MAX_WIDTH", 640)
                .putExtra("com.lanraria.android.facedetection.MAX_HEIGHT", 480);
        ServiceController<CameraService> controller = Robolectric.buildService(CameraService.class, start).create().startCommand(0, 1);
        CameraService service = controller.get();
        Camera camera = startPreview(service);
        assertEquals(Integer.valueOf(10), answers.get(0));
        Camera.Size size = camera.getParameters().getPreviewSize();
        feedUntil(camera, nv21("astronaut.png", size.width, size.height), () -> answers.contains(50), 5000);
        assertTrue(answers.contains(50));
        feedUntil(camera, nv21("brick.png", size.width, size.height), () -> answers.contains(60), 8000);
        assertTrue(answers.contains(60));

        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(20), answers.get(answers.size() - 1));
    }

    @Test
    public void usesPlatformFaceDetectionWhereTheCameraHasIt() throws Exception {
        deviceWithFrontCamera(thisMachinesAbi());
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> answers.add(msg.what)));
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CameraService.class)
                .putExtra("com.lanraria.android.facedetection.CAMERA_MESSENGER", client);
        CameraService service = Robolectric.buildService(CameraService.class, start).create().startCommand(0, 1).get();
        // the camera opens on a worker thread, which queues the start of detection last
        for (int i = 0; i < 200 && (service.getCamera() == null || shadowOf(Looper.getMainLooper()).isIdle()); i++)
            Thread.sleep(50);
        Camera camera = service.getCamera();
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("max-num-detected-faces-hw", 2);
        camera.setParameters(parameters);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(cameraView(service));

        // the camera reports a face in two callbacks: the tracker knows it, the client hears of it
        Camera.FaceDetectionListener listener = ReflectionHelpers.getField(camera, "mFaceListener");
        Camera.Face face = new Camera.Face();
        face.rect = new android.graphics.Rect(-200, -200, 200, 200);
        listener.onFaceDetection(new Camera.Face[] {face}, camera);
        listener.onFaceDetection(new Camera.Face[] {face}, camera);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answers.contains(50));
    }
}
