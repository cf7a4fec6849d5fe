/*
 * Events a BLE manager reports to its owner: connection and disconnection with their GATT,
 * bonding, the service discovery result, an unsupported device, battery values, link loss and
 * errors with a code.
 */
package com.PririRix.Priririx_le.profile;

import android.bluetooth.BluetoothGatt;

public interface BleManagerCallbacks {

	public void onDeviceConnected(BluetoothGatt gatt);

	public void onBondingRequired();

	public void onBonded();

	public void onServicesDiscovered(boolean optionalServicesFound);

	public void onDeviceDisconnected(BluetoothGatt gatt);

	public void onDeviceNotSupported();

	public void onBatteryValueReceived(int value);

	public void onLinklossOccur();

	public void onError(String message, int errorCode);
}
