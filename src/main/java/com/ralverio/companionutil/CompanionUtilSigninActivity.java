package com.ralverio.companionutil;

/**
 * Full signin with the sign-in service's own screens. Request code 262 signs in as another user,
 * any other code as the current one.
 */
public class CompanionUtilSigninActivity extends CompanionUtilSigninBaseActivity {

    @Override
    protected void doSignin() {
        if (mRequestCode == 262) {
            doSigninAsAnotherUserProcess();
        } else {
            doSigninProcess();
        }
    }

    @Override
    protected void doSigninProcess() {
        signin(false);
    }

    @Override
    protected void doSigninAsAnotherUserProcess() {
        signin(true);
    }

    private void signin(boolean anotherUser) {
        mMode = Mode.OAUTH;

        mOAuthClient.signin(CompanionUtilStoreInitialInfo.getInstance().getClientId(), CompanionUtilStoreInitialInfo.getInstance().getClientSecret(),
                anotherUser, mSigninCallback, mSigninExceptionCallback);
    }
}
