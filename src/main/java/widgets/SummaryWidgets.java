/*
 * Repaints every placed summary widget from the "HomeWidgetPreferences" file, each from its own
 * options.
 */
package widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.melrobex.oris.DmiSummaryWidgetProvider;

/**
 * Re-renders the summary widgets.
 */
public final class SummaryWidgets {

    private SummaryWidgets() {}

    /**
     * Reads the preference file once, then builds each widget bound to DmiSummaryWidgetProvider
     * from those values and that widget's own options. With no widget placed, the loop does
     * nothing. SummarySync calls this before a fetch, to show progress, and again afterwards.
     */
    public static void refreshAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        SharedPreferences preferences =
                context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
        for (int appWidgetId : manager.getAppWidgetIds(
                new ComponentName(context, DmiSummaryWidgetProvider.class))) {
            manager.updateAppWidget(appWidgetId, DmiSummaryWidgetProvider.createRemoteViews(
                    context, preferences, manager.getAppWidgetOptions(appWidgetId)));
        }
    }
}
