/*
 * Drives the calls that the base profile activity gives its subclasses, run on SSSActivity under
 * Robolectric. For each stored frequency, it checks the byte that each rate mode writes to a
 * connected sensor and the period reported back. It also checks the toast and backdrop colour that
 * each speed mode sets.
 */
package com.PririRix.Priririx_le.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.PririRix.Priririx_le.Launch;
import com.PririRix.Priririx_le.R;
import com.PririRix.Priririx_le.stretchsensor.SSSActivity;
import com.PririRix.sensor.StretchSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The calls that BleProfileActivity offers its subclasses, made on SSSActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseCallsTest {

	@Test
	public void samplingRateFollowsTheStoredFrequency() {
		final SSSActivity activity = Launch.start(true).get();
		final StretchSensor sensor = Launch.connect("AA:00:00:00:00:01", activity::onConnectClicked);

		// frequency index, byte in full mode, byte in saving mode (at most 255, all one byte holds), ms
		final int[][] rates = {{0, 0, 5, 40}, {4, 9, 50, 400}, {8, 99, 255, 4000}};
		// Worked row {4, 9, 50, 400}: the seekbar is set to index 4 and confirmed. Full mode then
		// writes byte 9, saving mode writes 50, and get_sampling_rate gives 400 ms. The last row
		// shows saving mode capped at 255 while full mode writes 99.
		for (int[] rate : rates) {
			shadowOf(activity).clickMenuItem(R.id.set_frequency);
			((SeekBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.frequency_seekbar)).setProgress(rate[0]);
			// The index is only stored on confirm, so every mode switch below must use the index
			// just picked.
			Launch.click(AlertDialog.BUTTON_POSITIVE);
			// Argument 1 is full mode and 0 is saving mode, as the row order and the speed-mode
			// toasts show.
			activity.set_sampling_rate(1);
			assertArrayEquals(new byte[]{(byte) rate[1]}, sensor.written());
			activity.set_sampling_rate(0);
			assertArrayEquals(new byte[]{(byte) rate[2]}, sensor.written());
			// This is read while saving mode is set, yet it still gives the period of the stored
			// index.
			assertEquals(rate[3], activity.get_sampling_rate());
		}
	}

	@Test
	public void speedModesSayWhichAndColourTheBackdrop() {
		final SSSActivity activity = Launch.start(true).get();
		final FrameLayout backdrop = (FrameLayout) activity.findViewById(R.id.backdrop);

		activity.lowspeed(backdrop);
		// The toast and background change are only checked after the main looper has run whatever
		// was posted.
		ShadowLooper.idleMainLooper();
		assertEquals("Power Saving Mode", ShadowToast.getTextOfLatestToast());
		// Saving mode tints the backdrop pale blue, and full mode turns it back to white.
		assertEquals(Color.rgb(238, 250, 255), ((ColorDrawable) backdrop.getBackground()).getColor());
		activity.highspeed(backdrop);
		ShadowLooper.idleMainLooper();
		assertEquals("Full Mode", ShadowToast.getTextOfLatestToast());
		assertEquals(Color.WHITE, ((ColorDrawable) backdrop.getBackground()).getColor());
	}
}
