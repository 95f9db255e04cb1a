// STAND-IN: the stand-in device (a 720x1280 phone under Robolectric) that boots the launcher, runs frames and takes touches and keys; not part of the game.
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.veldenex.ludo.AndroidLauncher;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import server.PushServer;

import unnamed.GameContext;
import unnamed.Popup;

/**
 * The phone: the launcher started as Android starts it, the GL side driven by FakeGlThread at
 * 60 frames a second, touches and keys sent to the game's view as Android sends them. Positions are
 * game coordinates (720x1280, origin bottom-left). Call it from the test's (main) thread, which also
 * runs what the app posts to the UI thread.
 */
public final class Device implements AutoCloseable {
    public static final float FRAME = 1 / 60f;

    public final AndroidLauncher launcher;
    public final GameContext game;
    public final FakeGlThread gl;
    public final View view;
    public final ActivityController<AndroidLauncher> controller;
    private int toastsSeen;

    public Device() {
        // the push server is there
        PushServer.install();
        // the phone's media player plays what it is given (Robolectric's plays a source only with its media info);
        // a day long, so that no run reaches its end: a looping player that wraps posts its next event twice, doubling them each loop
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(86_400_000, 0));
        controller = Robolectric.buildActivity(AndroidLauncher.class).setup();
        launcher = controller.get();
        game = launcher.game;
        AndroidGraphics graphics = (AndroidGraphics) launcher.getGraphics();
        view = graphics.getView();
        gl = new FakeGlThread(graphics);
        gl.surfaceCreated(720, 1280);
        run(0.5f);
    }

    /** One frame, then what the app posted to the UI thread (the device's clock moving on by the frame) and the services it started. */
    public void frame() {
        gl.frame(FRAME);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        runStartedServices();
    }

    /** Frames for the given seconds, in about real time (network replies arrive in real time). */
    public void run(float seconds) {
        for (int i = 0; i < Math.round(seconds / FRAME); i++) {
            frame();
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Frames until the condition holds, for at most the given seconds; returns the condition. */
    public boolean runUntil(BooleanSupplier condition, float seconds) {
        for (int i = 0; i < Math.round(seconds / FRAME) && !condition.getAsBoolean(); i++) {
            run(FRAME);
        }
        return condition.getAsBoolean();
    }

    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        run(0.1f);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    public void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 10; i++) {
            run(FRAME);
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        run(FRAME);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    /** A drag held still at its end long enough before it lifts that a scroll pane does not fling. */
    public void slowDrag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 10; i++) {
            run(0.05f);
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        run(2.5f);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    public void back() {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The text as the soft keyboard sends it. */
    public void type(String text) {
        view.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), text, 0, 0));
    }

    private void touch(int action, float x, float y) {
        gl.touch(action, x * launcher.getGraphics().getWidth() / 720f, (1280 - y) * launcher.getGraphics().getHeight() / 1280f);
    }

    /** The popups on the stage, bottom to top. */
    public List<String> popups() {
        List<String> names = new ArrayList<>();
        for (Actor actor : game.stage.getActors()) {
            if (actor instanceof Popup) {
                names.add(name(actor.getClass()));
            }
        }
        return names;
    }

    /** One line: the current screen, the popups open, and the last toast shown since the previous line. */
    public String status() {
        String toast = "-";
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            toast = "\"" + ShadowToast.getTextOfLatestToast() + "\"";
        }
        String screen = game.getScreen() == null ? "-" : name(game.getScreen().getClass());
        return "screen=" + screen + " popups=" + popups() + " toast=" + toast;
    }

    private static String name(Class<?> type) {
        return type.getName().substring(type.getName().lastIndexOf('.') + 1);
    }

    @Override
    public void close() {
        gl.close();
    }

    /** Runs the services the app started, as Android does (an IntentService's work on its own thread). */
    @SuppressWarnings("unchecked")
    public void runStartedServices() {
        for (Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); intent != null;
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The app goes to the background (the home key); its GL thread pauses with it. */
    public void pause() {
        AtomicBoolean paused = new AtomicBoolean();
        Future<?> frames = gl.renderUntil(paused::get);
        controller.pause();
        paused.set(true);
        try {
            frames.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app comes back to the front. */
    public void resume() {
        controller.resume();
        run(0.2f);
    }

    /** The first actor under group, depth first, that matches. */
    public static Actor find(Group group, Predicate<Actor> match) {
        for (Actor actor : group.getChildren()) {
            Actor found = match.test(actor) ? actor : actor instanceof Group ? find((Group) actor, match) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
