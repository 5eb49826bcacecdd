/*
 * Starts gc21 through GhostTestBase.start() with default settings and checks the main screen:
 * filled spinners, visible ghost and file buttons, the settings and login menu items, and DEFAULT
 * as the last mode. It then selects the settings item and builds SettingsActivity from the intent
 * gc21 started, to find its preferences.
 */
package com.valrivio.gc21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/*
 * gc21 starts as Android starts it, to the main screen, and opens the settings.
 */

@RunWith(RobolectricTestRunner.class)
public class StartTest extends GhostTestBase {

    @Test
    public void startsToMainScreen() {
        gc21 activity = start();
        assertEquals(6, ((Spinner) activity.findViewById(R.id.SpinnerMode)).getCount());
        // The track spinner has one entry for each entry in gc21.tracksShort.
        assertEquals(gc21.tracksShort.size(), ((Spinner) activity.findViewById(R.id.SpinnerDownloadTrack)).getCount());
        assertEquals(3, ((Spinner) activity.findViewById(R.id.SpinnerDownloadWeather)).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ButtonShowGhosts).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ButtonShowFiles).getVisibility());
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.action_settings));
        assertNotNull(menu.findItem(R.id.action_login));
        assertEquals("DEFAULT", gc21.lastMode);
    }

    @Test
    public void menuOpensSettings() {
        gc21 activity = start();
        // Calls the handler directly with a RoboMenuItem; true means gc21 handled the item.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // Robolectric does not launch started activities, so the test builds SettingsActivity
        // itself from the captured intent, extras included.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        assertNotNull(settings.findPreference("nickname"));
        assertNotNull(settings.findPreference("port"));
        assertNotNull(settings.findPreference("bluetooth"));
    }
}
