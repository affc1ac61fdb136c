/*
 * The first test checks that the app shows the logo screen first, then within 6 seconds the main
 * screen as the only activity, with two tabs and "Not casting". The second test pages through the
 * three tutorial pages to Exit, checks that "false" is saved under "tutorial" and that the search
 * follows. It then quits and starts a new host to check that the tutorial does not come back.
 */
package jp.co.norlanix.anywherecastapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void logoThenMainScreenWithItsTwoTabsShowingNothingIsCast() {
        start(NOBODY);
        assertTrue(host.top().get() instanceof AdvertiseActivity);
        assertEquals("Anywhere Cast", ((android.widget.TextView) AppHost.find(host.topWindow(), android.widget.TextView.class)).getText().toString());
        // The logo screen gives way to the main screen, which then has to be the only activity
        // left.
        assertTrue(host.until(() -> host.top().get() instanceof MainActivity, 6000));
        assertEquals(1, host.activities.size());
        assertEquals(2, ((TabLayout) main().findViewById(R.id.tabs)).getTabCount());
        assertEquals("Not casting", text(R.id.cast_state_text));
        assertTrue(host.tap("cast_start_button"));
    }

    @Test
    public void tutorialOnTheFirstStartPagesThroughAndIsNotShownAgain() {
        host.start(NOBODY);
        host.until(() -> host.dialog() != null, 6000);
        assertTrue(host.dialogTexts().contains("Cast your screen"));
        assertTrue(host.tap("Next"));
        assertTrue(host.dialogTexts().contains("Choose your PS4"));
        assertTrue(host.tap("Next"));
        assertTrue(host.dialogTexts().contains("Settings"));
        // The last page has no Next button, so the tap finds nothing and returns false.
        assertFalse(host.tap("Next"));
        assertTrue(host.tap("Exit"));
        assertEquals("false", prefs().getString("tutorial", null));

        // the search that the start runs once the tutorial is done
        assertTrue(host.dialogTexts().contains("Searching for a PS4"));
        host.quit();
        // The new host starts after the flag was saved, which should keep the tutorial from
        // showing again.
        host = new AppHost().start(NOBODY);
        host.until(() -> host.dialog() != null, 6000);
        assertFalse(host.dialogTexts().contains("Cast your screen"));
    }
}
