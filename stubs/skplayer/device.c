/*
 * Stand-in for the device part of the app's native library skplayer (not the real one).
 * It reads no hardware, so every MAC address and the unknown() answer is "unknown", the value
 * the Java already treats as "no address".
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_elverio_player_LoadingActivity_getWifiMACAddress(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "unknown");
}

JNIEXPORT jstring JNICALL Java_com_elverio_player_LoadingActivity_getEthernetMACAddress(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "unknown");
}

JNIEXPORT jstring JNICALL Java_com_elverio_player_DeviceInfo_getWifiMACAddress(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "unknown");
}

JNIEXPORT jstring JNICALL Java_com_elverio_player_DeviceInfo_getEthernetMACAddress(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "unknown");
}

JNIEXPORT jstring JNICALL Java_com_elverio_player_DeviceInfo_unknown(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "unknown");
}
