/*
 * Fetches the shop's summary JSON from the URL the Flutter side stored under "dmi.summary_url"
 * and stores each of DmiSummaryRefresh.summaryKeys that it holds as "dmi." + name in
 * "HomeWidgetPreferences". No URL, a failed request or a malformed answer keeps the stored
 * figures. With progress shown, "dmi.refreshing" holds the start time while it runs; at the end
 * it is removed and the widgets are repainted.
 */
package widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.melrobex.oris.DmiSummaryRefresh;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refreshes the summary figures the widget and tile show.
 */
public final class SummarySync {

    private SummarySync() {}

    /** Returns whether the summary was fetched and stored. */
    public static boolean refresh(Context context, boolean showProgress) {
        SharedPreferences prefs =
                context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
        if (showProgress) {
            prefs.edit()
                    .putString("dmi.refreshing", String.valueOf(System.currentTimeMillis()))
                    .commit();
            SummaryWidgets.refreshAll(context);
        }
        boolean fetched = false;
        String url = prefs.getString("dmi.summary_url", null);
        try {
            if (url != null) {
                JSONObject summary = new JSONObject(get(url));
                SharedPreferences.Editor editor = prefs.edit();
                for (String key : DmiSummaryRefresh.summaryKeys) {
                    if (summary.has(key)) {
                        editor.putString("dmi." + key, summary.getString(key));
                    }
                }
                editor.commit();
                fetched = true;
            }
        } catch (IOException | JSONException e) {
            Log.w("SummarySync", "summary not fetched", e);
        } finally {
            prefs.edit().remove("dmi.refreshing").commit();
            SummaryWidgets.refreshAll(context);
        }
        return fetched;
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                connection.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder body = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                body.append(line).append('\n');
            }
            return body.toString();
        } finally {
            connection.disconnect();
        }
    }
}
