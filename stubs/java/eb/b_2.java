/*
 * Stand-in for the home-widget plugin code that DmiSummaryWidgetProvider calls under its shrunk
 * name eb.b_2: d builds the PendingIntent that opens the app's launch activity, with the given
 * URI as its data, or just opens the app when it is null.
 */
package eb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class b_2 {

    public static PendingIntent d(Context context, Uri uri) {
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (uri != null) {
            intent.setData(uri);
        }
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
