/*
 * Robolectric test that starts the app on a simulated 360 by 640 dp screen and checks the home
 * screen. It covers the mode carousel, the more-apps bar with its icons, the settings popup and
 * handling of the back button.
 */
package com.veldenex.ludo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.scenes.scene2d.Actor;

import device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.HomeScreen;
import unnamed.MoreAppsBar;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void startsOnTheHomeScreen() {
        // Try-with-resources closes the device when the test ends, even if an assertion fails.
        try (Device device = new Device()) {
            assertTrue(device.game.getScreen() instanceof HomeScreen);
            HomeScreen home = (HomeScreen) device.game.getScreen();
            assertTrue("mode carousel", device.game.stage.getActors().contains(home.modeMenu, true));
            MoreAppsBar bar = null;
            for (Actor actor : device.game.stage.getActors()) {
                if (actor instanceof MoreAppsBar) {
                    bar = (MoreAppsBar) actor;
                }
            }
            assertNotNull("more-apps bar", bar);
            // A final copy is needed because the lambda below cannot capture bar, which is
            // reassigned in the loop.
            final MoreAppsBar moreApps = bar;
            // no app list comes (no server here), so the bar falls back to its bundled icons
            device.runUntil(() -> moreApps.findActor("more-apps") != null, 20);
            for (String icon : moreApps.iconNames) {
                assertNotNull(icon, moreApps.findActor(icon));
            }

            // Taps the centre of the settings button, found from its position plus half its size.
            device.tap(home.settings.getX() + home.settings.getWidth() / 2, home.settings.getY() + home.settings.getHeight() / 2);
            device.run(0.5f);
            assertEquals("[SettingsScreen]", device.popups().toString());

            // back closes the popup on top, then on the home screen asks to exit
            device.back();
            // runUntil reports whether the condition came true within the time limit, so the
            // assertion fails if the popup never closes.
            assertTrue(device.runUntil(() -> device.popups().isEmpty(), 3));
            device.back();
            device.run(0.5f);
            assertEquals("[ExitDialog]", device.popups().toString());
        }
    }
}
