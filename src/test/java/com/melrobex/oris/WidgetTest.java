/*
 * These tests check the summary widget, its refresh paths and the tile, all through the shared
 * "HomeWidgetPreferences" file. Values are stored with OrisStart.store. The tests then render a
 * layout, send broadcasts to DmiSummaryWidgetProvider or DmiActionReceiver, or call SummarySync,
 * PendingResultRunnable and F2ProvenanceTileProvider directly. Fetches go to a loopback HttpServer
 * that serve starts and whose URL it stores as "dmi.summary_url"; stop shuts it after each test.
 * Broadcasts are settled by idling the main looper. Work on other threads is waited for through
 * settle or by polling with a bound.
 */
package com.melrobex.oris;

import static com.melrobex.oris.OrisStart.placeWidget;
import static com.melrobex.oris.OrisStart.settle;
import static com.melrobex.oris.OrisStart.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver.PendingResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import async.PendingResultRunnable;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;

import platform.F2ProvenanceTileProvider;

import widgets.SummarySync;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
            context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
    /**
     * This stays null unless serve ran, which is why stop checks it.
     */
    private HttpServer server;

    @After
    public void stop() {
        if (server != null) {
            // A delay of 0 closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    private void serve(String body) throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/summary", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, so the client reads exactly the body; every
            // request gets the same body.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The URL is built from the port actually bound, read back from the server's address.
        store(context, "dmi.summary_url",
                "http://localhost:" + server.getAddress().getPort() + "/summary");
    }

    /**
     * apply inflates the RemoteViews into real views under a throwaway parent, so findViewById and
     * performClick work on the result.
     */
    private View render(int layout) {
        return DmiSummaryWidgetProvider.buildViews(context, prefs, layout)
                .apply(context, new FrameLayout(context));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /**
     * The explicit component reaches only that receiver, and idling runs its onReceive before
     * returning. Threads the receiver starts are not awaited here.
     */
    private void send(Class<?> receiver, String action) {
        context.sendBroadcast(new Intent(action).setComponent(new ComponentName(context, receiver)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wideFiguresOfAPastDayAreMaskedWithProfitAttentionAndButtons() {
        // A time one day back makes updated_at a past day, so the label reads "Sales on …" rather
        // than "Sales today".
        long yesterday = System.currentTimeMillis() - 86_400_000L;
        for (String pair : List.of("state=figures", "sales=$1,250.00", "profit=$310.00",
                "profit_label=Profit today", "attention_count=3", "can_sell=1",
                "hide_figures=1", "updated_at=" + yesterday)) {
            // split("=") has no limit, so this only works because no value here contains "=".
            store(context, "dmi." + pair.split("=")[0], pair.split("=")[1]);
        }
        View widget = render(R.layout.dmi_summary_wide);
        assertTrue(text(widget, R.id.dmi_label).startsWith("Sales on "));
        // With hide_figures=1, both sales and profit are masked while the currency sign stays.
        assertEquals("$\u2022\u2022\u2022\u2022", text(widget, R.id.dmi_sales));
        assertEquals("$\u2022\u2022\u2022\u2022", text(widget, R.id.dmi_profit));
        assertEquals("Profit", text(widget, R.id.dmi_profit_label));
        assertEquals("3 need attention", text(widget, R.id.dmi_attention));
        assertTrue(text(widget, R.id.dmi_updated).startsWith("Updated "));
        // The scan button is hidden, while sell (can_sell=1) opens MainActivity. Its data is the
        // URI that AppLaunch.pendingIntent put on the launch intent.
        assertEquals(View.GONE, widget.findViewById(R.id.dmi_button_scan).getVisibility());
        widget.findViewById(R.id.dmi_button_sell).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("oris://widget/sell?homeWidget", opened.getDataString());
    }

    @Test
    public void smallWidgetShowsTodayRefreshingAndTheOtherStates() {
        store(context, "dmi.state", "figures");
        store(context, "dmi.sales_short", "$1.2k");
        // A refreshing timestamp of now replaces the updated line with "Refreshing…".
        store(context, "dmi.refreshing", String.valueOf(System.currentTimeMillis()));
        View widget = render(R.layout.dmi_summary_small);
        assertEquals("Sales today", text(widget, R.id.dmi_label));
        assertEquals("$1.2k", text(widget, R.id.dmi_sales));
        assertEquals("Refreshing\u2026", text(widget, R.id.dmi_updated));
        // no_figures shows the open prompt and hides the toggle, and signed_out shows the sign-in
        // prompt.
        store(context, "dmi.state", "no_figures");
        widget = render(R.layout.dmi_summary_small);
        assertEquals("Open Oris", text(widget, R.id.dmi_sales));
        assertEquals(View.GONE, widget.findViewById(R.id.dmi_toggle).getVisibility());
        store(context, "dmi.state", "signed_out");
        assertEquals("Sign in", text(render(R.layout.dmi_summary_small), R.id.dmi_sales));
    }

    @Test
    public void placedWidgetKeepsOnePeriodicRefreshThatFetchesUntilDisabled() throws Exception {
        // The server is started before the widget is placed, so the first periodic fetch finds a
        // URL.
        serve("{\"sales\": \"$1,250.00\"}");
        placeWidget(context);
        // Polls for up to 300 × 100 ms = 30 s, idling the main looper each round so callbacks
        // posted by the worker run.
        for (int i = 0; i < 300 && prefs.getString("dmi.sales", null) == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("$1,250.00", prefs.getString("dmi.sales", null));
        WorkManager work = WorkManager.getInstance(context);
        // The id of the queued unique work is captured. A later APPWIDGET_UPDATE must leave that
        // same work in place rather than replace it.
        List<WorkInfo> queued = work.getWorkInfosForUniqueWork("dmi-summary-refresh").get();
        send(DmiSummaryWidgetProvider.class, AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        assertEquals(queued.get(0).getId(),
                work.getWorkInfosForUniqueWork("dmi-summary-refresh").get().get(0).getId());
        send(DmiSummaryWidgetProvider.class, AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        // After DISABLED, this waits up to 30 s for the work to finish, then requires CANCELLED
        // rather than succeeded or failed.
        for (int i = 0; i < 300 && !work.getWorkInfosForUniqueWork("dmi-summary-refresh").get()
                .get(0).getState().isFinished(); i++) {
            Thread.sleep(100);
        }
        assertEquals(WorkInfo.State.CANCELLED,
                work.getWorkInfosForUniqueWork("dmi-summary-refresh").get().get(0).getState());
    }

    @Test
    public void enabledKeepsScheduledTimesAheadAndClearsTheRest() {
        SharedPreferences internal =
                context.getSharedPreferences("InternalHomeWidgetPreferences", Context.MODE_PRIVATE);
        // The key matches what ScheduledUpdates.store writes: "scheduledUpdates." + the provider's
        // class name.
        String key = "scheduledUpdates." + DmiSummaryWidgetProvider.class.getName();
        long now = System.currentTimeMillis();
        // One time is 1 s past and one is 60 s ahead. ENABLED must keep only the future time and
        // set exactly one alarm.
        internal.edit().putString(key, "[" + (now - 1000) + "," + (now + 60000) + "]").commit();
        send(DmiSummaryWidgetProvider.class, AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        assertEquals("[" + (now + 60000) + "]", internal.getString(key, null));
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // An array holding only a past time, and an array with a non-number entry, must both
        // remove the key and leave no alarm.
        for (String stored : List.of("[" + (now - 1000) + "]", "[1, \"x\"]")) {
            internal.edit().putString(key, stored).commit();
            send(DmiSummaryWidgetProvider.class, AppWidgetManager.ACTION_APPWIDGET_ENABLED);
            assertFalse(internal.contains(key));
            assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        }
    }

    @Test
    public void buttonsRefreshAndToggleWhileOtherActionsDoNothing() throws Exception {
        // "other" is not among the copied summary keys, so it must stay unstored.
        serve("{\"sales\": \"$1,250.00\", \"other\": \"x\"}");
        for (String action : List.of("com.melrobex.oris.WIDGET_REFRESH",
                "com.melrobex.oris.TILL_REFRESH")) {
            // Sales are reset before each action, so each action must fetch again on its own.
            store(context, "dmi.sales", "$0.00");
            // settle also waits for the worker thread the receiver starts, so the fetch has
            // finished before the assertion.
            settle(() -> send(DmiActionReceiver.class, action));
            assertEquals("$1,250.00", prefs.getString("dmi.sales", null));
        }
        assertNull(prefs.getString("dmi.other", null));
        // SummarySync removes the refreshing marker in its finally block, so no marker may remain.
        assertNull(prefs.getString("dmi.refreshing", null));
        // hide_figures starts unset; the first toggle stores "1" and the second stores "0".
        send(DmiActionReceiver.class, "com.melrobex.oris.TOGGLE_FIGURES");
        assertEquals("1", prefs.getString("dmi.hide_figures", null));
        send(DmiActionReceiver.class, "com.melrobex.oris.TOGGLE_FIGURES");
        assertEquals("0", prefs.getString("dmi.hide_figures", null));
        // This snapshot must survive a null action and an unknown action unchanged.
        String before = prefs.getAll().toString();
        send(DmiActionReceiver.class, null);
        send(DmiActionReceiver.class, "com.melrobex.oris.OTHER");
        assertEquals(before, prefs.getAll().toString());
    }

    @Test
    public void failedFetchKeepsTheStoredFigures() throws Exception {
        // Three failures are tried in turn: no URL, a refused connection on port 1 (IOException),
        // and a non-JSON body (JSONException). Each must return false, keep "$5.00" and clear the
        // refreshing marker.
        store(context, "dmi.sales", "$5.00");
        assertFalse(SummarySync.refresh(context, true));
        store(context, "dmi.summary_url", "http://localhost:1/summary");
        assertFalse(SummarySync.refresh(context, true));
        serve("not json");
        assertFalse(SummarySync.refresh(context, true));
        assertEquals("$5.00", prefs.getString("dmi.sales", null));
        assertNull(prefs.getString("dmi.refreshing", null));
    }

    @Test
    public void pendingResultIsFinishedOnceWhenTheJobThrowsOrOverruns() {
        // The first job throws, which the worker must catch. The second parks for 3 s, longer than
        // the 1 s limit given to the runnable.
        for (Runnable job : List.<Runnable>of(() -> {
            throw new IllegalStateException();
        }, () -> LockSupport.parkNanos(3_000_000_000L))) {
            PendingResult result = new PendingResult(0, null, null, 0, false, false, null, 0, 0);
            long start = System.nanoTime();
            new PendingResultRunnable(1, job, result).run();
            // The 2.5 s bound is above the 1 s join and below the 3 s park, so run must return on
            // the timeout.
            assertTrue(System.nanoTime() - start < 2_500_000_000L);
            // The shadow's future completes when finish is called, so this shows the result was
            // finished in both cases.
            assertTrue(((ShadowBroadcastPendingResult) Shadow.extract(result)).getFuture().isDone());
        }
    }

    @Test
    public void tileShowsSalesMaskedInStepWithTheToggle() {
        store(context, "dmi.business", "Corner Shop");
        store(context, "dmi.state", "figures");
        store(context, "dmi.sales_short", "$1.2k");
        F2ProvenanceTileProvider tile = Robolectric.setupService(F2ProvenanceTileProvider.class);
        tile.onStartListening();
        assertEquals("Corner Shop", tile.getQsTile().getLabel());
        // onStartListening sets the subtitle only on API Q and later, so this check needs such an
        // SDK.
        assertEquals("$1.2k", tile.getQsTile().getSubtitle());
        // The toggle goes through the receiver, and a second onStartListening rereads the flag, so
        // the subtitle comes back masked.
        send(DmiActionReceiver.class, "com.melrobex.oris.TOGGLE_FIGURES");
        tile.onStartListening();
        assertEquals("$\u2022\u2022\u2022\u2022", tile.getQsTile().getSubtitle());
    }
}
