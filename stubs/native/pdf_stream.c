/*
 * Stand-in for libDrm2.so, which holds the functions of com.melveto.pdfreader.PDFStream (the stream of
 * a book's bytes that PdfPlayer.readFileToStream opens; the class loads c++_shared, FrameWork2 and
 * Drm2 only). Each function forwards to com.melveto.stub.PdfEngine (see stub_jni.h); the other
 * classes that load Drm2 call none of its functions.
 */
#include "stub_jni.h"

#define ENGINE "com/melveto/stub/PdfEngine"

JNIEXPORT jint JNICALL Java_com_melveto_pdfreader_PDFStream_getSize(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jint, Int, ENGINE, "streamGetSize", "(Ljava/lang/Object;J)I", thiz, handle);
}

JNIEXPORT jint JNICALL Java_com_melveto_pdfreader_PDFStream_read(JNIEnv *env, jobject thiz, jlong handle, jbyteArray data) {
    FORWARD(jint, Int, ENGINE, "streamRead", "(Ljava/lang/Object;J[B)I", thiz, handle, data);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_pdfreader_PDFStream_seek(JNIEnv *env, jobject thiz, jlong handle, jint pos) {
    FORWARD(jboolean, Boolean, ENGINE, "streamSeek", "(Ljava/lang/Object;JI)Z", thiz, handle, pos);
}

JNIEXPORT jint JNICALL Java_com_melveto_pdfreader_PDFStream_tell(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jint, Int, ENGINE, "streamTell", "(Ljava/lang/Object;J)I", thiz, handle);
}

JNIEXPORT void JNICALL Java_com_melveto_pdfreader_PDFStream_close(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD_VOID(ENGINE, "streamClose", "(Ljava/lang/Object;J)V", thiz, handle);
}

