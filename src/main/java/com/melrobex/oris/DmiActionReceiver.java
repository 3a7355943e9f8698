/*
 * Turns the summary widget's button broadcasts into work by dispatching on the intent action. Both
 * refresh actions build a RefreshJob that differs only in the number passed to it. Each job runs
 * on a new thread while goAsync holds the broadcast open. The toggle flips the stored hide-figures
 * flag in the shared widget preferences, then re-renders the summary widgets and, when available,
 * the tile from it. A null or unknown action does nothing.
 */
package com.melrobex.oris;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import async.PendingResultRunnable;

import platform.F2ProvenanceTileProvider;

import refresh.RefreshJob;

import widgets.SummaryWidgets;

/**
 * Receives the summary widget's button taps: the two refresh actions and the show/hide
 * figures toggle.
 */
public final class DmiActionReceiver extends BroadcastReceiver {

    /**
     * These action strings must match the ones the widget's PendingIntents set, or a tap falls
     * through to the default case and is ignored.
     */
    private static final String ACTION_TILL_REFRESH = "com.melrobex.oris.TILL_REFRESH";
    private static final String ACTION_WIDGET_REFRESH = "com.melrobex.oris.WIDGET_REFRESH";
    private static final String ACTION_TOGGLE_FIGURES = "com.melrobex.oris.TOGGLE_FIGURES";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A switch on a null String throws, so a null action has to return before it.
        if (action == null) return;
        switch (action) {
            case ACTION_TILL_REFRESH: {
                RefreshJob job = new RefreshJob(context, 2);
                // Keep the broadcast alive while the job runs on its own thread.
                BroadcastReceiver.PendingResult result = goAsync();
                new Thread(new PendingResultRunnable(25, job, result)).start();
                break;
            }
            case ACTION_WIDGET_REFRESH: {
                RefreshJob job = new RefreshJob(context, 1);
                // Keep the broadcast alive while the job runs on its own thread.
                BroadcastReceiver.PendingResult result = goAsync();
                new Thread(new PendingResultRunnable(25, job, result)).start();
                break;
            }
            case ACTION_TOGGLE_FIGURES:
                // Flip the "dmi.hide_figures" flag the widget renders from, then re-render the
                // widget so the change is instant.
                SharedPreferences prefs =
                        context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
                // Anything other than "1", including a missing value, is written back as "1", so
                // the first tap hides the figures and the next shows them again.
                String hidden = prefs.getString("dmi.hide_figures", null);
                prefs.edit()
                        .putString("dmi.hide_figures", "1".equals(hidden) ? "0" : "1")
                        .commit();
                SummaryWidgets.refreshAll(context);
                // Also repaint the tile, when there is one, so it hides/shows in step.
                if (F2ProvenanceTileProvider.isAvailable(context)) {
                    F2ProvenanceTileProvider.refreshTile(context);
                }
                break;
            default:
                break;
        }
    }
}
