/*
 * Checks what SSSActivity does at start and on leaving. This covers the push topic subscription,
 * the main screen's views and menu, the paths without Bluetooth LE or with Bluetooth off, and CSV
 * logging of sensor values. It also covers the back-key exit dialog and the deprecation notice
 * taken from shared preferences. Each test builds the activity, then checks its views, toasts,
 * started intents, files and the simulated sensor's GATT state.
 */
package com.PririRix.Priririx_le.stretchsensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.PririRix.Priririx_le.Launch;
import com.PririRix.Priririx_le.R;
import com.PririRix.sensor.StretchSensor;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startSubscribesToTheTopicAndOpensTheMainScreen() {
		final SSSActivity activity = Launch.start(true).get();

		// This is the set of topics that the messaging client recorded when the activity
		// subscribed.
		assertTrue(FirebaseMessaging.getInstance().getTopics().contains("priririx-users-topic"));
		assertTrue(activity.findViewById(R.id.graph_hrs).isShown());
		assertEquals(View.GONE, activity.findViewById(R.id.range_select).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.seekbar_max_range).getVisibility());
		// A PopupMenu supplies an empty Menu for onCreateOptionsMenu to fill, so its items can be
		// counted.
		final Menu menu = new PopupMenu(activity, null).getMenu();
		activity.onCreateOptionsMenu(menu);
		assertEquals(3, menu.size());
		assertEquals("Connect", menu.findItem(R.id.bt_connect).getTitle());
		assertEquals("Log", menu.findItem(R.id.log).getTitle());
		assertEquals("Set Frequency", menu.findItem(R.id.set_frequency).getTitle());
	}

	@Test
	public void withoutBluetoothLeTheAppSaysSoAndFinishes() {
		// The activity is built directly instead of through Launch, as the case without Bluetooth
		// LE, and must toast no_ble and finish.
		final SSSActivity activity = Robolectric.buildActivity(SSSActivity.class).setup().get();

		assertEquals(activity.getString(R.string.no_ble), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withBluetoothOffTheAppAsksToSwitchItOn() {
		final SSSActivity activity = Launch.start(false).get();

		final ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		// The enable request must use request code 2, under which its result comes back.
		assertEquals(2, request.requestCode);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void logWritesEachValueToTheFirstFreeFileWhileOn() throws Exception {
		// Files 0 and 1 already exist, so the log must go to file 2, the first free index.
		final File dir = new File(Environment.getExternalStorageDirectory(), "PririRix Le Data");
		dir.mkdirs();
		new File(dir, "0PririRix Le Data.csv").createNewFile();
		new File(dir, "1PririRix Le Data.csv").createNewFile();
		final SSSActivity activity = Launch.start(true).get();
		final StretchSensor sensor = Launch.connect("AA:00:00:00:00:01", activity::onConnectClicked);

		// This value is sent before logging starts, so it must not reach the file.
		sensor.send(1000);
		shadowOf(activity).clickMenuItem(R.id.log);
		assertEquals("Data logging started", ShadowToast.getTextOfLatestToast());
		// Raw values count in tenths: 1234 is written as 123.4 and 2345 as 234.5.
		sensor.send(1234);
		sensor.send(2345);
		shadowOf(activity).clickMenuItem(R.id.log);
		assertEquals("Data logging stopped", ShadowToast.getTextOfLatestToast());
		// This value is sent after logging stops, so the file must end with exactly two lines.
		sensor.send(3456);

		final List<String> lines = Files.readAllLines(new File(dir, "2PririRix Le Data.csv").toPath());
		assertEquals(2, lines.size());
		// Each line is digits, the value with one decimal, then a trailing comma.
		assertTrue(lines.get(0), lines.get(0).matches("\\d+,123\\.4,"));
		assertTrue(lines.get(1), lines.get(1).matches("\\d+,234\\.5,"));
	}

	@Test
	public void backAsksBeforeItDisconnectsAndExits() {
		final SSSActivity activity = Launch.start(true).get();
		final StretchSensor sensor = Launch.connect("AA:00:00:00:00:01", activity::onConnectClicked);

		// Back asks first. Negative keeps the activity open and the link up.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Exit Application", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		Launch.click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		assertTrue(shadowOf(sensor.gatt()).isConnected());
		// A second sensor in slot 2, via button 3, shows that exit disconnects every slot and not
		// only slot 0.
		final StretchSensor second = Launch.connect("AA:00:00:00:00:03", () -> activity.onConnectClicked3(null));

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Confirming disconnects both sensors, clears their slots and finishes the activity.
		Launch.click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(shadowOf(sensor.gatt()).isConnected());
		assertFalse(shadowOf(second.gatt()).isConnected());
		assertFalse(activity.mDeviceConnected[0]);
		assertFalse(activity.mDeviceConnected[2]);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noticeShowsTheStoredMessageOrTheBuiltInOne() {
		// The cases are: no stored message shows the built-in notice, a stored message is shown as
		// it is, and a blank one shows the application_deprecated_msg string.
		final String[] stored = {null, "A new app is out", "  "};
		final String[] shown = {" ** We will be launching our new android application soon. This application will no longer be supported.",
				"A new app is out", RuntimeEnvironment.getApplication().getString(R.string.application_deprecated_msg)};
		for (int i = 0; i < stored.length; i++) {
			// commit writes at once, so the activity started next reads the new value.
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("EXPIRY_MESSAGE", stored[i]).commit();
			final SSSActivity activity = Launch.start(true).get();
			assertEquals(shown[i], ((TextView) activity.findViewById(R.id.deprecated_msg)).getText().toString());
		}
	}
}
