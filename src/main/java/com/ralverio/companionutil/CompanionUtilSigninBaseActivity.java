package com.ralverio.companionutil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.ralverio.signin.OAuthClient;

/**
 * Base of the signin activities. onCreate reads the request code, sets up the OAuth client and its
 * callbacks, then starts doSignin. A signin ends with the activity's result: RESULT_OK with the
 * auth code, or ERROR_UNKNOWN with the PSN error.
 */
public abstract class CompanionUtilSigninBaseActivity extends Activity {
    static private final String TAG = CompanionUtilSigninBaseActivity.class.getSimpleName();

    static final String EXTRA_AUTH_CODE = "auth_code";
    static final String EXTRA_PSN_ERROR = "psn_error";

    enum Mode {
        UNKNOWN,
        OAUTH
    }

    protected int mRequestCode = 0;
    protected Mode mMode = Mode.UNKNOWN;
    protected OAuthClient mOAuthClient = null;
    protected OAuthClient.SigninCallback mSigninCallback = null;
    protected OAuthClient.ExceptionCallback mSigninExceptionCallback = null;

    private int mPsnError = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRequestCode = getIntent().getIntExtra("request_code", 0);

        mOAuthClient = new OAuthClient();
        mSigninCallback = new OAuthClient.SigninCallback() {
            @Override
            public void onSignin(String authCode) {
                CompanionUtilLogUtil.i(TAG, "signin succeeded");
                Intent data = new Intent();
                data.putExtra(EXTRA_AUTH_CODE, authCode);
                setResult(CompanionUtilResult.RESULT_OK, data);
                finish();
            }
        };
        mSigninExceptionCallback = new OAuthClient.ExceptionCallback() {
            @Override
            public void onException(int error) {
                CompanionUtilLogUtil.e(TAG, "signin failed[" + error + "]");
                setPsnError(error);
                onErrorOccurred();
            }
        };

        doSignin();
    }

    protected abstract void doSignin();

    protected abstract void doSigninProcess();

    protected abstract void doSigninAsAnotherUserProcess();

    /**
     * Turns the progress image of the layout 30 degrees further.
     */
    protected void rotateProgressImage() {
        ImageView image = (ImageView) findViewById(getResources().getIdentifier("com_ralverio_companionutil_progress_image", "id", getPackageName()));
        image.setRotation(image.getRotation() + 30.0f);
    }

    protected void setPsnError(int error) {
        mPsnError = error;
    }

    /**
     * Hands the PSN error to the caller as this activity's result, then finishes.
     */
    protected void onErrorOccurred() {
        Intent data = new Intent();
        data.putExtra(EXTRA_PSN_ERROR, mPsnError);
        setResult(CompanionUtilResult.ERROR_UNKNOWN, data);
        finish();
    }

    /**
     * The library has no R of its own, so its layouts are found by name.
     */
    protected int R_layout(String name) {
        return getResources().getIdentifier(name, "layout", getPackageName());
    }
}
