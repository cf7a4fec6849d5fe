/*
 * Keeps a scale whose two ends each either follow the extremes of the values seen since the last
 * reset or stay where setMax and setMin put them. On each redrawn point it erases its own bitmap
 * and stretches the bar image over the bottom share of it; the view already shows that bitmap, so
 * an invalidate is all that is needed.
 */
package com.PririRix.GraphingLib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.ImageView;

/**
 * Draws the latest point as one bar, the bar image stretched from the bottom over the part of the
 * height that the value takes between the scale's min and max. Values are raw units (0.1 pf).
 */
public class BarGraph {
	private final ImageView mView;
	private final Bitmap mBar;
	private final Bitmap mBitmap;
	private final Canvas mCanvas;
	private int max = 0;
	private int min = 0;
	private boolean max_autoscale = true;
	private boolean min_autoscale = true;
	/**
	 * The extremes of the values seen since the last resetAutoscale; autoscaled ends follow them.
	 */
	private int seen_max;
	private int seen_min;

	/**
	 * The view must be laid out: the graph draws into a bitmap of its size.
	 */
	public BarGraph(ImageView view, Bitmap bar) {
		mView = view;
		mBar = bar;
		// createBitmap rejects a zero width or height, so a view that is not yet laid out still
		// gets a 1 by 1 bitmap.
		mBitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		mView.setImageBitmap(mBitmap);
		resetAutoscale();
	}

	public void add_point(int value, boolean redraw) {
		// Extremes are tracked even while an end is fixed or redraw is false, so turning autoscale
		// back on jumps to every value seen meanwhile.
		seen_max = Math.max(seen_max, value);
		seen_min = Math.min(seen_min, value);
		if (max_autoscale)
			max = seen_max;
		if (min_autoscale)
			min = seen_min;
		if (!redraw)
			return;

		// On an empty or inverted scale a value at or above min shows a full bar.
		float fraction = max > min ? (value - min) / (float) (max - min) : (value >= min ? 1f : 0f);
		fraction = Math.max(0f, Math.min(1f, fraction));
		int height = mBitmap.getHeight();
		mBitmap.eraseColor(Color.TRANSPARENT);
		// The bar runs from the rounded top down to the bottom: on a 100 high bitmap, 2000 on a
		// 1000..3000 scale gives fraction 0.5 and top 50.
		mCanvas.drawBitmap(mBar, null, new Rect(0, Math.round(height * (1f - fraction)), mBitmap.getWidth(), height), null);
		mView.invalidate();
	}

	/**
	 * @return {max, min} of the scale in use.
	 */
	public int[] max_min() {
		return new int[]{max, min};
	}

	/**
	 * While max autoscale is on, the next add_point overwrites this.
	 */
	public void setMax(int max) {
		this.max = max;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public void enable_max_autoscale(boolean enable) {
		max_autoscale = enable;
	}

	public void enable_min_autoscale(boolean enable) {
		min_autoscale = enable;
	}

	public void resetAutoscale() {
		// Starting at the opposite limits lets the first point set both ends, so 2000 alone gives
		// {2000, 2000}.
		seen_max = Integer.MIN_VALUE;
		seen_min = Integer.MAX_VALUE;
	}

	/**
	 * Greys the graph out until the next point.
	 */
	public void Disconnected() {
		mBitmap.eraseColor(Color.LTGRAY);
		mView.invalidate();
	}
}
