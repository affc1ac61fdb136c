package jp.co.norlanix.anywherecastapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.PowerManager;

import com.zalbezo.ps4communication.CastTask;
import com.zalbezo.ps4communication.PS4Communication;
import com.zalbezo.ps4communication.PS4TouchInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import myapp.ds.jp.playstation.com.scejpphonecast.scejpPhomeCast;

/** Casting to the console stand-in, and what goes with it while casting. */
public class CastTest extends AppTest {

    /** Starts the app, which finds the console, and confirms the cast. */
    private void cast(String... settings) throws Exception {
        startWithConsole(new String[] {"PS4"}, settings);
        awaitDialog("Cast the screen to PS4?", 15000);
        assertTrue(host.tap("OK"));
        // Casting may take long to start, so the wait allows a full minute; the first frame line
        // that follows shows frames flow, which the frame counts in later tests rely on.
        assertTrue(host.until(CastTask::isCasting, 60000));
        assertNotNull(console.await(host, "frame \\d+ size \\d+", 10000));
    }

    /**
     * Counts every frame line logged so far; tests compare two counts taken a second apart to tell
     * whether frames still arrive.
     */
    private int frames() {
        return console.count("frame \\d+ size \\d+");
    }

    /**
     * Gives two lowercase hex digits per byte, the form the console logs user data in: {0x0a,
     * 0x0b} becomes "0a0b", and a negative byte such as -1 becomes "ff", because %x on a Byte adds
     * 256.
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    @Test
    public void castingSendsJpegFramesOfTheScreenAndShowsTheCastingFrame() throws Exception {
        cast("pref_level", "1", "pref_resolution", "360");
        // Checks containment only, so the cast, its watchdog and the orientation forwarder must
        // all run, while other services may run too.
        assertTrue(host.services.keySet().containsAll(List.of(CastService.class.getName(),
                CastWatchDogService.class.getName(), OrientationForwardService.class.getName())));
        assertNotNull(console.last("connect -> sent 0x66"));
        assertNotNull(console.last("info robolectric"));

        // the newest frame at the console is the screen, at the chosen resolution
        byte[] jpeg = Files.readAllBytes(Paths.get("target/test-console.jpg"));
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(360, frame.getWidth());
        assertEquals(360, frame.getHeight());
        Bitmap screen = Bitmap.createScaledBitmap(host.drawTopWindow(), 360, 360, true);
        // Compares only the low byte (blue) of one pixel near the top centre, with a tolerance of
        // 24, because scaling and JPEG compression shift colours slightly.
        assertTrue(Math.abs((frame.getPixel(180, 5) & 0xff) - (screen.getPixel(180, 5) & 0xff)) < 24);

        assertTrue(host.until(() -> text(R.id.cast_state_text).equals("Casting"), 3000));
        assertTrue(ShadowToast.showedToast("Casting started."));
        assertTrue(ShadowToast.showedToast("Start the viewer app on your PS4 to see the screen."));
        assertTrue(host.dialogTexts().isEmpty());
    }

    @Test
    public void levelAutoShowsTheWaitingDialogWhileTheSpeedIsChecked() throws Exception {
        startWithConsole(new String[] {"PS4"}, "pref_level", "0", "pref_resolution", "360");
        awaitDialog("Cast the screen to PS4?", 15000);
        host.tap("OK");
        // Level 0 (Auto) shows the waiting dialog before casting begins, while the speed is
        // measured.
        awaitDialog("text Checking the speed of the connection…", 5000);
        assertTrue(host.until(CastTask::isCasting, 60000));
        // Once casting starts, at least 20 speed probes must have been answered.
        assertTrue(console.count("speed 0xaa answered") >= 20);
        assertTrue(host.until(() -> host.dialog() == null, 3000));
        // the console answers at once: a fast link
        assertTrue(String.valueOf(CastTask.getCurrentLevel()), CastTask.getCurrentLevel() >= 1 && CastTask.getCurrentLevel() <= 2);
    }

    @Test
    public void stopSendsTheStopMessageStopsTheServicesAndShowsTheUncastingFrame() throws Exception {
        cast("pref_level", "1", "pref_resolution", "360");
        // The tap is retried for up to 3 seconds, because the stop button may not be present right
        // after casting starts.
        assertTrue(host.until(() -> host.tap("cast_stop_button"), 3000));
        assertNotNull(console.await(host, "userdata 05 00", 3000));
        assertTrue(host.services.isEmpty());
        assertEquals(CastTask.State.Ready, CastTask.getState());
        assertTrue(host.projectionStopped);
        assertEquals("Not casting", text(R.id.cast_state_text));
        assertEquals("Casting stopped.", ShadowToast.getTextOfLatestToast());
        // A short settle time, then no new frame line within a full second, shows the frame loop
        // itself ended and not just the services.
        host.waitFor(300);
        int frames = frames();
        host.waitFor(1000);
        assertEquals(frames, frames());
    }

    @Test
    public void watchdogSendsTheDisplaySizeAndOrientationEverySecond() throws Exception {
        // a cast started in landscape with no turn after it
        RuntimeEnvironment.setQualifiers("+land");
        cast("pref_level", "1", "pref_resolution", "360");
        Point size = new Point();
        main().getWindowManager().getDefaultDisplay().getRealSize(size);
        // Expects the real display width and height as four hex digits each, then 02; a 1920 by
        // 1080 display gives 0780043802.
        String line = String.format("userdata 04 %04x%04x02", size.x, size.y);
        int before = console.count(line);
        host.waitFor(2500);
        // In 2.5 seconds, a once-a-second sender adds at least two such lines.
        assertTrue(console.count(line) >= before + 2);
    }

    @Test
    public void startingTheCastServicesAgainHoldsOneWakeLockAndOneWatchdog() throws Exception {
        cast("pref_level", "1", "pref_resolution", "360");
        // Starting both services again by hand must release this first wake lock and hold a new
        // one.
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        host.services.get(CastService.class.getName()).startCommand(0, 100);
        host.services.get(CastWatchDogService.class.getName()).startCommand(0, 101);
        assertFalse(first.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(host.until(CastTask::isCasting, 10000));
        int before = console.count("userdata 04 .*");
        host.waitFor(4000);
        int sent = console.count("userdata 04 .*") - before;
        // For 4 seconds, the window of 3 to 5 lines fits one watchdog sending each second and
        // rejects two running at once, which would send about 8.
        assertTrue(String.valueOf(sent), sent >= 3 && sent <= 5);
    }

    @Test
    public void notificationsAreForwardedWhileCastingOnly() throws Exception {
        cast("pref_level", "1", "pref_resolution", "360");
        host.notify("Hello");
        String line = console.await(host, "userdata 01 .*", 3000);
        String payload = line.substring("userdata 01 ".length());
        // 00, the title, 00, the icon's length in 3 bytes, the icon as PNG
        String head = "00" + hex("Hello".getBytes(StandardCharsets.UTF_8)) + "00";
        assertTrue(payload.startsWith(head));
        // The length is six hex digits: 0001f4 means a 500-byte icon, so the payload must end
        // exactly 1000 hex digits after it.
        int length = Integer.parseInt(payload.substring(head.length(), head.length() + 6), 16);
        assertEquals(head.length() + 6 + 2 * length, payload.length());
        // The icon data starts with the first four bytes of the PNG signature.
        assertTrue(payload.startsWith("89504e47", head.length() + 6));
        // an app of another profile: the default icon goes with it
        host.notify("Other", "com.example.other");
        // For the other package, only the layout is checked: the title, a six-digit length, then
        // PNG bytes.
        assertNotNull(console.await(host, "userdata 01 00" + hex("Other".getBytes(StandardCharsets.UTF_8)) + "00[0-9a-f]{6}89504e47.*", 3000));

        host.tap("cast_stop_button");
        host.waitFor(500);
        host.notify("Again");
        host.waitFor(1000);
        // Only the two notifications posted while casting reach the console; the one posted after
        // the stop does not.
        assertEquals(2, console.count("userdata 01 .*"));
    }

    @Test
    public void turningTheDeviceSendsTheNewOrientationOnce() throws Exception {
        cast("pref_level", "1", "pref_resolution", "360");
        host.turn(true);
        assertNotNull(console.await(host, "userdata 02 02", 3000));
        assertNotNull(console.await(host, "userdata 04 [0-9a-f]{8}02", 3000));
        host.turn(true);
        host.waitFor(1000);
        // Turning to the same orientation twice sends the orientation message once.
        assertEquals(1, console.count("userdata 02 02"));
        host.turn(false);
        assertNotNull(console.await(host, "userdata 02 01", 3000));
        // Turning the device keeps the cast running.
        assertEquals(CastTask.State.Casting, CastTask.getState());
    }

    @Test
    public void keysTextAndDataFromTheConsoleReachTheListenerAndDataSentGoesOutAsGiven() throws Exception {
        cast("pref_level", "1", "pref_resolution", "360");
        List<Object> received = new ArrayList<>();
        PS4Communication.CastListenerAdapter listener = new PS4Communication.CastListenerAdapter() {
            @Override
            public void onInputKey(int keyState, PS4TouchInfo pad, int dup) {
                received.add(keyState + " " + pad.s_padid1 + " " + pad.s_padx1 + " " + pad.s_pady1 + " "
                        + pad.s_pad_resolution_x + "x" + pad.s_pad_resolution_y + " " + pad.s_padid2);
            }

            @Override
            public void onInputString(String text) {
                received.add(text);
            }

            @Override
            public void onUserData(byte[] data, int len) {
                received.add(hex(data) + " " + len);
            }
        };
        CastTask.setListener(listener);
        console.type("key 5 100 200");
        console.type("text hello");
        console.type("data 0a0b0c");
        // key state bytes of 0x80 and above
        console.type("key 8421504 100 200");
        // The console lines reach the listener asynchronously, so the test waits until all four
        // have arrived.
        assertTrue(host.until(() -> received.size() == 4, 5000));
        // Key events carry pad id 1, the given coordinates, a pad resolution of 1920x942 and
        // second pad id 0; data arrives with its byte count, 3 for 0a0b0c.
        assertEquals(List.of("5 1 100 200 1920x942 0", "hello", "0a0b0c 3", "8421504 1 100 200 1920x942 0"), received);

        // and the other way: data sent back to back goes out as each was given
        CastTask.sendUserData((byte) 7, new byte[] {1});
        CastTask.sendUserData((byte) 7, new byte[] {2});
        assertNotNull(console.await(host, "userdata 07 01", 3000));
        assertNotNull(console.await(host, "userdata 07 02", 3000));
    }

    @Test
    public void aCastErrorStopsTheCastAsTheStopButtonDoes() throws Exception {
        cast("pref_level", "1", "pref_resolution", "360");
        // user data over the packet limit: the engine reports "Frame Size Over"
        CastTask.sendUserData((byte) 9, new byte[1024 * 10000]);
        // The error path sends the same stop line the stop-button test waits for, and then the
        // services end and the state text changes.
        assertNotNull(console.await(host, "userdata 05 00", 5000));
        assertTrue(host.until(() -> host.services.isEmpty(), 3000));
        assertEquals("Not casting", text(R.id.cast_state_text));
        assertEquals("Casting stopped.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScreenClosedWhileCastingGetsNoLaterCallback() throws Exception {
        cast("pref_level", "1", "pref_resolution", "360");
        main().finish();
        host.waitFor(500);
        // a cast error after the back key: its callback would throw in the closed screen
        CastTask.sendUserData((byte) 9, new byte[1024 * 10000]);
        // No assertion follows: the test passes if the cast error after finish raises nothing
        // while the host runs.
        host.waitFor(1000);
    }

    @Test
    public void suspendStopsTheFramesAndResumeSendsThemAgain() throws Exception {
        cast("pref_level", "1", "pref_resolution", "360");
        // Reads the engine from CastTask's private static field cast, so suspend and resume can be
        // called on it directly.
        scejpPhomeCast engine = ReflectionHelpers.getStaticField(CastTask.class, "cast");
        // Suspend and resume each return 0 while casting, and ERROR_CAST once the cast has
        // stopped.
        assertEquals(0, engine.castSuspend());
        assertNotNull(console.await(host, "suspend", 3000));
        // A half-second settle, then an unchanged frame count over one second, shows frames
        // stopped during the suspend.
        host.waitFor(500);
        int frames = frames();
        host.waitFor(1000);
        assertEquals(frames, frames());
        assertEquals(0, engine.castResume());
        assertTrue(host.until(() -> frames() > frames, 3000));

        host.tap("cast_stop_button");
        assertEquals(scejpPhomeCast.ERROR_CAST, engine.castSuspend());
        assertEquals(scejpPhomeCast.ERROR_CAST, engine.castResume());
    }

    @Test
    public void settingsWhileCastingApplyQualityAndLevelToTheRunningCast() throws Exception {
        cast("pref_level", "1", "pref_resolution", "360", "pref_quality", "20");
        // Drops everything up to the last space, leaving the size of the first frame logged at
        // quality 20.
        int small = Integer.parseInt(console.await(host, "frame \\d+ size \\d+", 3000).replaceAll(".* ", ""));

        assertTrue(host.tap("casting_quality_button"));
        // With the saved quality of 20, the slider starts at step 0, Lowest, of five steps.
        assertTrue(host.dialogTexts().contains("slider at 0 of 0..4 Lowest | Low | Normal | High | Highest"));
        host.slide(4);
        assertEquals("100", prefs().getString("pref_quality", null));
        assertEquals("Set to Highest.", ShadowToast.getTextOfLatestToast());
        int frames = frames();
        // Waits for at least two new frames, so that at least one was encoded after the quality
        // change.
        assertTrue(host.until(() -> frames() > frames + 1, 3000));
        assertTrue(Integer.parseInt(console.last("frame \\d+ size \\d+").replaceAll(".* ", "")) > small);

        // no Auto while casting
        assertTrue(host.tap("casting_level_button"));
        assertTrue(host.dialogTexts().contains("slider at 0 of 0..4 Level 1 | Level 2 | Level 3 | Level 4 | Level 5"));
        host.slide(3);
        // Slider step 3 sets Level 4 on the running cast, while pref_level keeps its stored 1.
        // When the dialog is reopened, the slider sits at step 3, following the running level
        // rather than the preference.
        assertEquals(4, CastTask.getCurrentLevel());
        assertEquals("Set to Level 4.", ShadowToast.getTextOfLatestToast());
        assertEquals("1", prefs().getString("pref_level", null));
        assertTrue(host.tap("casting_level_button"));
        assertTrue(host.dialogTexts().contains("slider at 3 of 0..4 Level 1 | Level 2 | Level 3 | Level 4 | Level 5"));
    }
}
