/*
 * Defines the integer result codes that this package reports, plus a family of detailed error
 * codes that all share the upper half 0x80f8. convertErrorCode moves a raw code into that family
 * when its top four bits are clear, and leaves any other code as it is.
 */
package com.ralverio.companionutil;

public class CompanionUtilResult {

	/**
	 * Has the same value as Android's Activity.RESULT_OK (-1), and RESULT_CANCELED matches
	 * Activity.RESULT_CANCELED (0).
	 */
	public static final int RESULT_OK = -1;

	public static final int RESULT_CANCELED = 0;

    public static final int ERROR_UNKNOWN = 100;

    public static final int ERROR_BIND_FAILED = 2;

    public static final int ERROR_SESSION_FAILED = 3;

    public static final int ERROR_NOT_BIND = 4;

    public static final int ERROR_INVALID_PARAM = 5;

    static final int RETRY_DISCOVERY = 101;

    
    static final int ERROR_DETAIL_NONE                          =   (0x00000000);
    static final int ERROR_DETAIL_MASK                          =   (-android.support.design.R.dimen.abc_alert_dialog_button_bar_height);
    
    

    /**
     * Each detail code below is 0x80f8 in the upper 16 bits and a distinguishing value in the
     * lower bits, which is the form that convertErrorCode produces.
     */
    static final int ERROR_DETAIL_INVALID_PARAMETER             =   (0x80f8000e);
    static final int ERROR_DETAIL_INTERNAL_ERROR                =   (0x80f80901);
    static final int ERROR_DETAIL_NO_NETWORK                    =   (0x80f80801);
    static final int ERROR_DETAIL_NO_RESPONSE                   =   (0x80f80802);
    static final int ERROR_DETAIL_NETWORK_DISCONNECTED          =   (0x80f80803);
    static final int ERROR_DETAIL_AUTH_FAILURE                  =   (0x80f80006);
    static final int ERROR_DETAIL_NO_MEMORY                     =   (0x80f80005);
    static final int ERROR_DETAIL_MAX_USER                      =   (0x80f80007);
    static final int ERROR_DETAIL_PROHIBITED                    =   (0x80f80009);
    static final int ERROR_DETAIL_ALREADY_CONNECTED_SYSCOMP     =   (0x80f80008);
    static final int ERROR_DETAIL_ALREADY_CONNECTED_GAMECOMP    =   (0x80f80011);
    static final int ERROR_DETAIL_NO_SUCH_GAME                  =   (0x80f8000c);
    static final int ERROR_DETAIL_NOT_AUTHENTICATED             =   (0x80f8000b);
    static final int ERROR_DETAIL_NO_LOCAL_ACCOUNT              =   (0x80f80015);
    static final int ERROR_DETAIL_NO_CLIENT                     =   (0x80f8000f);
    static final int ERROR_DETAIL_BUSY                          =   (0x80f80001);
    static final int ERROR_DETAIL_DOWNLOADING                   =   (0x80f8000d);
    static final int ERROR_DETAIL_ANOTHER_USER_IS_ACTIVE        =   (0x80f80012);
    static final int ERROR_DETAIL_BOOTING                       =   (0x80f80010);
    static final int ERROR_DETAIL_PIN_IS_NEEDED                 =   (0x80f80014);
    static final int ERROR_DETAIL_PASSCODE_IS_NEEDED            =   (0x80f80016);
    static final int ERROR_DETAIL_ALREADY_LOGGED_OUT            =   (0x80f8001b);
    static final int ERROR_DETAIL_TOO_MANY_REGISTERED_DEVICESD  =   (0x80f8001a);
    static final int ERROR_DETAIL_LOGIN_MGR_BUSY                =   (0x80f8001e);
    static final int ERROR_DETAIL_PIN_IS_UNMATCHED              =   (0x80f80017);
    static final int ERROR_DETAIL_PASSCODE_IS_UNMATCHED         =   (0x80f80018);
    static final int ERROR_DETAIL_OSK_USED_BY_ANOTHER_USER      =   (0x80f80013);
    static final int ERROR_DETAIL_CLIENT_MUST_UPDATE            =   (0x80f80002);
    static final int ERROR_DETAIL_SERVER_OBSOLETE               =   (0x80f80003);
    
    static final int ERROR_DETAIL_SIGNIN_LOGIN_GENERIC          =   (0x80f80b01);
    static final int ERROR_DETAIL_SIGNIN_OAUTH_GENERIC          =   (0x80f80a01);
    
    /**
     * Turns a raw code into the 0x80f8xxxxx form only when its top nibble is zero, by ORing in
     * 0x80f80000 and keeping the low 28 bits. For example, 0x0000000e becomes 0x80f8000e
     * (ERROR_DETAIL_INVALID_PARAMETER), and 0 becomes 0x80f80000. A code such as 0x80f80801
     * already has high bits set, so it is returned unchanged.
     */
    static int convertErrorCode(int code) {
        int errorCode = 0;

        // Any negative int has bit 31 set, so this test always sends negative codes to the
        // pass-through branch.
        if ((code & 0xf0000000) == 0) {
            errorCode = 0x80f80000 | (code & 0x0fffffff);
        } else {
            errorCode = code;
        }
        return errorCode;
    }
    
}
