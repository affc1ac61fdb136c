/*
 * Listens for posted status-bar notifications and, while a cast is running, forwards each one that
 * has ticker text as a binary user-data message through CastTask. For each notification it looks
 * up the posting app's label and icon via PackageManager and turns the icon into a Bitmap.
 * NotificationCall then packs the title and the PNG-encoded icon into a byte payload. Nothing is
 * sent when no cast is active or when the notification has no ticker text.
 */
package jp.co.norlanix.anywherecastapp;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.zalbezo.ps4communication.CastTask;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class NotificationForwardService extends NotificationListenerService {

    private String TAG = this.getClass().getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        sbn.getId();
        String appName = getname(sbn.getPackageName());
        Drawable appIcon = geticon(sbn.getPackageName());
        Bitmap appIconBitmap = drawableToBitmap(appIcon);
        sbn.getPostTime();
        sbn.isClearable();
        sbn.isOngoing();

        // tickerText can be null.
        CharSequence contentsCS = sbn.getNotification().tickerText;
        CharSequence contentTitleCS = sbn.getNotification().extras.getCharSequence("android.title");
        CharSequence contentTextCS = sbn.getNotification().extras.getCharSequence("android.text");

        // Notifications without ticker text are dropped here, even when they carry a title or
        // text.
        if (contentsCS != null) {
            // Title and text may be missing even when tickerText is set.
            String contentTitle = contentTitleCS != null ? contentTitleCS.toString() : "";
            String contentText = contentTextCS != null ? contentTextCS.toString() : "";
            NotificationCall(sbn.getPackageName(), appName, appIconBitmap, contentsCS.toString(), contentTitle, contentText);
        }
    }

    /**
     * Returns 0 after sending and -1 when no cast is running. The payload is a zero byte, the
     * title bytes in the platform default charset, another zero byte, the 3-byte icon length, then
     * the PNG icon. For a 70000-byte icon the length bytes are 0x01, 0x11, 0x70. Only the low 24
     * bits of the length are written, so lengths up to 16,777,215 fit.
     */
    public int NotificationCall(String pakname, String name, Bitmap icon, String summary, String title, String text) {
        int ref = -1;
        if(CastTask.isCasting()) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 does not change the encoded bytes.
            icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] bicon = stream.toByteArray();
            byte[] bnull = new byte[]{0x00};
            name.getBytes();
            pakname.getBytes();
            summary.getBytes();
            byte[] btitle = title.getBytes();
            text.getBytes();
            // Icon length as 3 big-endian bytes.
            byte[] biconlen = new byte[]{(byte) ((bicon.length & 0x00ff0000) >> 16),
                    (byte) ((bicon.length & 0x0000ff00) >> 8), (byte) (bicon.length & 0x000000ff),};
            // The capacity is exactly the sum of the five parts, so bb.array() returns the filled
            // buffer with no trailing space.
            ByteBuffer bb = ByteBuffer.allocate(bnull.length + btitle.length + bnull.length + biconlen.length + bicon.length);
            bb.put(bnull);
            bb.put(btitle);
            bb.put(bnull);
            bb.put(biconlen);
            bb.put(bicon);
            // Tags the payload with the notification user-data type from AppManager.
            byte type = AppManager.UserDataType.Notification.toByte();
            CastTask.sendUserData(type, bb.array());
            ref = 0;
        }
        return ref;
    }

    /**
     * Reuses the bitmap already held by a BitmapDrawable. Any other drawable is drawn onto a new
     * ARGB_8888 bitmap at its intrinsic width and height, with bounds set to cover the whole
     * canvas.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) drawable;
            bitmap = bd.getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            drawable.setBounds(0, 0, c.getWidth(), c.getHeight());
            drawable.draw(c);
        }
        return bitmap;
    }

    /**
     * Returns the system's default app icon when the package is not found for this user.
     */
    public Drawable geticon(String pkname) {
        int flag = 0;
        Drawable app_icon = null;

        PackageManager pm = this.getPackageManager();
        try {
            // Flag 0 requests no extra ApplicationInfo data, since only the icon is read from it.
            ApplicationInfo app = this.getPackageManager().getApplicationInfo(pkname, flag);
            app_icon = pm.getApplicationIcon(app);
        } catch (PackageManager.NameNotFoundException e) {
            app_icon = pm.getDefaultActivityIcon();
        }
        return (app_icon);
    }

    /**
     * Returns the app's display label, or an empty string when the package cannot be found.
     */
    public String getname(String pkname) {
        int flag = 0;
        String app_name = "";

        PackageManager pm = this.getPackageManager();
        try {
            ApplicationInfo app = this.getPackageManager().getApplicationInfo(pkname, flag);
            app_name = pm.getApplicationLabel(app).toString();
        } catch (PackageManager.NameNotFoundException e) {
        }
        return (app_name);
    }
}
