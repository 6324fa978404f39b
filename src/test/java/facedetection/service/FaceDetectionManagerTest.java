package facedetection.service;

import static com.lanraria.android.facedetection.CameraServiceTest.cameraView;
import static com.lanraria.android.facedetection.CameraServiceTest.deviceWithFrontCamera;
import static com.lanraria.android.facedetection.CameraServiceTest.feedUntil;
import static com.lanraria.android.facedetection.CameraServiceTest.nv21;
import static com.lanraria.android.facedetection.CameraServiceTest.startPreview;
import static com.lanraria.android.facedetection.CameraServiceTest.thisMachinesAbi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.lanraria.activitytracker.ActivitySourceListener;
import com.lanraria.android.facedetection.CameraService;
import com.lanraria.android.facedetection.CameraServiceTest;
import com.lanraria.watchdog.ForegroundHelper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FaceDetectionManagerTest {
    final Application application = RuntimeEnvironment.getApplication();
    final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    @After
    public void tearDown() {
        CameraServiceTest.restoreAbis();
    }

    private Intent nextStartedService() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Intent started = shadowOf(application).getNextStartedService();
            if (started != null)
                return started;
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void reportsUserActivityWhenCameraSeesFaceAndFollowsScreen() throws Exception {
        deviceWithFrontCamera(thisMachinesAbi());
        FaceDetectionManager manager = new FaceDetectionManager(application, scheduler, new ForegroundHelper());
        assertTrue(manager.isSupported());
        AtomicInteger activity = new AtomicInteger();
        manager.addListener(new ActivitySourceListener() {
            @Override
            public void handleUserActivity(Object... activityObjects) {
                activity.incrementAndGet();
            }

            @Override
            public void handleUserIdle(Object... idleObjects) {
            }
        });

        Intent start = nextStartedService();
        assertEquals(CameraService.class.getName(), start.getComponent().getClassName());
        assertEquals(6, start.getIntExtra("com.lanraria.android.facedetection.FPS_LIMIT", 0));
        assertEquals(480, start.getIntExtra("com.lanraria.android.facedetection.MAX_WIDTH", 0));
        assertEquals(320, start.getIntExtra("com.lanraria.android.facedetection.MAX_HEIGHT", 0));
        assertEquals(0.15f, start.getFloatExtra("com.lanraria.android.facedetection.RELATIVE_FACE_SIZE", 0), 0);
        assertTrue(start.getBooleanExtra("com.lanraria.android.facedetection.USE_OPENCVD", false));

        ServiceController<CameraService> controller = Robolectric.buildService(CameraService.class, start).create().startCommand(0, 1);
        CameraService service = controller.get();
        Camera camera = startPreview(service);
        Camera.Size size = camera.getParameters().getPreviewSize();
        feedUntil(camera, nv21("astronaut.png", size.width, size.height), () -> activity.get() > 0, 5000);
        assertTrue(activity.get() > 0);

        // screen off stops the detector and the polling; screen on starts both again
        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(cameraView(service));
        application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(cameraView(service));
        assertNotNull(nextStartedService());

        controller.destroy();
        scheduler.shutdownNow();
    }

    @Test
    public void unsupportedOn32BitArmWithoutNeon() {
        ForegroundHelper helper = new ForegroundHelper();
        deviceWithFrontCamera("armeabi-v7a");
        assertEquals(helper.supportsNeon(), new FaceDetectionManager(application, scheduler, helper).isSupported());
        deviceWithFrontCamera(thisMachinesAbi());
        assertTrue(new FaceDetectionManager(application, scheduler, helper).isSupported());
    }
}
