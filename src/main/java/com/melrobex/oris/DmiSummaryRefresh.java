/*
 * WorkManager worker whose run hands the application context and false to SummarySync.refresh,
 * then reports success. summaryKeys lists ten names, each of which the widget provider reads with
 * a "dmi." prefix.
 */
package com.melrobex.oris;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Arrays;
import java.util.List;

import widgets.SummarySync;

/**
 * Periodic background refresh of the summary widget's data.
 */
public final class DmiSummaryRefresh extends Worker {

    // The widget summary keys.
    public static final List<String> summaryKeys =
            Arrays.asList(
                    "state", "business",
                    "sales", "sales_short", "sales_detail",
                    "profit", "profit_label",
                    "attention", "attention_count",
                    "updated_at");

    public DmiSummaryRefresh(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        SummarySync.refresh(getApplicationContext(), false);
        // Success is returned whatever the refresh did, so WorkManager never retries a run.
        return Result.success();
    }
}
