/*
 * Plays the Unity game's side from end to end. It launches the plug-in activity through its
 * intent, starts the front camera at preset 1 without high quality, feeds synthetic frames and
 * prints each result to standard output. A bright square moves through three positions, then a
 * dark frame shows the values reported when nothing is detected. An orientation change and the
 * torch are tried last, before Release frees the camera and the engine.
 */
package com.rennoro.rigidfacetracking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: plays the Unity game's part, runs the plug-in on a few frames and prints what comes
 * back. It asserts nothing. Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        RigidFaceTrackingPluginTest.addCameras();
        // Routes the plug-in's log output to the console, so it interleaves with the printed
        // results.
        ShadowLog.stream = System.out;
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        RigidFaceTrackingPlugin.launchActivity(game);
        Intent intent = shadowOf(game).getNextStartedActivity();
        RigidFaceTrackingPlugin plugin = Robolectric.buildActivity(RigidFaceTrackingPlugin.class, intent).setup().get();

        System.out.println("GetDetect before start: " + plugin.GetDetect());
        // Without high quality the engine works at half size, so the printed poses are half the
        // full-size offsets.
        plugin.StartCameraAndInitialize(1, true, 55.0, 0, false);
        CameraFrameGrabber grabber = ReflectionHelpers.getField(plugin, "mCameraFrameGrabber");
        ShadowCamera camera = shadowOf(grabber.mCamera);

        // The square is 60 pixels wide at y 200; lefts of 100, 300 and 500 put its centre at x
        // 129.5, 329.5 and 529.5, left of, near and right of the frame's middle at 320.
        for (int left : new int[] {100, 300, 500}) {
            camera.invokePreviewCallback(RigidFaceTrackingPluginTest.frame(640, 480, left, 200, 60));
            print("square at x=" + left, plugin);
        }
        // Size 0 gives an all-dark frame, for which GetDetect is expected to read 0.
        camera.invokePreviewCallback(RigidFaceTrackingPluginTest.frame(640, 480, 0, 0, 0));
        print("dark frame", plugin);

        // Only the next frame applies the new orientation, so one frame is sent before the pose is
        // printed.
        plugin.SetNewDeviceOrientation(1);
        camera.invokePreviewCallback(RigidFaceTrackingPluginTest.frame(640, 480, 300, 200, 60));
        System.out.println("pose after SetNewDeviceOrientation(1): " + Arrays.toString(plugin.GetPose()));
        System.out.println("SetFlashModeOn: " + plugin.SetFlashModeOn());
        plugin.Release();
    }

    private static void print(String frame, RigidFaceTrackingPlugin plugin) {
        // Every getter reads the result of the same latest frame; the combined call comes last in
        // the line.
        System.out.println(frame + ": GetDetect " + plugin.GetDetect()
                + ", GetPose " + Arrays.toString(plugin.GetPose())
                + ", GetEyesPosition " + Arrays.toString(plugin.GetEyesPosition())
                + ", rennoroAugmentedFaceDetect " + Arrays.toString(plugin.rennoroAugmentedFaceDetect(1, 2)));
    }
}
