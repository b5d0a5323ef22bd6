/*
 * Drives a CameraFrameGrabber directly under Robolectric's camera shadows, with no plug-in
 * activity around it. One test starts a 320 by 240 preview, swaps the surface and feeds a frame to
 * show that tracking still runs. The other converts a hand-built 4 by 2 NV21 frame to ARGB and
 * compares every pixel.
 */
package com.rennoro.rigidfacetracking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The grabber's own jobs: a new preview target, and the NV21 conversion. */
@RunWith(RobolectricTestRunner.class)
public class CameraFrameGrabberTest {

    @Test
    public void surfaceChangedRestartsThePreviewAndFramesStillArrive() {
        // Both cameras must be registered before startPreview, which opens one of them.
        RigidFaceTrackingPluginTest.addCameras();
        CameraFrameGrabber grabber = new CameraFrameGrabber();
        grabber.startPreview(320, 240, false, 55.0, 0, true);
        // Kept so the assertion after surfaceChanged can tell a new texture from the old one.
        SurfaceTexture before = ReflectionHelpers.getField(grabber, "mSurfaceTexture");

        grabber.surfaceChanged(7);
        assertNotSame(before, ReflectionHelpers.getField(grabber, "mSurfaceTexture"));
        assertTrue(shadowOf(grabber.mCamera).isPreviewing());
        // A bright 20-pixel square at the corner; a face-detected value of 1 shows the preview
        // callback still reaches the engine after the restart.
        shadowOf(grabber.mCamera).invokePreviewCallback(RigidFaceTrackingPluginTest.frame(320, 240, 0, 0, 20));
        assertEquals(1, grabber.GetFaceDetected());
    }

    @Test
    public void nv21FrameBecomesArgb() {
        // Luma 16, 235, 128, 128 on the first row; the right pair's chroma has V = 228, U = 128.
        byte[] yuv = {16, (byte) 235, (byte) 128, (byte) 128, 16, 16, 16, 16,
                      (byte) 128, (byte) 128, (byte) 228, (byte) 128};
        // For 4 by 2 the layout is eight luma bytes, then one V,U pair per 2 by 2 block, so each
        // chroma pair colours two columns on both rows.
        int[] argb = new int[8];
        CameraFrameGrabber.YUV_NV21_TO_RGB(argb, yuv, 4, 2);
        assertArrayEquals(new int[] {0xff000000, 0xfffefefe, 0xffff3182, 0xffff3182,
                                     0xff000000, 0xff000000, 0xff9f0000, 0xff9f0000}, argb);
    }
}
