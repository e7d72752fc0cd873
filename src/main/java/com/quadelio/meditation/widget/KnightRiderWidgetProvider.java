/*
 * Draws the widget image onto a canvas: a dark rounded border, a black inner panel, a vertical bar
 * at the right that fills upward with today's time as a share of the daily target, and two numbers
 * on the left for the current and longest sequence. The five paints are static and set up once, so
 * every instance shares them. The text paint's size is changed on each draw, and the font metrics
 * are read only after that change.
 */
package com.quadelio.meditation.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.quadelio.meditation.Log;
import com.quadelio.meditation.Statistics;

public final class KnightRiderWidgetProvider extends WidgetUIProvider {
	/**
	 * Static paints are shared by every instance; only the text size changes after setup.
	 */
	private static final Paint BORDER_PAINT = new Paint();
	private static final Paint CENTRE_PAINT = new Paint();
	private static final Paint COMPLETED_PAINT = new Paint();
	private static final Paint OUTSTANDING_PAINT = new Paint();
	private static final Paint TEXT_PAINT = new Paint();

	static {
		BORDER_PAINT.setAntiAlias(true);
		BORDER_PAINT.setColor(Color.DKGRAY);
	}

	static {
		CENTRE_PAINT.setAntiAlias(true);
		CENTRE_PAINT.setColor(Color.BLACK);
	}

	static {
		COMPLETED_PAINT.setAntiAlias(true);
		COMPLETED_PAINT.setColor(Color.parseColor("#26FA0A"));
	}

	static {
		OUTSTANDING_PAINT.setAntiAlias(true);
		OUTSTANDING_PAINT.setColor(Color.LTGRAY);
	}

	static {
		TEXT_PAINT.setColor(Color.WHITE);
		TEXT_PAINT.setTextAlign(Paint.Align.LEFT);
		TEXT_PAINT.setFakeBoldText(true);
		TEXT_PAINT.setTextSize(32);
		TEXT_PAINT.setAntiAlias(true);
	}

	@Override
	public final void drawWidget(Canvas canvas, int dailyTargetInSeconds, Statistics statistics) {
		RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
		canvas.drawRoundRect(rect, 15, 15, BORDER_PAINT);
		// Insetting by 5 pixels on each side lets the inner panel cover all but a 5-pixel ring of
		// the border colour.
		rect.top = 5;
		rect.left = 5;
		rect.right -= 5;
		rect.bottom -= 5;
		canvas.drawRoundRect(rect, 15, 15, CENTRE_PAINT);

		final int recentTimeInSeconds = statistics.getTimeForToday();
		// Integer percentage of today's time against the target, truncated; for example, 600 of
		// 1200 seconds gives 50. The division is done in double, so a zero target gives Infinity,
		// which the int cast turns into Integer.MAX_VALUE, or NaN, which it turns into 0.
		final int progress = (int) (((double) recentTimeInSeconds) / dailyTargetInSeconds * 100);
		// Capped at 100 so the filled part never rises above the grey track; time beyond the
		// target shows as a full bar.
		final int sliderProgress = progress > 100 ? 100 : progress;
		final int paddingFromRight = 15;
		final int padding = 20;
		final int sliderWidth = 20;
		final int left = canvas.getWidth() - paddingFromRight - sliderWidth;
		final int sliderHeight = canvas.getHeight() - padding * 2;
		final int bottom = sliderHeight + padding;
		rect = new RectF(left, padding, left + sliderWidth, bottom);
		canvas.drawRoundRect(rect, 10, 10, OUTSTANDING_PAINT);
		// The filled part grows up from the bottom; with a canvas height of 200, sliderHeight is
		// 160, bottom is 180, and 50 percent puts the top at 100.
		rect.top = bottom - sliderHeight * sliderProgress / 100;
		Log.verbose("Drawing rectangle at: " + rect + " --> height = "
				+ sliderHeight + ", percentage = " + sliderProgress);
		canvas.drawRoundRect(rect, 10, 10, COMPLETED_PAINT);

		final String current = Integer.toString(statistics.getCurrentSequence());
		final String longest = Integer.toString(statistics.getLongestSequence());
		// Numbers of four or more digits shrink the text; shorter ones draw at the normal size.
		TEXT_PAINT.setTextSize(current.length() > 3 || longest.length() > 3 ? 28 : 32);

		final int textX = 15;
		final int height = canvas.getHeight();
		// The metrics depend on the text size chosen just above, so they must be read after it is
		// set.
		final Paint.FontMetrics fontMetrics = TEXT_PAINT.getFontMetrics();
		final float baseline = height / 2.0F + (fontMetrics.ascent + fontMetrics.descent) / 2;
		canvas.drawText(current, textX, (int) baseline, TEXT_PAINT);
		// The longest sequence uses a different vertical formula from the line above, plus a fixed
		// 30-pixel drop, so it is drawn below the current one.
		canvas.drawText(longest, textX, (int) (height / 2.0F - (fontMetrics.ascent + fontMetrics.descent) / 4) + 30, TEXT_PAINT);
	}

}
