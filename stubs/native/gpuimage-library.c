/*
 * Stand-in for the native library "gpuimage-library" that GPUImageNativeLibrary loads: the library
 * that ships for devices is built for Android and does not load on this host. Written from the Java
 * declarations alone; the Maven build compiles it for the machine it runs on.
 *
 * Both functions turn one NV21 frame (width*height luma bytes, then interleaved V,U bytes at half
 * width and half height) into width*height pixels, row by row, with BT.601 (Y 16..235, U/V 16..240),
 * each channel clamped to 0..255 and alpha opaque.
 */
#include <jni.h>

static unsigned char clamp(float value) {
    return value < 0.0f ? 0 : value > 255.0f ? 255 : (unsigned char) (value + 0.5f);
}

static void convert(JNIEnv *env, jbyteArray yuv, jint width, jint height, jintArray out, int argb) {
    unsigned char *frame = (unsigned char *) (*env)->GetPrimitiveArrayCritical(env, yuv, 0);
    jint *pixels = (jint *) (*env)->GetPrimitiveArrayCritical(env, out, 0);
    const unsigned char *chroma = frame + width * height;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            const unsigned char *vu = chroma + (y / 2) * width + (x & ~1);
            float luma = 1.164f * (frame[y * width + x] - 16);
            float v = vu[0] - 128.0f, u = vu[1] - 128.0f;
            unsigned char r = clamp(luma + 1.596f * v);
            unsigned char g = clamp(luma - 0.391f * u - 0.813f * v);
            unsigned char b = clamp(luma + 2.018f * u);
            jint *pixel = pixels + y * width + x;
            if (argb) {
                *pixel = (jint) (0xff000000u | (unsigned) r << 16 | (unsigned) g << 8 | b);
            } else {
                unsigned char *bytes = (unsigned char *) pixel;
                bytes[0] = r;
                bytes[1] = g;
                bytes[2] = b;
                bytes[3] = 255;
            }
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, out, pixels, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, yuv, frame, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_torletro_clgpuimage_GPUImageNativeLibrary_YUVtoRBGA(
        JNIEnv *env, jclass type, jbyteArray yuv, jint width, jint height, jintArray out) {
    convert(env, yuv, width, height, out, 0);
}

JNIEXPORT void JNICALL Java_com_torletro_clgpuimage_GPUImageNativeLibrary_YUVtoARBG(
        JNIEnv *env, jclass type, jbyteArray yuv, jint width, jint height, jintArray out) {
    convert(env, yuv, width, height, out, 1);
}
