// STAND-IN: the stand-in device's GL thread (Robolectric has no GPU, EGL or GL thread); not part of the game.
package device;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.GL20;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * the GL thread of the stand-in device.
 *
 * Plays the part of GLSurfaceView's GL thread, which Robolectric cannot run against a real EGL:
 * calls the Renderer callbacks of libGDX's AndroidGraphics on one dedicated thread, one call at a time,
 * with a stand-in GL. The caller (the test = Robolectric's main thread) waits for each call.
 */
public final class FakeGlThread implements AutoCloseable {
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> new Thread(r, "FakeGLThread"));
    private final AndroidGraphics graphics;
    public final GL20 gl20 = StubGL.gl20();
    public final GL10 gl10 = StubGL.gl10();

    public FakeGlThread(AndroidGraphics graphics) {
        this.graphics = graphics;
        // Must happen BEFORE onSurfaceCreated: AndroidGraphics.setupGL() only creates its AndroidGL20
        // (and overwrites Gdx.gl / Gdx.gl20) while its gl20 field is null. setGL20 sets the field and Gdx.gl/gl20.
        graphics.setGL20(gl20);
    }

    /** onSurfaceCreated + onSurfaceChanged(width, height): the first onSurfaceChanged calls ApplicationListener.create(). */
    public void surfaceCreated(int width, int height) {
        call(() -> {
            // EGLConfig is null here, whereas GLSurfaceView's thread passes the config it chose.
            graphics.onSurfaceCreated(gl10, (EGLConfig) null);
            graphics.onSurfaceChanged(gl10, width, height);
            return null;
        });
    }

    /** One frame: runs posted Runnables, hands queued input to the InputProcessor, then render(). */
    public void frame() {
        // Frames come only when the test calls this. GLSurfaceView's thread draws on its own,
        // either continuously or after requestRender.
        call(() -> { graphics.onDrawFrame(gl10); return null; });
    }

    /**
     * One frame with a chosen Gdx.graphics.getDeltaTime(). AndroidGraphics measures it with System.nanoTime(),
     * which Robolectric does NOT fake for libGDX classes (only instrumented android.* code sees the fake clock),
     * so ShadowSystemClock.advanceBy() has no effect on it; we backdate its lastFrameTime field instead.
     */
    public void frame(float deltaSeconds) {
        call(() -> {
            LAST_FRAME_TIME.setLong(graphics, System.nanoTime() - (long) (deltaSeconds * 1e9));
            graphics.onDrawFrame(gl10);
            return null;
        });
    }

    private static final java.lang.reflect.Field LAST_FRAME_TIME;
    static {
        try {
            LAST_FRAME_TIME = AndroidGraphics.class.getDeclaredField("lastFrameTime");
            LAST_FRAME_TIME.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** A touch on the game's view, in screen pixels (origin top-left); the next frame delivers it. */
    public void touch(int action, float x, float y) {
        // downTime and eventTime are 0 here, whereas a real touch carries the times at which it
        // happened.
        android.view.MotionEvent event = android.view.MotionEvent.obtain(0, 0, action, x, y, 0);
        graphics.getView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** Keeps drawing frames (like continuous rendering) until stop is set; needed while the main thread blocks in
     *  AndroidGraphics.destroy(), which waits - without timeout - for the GL thread to run one more frame. */
    public Future<?> renderUntil(java.util.function.BooleanSupplier stop) {
        return thread.submit(() -> {
            // This stops after 20 s even if stop never becomes true, whereas GLSurfaceView's
            // thread keeps drawing until the view is paused or detached.
            long end = System.nanoTime() + 20_000_000_000L;
            while (!stop.getAsBoolean() && System.nanoTime() < end) {
                graphics.onDrawFrame(gl10);
                try { Thread.sleep(5); } catch (InterruptedException e) { return; }
            }
        });
    }

    private <T> T call(Callable<T> c) {
        try {
            return thread.submit(c).get(30, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new RuntimeException(cause);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        thread.shutdownNow();
    }
}
