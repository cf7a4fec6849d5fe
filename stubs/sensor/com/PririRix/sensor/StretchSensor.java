/*
 * Stand-in for the stretch sensor, a Bluetooth LE device, on Robolectric's Bluetooth shadows. It
 * advertises its service, answers a connection (on the main looper, as a real link comes up later)
 * and service discovery, keeps the bytes written to it, notifies the raw values it is given
 * and can drop the link. The app's code runs unchanged against it.
 */
package com.PririRix.sensor;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.PririRix.Priririx_le.stretchsensor.SSSManager;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class StretchSensor {
	/** The status a link lost through a supervision timeout reports. */
	private static final int GATT_CONN_TIMEOUT = 8;
	public final BluetoothDevice device;
	private final UUID serviceUuid;
	private final BluetoothGattCharacteristic value;
	private BluetoothGatt gatt;

	/**
	 * @param serviceUuid SSSManager.SS_SERVICE_UUID for a stretch sensor; another for a device
	 * that is not one
	 */
	public StretchSensor(String address, String name, UUID serviceUuid) {
		this.serviceUuid = serviceUuid;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		final BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		value = new BluetoothGattCharacteristic(SSSManager.SS_VALUE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		value.addDescriptor(new BluetoothGattDescriptor(SSSManager.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(value);
		service.addCharacteristic(new BluetoothGattCharacteristic(SSSManager.SS_RATE_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		shadowOf(device).setGattConnectionInterceptor(newGatt -> {
			gatt = newGatt;
			shadowOf(newGatt).addDiscoverableService(service);
			shadowOf(newGatt).allowCharacteristicNotification(value);
			// The shadow's connect() marks the link up and reports STATE_CONNECTED to the app.
			new Handler(Looper.getMainLooper()).post(newGatt::connect);
		});
	}

	/** Puts the advertisement (the service UUID, 128-bit, and the name) in range of the next scan. */
	public void advertise() {
		final byte[] name = device.getName().getBytes();
		final ByteBuffer ad = ByteBuffer.allocate(18 + 2 + name.length).order(ByteOrder.LITTLE_ENDIAN);
		ad.put((byte) 17).put((byte) 0x07).putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits());
		ad.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
		// Every scan result carries RSSI -60 and timestamp 0, unlike a real scan, where both come
		// from the radio.
		shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(ad.array()), -60, 0L));
	}

	/** Notifies a raw value (0.1 pf) as the sensor does: unsigned 16-bit, little-endian. */
	public void send(int raw) {
		value.setValue(raw, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, value);
	}

	/** The bytes that the app last wrote to the sensor (the rate, or the CCC descriptor), or null. */
	public byte[] written() {
		return shadowOf(gatt).getLatestWrittenBytes();
	}

	public BluetoothGatt gatt() {
		return gatt;
	}

	/** Loses the link, as when the sensor goes out of range. */
	public void drop() {
		shadowOf(device).simulateGattConnectionChange(GATT_CONN_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED);
	}

	/** Broadcasts the bond states that the system sends while the sensor bonds. */
	public void bond() {
		for (int state : new int[]{BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED}) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
		}
	}
}
