/*
 * Base activity that runs up to four BLE sensor slots and sets how often the sensors send data.
 * onCreate checks BLE support, asks to enable Bluetooth if it is off, gets the manager from the
 * subclass and then calls the subclass hooks. A connect button stores its slot in target and opens
 * the scanner. The picked device's address is saved under that slot before connecting, and the
 * connection callbacks find their slot again by that address. The frequency index chooses a period
 * value that is written to the device as one byte: one second after each connection, when the
 * frequency dialog is confirmed, and from set_sampling_rate.
 */
package com.PririRix.Priririx_le.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.PririRix.Priririx_le.R;
import com.PririRix.Priririx_le.scanner.ScannerFragment;
import com.PririRix.notification.CustomNotificationBuilder;
import com.PririRix.notification.DefaultNotification;
import com.PririRix.notification.DefaultTextBuilder;
import com.PririRix.notification.NotificationListener;
import com.PririRix.notification.NotificationManager;
import com.PririRix.notification.NotificationTextBuilder;
import com.PririRix.notification.UnhandledNotificationListener;

import java.util.Arrays;
import java.util.UUID;

public abstract class BleProfileActivity extends Activity implements BleManagerCallbacks, ScannerFragment.OnDeviceSelectedListener, NotificationListener {
	protected final static int REQUEST_ENABLE_BT = 2;
	/**
	 * Connected flag per slot, indexed like mDeviceConnectedID; the connect buttons read it to
	 * choose between scanning and the disconnect dialog.
	 */
	public boolean[] mDeviceConnected = new boolean[]{false, false, false, false};
	private String mDeviceName;
	private BleManager<? extends BleManagerCallbacks> mBleManager;
	/**
	 * Device address per slot, with "" for an empty slot; indexOf returns the first match, so an
	 * address held by two slots always resolves to the lower one.
	 */
	private String[] mDeviceConnectedID = new String[]{"", "", "", ""};
	/**
	 * This is the slot picked by the last connect button. A connection's callbacks find their slot
	 * by the device address that was stored there when the device was picked.
	 */
	private int target = 0;
	private NotificationManager notificationManager;
    /**
     * Period values sent to the device; the interval is (value + 1) * 40 ms, so index 2 (value 3)
     * gives 160 ms and index 8 (value 99) gives 4000 ms.
     */
    private int[] period = new int[]{0, 1, 3, 4, 9, 19, 39, 49, 99};  //40ms base
    /**
     * Index into period, from 0 to 8; it is changed only when the frequency dialog is confirmed.
     */
    private int frequency = 0;
    private int N_SENSORS = 1;

	/**
	 * Writes the current full-mode period as one byte; every table value is at most 99, so the
	 * cast keeps it unchanged.
	 */
	private Runnable mSetFrequencyTask = new Runnable() {
		@Override
		public void run() {
            byte[] update_rate = new byte[]{(byte) period[frequency]};
			mBleManager.writeCharacteristic(update_rate);
		}
	};
	
	/**
	 * The back key opens an exit confirmation and returns true to consume the key; any other key
	 * returns false, leaving it to default handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean keyPressed = false;
    	switch (keyCode) {
    	case KeyEvent.KEYCODE_BACK:
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle("Exit Application")
			.setCancelable(true)
			.setMessage("Are you sure you wish to close this application? \n\nThis will stop any data logging and disconnect any connected sensors.\n\nAlternatively this application can be minimised by pressing the home button.")
			.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			})
			.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
				// Confirm disconnects all four slots before finishing the activity.
				public void onClick(DialogInterface dialog, int id) {
					// Every slot is disconnected and cleared.
					for (int slot = 0; slot < mDeviceConnected.length; slot++) {
						mBleManager.disconnect(slot);
						mDeviceConnected[slot] = false;
					}
					finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
	    	keyPressed = true;
			break;
    	}
    	
        return keyPressed;
    }

	/**
	 * Final, so subclasses hook in through onInitialize and onCreateView; the manager is created
	 * first so that both hooks can use it.
	 */
	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ensureBLESupported();
		
		// If Bluetooth is off, the system enable request is shown, but setup still continues.
		if(!isBLEEnabled()){
			showBLEDialog();
		}
		
		mBleManager = initializeManager();
		
		onInitialize();
		onCreateView(savedInstanceState);
		onViewCreated(savedInstanceState);
	}

	/**
	 * Empty hook that runs after the manager is set and before onCreateView.
	 */
	protected void onInitialize(){

	}

    /**
     * Returns the full-mode interval in ms, e.g. index 4 gives (9 + 1) * 40 = 400 ms; it does not
     * reflect saving mode.
     */
    protected int get_sampling_rate(){
        int sampling_rate = (period[frequency] + 1) * 40;         //ms
        return sampling_rate;
    }
	
	/**
	 * Should set the view content, obtain references to all important views and set buttons listeners.
	 */
	abstract protected void onCreateView(Bundle savedInstanceState);

	/**
	 * Called once, in onCreate; every later connect, disconnect and write goes to the manager it
	 * returns.
	 */
	abstract protected BleManager<? extends BleManagerCallbacks> initializeManager();

	/**
	 * Called when the UI has been created. Now you can send some instructions to the device
	 * @param savedInstanceState contains the data it most recently supplied in {@link #onSaveInstanceState(Bundle)}.
	 */
	protected final void onViewCreated(final Bundle savedInstanceState) {
	}

	/**
	 * Triggered by the log menu item.
	 */
	abstract protected void Start_Stop_Logging();

    /**
     * A high_low of 1 selects full mode and any other value selects saving mode; frequency itself
     * is left unchanged.
     */
    protected void set_sampling_rate(int high_low){
        final int period_ms;
        byte[] update_rate;

        // The written value is in period units, not ms. With frequency index 0, full mode sends 0
        // (40 ms) and saving mode sends 5 (240 ms); saving mode sends at most 255, the most one
        // byte holds.
        if (high_low == 1){
            period_ms = (period[frequency]);
        }
        else{
            // Example: index 5 gives (19 + 1) * 5 = 100, while index 8 gives (99 + 1) * 5 = 500,
            // which is capped to 255.
            period_ms = Math.min((period[frequency] +1) * 5, 255);      // slower update rate
        }
        // A value of 255 becomes the byte -1 in Java, which keeps the bit pattern 0xFF.
        update_rate = new byte[]{(byte) period_ms};
        mBleManager.writeCharacteristic(update_rate);
    }

    /**
     * Gives only visual feedback (a toast and a white backdrop) and sends nothing to the device.
     */
    protected void highspeed(FrameLayout backdrop){
        // Change backdrop colour for high res feedback
        Toast.makeText(getBaseContext(),"Full Mode", Toast.LENGTH_SHORT).show();                //Toast to show Full/Power Saving mode
        backdrop.setBackgroundColor(Color.rgb(255, 255, 255));
    }

    /**
     * Gives only visual feedback (a toast and a pale blue backdrop) and sends nothing to the
     * device.
     */
    protected void lowspeed(FrameLayout backdrop){
        // Change backdrop colour for low res feedback
        Toast.makeText(getBaseContext(),"Power Saving Mode", Toast.LENGTH_SHORT).show();         //Toast to show Full/Power Saving mode
        backdrop.setBackgroundColor(Color.rgb(238, 250, 255));
    }

	@Override
	public void onBackPressed() {
		// Disconnects slot 0 before the default back handling finishes the activity.
		mBleManager.disconnect(0);
		super.onBackPressed();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The items in this menu are dispatched by onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.help, menu);
		return true;
	}

	@SuppressLint("InflateParams")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Always returns true, so every item counts as handled, including ones not listed here.
		switch (item.getItemId()) {
            // The menu connect action always works on slot 0.
            case R.id.bt_connect:
                onConnectClicked();
                break;
            case R.id.log:
                Start_Stop_Logging();
                break;
            case R.id.set_frequency:
                View view = getLayoutInflater().inflate(R.layout.frequency_dialog, null);
                final TextView frequency_text = (TextView) view.findViewById(R.id.frequency_text);
                final SeekBar frequency_seekbar = (SeekBar) view.findViewById(R.id.frequency_seekbar);

                // With the maximum at length - 1, the progress values 0 to 8 index period
                // directly.
                frequency_seekbar.setMax(period.length - 1);
                frequency_seekbar.setProgress(frequency);
                // For example, index 0 gives 1 / (1 * 0.04), about 25 Hz, and index 2 gives 1 / (4
                // * 0.04), about 6.25 Hz.
                double Hz = 1./((period[frequency] + 1)* 0.04);
                frequency_text.setText(Hz + " Hz");

                frequency_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    // Only the preview text changes while dragging; frequency stays as it was
                    // until Confirm.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        double Hz = 1./((period[progress] + 1)* 0.04);
                        frequency_text.setText(Hz + " Hz");
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle("Set Frequency")
                        .setCancelable(true)
                        .setView(view)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            // Writes the chosen full-mode period and stores the index, so later
                            // connections and set_sampling_rate use it; Cancel changes nothing.
                            public void onClick(DialogInterface dialog, int id) {
                                byte[] value;
                                int updated_period = period[frequency_seekbar.getProgress()];
                                value = new byte[]{(byte)updated_period};
                                frequency = frequency_seekbar.getProgress();
                                mBleManager.writeCharacteristic(value);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                break;
		}
		return true;
	}

	/**
	 * The parameter shadows the target field, so this dialog works on the slot passed in and
	 * leaves the field unchanged.
	 */
	private void Disconnect_Dialog(int target){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle("Disconnect Sensor")
				.setCancelable(true)
				.setMessage("Are you sure you wish to disconnect this sensor?")
				.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				})
				.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Only the flag is cleared here; the slot's address stays until
						// onDeviceDisconnected finds and clears it.
						mBleManager.disconnect(target);
                        mDeviceConnected[target] = false;
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Works on slot 0: a free slot becomes the target and the scanner opens, a connected slot asks
	 * to disconnect, and with Bluetooth off the enable request is shown.
	 */
	public void onConnectClicked() {
		if (isBLEEnabled()) {
            if (!mDeviceConnected[0]) {
				target = 0;
				showDeviceScanningDialog(getFilterUUID(),isCustomFilterUUID());
			}else {
				Disconnect_Dialog(0);
			}
		} else {
			showBLEDialog();
		}
	}

	/**
	 * Same as onConnectClicked but for slot 1; the View parameter fits a layout onClick handler.
	 */
	public void onConnectClicked2(View view) {
		if (isBLEEnabled()) {
            if (!mDeviceConnected[1]) {
				target = 1;
				showDeviceScanningDialog(getFilterUUID(),isCustomFilterUUID());
			}else {
				Disconnect_Dialog(1);
			}
		} else {
			showBLEDialog();
		}
	}

	/**
	 * Same as onConnectClicked but for slot 2.
	 */
	public void onConnectClicked3(View view) {
		if (isBLEEnabled()) {
            if (!mDeviceConnected[2]) {
				target = 2;
				showDeviceScanningDialog(getFilterUUID(),isCustomFilterUUID());
			}else {
				Disconnect_Dialog(2);
			}
		} else {
			showBLEDialog();
		}
	}

	/**
	 * Same as onConnectClicked but for slot 3.
	 */
	public void onConnectClicked4(View view) {
		if (isBLEEnabled()) {
            if (!mDeviceConnected[3]) {
				target = 3;
				showDeviceScanningDialog(getFilterUUID(),isCustomFilterUUID());
			}else {
				Disconnect_Dialog(3);
			}
		} else {
			showBLEDialog();
		}
	}

	@Override
	public void onDeviceSelected(final BluetoothDevice device, final String name) {
		// One name shared by all slots, so it always holds the most recently picked device's name.
		mDeviceName = name;
		// The address is stored before connecting so that the connection callbacks can map this
		// device back to the slot.
		mDeviceConnectedID[target] = device.getAddress();
		mBleManager.connect(getApplicationContext(), device, target);
	}
	
	@Override
	public void onDialogCanceled() {
	}
	
	@Override
	public void onDeviceConnected(final BluetoothGatt gatt) {
		// Runs on the UI thread, so the Handler below is bound to the main looper.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
                // The result is recorded under the slot that the device was picked for.
                final int slot = Arrays.asList(mDeviceConnectedID).indexOf(gatt.getDevice().getAddress());
                if (slot >= 0)
                    mDeviceConnected[slot] = true;
                Handler handler = new Handler();
                // The write is scheduled even when the address matched no slot.
                handler.postDelayed(mSetFrequencyTask, 1000);
			}
		});
	}

	@Override
	public void onDeviceDisconnected(final BluetoothGatt gatt) {
        // The slot that holds this gatt's device is cleared. This runs on the calling thread,
        // not inside runOnUiThread.
        final int slot = Arrays.asList(mDeviceConnectedID).indexOf(gatt.getDevice().getAddress());
        if (slot >= 0) {
            mDeviceConnectedID[slot] = "";
            mDeviceConnected[slot] = false;
        }
        // The manager is given the gatt before it is closed here.
        mBleManager.closeBluetoothGatt(gatt);
		gatt.close();
		// showToast posts to the UI thread, so it can be called from this callback's thread.
		showToast("Sensor Connection Lost");
	}
	
	@Override
	public void onLinklossOccur() {
		// Posts an empty task, so link loss has no visible effect here.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	@Override 
	public void onBatteryValueReceived(final int value) {
		// The battery value is ignored.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	@Override
	public void onBondingRequired() {
		showToast(R.string.bonding);
	}

	@Override
	public void onBonded() {
		showToast(R.string.bonded);
	}

	@Override
	public void onError(final String message, final int errorCode) {
		// Joins the text and the code, e.g. "Write failed" with code 5 shows "Write failed (5)".
		showToast(message + " (" + errorCode + ")");
	}

	@Override
	public void onDeviceNotSupported() {
		showToast(R.string.not_supported);
	}
	
	/**
	 * runOnUiThread runs the task at once on the UI thread and posts it from any other thread, so
	 * callbacks can call this directly.
	 */
	protected void showToast(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BleProfileActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Same as the overload above but takes a string resource id.
	 */
	protected void showToast(final int messageResId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BleProfileActivity.this, messageResId, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	protected String getDeviceName() {
		// Null until a device is first picked; it does not track names per slot.
		return mDeviceName;
	}
	
	/**
	 * Default is false; it is passed to the scanner together with the filter UUID.
	 */
	protected boolean isCustomFilterUUID(){
		return false;
	}

	abstract protected int getDefaultDeviceName();

	/**
	 * Asked for again on every scan.
	 */
	abstract protected UUID getFilterUUID();
	
	private void showDeviceScanningDialog(final UUID filter, final boolean isCustomUUID) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The fragment reports back through onDeviceSelected or onDialogCanceled; a cancel
				// leaves target set but stores no address.
				final ScannerFragment dialog = ScannerFragment.getInstance(BleProfileActivity.this, filter, isCustomUUID);
				dialog.show(getFragmentManager(), "scan_fragment");
			}
		});
	}

	/**
	 * Ensures Bluetooth Low Energy technology is supported on the Android device. If it isn't the current activity is finished.
	 */
	private void ensureBLESupported() {
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.no_ble, Toast.LENGTH_LONG).show();
			// finish() does not return early, so the rest of onCreate still runs after it.
			finish();
		}
	}
	
	protected boolean isBLEEnabled(){
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter adapter = bluetoothManager.getAdapter();
		// A device without a Bluetooth adapter counts as disabled.
		return adapter != null && adapter.isEnabled();
	}
	
	protected void showBLEDialog(){
		final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// Asks the user, through the system dialog, to turn Bluetooth on.
		startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	}

	@Override
	public boolean handleNotification(DefaultNotification defaultNotification) {
		// Returns false for every notification.
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The manager is created once and reused, but start is called on every onStart.
		if (notificationManager == null) {
			notificationManager = new NotificationManager(this);
		}
		notificationManager.start(this, new UnhandledNotificationListener() {
			@Override
			public void onNotificationNotHandled(DefaultNotification defaultNotification, Intent bundle) {
				displayTicketNotification(defaultNotification, bundle);
			}
		});
	}

	/**
	 * Builds the notification with default text, points it at this activity with the given intent,
	 * and shows it.
	 */
	protected void displayTicketNotification(final DefaultNotification ticketNotification, final Intent intent){
		final NotificationTextBuilder notificationTextBuilder = new DefaultTextBuilder();
		final CustomNotificationBuilder customNotificationBuilder = new CustomNotificationBuilder(ticketNotification,this).setNotificationTextBuilder(notificationTextBuilder)
				.setNotificationPendingActivity(BleProfileActivity.this)
				.setIntent(intent);
		customNotificationBuilder.showNotification();
	}
}
