/*
 * The start: runs the app in its host here, Robolectric, which does the system's and launcher's
 * part. It stores the values the Flutter side would have stored, creates MainActivity as the
 * system does, places one summary widget as a launcher does (APPWIDGET_ENABLED, then
 * APPWIDGET_UPDATE) and prints what the widget shows. -Dargs holds statements split by ";":
 *   key=value ...                  values the Flutter side stores in "HomeWidgetPreferences"
 *   call CHANNEL METHOD [k=v ...]  a method call as the Dart side makes it; prints the reply
 *   tap VIEW                       clicks a widget view (dmi_toggle, dmi_refresh, ...), waits for
 *                                  the broadcast's work and prints the widget again
 * The tests use the same host steps.
 */
package com.melrobex.oris;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class OrisStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String[] statements = System.getProperty("args", "").split(";");
        for (String statement : statements) {
            if (!statement.trim().matches("(call|tap) .*")) {
                for (String word : statement.trim().split("\\s+")) {
                    if (word.contains("=")) {
                        store(context, word.split("=", 2)[0], word.split("=", 2)[1]);
                    }
                }
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity started; channels: "
                + activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().handlers()
                        .keySet());
        print(placeWidget(context));
        for (String statement : statements) {
            String[] words = statement.trim().split("\\s+");
            if (words[0].equals("call")) {
                Map<String, Object> arguments = new HashMap<>();
                for (int i = 3; i < words.length; i++) {
                    arguments.put(words[i].split("=", 2)[0], words[i].split("=", 2)[1]);
                }
                System.out.println(statement.trim() + " -> "
                        + call(activity, words[1], words[2], arguments));
                Intent started = shadowOf(activity).getNextStartedActivity();
                if (started != null) {
                    System.out.println("  started: " + started);
                }
            } else if (words[0].equals("tap")) {
                System.out.println("tap " + words[1]);
                print(tap(context, words[1]));
            }
        }
    }

    static void store(Context context, String key, String value) {
        context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit()
                .putString(key, value).commit();
    }

    /** The device is online and Android creates the manifest's providers (WorkManager's start);
     * then a launcher places widget 1. Returns what it shows. */
    static View placeWidget(Context context) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class,
                "com.melrobex.oris.androidx-startup");
        ComponentName provider = new ComponentName(context, DmiSummaryWidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        shadowOf(manager).bindAppWidgetId(1, provider);
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
                .setComponent(provider));
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(manager).getViewFor(1);
    }

    static String call(MainActivity activity, String channel, String method, Map<String, ?> args) {
        String[] reply = {"no reply"};
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(channel,
                new MethodCall(method, args), new MethodChannel.Result() {
                    public void success(Object result) {
                        reply[0] = String.valueOf(result);
                    }

                    public void error(String code, String message, Object details) {
                        reply[0] = "error " + code;
                    }

                    public void notImplemented() {
                        reply[0] = "notImplemented";
                    }
                });
        return reply[0];
    }

    static View tap(Context context, String view) throws InterruptedException {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        settle(() -> shadowOf(manager).getViewFor(1).findViewById(context.getResources()
                .getIdentifier(view, "id", context.getPackageName())).performClick());
        return shadowOf(manager).getViewFor(1);
    }

    /** Does a host step, then waits for the main looper and the threads the step started. */
    static void settle(Runnable step) throws InterruptedException {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        step.run();
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(30000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() != View.NO_ID) {
            String name = view.getResources().getResourceEntryName(view.getId());
            System.out.println(view instanceof TextView
                    ? "  " + name + ": " + ((TextView) view).getText() : "  " + name);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
