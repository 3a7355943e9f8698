/*
 * Stand-in for the home-widget plugin code that DmiSummaryWidgetProvider calls: pendingIntent
 * builds the PendingIntent that opens the app's launch activity, with the given URI as its data,
 * or just opens the app when it is null.
 */
package homewidget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class AppLaunch {

    public static PendingIntent pendingIntent(Context context, Uri uri) {
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (uri != null) {
            intent.setData(uri);
        }
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
