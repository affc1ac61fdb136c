/*
 * The test builds the transparent sign-in activity with a "type" extra of 0 and moves the main
 * looper forward by hand. After 100 ms the progress image must have rotated and the activity must
 * still be running. After a further OAuthClient.ANSWER_DELAY_MS the activity must have finished
 * with ERROR_UNKNOWN as its result code and ERROR_SERVICE_UNREACHABLE in the "psn_error" extra.
 */
package jp.co.norlanix.anywherecastapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.ralverio.companionutil.CompanionUtilResult;
import com.ralverio.companionutil.CompanionUtilSigninTransparentActivity;
import com.ralverio.signin.OAuthClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SigninTest {

    @Test
    public void theTransparentSigninSpinsThenEndsWithTheSigninServiceError() {
        CompanionUtilSigninTransparentActivity activity = Robolectric.buildActivity(CompanionUtilSigninTransparentActivity.class,
                new Intent().putExtra("type", 0)).setup().get();
        // The progress image's id is looked up by name in the app's package, through
        // getIdentifier.
        ImageView progress = activity.findViewById(activity.getResources().getIdentifier(
                "com_ralverio_companionutil_progress_image", "id", activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A rotation above 0 shows that the spinner moved during the first 100 ms.
        assertTrue(progress.getRotation() > 0);
        assertFalse(activity.isFinishing());

        // Only after this second idle, of the answer delay, does the error answer end the
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(OAuthClient.ANSWER_DELAY_MS));
        assertTrue(activity.isFinishing());
        assertEquals(CompanionUtilResult.ERROR_UNKNOWN, shadowOf(activity).getResultCode());
        assertEquals(OAuthClient.ERROR_SERVICE_UNREACHABLE, shadowOf(activity).getResultIntent().getIntExtra("psn_error", 0));
    }
}
