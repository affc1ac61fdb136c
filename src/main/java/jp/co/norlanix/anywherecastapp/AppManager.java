/*
 * Process-wide holder for the application context, one PS4Communication, a cache of asset fonts
 * and the last announcement toast. Create must run before any static accessor, because every
 * accessor goes through the single instance and fails with a NullPointerException before Create or
 * after Destroy. Fonts are loaded once per file name and then reused. Announcements are short
 * toasts pinned near the top of the screen.
 */
package jp.co.norlanix.anywherecastapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbezo.ps4communication.PS4Communication;

import java.util.HashMap;
import java.util.Map;

public class AppManager {
    public static final String APP_NAME = "anywhereVR";
    /**
     * Null until Create runs, and null again after Destroy.
     */
    private static AppManager instance;

    /**
     * When true, a new announcement cancels the one still showing instead of queueing behind it.
     */
    private boolean bToastCancelable = true;
    private Toast mToast;

    private PS4Communication ps4com;
    private Context context;
    private Map<String, Typeface> fontMap;
    private Point displaySize = new Point(0, 0);

    private static final String DefaultCustomFont = "FOT-UDKakugo_LargePr6N-M.otf";

    public static AppManager getInstance() {
        return instance;
    }

    public static Context getContext() {
        // Returns the application context of whatever context was passed to Create, so callers get
        // the process-lived context even if an Activity was passed.
        return getInstance().context.getApplicationContext();
    }

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    public static String getPrefs(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void putPrefs(String key, String value) {
        // commit writes synchronously and blocks the caller until the value is stored.
        getPreferences().edit().putString(key, value).commit();
    }

    public static PS4Communication getPS4Communication() {
        return instance.ps4com;
    }

    public static Typeface getDefaultCustomFont() {
        return findCustomFont(DefaultCustomFont);
    }

    public static Typeface findCustomFont(String font) {
        // The first request for a name loads assets/fonts/<name> and caches it; later calls return
        // the same Typeface object.
        if (!getInstance().fontMap.containsKey(font)) {
            Typeface typeface = Typeface.createFromAsset(AppManager.getContext().getAssets(), "fonts/" + font);
            getInstance().fontMap.put(font, typeface);
        }
        return getInstance().fontMap.get(font);
    }

    public static void showAnnouncement(String text) {
        Toast toast = getInstance().mToast;
        if (getInstance().bToastCancelable && toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(getContext(), text, Toast.LENGTH_SHORT);
        // The standard toast layout holds its text in android.R.id.message; the null check skips
        // centring if that view is absent.
        TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
        if (tv != null) {
            tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        // The offset is read in pixels from a dimension resource and pushes the toast down from
        // the top edge.
        int y = getContext().getResources().getDimensionPixelSize(R.dimen.announcement_offset_y);
        toast.setGravity(Gravity.TOP, 0, y);
        toast.show();

        // The toast is kept so the next announcement can cancel it.
        getInstance().mToast = toast;
    }

    public static void showAnnouncement(String format, Object... args) {
        showAnnouncement(String.format(format, args));
    }

    public static void setAnnouncementCancelable(boolean cancelable) {
        getInstance().bToastCancelable = cancelable;
    }

    /**
     * Ids 1 to 5 identify user data kinds, and toByte narrows each to a single byte.
     */
    public enum UserDataType {
        Notification(1),
        Orientation(2),
        DisplaySize(3),
        CastWatchDog(4),
        CastStop(5);

        private final int id;
        UserDataType(int id) { this.id = id; }
        public byte toByte() { return (byte)id; }
    }

    public static void Create(Context context) {
        AppManager.instance = new AppManager();
        // constructor fills ps4com and fontMap before the context is stored.
        AppManager.instance.constructor();
        AppManager.instance.context = context;
    }

    public static void Destroy() {
        if (AppManager.instance != null) {
            AppManager.instance.destructor();
            AppManager.instance = null;
        }
    }

    private void constructor() {
        ps4com = new PS4Communication();
        fontMap = new HashMap<String, Typeface>();
    }

    private void destructor() {
        ps4com = null;
        fontMap = null;
        context = null;
    }

    /**
     * Distinct request codes let activity results tell screen capture, notification listener,
     * overlay and debug requests apart.
     */
    public static final int REQUEST_CODE_SCREEN_CAPTURE = 1;
    public static final int REQUEST_CODE_NOTIFICATION_LISTENER = 2;
    public static final int REQUEST_CODE_OVERLAY_PERMISSION = 3;
    public static final int REQUEST_CODE_DEBUG = 99;
}
