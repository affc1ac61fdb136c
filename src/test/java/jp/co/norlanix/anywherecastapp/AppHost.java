package jp.co.norlanix.anywherecastapp;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone's system for the app under Robolectric, which only records what the app asks
 * for: it starts the activities and services that the app starts, destroys what finishes or is
 * stopped, grants screen capture, mirrors the top window into the capture surface, lets time pass,
 * and clicks, picks, slides, notifies and turns the device as a user would.
 */
public class AppHost {
    /** Below target 34 a device leaves this change off; Robolectric turns it on. */
    private static final long CALLBACK_BEFORE_CAPTURE = 269849258L;
    private static final String PROJECTION = "android.media.projection.IMediaProjection";

    final Application app = RuntimeEnvironment.getApplication();
    /** The activity stack, the top last. */
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Activities that a later one covers. */
    private final Set<ActivityController<? extends Activity>> covered = new HashSet<>();
    final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** What the app asked of other apps, such as a settings screen. */
    final List<Intent> outside = new ArrayList<>();
    private ServiceController<NotificationForwardService> notificationListener;
    private long clock;
    private long lastFrame;
    private int startId;
    private int notificationId;
    /** Whether the app stopped a screen capture that the user allowed. */
    boolean projectionStopped;

    /** Starts the app from its launcher activity, with the discovery setting pointed at broadcast. */
    public AppHost start(String broadcast) {
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.emptySet(), Collections.singleton(CALLBACK_BEFORE_CAPTURE)));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_broadcast_address", broadcast).commit();
        notificationListener = Robolectric.buildService(NotificationForwardService.class).create();
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        clock = System.currentTimeMillis();
        return this;
    }

    /** Lets the app run for ms of real time, doing the system's part as it goes. */
    public void waitFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            pump();
            try {
                Thread.sleep(Math.min(20, Math.max(0, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        pump();
    }

    /** Lets the app run until the condition holds or ms have passed; tells whether it holds. */
    public boolean until(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            waitFor(20);
        }
        return true;
    }

    /** Runs the main looper as far as real time has gone, a frame at least, then does what the app asked for. */
    void pump() {
        long passed = Math.max(ShadowChoreographer.getFrameDelay().toMillis(), System.currentTimeMillis() - clock);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(passed));
        clock += passed;
        boolean more = true;
        while (more) {
            more = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                more = true;
                if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                    launch(intent);
                } else if (intent.getComponent() != null && intent.getComponent().getClassName().endsWith("MediaProjectionPermissionActivity")) {
                    grantCapture();
                } else {
                    outside.add(intent);
                }
            }
            for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
                if (controller.get().isFinishing()) {
                    more = true;
                    activities.remove(controller);
                    (covered.remove(controller) ? controller : controller.pause().stop()).destroy();
                    if (!activities.isEmpty() && covered.remove(top())) {
                        top().restart().resume().windowFocusChanged(true);
                    }
                }
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                more = true;
                ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
                if (service == null) {
                    service = Robolectric.buildService(serviceClass(intent), intent).create();
                    services.put(intent.getComponent().getClassName(), service);
                    addAccelerometer(service.get());
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
                if (service != null) {
                    more = true;
                    service.destroy();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        mirror();
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!activities.isEmpty() && !top().get().isFinishing()) {
                covered.add(top().pause().stop());
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            activities.add(controller);
            addAccelerometer(controller.get());
            focus(controller.setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Gives a shown window the focus once a frame has laid it out, as the paused choreographer lays it out only then. */
    private static void focus(ActivityController<? extends Activity> controller) {
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        controller.windowFocusChanged(true);
    }

    ActivityController<? extends Activity> top() {
        return activities.get(activities.size() - 1);
    }

    /** The user allows screen capture: the result holds a projection stand-in as the system's does. */
    private void grantCapture() {
        ShadowActivity activity = shadowOf(top().get());
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        try {
            Class<?> projection = Class.forName(PROJECTION);
            Binder binder = new Binder();
            Object stand = Proxy.newProxyInstance(projection.getClassLoader(), new Class<?>[] {projection},
                    (proxy, method, args) -> {
                        projectionStopped |= method.getName().equals("stop");
                        return method.getName().equals("asBinder") ? binder : defaultValue(method.getReturnType());
                    });
            binder.attachInterface((IInterface) stand, PROJECTION);
            Bundle extras = new Bundle();
            extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
            activity.receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtras(extras));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object defaultValue(Class<?> type) {
        return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
    }

    /** About ten times a second, while a capture display exists, the top window goes to its surface. */
    private void mirror() {
        DisplayManager displays = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
        if (MirrorImageReader.capture == null || activities.isEmpty() || displays.getDisplays().length < 2 || System.currentTimeMillis() - lastFrame < 100) {
            return;
        }
        lastFrame = System.currentTimeMillis();
        MirrorImageReader.post(drawTopWindow());
    }

    /** The open dialog's window, or else the top activity's. */
    View topWindow() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().get().getWindow().getDecorView();
    }

    Bitmap drawTopWindow() {
        View window = topWindow();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        return bitmap;
    }

    Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ what a user does

    /** Clicks the view whose id name or text is name: in the open dialog first, else the activity. */
    public boolean tap(String name) {
        Dialog dialog = dialog();
        boolean done = (dialog != null && tap(dialog.getWindow().getDecorView(), name)) || tap(top().get().getWindow().getDecorView(), name);
        pump();
        return done;
    }

    private boolean tap(View view, String name) {
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
                if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(name)) {
                    span.onClick(view);
                    return true;
                }
            }
        }
        if (view.isClickable() && (name.equals(idName(view)) || view instanceof TextView && name.contentEquals(((TextView) view).getText()))) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                if (tap(group.getChildAt(i), name)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String idName(View view) {
        return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
    }

    /** Clicks row n of the open dialog's list. */
    public void pick(int n) {
        ListView list = find(dialog().getWindow().getDecorView(), ListView.class);
        View row = list.getChildAt(n - list.getFirstVisiblePosition());
        list.performItemClick(row != null ? row : list.getAdapter().getView(n, null, list), n, list.getAdapter().getItemId(n));
        pump();
    }

    /** Moves the open dialog's slider to step n, as a finger does, and lets go. */
    public void slide(int n) {
        SeekBar bar = find(dialog().getWindow().getDecorView(), SeekBar.class);
        int part = (bar.getHeight() - bar.getPaddingEnd() - bar.getPaddingStart()) / (bar.getMax() + 1);
        float y = bar.getPaddingEnd() + (bar.getMax() - n) * part + part / 2f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            long time = SystemClock.uptimeMillis();
            bar.onTouchEvent(MotionEvent.obtain(time, time, action, bar.getWidth() / 2f, y, 0));
        }
        pump();
    }

    /** Taps tab n of the top activity's tab bar; returns once the pages and the bar's line have come to rest. */
    public void tab(int n) {
        TabLayout tabs = top().get().findViewById(R.id.tabs);
        ViewPager pages = top().get().findViewById(R.id.container);
        tabs.getTabAt(n).select();
        until(() -> {
            pages.computeScroll(); // the step that drawing a frame takes
            ValueAnimator line = ReflectionHelpers.getField(tabs.getChildAt(0), "mIndicatorAnimator");
            return pages.getScrollX() == n * pages.getWidth() && (line == null || !line.isRunning());
        }, 2000);
    }

    /** The system posts a notification with this ticker and title to the app's listener. */
    public void notify(String text) {
        notify(text, app.getPackageName());
    }

    /** The same, from a package that need not be installed for this user. */
    public void notify(String text, String pkg) {
        Notification notification = new Notification.Builder(app).setSmallIcon(R.drawable.ic_notification)
                .setTicker(text).setContentTitle(text).build();
        notificationListener.get().onNotificationPosted(new StatusBarNotification(pkg, pkg,
                ++notificationId, null, Process.myUid(), Process.myPid(), notification, Process.myUserHandle(), null, System.currentTimeMillis()));
        pump();
    }

    /** The device turns: the accelerometer reads the new way down and the configuration follows. */
    public void turn(boolean landscape) {
        RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
        float[] gravity = landscape ? new float[] {9.8f, 0, 0} : new float[] {0, 9.8f, 0};
        for (SensorManager sensors : sensorManagers()) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(gravity)
                    .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        }
        Configuration configuration = app.getResources().getConfiguration();
        // A recreated activity's window is shown as the first one's was.
        focus(top().configurationChange(configuration).visible());
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        pump();
    }

    private List<SensorManager> sensorManagers() {
        List<SensorManager> managers = new ArrayList<>();
        managers.add((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        for (ServiceController<? extends Service> service : services.values()) {
            SensorManager sensors = (SensorManager) service.get().getSystemService(Context.SENSOR_SERVICE);
            if (!managers.contains(sensors)) {
                managers.add(sensors);
            }
        }
        return managers;
    }

    /** A phone has an accelerometer. */
    private static void addAccelerometer(Context context) {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
    }

    /** Ends the app as the system does when it is closed: every activity and service is destroyed. */
    public void quit() {
        if (notificationListener == null) {
            return;
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            (covered.remove(controller) ? controller : controller.pause().stop()).destroy();
        }
        activities.clear();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        notificationListener.destroy();
        MirrorImageReader.capture = null;
        Compatibility.clearOverrides();
    }

    // ------------------------------------------------------------------ what the screen shows

    /** What the screen shows: the top activity, the open dialog, texts, the latest toast, a picture. */
    public String show(File png) throws IOException {
        // drawn first: a frame ends what has scrolled far enough
        try (FileOutputStream file = new FileOutputStream(png)) {
            drawTopWindow().compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        StringBuilder out = new StringBuilder("activity " + top().get().getClass().getSimpleName() + "\n");
        if (dialog() != null) {
            out.append("dialog\n").append(dialogTexts());
        }
        out.append("screen\n");
        describe(top().get().getWindow().getDecorView(), out, "  ");
        out.append("toast ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        for (Intent intent : outside) {
            out.append("opened ").append(intent.getAction()).append("\n");
        }
        return out.append("picture ").append(png.getAbsolutePath()).append("\n").toString();
    }

    /** The open dialog's texts, buttons, list rows and slider, a line each. */
    String dialogTexts() {
        StringBuilder out = new StringBuilder();
        if (dialog() != null) {
            describe(dialog().getWindow().getDecorView(), out, "  ");
        }
        return out.toString();
    }

    private void describe(View view, StringBuilder out, String indent) {
        View parent = view.getParent() instanceof View ? (View) view.getParent() : null;
        if (view.getVisibility() != View.VISIBLE || parent != null
                && (view.getRight() <= parent.getScrollX() || view.getLeft() >= parent.getScrollX() + parent.getWidth())) {
            return;
        }
        if (view instanceof SeekBar) {
            String[] labels = view instanceof VerticalSeekBar ? ReflectionHelpers.getField(view, "labels") : null;
            SeekBar bar = (SeekBar) view;
            out.append(indent).append("slider at ").append(bar.getProgress()).append(" of 0..").append(bar.getMax());
            if (labels != null) {
                out.append(" ").append(String.join(" | ", labels));
            }
            out.append("\n");
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View shown = list.getChildAt(i - list.getFirstVisiblePosition());
                StringBuilder row = new StringBuilder();
                describe(shown != null ? shown : list.getAdapter().getView(i, null, list), row, "");
                out.append(indent).append("row ").append(i).append(": ").append(row.toString().replaceAll("(?m)^(text|button) ", "").trim().replace("\n", " / ")).append("\n");
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(view.isClickable() && !(view.getParent() instanceof ListView) ? "button " : "text ")
                    .append(((TextView) view).getText()).append("\n");
        } else if (view.isClickable() && !(view instanceof ViewGroup)) {
            out.append(indent).append("button ").append(idName(view)).append("\n");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out, indent);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
