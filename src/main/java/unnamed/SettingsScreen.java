/*
 * Settings popup built entirely in its constructor: a box centred at (360, 640) holding a title,
 * three on/off toggles for the sound, music and vibration settings of GameContext, and a rate
 * button above a row with share and, when logged in, log out. Every position hangs off the box's
 * top edge, so moving the box moves the whole layout. Each action button plays a click, closes the
 * popup, logs an event and then calls into the context. A click outside the box does the same as
 * the back key: it plays a click and closes. ToggleButton keeps its on and off images in one spot
 * and shows exactly one.
 */
package unnamed;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

public class SettingsScreen extends Popup {

    public SettingsScreen(final GameContext context) {
        final Image background = new Image(context.assets.getDrawable("4-player-box"));
        // The align argument 1 is libGDX's centre alignment, so this and the later positions place
        // actors by their centres.
        background.setPosition(360.0f, 640.0f, 1);
        addActor(background);
        Actor title = new Label("Setting", new Label.LabelStyle(context.settingsTitleFont, Color.valueOf("#ffffff")));
        // The title's centre is 50 plus half its height below the box top, so its top edge sits 50
        // units inside the box.
        title.setPosition(360.0f, (background.getTop() - 50.0f) - (title.getHeight() / 2.0f), 1);
        addActor(title);
        ToggleButton soundToggle = new ToggleButton(context.assets.getDrawable("sound"), context.assets.getDrawable("on"), context.assets.getDrawable("off"));
        soundToggle.setPosition(360.0f, background.getTop() - 220.0f, 1);
        // setOn only changes which image shows and never calls the listener, so syncing from the
        // context here writes nothing back.
        soundToggle.setOn(context.isSoundOn());
        soundToggle.setListener(new ToggleListener() {
            @Override
            public void onToggle(boolean on) {
                context.setSoundOn(on);
            }
        });
        addActor(soundToggle);
        ToggleButton musicToggle = new ToggleButton(context.assets.getDrawable("music"), context.assets.getDrawable("on"), context.assets.getDrawable("off"));
        musicToggle.setPosition(360.0f, soundToggle.getY() - 70.0f, 1);
        musicToggle.setOn(context.isMusicOn());
        musicToggle.setListener(new ToggleListener() {
            @Override
            public void onToggle(boolean on) {
                context.setMusicOn(on);
            }
        });
        addActor(musicToggle);
        ToggleButton vibToggle = new ToggleButton(context.assets.getDrawable("vibration"), context.assets.getDrawable("on"), context.assets.getDrawable("off"));
        vibToggle.setPosition(360.0f, musicToggle.getY() - 70.0f, 1);
        vibToggle.setOn(context.isVibrationOn());
        vibToggle.setListener(new ToggleListener() {
            @Override
            public void onToggle(boolean on) {
                context.setVibrationOn(on);
            }
        });
        addActor(vibToggle);
        // Vertical chain from the box top T: sound at T-220, music at T-290, vibration at T-360,
        // rate at T-470, and the share/log-out row at T-590.
        float y = vibToggle.getY() - 110.0f;
        final Actor rateUsButton = new Image(context.assets.getDrawable("rate-us"));
        rateUsButton.setPosition(360.0f, y, 1);
        rateUsButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                event.handle();
                Sounds.playClick();
                SettingsScreen.this.close();
                context.logEvent("RATE_CLICKED", true);
                context.openRating();
            }
        });
        addActor(rateUsButton);
        float y2 = y - 120.0f;
        Actor shareButton = new Image(context.assets.getDrawable("share"));
        shareButton.setPosition(230.0f, y2, 1);
        shareButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                event.handle();
                Sounds.playClick();
                SettingsScreen.this.close();
                context.logEvent("SHARE_CLICKED", true);
                context.shareGame(null, null);
            }
        });
        addActor(shareButton);
        if (context.isLoggedIn()) {
            Actor logOutButton = new Image(context.assets.getDrawable("log-out"));
            logOutButton.setPosition(480.0f, y2, 1);
            logOutButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    event.handle();
                    Sounds.playClick();
                    SettingsScreen.this.close();
                    context.logEvent("LOGOUT_CLICKED", true);
                    context.logOut();
                }
            });
            addActor(logOutButton);
        } else {
            // Without a log-out button, share moves from x 230 to the centre line at 360.
            shareButton.setPosition(360.0f, y2, 1);
        }
        // A click outside the background box closes the screen.
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                event.handle();
                Vector2 p = new Vector2();
                p.x = x;
                p.y = y;
                // The click is in the popup's local coordinates and the box is a direct child, so
                // both use the same space. Points exactly on an edge count as inside.
                if (p.x < background.getX() || p.x > background.getX() + background.getWidth() || p.y < background.getY() || p.y > background.getY() + background.getHeight()) {
                    SettingsScreen.this.onBackPressed();
                }
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        Sounds.playClick();
        close();
        return true;
    }

    public interface ToggleListener {
        /**
         * Receives the state after the click, true for on.
         */
        void onToggle(boolean z);
    }

    /**
     * Inner class, so it needs an enclosing SettingsScreen; the title image sets the group's size.
     */
    public class ToggleButton extends Group {
        public final Image offButton;
        public final Image onButton;
        public ToggleListener toggleListener;

        public ToggleButton(Drawable title, Drawable on, Drawable off) {
            Actor button = new Image(title);
            setSize(button.getWidth(), button.getHeight());
            addActor(button);
            this.onButton = new Image(on);
            this.offButton = new Image(off);
            // The on and off images share one centre at 85% of the width and half the height.
            // Visibility decides which of the two can be hit by a click.
            this.onButton.setPosition(getWidth() * 0.85f, getHeight() * 0.5f, 1);
            addActor(this.onButton);
            this.offButton.setPosition(getWidth() * 0.85f, getHeight() * 0.5f, 1);
            addActor(this.offButton);
            this.onButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    event.handle();
                    Sounds.playClick();
                    ToggleButton.this.onButton.setVisible(false);
                    ToggleButton.this.offButton.setVisible(true);
                    if (ToggleButton.this.toggleListener != null) {
                        // The value passed is onButton's new visibility, so clicking the on image
                        // reports false.
                        ToggleButton.this.toggleListener.onToggle(ToggleButton.this.onButton.isVisible());
                    }
                }
            });
            this.offButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    event.handle();
                    Sounds.playClick();
                    ToggleButton.this.onButton.setVisible(true);
                    ToggleButton.this.offButton.setVisible(false);
                    if (ToggleButton.this.toggleListener != null) {
                        ToggleButton.this.toggleListener.onToggle(ToggleButton.this.onButton.isVisible());
                    }
                }
            });
            // Starts on; callers set the real state afterwards.
            setOn(true);
        }

        public void setOn(boolean value) {
            if (value) {
                this.onButton.setVisible(true);
                this.offButton.setVisible(false);
                return;
            }
            this.onButton.setVisible(false);
            this.offButton.setVisible(true);
        }

        public void setListener(ToggleListener listener) {
            this.toggleListener = listener;
        }
    }

}
