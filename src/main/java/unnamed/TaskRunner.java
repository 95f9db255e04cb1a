/*
 * Single shared instance whose submit queues a Runnable for the libGDX render thread and returns
 * at once.
 */
package unnamed;

import com.badlogic.gdx.Gdx;

/**
 * Hands work from the Android dialogs to the libGDX application thread.
 */
public class TaskRunner {
    public static final TaskRunner INSTANCE = new TaskRunner();

    public void submit(Runnable runnable) {
        Gdx.app.postRunnable(runnable);
    }
}
