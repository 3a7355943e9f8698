/*
 * Quick settings tile with the business name and, in the "figures" state, the day's short sales
 * figure, masked through DmiSummaryWidgetProvider.maskedMoney in step with the widget's hide flag.
 */
package platform;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.melrobex.oris.DmiSummaryWidgetProvider;

/**
 * The day's sales as a quick settings tile.
 */
public final class F2ProvenanceTileProvider extends TileService {

    /** Tiles exist from API 24 on. */
    public static boolean isAvailable(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /** Asks the system to start listening, so the tile is repainted. */
    public static void refreshTile(Context context) {
        TileService.requestListeningState(
                context, new ComponentName(context, F2ProvenanceTileProvider.class));
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        Tile tile = getQsTile();
        if (tile == null) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences("HomeWidgetPreferences", MODE_PRIVATE);
        String business = prefs.getString("dmi.business", null);
        tile.setLabel(business == null || business.length() == 0 ? "Oris" : business);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean hidden = "1".equals(prefs.getString("dmi.hide_figures", null));
            tile.setSubtitle("figures".equals(prefs.getString("dmi.state", null))
                    ? DmiSummaryWidgetProvider.maskedMoney(hidden, prefs, "dmi.sales_short") : "");
        }
        tile.updateTile();
    }
}
