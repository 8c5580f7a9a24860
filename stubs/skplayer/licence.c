/*
 * Stand-in for the licence part of the app's native library skplayer (not the real one).
 * Every check refuses: check and canGo answer false, getInt1 and getInt2 never match what the
 * Java compares them with, no key is made or stored, and RESTClient.getAction refuses so no
 * licence request leaves the machine. Hidden strings come back empty; nothing is decoded.
 */
#include <jni.h>

/* ---- LoadingActivity ---- */

JNIEXPORT jboolean JNICALL Java_com_elverio_player_LoadingActivity_canGo(JNIEnv *env, jobject self)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_elverio_player_LoadingActivity_check(JNIEnv *env, jobject self, jstring rootDir)
{
	return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_elverio_player_LoadingActivity_getAPI(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "");
}

/* Compared with the intro video's size (never negative), so -1 never matches. */
JNIEXPORT jint JNICALL Java_com_elverio_player_LoadingActivity_getInt1(JNIEnv *env, jobject self)
{
	return -1;
}

/* KeyCheckTask compares the result with d itself; ~d never equals d. */
JNIEXPORT jint JNICALL Java_com_elverio_player_LoadingActivity_getInt2(JNIEnv *env, jobject self, jint d)
{
	return ~d;
}

JNIEXPORT jstring JNICALL Java_com_elverio_player_LoadingActivity_getString1(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_elverio_player_LoadingActivity_getString2(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_elverio_player_LoadingActivity_getString3(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_elverio_player_LoadingActivity_getString4(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_elverio_player_LoadingActivity_getString5(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_elverio_player_LoadingActivity_getString6(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_elverio_player_LoadingActivity_getString7(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_elverio_player_LoadingActivity_getString8(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_elverio_player_LoadingActivity_getString9(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_elverio_player_LoadingActivity_getString10(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_com_elverio_player_LoadingActivity_readyToGo(JNIEnv *env, jobject self,
		jstring rootDir, jstring appHash, jstring sign, jobject o)
{
}

/* No key is made: the bytes come back unchanged, in a new array. */
JNIEXPORT jbyteArray JNICALL Java_com_elverio_player_LoadingActivity_transform(JNIEnv *env, jobject self,
		jbyteArray data, jint l)
{
	jsize n = (*env)->GetArrayLength(env, data);
	jbyteArray out = (*env)->NewByteArray(env, n);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);

	(*env)->SetByteArrayRegion(env, out, 0, n, bytes);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return out;
}

JNIEXPORT jint JNICALL Java_com_elverio_player_LoadingActivity_getLimit(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT void JNICALL Java_com_elverio_player_LoadingActivity_setKey(JNIEnv *env, jobject self, jstring key)
{
}

/* ---- API ---- */

/* Starting device id and status of a licence response: none. */
JNIEXPORT jint JNICALL Java_com_elverio_player_API_get0(JNIEnv *env, jobject self)
{
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_elverio_player_API_getNames(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_elverio_player_API_getStrings(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_elverio_player_API_getAPI(JNIEnv *env, jobject self, jboolean w)
{
	return (*env)->NewStringUTF(env, "");
}

/* ---- RESTClient ---- */

JNIEXPORT jboolean JNICALL Java_com_elverio_player_RESTClient_getAction(JNIEnv *env, jobject self, jstring key)
{
	return JNI_FALSE;
}

/* ---- MainActivity ---- */

JNIEXPORT jstring JNICALL Java_com_elverio_player_MainActivity_getString1(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_elverio_player_MainActivity_getString2(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "");
}
