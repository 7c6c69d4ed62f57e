/*
 * Stand-in for the Unity engine's side of the game and for the phone it runs on: runs MainActivity
 * under Robolectric and plays the calls that Unity's scripts would make and what the user and the
 * phone do, read from a calls file, one a line, fields separated by tabs:
 *   method<TAB>arg<TAB>arg...   a public method of MainActivity, arguments converted to its types
 *   Class.method<TAB>arg...     a public static method of a class of the game's package
 *   click<TAB>id-name           taps the view with that id in the newest window the app opened
 *   type<TAB>id-name<TAB>text   types into a text field
 *   back                        presses the back key on the newest activity or dialog
 *   show                        prints the texts of the newest activity or dialog
 *   wait<TAB>ms                 moves the clock on; the alarms that fall due go off
 *   broadcast<TAB>action        sends a system broadcast to the app's receivers
 *   push<TAB>text               the push server sends this install a message
 * It prints each return value, each failed call (! ...), the app's log, the toasts and
 * notifications it shows, and what the SDK server stand-in received; the UnityPlayer stand-in
 * prints each UnitySendMessage. Activities and services the app starts are created as Android
 * would, and the SDK server stand-in answers the SDK.
 * Run: mvn -q test-compile exec:exec -Dcalls=FILE
 */
package standin;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.jallevel.XProject.MainActivity;
import com.peldevik.overseas.sdk.common.config.SdkConstants;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The services running in the app, and each start of one that has been run. */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Set<Intent> serviceStarts = Collections.newSetFromMap(new IdentityHashMap<>());
    private static Application phone;
    private static int startId;
    /** Under play: the server, and what has been printed of it and of the screen. */
    private static SdkServer server;
    private static int received, toasts;
    private static final Set<Notification> notifications = Collections.newSetFromMap(new IdentityHashMap<>());

    public static void main(String[] args) {
        System.setProperty("unity.calls", args[0]);
        Result result = new JUnitCore().run(Request.method(UnityHost.class, "play"));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        // The app's log as logcat shows it, without the lines of Android's and the libraries' own.
        ShadowLog.stream = new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                if (!line.matches("./(LifecycleMonitor|WindowOnBackDispatcher|PackageManager|MediaPlayer|Bundle|AppsFlyer.*): .*")) {
                    super.println(line);
                }
            }

            @Override
            public void println(Object stackTraceLine) {
            }
        };
        server = startServer();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = launch();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("unity.calls")))) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\t", -1);
            System.out.println("> " + String.join(" ", parts));
            try {
                play(activity, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                settle();
            } catch (Exception e) {
                // Unity logs a failed call and the game goes on.
                System.out.println("! " + (e instanceof InvocationTargetException ? e.getCause() : e));
            }
        }
        finishAll();
        server.stop();
    }

    private static void play(MainActivity activity, String verb, String[] args) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        switch (verb) {
            case "click":
                click(args[0]);
                return;
            case "type":
                type(args[0], args[1]);
                return;
            case "back":
                back();
                return;
            case "show":
                List<String> texts = new ArrayList<>();
                texts(newestWindow(), texts);
                System.out.println("screen: " + String.join(" | ", texts));
                return;
            case "wait":
                passTime(Long.parseLong(args[0]));
                return;
            case "broadcast":
                app.sendBroadcast(new Intent(args[0]));
                return;
            case "push":
                PushManager.getInstance().receiveMessage(args[0].getBytes(StandardCharsets.UTF_8));
                return;
            default:
                int dot = verb.indexOf('.');
                Object value = dot < 0 ? call(activity, verb, args)
                        : invoke(Class.forName(MainActivity.class.getPackage().getName() + "." + verb.substring(0, dot)),
                                null, verb.substring(dot + 1), args);
                if (value instanceof byte[]) {
                    System.out.println("= byte[" + ((byte[]) value).length + "]");
                } else if (value != Void.TYPE) {
                    System.out.println("= " + value);
                }
        }
    }

    /** Prints what the user sees appear (toasts, notifications) and what the server received. */
    private static void report() {
        Application app = RuntimeEnvironment.getApplication();
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (StatusBarNotification posted : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
            Notification n = posted.getNotification();
            // A service's bare foreground notification holds nothing of the app's own.
            boolean shown = (n.flags & Notification.FLAG_FOREGROUND_SERVICE) == 0;
            if (shown && notifications.add(n)) {
                System.out.println("notification " + posted.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        for (; received < server.received.size(); received++) {
            System.out.println("server received: " + server.received.get(received));
        }
    }

    /** Starts the SDK server stand-in and points the SDK at it. */
    public static SdkServer startServer() throws Exception {
        SdkServer server = new SdkServer();
        SdkConstants.serverUrl = server.url();
        return server;
    }

    /** Launches MainActivity from the launcher, as a fresh start of the app. */
    public static MainActivity launch() {
        stack.clear();
        SdkConstants.adUrl = "";
        SdkConstants.adKey = "";
        // A device decodes any sound file, and a player used in the wrong state reports an error.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        stack.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
        settle();
        return (MainActivity) top();
    }

    /** Calls a public method of MainActivity by name, converting each argument to its type. */
    public static Object call(MainActivity activity, String name, String... args) throws Exception {
        return invoke(MainActivity.class, activity, name, args);
    }

    /** Calls a public method of cls on target, or a static one when target is null. */
    private static Object invoke(Class<?> cls, Object target, String name, String... args) throws Exception {
        for (Method method : cls.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(name) && types.length == args.length
                    && (target != null || Modifier.isStatic(method.getModifiers()))) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = convert(args[i], types[i]);
                }
                Object value = method.invoke(target, values);
                return method.getReturnType() == Void.TYPE ? Void.TYPE : value;
            }
        }
        throw new NoSuchMethodException(name + " with " + args.length + " arguments");
    }

    private static Object convert(String arg, Class<?> type) {
        if (type == int.class) return Integer.parseInt(arg);
        if (type == long.class) return Long.parseLong(arg);
        if (type == float.class) return Float.parseFloat(arg);
        if (type == double.class) return Double.parseDouble(arg);
        if (type == boolean.class) return Boolean.parseBoolean(arg);
        return arg;
    }

    public static Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /**
     * Runs the UI thread's work until the app is quiet: posted tasks, answers of background
     * threads, activities started (created on top) and finished (destroyed, the one below
     * resumed).
     */
    public static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Application app = RuntimeEnvironment.getApplication();
        if (phone != app) {
            phone = app;
            services.clear();
            serviceStarts.clear();
        }
        long deadline = System.currentTimeMillis() + 15000;
        int quiet = 0;
        while (quiet < 15 && System.currentTimeMillis() < deadline) {
            boolean busy = !looper.isIdle() || httpInFlight();
            looper.idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                busy = true;
                start(started);
            }
            for (Intent service : shadowOf(app).getAllStartedServices()) {
                if (serviceStarts.add(service)) {
                    busy = true;
                    startService(service);
                }
            }
            if (!stack.isEmpty() && top().isFinishing()) {
                busy = true;
                stack.remove(stack.size() - 1).pause().stop().destroy();
                if (!stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().resume();
                }
            }
            if (server != null) {
                report();
            }
            if (busy) {
                quiet = 0;
            } else {
                quiet++;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Whether a thread is waiting on an HTTP answer (the SDK server, the ad image). */
    private static boolean httpInFlight() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith("sun.net.www.protocol.http.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The app's class that an intent names, or null for another app's. */
    private static Class<?> appClass(Intent intent) {
        try {
            return intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static void start(Intent intent) {
        Class<?> cls = appClass(intent);
        if (cls == null || !Activity.class.isAssignableFrom(cls)) {
            System.out.println("started outside the app: " + intent);
            return;
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && below.get().getClass() == cls) {
            below.newIntent(intent);
            return;
        }
        if (below != null) {
            below.pause();
        }
        stack.add(Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup());
        if (below != null) {
            below.stop();
        }
    }

    /** A start of one of the app's services: created on its first start, then given the intent. */
    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        Class<?> cls = appClass(intent);
        if (cls == null || !Service.class.isAssignableFrom(cls)) {
            System.out.println("started outside the app: " + intent);
            return;
        }
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
            services.put(cls, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * The clock moves on by ms, in real time as the app reads it, and each alarm goes off when it
     * falls due, a repeating one again at each interval.
     */
    public static void passTime(long ms) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        long end = System.currentTimeMillis() + ms;
        while (true) {
            for (ScheduledAlarm due = due(alarms, end); due != null; due = due(alarms, end)) {
                alarms.fireAlarm(due);
                settle();
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return;
            }
            Thread.sleep(Math.min(left, 50));
            looper.idleFor(Duration.ofMillis(Math.min(left, 50)));
        }
    }

    /** An alarm due now, and by end, on the wall clock. */
    private static ScheduledAlarm due(ShadowAlarmManager alarms, long end) {
        long now = System.currentTimeMillis();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            long due = wallClock ? alarm.triggerAtTime : alarm.triggerAtTime - SystemClock.elapsedRealtime() + now;
            if (due <= Math.min(now, end)) {
                return alarm;
            }
        }
        return null;
    }

    /** Destroys every activity, newest first. */
    public static void finishAll() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
            controller.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view with that id (the app's ids, then Android's) in the newest window that has one. */
    public static View find(String idName) {
        Application app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        if (id == 0) {
            id = app.getResources().getIdentifier(idName, "id", "android");
        }
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View view = windows.getRootView(names[i]).findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        throw new IllegalStateException("no view " + idName + " in any window");
    }

    /** Closes the ad that the SDK shows before a login or quit goes on, once it has downloaded. */
    public static void closeAd() {
        for (int i = 0; i < 50; i++) {
            try {
                click("closeButton");
                return;
            } catch (IllegalStateException notYet) {
                settle();
            }
        }
        click("closeButton");
    }

    public static void click(String idName) {
        find(idName).performClick();
        settle();
    }

    /** The root view of the top activity's newest shown dialog, else of the activity itself. */
    private static View newestWindow() {
        Window window = top().getWindow();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View root = windows.getRootView(names[i]);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            if (params.token == window.getAttributes().token && root != window.getDecorView() && root.isShown()) {
                return root;
            }
        }
        return window.getDecorView();
    }

    /** The texts of the shown views under view, in order: titles, messages, fields, buttons. */
    private static void texts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The phone's back key, pressed and released on the newest activity or dialog window. */
    public static void back() {
        View root = newestWindow();
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    public static void type(String idName, String text) {
        ((TextView) find(idName)).setText(text);
    }
}
