/*
 * Finds the bonded Bluetooth device whose hashed name matches the configured hash, opens an RFCOMM
 * socket to it on a background thread and hands the parent BeldarelReader an ft_reader over the
 * socket streams. Failures are reported through ExtractionFinished with a user message, and
 * success goes through Connected after a one-second pause. A broadcast receiver registered after
 * connecting reports when the link drops. onDestroy ends the retry loop, closes the socket and
 * unregisters the receiver, and the flags it sets keep the thread and the receiver silent
 * afterwards.
 */
package fr.beldarel.service_smartvitale;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

class BluetoothMgr {
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final String TAG = "ClassBluetoothMgr";

	/**
	 * Compared with SVTools.ToSHA256 of each bonded device name plus the fixed suffix.
	 */
	private String m_deviceNameHash;
	private BluetoothAdapter m_bluetoothAdapter;
	private BluetoothSocket m_socket;
	private BluetoothDevice m_device;
	private BeldarelReader m_beldarelReader;
	private boolean m_stopped;
	private boolean m_connected;
	private boolean m_disconnected;
	private Thread m_ConnexionThread;

	/**
	 * Reports a disconnect of the reader (not of another device) once. The m_disconnected flag
	 * also mutes it after onDestroy.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (m_disconnected)
				return;

			BeldarelReader.Log(TAG, "onReceive");
			String action = intent.getAction();
			if ((BluetoothDevice.ACTION_ACL_DISCONNECTED).equals(action)
					&& m_device.equals(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
				BeldarelReader.Log(TAG, "onReceive ACTION_ACL_DISCONNECTED");
				m_disconnected = true;
				m_beldarelReader.ExtractionFinished("Le lecteur est débranché");
			}
		}
	};

	public BluetoothMgr(BeldarelReader _parent, String _deviceNameHash) {
		this.m_beldarelReader = _parent;
		this.m_deviceNameHash = _deviceNameHash;
		m_bluetoothAdapter = null;
		m_socket = null;
		m_stopped = false;
		m_connected = false;
		m_disconnected = false;
	}

	/**
	 * Runs on the caller's thread until the socket is created; the first bonded device whose hash
	 * matches is used, and ExtractionFinished is called if none matches or if Bluetooth is off or
	 * absent.
	 */
	public void DoBluetoothConnection() {

		this.m_beldarelReader.EtapeChange("En attente Bluetooth");
		m_connected = false;
		// getDefaultAdapter returns null when the device has no Bluetooth, which
		// CheckIfBluetoothActivate treats as disabled.
		this.m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (CheckIfBluetoothActivate()) {
			Set<BluetoothDevice> pairedDevices = m_bluetoothAdapter
					.getBondedDevices();
			for (BluetoothDevice bt : pairedDevices) {

				// The expected reader is identified by the SHA-256 of its name plus a fixed suffix
				String hashedName = bt.getName() + "_so@ra_ya";
				hashedName = SVTools.ToSHA256(hashedName);
				if (hashedName.equals(this.m_deviceNameHash)) {
					BeldarelReader.Log(TAG, bt.getAddress());
					BeginConnectionWith(bt);
					return;
				}
			}
			this.m_beldarelReader
					.ExtractionFinished("Le lecteur associé à votre identifiant n'est pas associé à votre téléphone");
			return;
		}
		this.m_beldarelReader.ExtractionFinished("Le Bluetooth n'est pas activé");

	}

	/**
	 * If socket creation fails, the error is reported and no thread starts.
	 */
	private void BeginConnectionWith(BluetoothDevice bt) {

		BeldarelReader.Log(TAG, "En cours de connexion");
		m_device = bt;

		try {
			m_socket = bt.createRfcommSocketToServiceRecord(MY_UUID);
		} catch (IOException e) {
			m_beldarelReader.ExtractionFinished("Erreur de connexion Bluetooth.");
			return;
		}

		m_ConnexionThread = new Thread() {
			@Override
			public void run() {
				BeldarelReader.Log(TAG, "Run");
				boolean connectionSuccess = false;

				if (m_socket == null)
					BeldarelReader.Log(TAG, "m_socket == null");

				// Each failed connect takes 250 ms from a 2000 ms budget, so at most eight
				// attempts are made; m_stopped ends the loop earlier.
				int timeOut = 2000;
				while (!connectionSuccess && !m_stopped) {
					BeldarelReader.Log(TAG, "Tentative de Connexion");
					try {
						m_socket.connect();
						connectionSuccess = true;
					} catch (IOException e) {
						BeldarelReader.Log(TAG, e.getMessage());
						SVTools.waitMilliseconds(250);
						timeOut -= 250;
						if (timeOut <= 0)
							break;
					}
				}

				if (!connectionSuccess) {
					try {
						// After onDestroy a failure is expected, so no error message is sent.
						if (!m_stopped) {
							m_beldarelReader
									.ExtractionFinished("Erreur de connexion Bluetooth avec le lecteur");
						}

						m_socket.close();
					} catch (IOException e2) {
					}
					return;
				}

				BeldarelReader.Log(TAG, "Connexion reussie");
				try {

					mReceiver.clearAbortBroadcast();

					IntentFilter intent = new IntentFilter(
							BluetoothDevice.ACTION_ACL_DISCONNECTED);
					// Registered only once the link is up, so a drop during the retries is not
					// reported here; onDestroy unregisters it.
					m_beldarelReader.m_context.registerReceiver(mReceiver, intent);

					InputStream inputStream = m_socket.getInputStream();
					OutputStream outputStream = m_socket.getOutputStream();

					ft_reader _reader = new ft_reader(inputStream, outputStream);
					// Set before the pause, so IsConnected is already true before the parent
					// receives the reader.
					m_connected = true;

					SVTools.waitMilliseconds(1000);

					// onDestroy during the pause: the parent gets no reader on the closed socket
					if (!m_stopped)
						m_beldarelReader.Connected(_reader);

				} catch (IOException e) {
					// A stream failure is only logged; the parent gets neither Connected nor
					// ExtractionFinished.
					BeldarelReader.Log(TAG, "Une erreur interne s'est produite");
				}

				return;
			}
		};
		m_ConnexionThread.start();
	}

	private boolean CheckIfBluetoothActivate() {

		if (m_bluetoothAdapter == null) {
			return false;
		} else {
			return m_bluetoothAdapter.isEnabled();
		}

	}

	public boolean IsConnected() {
		return this.m_connected;
	}

	/**
	 * May run while the thread is blocked in connect; closing the socket makes that call fail so
	 * the loop can see m_stopped. The receiver may never have been registered, so
	 * IllegalArgumentException is ignored.
	 */
	public void onDestroy() {

		BeldarelReader.Log(TAG, "onDestroy");
		m_stopped = true;
		m_disconnected = true;
		m_connected = false;

		if (m_bluetoothAdapter != null) {
			m_bluetoothAdapter.cancelDiscovery();
		}

		if (m_ConnexionThread != null)
			m_ConnexionThread.interrupt();

		try {
			if (m_socket != null)
				m_socket.close();
		} catch (IOException e) {
		}

		try {
			m_beldarelReader.m_context.unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException iae) {
		}

	}

}
