// STAND-IN: the stand-in device's GL (Robolectric has no GPU, EGL or GL thread); not part of the game.
package device;

import com.badlogic.gdx.graphics.GL20;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import javax.microedition.khronos.opengles.GL10;

/**
 * a GL20/GL10 that draws nothing (Robolectric has no GPU).
 *
 * Stand-in GL for Robolectric: every call is a no-op, except
 *  - glGen* / glCreate* return fresh non-zero ids,
 *  - glGetShaderiv / glGetProgramiv write GL_TRUE for COMPILE/LINK status (0 for anything else),
 *  - glGetIntegerv writes a plausible value (e.g. max texture size),
 *  - glGet*InfoLog returns "", glGetString returns an "OpenGL ES 2.0" version string,
 *  - glCheckFramebufferStatus returns GL_FRAMEBUFFER_COMPLETE.
 */
public final class StubGL {
    private StubGL() {}

    public static final AtomicInteger calls = new AtomicInteger();

    public static GL20 gl20() { return (GL20) make(GL20.class); }

    /** What GLSurfaceView hands to the Renderer callbacks (only glGetString/glViewport are used by AndroidGraphics). */
    public static GL10 gl10() { return (GL10) make(GL10.class); }

    private static Object make(Class<?> type) {
        AtomicInteger ids = new AtomicInteger(1);
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, args) -> {
            calls.incrementAndGet();
            String n = m.getName();
            if (m.getDeclaringClass() == Object.class) return objectMethod(proxy, m, args, type);
            if (n.startsWith("glGen") || n.startsWith("glCreate")) {
                if (m.getReturnType() == int.class) return ids.getAndIncrement();
                // void glGenTextures(int n, IntBuffer ids) / glGenBuffers(int, IntBuffer)
                for (Object a : args) if (a instanceof IntBuffer) fill((IntBuffer) a, ids);
                return null;
            }
            switch (n) {
                case "glGetShaderiv":
                case "glGetProgramiv": {
                    int pname = (Integer) args[1];
                    IntBuffer out = (IntBuffer) args[2];
                    boolean ok = pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS;
                    // Real GL reports the queried parameter's actual value, such as an info-log
                    // length; here only COMPILE_STATUS and LINK_STATUS are answered, always with
                    // GL_TRUE, and every other pname reads 0.
                    out.put(out.position(), ok ? GL20.GL_TRUE : 0);
                    return null;
                }
                case "glGetIntegerv": {
                    IntBuffer out = (IntBuffer) args[1];
                    // Real glGetIntegerv writes the value of the pname asked for, sometimes
                    // several ints; this one writes 4096 into a single slot, whatever pname is
                    // asked.
                    out.put(out.position(), 4096);
                    return null;
                }
                case "glGetString":
                    return ((Integer) args[0]) == GL20.GL_VERSION ? "OpenGL ES 2.0 stub" : "stub";
                case "glGetShaderInfoLog":
                case "glGetProgramInfoLog":
                    return "";
                case "glCheckFramebufferStatus":
                    // Real GL checks the framebuffer's attachments; here every framebuffer reads
                    // complete.
                    return GL20.GL_FRAMEBUFFER_COMPLETE;
                default:
                    return defaultValue(m.getReturnType());
            }
        });
    }

    private static void fill(IntBuffer buf, AtomicInteger ids) {
        for (int i = buf.position(); i < buf.limit(); i++) buf.put(i, ids.getAndIncrement());
    }

    private static Object objectMethod(Object proxy, Method m, Object[] args, Class<?> type) {
        switch (m.getName()) {
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == args[0];
            default: return "StubGL(" + type.getSimpleName() + ")";
        }
    }

    private static Object defaultValue(Class<?> t) {
        if (t == void.class || !t.isPrimitive()) return t == String.class ? "" : null;
        if (t == boolean.class) return false;
        if (t == float.class) return 0f;
        if (t == double.class) return 0d;
        if (t == long.class) return 0L;
        if (t == char.class) return (char) 0;
        if (t == byte.class) return (byte) 0;
        if (t == short.class) return (short) 0;
        return 0;
    }
}
