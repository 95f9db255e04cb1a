// STAND-IN: EGL shim of the stand-in device (Robolectric has no GPU, EGL or GL thread); not part of the game.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * EGL shim, no real GL context under Robolectric.
 * Replacement of android-all's EGLContextImpl (loaded, like EGLContext, by the app class loader).
 * The interface javax.microedition.khronos.egl.EGL10 creates EGL_NO_CONTEXT = new EGLContextImpl(0) in its
 * static initializer, and the real constructor does new GLImpl(), whose native _nativeClassInit() throws
 * UnsatisfiedLinkError on the JVM. This copy skips the GLImpl.
 */
public class EGLContextImpl extends EGLContext {
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        // Null, where the platform class returns the GLImpl its constructor made.
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EGLContextImpl && ((EGLContextImpl) o).mEGLContext == mEGLContext;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mEGLContext);
    }
}
