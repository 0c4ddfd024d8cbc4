/*
 * Stand-in for libAudPlayer.so, the audio decoder behind com.melveto.audio.AudPlayer's external
 * functions. Each function forwards to com.melveto.stub.AudioEngine (see stub_jni.h).
 */
#include "stub_jni.h"

#define ENGINE "com/melveto/stub/AudioEngine"

JNIEXPORT void JNICALL Java_com_melveto_audio_AudPlayer_closeHandle(JNIEnv *env, jobject thiz, jlong handler) {
    FORWARD_VOID(ENGINE, "closeHandle", "(Ljava/lang/Object;J)V", thiz, handler);
}

JNIEXPORT jint JNICALL Java_com_melveto_audio_AudPlayer_getErrorCode(JNIEnv *env, jobject thiz, jlong handler) {
    FORWARD(jint, Int, ENGINE, "getErrorCode", "(Ljava/lang/Object;J)I", thiz, handler);
}

JNIEXPORT jlong JNICALL Java_com_melveto_audio_AudPlayer_newHandle(JNIEnv *env, jobject thiz, jint sampleRate, jint channelNum, jint sampleFormat, jint minSampleSize) {
    FORWARD(jlong, Long, ENGINE, "newHandle", "(Ljava/lang/Object;IIII)J", thiz, sampleRate, channelNum, sampleFormat, minSampleSize);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_audio_AudPlayer_openAudio(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jboolean, Boolean, ENGINE, "openAudio", "(Ljava/lang/Object;J)Z", thiz, handle);
}

JNIEXPORT jlong JNICALL Java_com_melveto_audio_AudPlayer_getDuration(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jlong, Long, ENGINE, "getDuration", "(Ljava/lang/Object;J)J", thiz, handle);
}

JNIEXPORT jint JNICALL Java_com_melveto_audio_AudPlayer_decodeAudio(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jint, Int, ENGINE, "decodeAudio", "(Ljava/lang/Object;J)I", thiz, handle);
}

JNIEXPORT void JNICALL Java_com_melveto_audio_AudPlayer_rewind(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD_VOID(ENGINE, "rewind", "(Ljava/lang/Object;J)V", thiz, handle);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_audio_AudPlayer_seek(JNIEnv *env, jobject thiz, jlong handle, jlong pos) {
    FORWARD(jboolean, Boolean, ENGINE, "seek", "(Ljava/lang/Object;JJ)Z", thiz, handle, pos);
}

JNIEXPORT jobject JNICALL Java_com_melveto_audio_AudPlayer_parseVib(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jobject, Object, ENGINE, "parseVib", "(Ljava/lang/Object;J)Lcom/melveto/audio/Vib;", thiz, handle);
}

JNIEXPORT jobject JNICALL Java_com_melveto_audio_AudPlayer_parseSubtitle(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jobject, Object, ENGINE, "parseSubtitle", "(Ljava/lang/Object;J)Lcom/melveto/audio/Subtitle;", thiz, handle);
}

JNIEXPORT jobject JNICALL Java_com_melveto_audio_AudPlayer_parseImg(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jobject, Object, ENGINE, "parseImg", "(Ljava/lang/Object;J)Lcom/melveto/audio/Img;", thiz, handle);
}

JNIEXPORT jbyteArray JNICALL Java_com_melveto_audio_AudPlayer_getCoverImage(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jbyteArray, Object, ENGINE, "getCoverImage", "(Ljava/lang/Object;J)[B", thiz, handle);
}

JNIEXPORT jbyteArray JNICALL Java_com_melveto_audio_AudPlayer_getImage(JNIEnv *env, jobject thiz, jlong handle, jstring href) {
    FORWARD(jbyteArray, Object, ENGINE, "getImage", "(Ljava/lang/Object;JLjava/lang/String;)[B", thiz, handle, href);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_audio_AudPlayer_openFile__JLjava_lang_String_2(JNIEnv *env, jobject thiz, jlong handle, jstring certPath) {
    FORWARD(jboolean, Boolean, ENGINE, "openFile", "(Ljava/lang/Object;JLjava/lang/String;)Z", thiz, handle, certPath);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_audio_AudPlayer_openFile__JLjava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jobject thiz, jlong handle, jstring certPath, jstring filePath, jstring deviceKey) {
    FORWARD(jboolean, Boolean, ENGINE, "openFile", "(Ljava/lang/Object;JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", thiz, handle, certPath, filePath, deviceKey);
}

