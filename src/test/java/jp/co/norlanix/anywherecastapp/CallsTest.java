/*
 * Checks the static cast task API in two situations: calls made while no cast runs, and a cast
 * service started with no screen-capture consent. The first test needs no app at all. The second
 * starts the app at the loopback broadcast address, so no console is found, and dismisses the
 * first dialog. It then hands the service its parameters through the static MainActivity.castParam
 * before starting it.
 */
package jp.co.norlanix.anywherecastapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Point;

import com.zalbezo.ps4communication.CastTask;
import com.zalbezo.ps4communication.PS4Communication;

import org.junit.Test;

/** What the cast task does without a running cast, and a cast that cannot start. */
public class CallsTest extends AppTest {

    @Test
    public void castTaskCallsDoNothingWithoutACast() {
        assertEquals(CastTask.State.Ready, CastTask.getState());
        assertFalse(CastTask.isCasting());
        assertEquals(-1, CastTask.sendUserData(AppManager.UserDataType.CastStop.toByte(), new byte[] {0}));
        int level = CastTask.getCurrentLevel();
        // Picks a frame value other than the current level (3, or 4 when the level is already 3),
        // so an unchanged level after both resets shows they were ignored.
        CastTask.resetFrame(level == 3 ? 4 : 3);
        CastTask.resetQuality(50);
        assertEquals(level, CastTask.getCurrentLevel());
    }

    @Test
    public void aCastThatCannotStartShowsItsFailureAndStopsTheServices() {
        start(NOBODY);
        assertTrue(host.until(() -> host.tap("OK"), 15000));
        PS4Communication.CastParam param = new PS4Communication.CastParam();
        param.quality = "60";
        param.LineLevel = 1;
        param.ip = "127.0.0.1";
        param.ActivityWidth = param.ActivityHeight = 360;
        param.realdisp = new Point(320, 470);
        // no screen-capture consent
        MainActivity.castParam = param;
        main().startService(new Intent(main(), CastService.class));
        // The dialog text lists its message line and then its only button, Cancel.
        awaitDialog("text Casting could not start.\n  button Cancel\n", 5000);
        assertTrue(host.services.isEmpty());
        assertEquals(CastTask.State.Ready, CastTask.getState());
        assertEquals("Not casting", text(R.id.cast_state_text));
    }
}
