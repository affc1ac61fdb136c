/*
 * Transparent sign-in screen. It either runs OAuth sign-in without showing a page, or forwards to
 * CompanionUtilSigninActivity and closes itself. When the "type" extra is 0 or absent, it shows a
 * layout whose progress image is rotated on a 40 ms message loop while the activity is resumed.
 * Each tick schedules the next one, so removing the pending message in onPause or onDestroy stops
 * the animation.
 */
package com.ralverio.companionutil;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class CompanionUtilSigninTransparentActivity extends CompanionUtilSigninBaseActivity {
    static private final String TAG = CompanionUtilSigninTransparentActivity.class.getSimpleName();

    static private final int MSG_PROGRESS_TIMER = 1;


    /**
     * Static, with only a weak reference to the activity, so queued timer messages do not keep a
     * destroyed activity reachable; once the activity is gone, messages are ignored.
     */
    static private class MyHandler extends Handler {

        private final WeakReference<CompanionUtilSigninTransparentActivity> mActivity;

        public MyHandler(CompanionUtilSigninTransparentActivity activity) {
            mActivity = new WeakReference<CompanionUtilSigninTransparentActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilLogUtil.i(TAG, "what[" + msg.what + "]");

            CompanionUtilSigninTransparentActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                case MSG_PROGRESS_TIMER:
                    activity.rotateProgressImage();
                    break;

                default:
                    break;
                }
            }
        }

    }

    private MyHandler mHandler = new MyHandler(this);
    private boolean mShowIndicator = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CompanionUtilLogUtil.v(TAG, "onCreate called");

        CompanionUtilStoreInitialInfo.getInstance().setSigninBackground(true);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing extra reads as 0 and shows the indicator. Any other value sets no content
        // view, and rotateProgressImage then neither rotates nor reschedules, so the first timer
        // message ends the loop.
        int type = intent.getIntExtra("type", 0);

        if (type == 0) {
            mShowIndicator = true;
            setContentView(R_layout("com_ralverio_companionutil_layout_activity_signin_transparent"));
        }
    }

    @Override
    protected void onResume() {
        CompanionUtilLogUtil.v(TAG, "onResume called");

        super.onResume();

        // Starts the chain: the first tick comes 40 ms after resume, and each later tick is
        // scheduled from rotateProgressImage, giving about 25 frames per second.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), 40L);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mHandler.removeMessages(MSG_PROGRESS_TIMER);
    }

    @Override
    protected void onDestroy() {
        CompanionUtilLogUtil.v(TAG, "onDestroy called");

        super.onDestroy();

        mHandler.removeMessages(MSG_PROGRESS_TIMER);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        CompanionUtilLogUtil.v(TAG, "onNewIntent called");
        super.onNewIntent(intent);
    }

    @Override
    protected void rotateProgressImage() {
        if (mShowIndicator) {
            super.rotateProgressImage();

            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), 40L);
        }
    }

    /**
     * Request code 262 forwards to the full sign-in activity as another user; any other code runs
     * the no-display OAuth sign-in. If the target activity is missing, the error is recorded with
     * code 0 and reported through onErrorOccurred.
     */
    @Override
    protected void doSignin() {
        try {
            if (mRequestCode == 262) {
                doSigninAsAnotherUserProcess();
            } else {
                doSigninProcessWithNoDisplay();
            }
        } catch (ActivityNotFoundException ane) {
            CompanionUtilLogUtil.e(TAG, "doSignin: No Activity");
            setPsnError(0);
            onErrorOccurred();
        }
    }

    @Override
    protected void doSigninProcess() {
        mMode = Mode.UNKNOWN;

        launchActivity(261);

        finish();
    }

    private void doSigninProcessWithNoDisplay() {
        mMode = Mode.OAUTH;

        mOAuthClient.signinWithNoDisplay(CompanionUtilStoreInitialInfo.getInstance().getClientId(), CompanionUtilStoreInitialInfo.getInstance().getClientSecret(),
                mSigninCallback, mSigninExceptionCallback);
    }

    @Override
    protected void doSigninAsAnotherUserProcess() {
        mMode = Mode.UNKNOWN;

        launchActivity(262);

        finish();
    }

    /**
     * FLAG_ACTIVITY_FORWARD_RESULT makes the started activity return its result to whoever started
     * this one, which allows the callers to finish() this activity straight after launching. The
     * request code travels as the "request_code" extra.
     */
    private void launchActivity(int requestCode) {
        Intent signinIntent = new Intent(this, CompanionUtilSigninActivity.class);
        signinIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        signinIntent.putExtra("request_code", requestCode);
        startActivity(signinIntent);
    }
}
