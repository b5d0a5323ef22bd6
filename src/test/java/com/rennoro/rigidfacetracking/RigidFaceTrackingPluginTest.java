/*
 * Exercises RigidFaceTrackingPlugin the way the Unity game calls it, with Robolectric shadow
 * cameras and synthetic NV21 frames in place of a device. setUp gives each test a fresh activity.
 * Each test starts the camera with StartCameraAndInitialize, pushes frames through the shadow
 * camera's preview callback, and reads results back through GetDetect, GetPose, GetEyesPosition
 * and the upload buffers. Expected poses follow from the square's geometry: its centre minus half
 * the frame size, with focal() as the third value.
 */
package com.rennoro.rigidfacetracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The plug-in's jobs as Unity calls them, with cameras and frames made here. */
@RunWith(RobolectricTestRunner.class)
public class RigidFaceTrackingPluginTest {

    /** The engine's focal length in pixels for a calibrated width and a field of view of 55 degrees. */
    static float focal(int calibratedWidth) {
        // Half the width over the tangent of half the angle: for 640 this is 320 / tan(27.5°) ≈
        // 614.7, and for 320 it is about 307.4.
        return (float) (calibratedWidth / 2.0 / Math.tan(Math.toRadians(55.0 / 2)));
    }

    /** A dark NV21 frame with a bright square of the given size whose top left corner is (left, top). */
    static byte[] frame(int width, int height, int left, int top, int size) {
        // A luma plane of width*height bytes plus half as many chroma bytes; 320 by 240 gives
        // 115200.
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, 0, width * height, (byte) 20);
        // Chroma 128 in every pair leaves the frame grey, so only luma tells the square from the
        // background.
        Arrays.fill(data, width * height, data.length, (byte) 128);
        // Rows top to top+size-1 and columns left to left+size-1 get luma 200; size 0 leaves the
        // whole frame dark.
        for (int y = top; y < top + size; y++)
            Arrays.fill(data, y * width + left, y * width + left + size, (byte) 200);
        return data;
    }

    /**
     * Index 0 faces back and index 1 faces front, matching Camera.CameraInfo's facing constants,
     * so the front-camera flag opens id 1.
     */
    static void addCameras() {
        for (int index = 0; index < 2; index++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = index;
            ShadowCamera.addCameraInfo(index, info);
        }
    }

    private RigidFaceTrackingPlugin plugin;

    @Before
    public void setUp() {
        addCameras();
        // The static camera outlives each activity, and clearing it keeps a torch camera from one
        // test out of the next.
        ReflectionHelpers.setStaticField(RigidFaceTrackingPlugin.class, "camera", null);
        plugin = Robolectric.buildActivity(RigidFaceTrackingPlugin.class).setup().get();
    }

    private CameraFrameGrabber grabber() {
        // The field is read by name through reflection, so renaming it in the plug-in breaks these
        // tests.
        return ReflectionHelpers.getField(plugin, "mCameraFrameGrabber");
    }

    private void deliver(byte[] data) {
        // Hands the bytes to the preview callback that the grabber registered on its camera, as a
        // real frame arrival would.
        shadowOf(grabber().mCamera).invokePreviewCallback(data);
    }

    @Test
    public void launchStartsTheDeclaredPluginActivity() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        RigidFaceTrackingPlugin.launchActivity(game);

        Intent intent = shadowOf(game).getNextStartedActivity();
        // The started intent must resolve through the manifest to the plug-in class, not merely
        // name it.
        assertEquals(RigidFaceTrackingPlugin.class.getName(),
                game.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // Cleared so that the first entry under the class's tag comes from the onCreate below.
        ShadowLog.clear();
        Robolectric.buildActivity(RigidFaceTrackingPlugin.class, intent).setup();
        assertEquals("onCreate called!", ShadowLog.getLogsForTag(RigidFaceTrackingPlugin.class.getName()).get(0).msg);
    }

    @Test
    public void startOpensTheCameraAtThePresetSizeAndTracksAtFullSizeWithHighQuality() {
        // Preset 1, front camera, 55-degree view, orientation 0, high quality.
        plugin.StartCameraAndInitialize(1, true, 55.0, 0, true);

        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(grabber().mCamera).isPreviewing());
        assertEquals(640, grabber().getCameraPreviewWidth());
        assertEquals(480, grabber().getCameraPreviewHeight());
        // Square at (400,100) of size 40 has its centre at (419.5, 119.5); less (320, 240) that
        // gives (99.5, -120.5).
        deliver(frame(640, 480, 400, 100, 40));
        assertArrayEquals(new float[] {99.5f, -120.5f, focal(640), 0, 0, 0}, plugin.GetPose(), 0.01f);
    }

    @Test
    public void presetsPickTheirSizesAndTheBackCameraIsIndexZero() {
        // Each row is preset, width, height; 7 is not one of the presets shown and is expected to
        // fall back to 640 by 480, like preset 1.
        int[][] sizes = {{0, 320, 240}, {2, 1280, 720}, {7, 640, 480}};
        for (int[] size : sizes) {
            plugin.StartCameraAndInitialize(size[0], false, 55.0, 0, true);
            assertEquals(0, ShadowCamera.getLastOpenedCameraId());
            assertEquals(size[1], grabber().getCameraPreviewWidth());
            assertEquals(size[2], grabber().getCameraPreviewHeight());
        }
    }

    @Test
    public void withoutHighQualityTheEngineIsCalibratedAtHalfSize() {
        plugin.StartCameraAndInitialize(1, true, 55.0, 0, false);
        deliver(frame(640, 480, 400, 100, 40));
        // Without high quality the full-size pose is halved: 99.5/2 = 49.75 and -120.5/2 = -60.25,
        // with the focal length for width 320.
        assertArrayEquals(new float[] {49.75f, -60.25f, focal(320), 0, 0, 0}, plugin.GetPose(), 0.01f);
    }

    @Test
    public void noCameraStartsNothing() {
        // With no camera info registered, start finds nothing to open; GetDetect then reads 0,
        // whereas before any start it reads -1.
        ShadowCamera.clearCameraInfo();
        plugin.StartCameraAndInitialize(1, true, 55.0, 0, true);
        assertNull(grabber().mCamera);
        assertEquals(0, plugin.GetDetect());
    }

    @Test
    public void everyFrameIsTrackedAndItsResultRead() {
        assertEquals(-1, plugin.GetDetect());
        plugin.StartCameraAndInitialize(0, true, 55.0, 0, true);

        deliver(frame(320, 240, 40, 60, 20));
        assertEquals(1, plugin.GetDetect());
        // Square at (40,60) of size 20 has its centre at (49.5, 69.5); less (160, 120) that gives
        // (-110.5, -50.5).
        assertArrayEquals(new float[] {-110.5f, -50.5f, focal(320), 0, 0, 0}, plugin.GetPose(), 0.01f);
        // The eyes are expected 5 pixels either side of the pose's x, at the same y and depth.
        assertArrayEquals(new float[] {-115.5f, -50.5f, focal(320), -105.5f, -50.5f, focal(320)},
                plugin.GetEyesPosition(), 0.01f);

        // Size 0 draws no square, so this frame reports no detection.
        deliver(frame(320, 240, 0, 0, 0));
        assertEquals(0, plugin.GetDetect());
    }

    @Test
    public void aFrameWithoutResultIsHandedBackToTheCamera() {
        plugin.StartCameraAndInitialize(0, true, 55.0, 0, true);
        // With the engine released, the next frame yields no result and takes the grabber's
        // no-result path.
        NativeRigidFaceTrackingApi.ReleaseRigidTracking();
        byte[] data = frame(320, 240, 200, 100, 20);
        deliver(data);

        List<byte[]> buffers = shadowOf(grabber().mCamera).getAddedCallbackBuffers();
        // The very array delivered must be the last buffer added back, so the camera reuses it.
        assertSame(data, buffers.get(buffers.size() - 1));
        assertEquals(0, plugin.GetDetect());
    }

    @Test
    public void yuvUploadTakesEachFrameOnceAndReturnsThePose() {
        plugin.StartCameraAndInitialize(0, true, 55.0, 0, true);
        deliver(frame(320, 240, 200, 100, 20));

        // Element 0 is the detect flag and elements 1 to 6 repeat GetPose.
        float[] result = plugin.rennoroAugmentedFaceDetect(1, 2);
        assertEquals(1, result[0], 0);
        assertArrayEquals(plugin.GetPose(), Arrays.copyOfRange(result, 1, 7), 0);
        // Reading through this call consumed the frame's YUV buffer, so none is left waiting.
        assertNull(grabber().getPtrByteBufferYUV());

        byte[] next = frame(320, 240, 10, 10, 20);
        deliver(next);
        // The buffer holds this frame's bytes: a pixel inside the square at (10,10) and the dark
        // corner both match.
        ByteBuffer yuv = grabber().getPtrByteBufferYUV();
        assertEquals(next[10 * 320 + 10], yuv.get(10 * 320 + 10));
        assertEquals(next[0], yuv.get(0));
        // A second read finds nothing until another frame arrives.
        assertNull(grabber().getPtrByteBufferYUV());
    }

    @Test
    public void rgbUploadSwitchesToEngineConvertedFrames() {
        plugin.StartCameraAndInitialize(0, true, 55.0, 0, true);
        // Switches uploads from raw YUV to RGBA frames converted from each delivered frame.
        plugin.SetGLTextureID_RBG(3);
        byte[] data = frame(320, 240, 200, 100, 20);
        deliver(data);

        assertEquals(1, plugin.GetDetect());
        // The square at (200,100) of size 20 centres at x 209.5, and 209.5 - 160 = 49.5.
        assertEquals(49.5f, plugin.GetPose()[0], 0.01f);
        int[] argb = new int[320 * 240];
        CameraFrameGrabber.YUV_NV21_TO_RGB(argb, data, 320, 240);
        // Read big-endian, each int holds R, G, B, A in byte order, so an ARGB pixel rotated left
        // 8 bits must equal it.
        ByteBuffer rgba = grabber().getPtrByteBufferRGBA().duplicate().order(ByteOrder.BIG_ENDIAN);
        for (int i = 0; i < argb.length; i++)
            assertEquals(Integer.rotateLeft(argb[i], 8), rgba.getInt(i * 4));
        // Row 110, column 210 lies inside the square; the alpha byte comes last.
        assertEquals(0xd6d6d6ff, rgba.getInt((110 * 320 + 210) * 4));
        // Like the YUV buffer, the RGBA buffer is handed out once per frame.
        assertNull(grabber().getPtrByteBufferRGBA());
    }

    @Test
    public void newOrientationRecalibratesTheNextFrameOnce() {
        plugin.StartCameraAndInitialize(0, true, 55.0, 0, true);
        // Orientation index 1 is expected to appear as 90 in the pose's last element.
        plugin.SetNewDeviceOrientation(1);
        deliver(frame(320, 240, 200, 100, 20));

        assertEquals(90, plugin.GetPose()[5], 0);
        // -1 means no new orientation is pending once a frame has applied it.
        assertEquals(-1, grabber().mIdxDeviceOrientation);
    }

    @Test
    public void releaseFreesTheCameraAndTheEngine() {
        plugin.StartCameraAndInitialize(0, true, 55.0, 0, true);
        Camera camera = grabber().mCamera;
        plugin.Release();

        assertTrue(shadowOf(camera).isReleased());
        assertNull(grabber().mCamera);
        // A released engine is expected to return null for any frame.
        assertNull(NativeRigidFaceTrackingApi.RigidFaceTracking(ByteBuffer.allocateDirect(320 * 240), 320, 240));
    }

    @Test
    public void flashModeOnSetsTorchUntilReleaseOrDestroy() {
        plugin.StartCameraAndInitialize(0, true, 55.0, 0, true);
        assertEquals(1, plugin.SetFlashModeOn());
        // The torch is set on the plug-in's static camera field, not on the grabber's camera.
        Camera camera = ReflectionHelpers.getStaticField(RigidFaceTrackingPlugin.class, "camera");
        assertEquals("torch", camera.getParameters().getFlashMode());
        plugin.Release();
        assertTrue(shadowOf(camera).isReleased());

        // A second activity checks that destroying the activity, not only Release, frees the torch
        // camera.
        ActivityController<RigidFaceTrackingPlugin> controller =
                Robolectric.buildActivity(RigidFaceTrackingPlugin.class).setup();
        assertEquals(1, controller.get().SetFlashModeOn());
        camera = ReflectionHelpers.getStaticField(RigidFaceTrackingPlugin.class, "camera");
        controller.destroy();
        assertTrue(shadowOf(camera).isReleased());
    }
}
