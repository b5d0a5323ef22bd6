/*
 * Unity activity that exposes camera face tracking through public instance methods.
 * StartCameraAndInitialize creates a CameraFrameGrabber and starts its preview at a preset size;
 * the other methods read detection, pose and eye values, queue orientation changes, or upload the
 * newest frame into GL textures. Release, SetNewDeviceOrientation and both upload methods
 * dereference the grabber, so StartCameraAndInitialize must run before them. A separate static
 * camera is opened only for the torch and is released by Release and by onDestroy.
 */
package com.rennoro.rigidfacetracking;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import java.nio.ByteBuffer;

public class RigidFaceTrackingPlugin extends UnityPlayerActivity {
		
	private CameraFrameGrabber mCameraFrameGrabber;
    /**
     * One torch camera per process, shared by every instance of this activity.
     */
    private static Camera camera;
    private static Camera.Parameters parameters;

	public static void launchActivity(Activity activity)
	{
		
	Trace.d(LOGTAG, "launchActivity RigidFaceTrackingPlugin called!");
	
	Intent intent = new Intent(activity, RigidFaceTrackingPlugin.class);
	activity.startActivity(intent);

	}
	
	private static final String LOGTAG = RigidFaceTrackingPlugin.class.getName();
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);		
		Trace.d(LOGTAG, "onCreate called!");
	   
	}
	
	/**
	 * Preset 0 selects 320x240, 2 selects 1280x720, and any other value 640x480; startPreview then
	 * adopts whatever size the camera actually applies. Each call creates a new grabber.
	 */
	public void StartCameraAndInitialize(int newVideoPreset, boolean isFrontal, double fovx, int rotateMode, boolean highQuality){

        Trace.d(LOGTAG, "Enter StartCameraAndInitialize function!");

		mCameraFrameGrabber = new CameraFrameGrabber();
		if (newVideoPreset==0)
			mCameraFrameGrabber.startPreview(320,240, isFrontal, fovx, rotateMode, highQuality);
		else if (newVideoPreset==2){
			mCameraFrameGrabber.startPreview(1280,720, isFrontal, fovx, rotateMode, highQuality);
		}else
			mCameraFrameGrabber.startPreview(640,480, isFrontal, fovx, rotateMode, highQuality);
	}
	
	/**
	 * Returns the grabber's live pose array, or null before StartCameraAndInitialize.
	 */
	public float[] GetPose(){
		
		if (mCameraFrameGrabber!=null)
		{
			return mCameraFrameGrabber.GetPose();
		}
		return null;	
		 
	}
	
	public float[] GetEyesPosition(){
		
		if (mCameraFrameGrabber!=null)
		{
			return mCameraFrameGrabber.GetEyesPosition();
		}
		return null;	
		 
	}
	
	/**
	 * Returns -1 until StartCameraAndInitialize has created the grabber.
	 */
	public int GetDetect(){
		
		if (mCameraFrameGrabber!=null)
		{
			return mCameraFrameGrabber.GetFaceDetected();
		}
		return -1;	
		 
	}
	
	/**
	 * Releases the torch camera first, then the preview and the native tracker through the
	 * grabber.
	 */
	public void Release(){
		
		releaseFlashCamera();
		mCameraFrameGrabber.releasePreview();
	}

	@Override
	protected void onDestroy() {
		// Only the torch camera is released here; the grabber is released through Release.
		releaseFlashCamera();
		super.onDestroy();
	}

	// The torch camera is opened apart from the grabber's, so it is released apart too.
	private static void releaseFlashCamera(){
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

   private int frameCount = 0;
    /**
     * Uploads the newest NV21 frame, if the grabber has one, into a luma texture and a chroma
     * texture, and always returns getCurrentPose's 7 values.
     */
    public float[] rennoroAugmentedFaceDetect(int textureID_ptr, int uvTextureID_ptr) {


        ++frameCount;

        int pWidth = mCameraFrameGrabber.getCameraPreviewWidth();
        int pHeight = mCameraFrameGrabber.getCameraPreviewHeight();
        if (pWidth != 0 && pHeight != 0) {

            //update Y texture
            ByteBuffer frameYUV = mCameraFrameGrabber.getPtrByteBufferYUV();
            if (frameYUV != null) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID_ptr);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
                // The Y plane is uploaded as one-byte luminance texels, width by height.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, pWidth, pHeight, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, frameYUV);

                //update UV texture
                frameYUV.position(pWidth * pHeight);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uvTextureID_ptr);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, pWidth / 2, pHeight / 2, 0, GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, frameYUV);

                // reposition position back to 0
                frameYUV.position(0);
            }
        }


        return mCameraFrameGrabber.getCurrentPose();
    }

    /**
     * The orientation is only queued; the next preview frame applies it.
     */
    public void SetNewDeviceOrientation(int idxOrientation){
        Trace.d(LOGTAG, "orientation changed");
        mCameraFrameGrabber.SetDeviceOrientation(idxOrientation);

    }

    /**
     * Turns RGB mode on, so later frames are also converted to RGBA and that slot is published,
     * then uploads the newest RGBA frame, if any, as a width-by-height RGBA texture.
     */
    public void SetGLTextureID_RBG(int textureID) {
        ++frameCount;
        mCameraFrameGrabber.mRGB_Mode = true;

        int pWidth = mCameraFrameGrabber.getCameraPreviewWidth();
        int pHeight = mCameraFrameGrabber.getCameraPreviewHeight();
        if (pWidth != 0 && pHeight != 0) {
            ByteBuffer frameRGBA = mCameraFrameGrabber.getPtrByteBufferRGBA();
            if (frameRGBA != null) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, pWidth, pHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, frameRGBA);
            }
        }
    }


    /**
     * Opens a camera with Camera.open() only if none is held, then sets flash mode "torch" and
     * returns 1, or returns 0 when no camera could be opened.
     */
    public int SetFlashModeOn()
    {
        Trace.d(LOGTAG, "Enter SetFlashModeOn function!");

        if (camera == null) {
            camera = Camera.open();
        }

        if (camera != null) {
            Trace.i("Camera", "OK");
            parameters = camera.getParameters();
            parameters.setFlashMode("torch");
            camera.setParameters(parameters);
            return 1;
        }
        else{
            Trace.i("Camera", "NOK");
            return 0;
        }

    }

}
