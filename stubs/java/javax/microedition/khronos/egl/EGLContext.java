// STAND-IN: EGL shim of the stand-in device (Robolectric has no GPU, EGL or GL thread); not part of the game.
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;
import javax.microedition.khronos.opengles.GL;

/**
 * EGL shim, no real EGL under Robolectric.
 * Replacement of android-all's javax.microedition.khronos.egl.EGLContext.
 *
 * Why: Robolectric never "acquires" javax.* classes, so this class is loaded by the JVM's app class loader
 * straight from the android-all jar on the test class path, uninstrumented; its static initializer does
 * new com.google.android.gles_jni.EGLImpl(), whose native _nativeClassInit() throws UnsatisfiedLinkError.
 * libGDX's AndroidGraphics calls EGLContext.getEGL() in its constructor (checkGL20) and in onSurfaceCreated.
 * target/test-classes comes first on Surefire's class path, so this copy wins.
 *
 * getEGL() returns an EGL10/EGL11 stand-in: eglChooseConfig reports one config (checkGL20 passes),
 * eglInitialize returns true, eglGetConfigAttrib returns false (defaults are logged), the rest null/0/false.
 */
public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(
            EGLContext.class.getClassLoader(), new Class<?>[] {EGL11.class}, (proxy, m, args) -> {
                switch (m.getName()) {
                    case "eglChooseConfig": {
                        int[] numConfig = (int[]) args[4];
                        // Real eglChooseConfig also fills the configs array with the matching
                        // EGLConfig objects; here only the count is set to one, and the array is
                        // left as it was passed.
                        if (numConfig != null && numConfig.length > 0) numConfig[0] = 1;
                        return true;
                    }
                    case "eglInitialize":
                    case "eglMakeCurrent":
                    case "eglSwapBuffers":
                    case "eglTerminate":
                    case "eglDestroyContext":
                    case "eglDestroySurface":
                        return true;
                    case "eglGetDisplay":
                        return new EGLDisplay() { };
                    case "eglGetError":
                        // Always EGL_SUCCESS, where real EGL reports the error of the last call.
                        return EGL10.EGL_SUCCESS;
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    case "toString":
                        return "StubEGL";
                    default: {
                        Class<?> t = m.getReturnType();
                        if (t == boolean.class) return false;
                        if (t == int.class) return 0;
                        return null; // EGL_NO_CONTEXT / EGL_NO_SURFACE are null in Android's EGL10
                    }
                }
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
