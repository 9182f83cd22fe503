/*
 * Callbacks for starting a search and for connecting to or disconnecting from a Bluetooth device.
 */
package com.company.product;

import android.bluetooth.BluetoothDevice;

interface IPanConnect{

	void OnStartSearch();
	
	void Connect(BluetoothDevice bluetoothDevice);
	
	void Disconnect();
}
