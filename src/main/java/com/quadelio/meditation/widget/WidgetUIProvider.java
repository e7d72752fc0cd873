/*
 * Drawing contract: a subclass paints the whole widget from the daily target in seconds and the
 * statistics.
 */
package com.quadelio.meditation.widget;

import android.graphics.Canvas;

import com.quadelio.meditation.Statistics;

public abstract class WidgetUIProvider {

	public abstract void drawWidget(Canvas canvas, int dailyTargetInSeconds, Statistics statistics);

}
