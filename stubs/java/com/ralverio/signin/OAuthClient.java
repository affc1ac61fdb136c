/*
 * Stand-in for the client of the online sign-in (OAuth) service that the companion library's
 * signin activities use. That service cannot be reached here, so every sign-in is answered through
 * the exception callback with ERROR_SERVICE_UNREACHABLE, on the main thread ANSWER_DELAY_MS later,
 * as a service answer would come. The success callback is never called.
 */
package com.ralverio.signin;

import android.os.Handler;
import android.os.Looper;

public class OAuthClient {

    public static final int ERROR_SERVICE_UNREACHABLE = 1;

    public static final long ANSWER_DELAY_MS = 500L;

    public interface SigninCallback {
        void onSignin(String authCode);
    }

    public interface ExceptionCallback {
        void onException(int error);
    }

    /** Sign-in with the service's own screens; anotherUser asks for a different account. */
    public void signin(String clientId, String clientSecret, boolean anotherUser,
            SigninCallback callback, ExceptionCallback exceptionCallback) {
        fail(exceptionCallback);
    }

    /** Sign-in without any screen, with the account already signed in. */
    public void signinWithNoDisplay(String clientId, String clientSecret,
            SigninCallback callback, ExceptionCallback exceptionCallback) {
        fail(exceptionCallback);
    }

    private void fail(final ExceptionCallback exceptionCallback) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                exceptionCallback.onException(ERROR_SERVICE_UNREACHABLE);
            }
        }, ANSWER_DELAY_MS);
    }
}
