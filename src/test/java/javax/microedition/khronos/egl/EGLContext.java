/*
 * Host stand-in for the device's GPU: javax.microedition.khronos.egl.EGLContext of Android's
 * framework, as the start and the tests see it. Robolectric never loads javax.* classes into its
 * sandbox, so the framework's EGLContext comes from android-all on the plain class path, and its
 * static init makes com.google.android.gles_jni.EGLImpl, whose native library this host does not
 * have (UnsatisfiedLinkError). This class comes first on the test class path instead: this host
 * has no EGL, so getEGL() gives none, and a caller that asks for it (the image cropper's texture
 * size) fails with an Exception and takes its own fallback.
 */
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    public static EGL getEGL() {
        return null;
    }

    public abstract GL getGL();
}
