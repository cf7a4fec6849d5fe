/*
 * Checks the bar graph two ways: through the whole app, by connecting sensors and reading the
 * shown labels and pixels, and directly on a BarGraph drawn into a laid-out ImageView. A sent 2000
 * shows as 200.0 pf, and bar measures the drawn bar's height from the view's bitmap.
 */
package com.PririRix.GraphingLib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.PririRix.Priririx_le.Launch;
import com.PririRix.Priririx_le.R;
import com.PririRix.Priririx_le.stretchsensor.SSSActivity;
import com.PririRix.sensor.StretchSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarGraphTest {
	/**
	 * The pixel colour that bar counts as bar.
	 */
	private static final int BAR = Color.rgb(0x1e, 0x64, 0xc8);

	/** The share of the graph's middle column that the bar covers. */
	private static double bar(ImageView view) {
		final Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		int rows = 0;
		for (int y = 0; y < bitmap.getHeight(); y++) {
			// Only the middle column is read, so the count is the bar's height in rows: 50 of 100
			// rows gives 0.5.
			if (bitmap.getPixel(bitmap.getWidth() / 2, y) == BAR) {
				rows++;
			}
		}
		return rows / (double) bitmap.getHeight();
	}

	private static String text(SSSActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static BarGraph graph(ImageView view) {
		// Laid out to 20 by 100 first, because BarGraph sizes its bitmap from the view when it is
		// constructed.
		view.layout(0, 0, 20, 100);
		return new BarGraph(view, BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.bar));
	}

	@Test
	public void barAndAutoLabelsFollowTheValuesAndGreyOutWhileDisconnected() {
		final SSSActivity activity = Launch.start(true).get();
		final ImageView view = (ImageView) activity.findViewById(R.id.graph_hrs);
		final StretchSensor sensor = Launch.connect("AA:00:00:00:00:01", activity::onConnectClicked);

		sensor.send(1000);
		sensor.send(3000);
		sensor.send(2000);
		assertEquals("Sensor: 200.0 pf", text(activity, R.id.current_value));
		// Autoscaled to 1000..3000, 2000 sits halfway, so half the column is bar.
		assertEquals(0.5, bar(view), 0.02);
		assertEquals("300.0 pf ", text(activity, R.id.max_scale_text));
		assertEquals("100.0 pf ", text(activity, R.id.min_scale_text));

		sensor.drop();
		// After the first sensor drops, a value from a second sensor on the other connect action
		// leaves the graph grey and the shown value at 200.0 pf.
		Launch.connect("AA:00:00:00:00:02", () -> activity.onConnectClicked2(null)).send(2500);
		final Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(Color.LTGRAY, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() - 1));
		assertEquals("Sensor: 200.0 pf", text(activity, R.id.current_value));
	}

	@Test
	public void tapShowsTheScalesWhoseSeekbarsFixTheEndsUntilTheyFade() {
		final SSSActivity activity = Launch.start(true).get();
		final ImageView view = (ImageView) activity.findViewById(R.id.graph_hrs);
		final StretchSensor sensor = Launch.connect("AA:00:00:00:00:01", activity::onConnectClicked);
		final View panel = activity.findViewById(R.id.range_select);
		final SeekBar max = (SeekBar) activity.findViewById(R.id.seekbar_max_range);
		final SeekBar min = (SeekBar) activity.findViewById(R.id.seekbar_min_range);

		view.performClick();
		// The panel shows within 600 ms of a tap.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.VISIBLE, max.getVisibility());

		max.setProgress(250);
		// Progress 250 reads 500.0 pf, so each progress step is 2.0 pf, and fixing the end moves
		// the scale label too.
		assertEquals("500.0pf", text(activity, R.id.textview_max_range));
		assertEquals("500.0pf ", text(activity, R.id.max_scale_text));
		sensor.send(1000);
		sensor.send(3000);
		// With max fixed at 5000 and min autoscaled to 1000, 3000 gives (3000 - 1000) / (5000 -
		// 1000) = 0.5.
		assertEquals(0.5, bar(view), 0.02);

		min.setProgress(300);
		assertEquals("600.0pf", text(activity, R.id.textview_min_range));
		// Raising min past max drags max up to the same progress.
		assertEquals(300, max.getProgress());
		assertEquals("600.0pf", text(activity, R.id.textview_max_range));

		max.setProgress(1000);
		min.setProgress(0);
		assertEquals("Auto", text(activity, R.id.textview_max_range));
		assertEquals("Auto", text(activity, R.id.textview_min_range));
		sensor.send(2000);
		// The label reads 200.0 pf, not 300.0 pf, so switching back to Auto drops the extremes
		// seen before.
		assertEquals("200.0 pf ", text(activity, R.id.max_scale_text));

		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// Still shown 3 s after the last change, gone after 7 s in all.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(View.GONE, max.getVisibility());
	}

	@Test
	public void autoscaleFollowsTheValuesSeenSinceTheLastReset() {
		final BarGraph graph = graph(new ImageView(RuntimeEnvironment.getApplication()));
		graph.add_point(1000, true);
		graph.add_point(3000, true);
		assertArrayEquals(new int[]{3000, 1000}, graph.max_min());
		graph.resetAutoscale();
		graph.add_point(2000, true);
		// After reset the seen extremes restart from the opposite limits, so one point sets both
		// ends.
		assertArrayEquals(new int[]{2000, 2000}, graph.max_min());
	}

	@Test
	public void fixedEndsHoldUntilTheirAutoscaleIsBack() {
		final BarGraph graph = graph(new ImageView(RuntimeEnvironment.getApplication()));
		graph.enable_max_autoscale(false);
		graph.setMax(5000);
		graph.add_point(1000, true);
		graph.add_point(7000, true);
		// 7000 is over the fixed 5000, which holds, while min still follows to 1000.
		assertArrayEquals(new int[]{5000, 1000}, graph.max_min());
		graph.enable_min_autoscale(false);
		graph.setMin(200);
		graph.add_point(100, true);
		assertArrayEquals(new int[]{5000, 200}, graph.max_min());
		graph.enable_max_autoscale(true);
		graph.add_point(3000, true);
		// Once re-enabled, max jumps to the 7000 seen while it was fixed, not to 3000.
		assertArrayEquals(new int[]{7000, 200}, graph.max_min());
	}

	@Test
	public void barIsClampedToTheScale() {
		final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		final BarGraph graph = graph(view);
		graph.enable_max_autoscale(false);
		graph.enable_min_autoscale(false);
		graph.setMax(2000);
		graph.setMin(1000);
		// 2500 on 1000..2000 gives 1.5, clamped to a full bar; 500 gives -0.5, clamped to none.
		graph.add_point(2500, true);
		assertEquals(1.0, bar(view), 0.01);
		graph.add_point(500, true);
		assertEquals(0.0, bar(view), 0.01);
		// With min equal to max the scale is empty, and a value at min draws a full bar.
		graph.setMin(2000);
		graph.add_point(2000, true);
		assertEquals(1.0, bar(view), 0.01);
	}
}
