/*
 * Stand-in for libPdfReaderWrap.so, the PDF engine behind com.melveto.pdfreader.PdfPlayer's external
 * functions. Each function forwards to com.melveto.stub.PdfEngine (see stub_jni.h).
 */
#include "stub_jni.h"

#define ENGINE "com/melveto/stub/PdfEngine"

JNIEXPORT jint JNICALL Java_com_melveto_pdfreader_PdfPlayer_countPagesInternal(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jint, Int, ENGINE, "countPagesInternal", "(Ljava/lang/Object;J)I", thiz, handle);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_pdfreader_PdfPlayer_drawPage(JNIEnv *env, jobject thiz, jlong handle, jobject bmp, jint pageW, jint pageH, jint patchX, jint patchY, jint patchW, jint patchH) {
    FORWARD(jboolean, Boolean, ENGINE, "drawPage", "(Ljava/lang/Object;JLandroid/graphics/Bitmap;IIIIII)Z", thiz, handle, bmp, pageW, pageH, patchX, patchY, patchW, patchH);
}

JNIEXPORT jstring JNICALL Java_com_melveto_pdfreader_PdfPlayer_fileFormatInternal(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jstring, Object, ENGINE, "fileFormatInternal", "(Ljava/lang/Object;J)Ljava/lang/String;", thiz, handle);
}

JNIEXPORT void JNICALL Java_com_melveto_pdfreader_PdfPlayer_freeHandle(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD_VOID(ENGINE, "freeHandle", "(Ljava/lang/Object;J)V", thiz, handle);
}

JNIEXPORT jstring JNICALL Java_com_melveto_pdfreader_PdfPlayer_getCertMeta(JNIEnv *env, jobject thiz, jlong mHandle, jstring kind) {
    FORWARD(jstring, Object, ENGINE, "getCertMeta", "(Ljava/lang/Object;JLjava/lang/String;)Ljava/lang/String;", thiz, mHandle, kind);
}

JNIEXPORT jint JNICALL Java_com_melveto_pdfreader_PdfPlayer_getErrorCodeInternal(JNIEnv *env, jobject thiz, jlong handler) {
    FORWARD(jint, Int, ENGINE, "getErrorCodeInternal", "(Ljava/lang/Object;J)I", thiz, handler);
}

JNIEXPORT jobject JNICALL Java_com_melveto_pdfreader_PdfPlayer_getOutlineInternal(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jobject, Object, ENGINE, "getOutlineInternal", "(Ljava/lang/Object;J)Lcom/melveto/pdf/OutLine;", thiz, handle);
}

JNIEXPORT jfloat JNICALL Java_com_melveto_pdfreader_PdfPlayer_getPageHeight(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jfloat, Float, ENGINE, "getPageHeight", "(Ljava/lang/Object;J)F", thiz, handle);
}

JNIEXPORT jfloat JNICALL Java_com_melveto_pdfreader_PdfPlayer_getPageWidth(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jfloat, Float, ENGINE, "getPageWidth", "(Ljava/lang/Object;J)F", thiz, handle);
}

JNIEXPORT void JNICALL Java_com_melveto_pdfreader_PdfPlayer_gotoPageInternal(JNIEnv *env, jobject thiz, jlong handle, jint inputValue) {
    FORWARD_VOID(ENGINE, "gotoPageInternal", "(Ljava/lang/Object;JI)V", thiz, handle, inputValue);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_pdfreader_PdfPlayer_hasOutlineInternal(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jboolean, Boolean, ENGINE, "hasOutlineInternal", "(Ljava/lang/Object;J)Z", thiz, handle);
}

JNIEXPORT jlong JNICALL Java_com_melveto_pdfreader_PdfPlayer_newHandle(JNIEnv *env, jobject thiz) {
    FORWARD(jlong, Long, ENGINE, "newHandle", "(Ljava/lang/Object;)J", thiz);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_pdfreader_PdfPlayer_openFile__JLjava_lang_String_2(JNIEnv *env, jobject thiz, jlong handler, jstring pdfFilePath) {
    FORWARD(jboolean, Boolean, ENGINE, "openFile", "(Ljava/lang/Object;JLjava/lang/String;)Z", thiz, handler, pdfFilePath);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_pdfreader_PdfPlayer_openFile__JLjava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jobject thiz, jlong handler, jstring certFilePath, jstring pdfFilePath, jstring deviceKey) {
    FORWARD(jboolean, Boolean, ENGINE, "openFile", "(Ljava/lang/Object;JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", thiz, handler, certFilePath, pdfFilePath, deviceKey);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_pdfreader_PdfPlayer_openKpdfFile(JNIEnv *env, jobject thiz, jlong handler) {
    FORWARD(jboolean, Boolean, ENGINE, "openKpdfFile", "(Ljava/lang/Object;J)Z", thiz, handler);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_pdfreader_PdfPlayer_readCertFile(JNIEnv *env, jobject thiz, jlong mHandle, jstring certPath) {
    FORWARD(jboolean, Boolean, ENGINE, "readCertFile", "(Ljava/lang/Object;JLjava/lang/String;)Z", thiz, mHandle, certPath);
}

JNIEXPORT jbyteArray JNICALL Java_com_melveto_pdfreader_PdfPlayer_readFile(JNIEnv *env, jobject thiz, jlong handle, jstring certFilePath, jstring pdfFilePath, jstring deviceKey) {
    FORWARD(jbyteArray, Object, ENGINE, "readFile", "(Ljava/lang/Object;JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)[B", thiz, handle, certFilePath, pdfFilePath, deviceKey);
}

JNIEXPORT jlong JNICALL Java_com_melveto_pdfreader_PdfPlayer_readFileToStream(JNIEnv *env, jobject thiz, jlong handler, jstring certFilePath, jstring pdfFilePath, jstring deviceKey) {
    FORWARD(jlong, Long, ENGINE, "readFileToStream", "(Ljava/lang/Object;JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)J", thiz, handler, certFilePath, pdfFilePath, deviceKey);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_pdfreader_PdfPlayer_setKpcMemorySize(JNIEnv *env, jobject thiz, jlong handle, jlong memorySize) {
    FORWARD(jboolean, Boolean, ENGINE, "setKpcMemorySize", "(Ljava/lang/Object;JJ)Z", thiz, handle, memorySize);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_pdfreader_PdfPlayer_updatePageInternal(JNIEnv *env, jobject thiz, jlong handle, jobject bmp, jint page, jint pageW, jint pageH, jint patchX, jint patchY, jint patchW, jint patchH) {
    FORWARD(jboolean, Boolean, ENGINE, "updatePageInternal", "(Ljava/lang/Object;JLandroid/graphics/Bitmap;IIIIIII)Z", thiz, handle, bmp, page, pageW, pageH, patchX, patchY, patchW, patchH);
}

JNIEXPORT void JNICALL Java_com_melveto_pdfreader_PdfPlayer_writeKpcData(JNIEnv *env, jobject thiz, jlong handle, jbyteArray data, jint offset, jint length) {
    FORWARD_VOID(ENGINE, "writeKpcData", "(Ljava/lang/Object;J[BII)V", thiz, handle, data, offset, length);
}

