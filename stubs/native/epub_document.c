/*
 * Stand-in for libEpubDocument.so, the EPUB engine behind com.melveto.epubreader.EpubDocument's
 * external functions. Each function forwards to com.melveto.stub.EpubEngine (see stub_jni.h).
 */
#include "stub_jni.h"

#define ENGINE "com/melveto/stub/EpubEngine"

JNIEXPORT jlong JNICALL Java_com_melveto_epubreader_EpubDocument_newHandle(JNIEnv *env, jobject thiz, jobject setting, jobject assetManger) {
    FORWARD(jlong, Long, ENGINE, "newHandle", "(Ljava/lang/Object;Lcom/melveto/epubreader/EpubSetting;Landroid/content/res/AssetManager;)J", thiz, setting, assetManger);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_clearSearchData(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD_VOID(ENGINE, "clearSearchData", "(Ljava/lang/Object;J)V", thiz, handle);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_closeHandle(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD_VOID(ENGINE, "closeHandle", "(Ljava/lang/Object;J)V", thiz, handle);
}

JNIEXPORT jstring JNICALL Java_com_melveto_epubreader_EpubDocument_errorMessage(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jstring, Object, ENGINE, "errorMessage", "(Ljava/lang/Object;J)Ljava/lang/String;", thiz, handle);
}

JNIEXPORT jint JNICALL Java_com_melveto_epubreader_EpubDocument_errorCode(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jint, Int, ENGINE, "errorCode", "(Ljava/lang/Object;J)I", thiz, handle);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_clearSelection(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD_VOID(ENGINE, "clearSelection", "(Ljava/lang/Object;J)V", thiz, handle);
}

JNIEXPORT jstring JNICALL Java_com_melveto_epubreader_EpubDocument_content(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jstring, Object, ENGINE, "content", "(Ljava/lang/Object;J)Ljava/lang/String;", thiz, handle);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_draw(JNIEnv *env, jobject thiz, jlong handle, jobject bitmap, jfloat left, jfloat top, jfloat width, jfloat height) {
    FORWARD_VOID(ENGINE, "draw", "(Ljava/lang/Object;JLandroid/graphics/Bitmap;FFFF)V", thiz, handle, bitmap, left, top, width, height);
}

JNIEXPORT jstring JNICALL Java_com_melveto_epubreader_EpubDocument_leftContent(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jstring, Object, ENGINE, "leftContent", "(Ljava/lang/Object;J)Ljava/lang/String;", thiz, handle);
}

JNIEXPORT jint JNICALL Java_com_melveto_epubreader_EpubDocument_contentHeight__J(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jint, Int, ENGINE, "contentHeight", "(Ljava/lang/Object;J)I", thiz, handle);
}

JNIEXPORT jint JNICALL Java_com_melveto_epubreader_EpubDocument_pageCount__J(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jint, Int, ENGINE, "pageCount", "(Ljava/lang/Object;J)I", thiz, handle);
}

JNIEXPORT jint JNICALL Java_com_melveto_epubreader_EpubDocument_leftPage(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jint, Int, ENGINE, "leftPage", "(Ljava/lang/Object;J)I", thiz, handle);
}

JNIEXPORT jint JNICALL Java_com_melveto_epubreader_EpubDocument_page(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jint, Int, ENGINE, "page", "(Ljava/lang/Object;J)I", thiz, handle);
}

JNIEXPORT jint JNICALL Java_com_melveto_epubreader_EpubDocument_point__J(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jint, Int, ENGINE, "point", "(Ljava/lang/Object;J)I", thiz, handle);
}

JNIEXPORT jint JNICALL Java_com_melveto_epubreader_EpubDocument_totalPage(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jint, Int, ENGINE, "totalPage", "(Ljava/lang/Object;J)I", thiz, handle);
}

JNIEXPORT jint JNICALL Java_com_melveto_epubreader_EpubDocument_totalRightPage(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jint, Int, ENGINE, "totalRightPage", "(Ljava/lang/Object;J)I", thiz, handle);
}

JNIEXPORT jint JNICALL Java_com_melveto_epubreader_EpubDocument_totalLeftPage(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jint, Int, ENGINE, "totalLeftPage", "(Ljava/lang/Object;J)I", thiz, handle);
}

JNIEXPORT jstring JNICALL Java_com_melveto_epubreader_EpubDocument_rightContent(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jstring, Object, ENGINE, "rightContent", "(Ljava/lang/Object;J)Ljava/lang/String;", thiz, handle);
}

JNIEXPORT jint JNICALL Java_com_melveto_epubreader_EpubDocument_rightPage(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jint, Int, ENGINE, "rightPage", "(Ljava/lang/Object;J)I", thiz, handle);
}

JNIEXPORT jstring JNICALL Java_com_melveto_epubreader_EpubDocument_selectionText(JNIEnv *env, jobject thiz, jlong handle, jstring location, jlong start, jlong end) {
    FORWARD(jstring, Object, ENGINE, "selectionText", "(Ljava/lang/Object;JLjava/lang/String;JJ)Ljava/lang/String;", thiz, handle, location, start, end);
}

JNIEXPORT jstring JNICALL Java_com_melveto_epubreader_EpubDocument_objectText(JNIEnv *env, jobject thiz, jlong handle, jstring content, jlong start, jlong end) {
    FORWARD(jstring, Object, ENGINE, "objectText", "(Ljava/lang/Object;JLjava/lang/String;JJ)Ljava/lang/String;", thiz, handle, content, start, end);
}

JNIEXPORT jstring JNICALL Java_com_melveto_epubreader_EpubDocument_selectionTextWithTag(JNIEnv *env, jobject thiz, jlong handle, jstring location, jlong start, jlong end) {
    FORWARD(jstring, Object, ENGINE, "selectionTextWithTag", "(Ljava/lang/Object;JLjava/lang/String;JJ)Ljava/lang/String;", thiz, handle, location, start, end);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_epubreader_EpubDocument_openEpubFile(JNIEnv *env, jobject thiz, jlong handle, jstring path) {
    FORWARD(jboolean, Boolean, ENGINE, "openEpubFile", "(Ljava/lang/Object;JLjava/lang/String;)Z", thiz, handle, path);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_epubreader_EpubDocument_openKpubFile(JNIEnv *env, jobject thiz, jlong handle, jstring certPath) {
    FORWARD(jboolean, Boolean, ENGINE, "openKpubFile", "(Ljava/lang/Object;JLjava/lang/String;)Z", thiz, handle, certPath);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_epubreader_EpubDocument_openBpubFile(JNIEnv *env, jobject thiz, jlong handle, jstring path, jstring certPath, jstring deviceKey) {
    FORWARD(jboolean, Boolean, ENGINE, "openBpubFile", "(Ljava/lang/Object;JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", thiz, handle, path, certPath, deviceKey);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_epubreader_EpubDocument_readCertFile(JNIEnv *env, jobject thiz, jlong handle, jstring certPath) {
    FORWARD(jboolean, Boolean, ENGINE, "readCertFile", "(Ljava/lang/Object;JLjava/lang/String;)Z", thiz, handle, certPath);
}

JNIEXPORT jstring JNICALL Java_com_melveto_epubreader_EpubDocument_getCertMeta(JNIEnv *env, jobject thiz, jlong handle, jstring key) {
    FORWARD(jstring, Object, ENGINE, "getCertMeta", "(Ljava/lang/Object;JLjava/lang/String;)Ljava/lang/String;", thiz, handle, key);
}

JNIEXPORT jstring JNICALL Java_com_melveto_epubreader_EpubDocument_getCertBookNum(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jstring, Object, ENGINE, "getCertBookNum", "(Ljava/lang/Object;J)Ljava/lang/String;", thiz, handle);
}

JNIEXPORT jstring JNICALL Java_com_melveto_epubreader_EpubDocument_getCertUserNum(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jstring, Object, ENGINE, "getCertUserNum", "(Ljava/lang/Object;J)Ljava/lang/String;", thiz, handle);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_epubreader_EpubDocument_setKpcMemorySize(JNIEnv *env, jobject thiz, jlong handle, jlong size) {
    FORWARD(jboolean, Boolean, ENGINE, "setKpcMemorySize", "(Ljava/lang/Object;JJ)Z", thiz, handle, size);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_writeKpcData(JNIEnv *env, jobject thiz, jlong handle, jbyteArray buff, jint offset, jint length) {
    FORWARD_VOID(ENGINE, "writeKpcData", "(Ljava/lang/Object;J[BII)V", thiz, handle, buff, offset, length);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_epubreader_EpubDocument_openXHtmlFile(JNIEnv *env, jobject thiz, jlong handle, jstring path) {
    FORWARD(jboolean, Boolean, ENGINE, "openXHtmlFile", "(Ljava/lang/Object;JLjava/lang/String;)Z", thiz, handle, path);
}

JNIEXPORT jint JNICALL Java_com_melveto_epubreader_EpubDocument_contentHeight__JLjava_lang_String_2(JNIEnv *env, jobject thiz, jlong handle, jstring content) {
    FORWARD(jint, Int, ENGINE, "contentHeight", "(Ljava/lang/Object;JLjava/lang/String;)I", thiz, handle, content);
}

JNIEXPORT jint JNICALL Java_com_melveto_epubreader_EpubDocument_pageCount__JLjava_lang_String_2(JNIEnv *env, jobject thiz, jlong handle, jstring content) {
    FORWARD(jint, Int, ENGINE, "pageCount", "(Ljava/lang/Object;JLjava/lang/String;)I", thiz, handle, content);
}

JNIEXPORT jint JNICALL Java_com_melveto_epubreader_EpubDocument_pageToPoint(JNIEnv *env, jobject thiz, jlong handle, jint page) {
    FORWARD(jint, Int, ENGINE, "pageToPoint", "(Ljava/lang/Object;JI)I", thiz, handle, page);
}

JNIEXPORT jint JNICALL Java_com_melveto_epubreader_EpubDocument_pointToPage(JNIEnv *env, jobject thiz, jlong handle, jint point) {
    FORWARD(jint, Int, ENGINE, "pointToPage", "(Ljava/lang/Object;JI)I", thiz, handle, point);
}

JNIEXPORT jlong JNICALL Java_com_melveto_epubreader_EpubDocument_getObjectIndex__J(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jlong, Long, ENGINE, "getObjectIndex", "(Ljava/lang/Object;J)J", thiz, handle);
}

JNIEXPORT jlong JNICALL Java_com_melveto_epubreader_EpubDocument_getObjectIndex__JLjava_lang_String_2I(JNIEnv *env, jobject thiz, jlong handle, jstring location, jint page) {
    FORWARD(jlong, Long, ENGINE, "getObjectIndex", "(Ljava/lang/Object;JLjava/lang/String;I)J", thiz, handle, location, page);
}

JNIEXPORT jlong JNICALL Java_com_melveto_epubreader_EpubDocument_getObjectIndex__JLjava_lang_String_2Landroid_graphics_Point_2(JNIEnv *env, jobject thiz, jlong handle, jstring location, jobject point) {
    FORWARD(jlong, Long, ENGINE, "getObjectIndex", "(Ljava/lang/Object;JLjava/lang/String;Landroid/graphics/Point;)J", thiz, handle, location, point);
}

JNIEXPORT jlong JNICALL Java_com_melveto_epubreader_EpubDocument_getObjectCount__J(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jlong, Long, ENGINE, "getObjectCount", "(Ljava/lang/Object;J)J", thiz, handle);
}

JNIEXPORT jlong JNICALL Java_com_melveto_epubreader_EpubDocument_getObjectCount__JLjava_lang_String_2I(JNIEnv *env, jobject thiz, jlong handle, jstring location, jint page) {
    FORWARD(jlong, Long, ENGINE, "getObjectCount", "(Ljava/lang/Object;JLjava/lang/String;I)J", thiz, handle, location, page);
}

JNIEXPORT jobject JNICALL Java_com_melveto_epubreader_EpubDocument_getObjectInfo(JNIEnv *env, jobject thiz, jlong handle, jobject cursor, jboolean isFindNearest) {
    FORWARD(jobject, Object, ENGINE, "getObjectInfo", "(Ljava/lang/Object;JLandroid/graphics/Point;Z)Lcom/melveto/epubreader/ObjectInfo;", thiz, handle, cursor, isFindNearest);
}

JNIEXPORT jobject JNICALL Java_com_melveto_epubreader_EpubDocument_getObjectInfo2(JNIEnv *env, jobject thiz, jlong handle, jobject cursor, jboolean isFindNearest) {
    FORWARD(jobject, Object, ENGINE, "getObjectInfo2", "(Ljava/lang/Object;JLandroid/graphics/Point;Z)Lcom/melveto/epubreader/ObjectInfo;", thiz, handle, cursor, isFindNearest);
}

JNIEXPORT jlong JNICALL Java_com_melveto_epubreader_EpubDocument_getLineObjectCount(JNIEnv *env, jobject thiz, jlong handle, jobject point) {
    FORWARD(jlong, Long, ENGINE, "getLineObjectCount", "(Ljava/lang/Object;JLandroid/graphics/Point;)J", thiz, handle, point);
}

JNIEXPORT jobject JNICALL Java_com_melveto_epubreader_EpubDocument_getObjectRect(JNIEnv *env, jobject thiz, jlong handle, jstring content, jlong objectIndex) {
    FORWARD(jobject, Object, ENGINE, "getObjectRect", "(Ljava/lang/Object;JLjava/lang/String;J)Landroid/graphics/Rect;", thiz, handle, content, objectIndex);
}

JNIEXPORT jobject JNICALL Java_com_melveto_epubreader_EpubDocument_getObjectRectInPage(JNIEnv *env, jobject thiz, jlong handle, jstring content, jint page, jlong objectIndex) {
    FORWARD(jobject, Object, ENGINE, "getObjectRectInPage", "(Ljava/lang/Object;JLjava/lang/String;IJ)Landroid/graphics/Rect;", thiz, handle, content, page, objectIndex);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_epubreader_EpubDocument_hasNextObjectOnView(JNIEnv *env, jobject thiz, jlong handle, jobject point) {
    FORWARD(jboolean, Boolean, ENGINE, "hasNextObjectOnView", "(Ljava/lang/Object;JLandroid/graphics/Point;)Z", thiz, handle, point);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_epubreader_EpubDocument_hasPreviousObjectInContent(JNIEnv *env, jobject thiz, jlong handle, jobject point) {
    FORWARD(jboolean, Boolean, ENGINE, "hasPreviousObjectInContent", "(Ljava/lang/Object;JLandroid/graphics/Point;)Z", thiz, handle, point);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_epubreader_EpubDocument_hasNextObjectInContent(JNIEnv *env, jobject thiz, jlong handle, jobject point) {
    FORWARD(jboolean, Boolean, ENGINE, "hasNextObjectInContent", "(Ljava/lang/Object;JLandroid/graphics/Point;)Z", thiz, handle, point);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_epubreader_EpubDocument_isLastLineInContent(JNIEnv *env, jobject thiz, jlong handle, jobject point) {
    FORWARD(jboolean, Boolean, ENGINE, "isLastLineInContent", "(Ljava/lang/Object;JLandroid/graphics/Point;)Z", thiz, handle, point);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_epubreader_EpubDocument_isFirstLineInContent(JNIEnv *env, jobject thiz, jlong handle, jobject point) {
    FORWARD(jboolean, Boolean, ENGINE, "isFirstLineInContent", "(Ljava/lang/Object;JLandroid/graphics/Point;)Z", thiz, handle, point);
}

JNIEXPORT jint JNICALL Java_com_melveto_epubreader_EpubDocument_point__JLjava_lang_String_2J(JNIEnv *env, jobject thiz, jlong handle, jstring content, jlong objectIndex) {
    FORWARD(jint, Int, ENGINE, "point", "(Ljava/lang/Object;JLjava/lang/String;J)I", thiz, handle, content, objectIndex);
}

JNIEXPORT jint JNICALL Java_com_melveto_epubreader_EpubDocument_point__JLjava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jobject thiz, jlong handle, jstring content, jstring id) {
    FORWARD(jint, Int, ENGINE, "point", "(Ljava/lang/Object;JLjava/lang/String;Ljava/lang/String;)I", thiz, handle, content, id);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_epubreader_EpubDocument_scroll(JNIEnv *env, jobject thiz, jlong handle, jint offset) {
    FORWARD(jboolean, Boolean, ENGINE, "scroll", "(Ljava/lang/Object;JI)Z", thiz, handle, offset);
}

JNIEXPORT jint JNICALL Java_com_melveto_epubreader_EpubDocument_offset(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jint, Int, ENGINE, "offset", "(Ljava/lang/Object;J)I", thiz, handle);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_prevPage(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD_VOID(ENGINE, "prevPage", "(Ljava/lang/Object;J)V", thiz, handle);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_nextPage(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD_VOID(ENGINE, "nextPage", "(Ljava/lang/Object;J)V", thiz, handle);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_epubreader_EpubDocument_loadContent(JNIEnv *env, jobject thiz, jlong handle, jstring content) {
    FORWARD(jboolean, Boolean, ENGINE, "loadContent", "(Ljava/lang/Object;JLjava/lang/String;)Z", thiz, handle, content);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_loadPage(JNIEnv *env, jobject thiz, jlong handle, jstring content, jint page) {
    FORWARD_VOID(ENGINE, "loadPage", "(Ljava/lang/Object;JLjava/lang/String;I)V", thiz, handle, content, page);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_loadPoint(JNIEnv *env, jobject thiz, jlong handle, jstring content, jint point) {
    FORWARD_VOID(ENGINE, "loadPoint", "(Ljava/lang/Object;JLjava/lang/String;I)V", thiz, handle, content, point);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_loadId(JNIEnv *env, jobject thiz, jlong handle, jstring content, jstring id) {
    FORWARD_VOID(ENGINE, "loadId", "(Ljava/lang/Object;JLjava/lang/String;Ljava/lang/String;)V", thiz, handle, content, id);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_loadSearch(JNIEnv *env, jobject thiz, jlong handle, jstring content, jlong index, jstring query) {
    FORWARD_VOID(ENGINE, "loadSearch", "(Ljava/lang/Object;JLjava/lang/String;JLjava/lang/String;)V", thiz, handle, content, index, query);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_loadObject(JNIEnv *env, jobject thiz, jlong handle, jstring content, jlong index) {
    FORWARD_VOID(ENGINE, "loadObject", "(Ljava/lang/Object;JLjava/lang/String;J)V", thiz, handle, content, index);
}

JNIEXPORT jint JNICALL Java_com_melveto_epubreader_EpubDocument_getPage__JLjava_lang_String_2J(JNIEnv *env, jobject thiz, jlong handle, jstring content, jlong objectIndex) {
    FORWARD(jint, Int, ENGINE, "getPage", "(Ljava/lang/Object;JLjava/lang/String;J)I", thiz, handle, content, objectIndex);
}

JNIEXPORT jint JNICALL Java_com_melveto_epubreader_EpubDocument_getPage__JLjava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jobject thiz, jlong handle, jstring content, jstring id) {
    FORWARD(jint, Int, ENGINE, "getPage", "(Ljava/lang/Object;JLjava/lang/String;Ljava/lang/String;)I", thiz, handle, content, id);
}

JNIEXPORT jlong JNICALL Java_com_melveto_epubreader_EpubDocument_totalContentHeight(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jlong, Long, ENGINE, "totalContentHeight", "(Ljava/lang/Object;J)J", thiz, handle);
}

JNIEXPORT jint JNICALL Java_com_melveto_epubreader_EpubDocument_totalPageCount(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jint, Int, ENGINE, "totalPageCount", "(Ljava/lang/Object;J)I", thiz, handle);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_drawPage(JNIEnv *env, jobject thiz, jlong handle, jstring content, jint page, jobject bitmap, jfloat destLeft, jfloat destTop, jfloat destWidth, jfloat destHeight) {
    FORWARD_VOID(ENGINE, "drawPage", "(Ljava/lang/Object;JLjava/lang/String;ILandroid/graphics/Bitmap;FFFF)V", thiz, handle, content, page, bitmap, destLeft, destTop, destWidth, destHeight);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_drawOffest(JNIEnv *env, jobject thiz, jlong handle, jstring content, jint offset, jobject bitmap, jfloat destLeft, jfloat destTop, jfloat destWidth, jfloat destHeight) {
    FORWARD_VOID(ENGINE, "drawOffest", "(Ljava/lang/Object;JLjava/lang/String;ILandroid/graphics/Bitmap;FFFF)V", thiz, handle, content, offset, bitmap, destLeft, destTop, destWidth, destHeight);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_closeContent(JNIEnv *env, jobject thiz, jlong handle, jstring content) {
    FORWARD_VOID(ENGINE, "closeContent", "(Ljava/lang/Object;JLjava/lang/String;)V", thiz, handle, content);
}

JNIEXPORT jbyteArray JNICALL Java_com_melveto_epubreader_EpubDocument_getImage(JNIEnv *env, jobject thiz, jlong handle, jstring key) {
    FORWARD(jbyteArray, Object, ENGINE, "getImage", "(Ljava/lang/Object;JLjava/lang/String;)[B", thiz, handle, key);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_readContent(JNIEnv *env, jobject thiz, jlong handle, jstring content) {
    FORWARD_VOID(ENGINE, "readContent", "(Ljava/lang/Object;JLjava/lang/String;)V", thiz, handle, content);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_drawSelection(JNIEnv *env, jobject thiz, jlong handle, jstring content, jlong start, jlong end, jint type, jint color, jboolean callInvalidte) {
    FORWARD_VOID(ENGINE, "drawSelection", "(Ljava/lang/Object;JLjava/lang/String;JJIIZ)V", thiz, handle, content, start, end, type, color, callInvalidte);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_addScrap(JNIEnv *env, jobject thiz, jlong handle, jstring content, jlong start, jlong end, jint info_type, jint type, jint color) {
    FORWARD_VOID(ENGINE, "addScrap", "(Ljava/lang/Object;JLjava/lang/String;JJIII)V", thiz, handle, content, start, end, info_type, type, color);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_removeScrap(JNIEnv *env, jobject thiz, jlong handle, jstring content, jlong start, jlong end) {
    FORWARD_VOID(ENGINE, "removeScrap", "(Ljava/lang/Object;JLjava/lang/String;JJ)V", thiz, handle, content, start, end);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_modifyScrap(JNIEnv *env, jobject thiz, jlong handle, jstring content, jlong start, jlong end, jint type, jint color) {
    FORWARD_VOID(ENGINE, "modifyScrap", "(Ljava/lang/Object;JLjava/lang/String;JJII)V", thiz, handle, content, start, end, type, color);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_migrationMemo(JNIEnv *env, jobject thiz, jlong handle, jstring content, jlong start, jlong end, jint info_type) {
    FORWARD_VOID(ENGINE, "migrationMemo", "(Ljava/lang/Object;JLjava/lang/String;JJI)V", thiz, handle, content, start, end, info_type);
}

JNIEXPORT jobject JNICALL Java_com_melveto_epubreader_EpubDocument_getContentSentencePage(JNIEnv *env, jobject thiz, jlong handle, jstring content, jint page, jlong cpStart, jboolean stripPage) {
    FORWARD(jobject, Object, ENGINE, "getContentSentencePage", "(Ljava/lang/Object;JLjava/lang/String;IJZ)Lcom/melveto/epubreader/SentenceText;", thiz, handle, content, page, cpStart, stripPage);
}

JNIEXPORT jobject JNICALL Java_com_melveto_epubreader_EpubDocument_getContentSentenceScroll(JNIEnv *env, jobject thiz, jlong handle, jstring content, jint offset, jlong cpStart) {
    FORWARD(jobject, Object, ENGINE, "getContentSentenceScroll", "(Ljava/lang/Object;JLjava/lang/String;IJ)Lcom/melveto/epubreader/SentenceText;", thiz, handle, content, offset, cpStart);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_search(JNIEnv *env, jobject thiz, jlong handle, jstring query, jobject opt, jobject callback) {
    FORWARD_VOID(ENGINE, "search", "(Ljava/lang/Object;JLjava/lang/String;Lcom/melveto/epubreader/SearchContext;Lcom/melveto/epubreader/SearchResultCallback;)V", thiz, handle, query, opt, callback);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_stopSearch(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD_VOID(ENGINE, "stopSearch", "(Ljava/lang/Object;J)V", thiz, handle);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_changeFont(JNIEnv *env, jobject thiz, jlong handle, jstring family, jstring size, jstring lineHeight, jboolean useCssFamily, jboolean userCssStyle) {
    FORWARD_VOID(ENGINE, "changeFont", "(Ljava/lang/Object;JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;ZZ)V", thiz, handle, family, size, lineHeight, useCssFamily, userCssStyle);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_changeFontFamily(JNIEnv *env, jobject thiz, jlong handle, jstring family) {
    FORWARD_VOID(ENGINE, "changeFontFamily", "(Ljava/lang/Object;JLjava/lang/String;)V", thiz, handle, family);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_changeFontSize(JNIEnv *env, jobject thiz, jlong handle, jstring size) {
    FORWARD_VOID(ENGINE, "changeFontSize", "(Ljava/lang/Object;JLjava/lang/String;)V", thiz, handle, size);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_changeLineHeight(JNIEnv *env, jobject thiz, jlong handle, jstring lineHeight) {
    FORWARD_VOID(ENGINE, "changeLineHeight", "(Ljava/lang/Object;JLjava/lang/String;)V", thiz, handle, lineHeight);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_changeUseCssFontFamily(JNIEnv *env, jobject thiz, jlong handle, jboolean use) {
    FORWARD_VOID(ENGINE, "changeUseCssFontFamily", "(Ljava/lang/Object;JZ)V", thiz, handle, use);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_changeUseCssFontStyle(JNIEnv *env, jobject thiz, jlong handle, jboolean use) {
    FORWARD_VOID(ENGINE, "changeUseCssFontStyle", "(Ljava/lang/Object;JZ)V", thiz, handle, use);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_changeOnePageView(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD_VOID(ENGINE, "changeOnePageView", "(Ljava/lang/Object;J)V", thiz, handle);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_changeTwoPageView(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD_VOID(ENGINE, "changeTwoPageView", "(Ljava/lang/Object;J)V", thiz, handle);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_changeScrollView(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD_VOID(ENGINE, "changeScrollView", "(Ljava/lang/Object;J)V", thiz, handle);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_changeSize(JNIEnv *env, jobject thiz, jlong handle, jint pageView, jint width, jint height, jint centerMargin, jint scrollMargin) {
    FORWARD_VOID(ENGINE, "changeSize", "(Ljava/lang/Object;JIIIII)V", thiz, handle, pageView, width, height, centerMargin, scrollMargin);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_setSelectionRect(JNIEnv *env, jobject thiz, jlong handle, jint left, jint top, jint width, jint height, jint color) {
    FORWARD_VOID(ENGINE, "setSelectionRect", "(Ljava/lang/Object;JIIIII)V", thiz, handle, left, top, width, height, color);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_setSelectionCursorRect(JNIEnv *env, jobject thiz, jlong handle, jint starOrEndFlag, jint left, jint top, jint width, jint height) {
    FORWARD_VOID(ENGINE, "setSelectionCursorRect", "(Ljava/lang/Object;JIIIII)V", thiz, handle, starOrEndFlag, left, top, width, height);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_setSelectionBarRect(JNIEnv *env, jobject thiz, jlong handle, jint starOrEndFlag, jint left, jint top, jint width, jint height, jint color) {
    FORWARD_VOID(ENGINE, "setSelectionBarRect", "(Ljava/lang/Object;JIIIIII)V", thiz, handle, starOrEndFlag, left, top, width, height, color);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_changeTextColor(JNIEnv *env, jobject thiz, jlong handle, jint color, jboolean use) {
    FORWARD_VOID(ENGINE, "changeTextColor", "(Ljava/lang/Object;JIZ)V", thiz, handle, color, use);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_changeTextAlign(JNIEnv *env, jobject thiz, jlong handle, jint align) {
    FORWARD_VOID(ENGINE, "changeTextAlign", "(Ljava/lang/Object;JI)V", thiz, handle, align);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_changeDensity(JNIEnv *env, jobject thiz, jlong handle, jint width, jint height, jfloat density) {
    FORWARD_VOID(ENGINE, "changeDensity", "(Ljava/lang/Object;JIIF)V", thiz, handle, width, height, density);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_epubreader_EpubDocument_touchDown(JNIEnv *env, jobject thiz, jlong handle, jobject point) {
    FORWARD(jboolean, Boolean, ENGINE, "touchDown", "(Ljava/lang/Object;JLandroid/graphics/Point;)Z", thiz, handle, point);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_touchCancelled(JNIEnv *env, jobject thiz, jlong handle, jobject point) {
    FORWARD_VOID(ENGINE, "touchCancelled", "(Ljava/lang/Object;JLandroid/graphics/Point;)V", thiz, handle, point);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_touchUp(JNIEnv *env, jobject thiz, jlong handle, jobject point) {
    FORWARD_VOID(ENGINE, "touchUp", "(Ljava/lang/Object;JLandroid/graphics/Point;)V", thiz, handle, point);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_touchMove(JNIEnv *env, jobject thiz, jlong handle, jobject point) {
    FORWARD_VOID(ENGINE, "touchMove", "(Ljava/lang/Object;JLandroid/graphics/Point;)V", thiz, handle, point);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_openFootnote(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD_VOID(ENGINE, "openFootnote", "(Ljava/lang/Object;J)V", thiz, handle);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_closeFootnote(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD_VOID(ENGINE, "closeFootnote", "(Ljava/lang/Object;J)V", thiz, handle);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_epubreader_EpubDocument_isOpendFootnote(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jboolean, Boolean, ENGINE, "isOpendFootnote", "(Ljava/lang/Object;J)Z", thiz, handle);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_setSurfaceResources(JNIEnv *env, jobject thiz, jlong handle, jobject startCurosr, jobject endCursor, jobject memoIcon) {
    FORWARD_VOID(ENGINE, "setSurfaceResources", "(Ljava/lang/Object;JLandroid/graphics/Bitmap;Landroid/graphics/Bitmap;Landroid/graphics/Bitmap;)V", thiz, handle, startCurosr, endCursor, memoIcon);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_setCalcData(JNIEnv *env, jobject thiz, jlong handle, jobjectArray listArray) {
    FORWARD_VOID(ENGINE, "setCalcData", "(Ljava/lang/Object;J[Lcom/melveto/epubreader/SpineItem;)V", thiz, handle, listArray);
}

JNIEXPORT jboolean JNICALL Java_com_melveto_epubreader_EpubDocument_isCalcAll(JNIEnv *env, jobject thiz, jlong handle) {
    FORWARD(jboolean, Boolean, ENGINE, "isCalcAll", "(Ljava/lang/Object;J)Z", thiz, handle);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_changedMediaVolume(JNIEnv *env, jobject thiz, jlong handle, jstring content, jstring src, jfloat volume) {
    FORWARD_VOID(ENGINE, "changedMediaVolume", "(Ljava/lang/Object;JLjava/lang/String;Ljava/lang/String;F)V", thiz, handle, content, src, volume);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_changedMediaProgress(JNIEnv *env, jobject thiz, jlong handle, jstring content, jstring src, jfloat progress) {
    FORWARD_VOID(ENGINE, "changedMediaProgress", "(Ljava/lang/Object;JLjava/lang/String;Ljava/lang/String;F)V", thiz, handle, content, src, progress);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_stoppedMedia(JNIEnv *env, jobject thiz, jlong handle, jstring content, jstring src) {
    FORWARD_VOID(ENGINE, "stoppedMedia", "(Ljava/lang/Object;JLjava/lang/String;Ljava/lang/String;)V", thiz, handle, content, src);
}

JNIEXPORT void JNICALL Java_com_melveto_epubreader_EpubDocument_loadFont(JNIEnv *env, jobject thiz, jlong handle, jstring key, jstring path) {
    FORWARD_VOID(ENGINE, "loadFont", "(Ljava/lang/Object;JLjava/lang/String;Ljava/lang/String;)V", thiz, handle, key, path);
}

