/*
 * Stand-in for the home-widget plugin code that DmiSummaryWidgetProvider calls: scheduled widget
 * updates. store keeps the times as a JSON array under "scheduledUpdates." + the provider's class
 * name in "InternalHomeWidgetPreferences"; schedule sets one alarm per time that sends
 * APPWIDGET_UPDATE with that provider's widget ids to it; clear removes the stored times and
 * cancels those alarms.
 */
package homewidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONArray;

public final class ScheduledUpdates {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("InternalHomeWidgetPreferences", Context.MODE_PRIVATE);
    }

    private static Intent update(Context context, String name) {
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(context.getPackageName(), name));
    }

    public static void store(Context context, String name, List<Long> times) {
        preferences(context).edit()
                .putString("scheduledUpdates." + name, new JSONArray(times).toString())
                .commit();
    }

    public static void schedule(Context context, String name, List<Long> times) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        int[] ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context.getPackageName(), name));
        for (int i = 0; i < times.size(); i++) {
            alarms.set(AlarmManager.RTC_WAKEUP, times.get(i), PendingIntent.getBroadcast(context, i,
                    update(context, name).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    public static void clear(Context context, String name) {
        preferences(context).edit().remove("scheduledUpdates." + name).commit();
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        for (int i = 0; ; i++) {
            PendingIntent alarm = PendingIntent.getBroadcast(context, i, update(context, name),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (alarm == null) {
                return;
            }
            alarms.cancel(alarm);
            alarm.cancel();
        }
    }
}
