/*
 * Stand-in for the Unity engine's side of the game: runs MainActivity under Robolectric and plays
 * the calls that Unity's scripts would make, read from a calls file, one a line:
 *   method<TAB>arg<TAB>arg...   a public method of MainActivity, arguments converted to its types
 *   click<TAB>id-name           taps the view with that id in the newest window the app opened
 *   type<TAB>id-name<TAB>text   types into a text field
 *   back                        presses the back key on the newest activity or dialog
 * It prints each return value and the app's log; the UnityPlayer stand-in prints each UnitySendMessage. Activities
 * the app starts are created as Android would, and the SDK server stand-in answers the SDK.
 * Run: mvn -q test-compile exec:exec -Dcalls=FILE
 */
package standin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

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
        SdkServer server = startServer();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.RECORD_AUDIO);
        MainActivity activity = launch();
        int reported = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("unity.calls")))) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\t");
            System.out.println("> " + String.join(" ", parts));
            if (parts[0].equals("click")) {
                click(parts[1]);
            } else if (parts[0].equals("type")) {
                type(parts[1], parts[2]);
            } else if (parts[0].equals("back")) {
                back();
            } else {
                Object value = call(activity, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                if (value != Void.TYPE) {
                    System.out.println("= " + value);
                }
            }
            settle();
            for (; reported < server.received.size(); reported++) {
                System.out.println("server received: " + server.received.get(reported));
            }
        }
        finishAll();
        server.stop();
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
        for (Method method : MainActivity.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(name) && types.length == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    values[i] = convert(args[i], types[i]);
                }
                Object value = method.invoke(activity, values);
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
            Activity top = top();
            if (top.isFinishing() && stack.size() > 1) {
                busy = true;
                stack.remove(stack.size() - 1).pause().stop().destroy();
                stack.get(stack.size() - 1).restart().resume();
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

    private static void start(Intent intent) {
        Class<?> cls;
        try {
            cls = intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            cls = null;
        }
        if (cls == null || !Activity.class.isAssignableFrom(cls)) {
            System.out.println("started outside the app: " + intent);
            return;
        }
        ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
        if (below.get().getClass() == cls) {
            below.newIntent(intent);
            return;
        }
        below.pause();
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) cls, intent);
        stack.add(controller.setup());
        below.stop();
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

    /** The phone's back key, pressed and released on the newest activity or dialog window. */
    public static void back() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View root = windows.getRootView(names[i]);
            if (root.getClass().getSimpleName().equals("DecorView")) {
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            }
        }
        settle();
    }

    public static void type(String idName, String text) {
        ((TextView) find(idName)).setText(text);
    }
}
