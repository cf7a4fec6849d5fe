/*
 * Contract for a BLE connection manager that connects and disconnects devices by numbered slot,
 * writes command bytes to the device and reports events through callbacks of type E.
 */
package com.PririRix.Priririx_le.profile;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

public interface BleManager<E extends BleManagerCallbacks> {

	public void connect(final Context context, final BluetoothDevice device, int target);

	public void disconnect(int target);

	public void writeCharacteristic(byte[] command);

	public void setGattCallbacks(E callbacks);

	public void closeBluetoothGatt(BluetoothGatt gatt);
};
