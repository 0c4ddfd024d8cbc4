/*
 * Stand-in support for the native engines (libEpubDocument, libPdfReaderWrap, libAudPlayer): each JNI
 * function forwards its call to a static method of the Java stand-in engine in com.melveto.stub, with
 * the calling object first and the same arguments, and returns its result. FindClass inside the call
 * uses the class loader of the class that declared the native method, so the engine is the one of the
 * same (Robolectric sandbox) class loader. An exception thrown by the engine stays pending and reaches
 * the Kotlin caller when the native method returns.
 */
#ifndef STUB_JNI_H
#define STUB_JNI_H

#include <jni.h>

static jmethodID stub_method(JNIEnv *env, const char *engine, const char *name, const char *sig, jclass *cls) {
    *cls = (*env)->FindClass(env, engine);
    if (*cls == NULL) {
        return NULL;
    }
    return (*env)->GetStaticMethodID(env, *cls, name, sig);
}

#define FORWARD(RT, KIND, engine, name, sig, ...)                              \
    do {                                                                        \
        jclass cls_;                                                            \
        jmethodID m_ = stub_method(env, engine, name, sig, &cls_);              \
        if (m_ == NULL) {                                                       \
            return (RT)0;                                                       \
        }                                                                       \
        return (RT)(*env)->CallStatic##KIND##Method(env, cls_, m_, __VA_ARGS__); \
    } while (0)

#define FORWARD_VOID(engine, name, sig, ...)                                   \
    do {                                                                        \
        jclass cls_;                                                            \
        jmethodID m_ = stub_method(env, engine, name, sig, &cls_);              \
        if (m_ != NULL) {                                                       \
            (*env)->CallStaticVoidMethod(env, cls_, m_, __VA_ARGS__);     \
        }                                                                       \
    } while (0)

#endif
