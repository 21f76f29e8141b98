/*
 * Stand-in for the native side of the CC voice engine (libccvoice): the audio-routing events that
 * WebRtcAudioRouting sends to native code are handed to the engine stand-in
 * (com.netease.cc.voice.CCVoiceEngine.onRoutingEvent), which queues them as messages.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_netease_cc_org_webrtc_voiceengine_WebRtcAudioRouting_nativeSendEvent(JNIEnv *env, jobject routing,
        jlong instance, jint event, jint index) {
    jclass engine = (*env)->FindClass(env, "com/netease/cc/voice/CCVoiceEngine");
    if (engine == NULL) {
        return;
    }
    jmethodID m = (*env)->GetStaticMethodID(env, engine, "onRoutingEvent", "(JII)V");
    if (m != NULL) {
        (*env)->CallStaticVoidMethod(env, engine, m, instance, event, index);
    }
    (*env)->DeleteLocalRef(env, engine);
}
