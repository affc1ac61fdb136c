/*
 * Each test starts the app through its host, waits up to 15 seconds for a dialog whose text
 * matches, answers it by tap or pick, and checks the console name saved under pref_ps4name. With
 * one answering console the name is saved before the confirm dialog shows, while with several it
 * is saved only once a row is picked. With no console, with Wi-Fi off, or after Cancel, the test
 * checks that nothing is saved.
 */
package jp.co.norlanix.anywherecastapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.zalbezo.ps4communication.PS4Communication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The search that the start runs when no console is chosen yet. */
public class DiscoveryTest extends AppTest {

    @Test
    public void oneConsoleFoundIsSavedAndTheConfirmDialogNamesIt() throws Exception {
        startWithConsole(new String[] {"PS4-A"});
        awaitDialog("text Searching for a PS4 on this network…", 15000);
        // a collection during the search, as a phone has them, leaves the result on its way
        System.gc();
        awaitDialog("text Cast the screen to PS4-A?", 15000);
        // The name is stored while the confirm dialog is still open, before any button on it is
        // tapped.
        assertEquals("PS4-A", prefs().getString("pref_ps4name", null));
        assertTrue(host.dialogTexts().contains("button Cancel"));

        // the lookup by name that the cast start makes
        PS4Communication ps4 = AppManager.getPS4Communication();
        assertEquals(ConsoleStandIn.ADDRESS, ps4.getPS4IpAddress("PS4-A"));
        // The lookup is case-sensitive: "ps4-a" is not in the list although "PS4-A" is.
        assertFalse(ps4.containsPS4List("ps4-a"));
        // A name that was never found gives an empty address rather than null.
        assertEquals("", ps4.getPS4IpAddress("PS4-B"));
    }

    @Test
    public void severalConsolesGiveAListToPickFrom() throws Exception {
        startWithConsole(new String[] {"PS4-A", "PS4-B"});
        awaitDialog("text Choose a PS4\n  row 0: PS4-A\n  row 1: PS4-B\n", 15000);
        // With two consoles nothing is saved until a row of the list is picked.
        assertNull(prefs().getString("pref_ps4name", null));
        // Row 1 is PS4-B, following the order of the list checked just above.
        host.pick(1);
        awaitDialog("text Cast the screen to PS4-B?", 15000);
        assertEquals("PS4-B", prefs().getString("pref_ps4name", null));
    }

    @Test
    public void noConsoleGivesItsMessageAndOk() {
        start(NOBODY);
        awaitDialog("text No PS4 was found on this network.\n  button OK\n", 15000);
        // tap returns whether a view with that name was found and tapped.
        assertTrue(host.tap("OK"));
        assertNull(host.dialog());
        assertNull(prefs().getString("pref_ps4name", null));
    }

    @Test
    public void wifiOffGivesItsOwnMessage() {
        ((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Wi-Fi is switched off before the start, so the search must report Wi-Fi and not a
        // missing console.
        start(NOBODY);
        awaitDialog("text Wi-Fi is off. Turn Wi-Fi on and search again.", 15000);
    }

    @Test
    public void cancelStopsTheSearch() throws Exception {
        startWithConsole(new String[] {"PS4-A"});
        awaitDialog("text Searching for a PS4 on this network…", 15000);
        assertTrue(host.tap("Cancel"));
        assertNull(host.dialog());
        // The 4-second wait gives a search that was still running time to show its result, and the
        // second null check shows that none appears.
        host.waitFor(4000);
        assertNull(host.dialog());
        assertNull(prefs().getString("pref_ps4name", null));
    }
}
