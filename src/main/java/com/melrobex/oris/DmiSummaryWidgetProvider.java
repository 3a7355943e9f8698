/*
 * Renders the home-screen summary widget from string values in the "HomeWidgetPreferences" file
 * and keeps a background refresh queued. onUpdate and onAppWidgetOptionsChanged go through
 * createRemoteViews. On API 31+ that builds both the small and wide layouts; otherwise it picks
 * one by width. buildViews fills a layout according to the stored "dmi.state" and masks money
 * through maskedMoney when "dmi.hide_figures" is "1". onUpdate enqueues a unique periodic
 * DmiSummaryRefresh work that onDisabled cancels by the same name. onEnabled re-registers stored
 * scheduled update times that are still ahead.
 */
package com.melrobex.oris;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import homewidget.AppLaunch;
import homewidget.ScheduledUpdates;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The home-screen summary widget. It renders the day's figures from the keys stored in the
 * shared widget preferences and schedules their periodic refresh.
 */
public final class DmiSummaryWidgetProvider extends AppWidgetProvider {

    /** Shows an action button linked to its in-app route, or hides it. */
    public static void bindAction(
            Context context, RemoteViews views, int viewId, String route, boolean visible) {
        views.setViewVisibility(viewId, visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            return;
        }
        views.setOnClickPendingIntent(viewId, AppLaunch.pendingIntent(
                context, Uri.parse("oris://widget/" + route + "?homeWidget")));
    }

    /**
     * The attention count text, profit box, and sell and scan buttons are only set when layout is
     * the wide one. The hide flag is always read from the "HomeWidgetPreferences" file, not from
     * the preferences passed in.
     */
    public static RemoteViews buildViews(Context context, SharedPreferences preferences, int layout) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        // The reveal flag decides whether figures are masked on the home screen.
        SharedPreferences flags =
                context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
        // Only the exact string "1" hides figures; a missing or other value shows them.
        boolean hideFigures = "1".equals(flags.getString("dmi.hide_figures", null));

        String business = preferences.getString("dmi.business", null);
        if (business == null) {
            business = "";
        }
        // A missing or empty business name falls back to the title "Oris".
        views.setTextViewText(R.id.dmi_business, business.length() == 0 ? "Oris" : business);

        String state = preferences.getString("dmi.state", null);
        if (state == null) {
            state = "";
        }

        if (state.equals("figures")) {
            String saleDayValue = preferences.getString("dmi.updated_at", null);
            Long saleDay = StringsKt.toLongOrNull(saleDayValue == null ? "" : saleDayValue);
            // A missing or unparsable "dmi.updated_at" counts as today, so the date branch never
            // formats a null. A stored time from yesterday gives "Sales on" plus the medium date.
            boolean today = saleDay == null || isToday(saleDay);
            views.setTextViewText(R.id.dmi_label,
                    today ? "Sales today"
                          : "Sales on " + DateFormat.getDateInstance(DateFormat.MEDIUM)
                                  .format(new Date(saleDay)));
            // The wide layout shows the full sales figure, the small one the short form.
            views.setTextViewText(R.id.dmi_sales,
                    maskedMoney(hideFigures, preferences,
                            layout == R.layout.dmi_summary_wide ? "dmi.sales" : "dmi.sales_short"));
            String detail = preferences.getString("dmi.sales_detail", null);
            views.setTextViewText(R.id.dmi_detail, detail == null ? "" : detail);
            String attention = preferences.getString("dmi.attention", null);
            views.setTextViewText(R.id.dmi_attention, attention == null ? "" : attention);
            // Attention is shown in every figures case, and the wide layout then overwrites its
            // text with the count summary.
            views.setViewVisibility(R.id.dmi_attention, View.VISIBLE);

            if (layout == R.layout.dmi_summary_wide) {
                // Attention count → "All clear" or "N need attention".
                String countValue = preferences.getString("dmi.attention_count", null);
                // A missing or unparsable count becomes 0 and shows "All clear"; a stored "3"
                // shows "3 need attention".
                Integer count = StringsKt.toIntOrNull(countValue == null ? "" : countValue);
                int attentionCount = count != null ? count : 0;
                views.setTextViewText(R.id.dmi_attention, attentionCount > 0
                        ? attentionCount + " need attention" : "All clear");

                // Sell and scan are shown only when their stored flag is exactly "1".
                bindAction(context, views, R.id.dmi_button_sell, "sell",
                        "1".equals(preferences.getString("dmi.can_sell", null)));
                bindAction(context, views, R.id.dmi_button_scan, "scan",
                        "1".equals(preferences.getString("dmi.can_scan", null)));

                String profit = preferences.getString("dmi.profit", null);
                // The profit box is hidden when the stored profit is missing or empty, but its
                // label and value are still set below.
                boolean hasProfit = (profit == null ? "" : profit).length() > 0;
                views.setViewVisibility(R.id.dmi_profit_box, hasProfit ? View.VISIBLE : View.GONE);
                String profitLabel = preferences.getString("dmi.profit_label", null);
                if (profitLabel == null) {
                    profitLabel = "";
                }
                // A past day's figure is no longer "today's".
                views.setTextViewText(R.id.dmi_profit_label, today
                        ? profitLabel : profitLabel.replace(" today", ""));
                views.setTextViewText(R.id.dmi_profit,
                        maskedMoney(hideFigures, preferences, "dmi.profit"));
            }

            // Figures shown: offer the hide toggle and a refresh button.
            views.setViewVisibility(R.id.dmi_toggle, View.VISIBLE);
            views.setViewVisibility(R.id.dmi_refresh, View.VISIBLE);
            views.setImageViewResource(R.id.dmi_toggle,
                    hideFigures ? R.drawable.dmi_icon_eye_off : R.drawable.dmi_icon_eye);
            // Tapping the eye icon broadcasts TOGGLE_FIGURES to DmiActionReceiver. A mutability
            // flag must be given on API 31+ targets, and FLAG_UPDATE_CURRENT updates an existing
            // matching PendingIntent instead of making another.
            PendingIntent togglePi = PendingIntent.getBroadcast(context, 61,
                    new Intent(context, DmiActionReceiver.class)
                            .setAction("com.melrobex.oris.TOGGLE_FIGURES"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.dmi_toggle, togglePi);

            // The refresh button follows the same pattern with its own request code and sends
            // WIDGET_REFRESH.
            PendingIntent refreshPi = PendingIntent.getBroadcast(context, 62,
                    new Intent(context, DmiActionReceiver.class)
                            .setAction("com.melrobex.oris.WIDGET_REFRESH"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.dmi_refresh, refreshPi);
        } else if (state.equals("no_figures")) {
            // The role may not see the day's figures.
            views.setTextViewText(R.id.dmi_label, "Today");
            views.setTextViewText(R.id.dmi_sales, "Open Oris");
            views.setTextViewText(R.id.dmi_detail,
                    "Your role doesn't show the day's figures. Ask the business owner.");
            // Without figures there is nothing to mask or refresh, so attention, toggle and
            // refresh are hidden, and on the wide layout so are the profit box and buttons.
            views.setViewVisibility(R.id.dmi_attention, View.GONE);
            if (layout == R.layout.dmi_summary_wide) {
                views.setViewVisibility(R.id.dmi_profit_box, View.GONE);
                views.setViewVisibility(R.id.dmi_button_sell, View.GONE);
                views.setViewVisibility(R.id.dmi_button_scan, View.GONE);
            }
            views.setViewVisibility(R.id.dmi_toggle, View.GONE);
            views.setViewVisibility(R.id.dmi_refresh, View.GONE);
        } else {
            // Any other state asks the user to sign in.
            views.setTextViewText(R.id.dmi_label, "Today");
            views.setTextViewText(R.id.dmi_sales, "Sign in");
            views.setTextViewText(R.id.dmi_detail, "Open Oris to see today's sales here.");
            views.setViewVisibility(R.id.dmi_attention, View.GONE);
            if (layout == R.layout.dmi_summary_wide) {
                views.setViewVisibility(R.id.dmi_profit_box, View.GONE);
                views.setViewVisibility(R.id.dmi_button_sell, View.GONE);
                views.setViewVisibility(R.id.dmi_button_scan, View.GONE);
            }
            views.setViewVisibility(R.id.dmi_toggle, View.GONE);
            views.setViewVisibility(R.id.dmi_refresh, View.GONE);
        }

        // A refresh started within the last minute shows as in progress.
        String refreshingValue = preferences.getString("dmi.refreshing", null);
        Long refreshingSince =
                StringsKt.toLongOrNull(refreshingValue == null ? "" : refreshingValue);
        String timestamp = "";
        // A missing value counts as 0 and never falls in the window. A refresh stamped 30 000 ms
        // ago is greater than now minus 60 000, so "Refreshing…" shows; one stamped 90 000 ms ago
        // falls through to the update time.
        if ((refreshingSince != null ? refreshingSince : 0L)
                > System.currentTimeMillis() - DateUtils.MINUTE_IN_MILLIS) {
            timestamp = "Refreshing\u2026";
        } else {
            String updatedValue = preferences.getString("dmi.updated_at", null);
            Long updatedAt = StringsKt.toLongOrNull(updatedValue == null ? "" : updatedValue);
            // With no parsable update time the timestamp stays empty.
            if (updatedAt != null) {
                String time = android.text.format.DateFormat.getTimeFormat(context)
                        .format(new Date(updatedAt));
                // A same-day update shows only the time in the device's 12/24-hour setting, while
                // an older one is prefixed with the short date.
                timestamp = isToday(updatedAt)
                        ? "Updated " + time
                        : "Updated " + DateFormat.getDateInstance(DateFormat.SHORT)
                                .format(new Date(updatedAt)) + " " + time;
            }
        }
        views.setTextViewText(R.id.dmi_updated, timestamp);

        // The root view's click intent is built with a null URI instead of a route.
        views.setOnClickPendingIntent(R.id.dmi_widget_root, AppLaunch.pendingIntent(context, null));
        return views;
    }

    /**
     * A money figure as rendered on the home screen: when hidden, the text before its first
     * digit followed by dots; otherwise the stored value.
     */
    public static String maskedMoney(boolean hidden, SharedPreferences preferences, String key) {
        if (hidden) {
            String value = preferences.getString(key, null);
            if (value == null) {
                value = "";
            }
            // An empty or missing value returns empty, without dots, so an unset figure never
            // looks masked.
            if (value.length() == 0) {
                return value;
            }
            // The value is cut at its first digit, so "$1,250.00" becomes "$" and then "$••••"; a
            // value with no digit keeps all its text before the dots.
            for (int i = 0; i < value.length(); i++) {
                if (Character.isDigit(value.charAt(i))) {
                    value = value.substring(0, i);
                    break;
                }
            }
            return value.concat("\u2022\u2022\u2022\u2022");
        }
        // Unmasked, a missing value renders as an empty string.
        String value = preferences.getString(key, null);
        if (value == null) {
            return "";
        }
        return value;
    }

    /**
     * Compares calendar year and day-of-year in the default time zone, so "today" ends at the
     * device's midnight rather than 24 hours later.
     */
    public static boolean isToday(long millis) {
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        Calendar now = Calendar.getInstance();
        return then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    public static RemoteViews createRemoteViews(
            Context context, SharedPreferences preferences, Bundle options) {
        // The map keys are sizes in dp, and the launcher picks the entry that fits the widget's
        // current size, so both layouts are built on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // API 31+ hands the launcher both layouts keyed by size.
            Map<SizeF, RemoteViews> views = new LinkedHashMap<>();
            views.put(new SizeF(110f, 110f),
                    buildViews(context, preferences, R.layout.dmi_summary_small));
            views.put(new SizeF(250f, 110f),
                    buildViews(context, preferences, R.layout.dmi_summary_wide));
            return new RemoteViews(views);
        }
        // Older versions pick the layout from the reported minimum width.
        int minWidth = options == null
                ? 0
                : options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
        // Below API 31, missing options count as width 0. A reported minimum width of 180 picks
        // the small layout, and 250 or more picks the wide one.
        int fallbackLayout = minWidth >= 250
                ? R.layout.dmi_summary_wide : R.layout.dmi_summary_small;
        return buildViews(context, preferences, fallbackLayout);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
            int appWidgetId, Bundle newOptions) {
        SharedPreferences preferences =
                context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
        // Runs on resize, so below API 31 the layout is re-picked from the new minimum width.
        appWidgetManager.updateAppWidget(appWidgetId,
                createRemoteViews(context, preferences, newOptions));
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance is removed; the name must match the one onUpdate enqueues.
        WorkManager.getInstance(context).cancelUniqueWork("dmi-summary-refresh");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Re-register the stored scheduled updates that are still in the future.
        String name = getClass().getName();
        // The key is "scheduledUpdates." followed by this provider's class name, read from the
        // separate "InternalHomeWidgetPreferences" file.
        String stored = context.getSharedPreferences("InternalHomeWidgetPreferences", Context.MODE_PRIVATE)
                .getString("scheduledUpdates.".concat(name), null);
        List<Long> scheduled = Collections.emptyList();
        if (stored != null) {
            try {
                JSONArray array = new JSONArray(stored);
                List<Long> parsed = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    parsed.add(array.getLong(i));
                }
                // scheduled is replaced only after every element has parsed, so malformed JSON or
                // a non-number leaves it empty rather than half-filled.
                scheduled = parsed;
            } catch (JSONException ignored) {
            }
        }
        long now = System.currentTimeMillis();
        List<Long> upcoming = new ArrayList<>();
        for (Long time : scheduled) {
            // Times at or before now are dropped, so stored values of now−1000 and now+60000 keep
            // only now+60000.
            if (time > now) {
                upcoming.add(time);
            }
        }
        if (upcoming.isEmpty()) {
            ScheduledUpdates.clear(context, name);
        } else {
            ScheduledUpdates.store(context, name, upcoming);
            ScheduledUpdates.schedule(context, name, upcoming);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        SharedPreferences preferences =
                context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
        for (int appWidgetId : appWidgetIds) {
            // Each instance is built from its own options, so below API 31 two widgets of
            // different widths can get different layouts.
            appWidgetManager.updateAppWidget(appWidgetId, createRemoteViews(context, preferences,
                    appWidgetManager.getAppWidgetOptions(appWidgetId)));
        }
        // Keep a 30-minute background refresh queued while a network is available.
        PeriodicWorkRequest request =
                new PeriodicWorkRequest.Builder(DmiSummaryRefresh.class, 30, TimeUnit.MINUTES)
                        .setConstraints(new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build())
                        .build();
        // KEEP leaves an already queued request untouched, so calling this on every update does
        // not restart the 30-minute period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "dmi-summary-refresh", ExistingPeriodicWorkPolicy.KEEP, request);
    }
}
