/*
 * Adds to the shared BLE callbacks the stretch-sensor events: a value from a slot, a sensor
 * position and notifications enabled.
 */
package com.PririRix.Priririx_le.stretchsensor;

import com.PririRix.Priririx_le.profile.BleManagerCallbacks;

public interface SSSManagerCallbacks extends BleManagerCallbacks {

	/**
	 * @param BLE_Manager_ID the slot (0 to 3) of the sensor that sent the value
	 * @param value the raw capacitance in 0.1 pf
	 */
	public void onHRValueReceived(int BLE_Manager_ID, int value);

	public void onHRSensorPositionFound(String position);

	public void onHRNotificationEnabled();
}
