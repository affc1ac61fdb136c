package jp.co.norlanix.anywherecastapp;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the app in its host, with a console stand-in where a test talks to one. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** Loopback: nothing answers discovery there. */
    static final String NOBODY = "127.255.255.255";

    AppHost host = new AppHost();
    ConsoleStandIn console;

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the app past its tutorial, with the given settings, as key, value pairs. */
    AppHost start(String broadcast, String... settings) {
        SharedPreferences.Editor editor = prefs().edit().putString("tutorial", "false");
        for (int i = 0; i < settings.length; i += 2) {
            editor.putString(settings[i], settings[i + 1]);
        }
        editor.commit();
        return host.start(broadcast);
    }

    /** Starts a console stand-in answering to the names, and the app, which then finds it. */
    AppHost startWithConsole(String[] names, String... settings) throws Exception {
        console = new ConsoleStandIn(names);
        return start(ConsoleStandIn.BROADCAST, settings);
    }

    MainActivity main() {
        return (MainActivity) host.top().get();
    }

    String text(int id) {
        return ((TextView) host.top().get().findViewById(id)).getText().toString();
    }


    /** Lets the app run until the open dialog shows the text; fails with what is shown otherwise. */
    void awaitDialog(String text, long ms) {
        assertTrue("dialog:\n" + host.dialogTexts() + "console: " + (console == null ? "none" : console.lines),
                host.until(() -> host.dialogTexts().contains(text), ms));
    }

    @After
    public void end() throws Exception {
        host.quit();
        if (console != null) {
            console.close();
        }
    }
}
