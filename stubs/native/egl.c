/*
 * Stand-in for the device's EGL driver, which the host lacks: the natives of
 * com.google.android.gles_jni.EGLImpl and GLImpl that GetDeviceRank's GPU query reaches. It is loaded into
 * the test JVM as an agent (-agentpath), whose library the JVM searches for natives that no class
 * loader's library holds. This device has no GL display: eglGetDisplay gives EGL_NO_DISPLAY.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
    return JNI_OK;
}

JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_EGLImpl__1nativeClassInit(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_GLImpl__1nativeClassInit(JNIEnv *env, jclass cls) {
}

JNIEXPORT jlong JNICALL Java_com_google_android_gles_1jni_EGLImpl__1eglGetDisplay(JNIEnv *env, jobject self, jobject display) {
    return 0;
}
