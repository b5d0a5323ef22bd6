/*
 * Drives the Android camera preview and feeds each preview frame to the native rigid face tracker.
 * startPreview opens the camera, sizes two camera-frame ring slots and two RGBA slots from the
 * preview size the camera reports, calibrates the tracker and starts buffered callbacks. The
 * preview callback copies each frame into the next ring slot, runs tracking, stores detection,
 * pose and eye values in a FrameContainer and raises its new-frame flag. Readers poll
 * getPtrByteBufferYUV, getPtrByteBufferRGBA and getCurrentPose, and the two buffer getters clear
 * that flag. releasePreview calls stopPreview, waits for any frame still being processed, then
 * releases the native tracker.
 */
package com.rennoro.rigidfacetracking;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CameraFrameGrabber {
	
	protected Camera mCamera;	 			        // mCamera
	private SurfaceTexture mSurfaceTexture;			

	/**
	 * One direct buffer per ring slot, each holding a raw preview frame as the camera delivered
	 * it; the native tracker and the YUV texture upload read from these.
	 */
	protected ByteBuffer[] mByteBufferCameraFrame;	// The native frame

	/**
	 * Filled by the native NV21-to-RGB conversion only while mRGB_Mode is set, at the same index
	 * as the camera-frame slot it was converted from.
	 */
	private ByteBuffer[] mbyteBufferRGBA;		    // RGBA buffer for rendering effect

	/**
	 * Index of the slot written by the latest callback; it is advanced before writing, so with a
	 * size of 2 the first frame lands in slot 1, the next in slot 0, and so on.
	 */
	protected int curByteBufferRGBA = 0;            // Used for ring buffer
	protected int maxByteBufferRGBA = 2;            // ring buffer size

    /**
     * Chooses between tracking only and tracking plus RGBA conversion in the callback, and decides
     * which buffer the container publishes.
     */
    protected boolean mRGB_Mode = false;
	
	protected final FrameContainer mFrameContainer;
	private static final String LOGTAG = CameraFrameGrabber.class.getName();

	/**
	 * These getters return the grabber's own arrays, which the callback overwrites element by
	 * element on each tracked frame.
	 */
	public float[] GetPose(){return mPose;};
	public float[] GetEyesPosition(){return mEyesPosition;};
	public int GetFaceDetected(){return mFaceDetected;};
	/**
	 * Queues a recalibration: any value other than -1 is picked up by the next preview frame,
	 * passed to SetCalibration as the camera orientation, then reset to -1.
	 */
	public void SetDeviceOrientation(int idxOrientation){mIdxDeviceOrientation = idxOrientation;};

    float[] mPose;
    float[] mEyesPosition;
    int mFaceDetected;
    int mIdxScreenOrientation;
    int mIdxDeviceOrientation;
	/**
	 * Field of view kept from startPreview so the callback can recalibrate with it; 55.0 until
	 * startPreview runs.
	 */
	double mFovx;

	boolean mHighQuality = false;

    /**
     * buffer1 is the buffer queued to the camera for callback delivery, sized in startPreview to
     * one frame plus one byte.
     */
    byte[] buffer1 =null;
    byte[] buffer2=null;
    byte[] buffer3=null;
    
    public int mFrameNbr=0;

	public CameraFrameGrabber(){

        Trace.d(LOGTAG, "Enter CameraFrameGrabber function!");

        mFrameContainer = new FrameContainer();

        mPose = new float[6];
        mEyesPosition = new float[6];
        mFaceDetected = 0;
        mIdxDeviceOrientation= -1;
        mIdxScreenOrientation = 0;
        mFovx = 55.0;

        Trace.d(LOGTAG, "Exit CameraFrameGrabber function!");
	}

	/**
	 * Opens camera id 1 when useFrontal is set and id 0 otherwise, and returns null instead of
	 * throwing if opening fails, so callers must check the result.
	 */
	public static Camera getCameraInstance(boolean useFrontal){
		/* 针对Camera的打开动作进行一次初始化为空 */
    	// Initialize the camera as empty first time
    	Camera cam = null;
        /* with异常处理判断取得设备Camera的动作是否失败 */
        // Determine device Camera failure or not
    	Trace.d(LOGTAG, "Opening Camera");
    	try {
    		int idx = useFrontal ? 1 : 0 ;
    		cam = Camera.open(idx);
    		Trace.i(LOGTAG, "Camera opened");
    	}
    	catch(Exception e){
    		Trace.e(LOGTAG, "failed to open Camera");
    	}
    	/* 返回当前的可用Camera */
        // Return the available Camera
    	return cam;
	}

    // Opens the camera, allocates the frame buffers and starts the preview with face tracking
    public void startPreview(int width, int height, boolean useFrontal, double fovx, int rotateMode, boolean highQuality){

        Trace.d(LOGTAG, "Enter surfaceCreated function!");
    	
        // Abandon initialization if the device has no camera
        int nbrOfCameras = Camera.getNumberOfCameras();
    	if ( nbrOfCameras < 1 ) {
    		return ;
    	}
    	
        // If a camera is already held, release it first, then re-open it.
    	if (mCamera !=null){
    		// The held camera is released before getCameraInstance opens it again.
    		mCamera.release();
    		mCamera = null;
    	}
		mCamera = getCameraInstance(useFrontal);
		if (mCamera==null)
		{
			return;
		}

        Camera.Parameters parameters = mCamera.getParameters();

        // The requested size is only a request; if setParameters throws, the method returns with
        // the camera open and no preview started.
        parameters.setPreviewSize(width, height);

        try{
            mCamera.setParameters(parameters);
        } catch(Exception e){
            Trace.i(LOGTAG, "Exception when setting camera parameters : " + e.toString());
            return;
        }

        // Re-read the parameters so buffer sizes and calibration follow the size and format the
        // camera actually applied.
        parameters = mCamera.getParameters();
        Trace.d(LOGTAG, "Camera Parameters: " + parameters.getPreviewSize().width);
        Trace.d(LOGTAG, "Camera Parameters: " + parameters.getPreviewSize().height);
        
        int bpp = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());
        Trace.d(LOGTAG, "Camera Parameters: " + bpp);
				
        // width and height are overwritten here, so everything below uses the camera's values
        // rather than the caller's.
        width = parameters.getPreviewSize().width;
        height = parameters.getPreviewSize().height;
	
        mByteBufferCameraFrame = new ByteBuffer[maxByteBufferRGBA];
        for (int i=0; i<maxByteBufferRGBA;i++){
            // Bytes per frame are width*height*bitsPerPixel/8 plus one; for 640x480 in a 12-bit
            // format such as NV21 that is 460800+1 = 460801, the same size as the callback buffer,
            // so a whole frame fits with put.
            mByteBufferCameraFrame[i] =  ByteBuffer.allocateDirect((width * height * bpp / 8)+1);
            mByteBufferCameraFrame[i].order(ByteOrder.nativeOrder());
        }

        mbyteBufferRGBA = new ByteBuffer[maxByteBufferRGBA];
        for (int i=0; i<maxByteBufferRGBA;i++){
            // Four bytes per pixel for RGBA, so 640x480 needs 1228800 bytes.
            mbyteBufferRGBA[i] = ByteBuffer.allocateDirect(width*height*4);
            mbyteBufferRGBA[i].order(ByteOrder.nativeOrder());
        }

		
		// Store the screen orientation
		mIdxScreenOrientation = rotateMode;
		
        // Initialize rigid face tracking API
		Trace.d(LOGTAG, "InitializeRigidFaceTracking");
		// The tracker is initialized before SetCalibration and before the callback that tracks
		// frames is registered.
		NativeRigidFaceTrackingApi.InitializeRigidFaceTracking();


		Trace.d(LOGTAG, "hq: "+highQuality);
		
		// High quality calibrates at the full preview size, otherwise at half size in each
		// dimension (640x480 becomes 320x240); the callback makes the same choice when it
		// recalibrates.
		if (highQuality)
		{
			// rotateMode is passed both as the screen orientation and as the camera-orientation
			// argument.
			NativeRigidFaceTrackingApi.SetCalibration(fovx,width,height,mIdxScreenOrientation,rotateMode);
		}
		else
		{
			NativeRigidFaceTrackingApi.SetCalibration(fovx,width/2,height/2,mIdxScreenOrientation,rotateMode);
		}
		
		mIdxDeviceOrientation = -1;
		mFovx = fovx;
		mHighQuality = highQuality;
		

		// Use an offscreen surface texture as preview target.
		try {
			// Texture name 0 gives the preview an offscreen target; surfaceChanged replaces it
			// with one bound to a given texture id.
			mSurfaceTexture = new SurfaceTexture(0);
	        mCamera.setPreviewTexture(mSurfaceTexture);

            int size = (width * height * bpp / 8)+1;

            buffer1 = new byte[size];
            // With setPreviewCallbackWithBuffer the camera delivers frames only into buffers
            // queued here; with one buffer, one frame is in flight and the callback must queue it
            // again each time.
            mCamera.addCallbackBuffer(buffer1);

            try{
            	// Request for getting camera's data by callback
                mCamera.setPreviewCallbackWithBuffer(bufPreviewCallback);
            } catch(Exception e){
                Trace.e(LOGTAG, "Exception when calling setPreviewCallbackWithBuffers : " + e.toString());
                return;
            }

			// The preview starts only after the buffer and callback are registered, so the first
			// frame already has both.
			mCamera.startPreview();

            Trace.d(LOGTAG, "setPreviewCallbackWithBuffers Done");
		} catch (IOException e) {
			// Report exceptions, for convenience of debugging.
			Trace.d(LOGTAG, "Error setting camera preview: " + e.getMessage());
		}

    }
    
    // Restarts the preview on a surface texture bound to the given texture id
    public void surfaceChanged(int texId){

        // Needs a camera opened by startPreview and reuses buffer1 from it; the preview is stopped
        // before the texture and callback are swapped and restarted afterwards.
        Trace.d(LOGTAG, "Enter surfaceChanged function!");
        try{
        	// If preview opened, close first.   
    	mCamera.stopPreview();
        }catch(Exception e){
        	//ignore if did not open, will open later.
        }
        try {
			if (mSurfaceTexture != null) {
				mSurfaceTexture.release();
			}
			mSurfaceTexture = new SurfaceTexture(texId);
	        mCamera.setPreviewTexture(mSurfaceTexture);
            Camera.Parameters parameters = mCamera.getParameters();
            int bpp = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());
            Trace.d(LOGTAG, "Camera Parameters: " + parameters.getPreviewSize().width);
            Trace.d(LOGTAG, "Camera Parameters: " + parameters.getPreviewSize().height);
            Trace.d(LOGTAG, "Camera Parameters: " + bpp);
			mCamera.addCallbackBuffer(buffer1);
            try{
            	// Request for getting camera's data by callback
                mCamera.setPreviewCallbackWithBuffer(bufPreviewCallback);
            } catch(Exception e){
            	Trace.d(LOGTAG, "Exception when calling setPreviewCallbackWithBuffers : " + e.toString());
                return;
            }
			mCamera.startPreview();
        
		} catch (IOException e) {
			// Report reasons for the exceptions.
			Trace.d(LOGTAG, "Error setting camera preview: " + e.getMessage());
		}
    }
    
    /**
     * Teardown order: stopPreview ends callbacks and frees the camera, the loop then polls every
     * 30 ms until the callback clears isProcessingFrame, and only then is the native tracker
     * released, so no tracking call is still running when it goes.
     */
    public void releasePreview(){
		Trace.d(LOGTAG, "Enter releasePreview function!");
		stopPreview();
		// Wait until the frame being processed is finished before releasing the tracker.
		while (isProcessingFrame) {
			try {
				Thread.sleep(30);
			} catch (InterruptedException ex) {
				// Restores the interrupt status instead of dropping it; the loop still waits for
				// the frame to finish.
				Thread.currentThread().interrupt();
			}
		}
		
		NativeRigidFaceTrackingApi.ReleaseRigidTracking();
	}
    
    public void surfaceDestroyed(SurfaceHolder holder){

    }
    
    /**
     * volatile so a write by the preview callback is seen by the polling loop in releasePreview.
     */
    private volatile boolean isProcessingFrame = false;

    public long prevTime = 0;

    /**
     * Per frame: optional one-shot recalibration, ring advance, copy, native tracking, publishing
     * to the container, then the buffer is queued back; isProcessingFrame brackets this work so
     * releasePreview can wait for it.
     */
    Camera.PreviewCallback bufPreviewCallback = new Camera.PreviewCallback(){
    	public void onPreviewFrame(byte[] data, Camera camera) {

            Camera.Parameters parameters = mCamera.getParameters();
            int width = parameters.getPreviewSize().width;
            int height = parameters.getPreviewSize().height;

            // Recalibrate once after a device rotation
            if (mIdxDeviceOrientation != -1){
                // Locks the callback object itself; resetting to -1 inside makes the recalibration
                // happen once per orientation change.
                synchronized(this)
                {
                    if ( mHighQuality){
                        NativeRigidFaceTrackingApi.SetCalibration(mFovx,width,height,mIdxScreenOrientation,mIdxDeviceOrientation);
                    }else{
                        NativeRigidFaceTrackingApi.SetCalibration(mFovx,width/2,height/2,mIdxScreenOrientation,mIdxDeviceOrientation);
                    }
                    mIdxDeviceOrientation = -1;
                }
            }

            
            isProcessingFrame = true;
            
            
            long curTime = System.nanoTime();
            
            String string = "";
			string += (curTime-prevTime)/1000000;
            prevTime = curTime;
           

            ++mFrameNbr;



            curByteBufferRGBA++;
            // Wraps to 0 after maxByteBufferRGBA-1.
            curByteBufferRGBA = curByteBufferRGBA % maxByteBufferRGBA;

            long startTime = System.nanoTime();
    
            // put writes from the slot's current position and advances it by data.length; clear
            // then sets the position back to 0 and the limit to capacity, so readers start at the
            // frame's first byte and the next put starts there too.
            mByteBufferCameraFrame[curByteBufferRGBA].put(data);
            mByteBufferCameraFrame[curByteBufferRGBA].clear();

            // Run native face tracking on the current frame.
            Camera.Size size = parameters.getPreviewSize();
            float[] ret = null;
            if (mRGB_Mode){
                // In RGB mode the same frame is tracked and then converted into the RGBA slot with
                // the same index.
                ret = NativeRigidFaceTrackingApi.RigidFaceTracking(mByteBufferCameraFrame[curByteBufferRGBA], size.width, size.height);
                NativeRigidFaceTrackingApi.ConvertYUVNV21toRGB(mByteBufferCameraFrame[curByteBufferRGBA],
                        mbyteBufferRGBA[curByteBufferRGBA],size.width, size.height);
            }else{
                ret =  NativeRigidFaceTrackingApi.RigidFaceTracking(mByteBufferCameraFrame[curByteBufferRGBA], size.width, size.height);
            }

            // With no result the buffer is still queued back and the flag cleared; otherwise the
            // camera would deliver no more frames and releasePreview would keep waiting.
            if (ret==null){
                Trace.d(LOGTAG, "No result for NativeRigidFaceTrackingApi.RigidFaceTracking");
                camera.addCallbackBuffer(data);
                isProcessingFrame = false;
                return;
            }
            
            long endTime = System.nanoTime();
            
			string = "";
			string += (endTime-startTime)/1000000;
			Trace.i("RigidFaceTracking ", string);

            startTime = System.nanoTime();

            // Result layout read here: ret[0] detection value, ret[1..6] pose, ret[7..12] eye
            // positions, so the array must hold at least 13 floats.
            mFaceDetected = (int) ret[0];
            for (int i = 0; i<6; i++){
                mPose[i]=ret[1+i];
            }

            for (int i = 0; i<6; i++){
                mEyesPosition[i]=ret[7+i];
            }

            // Store the new data into Frame container
            mFrameContainer.setFrameFaceDetected(mFaceDetected);
            // setFramePose copies into the container's own array, while setFrameEyesPosition keeps
            // a reference to mEyesPosition itself.
            mFrameContainer.setFramePose(mPose);
            mFrameContainer.setFrameEyesPosition(mEyesPosition);
            if (mRGB_Mode){
                mFrameContainer.setPtrByteBufferRGBA(mbyteBufferRGBA[curByteBufferRGBA]);
                } else{
                mFrameContainer.setPtrByteBufferYUV(mByteBufferCameraFrame[curByteBufferRGBA]);
            }
            // Set after the values and buffer are stored; the buffer getters clear it when they
            // run.
            mFrameContainer.mNewFrameAvailable = true;

            endTime = System.nanoTime();
            
            string = "";
			string += (endTime-startTime)/1000000;
    		
    		// Hand the buffer back to the camera for the next frame
    		camera.addCallbackBuffer(data);
    		
            isProcessingFrame = false;
            
    		
    	}
    };

    
    /* 停止预览函数功能的实现 */
    // Implementation of stop-preview function  	
    public void stopPreview(){
    	
        // Releases the camera and the preview texture, so startPreview must open them again.
        if (mCamera != null) {
            // The callback is cleared before release, and both camera and texture are nulled, so
            // the size getters return 0 and a later startPreview opens everything again.
            mCamera.stopPreview();
            mCamera.setPreviewCallbackWithBuffer(null); 
            mCamera.release();
            mCamera = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    	 
    }
    
    /**
     * Returns 0 when no camera is held; callers treat 0 as no preview and skip texture uploads.
     */
    public int getCameraPreviewWidth(){
        if (mCamera != null){
            Camera.Parameters parameters = mCamera.getParameters();
            return  parameters.getPreviewSize().width;
        }else
            return 0;
    }
    
    public int getCameraPreviewHeight(){
        if (mCamera != null){
            Camera.Parameters parameters = mCamera.getParameters();
            return  parameters.getPreviewSize().height;
        }else
            return 0;
    }



    protected void ProcessYUVFrame()
    {


    }

    /**
     * Hands out the latest RGBA slot at most once per frame: the flag is cleared whether or not a
     * buffer was returned, so a second call before the next frame returns null.
     */
    public ByteBuffer getPtrByteBufferRGBA(){
        ByteBuffer ret=null;
        try{
            if (mFrameContainer.mNewFrameAvailable){
                ret = mFrameContainer.getPtrByteBufferRGBA();
            }
            mFrameContainer.mNewFrameAvailable = false;
            return ret;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Same one-shot rule as getPtrByteBufferRGBA but for the raw frame slot; both getters share
     * and clear the same flag.
     */
    public ByteBuffer getPtrByteBufferYUV(){
        ByteBuffer ret=null;
        try{
            if (mFrameContainer.mNewFrameAvailable){
                ret = mFrameContainer.getPtrByteBufferYUV();
            }
            mFrameContainer.mNewFrameAvailable = false;
            return ret;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Builds a new 7-float array with [0] the detection value and [1..6] the stored pose, using
     * the last stored values whether or not a new frame arrived.
     */
    public float[] getCurrentPose(){
        try{
            float[] ret = new float[7];
            ret[0] = mFrameContainer.getFrameFaceDetected();
            float[] tmp = mFrameContainer.getFramePose();
            for (int i=0; i<6;i++)
                ret[i+1] = tmp[i];
            return ret;
        }catch (Exception e){
            return null;
        }
    }


    /**
     * Converts a width-by-height NV21 frame into packed ARGB ints, one per pixel with alpha 0xff;
     * argb needs width*height entries and yuv at least width*height*3/2 bytes.
     */
    public static void YUV_NV21_TO_RGB(int[] argb, byte[] yuv, int width, int height) {
        final int frameSize = width * height;

        // With start 0 and step +1 on both axes, ci equals i and cj equals j, so rows and columns
        // are walked in plain order.
        final int ii = 0;
        final int ij = 0;
        final int di = +1;
        final int dj = +1;

        int a = 0;
        for (int i = 0, ci = ii; i < height; ++i, ci += di) {
            for (int j = 0, cj = ij; j < width; ++j, cj += dj) {
                int y = (0xff & yuv[ci * width + cj]);
                // The chroma plane starts at frameSize and holds one V,U byte pair per 2x2 block,
                // at row ci>>1 and even column cj&~1; for width 640, pixel row 3, column 5 reads V
                // at frameSize+640+4 and U at frameSize+640+5.
                int v = (0xff & yuv[frameSize + (ci >> 1) * width + (cj & ~1) + 0]);
                int u = (0xff & yuv[frameSize + (ci >> 1) * width + (cj & ~1) + 1]);
                // Luma below 16 is raised to 16 so the (y-16) term is never negative.
                y = y < 16 ? 16 : y;

                int r = (int) (1.164f * (y - 16) + 1.596f * (v - 128));
                int g = (int) (1.164f * (y - 16) - 0.813f * (v - 128) - 0.391f * (u - 128));
                int b = (int) (1.164f * (y - 16) + 2.018f * (u - 128));

                // Each channel is clamped into 0..255 before packing, since the weighted sums can
                // fall outside either end.
                r = r > 255 ? 255 : r < 0 ? 0 : r;
                g = g > 255 ? 255 : g < 0 ? 0 : g;
                b = b > 255 ? 255 : b < 0 ? 0 : b;

                argb[a++] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
    }




	/* 建立容器，用来存储每帧图像的数据信息以及图像句柄 */
    // Create container for storing each frame's data information and image handle.
    class FrameContainer{
    	   /* mNewFrameAvailable变量对于每帧图像的存储状态有一个标记 */
    	   // mNewFrameAvailable variable flags the state of each frame image.
    	   boolean mNewFrameAvailable = false;

           // Per-frame tracking data.
           private float mFrameEyesPosition[];
           private float mFramePose[];
           private int mFrameFaceDetected;

           /**
            * These point at ring slots owned by the grabber; the container holds references and
            * copies no pixels.
            */
           private ByteBuffer mPtrByteBufferRGBA;
           private ByteBuffer mPtrByteBufferYUV;

            public ByteBuffer getPtrByteBufferRGBA(){
                return mPtrByteBufferRGBA;
            }

            public ByteBuffer getPtrByteBufferYUV(){
                return mPtrByteBufferYUV;
            }

            public void setPtrByteBufferRGBA(ByteBuffer ptrByteBufferRGBA){
                mPtrByteBufferRGBA = ptrByteBufferRGBA;
            }

            public void setPtrByteBufferYUV(ByteBuffer ptrByteBufferYUV){
                mPtrByteBufferYUV = ptrByteBufferYUV;
            }

            public FrameContainer()
            {
                mFramePose = new float[6];
                mFrameEyesPosition = new float[6];
                mFrameFaceDetected = 0;
            }

            /**
             * Keeps the given array itself, so later writes to it by the caller show through.
             */
            public void setFrameEyesPosition(float[] eyes)
            {
                mFrameEyesPosition = eyes;
            }

            // Copy the pose data into the container
            public void setFramePose(float[] pose)
            {
                // Copies pose.length values, so pose must be no longer than 6.
                System.arraycopy(pose, 0, mFramePose, 0, pose.length);
            }

            public float[] getFramePose()
            {
                return mFramePose;
            }

            // Store the face detection state in the container
            public void setFrameFaceDetected(int frameDetected)
            {
                mFrameFaceDetected=frameDetected;
            }

            public int getFrameFaceDetected()
            {
                return mFrameFaceDetected;
            }
    }

}
