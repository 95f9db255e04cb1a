/*
 * Builds modal dialogs from optional parts and drives a rating prompt on top of them.
 * DialogBuilder collects a background, title, subtitle, star row and up to three buttons, and
 * build() lays them into an anonymous PromptDialog centred in the 720x1280 popup area.
 * RatingDialogBuilder adds the rating flow: showIfDue asks a PromptTracker, whose counters live in
 * libGDX Preferences, whether to call showRating, which builds the dialog and then attaches the
 * button listeners. A low rating chains into showFeedbackForm, a second dialog from a fresh
 * DialogBuilder whose Yes reaches the FeedbackListener.
 */
package unnamed;

import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.graphics.Pixmap.Blending;
import com.badlogic.gdx.graphics.Pixmap.Format;
import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.graphics.Texture.TextureFilter;

import java.util.concurrent.TimeUnit;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * Popup subclass whose instances come from DialogBuilder.build(); the two builders below hold all
 * configuration.
 */
public class PromptDialog extends Popup {

    /**
     * Callbacks that receive the rating flow's results. Without a listener set, both a good rating
     * and an email request are silently dropped.
     */
    public interface FeedbackListener {
        /**
         * Receives the builder's appKey when the rating reaches minRating or when the star row is
         * not a RatingStars.
         */
        void onFeedback(String appKey);

        /**
         * Receives feedbackEmail, a subject built from appName and an empty body when the feedback
         * form's positive button is pressed.
         */
        void sendEmail(String feedbackEmail, String subject, String message);
    }

    /**
     * Runs Popup's no-argument constructor, so every dialog gets the 720x1280 size and a 60% black
     * backdrop before the builder adds its parts.
     */
    public PromptDialog() {
    }

    /**
     * Builds the rating prompt and decides whether it is due, using counters kept in Preferences
     * under appKey. Defaults: at least 3 days after the first launch, then from the 5th counted
     * launch on, every 2nd one.
     */
    public static class RatingDialogBuilder extends DialogBuilder {
        /**
         * Used only in the email subject.
         */
        public String appName;
        /**
         * Prefixes the preference file name and every key, so builders sharing an appKey share the
         * launch count, the first-launch stamp and the disabled flag.
         */
        public String appKey;
        /**
         * minDays is only used when delayUnit is null. With a unit set, delayAmount of delayUnit
         * replaces it.
         */
        public int minDays = 3;
        public TimeUnit delayUnit = TimeUnit.DAYS;
        public long delayAmount = 3;
        /**
         * Smallest stored launch count at which the prompt can be due.
         */
        public int minLaunches = 5;
        /**
         * Spacing between due counts; zero makes the non-debug check in showIfDue throw once the
         * count reaches minLaunches, because every check in shouldShow runs.
         */
        public int launchInterval = 2;
        /**
         * Labels may be a String, Drawable or Sprite. showFeedbackForm builds a text or image
         * button from them and ignores any other type.
         */
        public Object positiveLabel = "Yes";
        public Object negativeLabel = "No";
        /**
         * Fonts used only by the feedback form; showRating substitutes a new default BitmapFont
         * for either one left null.
         */
        public BitmapFont titleStyle;
        public BitmapFont messageStyle;
        /**
         * Background for the feedback form only; the rating dialog's own background comes from
         * withBackground or the default fill.
         */
        public Image dialogBackground;
        public FeedbackListener listener;

        public RatingDialogBuilder(String appName, String appKey) {
            // Both fonts are null, so the feedback form falls back to default BitmapFonts.
            this(appName, appKey, null, null);
        }

        public RatingDialogBuilder(String appName, String appKey, BitmapFont titleStyle, BitmapFont messageStyle) {
            // The base constructor creates the default background texture, so a builder must be
            // made where the GL context is current.
            super();
            this.appName = appName;
            this.appKey = appKey;
            this.titleStyle = titleStyle;
            this.messageStyle = messageStyle;
        }

        /**
         * Ratings at or above this go to onFeedback; lower ones open the email form.
         */
        public RatingDialogBuilder setMinRating(int minRating) {
            // Defaults to 3 from DialogBuilder; with that value a rating of 1 or 2 opens the email
            // form.
            this.minRating = minRating;
            return this;
        }

        public RatingDialogBuilder setFeedbackMessage(String feedbackMessage2) {
            // Replaces the feedback form's subtitle text; null leaves the form without a subtitle.
            feedbackMessage = feedbackMessage2;
            return this;
        }

        /**
         * Same effect as the base setter, so a chain typed as DialogBuilder still creates an Image
         * and counts it.
         */
        @Override
        public DialogBuilder setNegativeImage(Drawable sprite) {
            withNegativeImage(sprite);
            return this;
        }

        @Override
        public DialogBuilder setPositiveImage(Drawable sprite) {
            withPositiveImage(sprite);
            return this;
        }

        public RatingDialogBuilder withBackground(Drawable sprite) {
            // Sets the rating dialog's background, which also sizes its content table and button
            // row; the feedback form uses withDialogBackground instead.
            super.setBackground(sprite);
            return this;
        }

        public RatingDialogBuilder setPositiveLabel(Object positiveLabel) {
            // Only the feedback form reads this; the rating dialog's buttons come from
            // withPositiveImage and the other image setters.
            this.positiveLabel = positiveLabel;
            return this;
        }

        public RatingDialogBuilder setFeedbackTitle(String feedbackTitle) {
            // Feedback form title; null leaves the form untitled.
            this.feedbackTitle = feedbackTitle;
            return this;
        }

        public RatingDialogBuilder setNegativeLabel(Object negativeLabel) {
            this.negativeLabel = negativeLabel;
            return this;
        }

        /**
         * Shows the rating dialog now, without checking whether it is due. Positive with a nonzero
         * rating and negative both switch the prompt off for good. Neutral only closes it, so it
         * can return on a later due launch.
         */
        public final void showRating(final Stage stage) {
            // Used only to show the message asking for a star.
            final GameContext game = (GameContext) Gdx.app.getApplicationListener();
            // Stars are installed before build() so the table gets a star row; the positive
            // handler reads them back.
            setRatingStars(new RatingStars());
            // The returned dialog already holds the button actors, so listeners added below reach
            // the same actors that are on screen.
            final PromptDialog dialog = super.build();
            // Each button gets a listener only if its setter was called; with no buttons at all,
            // the user can close the dialog only by back or, when enabled, by an outside touch.
            if (positiveButton != null) {
                positiveButton.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, final float x, final float y) {
                        // Stops the click so the dialog-wide outside-touch listener does not also
                        // handle it.
                        event.stop();

                        // The rating is read when the button is pressed, not when the dialog is
                        // built, so the value used is the one currently picked.
                        if (ratingStars != null && ratingStars instanceof RatingStars) {
                            RatingStars ratingBar = (RatingStars) ratingStars;
                            // Zero means no star was picked. The dialog stays open and the prompt
                            // stays enabled.
                            if (ratingBar.getRating() == 0) {
                                game.showMessage("Please rate to confirm.");
                                return;
                            }
                            // With minRating 3, a rating of 3 or more notifies the listener, while
                            // 1 or 2 opens the email form; with a null address a low rating only
                            // disables the prompt and closes.
                            if (ratingBar.getRating() >= minRating) {
                                notifyFeedback(getAppKey(RatingDialogBuilder.this));
                            } else if (feedbackEmail != null) {
                                // The form takes its stage from this dialog, which is still shown
                                // at this point. Null styles fall back to a default BitmapFont.
                                showFeedbackForm(getTitleStyle(RatingDialogBuilder.this) == null ? new BitmapFont()
                                        : getTitleStyle(RatingDialogBuilder.this),
                                        getMessageStyle(RatingDialogBuilder.this) == null ? new BitmapFont()
                                                : getMessageStyle(RatingDialogBuilder.this),
                                        dialog.getStage());
                            }
                        } else {
                            // Without a RatingStars, any press counts as a good rating.
                            notifyFeedback(getAppKey(RatingDialogBuilder.this));
                        }

                        // Runs for every path past the zero check, so showIfDue never shows the
                        // prompt again.
                        new PromptTracker().disablePrompt();

                        // The form was added to the stage after this dialog, so it stays on top
                        // while this one fades out beneath it.
                        dialog.close();
                    }
                });
            }

            if (neutralButton != null) {
                neutralButton.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, final float x, final float y) {
                        event.stop();
                        // Closing without disablePrompt keeps the prompt eligible for later
                        // launches.
                        dialog.close();
                    }
                });
            }

            if (negativeButton != null) {
                negativeButton.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, final float x, final float y) {
                        event.stop();
                        // Declining disables the prompt for good, the same as rating.
                        new PromptTracker().disablePrompt();
                        dialog.close();
                    }
                });
            }

            // Fades the dialog in above the stage's current actors.
            dialog.show(stage);
        }

        /**
         * Static accessors through which the listener classes read the builder's fields.
         */
        public static BitmapFont getTitleStyle(RatingDialogBuilder ratingDialogBuilder) {
            return ratingDialogBuilder.titleStyle;
        }

        public static BitmapFont getMessageStyle(RatingDialogBuilder ratingDialogBuilder) {
            return ratingDialogBuilder.messageStyle;
        }

        public static String getAppKey(RatingDialogBuilder ratingDialogBuilder) {
            return ratingDialogBuilder.appKey;
        }

        /**
         * Sets the rating dialog's positive button; it must be called before showRating, which
         * reads the slot when it builds.
         */
        public RatingDialogBuilder withPositiveImage(Drawable positiveSprite) {
            positiveButton = new Image(positiveSprite);
            elementCount++;
            return this;
        }

        /**
         * Second dialog asking whether to email feedback. Yes hands off to emailFeedback; No only
         * closes. Neither touches the prompt state.
         */
        public void showFeedbackForm(final BitmapFont titleStyle, final BitmapFont messageStyle, final Stage stage2) {
            // A fresh builder brings its own default background texture, closeOnBack on and
            // outside touch off, independent of this builder's settings.
            final DialogBuilder builder = new DialogBuilder();
            // Replaced only when withDialogBackground was called; otherwise the builder's default
            // fill stays.
            if (dialogBackground != null) {
                // The same Image actor is handed over on every call, so showing the form again
                // moves it into the new popup, since scene2d takes an actor out of its old parent
                // when it is added elsewhere.
                builder.background = dialogBackground;
            }
            if (feedbackTitle != null) {
                // Title and message come from this builder, not from the fresh builder's own
                // defaults.
                builder.setTitle(feedbackTitle, titleStyle);
            }
            if (feedbackMessage != null) {
                builder.setSubtitle(feedbackMessage, messageStyle);
            }
            // Null or an unrecognised label type leaves that button unset.
            if (positiveLabel != null && positiveLabel instanceof String)
                builder.setPositiveButton((String) positiveLabel, messageStyle, null);
            else if (positiveLabel != null && positiveLabel instanceof Drawable)
                builder.setPositiveImage((Drawable) positiveLabel);
            else if (positiveLabel != null && positiveLabel instanceof Sprite)
                builder.setPositiveImage((Sprite) positiveLabel);

            // A String label becomes a TextButton with no drawables, so only its text in
            // messageStyle is visible; the positive label above is handled the same way.
            if (negativeLabel != null && negativeLabel instanceof String)
                builder.setNegativeButton((String) negativeLabel, messageStyle, null);
            else if (negativeLabel != null && negativeLabel instanceof Drawable)
                builder.setNegativeImage((Drawable) negativeLabel);
            else if (negativeLabel != null && negativeLabel instanceof Sprite)
                builder.setNegativeImage((Sprite) negativeLabel);

            // Built before any listener is attached; show puts it on top of the still-visible
            // rating dialog.
            final PromptDialog popup = builder.build();
            popup.show(stage2);

            // Listeners are attached after build; these are the same actors placed in the popup,
            // so the late attachment still takes effect.
            if (builder.positiveButton != null) builder.positiveButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    event.stop();
                    // emailFeedback does nothing without a listener, but the form still closes.
                    emailFeedback();
                    popup.close();
                }
            });
            if (builder.negativeButton != null) builder.negativeButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    event.stop();
                    popup.close();
                }
            });

        }

        /**
         * Subject is "Feedback " plus appName, e.g. appName "Dice" gives "Feedback Dice". The body
         * is left empty.
         */
        public void emailFeedback() {
            if (listener != null) {
                listener.sendEmail(feedbackEmail, "Feedback " + appName, "");
            }

        }

        /**
         * The only setter for the neutral slot; DialogBuilder has none, so only rating dialogs can
         * get a middle button.
         */
        public RatingDialogBuilder withNeutralImage(Drawable sprite) {
            neutralButton = new Image(sprite);
            elementCount++;
            return this;
        }

        public RatingDialogBuilder withNegativeImage(Drawable sprite) {
            negativeButton = new Image(sprite);
            elementCount++;
            return this;
        }

        public RatingDialogBuilder withDialogBackground(Drawable sprite) {
            // Wraps the drawable in a new Image on each call; only showFeedbackForm reads it.
            dialogBackground = new Image(sprite);
            return this;
        }

        /**
         * Counts this launch and shows the dialog if it is due. The check runs before
         * recordLaunch, so it only sees earlier launches. With the defaults, the prompt first
         * appears on the 6th call (stored count 5), then on the 8th and 10th, provided 3 days have
         * passed and nothing has disabled it.
         */
        public boolean showIfDue(final Stage stage, boolean debug) {
            // appKey names the preference file and keys, so a blank or whitespace-only key shows
            // and counts nothing.
            if (appKey == null || appKey.length() == 0 || appKey.trim().length() == 0) {
                // Returning here writes nothing, not even the first-launch stamp.
                return false;
            }

            // Other platforms return before the launch is counted.
            if (Gdx.app.getType() != ApplicationType.Android && Gdx.app.getType() != ApplicationType.Desktop)
                return false;

            // Constructing the tracker stamps the first-launch time if none is stored yet.
            final PromptTracker prompt = new PromptTracker();
            // Prints the debug flag to standard output on every call.
            System.out.println("debug : " + debug);
            // Debug uses no day wait and an interval of 1, so it shows on every call until the
            // prompt is disabled.
            if (debug && prompt.shouldShow(0, null, 0, 0, 1)) {
                showRating(stage);
                // showRating does not read the launch count, so recording after it changes nothing
                // for this call.
                prompt.recordLaunch();
                return true;
            } else if (prompt.shouldShow(minDays, delayUnit, delayAmount, minLaunches, launchInterval)) {
                // Also reached when debug is on but the debug check failed, which happens only
                // once the prompt is disabled, and then this check fails too.
                showRating(stage);
                prompt.recordLaunch();
                return true;
            }
            // Every path past the appKey and platform checks records exactly one launch.
            prompt.recordLaunch();
            return false;
        }

        /**
         * Same as showRating, so the due check is bypassed.
         */
        public void showDialog(Stage stage) {
            showRating(stage);
        }

        public void notifyFeedback(String appKey2) {
            if (listener != null) {
                listener.onFeedback(appKey2);
            }
        }

        public RatingDialogBuilder setListener(FeedbackListener listener2) {
            this.listener = listener2;
            return this;
        }

        /**
         * Each instance reads and writes Preferences directly, so separate instances share state
         * through the "<appKey>_dialog.prefs" file.
         */
        public class PromptTracker {

            public PromptTracker() {
                // in order for the days tracking to work, we have to record the first launch of the
                // app.
                // So on init, check if it is the first launch, set it if so.
                initFirstLaunch();
            }

            /**
             * Three checks must all pass: enough time since the first launch, a due launch count,
             * and not disabled. A non-null unit selects time of unit; a null unit falls back to
             * minDays.
             */
            public boolean shouldShow(int minDays, TimeUnit unit, long time, int minLaunches, int launchFrequency) {
                // All three checks run on every call with no short-circuit, so isLaunchDue is
                // evaluated, and may throw, even after the time check has failed.
                boolean shouldShow = true;
                if (unit != null) {
                    if (!hasElapsedTime(unit, time))
                        shouldShow = false;
                    if (!isLaunchDue(minLaunches, launchFrequency))
                        shouldShow = false;
                    if (!isShowEnabled())
                        shouldShow = false;
                } else {
                    if (!hasElapsedDays(minDays))
                        shouldShow = false;
                    if (!isLaunchDue(minLaunches, launchFrequency))
                        shouldShow = false;
                    if (!isShowEnabled())
                        shouldShow = false;

                }
                return shouldShow;
            }

            /**
             * Adds one to the stored launch count and flushes immediately.
             */
            public void recordLaunch() {
                // Reads the count with a default of 0 and writes it back plus one, e.g. a stored 4
                // becomes 5; the file name and key must match those isLaunchDue reads.
                Preferences preferences = Gdx.app
                        .getPreferences(getAppKey(RatingDialogBuilder.this) + "_dialog.prefs");
                long currentNum = preferences.getLong(getAppKey(RatingDialogBuilder.this) + "_dialog.launches", 0);
                Preferences prefs = Gdx.app
                        .getPreferences(getAppKey(RatingDialogBuilder.this) + "_dialog.prefs");
                prefs.putLong(getAppKey(RatingDialogBuilder.this) + "_dialog.launches", currentNum + 1);
                prefs.flush();
            }

            /**
             * -1 marks the stamp as absent, so only the very first call writes it and later calls
             * leave it alone.
             */
            public final void initFirstLaunch() {
                Preferences preferences = Gdx.app
                        .getPreferences(getAppKey(RatingDialogBuilder.this) + "_dialog.prefs");
                // The _dialog.days key holds a millisecond timestamp from
                // System.currentTimeMillis.
                long currentTime = preferences.getLong(getAppKey(RatingDialogBuilder.this) + "_dialog.days", -1);
                if (currentTime == -1) {
                    preferences.putLong(getAppKey(RatingDialogBuilder.this) + "_dialog.days", System.currentTimeMillis());
                    preferences.flush();
                }
            }

            /**
             * Stays true until disablePrompt writes false.
             */
            public final boolean isShowEnabled() {
                Preferences preferences = Gdx.app
                        .getPreferences(getAppKey(RatingDialogBuilder.this) + "_dialog.prefs");
                return preferences.getBoolean(getAppKey(RatingDialogBuilder.this) + "_dialog.show", true);
            }

            /**
             * Still used by shouldShow whenever the unit is null, which is how the debug path in
             * showIfDue checks time.
             */
            @Deprecated
            public final boolean hasElapsedDays(int days) {
                Preferences preferences = Gdx.app
                        .getPreferences(getAppKey(RatingDialogBuilder.this) + "_dialog.prefs");
                long currentTime = preferences.getLong(getAppKey(RatingDialogBuilder.this) + "_dialog.days", -1);
                if (currentTime != -1) {
                    // Cast to long before multiplying: 25 days is 2,160,000,000 ms, beyond the int
                    // range. 3 days gives 259,200,000 ms.
                    long goalMillis = (long) days * 24 * 60 * 60 * 1000;
                    // With 0 days the goal is 0 ms, so any stored stamp passes at once.
                    return System.currentTimeMillis() >= currentTime + goalMillis;
                } else {
                    // With no first-launch stamp, the time check fails.
                    return false;
                }
            }

            public final boolean hasElapsedTime(TimeUnit timeUnit, long time) {
                Preferences preferences = Gdx.app
                        .getPreferences(getAppKey(RatingDialogBuilder.this) + "_dialog.prefs");
                // Reads the same first-launch stamp as hasElapsedDays.
                long currentTime = preferences.getLong(getAppKey(RatingDialogBuilder.this) + "_dialog.days", -1);
                if (currentTime != -1) {
                    // E.g. 3 DAYS converts to 259,200,000 ms.
                    long goalMillis = TimeUnit.MILLISECONDS.convert(time, timeUnit);
                    // A negative time puts the goal before the stamp, so the check passes as soon
                    // as a stamp exists.
                    return System.currentTimeMillis() >= currentTime + goalMillis;
                } else {
                    return false;
                }
            }

            /**
             * Due once the count reaches minLaunches, then on every launches-th count after it.
             * With 5 and 2, counts 5, 7 and 9 pass while 6 and 8 do not. launches must be
             * positive, because 0 makes the modulo throw ArithmeticException.
             */
            public final boolean isLaunchDue(int minLaunches, int launches) {
                Preferences preferences = Gdx.app
                        .getPreferences(getAppKey(RatingDialogBuilder.this) + "_dialog.prefs");
                // A fresh file has no count and reads as 0, which is below the default minLaunches
                // of 5.
                long currentNum = preferences.getLong(getAppKey(RatingDialogBuilder.this) + "_dialog.launches", 0);
                boolean shouldShow = false;
                if (currentNum >= minLaunches) {
                    // Subtracting minLaunches first aligns the cycle to it: with 5 and 3, counts
                    // 5, 8 and 11 pass.
                    if (((currentNum - minLaunches) % launches) == 0) {
                        shouldShow = true;
                    }
                }
                return shouldShow;
            }

            /**
             * Permanent for this appKey; nothing here sets it back to true.
             */
            public void disablePrompt() {
                Preferences prefs = Gdx.app
                        .getPreferences(getAppKey(RatingDialogBuilder.this) + "_dialog.prefs");
                // Stored in the same file as the counters, so clearing that file both re-enables
                // the prompt and restarts the counting.
                prefs.putBoolean(getAppKey(RatingDialogBuilder.this) + "_dialog.show", false);
                prefs.flush();
            }

        }

    }

    /**
     * Collects an optional title, subtitle, stars and up to three buttons. build() lays out only
     * the parts that were set.
     */
    public static class DialogBuilder {
        /**
         * Drawn under all other parts; its size also sets the widths of the content table and the
         * button row in build().
         */
        public Image background;
        public Actor titleLabel;
        public Actor subtitleLabel;
        /**
         * Actors rather than buttons: text setters store a TextButton, image setters an Image, and
         * build() treats both alike.
         */
        public Actor positiveButton;
        public Actor neutralButton;
        public Actor negativeButton;
        /**
         * Any actor can serve as the star row; only RatingDialogBuilder reads a rating from it.
         */
        public Actor ratingStars;
        /**
         * Read only by RatingDialogBuilder's positive handler.
         */
        public int minRating = 3;

        /**
         * Null switches off the email form for low ratings.
         */
        public String feedbackEmail = "feedback@mail.example";

        /**
         * Shown by the feedback form; setting either this or the message to null drops that label
         * from the form.
         */
        public String feedbackTitle = "Any Suggestions?";
        public String feedbackMessage = "We want to improve the App with your help. Do you want to send an email with your suggestions?";

        public DialogBuilder() {
            // The default background is a 600x450 solid fill. build() sizes the content table from
            // whatever background ends up set.
            Pixmap pixmap = new Pixmap(600, 450, Format.RGB565);

            Color bgColor = Color.valueOf("#107896");
            // RGB565 stores no alpha, so the resulting background is fully opaque.
            pixmap.setBlending(Blending.SourceOver);
            pixmap.setColor(bgColor);
            pixmap.fill();

            // Making a Texture needs the GL context, so a builder must be created on the rendering
            // thread.
            Texture texture = new Texture(pixmap);
            // Only the texture is kept, so the pixmap is released right after it is made.
            pixmap.dispose();
            texture.setFilter(TextureFilter.Linear, TextureFilter.Linear);

            background = new Image(texture);
        }

        /**
         * Read by the built dialog at the moment back is pressed, so changing it after build()
         * still takes effect.
         */
        public boolean closeOnBack = true;
        /**
         * Also read live, by the built dialog's click listener.
         */
        public boolean closeOnOutsideTouch = false;
        /**
         * Every button setter increments this, including repeat calls on the same slot.
         */
        public int elementCount = 0;

        public DialogBuilder setSubtitle(String message2, BitmapFont font) {
            // Defaults the text colour to white.
            setSubtitle(message2, font, Color.valueOf("#ffffff"));
            return this;
        }

        public DialogBuilder setTitle(String title2, BitmapFont font) {
            setTitle(title2, font, Color.valueOf("#ffffff"));
            return this;
        }

        public DialogBuilder setPositiveImage(Drawable positiveSprite) {
            positiveButton = new Image(positiveSprite);
            elementCount++;
            return this;

        }

        public DialogBuilder setSubtitle(String message2, BitmapFont font, Color color) {
            // Wrapping needs a width, which build() supplies through the content table's cell
            // width.
            subtitleLabel = new Label(message2, new LabelStyle(font, color));
            ((Label) subtitleLabel).setWrap(true);
            return this;
        }

        public DialogBuilder setTitle(String title2, BitmapFont font, Color color) {
            // Unlike the subtitle, the title is left unwrapped and stays on one line.
            titleLabel = new Label(title2, new LabelStyle(font, color));
            return this;
        }

        public DialogBuilder setPositiveButton(final String message2, final BitmapFont font, ClickListener clickListener) {
            // Null drawables give a text-only button in the given font.
            setPositiveButton(message2, font, Color.valueOf("#ffffff"), null, null, null, clickListener);
            return this;
        }

        public DialogBuilder setNegativeImage(Sprite positiveSprite) {
            negativeButton = new Image(positiveSprite);
            elementCount++;
            return this;
        }

        public DialogBuilder setPositiveButton(String message2, BitmapFont font, Color color, Drawable up, Drawable down,
                                               Drawable checked, ClickListener clickListener) {
            // A new style is made per call, so buttons never share one.
            TextButton.TextButtonStyle style = new TextButton.TextButtonStyle(up, down, checked, font);
            style.fontColor = color;
            setPositiveButton(message2, style, clickListener);
            return this;
        }

        public DialogBuilder setRatingStars(Actor actor) {
            ratingStars = actor;
            return this;
        }

        public DialogBuilder setNegativeButton(final String message2, final BitmapFont font, ClickListener clickListener) {
            setNegativeButton(message2, font, Color.valueOf("#ffffff"), null, null, null, clickListener);
            return this;
        }

        public DialogBuilder setPositiveButton(String message2, TextButton.TextButtonStyle style,
                                               ClickListener clickListener) {
            // The caller's listener is attached now, before any listener added after build().
            positiveButton = new TextButton(message2, style);
            elementCount++;
            if (clickListener != null) {
                positiveButton.addListener(clickListener);
            }
            return this;
        }

        public DialogBuilder setNegativeButton(final String message2, final BitmapFont font, Color color, Drawable up,
                                               Drawable down, Drawable checked, ClickListener clickListener) {
            TextButton.TextButtonStyle style = new TextButton.TextButtonStyle(up, down, checked, font);
            style.fontColor = color;
            setNegativeButton(message2, style, clickListener);
            return this;
        }

        public DialogBuilder setPositiveImage(Sprite positiveSprite) {
            positiveButton = new Image(positiveSprite);
            elementCount++;
            return this;

        }

        public DialogBuilder setNegativeButton(String message2, TextButton.TextButtonStyle style,
                                               ClickListener clickListener) {
            negativeButton = new TextButton(message2, style);
            elementCount++;
            if (clickListener != null) {
                negativeButton.addListener(clickListener);
            }
            return this;
        }

        public DialogBuilder setNegativeImage(Drawable sprite) {
            negativeButton = new Image(sprite);
            elementCount++;
            return this;
        }

        public DialogBuilder setBackground(Drawable sprite) {
            // Replaces the current Image; the earlier one is simply dropped from the builder.
            background = new Image(sprite);
            return this;
        }

        /**
         * Order matters: the background is added before the button row and table, so it draws
         * beneath them.
         */
        public PromptDialog build() {

            // Anonymous subclass so onBackPressed can read this builder's closeOnBack; the onEnter
            // and onShow overrides only delegate.
            final PromptDialog dialog = new PromptDialog() {

                {
                    GameContext game = (GameContext) Gdx.app.getApplicationListener();
                }

                @Override
                public Popup onEnter(Stage stage, Action transition) {
                    super.onEnter(stage, transition);
                    return this;
                }

                @Override
                public void onShow(Action transition) {
                    super.onShow(transition);
                }

                @Override
                public boolean onBackPressed() {
                    // Back closes the dialog only while closeOnBack is true; otherwise it is
                    // ignored.
                    if (closeOnBack) {
                        close();
                    }
                    // Back is always consumed, even when the dialog stays open.
                    return true;
                }

            };
            // Without a background the table keeps a zero size, so the title and subtitle cells
            // get zero width.
            final Table table = new Table();
            if (background != null) {
                // The table takes 95% of the background, e.g. 570 x 427.5 for the default 600x450.
                table.setSize(background.getWidth() * 0.95f, background.getHeight() * 0.95f);
            }

            if (background != null) {
                // Align 1 centres the background on the popup's middle, the point 360,640.
                background.setPosition(dialog.getWidth() / 2, dialog.getHeight() / 2, 1);
                dialog.addActor(background);
            }
            // Outside-touch closing is off by default. When on, only touches beyond the
            // background's bounds close the dialog.
            dialog.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, final float x, final float y) {
                    // Every click that reaches the dialog is stopped here, whether or not it
                    // closes it.
                    event.stop();
                    if (closeOnOutsideTouch) {
                        // x and y arrive in the dialog's coordinates, the same space the
                        // background was positioned in, so the bounds test needs no conversion.
                        if (background != null && (x < background.getX() || x > background.getRight()
                                || y < background.getY() || y > background.getTop())) {
                            dialog.close();
                        }
                    }
                }
            });

            if (titleLabel != null) {
                Cell cell = table.add(titleLabel);
                // Matching the table's width gives the title 95% of the background's width.
                cell.width(table.getWidth());
                cell.center();
                cell.row();

            }
            if (subtitleLabel != null) {
                Cell cell = table.add(subtitleLabel);
                // The subtitle wraps at this width.
                cell.width(table.getWidth());
                cell.center();
                // The 10-unit gap is added only when a title sits above.
                cell.padTop(titleLabel != null ? 10 : 0);
                cell.row();
            }

            if (ratingStars != null) {
                Cell cell = table.add(ratingStars);
                // Align 1 centres the star row.
                cell.align(1);
                cell.row();
            }

            // Fallback for the row's vertical position, replaced by the height of the last button
            // added.
            float height = 70;
            if (positiveButton != null || negativeButton != null || neutralButton != null) {
                Table buttons = new Table();
                // Align 1 centres the buttons inside the row.
                buttons.align(1);
                // Uses background unguarded, so a background must be set whenever any button is.
                buttons.setWidth(background.getWidth() * 0.95f);

                float btnHolderWidth = buttons.getWidth();
                // Left-to-right order is negative, neutral, positive, so the positive button's
                // height decides the row position when it is set.
                if (negativeButton != null) {

                    Cell cell = buttons.add(negativeButton);
                    cell.height(negativeButton.getHeight());
                    // expand lets each cell take a share of the row's spare width, spreading two
                    // or three buttons apart.
                    cell.expand();
                    // Leaves 5 units under each button inside the row.
                    cell.padBottom(5);
                    height = negativeButton.getHeight();
                }
                if (neutralButton != null) {

                    Cell cell = buttons.add(neutralButton);
                    cell.height(neutralButton.getHeight());
                    cell.expand();
                    cell.padBottom(5);
                    height = neutralButton.getHeight();
                }
                if (positiveButton != null) {

                    Cell cell = buttons.add(positiveButton);
                    cell.height(positiveButton.getHeight());
                    cell.expand();
                    cell.padBottom(5);
                    height = positiveButton.getHeight();
                    if (neutralButton == null && negativeButton == null) {
                        // Align 16 is right, so a lone positive button sits at the row's right end
                        // instead of the centre.
                        cell.align(16);
                    }
                }
                // The row is centred at x 360. Its centre sits 15 plus half the button height
                // above the background's bottom, e.g. 55 for an 80-high button, leaving a 15 gap
                // below it.
                buttons.setPosition(360, background.getY() + 15 + height / 2, 1);

                dialog.addActor(buttons);
                if (neutralButton == null && negativeButton == null) {
                    // The row table gets the same right alignment, so its content also keeps to
                    // the right.
                    buttons.align(16);
                }
            }
            // Centred like the background, so the table's 95% area sits inside it with an even
            // margin.
            table.setPosition(dialog.getWidth() / 2, dialog.getHeight() / 2, 1);

            // Added last, so the title, subtitle and stars draw above the background and the
            // button row.
            dialog.addActor(table);
            // Not yet on any stage; the caller must show it.
            return dialog;
        }
    }

}
