/*
 * Stand-in for the native Android glue of the Orbit SDK (libOrbitSDKAndroidSupport): initOrbit
 * finds OrbitSDKAndroidSupport through the given class loader and calls back its static getters,
 * and onAppBackgroundChanged passes the state on; both hand what they get to the core stand-in
 * (libOrbitSDK). stubs.Orbit.state() reads the core's state back.
 */
#include <jni.h>

void orbit_put_info(const char *key, const char *value);
void orbit_set_background(int bg);
const char *orbit_state(void);

static const char *GETTERS[] = {
    "getOSVersion", "getDeviceModel", "getBundleName", "getTransId", "getUdid",
    "getUnisdkDeviceId", "getAppChannel", "getBaseVersion"
};

JNIEXPORT void JNICALL
Java_com_netease_orbitsdk_OrbitSDKAndroidSupport_initOrbit(JNIEnv *env, jclass unused, jobject loader) {
    jclass loaderClass = (*env)->GetObjectClass(env, loader);
    jmethodID loadClass = (*env)->GetMethodID(env, loaderClass, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    jstring name = (*env)->NewStringUTF(env, "com.netease.orbitsdk.OrbitSDKAndroidSupport");
    jclass support = (jclass) (*env)->CallObjectMethod(env, loader, loadClass, name);
    if ((*env)->ExceptionCheck(env) || support == NULL) {
        return;
    }
    for (unsigned i = 0; i < sizeof(GETTERS) / sizeof(GETTERS[0]); i++) {
        jmethodID getter = (*env)->GetStaticMethodID(env, support, GETTERS[i], "()Ljava/lang/String;");
        if (getter == NULL) {
            (*env)->ExceptionClear(env);
            continue;
        }
        jstring value = (jstring) (*env)->CallStaticObjectMethod(env, support, getter);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            value = NULL;
        }
        const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
        orbit_put_info(GETTERS[i], chars);
        if (chars) {
            (*env)->ReleaseStringUTFChars(env, value, chars);
        }
    }
}

JNIEXPORT void JNICALL
Java_com_netease_orbitsdk_OrbitSDKAndroidSupport_onAppBackgroundChanged(JNIEnv *env, jclass unused, jboolean background) {
    orbit_set_background(background ? 1 : 0);
}

JNIEXPORT jstring JNICALL
Java_stubs_Orbit_state(JNIEnv *env, jclass unused) {
    return (*env)->NewStringUTF(env, orbit_state());
}
