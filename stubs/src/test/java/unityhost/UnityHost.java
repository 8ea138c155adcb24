/*
 * Stand-in for the Unity host (the engine can't run here), run under Robolectric. It does Unity's
 * and Android's part and no more: creates the game's activity and sets UnityPlayer.currentActivity,
 * starts the game server stand-in on loopback, reads a calls file (one call a line, "#" starts a
 * comment) and calls the project's classes by reflection as AndroidJavaClass / AndroidJavaObject
 * do, runs the main looper after each line, prints each call, its return value, each
 * UnitySendMessage, each log line, each MessageDispatcher message and each activity the app starts, and creates
 * the app's own activities.
 *   Class.method(args)        arguments are JSON values; an object becomes a HashMap<String, String>,
 *                             an array of numbers an int[], and the word activity the current activity
 *   @result REQUEST RESULT {extras}   hands an activity result to the activity that asked for it
 *   @open URL                 delivers a browser's redirect to the app (a VIEW intent)
 * ${server} in a line stands for the server stand-in's URL. Settings: -Dcalls=FILE, -Dserver.port=N.
 */
package unityhost;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import net.talveren.gamelib.core.GLDev;
import net.talveren.gamelib.core.MessageDispatcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    private static final String[] PACKAGES = {
            "net.talveren.gamelib.ggllibraryunity", "net.talveren.gamelib.core",
            "net.talveren.gamelib.socialkit.unity", "net.torbetec.wfsiap",
    };
    private static final long QUIET_MILLIS = 400;
    private static final long BOUND_MILLIS = 15000;

    public GameServer server;
    public Activity activity;
    /** The activity that asked for each request code. */
    private final Map<Integer, Activity> mRequesters = new HashMap<>();
    private final List<Activity> mActivities = new ArrayList<>();
    private final Map<Intent, Integer> mForResults = new java.util.IdentityHashMap<>();

    /** Runs the calls file named by -Dcalls. */
    @Test
    public void runCallsFile() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            run(line);
        }
    }

    /** Creates the game's activity and starts the server stand-in; a test calls it first. */
    public UnityHost start() throws Exception {
        server = new GameServer(Integer.getInteger("server.port", 0)).start();
        GLDev.Properties.put(GLDev.PARAM_DEV_ENDPOINT, server.url() + "/develop/log");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        mActivities.add(activity);
        ShadowLog.stream = System.out;
        // Unity's side of MessageDispatcher: a listener that shows each message.
        MessageDispatcher.getInstance().setMessageListener((code, message) -> System.out.println("onMessage " + code + " " + message));
        return this;
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /** Runs one line of a calls file and returns what it printed. */
    public String run(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return "";
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new TeeStream(console, printed), true));
        ShadowLog.stream = System.out;
        try {
            System.out.println("> " + line);
            line = line.replace("${server}", server.url());
            if (line.startsWith("@result ")) {
                deliverResult(line.substring(8).trim());
            } else if (line.startsWith("@open ")) {
                open(line.substring(6).trim());
            } else {
                call(line);
            }
            settle();
        } finally {
            System.setOut(console);
            ShadowLog.stream = console;
        }
        return printed.toString("UTF-8");
    }

    private void call(String line) throws Exception {
        int dot = line.indexOf('.');
        int paren = line.indexOf('(');
        Class<?> type = findClass(line.substring(0, dot).trim());
        String name = line.substring(dot + 1, paren).trim();
        JSONArray args = new JSONArray("[" + line.substring(paren + 1, line.lastIndexOf(')')) + "]");
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length()) continue;
            Object[] values = convertAll(method.getParameterTypes(), args);
            if (values == null) continue;
            Object target = Modifier.isStatic(method.getModifiers()) ? null : singleton(type);
            Object result;
            try {
                result = method.invoke(target, values);
            } catch (java.lang.reflect.InvocationTargetException e) {
                System.out.println("! " + e.getCause());
                return;
            }
            if (method.getReturnType() != void.class) System.out.println("= " + result);
            return;
        }
        System.out.println("! no method " + type.getSimpleName() + "." + name + " for " + args);
    }

    /** UnityPluginPayment.instance(), or getInstance() where a class has that. */
    private static Object singleton(Class<?> type) throws Exception {
        try {
            return type.getMethod("instance").invoke(null);
        } catch (NoSuchMethodException e) {
            return type.getMethod("getInstance").invoke(null);
        }
    }

    private static Class<?> findClass(String simpleName) throws ClassNotFoundException {
        for (String pkg : PACKAGES) {
            try {
                return Class.forName(pkg + "." + simpleName);
            } catch (ClassNotFoundException ignore) {}
        }
        throw new ClassNotFoundException(simpleName);
    }

    private Object[] convertAll(Class<?>[] types, JSONArray args) throws JSONException {
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object value = args.get(i);
            Class<?> t = types[i];
            if (value == JSONObject.NULL) {
                if (t.isPrimitive()) return null;
                values[i] = null;
            } else if ("activity".equals(value) && t.isAssignableFrom(Activity.class)) {
                values[i] = UnityPlayer.currentActivity;
            } else if (value instanceof JSONObject && t.isAssignableFrom(HashMap.class)) {
                HashMap<String, String> map = new HashMap<>();
                JSONObject object = (JSONObject) value;
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, object.getString(key));
                }
                values[i] = map;
            } else if (value instanceof JSONArray && t.isArray()) {
                JSONArray array = (JSONArray) value;
                Object out = Array.newInstance(t.getComponentType(), array.length());
                for (int j = 0; j < array.length(); j++) {
                    Array.set(out, j, t.getComponentType() == int.class ? (Object) array.getInt(j) : array.getString(j));
                }
                values[i] = out;
            } else if (value instanceof Number && (t == int.class || t == Integer.class)) {
                values[i] = ((Number) value).intValue();
            } else if (value instanceof Number && (t == long.class || t == Long.class)) {
                values[i] = ((Number) value).longValue();
            } else if (value instanceof Number && (t == double.class || t == float.class)) {
                values[i] = t == double.class ? (Object) ((Number) value).doubleValue() : (Object) ((Number) value).floatValue();
            } else if (value instanceof Boolean && (t == boolean.class || t == Boolean.class)) {
                values[i] = value;
            } else if (value instanceof String && t == String.class) {
                values[i] = value;
            } else {
                return null;
            }
        }
        return values;
    }

    /** "@result REQUEST RESULT {extras}": the result of the activity started for REQUEST. */
    private void deliverResult(String text) throws JSONException {
        String[] parts = text.split("\\s+", 3);
        int request = Integer.parseInt(parts[0]);
        Intent data = new Intent();
        if (parts.length > 2) {
            JSONObject extras = new JSONObject(parts[2]);
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.putExtra(key, extras.getString(key));
            }
        }
        Activity requester = mRequesters.getOrDefault(request, mActivities.get(mActivities.size() - 1));
        shadowOf(requester).callOnActivityResult(request, Integer.parseInt(parts[1]), data);
    }

    /** "@open URL": the browser comes back to the app through a VIEW intent. */
    private void open(String url) throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            System.out.println("! nothing opens " + url);
            return;
        }
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        createActivity(intent);
    }

    private void createActivity(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        mActivities.add(Robolectric.buildActivity(type, intent).setup().get());
    }

    /** Runs the main looper until nothing has happened for a while, within a bound. */
    private void settle() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + BOUND_MILLIS;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            boolean busy = !looper.isIdle() || handleStartedActivities();
            looper.idleFor(Duration.ofMillis(20));
            if (busy || !looper.getNextScheduledTaskTime().isZero()) quietSince = System.currentTimeMillis();
            if (System.currentTimeMillis() - quietSince > QUIET_MILLIS) break;
            Thread.sleep(20);
        }
    }

    /** Prints each activity started since the last look and creates those of the app. */
    private boolean handleStartedActivities() throws ClassNotFoundException {
        boolean any = false;
        Intent intent;
        while ((intent = nextStartedActivity()) != null) {
            any = true;
            Integer request = mForResults.remove(intent);
            System.out.println((request == null ? "startActivity " : "startActivityForResult " + request + " ") + describe(intent));
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(pkg)) {
                createActivity(intent);
            }
        }
        return any;
    }

    /** Notes request codes first: an activity just created may have started one for a result. */
    private Intent nextStartedActivity() {
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (forResult.requestCode < 0) continue;
            mForResults.put(forResult.intent, forResult.requestCode);
            mRequesters.put(forResult.requestCode, mActivities.get(mActivities.size() - 1));
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.toUri(0));
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                text.append(' ').append(key).append('=').append(intent.getExtras().get(key));
            }
        }
        return text.toString();
    }

    /** Writes to the console and keeps a copy. */
    private static class TeeStream extends java.io.OutputStream {
        private final java.io.OutputStream a;
        private final java.io.OutputStream b;

        TeeStream(java.io.OutputStream a, java.io.OutputStream b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }
    }
}
