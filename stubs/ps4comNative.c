/*
 * Stand-in for the app's native library ps4comNative, which holds the client id and secret that
 * PS4Communication hands to the companion library and the cast engine. The real values are not
 * here: each call returns the placeholder that PS4Communication itself declares.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_zalbezo_ps4communication_PS4Communication_getClientId(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "YOUR_CLIENT_ID");
}

JNIEXPORT jstring JNICALL Java_com_zalbezo_ps4communication_PS4Communication_getSecretCode(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "YOUR_CLIENT_SECRET");
}
