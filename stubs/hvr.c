/*
 * Stand-in for the SDK's native library behind LibUpdateClient's natives setClass and setEvent.
 * setClass keeps a global reference to the object under its id; each call logs one line through
 * android.util.Log.i with tag "hvr".
 */
#include <jni.h>
#include <stdio.h>

#define MAX_CLASSES 64

static jobject classes[MAX_CLASSES];

static void log_line(JNIEnv *env, const char *line) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "hvr"), (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_huawei_hvr_LibUpdateClient_setClass(JNIEnv *env, jclass cls, jint id, jobject obj) {
    char line[64];
    if (id >= 0 && id < MAX_CLASSES) {
        if (classes[id] != NULL) {
            (*env)->DeleteGlobalRef(env, classes[id]);
        }
        classes[id] = (*env)->NewGlobalRef(env, obj);
    }
    snprintf(line, sizeof line, "setClass %d", (int) id);
    log_line(env, line);
}

JNIEXPORT void JNICALL Java_com_huawei_hvr_LibUpdateClient_setEvent(JNIEnv *env, jclass cls, jint id, jlong param1, jlong param2) {
    char line[96];
    snprintf(line, sizeof line, "setEvent %d %lld %lld", (int) id, (long long) param1, (long long) param2);
    log_line(env, line);
}
