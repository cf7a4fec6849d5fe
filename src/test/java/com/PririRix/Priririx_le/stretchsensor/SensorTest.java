/*
 * Runs the stretch-sensor activity's Bluetooth LE flow under Robolectric against simulated sensors
 * (StretchSensor). The flow covers scanning, listing unique devices, and connecting into one of
 * four slots tracked in mDeviceConnected. It also covers disconnecting by dialog or by a lost
 * link, and writing the sampling rate to every connected sensor. Each test triggers menu items,
 * slot buttons or dialog buttons, then idles the main looper so posted callbacks and delayed tasks
 * have run. It then checks the activity's slots, the dialogs and toasts, and the bytes each sensor
 * last received.
 */
package com.PririRix.Priririx_le.stretchsensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.PririRix.Priririx_le.Launch;
import com.PririRix.Priririx_le.R;
import com.PririRix.sensor.StretchSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class SensorTest {

	@Test
	public void connectListsThePickedSensorConnectsItAndSetsItsRate() {
		// The controller is kept so this test can save instance state and later tear the activity
		// down.
		final ActivityController<SSSActivity> controller = Launch.start(true);
		final SSSActivity activity = controller.get();
		// The connect action goes through the options menu here, while the other tests call
		// onConnectClicked directly.
		final StretchSensor sensor = Launch.connect("AA:00:00:00:00:01", () -> shadowOf(activity).clickMenuItem(R.id.bt_connect));

		assertTrue(activity.mDeviceConnected[0]);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Right after connecting, the latest write is the CCC descriptor set to enable
		// notifications; no rate has been written yet.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, sensor.written());
		final Bundle state = new Bundle();
		// graph_status in the saved state tells whether the periodic graph task is running.
		controller.saveInstanceState(state);
		assertTrue("graph task started", state.getBoolean("graph_status"));
		// Within a second the rate follows. It is byte 0, the full-mode value for the default
		// index 0 (40 ms, 25 Hz).
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertArrayEquals(new byte[]{0}, sensor.written());

		controller.pause().stop().destroy();
		// After destroy, ten idle seconds let any pending run pass. A next scheduled time of zero
		// means nothing is left queued on the main looper, so the graph task no longer reschedules
		// itself.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals("graph task stopped", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void scannerListsEachSensorOnceAndCancelConnectsNothing() {
		final SSSActivity activity = Launch.start(true).get();
		// Advertising twice gives two scan results for one address, but the list must still hold a
		// single row for it.
		final StretchSensor sensor = new StretchSensor("AA:00:00:00:00:01", "Sensor", SSSManager.SS_SERVICE_UUID);
		sensor.advertise();
		sensor.advertise();
		// This device offers a different service UUID, so it must be left out of the list.
		new StretchSensor("AA:00:00:00:00:02", "Other", UUID.randomUUID()).advertise();

		shadowOf(activity).clickMenuItem(R.id.bt_connect);
		// Idling delivers the scan results to the open dialog before its list is read.
		ShadowLooper.idleMainLooper();
		final ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
		assertEquals(1, list.getCount());
		final View row = list.getAdapter().getView(0, null, list);
		assertEquals("Sensor", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("AA:00:00:00:00:01", ((TextView) row.findViewById(R.id.address)).getText().toString());
		// The -60 comes from the fixed RSSI that every simulated advertisement carries.
		assertEquals("-60 dBm", ((TextView) row.findViewById(R.id.rssi)).getText().toString());
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Exactly one registered scan callback means the scan is running while the dialog is open.
		assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());

		// Cancel must stop the scan, leaving no callbacks, open no GATT connection to the listed
		// sensor, and leave slot 0 free.
		ShadowDialog.getLatestDialog().findViewById(R.id.action_cancel).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
		assertTrue(shadowOf(sensor.device).getBluetoothGatts().isEmpty());
		assertFalse(activity.mDeviceConnected[0]);

		// With the adapter off, connect must ask the system to enable Bluetooth instead of showing
		// the scanner.
		shadowOf(adapter).setEnabled(false);
		shadowOf(activity).clickMenuItem(R.id.bt_connect);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void scanStopsAfterAFewSeconds() {
		Launch.start(true).get().onConnectClicked();
		ShadowLooper.idleMainLooper();
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
		// No result arrives, yet within five seconds the scan is stopped on its own.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
	}

	@Test
	public void connectOnATakenSlotOffersToDisconnectIt() {
		final SSSActivity activity = Launch.start(true).get();
		final StretchSensor sensor = Launch.connect("AA:00:00:00:00:01", activity::onConnectClicked);

		shadowOf(activity).clickMenuItem(R.id.bt_connect);
		assertEquals("Disconnect Sensor", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		Launch.click(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.mDeviceConnected[0]);
		assertTrue(shadowOf(sensor.gatt()).isConnected());

		shadowOf(activity).clickMenuItem(R.id.bt_connect);
		Launch.click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(activity.mDeviceConnected[0]);
		assertTrue(shadowOf(sensor.gatt()).isClosed());
	}

	@Test
	public void setFrequencyWritesThePickedRateOnConfirmOnly() {
		final SSSActivity activity = Launch.start(true).get();
		final StretchSensor sensor = Launch.connect("AA:00:00:00:00:01", activity::onConnectClicked);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		shadowOf(activity).clickMenuItem(R.id.set_frequency);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		final TextView text = (TextView) dialog.findViewById(R.id.frequency_text);
		// Before any change the dialog shows index 0, which is 40 ms or 25.0 Hz.
		assertEquals("25.0 Hz", text.getText().toString());
		((SeekBar) dialog.findViewById(R.id.frequency_seekbar)).setProgress(4);
		// Index 4 is 400 ms, so 2.5 Hz. The label follows the seekbar at once, before any confirm.
		assertEquals("2.5 Hz", text.getText().toString());
		Launch.click(AlertDialog.BUTTON_POSITIVE);
		// Confirm writes the full-mode byte for index 4.
		assertArrayEquals(new byte[]{9}, sensor.written());

		shadowOf(activity).clickMenuItem(R.id.set_frequency);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		final SeekBar seekbar = (SeekBar) dialog.findViewById(R.id.frequency_seekbar);
		// The dialog reopens at the stored index 4, and the bar spans indexes 0 to 8.
		assertEquals(4, seekbar.getProgress());
		assertEquals(8, seekbar.getMax());
		seekbar.setProgress(8);
		// Cancel discards index 8, so the last write is still 9 and not 99.
		Launch.click(AlertDialog.BUTTON_NEGATIVE);
		assertArrayEquals(new byte[]{9}, sensor.written());
	}

	@Test
	public void linkEventsAreReported() {
		final SSSActivity activity = Launch.start(true).get();
		final StretchSensor sensor = Launch.connect("AA:00:00:00:00:01", activity::onConnectClicked);

		// Bond broadcasts for a device that is not connected must not produce the bonding toast.
		new StretchSensor("AA:00:00:00:00:09", "Headset", UUID.randomUUID()).bond();
		ShadowLooper.idleMainLooper();
		assertFalse(ShadowToast.showedToast(activity.getString(R.string.bonding)));
		sensor.bond();
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.bonding)));
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.bonded)));

		// A failed discovery status is passed straight to the callback, and the toast shows that
		// status in parentheses.
		shadowOf(sensor.gatt()).getGattCallback().onServicesDiscovered(sensor.gatt(), 129);
		ShadowLooper.idleMainLooper();
		assertEquals("Error on discovering services (129)", ShadowToast.getTextOfLatestToast());

		// A lost link must toast, free slot 0 and close the GATT.
		sensor.drop();
		ShadowLooper.idleMainLooper();
		assertEquals("Sensor Connection Lost", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.mDeviceConnected[0]);
		assertTrue(shadowOf(sensor.gatt()).isClosed());

		final StretchSensor other = new StretchSensor("AA:00:00:00:00:02", "Other", UUID.randomUUID());
		// Selecting a device without the stretch service gets the not_supported toast.
		activity.onDeviceSelected(other.device, "Other");
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.not_supported), ShadowToast.getTextOfLatestToast());
		assertNull(other.gatt().getService(SSSManager.SS_SERVICE_UUID));
	}

	@Test
	public void slotButtonsTwoToFourConnectAndDisconnectTheirOwnSlot() {
		final SSSActivity activity = Launch.start(true).get();
		// Buttons 2 to 4 own slots 1 to 3 of mDeviceConnected.
		final List<Consumer<View>> buttons = Arrays.asList(activity::onConnectClicked2, activity::onConnectClicked3, activity::onConnectClicked4);
		for (int slot = 1; slot <= 3; slot++) {
			final Consumer<View> button = buttons.get(slot - 1);
			// Each slot connects its own address, whose last digit is the slot number.
			final StretchSensor sensor = Launch.connect("AA:00:00:00:00:0" + slot, () -> button.accept(null));
			assertTrue(activity.mDeviceConnected[slot]);
			// Connecting through a later button must leave slot 0 free.
			assertFalse(activity.mDeviceConnected[0]);

			// Pressing the same button again on its taken slot offers to disconnect that slot
			// only.
			button.accept(null);
			assertEquals("Disconnect Sensor", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			Launch.click(AlertDialog.BUTTON_POSITIVE);
			assertFalse(activity.mDeviceConnected[slot]);
			assertTrue(shadowOf(sensor.gatt()).isClosed());
		}
	}

	@Test
	public void ratesReachEveryConnectedSensorUntilItsLinkIsLost() {
		final SSSActivity activity = Launch.start(true).get();
		final StretchSensor first = Launch.connect("AA:00:00:00:00:01", activity::onConnectClicked);
		final StretchSensor second = Launch.connect("AA:00:00:00:00:02", () -> activity.onConnectClicked2(null));
		// Both connected sensors get the default rate byte 0 within a second.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertArrayEquals(new byte[]{0}, first.written());
		assertArrayEquals(new byte[]{0}, second.written());

		// Dropping the second sensor frees slot 1 only.
		second.drop();
		assertTrue(activity.mDeviceConnected[0]);
		assertFalse(activity.mDeviceConnected[1]);
		shadowOf(activity).clickMenuItem(R.id.set_frequency);
		((SeekBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.frequency_seekbar)).setProgress(8);
		Launch.click(AlertDialog.BUTTON_POSITIVE);
		// The new rate (index 8, full-mode byte 99) reaches only the sensor still connected, so
		// the dropped one's last write stays 0.
		assertArrayEquals(new byte[]{99}, first.written());
		assertArrayEquals(new byte[]{0}, second.written());
	}
}
