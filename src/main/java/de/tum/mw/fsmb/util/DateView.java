/*
 * Custom view that draws a date as a small stacked label. setDate splits a Date into the day
 * number, upper-case German short weekday and month names, and the year, then invalidates the
 * view. onDraw centers these strings around the shifted middle of the view. Dates in the current
 * year show weekday, day and month; other years show day, month and year. Binder lets a
 * SimpleCursorAdapter feed an SQL timestamp column into this view.
 */
package de.tum.mw.fsmb.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.AttributeSet;
import android.view.View;

import de.tum.mw.fsmb.R;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateView extends View {

	private static final String TAG = "DateView";

	private Paint mPaint;

	private float mTextSizeSmall;
	private float mTextSizeMedium;
	private float mTextXOffset;
	private float mTextYOffset;

	private String mDay;
	private String mDayOfWeek;
	private String mMonth;
	private String mYear;
	private boolean mCurrentYear;

	public DateView(Context context) {
		super(context);
		initPaint();
	}

	public DateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public DateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	private void initPaint() {
		mPaint = new Paint();
		mPaint.setColor(Color.WHITE);
		// An alpha of 204 out of 255 draws the white text at 80% opacity.
		mPaint.setAlpha(204);
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);

		// Text sizes and the shift of the label's center come from dimension resources, in pixels.
		mTextSizeSmall = getResources().getDimension(R.dimen.dateViewTextSmall);
		mTextSizeMedium = getResources().getDimension(R.dimen.dateViewTextMedium);
		mTextXOffset = getResources().getDimension(R.dimen.dateViewTextXOffset);
		mTextYOffset = getResources().getDimension(R.dimen.dateViewTextYOffset);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// mDay is null only before the first setDate, so a view without a date draws nothing.
		if (mDay != null) {
			final float centerX = getWidth() / 2f + mTextXOffset;
			final float centerY = getHeight() / 2f + mTextYOffset;

			// Lines are spaced one small text size apart. In this branch the weekday sits one step
			// above center, the day one step below and the month two steps below; the other branch
			// puts the day at center, then the month and the year.
			if (mCurrentYear) {
				mPaint.setTextSize(mTextSizeMedium);
				canvas.drawText(mDay, centerX, centerY + mTextSizeSmall, mPaint);

				mPaint.setTextSize(mTextSizeSmall);
				canvas.drawText(mMonth, centerX, centerY + 2 * mTextSizeSmall, mPaint);
				canvas.drawText(mDayOfWeek, centerX, centerY - mTextSizeSmall, mPaint);
			} else {
				mPaint.setTextSize(mTextSizeMedium);
				canvas.drawText(mDay, centerX, centerY, mPaint);

				mPaint.setTextSize(mTextSizeSmall);
				canvas.drawText(mMonth, centerX, centerY + mTextSizeSmall, mPaint);
				canvas.drawText(mYear, centerX, centerY + 2 * mTextSizeSmall, mPaint);
			}
		}
	}

	/**
	 * Set date to be displayed from a String timestamp.
	 *
	 * @param timestamp The date and time in SQL timestamp.
	 */
	void setDate(String timestamp) {
		try {
			// A string that fails to parse is ignored, and the date set earlier stays on screen.
			setDate(DateUtil.parseSQLTimestamp(timestamp));
		} catch (ParseException e) {}
	}

	/**
	 * Set date to be displayed.
	 *
	 * @param date The date to display.
	 */
	public void setDate(Date date) {
		Calendar cal = Calendar.getInstance(Locale.GERMANY);
		DateFormatSymbols dfs = new DateFormatSymbols(Locale.GERMANY);

		// The current year is read before setTime replaces the calendar's time; swapping these
		// lines would compare the date with itself.
		final int currentYear = cal.get(Calendar.YEAR);
		cal.setTime(date);

		mDay = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
		// DAY_OF_WEEK runs from 1 to 7 and indexes getShortWeekdays directly, since slot 0 of that
		// array is unused; MONTH runs from 0 to 11 and matches getShortMonths.
		mDayOfWeek = dfs.getShortWeekdays()[cal.get(Calendar.DAY_OF_WEEK)].toUpperCase();
		mMonth = dfs.getShortMonths()[cal.get(Calendar.MONTH)].toUpperCase();

		int year = cal.get(Calendar.YEAR);
		mCurrentYear = year == currentYear;
		mYear = String.valueOf(year);

		invalidate();
	}

	/** ViewBinder for DateView. */
	public static class Binder implements SimpleCursorAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			final boolean result;
			// Returns false for any other view so the adapter binds that view itself.
			if (view instanceof DateView) {
				((DateView) view).setDate(cursor.getString(columnIndex));
				result = true;
			} else {
				result = false;
			}

			return result;
		}

	}

}
