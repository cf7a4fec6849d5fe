/*
 * Every helper idles the main looper after acting, so posted dialogs, scan results and link events
 * have run before the next step reads them. connect returns the sensor so tests can send values
 * and drop its link.
 */
package com.PririRix.Priririx_le;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.PririRix.Priririx_le.stretchsensor.SSSActivity;
import com.PririRix.Priririx_le.stretchsensor.SSSManager;
import com.PririRix.sensor.StretchSensor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts SSSActivity as the host does, on a device with Bluetooth LE, and connects stand-in
 * sensors through the app's own menu and scanner.
 */
public final class Launch {

	public static ActivityController<SSSActivity> start(boolean bluetoothOn) {
		// Both are set before the activity is built, so its start-up checks see them; bluetoothOn
		// false lets a test start with the adapter switched off.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
		final ActivityController<SSSActivity> controller = Robolectric.buildActivity(SSSActivity.class).setup();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** Clicks a button of the latest alert dialog; the dialog runs its handler on the main looper. */
	public static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Advertises a new sensor, opens the scanner with the given connect action, picks the sensor
	 * and lets the link come up.
	 */
	public static StretchSensor connect(String address, Runnable connectAction) {
		final StretchSensor sensor = new StretchSensor(address, "Sensor " + address, SSSManager.SS_SERVICE_UUID);
		sensor.advertise();
		connectAction.run();
		ShadowLooper.idleMainLooper();
		// The latest dialog is the scanner that the connect action opened.
		final ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			// Rows are matched by device, so other sensors listed from earlier calls are ignored.
			if (((ScanResult) list.getItemAtPosition(i)).getDevice().equals(sensor.device)) {
				// performItemClick takes a row view, which is built here through the adapter's
				// getView.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			}
		}
		ShadowLooper.idleMainLooper();
		return sensor;
	}
}
