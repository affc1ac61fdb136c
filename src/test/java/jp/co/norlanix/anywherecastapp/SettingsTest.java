/*
 * The tests open each setting by its button id and read the dialog as lines of text: text, slider
 * position and range, rows and buttons. They change the value by slide or pick, then check the
 * preference string and the latest toast. Most tests first get past the no-console message through
 * startAlone. The console test starts with two names, so both the start's search and the one from
 * the settings end in a list to pick from. The help test opens and closes description rows and
 * follows the notification-access link.
 */
package jp.co.norlanix.anywherecastapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The settings tab while not casting, and the help dialog. */
public class SettingsTest extends AppTest {

    /** Starts the app, which finds no console, and closes that message. */
    private void startAlone() {
        start(NOBODY);
        // The message shows an OK button, and waiting for that button is enough to know the search
        // has ended.
        awaitDialog("button OK", 15000);
        host.tap("OK");
    }

    @Test
    public void qualityResolutionAndLevelAreSavedAndAnnounced() {
        startAlone();
        assertTrue(host.tap("cast_quality_button"));
        // The slider starts at 2, the middle of 0..4, which is Normal.
        assertTrue(host.dialogTexts().contains("text Image quality\n  slider at 2 of 0..4 Lowest | Low | Normal | High | Highest\n  button Cancel\n"));
        // the slider is as tall as its dimen says, so that its labels stand apart
        SeekBar bar = AppHost.find(host.dialog().getWindow().getDecorView(), SeekBar.class);
        assertEquals(bar.getResources().getDimensionPixelSize(R.dimen.seekbar_height), bar.getHeight());
        // Sliding to 3 picks High and closes the dialog with no confirm button.
        host.slide(3);
        assertNull(host.dialog());
        // Quality is saved as the text "80" for High, not as the slider position 3.
        assertEquals("80", prefs().getString("pref_quality", null));
        assertEquals("Set to High.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.tap("cast_quality_button"));
        assertTrue(host.dialogTexts().contains("slider at 3 of 0..4"));
        assertTrue(host.tap("Cancel"));
        // Cancel leaves the saved quality as it was.
        assertEquals("80", prefs().getString("pref_quality", null));

        assertTrue(host.tap("cast_resolution_button"));
        assertTrue(host.dialogTexts().contains("text Resolution\n  row 0: 360 px\n  row 1: 540 px\n  row 2: 720 px\n"));
        // Row 1 (540 px) is checked when the dialog opens, before any pick.
        assertEquals(1, AppHost.find(host.dialog().getWindow().getDecorView(), ListView.class).getCheckedItemPosition());
        host.pick(2);
        // Resolution is saved as its pixel count in text, so picking row 2 saves "720".
        assertEquals("720", prefs().getString("pref_resolution", null));
        assertEquals("Set to 720 px.", ShadowToast.getTextOfLatestToast());

        assertTrue(host.tap("cast_level_button"));
        assertTrue(host.dialogTexts().contains("slider at 0 of 0..5 Auto | Level 1"));
        host.slide(2);
        // Unlike quality, the level is saved as its slider position: sliding to 2 saves "2".
        assertEquals("2", prefs().getString("pref_level", null));
        assertEquals("Set to Level 2.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theConsoleIsChosenFromTheSettingsByDiscovery() throws Exception {
        startWithConsole(new String[] {"PS4-A", "PS4-B"});
        awaitDialog("row 1: PS4-B", 15000);
        host.pick(0);
        // until keeps trying the tap for up to 3 seconds, because the confirm dialog with Cancel
        // appears only after the pick; Cancel still leaves the picked name saved.
        assertTrue(host.until(() -> host.tap("Cancel"), 3000));
        assertEquals("PS4-A", prefs().getString("pref_ps4name", null));

        assertTrue(host.tap("cast_ps4_button"));
        // The search dialog shows as soon as the button is tapped.
        assertTrue(host.dialogTexts().contains("Searching for a PS4"));
        awaitDialog("text Choose a PS4\n  row 0: PS4-A\n  row 1: PS4-B\n", 15000);
        host.pick(1);
        // A pick here closes the dialog at once, with no confirm step, and a toast announces the
        // change.
        assertNull(host.dialog());
        assertEquals("PS4-B", prefs().getString("pref_ps4name", null));
        assertEquals("Set to PS4-B.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpRowsOpenAndCloseTheirDescriptionsAndTheLinkOpensNotificationAccess() {
        startAlone();
        assertTrue(host.tap("help_button"));
        assertTrue(host.dialogTexts().contains("text Help\n  row 0: Image quality\n  row 1: Speed level\n  row 2: Resolution\n  row 3: PS4\n  row 4: Notifications\n  button OK\n"));
        ListView rows = AppHost.find(host.dialog().getWindow().getDecorView(), ListView.class);
        // The description view of row 0 is taken before the picks, so the same view is checked
        // after each one.
        View description = rows.getChildAt(0).findViewById(R.id.help_item_description);
        host.pick(0);
        assertEquals(View.VISIBLE, description.getVisibility());
        assertTrue(host.dialogTexts().contains("Higher quality gives a sharper picture"));
        host.pick(0);
        assertEquals(View.GONE, description.getVisibility());

        // The link cannot be tapped until the Notifications row is opened.
        assertFalse(host.tap("[Notification access]"));
        host.pick(4);
        assertTrue(host.dialogTexts().contains("turn this app on in [Notification access]."));
        assertTrue(host.tap("[Notification access]"));
        // The first intent in host.outside is the one sent to open the system settings.
        Intent opened = host.outside.get(0);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", opened.getAction());

        assertTrue(host.tap("OK"));
        assertNull(host.dialog());
    }
}
