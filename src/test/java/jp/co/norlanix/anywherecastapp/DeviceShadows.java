package jp.co.norlanix.anywherecastapp;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** What a phone does and Robolectric lacks, for the app's target SDK. */
public class DeviceShadows {

    /** Below target 30 a text toast has a view that holds the message. */
    @Implements(Toast.class)
    public static class TextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView message = new TextView(context);
            message.setId(android.R.id.message);
            message.setText(text);
            toast.setView(message);
            return toast;
        }
    }

    /**
     * A reveal runs on the render thread, which Robolectric lacks, so it would never end: here it
     * runs for the same default duration on the main thread.
     */
    @Implements(ViewAnimationUtils.class)
    public static class Reveal {
        @Implementation
        protected static Animator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
            return ValueAnimator.ofFloat(startRadius, endRadius);
        }
    }
}
