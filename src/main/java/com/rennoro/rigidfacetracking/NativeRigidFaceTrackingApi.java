/*
 * Binds to the native face-tracking library, loaded once in the static initializer before any
 * native method runs. Callers initialize, calibrate, track frames passed in direct buffers,
 * optionally convert NV21 to RGBA, and finally release the tracker.
 */
package com.rennoro.rigidfacetracking;

import java.nio.ByteBuffer;

public class NativeRigidFaceTrackingApi {

	
	static {
        System.loadLibrary("facengin");
    }
	
	
	// Native API, associated with the native face tracking library
	// Initialization for the tracking.
	public static native void InitializeRigidFaceTracking();

	public static native void SetCalibration(double fovx, int imageWidth, int imageHeight, int screenOrientation, int idxCameraOrientation);

	public static native float[] RigidFaceTracking();

	public static native float[] RigidFaceTracking(ByteBuffer input, int width, int height);

	public static native void ReleaseRigidTracking();

    public static native void ConvertYUVNV21toRGB(ByteBuffer input, ByteBuffer output, int width, int height);

	
}
