/*
 * An app widget that draws today's meditation progress toward the daily target. On the system
 * update callback, and on SITTINGS_CHANGED or MIDNIGHT_REFRESH broadcasts, it reads the day's
 * sequence data and wraps it in Statistics with the target. The WidgetUIProvider draws that onto a
 * 120×120 bitmap, which is set into RemoteViews with a tap that opens TimerActivity. Enabling the
 * widget arms the overnight refresh alarm, and each MIDNIGHT_REFRESH arms it again for the next
 * night.
 */
package com.quadelio.meditation;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.RemoteViews;

import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.model.SequenceData;
import com.quadelio.meditation.widget.KnightRiderWidgetProvider;
import com.quadelio.meditation.widget.WidgetUIProvider;

/**
 * This class is called by the android OS to render the widget on the desktop.
 * 
 */
public class SittingsWidget extends AppWidgetProvider {

    /**
     * Chooses which drawing style fills the bitmap.
     */
    private WidgetUIProvider widgetUIProvider = new KnightRiderWidgetProvider();

    public SittingsWidget() {
    }

    @Override
    public void onEnabled(Context context) {

        super.onEnabled(context);

        Log.v("SittingsWidget enabled - setting alarm to refresh at midnight");
        StaticUtils.createOvernightRefreshAlarm(context, "com.quadelio.meditation.MIDNIGHT_REFRESH");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateSittings(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super first keeps the standard widget callbacks, such as onUpdate and onEnabled,
        // dispatched.
        super.onReceive(context, intent);

        String intentAction = intent.getAction();

        if (intentAction.equals("com.quadelio.meditation.SITTINGS_CHANGED")) {
            updateSittings(context);
        } else if (intentAction.equals("com.quadelio.meditation.MIDNIGHT_REFRESH")) {
            updateSittings(context);
            // Re-arms the alarm so the refresh repeats every night.
            StaticUtils.createOvernightRefreshAlarm(context, "com.quadelio.meditation.MIDNIGHT_REFRESH");
        }

    }

    private void updateSittings(Context context) {

        Log.v("Updating the sittings widget...");

        ComponentName thisWidget = new ComponentName(context, SittingsWidget.class);

        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        // Covers every placed instance of this widget. An empty array leaves the loop with nothing
        // to do.
        int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);

        updateSittings(context, manager, appWidgetIds);
    }

    private void updateSittings(Context context, AppWidgetManager manager, int[] appWidgetIds) {

        final int N = appWidgetIds.length;

        // Perform this loop procedure for each App Widget that belongs to this
        // provider
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

            // Data and target are read again for each widget id, so every instance shows the same
            // figures.
            DatabaseAdapter adapter = DatabaseAdapter.getInstance(context);
            SequenceData[] data = adapter.getSittingsDao().getSequenceData(
                    StaticUtils.getDayStartTimeFromPreferences(context));

            int dailyTargetInSeconds = PrefsUtils.getInstance(context).getDailyTargetInSeconds();

            Statistics statistics = new Statistics(data, dailyTargetInSeconds,
                    StaticUtils.getDayStartTimeFromPreferences(context));

            Intent intent = new Intent(context, TimerActivity.class);
            // Request code 0 and no flags. Tapping any instance opens TimerActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* no requestCode */, intent, 0);

            // Create the bitmap
            int width = 120;
            int height = 120;

            // ARGB_8888 uses 4 bytes per pixel, so each bitmap is 120 × 120 × 4 = 57,600 bytes.
            Bitmap buttonBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            widgetUIProvider.drawWidget(new Canvas(buttonBitmap), dailyTargetInSeconds, statistics);

            // Set image view bitmap
            views.setImageViewBitmap(R.id.sittingsWidgetImageView, buttonBitmap);
            // Makes the drawn image itself the tap target.
            views.setOnClickPendingIntent(R.id.sittingsWidgetImageView, pendingIntent);

            // Tell the AppWidgetManager to perform an update on the current app
            // widget
            manager.updateAppWidget(appWidgetId, views);

        }
    }
}
