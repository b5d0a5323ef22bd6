/*
 * Stand-in for the native face engine libfacengin, which is not to be had here. The Maven build
 * compiles it into target/libfacengin.so for NativeRigidFaceTrackingApi's System.loadLibrary.
 * It is no face tracker: the "face" is the patch of bright luma pixels (128 or more) of the frame.
 */
#include <jni.h>
#include <math.h>

#define ENGINE(name) Java_com_rennoro_rigidfacetracking_NativeRigidFaceTrackingApi_##name

static int ready = 0;
static double calFovx = 0;
static int calWidth = 0, calHeight = 0, calCameraOrientation = 0;

JNIEXPORT void JNICALL ENGINE(InitializeRigidFaceTracking)(JNIEnv *env, jclass cls)
{
    ready = 1;
}

JNIEXPORT void JNICALL ENGINE(SetCalibration)(JNIEnv *env, jclass cls, jdouble fovx, jint imageWidth,
        jint imageHeight, jint screenOrientation, jint idxCameraOrientation)
{
    calFovx = fovx;
    calWidth = imageWidth;
    calHeight = imageHeight;
    calCameraOrientation = idxCameraOrientation;
}

JNIEXPORT void JNICALL ENGINE(ReleaseRigidTracking)(JNIEnv *env, jclass cls)
{
    ready = 0;
    calFovx = 0;
    calWidth = calHeight = calCameraOrientation = 0;
}

/* Result: [0] detected, [1..6] pose (x, y, z, 0, 0, rotation), [7..12] left and right eye (x, y, z). */
JNIEXPORT jfloatArray JNICALL ENGINE(RigidFaceTracking__Ljava_nio_ByteBuffer_2II)(JNIEnv *env, jclass cls,
        jobject input, jint width, jint height)
{
    const unsigned char *luma = (*env)->GetDirectBufferAddress(env, input);
    double sumX = 0, sumY = 0;
    long count = 0;
    int minX = width, maxX = -1;
    jfloatArray ret;

    if (!ready)
        return NULL;

    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            if (luma[y * width + x] >= 128) {
                count++;
                sumX += x;
                sumY += y;
                if (x < minX) minX = x;
                if (x > maxX) maxX = x;
            }
        }
    }

    ret = (*env)->NewFloatArray(env, 13); /* all 0: no face */
    if (count > 0) {
        double scaleX = (double) calWidth / width, scaleY = (double) calHeight / height;
        double px = (sumX / count - width / 2.0) * scaleX;
        double py = (sumY / count - height / 2.0) * scaleY;
        double pz = (calWidth / 2.0) / tan(calFovx * M_PI / 360.0);
        double eye = (maxX - minX + 1) * scaleX / 4.0;
        float values[13] = {1, px, py, pz, 0, 0, 90 * calCameraOrientation,
                            px - eye, py, pz, px + eye, py, pz};
        (*env)->SetFloatArrayRegion(env, ret, 0, 13, values);
    }
    return ret;
}

/* NV21 to RGBA bytes, with the arithmetic of CameraFrameGrabber.YUV_NV21_TO_RGB. */
JNIEXPORT void JNICALL ENGINE(ConvertYUVNV21toRGB)(JNIEnv *env, jclass cls, jobject input, jobject output,
        jint width, jint height)
{
    const unsigned char *yuv = (*env)->GetDirectBufferAddress(env, input);
    unsigned char *rgba = (*env)->GetDirectBufferAddress(env, output);
    int frameSize = width * height;

    for (int i = 0; i < height; i++) {
        for (int j = 0; j < width; j++) {
            int y = yuv[i * width + j];
            int v = yuv[frameSize + (i >> 1) * width + (j & ~1)];
            int u = yuv[frameSize + (i >> 1) * width + (j & ~1) + 1];
            int r, g, b;
            y = y < 16 ? 16 : y;

            r = (int) (1.164f * (y - 16) + 1.596f * (v - 128));
            g = (int) (1.164f * (y - 16) - 0.813f * (v - 128) - 0.391f * (u - 128));
            b = (int) (1.164f * (y - 16) + 2.018f * (u - 128));

            *rgba++ = r > 255 ? 255 : r < 0 ? 0 : r;
            *rgba++ = g > 255 ? 255 : g < 0 ? 0 : g;
            *rgba++ = b > 255 ? 255 : b < 0 ? 0 : b;
            *rgba++ = 255;
        }
    }
}
