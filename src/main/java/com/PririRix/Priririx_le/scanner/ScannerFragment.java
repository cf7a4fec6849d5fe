/*
 * Builds a dialog whose list is filled by a filtered BLE scan. onCreateDialog makes the adapter
 * and then starts the scan, scan results add or replace rows in it, and a tap or the cancel button
 * dismisses the dialog before telling the listener. The scan stops at whichever comes first, the
 * timer or the dismissal; both call stopScan, and the mIsScanning flag makes the second call do
 * nothing.
 */
package com.PririRix.Priririx_le.scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.PririRix.Priririx_le.R;

import java.util.Collections;
import java.util.UUID;

/**
 * Scans for a few seconds for the devices that advertise the given service UUID, lists each once,
 * and hands the picked one to the activity.
 */
public class ScannerFragment extends DialogFragment {
	private final static String PARAM_UUID = "param_uuid";
	private final static long SCAN_DURATION = 5000;

	private OnDeviceSelectedListener mListener;
	private ArrayAdapter<ScanResult> mAdapter;
	private BluetoothLeScanner mScanner;
	private boolean mIsScanning = false;
	/**
	 * Created without a looper, it runs the timed stop on the looper of the thread that creates
	 * the fragment.
	 */
	private final Handler mHandler = new Handler();

	public interface OnDeviceSelectedListener {

		public void onDeviceSelected(BluetoothDevice device, String name);

		public void onDialogCanceled();
	}

	public static ScannerFragment getInstance(final Context context, final UUID uuid, final boolean isCustomUUID) {
		final ScannerFragment fragment = new ScannerFragment();
		final Bundle args = new Bundle();
		args.putParcelable(PARAM_UUID, new ParcelUuid(uuid));
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnDeviceSelectedListener, or this cast throws
		// ClassCastException on attach.
		mListener = (OnDeviceSelectedListener) activity;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_device_selection, null);
		final ListView list = (ListView) view.findViewById(android.R.id.list);
		list.setEmptyView(view.findViewById(android.R.id.empty));
		list.setAdapter(mAdapter = new DeviceListAdapter(getActivity()));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				// The device is read before dismiss, since dismissing stops the scan; the listener
				// then gets the name the device reports, which may be null.
				final BluetoothDevice device = mAdapter.getItem(position).getDevice();
				dismiss();
				mListener.onDeviceSelected(device, device.getName());
			}
		});
		view.findViewById(R.id.action_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				mListener.onDialogCanceled();
			}
		});
		// The scan starts only after mAdapter is set, because the scan callback writes to it.
		startScan();
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.scanner_title).setView(view).create();
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		stopScan();
		super.onDismiss(dialog);
	}

	private void startScan() {
		final BluetoothManager manager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
		// Only advertisers of the UUID stored in the arguments pass, so getInstance must have put
		// it there.
		final ScanFilter filter = new ScanFilter.Builder().setServiceUuid((ParcelUuid) getArguments().getParcelable(PARAM_UUID)).build();
		mScanner = manager.getAdapter().getBluetoothLeScanner();
		// Set before starting, so a dismissal from here on stops the scan.
		mIsScanning = true;
		mScanner.startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), mScanCallback);
		// After SCAN_DURATION, 5000 ms, the scan stops while the dialog stays open with the rows
		// found so far.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				stopScan();
			}
		}, SCAN_DURATION);
	}

	private void stopScan() {
		if (mIsScanning) {
			mScanner.stopScan(mScanCallback);
			mIsScanning = false;
		}
	}

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(final int callbackType, final ScanResult result) {
			// A device seen again keeps its row, with the latest RSSI.
			for (int i = 0; i < mAdapter.getCount(); i++) {
				if (mAdapter.getItem(i).getDevice().equals(result.getDevice())) {
					mAdapter.remove(mAdapter.getItem(i));
					mAdapter.insert(result, i);
					return;
				}
			}
			mAdapter.add(result);
		}
	};

	private static class DeviceListAdapter extends ArrayAdapter<ScanResult> {

		DeviceListAdapter(final Context context) {
			super(context, R.layout.device_list_row);
		}

		@Override
		public View getView(final int position, View view, final ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.device_list_row, parent, false);
			}
			final ScanResult result = getItem(position);
			((TextView) view.findViewById(R.id.name)).setText(result.getDevice().getName());
			((TextView) view.findViewById(R.id.address)).setText(result.getDevice().getAddress());
			((TextView) view.findViewById(R.id.rssi)).setText(result.getRssi() + " dBm");
			return view;
		}
	}
}
