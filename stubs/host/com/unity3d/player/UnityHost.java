// Stand-in for the Unity engine as the host of this plugin, run under Robolectric (the Android
// host). It does Unity's part and no more: starts the user-center stand-in, lets Robolectric
// create GDApplication from the manifest, launches GDSplash and the GDActivity it starts, then
// reads game lines from standard input until EOF:
//   a JSON object (or any other text)  -> GDActivity.GameSendMessageToSDK(line)
//   call <class> <method> [arg ...]    -> that public static method, as AndroidJavaClass does;
//                                         <class>.<staticField> or <class>.<staticMethod>() in
//                                         place of <class> calls the method on that object
//   wait <seconds>                     -> keeps the main looper running that long
// Arguments fill the parameters in order (String, int, long, float, boolean, byte[] as Base64,
// JSONObject, a Context as <class>.<staticField>; "-" is null, "" the empty string); each interface parameter gets a
// proxy printing "callback <Interface>.<method> <args>", as AndroidJavaProxy does. Return values
// print as "return <value>". A permission request is answered as Android does when the user
// declines: with the permissions' current state. At EOF GDActivity is paused, stopped and destroyed.
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;

import com.lanralor.plugin.GDActivity;
import com.lanralor.plugin.GDSplash;
import com.snail.antifake.jni.EmulatorCheckService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import usercenter.UserCenterServer;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.err;
        Application app = RuntimeEnvironment.getApplication();
        UserCenterServer server = UserCenterServer.start(serverPort(app));
        ActivityController<GDActivity> game = launch(app);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                if (line.startsWith("call ")) {
                    call(line.substring(5).trim());
                } else if (line.startsWith("wait ")) {
                    runLooperFor(Duration.ofMillis((long) (Double.parseDouble(line.substring(5).trim()) * 1000)));
                } else {
                    GDActivity.GameSendMessageToSDK(line);
                }
            } catch (Throwable t) {
                Throwable cause = t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t;
                System.out.println("error " + cause);
                cause.printStackTrace();
            }
            settle();
            answerPermissionRequest(game.get());
        }
        game.pause().stop().destroy();
        settle();
        server.stop();
    }

    /**
     * Android's part of a permission request: with no user to grant it, the answer is the
     * permission's state in the package manager (granted when the manifest gives it at
     * install), as when the user declines what is not granted.
     */
    private static void answerPermissionRequest(GDActivity activity) throws InterruptedException {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answeredRequest) {
            return;
        }
        answeredRequest = request;
        int[] grants = new int[request.requestedPermissions.length];
        for (int i = 0; i < grants.length; i++) {
            grants[i] = activity.getPackageManager().checkPermission(request.requestedPermissions[i],
                    activity.getPackageName());
        }
        answerPermissionRequest(activity, request, grants);
    }

    /**
     * Delivers the answer to a permission request as Android does, through the result of the
     * system's request screen, so the activity takes a new request afterwards.
     */
    public static void answerPermissionRequest(Activity activity, ShadowActivity.PermissionsRequest request,
            int[] grants) throws InterruptedException {
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, answer);
        settle();
    }

    private static ShadowActivity.PermissionsRequest answeredRequest;

    /**
     * Launches GDSplash as the launcher does and brings up the GDActivity it starts.
     */
    public static ActivityController<GDActivity> launch(Application app) throws InterruptedException {
        // A bound service needs its binder named under Robolectric, as Android finds it itself.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EmulatorCheckService.class),
                Robolectric.setupService(EmulatorCheckService.class).onBind(new Intent()));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, GDSplash.class.getName());
        GDSplash splash = Robolectric.buildActivity(GDSplash.class, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<GDActivity> game = Robolectric.buildActivity(GDActivity.class, next).setup();
        settle();
        return game;
    }

    private static int serverPort(Application app) throws Exception {
        Properties properties = new Properties();
        try (InputStream stream = app.getAssets().open("GoodParam.properties")) {
            properties.load(stream);
        }
        return URI.create(properties.getProperty("serverIP")).getPort();
    }

    private static void call(String command) throws Exception {
        String[] parts = command.split("\\s+", 3);
        Object target = null;
        Class<?> type;
        try {
            type = Class.forName(parts[0]);
        } catch (ClassNotFoundException e) {
            target = resolve(parts[0]);
            type = target.getClass();
        }
        String[] args = parts.length > 2 ? parts[2].split("\\s+") : new String[0];
        Method method;
        try {
            method = find(type, parts[1], args.length, target == null);
        } catch (NoSuchMethodException e) {
            // An instance method of a class with a public no-argument constructor runs on a new
            // object, as AndroidJavaObject does.
            method = find(type, parts[1], args.length, false);
            target = type.getConstructor().newInstance();
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        boolean tokenPerParameter = types.length == args.length;
        for (int i = 0; i < types.length; i++) {
            if (types[i].isInterface()) {
                values[i] = proxy(types[i]);
                if (tokenPerParameter) {
                    next++;
                }
            } else {
                // The last parameter takes the rest of the line, so text may hold spaces.
                boolean last = next == args.length - 1 || i == types.length - 1;
                String arg = last ? String.join(" ", Arrays.copyOfRange(args, next, args.length)) : args[next];
                values[i] = convert(arg, types[i]);
                next++;
            }
        }
        Object result = method.invoke(target, values);
        if (method.getReturnType() != void.class) {
            System.out.println("return " + show(result));
        }
    }

    /**
     * A public method of that name whose parameters all take a token, or whose non-interface
     * parameters take the tokens (then each interface parameter gets a proxy).
     */
    private static Method find(Class<?> type, String name, int tokens, boolean isStatic) throws NoSuchMethodException {
        Method byValues = null;
        Method byAll = null;
        // Overloads are chosen by token count alone, and of several matches the last one listed
        // wins; Unity's AndroidJavaClass picks the overload from the types of the C# arguments.
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || Modifier.isStatic(method.getModifiers()) != isStatic) {
                continue;
            }
            int values = 0;
            for (Class<?> parameter : method.getParameterTypes()) {
                values += parameter.isInterface() ? 0 : 1;
            }
            if (method.getParameterCount() == tokens) {
                byAll = method;
            } else if (values == tokens || (values > 0 && values < tokens)) {
                byValues = method;
            }
        }
        if (byAll != null) {
            return byAll;
        }
        if (byValues != null) {
            return byValues;
        }
        throw new NoSuchMethodException(type.getName() + "." + name + " taking " + tokens + " argument(s)");
    }

    /**
     * <class>.<staticField> or <class>.<staticMethod>().
     */
    private static Object resolve(String reference) throws Exception {
        boolean isCall = reference.endsWith("()");
        String path = isCall ? reference.substring(0, reference.length() - 2) : reference;
        int dot = path.lastIndexOf('.');
        Class<?> owner = Class.forName(path.substring(0, dot));
        String member = path.substring(dot + 1);
        return isCall ? owner.getMethod(member).invoke(null) : owner.getField(member).get(null);
    }

    private static Object convert(String arg, Class<?> type) throws Exception {
        if (arg.equals("-")) {
            return null;
        }
        if (arg.equals("\"\"")) {
            return "";
        }
        if (type == int.class || type == Integer.class) {
            return Integer.parseInt(arg);
        } else if (type == long.class || type == Long.class) {
            return Long.parseLong(arg);
        } else if (type == float.class || type == Float.class) {
            return Float.parseFloat(arg);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(arg);
        } else if (type == byte[].class) {
            return Base64.decode(arg, Base64.DEFAULT);
        } else if (type == JSONObject.class) {
            return new JSONObject(arg);
        } else if (Context.class.isAssignableFrom(type)) {
            return resolve(arg);
        }
        return arg;
    }

    private static Object proxy(final Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals": return self == args[0];
                    case "hashCode": return System.identityHashCode(self);
                    default: return type.getSimpleName() + " proxy";
                }
            }
            StringBuilder line = new StringBuilder("callback " + type.getSimpleName() + "." + method.getName());
            for (Object arg : args == null ? new Object[0] : args) {
                line.append(' ').append(show(arg));
            }
            System.out.println(line);
            Class<?> returns = method.getReturnType();
            // Every callback returns false, 0 or null here, whereas AndroidJavaProxy runs the C#
            // method of that name and returns its result.
            if (returns == boolean.class) {
                return false;
            }
            if (returns.isPrimitive() && returns != void.class) {
                return returns == float.class || returns == double.class ? (Object) 0.0f : (Object) 0;
            }
            return null;
        });
    }

    private static String show(Object value) {
        if (value instanceof byte[]) {
            return Base64.encodeToString((byte[]) value, Base64.NO_WRAP);
        }
        if (value instanceof Object[]) {
            return Arrays.toString((Object[]) value);
        }
        return String.valueOf(value);
    }

    /**
     * Runs the main looper until no reply has arrived for a while (background requests post
     * their results to it), for at most ten seconds.
     */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 8 && System.currentTimeMillis() < end) {
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = idle ? quiet + 1 : 0;
            Thread.sleep(50);
        }
    }

    private static void runLooperFor(Duration duration) throws InterruptedException {
        long end = System.currentTimeMillis() + duration.toMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
