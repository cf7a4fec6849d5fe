/*
 * Runs up to four GATT connections, indexed by the target slot passed to connect, through one
 * shared callback that finds a connection's slot by identity. Each link goes through these steps:
 * connect, reported connected, service discovery, storing the rate characteristic and writing the
 * notification descriptor, then notified values. closeBluetoothGatt frees the slot. A receiver
 * watches bond changes and reports them only for connected sensors.
 */
package com.PririRix.Priririx_le.stretchsensor;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.PririRix.Priririx_le.profile.BleManager;

import java.util.UUID;

/**
 * Connects the stretch sensors, one GATT connection a slot (0 to 3), and hands their values and
 * link events to the callbacks.
 */
public class SSSManager implements BleManager<SSSManagerCallbacks> {
	public final static UUID SS_SERVICE_UUID = UUID.fromString("5924fff9-db50-429a-84a9-516c685dabb9");
	/**
	 * Notifies the capacitance as an unsigned 16-bit little-endian integer in 0.1 pf.
	 */
	public final static UUID SS_VALUE_CHARACTERISTIC_UUID = UUID.fromString("d0664dbe-cb54-4bef-b3ff-46d0aa855b12");
	/**
	 * Takes the sampling period as one byte; the interval is (value + 1) * 40 ms.
	 */
	public final static UUID SS_RATE_CHARACTERISTIC_UUID = UUID.fromString("c8ae35de-e12c-41c3-82ca-1f321820180f");
	/**
	 * The standard Client Characteristic Configuration descriptor, written to make a sensor send
	 * notifications.
	 */
	public final static UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final static String ERROR_CONNECTION_STATE_CHANGE = "Error on connection state change";
	private final static String ERROR_DISCOVERY_SERVICE = "Error on discovering services";
	private final static String ERROR_WRITE_DESCRIPTOR = "Error on enabling notifications";
	private final static String ERROR_WRITE_CHARACTERISTIC = "Error on writing the rate";

	/**
	 * One shared instance, so all four slots and the one callbacks object live here.
	 */
	private static SSSManager managerInstance = null;
	private SSSManagerCallbacks mCallbacks;
	private Context mContext;
	/**
	 * Both arrays are indexed by slot; a target outside 0 to 3 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private final BluetoothGatt[] mBluetoothGatt = new BluetoothGatt[4];
	private final BluetoothGattCharacteristic[] mRateCharacteristic = new BluetoothGattCharacteristic[4];

	public static synchronized SSSManager getHRSManager() {
		if (managerInstance == null) {
			managerInstance = new SSSManager();
		}
		return managerInstance;
	}

	@Override
	public void setGattCallbacks(SSSManagerCallbacks callbacks) {
		mCallbacks = callbacks;
	}

	@Override
	public void connect(final Context context, final BluetoothDevice device, int target) {
		// The bond receiver is registered once for the context that the app hands in.
		if (mContext != context) {
			mContext = context;
			context.registerReceiver(mBondingBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
		}
		// autoConnect false asks for a direct connection now rather than waiting for the device to
		// appear.
		mBluetoothGatt[target] = device.connectGatt(context, false, mGattCallback);
	}

	@Override
	public void disconnect(int target) {
		if (mBluetoothGatt[target] != null) {
			// Only asks the link to drop; the slot stays filled until closeBluetoothGatt is
			// called.
			mBluetoothGatt[target].disconnect();
		}
	}

	@Override
	public void writeCharacteristic(byte[] command) {
		// A slot has a rate characteristic only while its sensor is connected and supported.
		for (int slot = 0; slot < mBluetoothGatt.length; slot++) {
			// Every ready slot gets the same bytes: command {4} sets each sensor's interval to (4
			// + 1) * 40 = 200 ms, and the results arrive in onCharacteristicWrite.
			if (mRateCharacteristic[slot] != null) {
				mRateCharacteristic[slot].setValue(command);
				mBluetoothGatt[slot].writeCharacteristic(mRateCharacteristic[slot]);
			}
		}
	}

	@Override
	public void closeBluetoothGatt(BluetoothGatt gatt) {
		final int slot = slotOf(gatt);
		if (slot >= 0) {
			// Clearing both entries keeps writeCharacteristic and slotOf away from the closed
			// link; a GATT found in no slot is still closed.
			mBluetoothGatt[slot] = null;
			mRateCharacteristic[slot] = null;
		}
		gatt.close();
	}

	private int slotOf(final BluetoothGatt gatt) {
		for (int slot = 0; slot < mBluetoothGatt.length; slot++) {
			// Compared by identity, as each connectGatt call returns its own object; -1 means no
			// slot holds it.
			if (mBluetoothGatt[slot] == gatt) {
				return slot;
			}
		}
		return -1;
	}

	private final BroadcastReceiver mBondingBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// A missing bond state reads as BOND_NONE, which reports nothing.
			final int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
			for (BluetoothGatt gatt : mBluetoothGatt) {
				// Only the bonding of a connected sensor is reported.
				if (gatt != null && gatt.getDevice().equals(device)) {
					if (bondState == BluetoothDevice.BOND_BONDING) {
						mCallbacks.onBondingRequired();
					} else if (bondState == BluetoothDevice.BOND_BONDED) {
						mCallbacks.onBonded();
					}
					return;
				}
			}
		}
	};

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			// A link lost or refused reports a failing status with the disconnected state.
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Disconnected is tested first, so a failing status that comes with it reports a
				// disconnect, not an error.
				mCallbacks.onDeviceDisconnected(gatt);
			} else if (status != BluetoothGatt.GATT_SUCCESS) {
				mCallbacks.onError(ERROR_CONNECTION_STATE_CHANGE, status);
			} else if (newState == BluetoothProfile.STATE_CONNECTED) {
				mCallbacks.onDeviceConnected(gatt);
				// Discovery starts only after the connection is reported, so onServicesDiscovered
				// follows onDeviceConnected.
				gatt.discoverServices();
			}
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				mCallbacks.onError(ERROR_DISCOVERY_SERVICE, status);
				return;
			}
			final BluetoothGattService service = gatt.getService(SS_SERVICE_UUID);
			// Each lookup is null when the step before it failed, so a missing service, value
			// characteristic, rate characteristic or descriptor all end in onDeviceNotSupported.
			final BluetoothGattCharacteristic value = service == null ? null : service.getCharacteristic(SS_VALUE_CHARACTERISTIC_UUID);
			final BluetoothGattCharacteristic rate = service == null ? null : service.getCharacteristic(SS_RATE_CHARACTERISTIC_UUID);
			final BluetoothGattDescriptor descriptor = value == null ? null : value.getDescriptor(CCCD_UUID);
			if (rate == null || descriptor == null) {
				mCallbacks.onDeviceNotSupported();
				return;
			}
			// Stored only for supported sensors, which is what lets writeCharacteristic skip the
			// others.
			mRateCharacteristic[slotOf(gatt)] = rate;
			mCallbacks.onServicesDiscovered(false);
			// Both steps are needed: this lets the phone pass notifications on to
			// onCharacteristicChanged, and the descriptor write below asks the sensor to send
			// them.
			gatt.setCharacteristicNotification(value, true);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
			// Success here means values can now arrive.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mCallbacks.onHRNotificationEnabled();
			} else {
				mCallbacks.onError(ERROR_WRITE_DESCRIPTOR, status);
			}
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				mCallbacks.onError(ERROR_WRITE_CHARACTERISTIC, status);
			}
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			// Two bytes read unsigned and little-endian: 0xD0 0x07 gives 2000, which is 200.0 pf.
			mCallbacks.onHRValueReceived(slotOf(gatt), characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0));
		}
	};
}
