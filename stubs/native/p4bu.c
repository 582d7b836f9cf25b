/*
 * Stand-in for the app's native library libp4bu (its signature check). The real library is not
 * available; both functions answer false, so the check stays in force: the application runs its
 * "signature check failed" branch and skips what lies behind the check.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_com_briteto_p4bu_core_P4buApplication_jni_1app_1init(JNIEnv *env, jobject self, jobject context) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_briteto_p4bu_core_P4buApplication_jni_1app_1is_1validate(JNIEnv *env, jobject self) {
    return JNI_FALSE;
}
