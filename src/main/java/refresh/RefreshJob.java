/*
 * A tapped refresh: fetches the summary with progress shown. Source 2 (the till's refresh) then
 * also repaints the tile when there is one; source 1 (the widget's refresh) repaints the widgets
 * alone.
 */
package refresh;

import android.content.Context;

import platform.F2ProvenanceTileProvider;

import widgets.SummarySync;

/**
 * The job a refresh broadcast runs on its own thread.
 */
public final class RefreshJob implements Runnable {

    private final Context context;
    private final int source;

    public RefreshJob(Context context, int source) {
        this.context = context;
        this.source = source;
    }

    @Override
    public void run() {
        SummarySync.refresh(context, true);
        if (source == 2 && F2ProvenanceTileProvider.isAvailable(context)) {
            F2ProvenanceTileProvider.refreshTile(context);
        }
    }
}
