/* Stand-in for the native marker tracker "ar" (com.ixtafen.ar.AR): it has no tracker, so it never finds a marker. */
#include <jni.h>

static jboolean front_camera;

JNIEXPORT void JNICALL Java_com_ixtafen_ar_AR_dispose(JNIEnv *env, jclass cls) {
    front_camera = JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_ixtafen_ar_AR_setCamera(JNIEnv *env, jclass cls, jboolean front) {
    front_camera = front;
}

/* The marker is left as it is and the frame is not changed: no marker is found. */
JNIEXPORT jboolean JNICALL Java_com_ixtafen_ar_AR_onFrame(JNIEnv *env, jclass cls, jlong gray, jlong render,
                                                          jlong template, jobject marker) {
    return JNI_FALSE;
}
