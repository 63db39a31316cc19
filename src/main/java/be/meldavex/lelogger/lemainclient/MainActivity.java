package be.meldavex.lelogger.lemainclient;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import be.meldavex.lelogger.R;
import be.meldavex.lelogger.ledevicepicker.DeviceList;
import be.meldavex.lelogger.ledevicepicker.DevicePickerDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Fragments and the device picker call back into the activity through the listener interfaces it
 * implements, so most page actions end up in the methods below.
 */
public class MainActivity extends Activity implements DeviceList.OnDevicePickListener,
		DeviceFragment.DeviceListener, ConfigFragment.OnPageConfigListener,
		PageInstantFragment.OnPageInstantListener, GraphFragment.GraphListener,
		EventsFragment.EventsListener, DebugFragment.OnPageDebugListener,
		ActionBar.TabListener, View.OnClickListener {

	public static final String TAG = "LeLogger.MainActivity";

	/**
	 * deviceNameView must contain this text before updateConnectionIcon shows the status icon, and
	 * refreshDisplay builds the label from it.
	 */
	public static final String ECO16_INITIALS = "ECO16";
	public static final String EVENT_TEST_FILE = "tmp.evt";
	public static final String CONFIG_TEST_FILE = "tmp.xml";
	/**
	 * The three folder constants are appended to dataDir, so they only resolve after
	 * prepareStorage has set it.
	 */
	public static final String CONFIG_FILE_PATH = "Config/"; // relative to data dir
	public static final String BINARY_FILE_PATH = "Bin/"; // relative to data dir
	public static final String MODEL_FILE_PATH = "Model/"; // relative to data dir

	/**
	 * Our persistent data store, shared across all activities.
	 */
	private MainApp app;

	/**
	 * Which pages are currently subscribed, by tab id.
	 */
	private boolean[] tabActive = new boolean[6];

	/**
	 * Configuration data (time stamps and device status).
	 */
	private DeviceConfig dataStore;
	/**
	 * recordStore, eventStore and debugStore are taken from MainApp in onCreate and filled by
	 * FileDownloader from downloaded files.
	 */
	private GraphData recordStore;
	private EventLog eventStore;
	private LogBuffer debugStore;

	/**
	 * Main-thread handler for the delayed tasks.
	 */
	private final Handler handler = new Handler();

	private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothGatt bluetoothGatt;
	/**
	 * gattQueue is shared by every read and write helper, and it is cleared when the adapter
	 * switches off or the link drops, so no queued operation runs against a closed gatt.
	 */
	private final GattHelper.GattQueue gattQueue = GattHelper.newQueue();

	private ImageView connectButton;
	private ImageView statusButton;
	private TextView deviceNameView;
	private TextView deviceAddressView;

	private FileUploader fileUpload;
	private FileDownloader fileDownload;

	// For toast messages
	private Toast toast;

	// For file navigation
	private String dataDir;
	/**
	 * Set by prepareStorage from whether the Bin folder exists. It controls whether the upload and
	 * new-config menu items are shown, and it relaxes the rules in canSetTime.
	 */
	private boolean binAvailable;

	/**
	 * Created in initStorageTask and null before that, which is why isDevicePickerShowing checks
	 * for null first.
	 */
	private DevicePickerDialog devicePicker;

	// Not in MainApp as it's cleared when the app is terminated.
	private long syncTime = 0L;
	/**
	 * deviceTime holds the value read from the system ID characteristic. It is 0 until that read
	 * arrives and is reset to 0 on each service discovery. stepTask waits for it, configPath(0L)
	 * uses it in the file name, and both PIN checks mix it into their codes.
	 */
	private long deviceTime = 0L;
	/**
	 * storedPin is the PIN reported by the device in data packets of at least 7 bytes. When it
	 * equals currentPin, PIN prompts are skipped, and that includes the case where both are 0.
	 */
	private int storedPin = 0;
	/**
	 * currentPin is the last PIN the user proved or set. updateDeviceLabel resets it to 0 when the
	 * shown address changes.
	 */
	private int currentPin = 0;

	/**
	 * Registered in onResume and unregistered in onPause, so adapter events are only handled while
	 * the activity is in the foreground.
	 */
	private final BroadcastReceiver adapterReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);
				// The queue is cleared before closeGatt so that no pending operation is started on
				// a closed gatt. The picker is dismissed because it cannot scan while the adapter
				// is off.
				if (state == BluetoothAdapter.STATE_OFF) {
					Log.d(TAG, getString(R.string.error_bluetooth_switched_off));
					gattQueue.clear();
					closeGatt();
					dismissDevicePicker();
				}
			}
			else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
				// Cancel immediately, or else we can not connect.
				bluetoothAdapter.cancelDiscovery();
			}
			else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
				// Discovery is cancelled as soon as it starts (branch above). When it finishes
				// while the picker is visible, the picker's own timed scan is restarted.
				if (isDevicePickerShowing()) {
					devicePicker.startScanWithTimeout();
				}
			}
		}
	};

	/**
	 * Captured on first creation and carried across recreation through the bundle. onBackPressed
	 * uses it to switch the adapter off again when the app exits.
	 */
	private boolean bluetoothWasOff;

	/**
	 * Returns false when the phone has no adapter at all, as well as when it lacks the LE feature.
	 */
	private boolean hasBleFeature() {
		if (bluetoothAdapter != null) {
			return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		}
		return false;
	}

	/**
	 * With no adapter this reports false, so bluetoothWasOff stays false and exiting never tries
	 * to disable anything.
	 */
	private boolean isBluetoothOff() {
		return bluetoothAdapter != null ? !bluetoothAdapter.isEnabled() : false;
	}

	/**
	 * Returns true only above DENSITY_XHIGH (320 dpi): a 480 dpi screen counts as large, a 320 dpi
	 * screen does not.
	 */
	@Override
	public boolean isLargeScreen() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.densityDpi > DisplayMetrics.DENSITY_XHIGH;
	}

	/**
	 * Fails when external storage is not mounted, when the root path is empty, or when the Config
	 * or Model folder can neither be found nor created. On success dataDir ends with a slash, so
	 * later paths are plain concatenations.
	 */
	private boolean prepareStorage() {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			return false;
		}

		String s = Environment.getExternalStorageDirectory().toString();
		if (s.isEmpty()) {
			return false;
		}

		dataDir = s + "/Examplecorp/LeLogger/";
		File f = new File(dataDir + "Config");
		if (!f.exists() && !f.mkdirs()) {
			return false;
		}
		File f2 = new File(dataDir + "Model");
		if (!f2.exists() && !f2.mkdirs()) {
			return false;
		}

		// Bin is only probed, never created, so binAvailable reflects folders put there by hand.
		binAvailable = new File(dataDir + "Bin").exists();
		return true;
	}

	/**
	 * Target 254 asks for the debug log, and finishDownload feeds the result to debugStore.
	 */
	@Override
	public void loadDebug() {
		fileDownload = new FileDownloader(dataDir + "tmp.dbg", 254);
	}

	/**
	 * Setting the time always needs a bond. Without a Bin folder it also needs a cached
	 * configuration (startTime not 0) and setting 3 equal to 0.
	 */
	private boolean canSetTime() {
		if (!binAvailable) {
			// There's no reason to sync time when we don't have cached data.
			if (dataStore.startTime == 0L) {
				return false;
			}
			if (dataStore.getSettingInt(3) > 0) {
				return false;
			}
		}

		if (!bonded) {
			return false;
		}
		return true;
	}

	/**
	 * Expects frameBuffer to have been filled by sendCommand. The frame is written before the
	 * toast text is chosen, so an opcode outside 1–5 is still sent but shows no message.
	 */
	private void sendEventCommand() {
		if (!bonded) {
			showMessage(getString(R.string.error_unable_to_do));
			return;
		}
		writeCommand(frameBuffer);

		String s;
		// Opcode 4 is labelled as device-wide. Every other opcode takes its channel index from
		// byte 2 of the frame.
		if (frameBuffer[1] == 4) {
			s = getString(R.string.label_device_general);
		}
		else {
			s = dataStore.getChannelValue(frameBuffer[2], 0);
		}

		String msg;
		switch (frameBuffer[1]) {
			case 1:
				msg = getString(R.string.msg_event_63);
				break;
			case 2:
				msg = getString(R.string.msg_event_64);
				break;
			case 3:
				msg = getString(R.string.msg_event_6D);
				break;
			case 4:
				msg = getString(R.string.msg_event_6D);
				break;
			case 5:
				msg = getString(R.string.msg_event_65);
				break;
			default:
				return;
		}
		showMessage(msg + " - " + s);
	}

	/**
	 * Mirrors app.keepScreenOn onto the window flag. Both transfer classes switch it on
	 * temporarily and restore it through this method.
	 */
	private void applyKeepScreenOn() {
		if (app.keepScreenOn) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else {
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	private void showScreenState() {
		String msg = getString(R.string.the_option)
				+ " < " + getString(R.string.keep_screen_on) + " > "
				+ getString(R.string.screen_is) + " ";
		if (app.keepScreenOn) {
			msg += getString(R.string.screen_activated);
		}
		else {
			msg += getString(R.string.screen_deactivated);
		}
		showMessage(msg);
	}

	/**
	 * Set only by the bond notification (first byte -3) and cleared on any disconnect. Polling,
	 * PIN dialogs, event commands and most menu items depend on it.
	 */
	private boolean bonded;
	/**
	 * Link state from onConnectionChanged. writeCommand silently drops frames while it is false.
	 */
	private boolean connected;

	/**
	 * Event frame waiting to be sent to the device.
	 */
	private byte[] frameBuffer;

	/**
	 * Set by the first data packet in onDataReceived and reset on service discovery. Until it is
	 * set, stepTask keeps requesting the status characteristic on pages other than 0.
	 */
	private boolean hasReceivedData;
	/**
	 * Set by the stop button, or at startup when no bonded session is restored. While it is set,
	 * data-config notifications are dropped and pollTask does not reconnect.
	 */
	private boolean stopRequested;

	/**
	 * Only disconnects. The gatt object is kept so the callback can still report the state change,
	 * and onConnectionChanged then closes it.
	 */
	private void disconnectGatt() {
		if (bluetoothGatt == null) {
			return;
		}
		bluetoothGatt.disconnect();
	}

	/**
	 * Nulls the field after closing, so the read, write and reconnect helpers never reuse a closed
	 * instance.
	 */
	private void closeGatt() {
		if (bluetoothGatt == null) {
			return;
		}
		bluetoothGatt.close();
		bluetoothGatt = null;
	}

	/**
	 * Command frames go to the data config characteristic. When the characteristic is not found
	 * after discovery, the frame is dropped without any message.
	 */
	public void writeCommand(byte[] command) {
		if (!connected) {
			return;
		}
		BluetoothGattCharacteristic ch = GattHelper.findCharacteristic(
				bluetoothGatt, BleUuids.dataServiceUuid, BleUuids.dataConfigUuid);
		if (ch != null) {
			ch.setValue(command);
			gattQueue.queueWrite(bluetoothGatt, ch); // will show progress asynchronously
			gattQueue.processNext();
		}
	}

	/**
	 * Upload control frames go to the pairing key characteristic. The device answers with
	 * notifications on the same characteristic, and handleNotification passes those to
	 * advanceUpload.
	 */
	public void writeUploadCommand(byte[] command) {
		BluetoothGattCharacteristic ch = GattHelper.findCharacteristic(
				bluetoothGatt, BleUuids.pairingServiceUuid, BleUuids.pairingKeyUuid);
		if (ch != null) {
			ch.setValue(command);
			gattQueue.queueWrite(bluetoothGatt, ch);
			gattQueue.processNext();
		}
	}

	/**
	 * Each chunk's write callback reaches handleWrite, which calls advanceUpload(0). The upload's
	 * pacing therefore starts from write completions.
	 */
	public void writeUploadChunk(byte[] chunk) {
		if (connected && bonded) {
			BluetoothGattCharacteristic ch = GattHelper.findCharacteristic(
					bluetoothGatt, BleUuids.pairingServiceUuid, BleUuids.transferDataUuid);
			if (ch != null) {
				ch.setValue(chunk);
				gattQueue.queueWrite(bluetoothGatt, ch);
				gattQueue.processNext();
			}
		}
	}

	/**
	 * The value that comes back is routed by handleRead to onDataReceived.
	 */
	public void requestStatusRead() {
		BluetoothGattCharacteristic ch = GattHelper.findCharacteristic(
				bluetoothGatt, BleUuids.dataServiceUuid, BleUuids.dataWriteUuid);
		if (ch != null) {
			gattQueue.queueRead(bluetoothGatt, ch); // will show progress asynchronously
			gattQueue.processNext();
		}
	}

	/**
	 * The value that comes back is parsed into dataStore by handleRead and shown on page 2.
	 */
	public void requestInfoRead() {
		BluetoothGattCharacteristic ch = GattHelper.findCharacteristic(
				bluetoothGatt, BleUuids.dataServiceUuid, BleUuids.dataIndicateUuid);
		if (ch != null) {
			gattQueue.queueRead(bluetoothGatt, ch); // will show progress asynchronously
			gattQueue.processNext();
		}
	}

	/**
	 * setCharacteristicNotification only enables local delivery. Writing the indication value to
	 * the client configuration descriptor is what asks the peripheral to send, and that write is
	 * queued behind any pending operations.
	 */
	private void enableIndications() {
		BluetoothGattCharacteristic ch = GattHelper.findCharacteristic(bluetoothGatt, BleUuids.dataServiceUuid, BleUuids.dataConfigUuid);
		if (ch == null) {
			return;
		}

		bluetoothGatt.setCharacteristicNotification(ch, true);

		BluetoothGattDescriptor ds = GattHelper.findDescriptor(bluetoothGatt, BleUuids.dataServiceUuid, BleUuids.dataConfigUuid, BleUuids.clientConfigDescriptorUuid);
		if (ds != null) {
			ds.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			gattQueue.queueDescriptorWrite(bluetoothGatt, ds); // will show progress asynchronously
			gattQueue.processNext();
		}
	}

	/**
	 * Unlike enableIndications, this and enableDownloadNotifications only switch on local delivery
	 * and write no descriptor.
	 */
	private void enableUploadNotifications() {
		BluetoothGattCharacteristic ch = GattHelper.findCharacteristic(bluetoothGatt, BleUuids.pairingServiceUuid, BleUuids.pairingKeyUuid);
		if (ch == null) {
			return;
		}
		bluetoothGatt.setCharacteristicNotification(ch, true);
	}

	private void enableDownloadNotifications() {
		BluetoothGattCharacteristic ch = GattHelper.findCharacteristic(bluetoothGatt, BleUuids.pairingServiceUuid, BleUuids.transferDataUuid);
		if (ch == null) {
			return;
		}
		bluetoothGatt.setCharacteristicNotification(ch, true);
	}

	/**
	 * One callback instance is passed to every connectGatt call, so all connections report here.
	 */
	private final GattCallbackHandler gattCallback = new GattCallbackHandler();
	/**
	 * Android calls these methods off the main thread, so each one wraps its work in a catch. The
	 * UI-facing handlers repost to the main thread themselves.
	 */
	private class GattCallbackHandler extends BluetoothGattCallback {

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			try {
				UUID uuid = characteristic.getUuid();
				// Download chunks are handled right here on the callback thread without a UI post.
				// Every other changed characteristic goes through handleNotification.
				if (BleUuids.transferDataUuid.equals(uuid) && isDownloading()) {
					fileDownload.handlePacket(characteristic.getValue());
					return;
				}
				handleNotification(characteristic);
			}
			catch (Throwable ex) {
				// Catch exceptions (or they go unnoticed), but we must not re-throw them (or the app crashes!)
				Log.e(TAG, "error", ex);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				try {
					handleRead(characteristic);
				}
				catch (Throwable ex) {
					Log.e(TAG, "error", ex);
				}
			}
			// Called outside the status check, so a failed read still lets the queue move on.
			gattQueue.onOperationComplete();
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				try {
					handleWrite(characteristic);
				}
				catch (Throwable ex) {
					Log.e(TAG, "error", ex);
				}
			}
			gattQueue.onOperationComplete();
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.d(TAG, "onConnectionStateChange(): address=" + gatt.getDevice().getAddress()
					+ ", status=" + status + ", state=" + newState);

			// When the link comes up successfully, service discovery starts. isBroken is true if
			// the status failed or discovery could not start. refresh is false so session fields
			// are not reset until discovery completes.
			boolean success = status == BluetoothGatt.GATT_SUCCESS;
			boolean isConnected = newState == BluetoothGatt.STATE_CONNECTED;
			if (success && isConnected) {
				Log.d(TAG, "Discovering services...");
				success = gatt.discoverServices();
			}
			try {
				onConnectionChanged(isConnected, !success, false);
			}
			catch (Throwable ex) {
				Log.e(TAG, "error", ex);
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				try {
					handleDescriptorRead(descriptor);
				}
				catch (Throwable ex) {
					Log.e(TAG, "error", ex);
				}
			}
			gattQueue.onOperationComplete();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				try {
					handleDescriptorWrite(descriptor);
				}
				catch (Throwable ex) {
					Log.e(TAG, "error", ex);
				}
			}
			gattQueue.onOperationComplete();
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			boolean success = status == BluetoothGatt.GATT_SUCCESS;
			Log.d(TAG, "Discovering done...");
			try {
				onConnectionChanged(success, !success, true);
			}
			catch (Throwable ex) {
				Log.e(TAG, "error", ex);
			}
		}
	}

	/**
	 * Closing first ensures the new connectGatt does not leave the previous instance open.
	 */
	private Runnable reconnectTask = new Runnable() {
		@Override
		public void run() {
			closeGatt();
			connectGatt();
		}
	};

	/**
	 * While bonded, the task reposts itself every 10 s and sends mode 1 on page 2 when a
	 * configuration is cached, otherwise mode 0. During a transfer it skips the command but still
	 * reposts. When not bonded it tries one connect and does not repost, so only setPollingEnabled
	 * starts it again.
	 */
	private Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			if (bonded) {
				if (!isUploading() && !isDownloading()) {
					// 1: log mode on the record page with cached data, 0: status mode otherwise.
					sendCommandByte(dataStore.startTime > 0L && pager.getCurrentItem() == 2
							? (byte) 1 : (byte) 0);
				}
				handler.postDelayed(pollTask, 10000L);
			}
			else if (!stopRequested) {
				connectGatt();
			}
		}
	};

	/**
	 * autoConnect is false, so this is a direct connection attempt whose outcome arrives in
	 * gattCallback. A null result only produces a toast.
	 */
	private void connectGatt() {
		bluetoothGatt = bluetoothAdapter.getRemoteDevice(app.deviceAddress).connectGatt(this, false, gattCallback);
		if (bluetoothGatt == null) {
			showMessage(getString(R.string.error_connect2, app.deviceAddress));
		}
	}

	/**
	 * syncTime is taken before queuing, so formatTimeDelta compares the device's event time with
	 * the moment these reads were requested. Only characteristics found in discovery are queued.
	 */
	private void queueCharacteristicReads() {
		syncTime = System.currentTimeMillis() / 1000L;
		int queued = 0;

		BluetoothGattCharacteristic ch = GattHelper.findCharacteristic(bluetoothGatt, BleUuids.dataServiceUuid, BleUuids.dataNotifyUuid);
		if (ch != null) {
			gattQueue.queueRead(bluetoothGatt, ch);
			queued++;
		}
		ch = GattHelper.findCharacteristic(bluetoothGatt, BleUuids.batteryServiceUuid, BleUuids.batteryLevelUuid);
		if (ch != null) {
			gattQueue.queueRead(bluetoothGatt, ch);
			queued++;
		}
		ch = GattHelper.findCharacteristic(bluetoothGatt, BleUuids.deviceInfoServiceUuid, BleUuids.systemIdUuid);
		if (ch != null) {
			gattQueue.queueRead(bluetoothGatt, ch);
			queued++;
		}
		ch = GattHelper.findCharacteristic(bluetoothGatt, BleUuids.deviceInfoServiceUuid, BleUuids.manufacturerNameUuid);
		if (ch != null) {
			gattQueue.queueRead(bluetoothGatt, ch);
			queued++;
		}
		ch = GattHelper.findCharacteristic(bluetoothGatt, BleUuids.deviceInfoServiceUuid, BleUuids.hardwareRevisionUuid);
		if (ch != null) {
			gattQueue.queueRead(bluetoothGatt, ch);
			queued++;
		}
		ch = GattHelper.findCharacteristic(bluetoothGatt, BleUuids.deviceInfoServiceUuid, BleUuids.firmwareRevisionUuid);
		if (ch != null) {
			gattQueue.queueRead(bluetoothGatt, ch);
			queued++;
		}
		ch = GattHelper.findCharacteristic(bluetoothGatt, BleUuids.deviceInfoServiceUuid, BleUuids.softwareRevisionUuid);
		if (ch != null) {
			gattQueue.queueRead(bluetoothGatt, ch);
			queued++;
		}
		ch = GattHelper.findCharacteristic(bluetoothGatt, BleUuids.dataServiceUuid, BleUuids.dataReadUuid);
		if (ch != null) {
			gattQueue.queueRead(bluetoothGatt, ch);
			queued++;
		}
		ch = GattHelper.findCharacteristic(bluetoothGatt, BleUuids.deviceInfoServiceUuid, BleUuids.reconnectionAddressUuid);
		if (ch != null) {
			gattQueue.queueRead(bluetoothGatt, ch);
			queued++;
		}

		// If none were found, processNext is not called.
		if (queued > 0) {
			gattQueue.processNext();
		}
	}

	/**
	 * Starts the permission chain. Request codes 0 and 1 match the cases in
	 * onRequestPermissionsResult, and an already granted permission moves straight to the next
	 * task after 100 ms.
	 */
	private Runnable requestLocationTask = new Runnable() {
		@Override
		public void run() {
			if (ContextCompat.checkSelfPermission(MainActivity.this,
					Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(MainActivity.this,
						new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
			} else {
				handler.postDelayed(requestStorageTask, 100L);
			}
		}
	};

	private Runnable requestStorageTask = new Runnable() {
		@Override
		public void run() {
			if (ContextCompat.checkSelfPermission(MainActivity.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(MainActivity.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			} else {
				handler.postDelayed(initStorageTask, 100L);
			}
		}
	};

	/**
	 * Last step of the startup chain. It enables the connect and status buttons that onCreate left
	 * disabled.
	 */
	private Runnable initStorageTask = new Runnable() {
		@Override
		public void run() {
			if (!prepareStorage()) {
				showMessage(getString(R.string.error_directory_not_available));
				return;
			}
			createDevicePicker();
			// A valid saved address is shown at once. A bond restored from the bundle is cleared
			// and a reconnect scheduled in 1 s. Otherwise stopRequested keeps pollTask from
			// connecting until the user presses a button.
			if (BluetoothAdapter.checkBluetoothAddress(app.deviceAddress)) {
				updateDeviceLabel(false);
				if (bonded) {
					bonded = false;
					scheduleReconnect(true, 1000);
				}
				else {
					stopRequested = true;
				}
			}
			setScanIcon(true);
			connectButton.setEnabled(true);
			updateConnectionIcon();
			statusButton.setEnabled(true);
		}
	};

	/**
	 * Continues the chain at the step after the granted permission. A refusal only shows a toast
	 * and leaves the buttons disabled.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
				case 0:
					handler.postDelayed(requestStorageTask, 100L);
					break;
				case 1:
					handler.postDelayed(initStorageTask, 100L);
					break;
			}
		}
		else {
			showMessage(getString(R.string.error_permission_refused));
		}
	}

	/**
	 * Yes discards the edits through dataStore.undoChanges, then refreshes the
	 * configuration-related pages through refreshTab(1).
	 */
	@Override
	public void undoChanges() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		dialog.setTitle(R.string.title_param_changed).setIconAttribute(android.R.attr.alertDialogIcon)
				.setMessage(R.string.msg_undo_changed)
				.setCancelable(false)
				.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dataStore.undoChanges();
						refreshTab(1);
					}
				})
				.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog menu = dialog.create();
		menu.show();
	}

	/**
	 * Same dialog flow as undoChanges, but yes calls dataStore.reset.
	 */
	@Override
	public void revertConfig() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		dialog.setTitle(R.string.title_undo_config).setIconAttribute(android.R.attr.alertDialogIcon)
				.setMessage(R.string.msg_undo_changed)
				.setCancelable(false)
				.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dataStore.reset();
						refreshTab(1);
					}
				})
				.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog menu = dialog.create();
		menu.show();
	}

	/**
	 * Starts a new configuration and drops the cached records and events that belonged to the old
	 * one.
	 */
	private void resetConfig() {
		dataStore.start();
		recordStore.clear();
		eventStore.reset();
		refreshTab(1);
	}

	/**
	 * Frame is 6 followed by the seconds in little-endian order. For example utc 0x5F000001
	 * becomes 6, 0x01, 0x00, 0x00, 0x5F, and only the low 32 bits are sent.
	 */
	private void sendSetTime() {
		// One second ahead, the device applies it at the next tick.
		final long utc = System.currentTimeMillis() / 1000L + 1L;
		writeCommand(new byte[] { 6,
				(byte) utc, (byte)(utc >>> 8), (byte)(utc >>> 16), (byte)(utc >>> 24) });
	}

	/**
	 * One-byte frame. The menu item that sends it is enabled only while bonded.
	 */
	private void sendDebugToggle() {
		writeCommand(new byte[] { 13 });
	}

	/**
	 * Two-byte frame: 4 and a mode byte. requestStatusData sends mode 0 and requestLogData sends
	 * mode 1.
	 */
	private void sendCommandByte(byte command) {
		writeCommand(new byte[] { 4, command });
	}

	@Override
	public void requestLogData() {
		sendCommandByte((byte) 1);
	}

	@Override
	public void requestStatusData() {
		sendCommandByte((byte) 0);
	}

	/**
	 * The guard stops a second show while the dialog is already visible.
	 */
	private void showDevicePicker() {
		if (!isDevicePickerShowing()) {
			devicePicker.show(getFragmentManager(), "DevicePickerDialog");
		}
	}

	private void dismissDevicePicker() {
		if (isDevicePickerShowing()) {
			devicePicker.dismiss();
		}
	}

	private void createDevicePicker() {
		devicePicker = DevicePickerDialog.newInstance(null, true);
	}

	/**
	 * Only drops the reference. A dialog that is still showing is not dismissed here.
	 */
	private void releaseDevicePicker() {
		if (devicePicker != null) {
			devicePicker = null;
		}
	}

	/**
	 * Counts as showing only when the fragment exists, its dialog exists and that dialog is
	 * visible.
	 */
	private boolean isDevicePickerShowing() {
		if (devicePicker == null) {
			return false;
		}
		if (devicePicker.getDialog() == null) {
			return false;
		}
		if (!devicePicker.getDialog().isShowing()) {
			return false;
		}
		return true;
	}

	/**
	 * Compares the device clock start in the packet with dataStore.startTime to decide whether to
	 * reload, upload, download or keep the cached configuration. stepTask is then scheduled only
	 * in the in-sync branch or after a dialog answer.
	 */
	private void onDataReceived(byte[] packet) {
		hasReceivedData = true;

		// Missing bytes default to 0, so a short packet acts like command 0 with clock 0.
		byte commandByte = packet.length >= 1 ? packet[0] : 0;
		long clockTime = packet.length >= 5 ? GattHelper.readUnsigned(packet, 4, 1) : 0L;
		// Only packets of at least 7 bytes update storedPin. Shorter ones keep the previous value.
		if (packet.length >= 7) {
			storedPin = (int) GattHelper.readUnsigned(packet, 2, 5);
		}

		// Reload the cached file for the current deviceTime when nothing is cached yet or the
		// command byte is above 1.
		if (dataStore.startTime == 0L || commandByte > 1) {
			loadConfig(configPath(0L), false);
		}

		// Skipped while dataStore has unsaved edits, so local changes are never overwritten by
		// this sync.
		if (clockTime != dataStore.startTime && !dataStore.needsSave()) {
			long startTime = dataStore.startTime;
			// The device clock is earlier than the cached start, so the user is offered an upload
			// of the local configuration. recover is true when clockTime is not 0, and then
			// declining leads on to the mismatch dialog.
			if (clockTime < startTime) {
				submitConfig(clockTime != 0L);
			}
			else if (clockTime > startTime) {
				// With a cached configuration, command 0 or 1 and keepConnected off, the user is
				// asked before anything changes. In every other case the device's configuration is
				// downloaded to the temporary file.
				if (startTime != 0L && commandByte <= 1 && !app.keepConnected) {
					// We have cached data, but the device clock did not start when we thought it did.
					showVersionMismatch(true);
				}
				else {
					// The device has data for us, we don't have any cached configuration.
					fileDownload = new FileDownloader(configPath(-1L), 255);
				}
			}
		}
		else {
			// Clocks agree. If both are 0 there is no configuration anywhere, so a fresh one is
			// started.
			if (dataStore.startTime == 0L) {
				resetConfig();
			}
			scheduleStep();
		}
	}

	// Downloads one file from the device.
	private class FileDownloader {
		/**
		 * expectedBytes and crcExpected come from the 6-byte header packet. expectedBytes stays 0
		 * when the device refuses or has no data, and finishDownload treats that as nothing to
		 * load.
		 */
		private int expectedBytes;
		private int crcExpected;
		private File temp = null;
		private ProgressDialog progressDialog = null;
		private BufferedOutputStream fileDest = null;
		private String name;
		private int target; // 255: config, 254: debug log, 0: events, else channel + 1
		private boolean keepScreenOnBefore;
		private Runnable timeoutTask;
		/**
		 * 0 means the request is not yet sent, 1 is waiting for the header, 2 is receiving chunks,
		 * and 3 means refused or failed; in state 3 packets only extend the timeout.
		 */
		private int state;
		private Crc32Calculator crc;
		/**
		 * True from construction until cancelDownload. isDownloading checks it to route
		 * transfer-data notifications here.
		 */
		private boolean started;
		private long fromTime;

		/**
		 * If the file cannot be created it shows a toast and returns with started still false, so
		 * it never counts as downloading. Otherwise it forces the screen on, locks the
		 * orientation, opens the progress dialog and sends the request through handlePacket in
		 * state 0.
		 */
		public FileDownloader(String fileName, int target) {
			name = fileName;
			this.target = target;
			temp = new File(name);

			try {
				fileDest = new BufferedOutputStream(new FileOutputStream(temp));
			}
			catch (IOException ex) { ex.printStackTrace(); fileDest = null; }
			if (fileDest == null) {
				showMessage(getString(R.string.error_file_creation));
				return;
			}

			keepScreenOnBefore = app.keepScreenOn;
			if (!keepScreenOnBefore) {
				app.keepScreenOn = true;
				applyKeepScreenOn();
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

			timeoutTask = new Runnable() {
				@Override
				public void run() {
					FileDownloader.this.onTimeout();
				}
			};
			state = 0;
			crc = new Crc32Calculator();
			started = true;

			progressDialog = new ProgressDialog(MainActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(getString(R.string.msg_downloading));
			progressDialog.setMessage(getString(R.string.msg_preparing));
			progressDialog.setProgressNumberFormat(null);
			progressDialog.setProgress(0);
			progressDialog.setCancelable(false);
			progressDialog.show();

			// The configuration (255) and the debug log (254) start from time 0 and target 0
			// starts from the event log. Channel targets start from the record store, and targets
			// above 16 are offset by 45, so target 17 is requested as 62.
			int request = target;
			if (target >= 254) {
				fromTime = 0L;
			} else if (target != 0) {
				fromTime = recordStore.computeStartTime(target - 1);
				if (target > 16) {
					request += 45;
				}
			}
			else {
				fromTime = eventStore.computeStartTime();
			}

			// Request frame: 5, the request byte, then fromTime as four little-endian bytes.
			byte[] packet = new byte[6];
			packet[0] = 5;
			packet[1] = (byte) request;
			packet[2] = (byte) fromTime;
			packet[3] = (byte)(fromTime >>> 8);
			packet[4] = (byte)(fromTime >>> 16);
			packet[5] = (byte)(fromTime >>> 24);
			handlePacket(packet);
		}

		// Called when all bytes were received or the download timed out.
		private void finishDownload() {
			// Reached only through cancelDownload, so a complete transfer is committed when the
			// timeout after the last chunk fires. A zero length means there is nothing to commit.
			if (expectedBytes == 0) {
				return;
			}
			// Progress counts chunks. With 45 expected bytes the maximum is 3, so if only 2 chunks
			// arrived this reports a timeout and the data is discarded.
			if (progressDialog.getProgress() != progressDialog.getMax()) {
				showMessage(getString(R.string.error_download_timeout));
				return;
			}
			// Accepts the file only when the running CRC over every received byte matches the CRC
			// from the header.
			if (crcExpected != crc.getValue()) {
				showMessage(getString(R.string.error_download_failed));
				return;
			}

			try {
				// Flushed before a loader reads the file by name, because the buffered stream may
				// still hold the last bytes.
				fileDest.flush();

				// A downloaded configuration that parses is also saved as the cached file for the
				// current deviceTime.
				if (target == 255) {
					if (loadConfig(name, false)) {
						saveConfigFile(configPath(0L), false);
					}
					return;
				}
				if (target == 254) {
					debugStore.loadFile(name);
					if (tabActive[5]) {
						getDebugFragment().refreshInfo();
					}
					return;
				}
				if (target == 0) {
					eventStore.loadFile(name);
					if (tabActive[4]) {
						getEventFragment().refreshEventList();
					}
					return;
				}
				// A sample rate is passed only for channels 1 to 16 that are not float type,
				// otherwise -1.
				int rate = target <= 16 && !dataStore.isFloatType(target - 1)
						? dataStore.getChannelInt(target - 1, 3) : -1;
				recordStore.loadFile(name, target - 1, rate);
				if (tabActive[3]) {
					getChartFragment().drawChart();
				}
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Ignores timeouts that arrive after the download has already been cancelled.
		 */
		private void onTimeout() {
			if (started) {
				cancelDownload();
			}
		}

		// Also called when the activity is paused.
		private void cancelDownload() {
			// Clears started first so later notifications stop being routed here. Then it commits
			// the result, closes and deletes the temporary file, and restores the screen flag only
			// if it was off before.
			started = false;
			finishDownload();

			try {
				if (fileDest != null) fileDest.close();
			}
			catch (IOException ex) { ex.printStackTrace(); }
			finally { fileDest = null; }
			if (temp != null) temp.delete();
			if (progressDialog != null) progressDialog.dismiss();

			// Only a configuration download moves the step sequence on.
			if (target == 255) {
				scheduleStep();
			}

			if (!keepScreenOnBefore) {
				app.keepScreenOn = false;
				applyKeepScreenOn();
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}

		/**
		 * Each call removes the pending timeout and posts a new one, so the timeout measures
		 * silence since the last packet: 10 s for the header, 2 s after the header, 1 s between
		 * chunks.
		 */
		public void handlePacket(byte[] packet) {
			handler.removeCallbacks(timeoutTask);
			long delay;

			switch (state) {
				case 0:
					// Send the request.
					state = 1;
					writeCommand(packet);
					delay = 10000L;
					break;

				case 1:
					// Header layout is a little-endian unsigned short length followed by an int
					// CRC. Bytes D2 04 … give expectedBytes 1234.
					if (packet.length == 6) {
						// Header: length and CRC of the file.
						ByteBuffer buffer = ByteBuffer.wrap(packet);
						buffer.order(ByteOrder.LITTLE_ENDIAN);
						// Masking turns the signed short into 0–65535.
						expectedBytes = buffer.getShort() & 0xFFFF;
						crcExpected = buffer.getInt();
						// Rounds up: 45 bytes at 20 per chunk gives 2 full chunks plus 1 partial,
						// so 3.
						int chunkCount = expectedBytes / DOWNLOAD_CHUNK_SIZE;
						if (expectedBytes % DOWNLOAD_CHUNK_SIZE != 0) {
							chunkCount++;
						}
						progressDialog.setMax(chunkCount);
						progressDialog.setProgressNumberFormat("%1d/%2d");
						state = 2;
						// Posted because this can run on the GATT callback thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.setMessage(getString(R.string.msg_receiving));
							}
						});
					}
					else if (packet.length == 1) {
						state = 3;
						final String label;
						if (packet[0] == 5)
							label = getString(R.string.msg_is_refused);
						else
							label = getString(R.string.msg_no_data);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.setMessage(label);
							}
						});
					}
					delay = 2000L;
					break;

				case 2:
					// Each packet counts as one chunk whatever its length. A failed write to the
					// file moves to state 3 and returns early, skipping the CRC update and the new
					// timeout.
					progressDialog.incrementProgressBy(1);
					int size = packet.length;
					try { fileDest.write(packet, 0, size); }
					catch (IOException ex) { ex.printStackTrace(); state = 3; return; }
					crc.update(packet, size);
					delay = 1000L;
					break;

				case 3:
					delay = 1000L;
					break;

				default:
					return;
			}
			handler.postDelayed(timeoutTask, delay);
		}
	}

	/**
	 * True only while a downloader exists and has not been cancelled.
	 */
	private boolean isDownloading() {
		return fileDownload != null && fileDownload.started;
	}

	private boolean saveConfigFile(String fileName, boolean omitRevision) {
		return new ConfigXmlWriter(fileName).save(dataStore, omitRevision);
	}

	/**
	 * instantiateItem returns the fragment already attached at that position. The indices here
	 * match getItem and the tabActive slots.
	 */
	private DeviceFragment getDeviceFragment() {
		return (DeviceFragment) pagerAdapter.instantiateItem(pager, 0);
	}

	private EventsFragment getEventFragment() {
		return (EventsFragment) pagerAdapter.instantiateItem(pager, 4);
	}

	private ConfigFragment getConfigFragment() {
		return (ConfigFragment) pagerAdapter.instantiateItem(pager, 1);
	}

	private DebugFragment getDebugFragment() {
		return (DebugFragment) pagerAdapter.instantiateItem(pager, 5);
	}

	private GraphFragment getChartFragment() {
		return (GraphFragment) pagerAdapter.instantiateItem(pager, 3);
	}

	private PageInstantFragment getInstantFragment() {
		return (PageInstantFragment) pagerAdapter.instantiateItem(pager, 2);
	}

	/**
	 * This task and paramChangedTask are posted by the declining buttons of the two configuration
	 * dialogs, so with recover set the dialogs alternate until the user accepts one.
	 */
	private Runnable versionMismatchTask = new Runnable() {
		@Override
		public void run() {
			showVersionMismatch(false);
		}
	};

	// Upload device config file if so requested.
	private Runnable paramChangedTask = new Runnable() {
		@Override
		public void run() {
			submitConfig(false);
		}
	};

	/**
	 * Runs 200 ms after scheduleStep. Bonded with no deviceTime asks for status. On pages above 0
	 * it reads status until data arrives. A started configuration only refreshes the pages, and on
	 * page 2 log mode is requested.
	 */
	private Runnable stepTask = new Runnable() {
		@Override
		public void run() {
			int page = pager.getCurrentItem();

			if (bonded) {
				// Returns without updating pages, and the reply path schedules the next step.
				if (deviceTime == 0L) {
					sendCommandByte((byte) 0);
					return;
				}
				if (page > 0) {
					if (!hasReceivedData) {
						requestStatusRead();
						return;
					}
					if (dataStore.started) {
						updateTabs();
						return;
					}
				}
				if (page == 2) {
					sendCommandByte((byte) 1);
				}
			}
			updateTabs();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The stores belong to MainApp, so their contents outlive a recreated activity.
		app = (MainApp) getApplication();
		dataStore = app.profileStore;
		eventStore = app.eventLog;
		recordStore = app.historyStore;
		debugStore = app.debugLog;

		applyKeepScreenOn();

		// bonded is restored so that initStorageTask reconnects after a configuration change.
		if (savedInstanceState != null) {
			bonded = savedInstanceState.getBoolean(BUNDLE_DEV);
			bluetoothWasOff = savedInstanceState.getBoolean(BUNDLE_BT);
		}
		else {
			bluetoothWasOff = isBluetoothOff();
			bonded = false;

			if (app.keepScreenOn) {
				showScreenState();
			}
		}

		setContentView(R.layout.mainactivity);
		deviceNameView = (TextView) findViewById(R.id.device_name);
		deviceAddressView = (TextView) findViewById(R.id.device_address);

		connectButton = (ImageView) findViewById(R.id.btn_connect);
		connectButton.setOnClickListener(this);
		connectButton.setEnabled(false); // enabled in storage initialization
		connectButton.setTag(0);
		statusButton = (ImageView) findViewById(R.id.btn_status);
		statusButton.setOnClickListener(this);
		statusButton.setEnabled(false); // enabled in storage initialization
		statusButton.setTag(1);

		final ActionBar actionBar = getActionBar();
		// Without an action bar startup stops here: no pager, no tabs and no permission chain.
		if (actionBar == null) {
			showMessage(getString(R.string.error_program_startup));
			return;
		}
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		pagerAdapter = new SectionsAdapter(getFragmentManager());
		pager = (ViewPager) findViewById(R.id.pager);
		// The listener below and onTabSelected keep the selected tab and the pager page in step.
		pager.setAdapter(pagerAdapter);

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// When swiping between pages, select the corresponding tab.
				actionBar.setSelectedNavigationItem(position);
			}

			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// For each of the sections in the app, add a tab to the action bar.
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			// Tab order follows getTabTitle, which follows the getItem positions.
			actionBar.addTab(actionBar.newTab()
					.setText(pagerAdapter.getTabTitle(i))
					.setTabListener(this));
		}

		// Without LE support frameBuffer stays null and the permission chain never starts, so the
		// buttons stay disabled.
		if (!hasBleFeature()) {
			showMessage(getString(R.string.error_bluetooth_not_available));
			return;
		}

		// Seven bytes: sendCommand fills every index from 0 to 6.
		frameBuffer = new byte[7];
		handler.postDelayed(requestLocationTask, 100L);
	}

	/**
	 * Bundle keys used by onCreate and onSaveInstanceState.
	 */
	private static final String BUNDLE_BT = "BTDisabled";
	private static final String BUNDLE_DEV = "DevBonded";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(BUNDLE_BT, bluetoothWasOff);
		outState.putBoolean(BUNDLE_DEV, bonded);
	}

	// CRC-32 with reflected input and output.
	private final class Crc32Calculator {
		/**
		 * The register starts at all ones, as the reflected CRC-32 form requires.
		 */
		private int crc = -1;

		public Crc32Calculator() {
		}

		private int reverseByte(int reverseVal) {
			return reverseBits(reverseVal, 8);
		}

		/**
		 * Mirrors the low nBits bits. For example reverseBits(0x01, 8) is 0x80 and
		 * reverseBits(0x06, 8) is 0x60.
		 */
		private int reverseBits(int reverseVal, int nBits) {
			int reversed = 0;

			for (int i = 0; i < nBits; i++) {
				// Only the low nBits bits are examined, so a sign-extended negative byte reverses
				// the same as its unsigned value.
				if ((reverseVal & 1) == 1) reversed |= 1 << nBits - 1 - i;
				reverseVal >>= 1;
			}

			return reversed;
		}

		private int reverseWord(int reverseVal) {
			return reverseBits(reverseVal, 32);
		}

		/**
		 * Reflecting the whole 32-bit register and then inverting it gives the final reflected CRC
		 * value.
		 */
		public int getValue() {
			return ~reverseWord(crc);
		}

		/**
		 * Processes bytes most significant bit first, with each input byte reflected. This is
		 * equivalent to the reflected algorithm. size lets callers hash only the first bytes of
		 * the array.
		 */
		public void update(byte[] data, int size) {
			for (int i = 0; i < size; i++) {
				crc ^= reverseByte(data[i]) << 24;

				for (int j = 8; j > 0; j--) {
					if ((crc & 0x80000000) != 0)
						crc = (crc << 1) ^ 0x04C11DB7;
					else
						crc = crc << 1;
				}
			}
		}
	}

	/**
	 * Lists the xml files in the Model folder. Choosing one loads it as a model, which also clears
	 * cached events and records.
	 */
	private void showModelPicker() {
		final List<String> models = listFiles("Model", "xml");
		if (models.isEmpty()) {
			showMessage(getString(R.string.error_model_not_found));
			return;
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.list_files2, R.id.list2, models);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		dialog.setTitle(R.string.title_select_model)
				.setCancelable(false)
				.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int num) {
						dialog.cancel();
						loadConfig(dataDir + MODEL_FILE_PATH + models.get(num), true);
					}
				})
				.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		AlertDialog menu = dialog.create();
		menu.show();
	}

	/**
	 * A failed parse resets dataStore, so a bad file leaves an empty configuration rather than a
	 * partial one. The pages refresh either way.
	 */
	private boolean loadConfig(String fileName, boolean fromModel) {
		if (new SettingsReader(fileName).parseSettings(dataStore, fromModel)) {
			if (fromModel) {
				eventStore.reset();
				recordStore.clear();
			}
			refreshTab(1);
			return true;
		}

		dataStore.reset();
		refreshTab(1);
		return false;
	}

	/**
	 * Models are saved with omitRevision true, unlike cached configurations.
	 */
	private void createModelFile(String fileName) {
		boolean saved = saveConfigFile(dataDir + MODEL_FILE_PATH + fileName, true);
		showMessage(getString(saved ? R.string.error_model_creation_ok : R.string.error_model_creation_nok));
	}

	/**
	 * The name arrives lowercased from showFilenameDialog and only needs to contain .xml
	 * somewhere. Existing names go through confirmOverwrite first.
	 */
	private void onModelNameEntered(String modelName) {
		if (modelName.isEmpty() || !modelName.contains(".xml")) {
			showMessage(getString(R.string.error_model_creation_nok));
			return;
		}

		if (modelExists("Model", modelName)) {
			confirmOverwrite(modelName);
		} else {
			createModelFile(modelName);
		}
	}

	/**
	 * Compares full path strings with each directory entry. A missing directory makes listFiles
	 * return null, the loop throws, and the catch gives false.
	 */
	private boolean modelExists(String parentDir, String fileName) {
		String modelPath = dataDir + parentDir + "/" + fileName;
		try {
			File[] contents = new File(dataDir + parentDir).listFiles();
			for (File f : contents) {
				if (f.toString().equals(modelPath)) {
					return true;
				}
			}
		} catch (Exception ex) {}
		return false;
	}

	/**
	 * Yes overwrites. No reopens the name dialog with the same name so it can be edited.
	 */
	private void confirmOverwrite(final String modelName) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		dialog.setTitle(getString(R.string.title_overwrite_file, modelName))
				.setMessage(R.string.msg_overwrite_file)
				.setCancelable(false)
				.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						createModelFile(modelName);
					}
				})
				.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						showFilenameDialog(modelName);
					}
				});
		AlertDialog menu = dialog.create();
		menu.show();
	}

	/**
	 * The entered text is lowercased before validation, so Config.XML is checked and saved as
	 * config.xml.
	 */
	private void showFilenameDialog(String name) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

		LayoutInflater li = getLayoutInflater();
		View promptsView = li.inflate(R.layout.alert_input_view, null);

		final EditText filename = (EditText) promptsView.findViewById(R.id.alert_edit);
		filename.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		filename.setText(name);

		dialog.setTitle(R.string.title_create_model)
				.setMessage(R.string.msg_get_filename)
				.setView(promptsView)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						onModelNameEntered(filename.getText().toString().toLowerCase());
					}
				})
				.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog menu = dialog.create();
		menu.show();
	}

	/**
	 * -1 selects the temporary download file. 0 selects the cached file for deviceTime, so
	 * deviceTime 4321 gives Config/cfg-004321.xml. Any other value is used directly.
	 */
	private String configPath(long timestamp) {
		if (timestamp == -1L) {
			return dataDir + CONFIG_TEST_FILE;
		}
		return dataDir + CONFIG_FILE_PATH + "cfg-"
				+ String.format("%06d", timestamp == 0L ? deviceTime : timestamp) + ".xml";
	}

	/**
	 * Keeps entries whose full path contains the filter text and returns bare names. An unreadable
	 * or missing folder yields an empty list.
	 */
	private List<String> listFiles(String parentDir, String endFilter) {
		List<String> fileList = new ArrayList<String>();

		try {
			File[] files = new File(dataDir + parentDir).listFiles();
			for (File inFile : files) {
				if (inFile.toString().contains(endFilter)) {
					fileList.add(inFile.getName());
				}
			}
		}
		catch (Exception ex) {}

		// Plain String order, which is case-sensitive, so uppercase names sort before lowercase
		// ones.
		Collections.sort(fileList, new Comparator<String>() {
			@Override
			public int compare(final String object1, final String object2) {
				return object1.compareTo(object2);
			}
		});

		return fileList;
	}

	/**
	 * When the PIN is already proven (or none is set) it asks for the new PIN directly, otherwise
	 * for the current one first.
	 */
	private void showPinDialog() {
		if (currentPin == storedPin) {
			showPinEntry(3, R.string.title_new_pin_code);
		}
		else {
			showPinEntry(2, R.string.title_cur_pin_code);
		}
	}

	/**
	 * Accepts the stored PIN and records it as currentPin. Otherwise it accepts a daily code: the
	 * CRC of the prefix, deviceTime and today's date formatted without zero padding. A daily code
	 * does not change currentPin.
	 */
	private boolean verifyPin(int mainPin) {
		if (mainPin == storedPin) {
			currentPin = mainPin;
			return true;
		}

		// Daily code derived from the device time.
		String pinBuilder = "ECO16-" + String.valueOf(deviceTime);
		String date = new SimpleDateFormat("yyyyMd").format(new Date(System.currentTimeMillis()));
		final byte[] input = (pinBuilder + date).getBytes(StandardCharsets.US_ASCII);

		Crc32Calculator crc = new Crc32Calculator();
		crc.update(input, input.length);
		// The low 16 bits taken modulo 10000 give 0–9999, which fits the 4-digit field.
		return mainPin == (crc.getValue() & 0xFFFF) % 10000;
	}

	/**
	 * The same inputs in a different order, and the full low 16 bits (up to 65535), which is why
	 * factory entry allows 5 digits.
	 */
	private boolean verifyFactoryPin(int mainPin) {
		String date = new SimpleDateFormat("yyyyMd").format(new Date(System.currentTimeMillis()));
		final byte[] input = (date + "ECO16-" + String.valueOf(deviceTime)).getBytes(StandardCharsets.US_ASCII);

		Crc32Calculator crc = new Crc32Calculator();
		crc.update(input, input.length);
		return mainPin == (crc.getValue() & 0xFFFF);
	}

	/**
	 * Yes downloads the device configuration to the temporary file. No moves the steps on and,
	 * when recover is set, offers the upload again 100 ms later.
	 */
	public void showVersionMismatch(final boolean recover) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		dialog.setTitle(R.string.title_version_match).setIconAttribute(android.R.attr.alertDialogIcon)
				.setMessage(R.string.msg_read_config)
				.setCancelable(false)
				.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						fileDownload = new FileDownloader(configPath(-1L), 255);
					}
				})
				.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (recover) {
							handler.postDelayed(paramChangedTask, 100L);
						}
						scheduleStep();
						dialog.cancel();
					}
				});
		AlertDialog menu = dialog.create();
		menu.show();
	}

	@Override
	public void submitConfig(final boolean recover) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		dialog.setTitle(R.string.title_param_changed).setIconAttribute(android.R.attr.alertDialogIcon)
				.setMessage(R.string.msg_write_changed)
				.setCancelable(false)
				.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Saved before uploading because FileUploader reads the file from disk.
						if (!saveConfigFile(configPath(0L), false)) {
							showMessage("Can not save config to xml !");
							return;
						}
						if (currentPin == storedPin) {
							fileUpload = new FileUploader(configPath(0L));
						}
						else {
							showPinEntry(4, R.string.title_cur_pin_code);
						}
					}
				})
				.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (recover) {
							handler.postDelayed(versionMismatchTask, 100L);
						}
						scheduleStep();
						dialog.cancel();
					}
				});
		AlertDialog menu = dialog.create();
		menu.show();
	}

	/**
	 * Relative to syncTime: 30 s later shows "+ 30 sec", 20 s earlier shows "- 20 sec", and more
	 * than 900 s either way is capped at 15 min.
	 */
	private String formatTimeDelta(long time) {
		long delta = time - syncTime;
		if (delta == 0L) {
			return getString(R.string.none);
		}
		if (delta > 0L) {
			if (delta > 900L) {
				return "> + 15 min";
			}
			return "+ " + delta + " sec";
		}
		delta *= -1L;
		if (delta > 900L) {
			return "> - 15 min";
		}
		return "- " + delta + " sec";
	}

	/**
	 * Dispatches completed reads on the UI thread by characteristic UUID. Each value goes into
	 * dataStore, and the matching page entry is refreshed only if that page is subscribed.
	 */
	private void handleRead(final BluetoothGattCharacteristic characteristic) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UUID uuid = characteristic.getUuid();

				if (BleUuids.dataWriteUuid.equals(uuid)) {
					onDataReceived(characteristic.getValue());
				}
				else if (BleUuids.dataIndicateUuid.equals(uuid)) {
					dataStore.parseStatus(characteristic.getValue());
					if (tabActive[2]) getInstantFragment().refreshList(2);
				}
				else if (BleUuids.dataNotifyUuid.equals(uuid)) {
					byte[] input = characteristic.getValue();
					if (input == null || input.length == 0) return;

					// The event time is stored, and its offset from syncTime is shown in info slot
					// 0.
					long value = GattHelper.readUnsigned(input, 4, 0); // epoch: 4 bytes
					dataStore.setEventTime(value);
					dataStore.setDeviceInfo(0, formatTimeDelta(value));
					if (tabActive[0]) getDeviceFragment().updateEntry(0);
				}
				else if (BleUuids.batteryLevelUuid.equals(uuid)) {
					byte[] input = characteristic.getValue();
					if (input == null || input.length == 0) return;

					// A value above 1 is a percentage. 1 means not available and 0 is reported as
					// reversed. A second byte is tenths of a volt, so 37 is shown as 3.7 Volts.
					int value = (int) GattHelper.readUnsigned(input, 1, 0); // percent: 1 byte
					String msg;
					if (value > 1) {
						msg = String.valueOf(value) + " %";
					}
					else {
						msg = value == 1 ? getString(R.string.error_not_available)
								: getString(R.string.error_bat_reversed);
					}
					dataStore.setDeviceInfo(1, msg);
					String msg2 = input.length > 1 ?
							String.format("%.1f Volts", ((int) GattHelper.readUnsigned(input, 1, 1)) / 10.0f)
							: getString(R.string.present); // voltage: 1 byte, val*0.1 = volts
					dataStore.setDeviceInfo(2, msg2);
					if (tabActive[0]) { getDeviceFragment().updateEntry(1); getDeviceFragment().updateEntry(2); }
				}
				else if (BleUuids.systemIdUuid.equals(uuid)) {
					byte[] input = characteristic.getValue();
					if (input == null || input.length == 0) return;

					// deviceTime is shown split at the thousands: 123456 becomes 123.456. The step
					// is scheduled because stepTask waits for this value.
					deviceTime = GattHelper.readUnsigned(input, 4, 0);

					String millisecondsText = String.format("%03d.%03d", deviceTime / 1000L, deviceTime % 1000L);
					dataStore.setDeviceInfo(3, millisecondsText);
					scheduleStep();

					if (tabActive[0]) getDeviceFragment().updateEntry(3);
				}
				else if (BleUuids.manufacturerNameUuid.equals(uuid)) {
					dataStore.setDeviceInfo(4, characteristic.getStringValue(0));
					if (tabActive[0]) getDeviceFragment().updateEntry(4);
				}
				else if (BleUuids.hardwareRevisionUuid.equals(uuid)) {
					dataStore.setDeviceInfo(5, characteristic.getStringValue(0));
					if (tabActive[0]) getDeviceFragment().updateEntry(5);
				}
				else if (BleUuids.firmwareRevisionUuid.equals(uuid)) {
					dataStore.setDeviceInfo(6, characteristic.getStringValue(0));
					if (tabActive[0]) getDeviceFragment().updateEntry(6);
				}
				else if (BleUuids.softwareRevisionUuid.equals(uuid)) {
					dataStore.setDeviceInfo(7, characteristic.getStringValue(0));
					if (tabActive[0]) getDeviceFragment().updateEntry(7);
				}
				else if (BleUuids.dataReadUuid.equals(uuid)) {
					// One read updates several channel values, so info entries 8 to 12 are all
					// refreshed.
					dataStore.updateChannelValues(characteristic.getValue());
					if (tabActive[0]) {
						getDeviceFragment().updateEntry(8);
						getDeviceFragment().updateEntry(9);
						getDeviceFragment().updateEntry(10);
						getDeviceFragment().updateEntry(11);
						getDeviceFragment().updateEntry(12);
					}
				}
				else if (BleUuids.reconnectionAddressUuid.equals(uuid)) {
					byte[] input = characteristic.getValue();
					if (input == null || input.length == 0) return;
					dataStore.setDeviceInfo(13, dataStore.formatMac(input));
					if (tabActive[0]) getDeviceFragment().updateEntry(13);
				}
			}
		});
	}

	/**
	 * Only transfer-data writes matter here. Each one acknowledges an upload chunk and lets
	 * advanceUpload pace the next.
	 */
	private void handleWrite(final BluetoothGattCharacteristic characteristic) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UUID uuid = characteristic.getUuid();

				// A written chunk lets the upload go on.
				if (BleUuids.transferDataUuid.equals(uuid) && isUploading()) {
					fileUpload.advanceUpload(0);
				}
			}
		});
	}

	/**
	 * Descriptor reads and writes need no handling beyond letting the queue move on, so the posted
	 * work is empty.
	 */
	private void handleDescriptorRead(BluetoothGattDescriptor descriptor) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	private void handleDescriptorWrite(BluetoothGattDescriptor descriptor) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Enabling posts one reconnect and shows the stop icon. Disabling cancels a pending reconnect
	 * and shows the search icon, which onClick reads as the start state.
	 */
	private void scheduleReconnect(boolean enabled, int timeout) {
		boolean showSearch;
		if (enabled) {
			handler.postDelayed(reconnectTask, timeout);
			showSearch = false;
		}
		else {
			handler.removeCallbacks(reconnectTask);
			showSearch = true;
		}
		setScanIcon(showSearch);
	}

	/**
	 * The pending poll is always removed first, so at most one poll from here is queued.
	 */
	private void setPollingEnabled(boolean enabled, int delay) {
		handler.removeCallbacks(pollTask);
		if (!enabled) {
			return;
		}

		handler.postDelayed(pollTask, delay);
	}

	private void setScanIcon(boolean showSearch) {
		setIconState(connectButton, showSearch ? R.drawable.search : R.drawable.stop, true);
	}

	/**
	 * Hidden unless the device label contains the ECO16_INITIALS prefix. Otherwise the icon shows
	 * bonded, connected or disconnected, and it is clickable only when disconnected.
	 */
	private void updateConnectionIcon() {
		String deviceName = deviceNameView.getText().toString();
		if (!deviceName.contains(ECO16_INITIALS)) {
			setIconState(statusButton, 0, false);
		}
		else if (bonded) {
			setIconState(statusButton, R.drawable.bt_connected2, false);
		}
		else if (connected) {
			setIconState(statusButton, R.drawable.bt_connected1, false);
		}
		else {
			setIconState(statusButton, R.drawable.bt_connected0, true);
		}
	}

	/**
	 * Confirming leads to PIN mode 1, where a valid factory code sends the unlock frame.
	 */
	private void showFactoryResetDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		dialog.setTitle(R.string.set_factory).setIconAttribute(android.R.attr.alertDialogIcon)
				.setMessage(R.string.msg_factory_reset)
				.setCancelable(false)
				.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						showPinEntry(1, R.string.title_factory_code);
					}
				})
				.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog menu = dialog.create();
		menu.show();
	}

	/**
	 * Confirming calls removeBond, which needs an active connection.
	 */
	private void showResetBondDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		dialog.setTitle(R.string.reset_bond).setIconAttribute(android.R.attr.alertDialogIcon)
				.setMessage(R.string.msg_confirm_operation)
				.setCancelable(false)
				.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						removeBond();
					}
				})
				.setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog menu = dialog.create();
		menu.show();
	}

	/**
	 * The contact text is read as HTML with links made clickable, and the legal text as plain
	 * text, both from raw resources.
	 */
	private void showAboutDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

		// Inflate the about message contents
		View messageView = getLayoutInflater().inflate(R.layout.about_content, null);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		String aboutBox = "\nVersion 1.2.5" + "\n\u00a9 Examplecorp\nBuild "
				+ df.format(BuildInfo.buildDate);
		((TextView) messageView.findViewById(R.id.about_text1)).setText(aboutBox);
		TextView aboutText2 = (TextView) messageView.findViewById(R.id.about_text2);
		aboutText2.setText(Html.fromHtml(readRawResource(R.raw.info_contact)));
		aboutText2.setLinkTextColor(Color.LTGRAY);
		Linkify.addLinks(aboutText2, Linkify.ALL);
		((TextView) messageView.findViewById(R.id.about_text3)).setText(readRawResource(R.raw.legal));

		dialog.setView(messageView);
		AlertDialog menu = dialog.create();
		menu.requestWindowFeature(Window.FEATURE_NO_TITLE);
		menu.show();
	}

	/**
	 * Cancels both timers before closing, so neither a reconnect nor a poll can reopen a gatt
	 * after destruction.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		scheduleReconnect(false, 0);
		setPollingEnabled(false, 0);
		closeGatt();

		releaseDevicePicker();
	}

	/**
	 * Uploads and downloads are ended on pause, so a transfer never continues in the background.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (isUploading()) {
			fileUpload.finishUpload();
		}
		if (isDownloading()) {
			fileDownload.cancelDownload();
		}

		unregisterReceiver(adapterReceiver);
	}

	/**
	 * Case 0 falls through into case 1, so 0 refreshes every subscribed page and 1 skips the
	 * device page. Other values do nothing.
	 */
	public void refreshTab(int num) {
		switch (num) {
			case 0:
				if (tabActive[0]) {
					getDeviceFragment().refresh();
				}
				// Fall through to the other tabs.
			case 1:
				if (tabActive[1]) {
					getConfigFragment().refreshList();
				}
				if (tabActive[2]) {
					getInstantFragment().refreshList(3);
				}
				if (tabActive[3]) {
					getChartFragment().refreshInputs();
				}
				if (tabActive[4]) {
					getEventFragment().updateSpinners();
				}
				if (tabActive[5]) {
					getDebugFragment().refresh();
				}
		}
	}

	/**
	 * Pairs with unregisterReceiver in onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(adapterReceiver, filter);
	}

	/**
	 * Request codes match onClick: 0 came from the connect button and opens the picker, 1 came
	 * from the status button and reconnects.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 0:
					// Bluetooth enabled from the connect button.
					showDevicePicker();
					break;
				case 1:
					// Bluetooth enabled from the status button.
					scheduleReconnect(true, 10);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Items are shown according to the current page and enabled according to link, bond and
	 * storage state. Configuration files can only be replaced while disconnected.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem item = menu.findItem(R.id.reset_bond);
		if (item != null) {
			item.setVisible(pager.getCurrentItem() == 0);
			item.setEnabled(connected);
		}

		item = menu.findItem(R.id.upload);
		if (item != null) {
			item.setVisible(pager.getCurrentItem() == 0 && binAvailable);
			item.setEnabled(connected);
		}

		item = menu.findItem(R.id.set_time);
		if (item != null) {
			item.setVisible(pager.getCurrentItem() == 0);
			item.setEnabled(canSetTime());
		}

		item = menu.findItem(R.id.set_factory);
		if (item != null) {
			item.setVisible(pager.getCurrentItem() == 0);
			item.setEnabled(bonded);
		}

		item = menu.findItem(R.id.new_config);
		if (item != null) {
			item.setVisible(pager.getCurrentItem() == 1 && binAvailable);
			item.setEnabled(!connected);
		}

		item = menu.findItem(R.id.load_config);
		if (item != null) {
			item.setVisible(pager.getCurrentItem() == 1);
			item.setEnabled(!connected);
		}

		item = menu.findItem(R.id.save_config);
		if (item != null) {
			item.setVisible(pager.getCurrentItem() == 1);
			item.setEnabled(dataStore.startTime > 0L);
		}

		item = menu.findItem(R.id.set_pin_config);
		if (item != null) {
			item.setVisible(pager.getCurrentItem() == 1);
			item.setEnabled(bonded && storedPin > 0);
		}

		item = menu.findItem(R.id.see_chart_data);
		if (item != null) {
			item.setVisible(pager.getCurrentItem() == 3);
			item.setEnabled(tabActive[3]);
		}

		item = menu.findItem(R.id.toggle_debug_mode);
		if (item != null) {
			item.setVisible(pager.getCurrentItem() == 5);
			item.setEnabled(bonded);
		}

		item = menu.findItem(R.id.keep_screen_on);
		if (item != null) {
			item.setChecked(app.keepScreenOn);
		}

		item = menu.findItem(R.id.keep_connected);
		if (item != null) {
			item.setChecked(app.keepConnected);
		}

		return true;
	}

	/**
	 * Every branch falls through to the superclass, so the handled items still reach its default
	 * handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.upload:
				showUploadDialog();
				break;
			case R.id.set_time:
				sendSetTime();
				break;
			case R.id.see_chart_data:
				getChartFragment().openDataView();
				break;
			case R.id.reset_bond:
				showResetBondDialog();
				break;
			case R.id.set_pin_config:
				showPinDialog();
				break;
			case R.id.toggle_debug_mode:
				sendDebugToggle();
				break;
			case R.id.set_factory:
				showFactoryResetDialog();
				break;
			case R.id.new_config:
				resetConfig();
				break;
			case R.id.save_config:
				showFilenameDialog("config.xml");
				break;
			case R.id.load_config:
				showModelPicker();
				break;
			case R.id.keep_connected:
				app.toggleKeepConnected();
				// Polling starts 1 s after keep-connected is switched on and is cancelled when it
				// is switched off.
				setPollingEnabled(app.keepConnected, 1000);
				break;
			case R.id.keep_screen_on:
				app.toggleKeepScreenOn();
				showScreenState();
				applyKeepScreenOn();
				break;
			case R.id.info:
				showAboutDialog();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	// mode 1: factory code, 2: current PIN before a change, 3: new PIN,
	// 4: current PIN before a config upload, 5: current PIN before an event.
	private void showPinEntry(final int mode, int titleId) {
		// Mode 1 allows 5 digits, every other mode 4. A non-numeric entry parses as 0 and is
		// rejected, and 4-digit modes also reject shorter text, so "123" fails while "0123" is
		// accepted as 123.
		if (!bonded) {
			showMessage(getString(R.string.error_unable_to_do));
			return;
		}

		int msgId;
		final int maxLength;
		if (mode == 1) {
			msgId = R.string.msg_factory_code;
			maxLength = 5;
		}
		else {
			msgId = R.string.msg_get_pin_code;
			maxLength = 4;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

		LayoutInflater li = getLayoutInflater();
		View promptsView = li.inflate(R.layout.alert_input_view, null);

		final EditText input = (EditText) promptsView.findViewById(R.id.alert_edit);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });

		dialog.setTitle(titleId).setIconAttribute(android.R.attr.alertDialogIcon)
				.setMessage(msgId)
				.setView(promptsView)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog is closed before checking, so a nested prompt (mode 2 opening
						// mode 3) does not stack on top of it.
						dialog.cancel();
						String text = input.getText().toString();
						int enteredPin;
						try {
							enteredPin = Integer.parseInt(text);
						}
						catch (NumberFormatException ex) {
							enteredPin = 0;
						}
						boolean isValid = true;

						if (enteredPin != 0 && (maxLength != 4 || text.length() == 4)) {
							switch (mode) {
								case 1:
									isValid = verifyFactoryPin(enteredPin);
									if (isValid) {
										sendUnlockCommand(enteredPin);
									}
									break;

								case 2:
									isValid = verifyPin(enteredPin);
									if (isValid) {
										showPinEntry(3, R.string.title_new_pin_code);
									}
									break;

								// The new PIN is sent without further checks and assumed as
								// currentPin. storedPin follows only when onPinResult reports
								// acceptance.
								case 3:
									sendLockCommand(enteredPin);
									currentPin = enteredPin;
									break;

								case 4:
									isValid = verifyPin(enteredPin);
									if (isValid) {
										fileUpload = new FileUploader(configPath(0L));
									}
									break;

								case 5:
									isValid = verifyPin(enteredPin);
									if (isValid) {
										sendEventCommand();
									}
									break;
							}
						}
						else {
							isValid = false;
						}

						if (!isValid) {
							showMessage(getString(R.string.error_wrong_pin_code));
						}
					}
				})
				.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		AlertDialog menu = dialog.create();
		menu.show();
	}

	/**
	 * Lines are concatenated without separators, and an I/O error returns null.
	 */
	private String readRawResource(int id) {
		InputStream fin = getResources().openRawResource(id);
		InputStreamReader isr = new InputStreamReader(fin);
		BufferedReader buffreader = new BufferedReader(isr);
		String line;
		StringBuilder text = new StringBuilder();
		try {
			while ((line = buffreader.readLine()) != null) {
				text.append(line);
			}
			buffreader.close();
		}
		catch (IOException ex) { return null; }
		return text.toString();
	}

	/**
	 * The PIN is sent as two little-endian bytes: 1234 (0x04D2) goes out as 10, 0xD2, 0x04.
	 */
	private void sendLockCommand(int pin) {
		if (bonded && pin != 0) {
			writeCommand(new byte[] { 10, (byte) pin, (byte)(pin >>> 8) });
			return;
		}
		showMessage(getString(R.string.error_unable_to_do));
	}

	/**
	 * Same layout as sendLockCommand with a leading 9.
	 */
	private void sendUnlockCommand(int pin) {
		if (bonded && pin != 0) {
			writeCommand(new byte[] { 9, (byte) pin, (byte)(pin >>> 8) });
			return;
		}
		showMessage(getString(R.string.error_unable_to_do));
	}

	/**
	 * An empty Bin folder returns with no message. The chosen file is uploaded as a binary because
	 * of its extension.
	 */
	private void showUploadDialog() {
		final List<String> binaries = listFiles("Bin", "bin");
		if (binaries.isEmpty()) {
			return;
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.list_files2, R.id.list2, binaries);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		dialog.setTitle(R.string.title_select_binary)
				.setCancelable(false)
				.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int num) {
						dialog.cancel();
						fileUpload = new FileUploader(dataDir + BINARY_FILE_PATH + binaries.get(num));
					}
				})
				.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		AlertDialog menu = dialog.create();
		menu.show();
	}

	/**
	 * True only while an uploader exists and has not finished.
	 */
	private boolean isUploading() {
		return fileUpload != null && fileUpload.isActive;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_connect:
				// The tag holds the drawable id last set by setIconState. The search icon means
				// start, any other value means stop.
				if ((Integer) connectButton.getTag() == R.drawable.search) {
					stopRequested = false;
					if (!bluetoothAdapter.isEnabled()) {
						Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableIntent, 0);
					}
					else {
						showDevicePicker();
					}
				}
				else {
					// stopRequested is set before disconnecting, so late notifications are dropped
					// and pollTask does not reconnect.
					stopRequested = true;
					scheduleReconnect(false, 0);
					setPollingEnabled(false, 0);
					disconnectGatt();
				}
				break;
			case R.id.btn_status:
				// The status button only reconnects to the saved address, enabling the adapter
				// first if needed.
				stopRequested = false;
				if (!bluetoothAdapter.isEnabled()) {
					Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableIntent, 1);
				}
				else {
					scheduleReconnect(true, 10);
				}
				break;
		}
	}

	@Override
	public void showMessage(String msg) {
		// The last toast is kept so onBackPressed can cancel the exit prompt.
		toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	public void onBackPressed() {
		long tickTime = System.currentTimeMillis();
		// lastTick starts at 0, so the first press always shows the prompt. A second press between
		// 100 ms and 2 s later exits, and a press within 100 ms is ignored.
		long waitTime = tickTime - lastTick;

		if (waitTime > 2000L) {
			lastTick = tickTime;
			showMessage(getString(R.string.msg_confirm_exit));
		}
		else if (waitTime > 100L) {
			// Ignore very short intervals, they are taken as a double click.
			toast.cancel();
			// Restore the Bluetooth state found at startup.
			if (bluetoothWasOff && bluetoothAdapter.isEnabled()) {
				bluetoothAdapter.disable();
			}
			super.onBackPressed();
		}
	}
	private long lastTick = 0L;

	// Device picker operation has finished successfully.
	@Override
	public void onDevicePicked(BluetoothDevice device) {
		// Saving the address and updating the label may clear the old device's data. The reconnect
		// then runs 500 ms later.
		Log.d(TAG, "onDevicePicked");
		app.setDeviceAddress(device.getAddress());
		updateDeviceLabel(true);
		scheduleReconnect(true, 500);
		dismissDevicePicker();
	}

	@Override
	public void onDevicePickError() {
		Log.d(TAG, "onDevicePickError");
	}

	@Override
	public void onDevicePickCancelled() {
		Log.d(TAG, "onDevicePickCancelled");
	}

	/**
	 * Only a label that looks like an address (contains a colon) gets a name. The name gains
	 * setting 0 once a configuration exists, and the view is updated only when the text changes.
	 */
	@Override
	public void refreshDisplay() {
		String address = deviceAddressView.getText().toString();
		if (!address.contains(":")) {
			return;
		}

		String s = ECO16_INITIALS;
		if (dataStore.startTime > 0L) {
			s = ECO16_INITIALS + ": " + dataStore.getSetting(0);
		}
		if (!deviceNameView.getText().toString().equals(s)) {
			deviceNameView.setText(s);
		}
	}

	@Override
	public void sendCommand(int opcode, int option, long argument) {
		frameBuffer[0] = 7;
		frameBuffer[1] = (byte) opcode;
		frameBuffer[2] = (byte) option;
		frameBuffer[3] = (byte) argument;
		frameBuffer[4] = (byte)(argument >>> 8);
		frameBuffer[5] = (byte)(argument >>> 16);
		frameBuffer[6] = (byte)(argument >>> 24);

		if (currentPin == storedPin) {
			sendEventCommand();
		}
		else {
			showPinEntry(5, R.string.title_cur_pin_code);
		}
	}

	@Override
	public void onGraphRequested(int ch) {
		fileDownload = new FileDownloader(dataDir + "tmp.dat", ch);
	}

	@Override
	public void loadEvents() {
		fileDownload = new FileDownloader(dataDir + EVENT_TEST_FILE, 0);
	}

	@Override
	public void selectChannel(int channel) {
		if (tabActive[2]) {
			getInstantFragment().updateLabel(channel);
		}
		if (tabActive[3]) {
			getChartFragment().updateInputLabel(channel);
		}
	}

	@Override
	public void updateRecordValue(int channel) {
		if (tabActive[2]) {
			getInstantFragment().updateValue(channel);
		}
	}

	@Override
	public int setIconState(ImageView view, int iconId, boolean clickable) {
		if ((Integer) view.getTag() != iconId) {
			view.setImageResource(iconId);
			view.setClickable(clickable);
			if ((Integer) view.getTag() == 0) {
				view.setVisibility(View.VISIBLE);
			}
			else if (iconId == 0) {
				view.setVisibility(View.INVISIBLE);
			}
			view.setTag(iconId);
			return 1;
		}
		return 0;
	}

	/**
	 * Positions match the getXFragment helpers and the tabActive indices.
	 */
	public class SectionsAdapter extends FragmentPagerAdapter {
		public SectionsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					return new DeviceFragment();
				case 1:
					return new ConfigFragment();
				case 2:
					return new PageInstantFragment();
				case 3:
					return new GraphFragment();
				case 4:
					return new EventsFragment();
				case 5:
					return new DebugFragment();
			}
			return null;
		}

		@Override
		public int getCount() {
			return 5;
		}

		public CharSequence getTabTitle(int position) {
			switch (position) {
				case 0:
					return getString(R.string.title_section1);
				case 1:
					return getString(R.string.title_section2);
				case 2:
					return getString(R.string.title_section3);
				case 3:
					return getString(R.string.title_section4);
				case 4:
					return getString(R.string.title_section5);
				case 5:
					return "DEBUG";
			}
			return null;
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
		pager.setCurrentItem(tab.getPosition());
		Log.d(TAG, "onTabSelected page: " + tab.getPosition());
		scheduleStep();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
	}

	@Override
	public void setSubscribed(int pageId, boolean subscribed) {
		tabActive[pageId] = subscribed;
	}

	private void handleNotification(final BluetoothGattCharacteristic characteristic) {
		// Handles data-config notifications on the UI thread: a 6-byte packet is a channel value,
		// otherwise the first byte -1 to -4 selects an action. Pairing-key notifications carry
		// upload status.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UUID uuid = characteristic.getUuid();

				if (BleUuids.dataConfigUuid.equals(uuid)) {
					byte[] packet = characteristic.getValue();
					// Everything from the data characteristic is ignored once stop was requested.
					if (stopRequested) {
						return;
					}

					if (packet.length == 6) {
						dataStore.updateChannelValue(packet);
						if (tabActive[2]) getInstantFragment().updateValue(packet[0]);
					}
					else if (packet[0] == -1) {
						requestInfoRead();
					}
					else if (packet[0] == -2) {
						queueCharacteristicReads();
					}
					else if (packet[0] == -3) {
						// Device accepted the bond.
						bonded = true;
						// Transfer notifications are switched on only after the bond. Polling then
						// follows keepConnected with a 10 s first delay.
						enableUploadNotifications();
						enableDownloadNotifications();
						setPollingEnabled(app.keepConnected, 10000);
						updateConnectionIcon();
						scheduleStep();
					}
					else if (packet[0] == -4) {
						// The second byte carries the device's answer to a PIN change.
						onPinResult(packet[1]);
					}
				}
				else if (BleUuids.pairingKeyUuid.equals(uuid)) {
					byte[] input = characteristic.getValue();
					if (isUploading()) {
						// The first byte is the device status: 0 moves the upload on, any other
						// value ends it with an error.
						fileUpload.advanceUpload(input[0]);
					}
				}
			}
		});
	}

	/**
	 * Tells the device first with frame 1, then calls BluetoothDevice.removeBond, which is not
	 * public API and so is reached by reflection. A failure is only logged.
	 */
	private void removeBond() {
		if (!connected) {
			showMessage(getString(R.string.error_unable_to_do));
			return;
		}

		// Tell the device before removing the bond.
		writeCommand(new byte[] { 1 });
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(app.deviceAddress);
		try {
			Method m = device.getClass().getMethod("removeBond", (Class<?>[]) null);
			m.invoke(device, (Object[]) null);
		}
		catch (Exception ex) { Log.e(TAG, "removeBond failed", ex); }
	}

	/**
	 * Only result 1 copies currentPin into storedPin.
	 */
	private void onPinResult(byte result) {
		if (result == 1) {
			showMessage(getString(R.string.error_new_pin_accepted));
			storedPin = currentPin;
		}
		else {
			showMessage(getString(R.string.error_new_pin_refused));
		}
	}

	private void onConnectionChanged(final boolean isConnected, final boolean isBroken, final boolean refresh) {
		// Runs on the UI thread. Losing the link clears the bond and the queue and closes the
		// gatt. A refreshed connection resets the session fields and enables indications, and the
		// icons follow the new state.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isBroken) {
					showMessage(getString(R.string.error_connect1, app.deviceAddress));
				}

				connected = isConnected;
				if (connected) {
					if (refresh) {
						syncTime = 0L;
						deviceTime = 0L;
						storedPin = 0;
						hasReceivedData = false;
						enableIndications();
					}
				}
				else {
					bonded = false;
					gattQueue.clear();
					closeGatt();
				}

				updateTabs();
				setScanIcon(!isConnected);
				updateConnectionIcon();
			}
		});
	}

	/**
	 * Each subscribed page is told whether it can go online: the device and debug pages need only
	 * the bond, the configuration page also needs received data, and the rest also need a cached
	 * configuration.
	 */
	public void updateTabs() {
		if (tabActive[0]) getDeviceFragment().setRefreshing(bonded);
		if (tabActive[1]) getConfigFragment().setOnline(bonded && hasReceivedData);
		if (tabActive[2]) getInstantFragment().setActive(bonded && dataStore.startTime > 0L);
		if (tabActive[3]) getChartFragment().setRefreshing(bonded && dataStore.startTime > 0L);
		if (tabActive[4]) getEventFragment().setRefreshing(bonded && dataStore.startTime > 0L);
		if (tabActive[5]) getDebugFragment().setLoading(bonded);
	}

	private void updateDeviceLabel(boolean changed) {
		// Does nothing when the address is unchanged. A new device picked while no configuration
		// is started clears all stored data. currentPin is reset either way.
		String address = deviceAddressView.getText().toString();
		if (address.equals(app.deviceAddress)) {
			return;
		}

		deviceAddressView.setText(app.deviceAddress);

		if (changed && !dataStore.started) {
			// Another device: drop the data of the previous one.
			dataStore.clearDeviceInfo();
			dataStore.reset();
			eventStore.reset();
			recordStore.clear();
			debugStore.clear();
			refreshTab(0);
		}

		refreshDisplay();
		currentPin = 0;
	}

	/**
	 * Sends one file to the device: a start request, the size, paced chunks and the CRC, then
	 * waits for the result. Device notifications and chunk write completions call advanceUpload,
	 * and a timeout ends the transfer.
	 */
	private class FileUploader {
		/**
		 * Target time for the next chunk in milliseconds. It advances by chunkInterval after every
		 * chunk.
		 */
		private long sendTime;
		private long chunkInterval;
		/**
		 * Counts chunks sent since the last pacing check, and pacing happens once it reaches 1.
		 */
		private int burstCount;
		private byte[] buffer;
		private BufferedInputStream fileSource = null;
		private boolean isXmlFile;
		/**
		 * Bytes still to send, also sent as the 2-byte file size.
		 */
		private int bytesLeft;
		private boolean keepScreenOnBefore;
		private Runnable timeoutTask;
		private Runnable resumeTask;
		private int chunkSize;
		/**
		 * 0 start, 1 size, 2 begin sending, 3 sending chunks, 4 send CRC, 5 wait for result, 6
		 * aborted.
		 */
		private int state;
		private Crc32Calculator crc;
		private boolean isActive;
		private ProgressDialog progressDialog;

		public FileUploader(String fileName) {
			int dot = fileName.lastIndexOf('.');
			// The extension must follow a dot that is neither the first nor the last character.
			// "a." fails with a toast, while "cfg.XML" counts as an xml file.
			if (dot > 0 && dot < fileName.length() - 1) {
				isXmlFile = fileName.substring(dot + 1).toLowerCase().equals("xml");

				File source = new File(fileName);
				long byteCount = source.length();
				// Only 1 to 30000 bytes are accepted, which keeps the size within two bytes. Other
				// sizes return without a message.
				if (byteCount != 0L && byteCount <= 30000L) {
					bytesLeft = (int) byteCount;

					try {
						fileSource = new BufferedInputStream(new FileInputStream(source));
					}
					catch (IOException ex) { ex.printStackTrace(); fileSource = null; }
					if (fileSource == null) {
						showMessage(getString(R.string.error_file_opening));
						return;
					}

					keepScreenOnBefore = app.keepScreenOn;
					if (!keepScreenOnBefore) {
						app.keepScreenOn = true;
						applyKeepScreenOn();
					}
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

					timeoutTask = new Runnable() {
						@Override
						public void run() {
							FileUploader.this.onTimeout();
						}
					};

					resumeTask = new Runnable() {
						@Override
						public void run() {
							FileUploader.this.resumeUpload();
						}
					};
					// Configuration files go in 15-byte chunks and binaries in 20-byte chunks.
					chunkSize = isXmlFile ? 15 : 20;
					state = 0;
					crc = new Crc32Calculator();
					isActive = true;

					progressDialog = new ProgressDialog(MainActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setTitle(getString(R.string.msg_uploading));
					progressDialog.setMessage(getString(R.string.msg_preparing));
					// Rounds up: a 1000-byte xml file is 66 full chunks plus 1 partial, so 67
					// steps.
					int packets = bytesLeft / chunkSize;
					if (bytesLeft % chunkSize != 0) {
						packets++;
					}
					progressDialog.setProgress(0);
					progressDialog.setMax(packets);
					progressDialog.setCancelable(false);
					progressDialog.show();

					// State 0 sends the start request right away.
					advanceUpload(0);
				}
				return;
			}
			showMessage(getString(R.string.error_file_extension));
		}

		// Also called when the activity is paused.
		private void finishUpload() {
			// Clears isActive first so stray notifications and a pending resume become no-ops. A
			// configuration upload moves the step sequence on.
			isActive = false;

			try {
				if (fileSource != null) fileSource.close();
			}
			catch (IOException ex) { ex.printStackTrace(); }
			finally { fileSource = null; }
			if (progressDialog != null) progressDialog.dismiss();

			if (isXmlFile) {
				scheduleStep();
			}

			if (!keepScreenOnBefore) {
				app.keepScreenOn = false;
				applyKeepScreenOn();
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}

		private void resumeUpload() {
			// Posted by the pacing wait. It does nothing if the upload ended meanwhile.
			if (isActive) {
				advanceUpload(0);
			}
		}

		private void onTimeout() {
			if (isActive) {
				// State 6 marks the upload as aborted before it is finished.
				state = 6;
				showMessage(getString(R.string.error_upload_timeout));
				finishUpload();
			}
		}

		// 0: previous step done, any other value is an error reported by the device.
		public void advanceUpload(int status) {
			// Any pending timeout is cancelled. Each branch that sends something posts a fresh
			// one.
			handler.removeCallbacks(timeoutTask);

			if (status == 0) {
				switch (state) {
					case 0:
						// Start request: 0 for a script, 1 for a binary.
						buffer = new byte[2];
						// Start frame: 1 and a kind byte, which is 0 for xml files and 1 for
						// others. The device gets 5 s to answer.
						buffer[0] = 1;
						buffer[1] = !isXmlFile ? (byte) 1 : (byte) 0;
						writeUploadCommand(buffer);
						handler.postDelayed(timeoutTask, 5000L);
						state = 1;
						return;

					case 1:
						// File size.
						buffer = new byte[3];
						// Size frame: 2 and bytesLeft in little-endian order, so 1000 goes out as
						// 2, 0xE8, 0x03.
						buffer[0] = 2;
						buffer[1] = (byte) bytesLeft;
						buffer[2] = (byte) (bytesLeft >>> 8);
						writeUploadCommand(buffer);
						handler.postDelayed(timeoutTask, 1000L);
						state = 2;
						return;

					case 2:
						// Starts the pacing clock with a 72 ms interval and falls through to send
						// the first chunk.
						progressDialog.setMessage(getString(R.string.msg_sending));
						sendTime = System.currentTimeMillis();
						chunkInterval = 72L;
						state = 3;
						break;

					case 3:
						// Each acknowledgement in state 3 falls through to send the next chunk.
						break;

					case 4:
						// Send the CRC of the whole file.
						int crcInt = crc.getValue();
						buffer = new byte[5];
						buffer[0] = 3;
						buffer[1] = (byte) crcInt;
						buffer[2] = (byte) (crcInt >>> 8);
						buffer[3] = (byte) (crcInt >>> 16);
						buffer[4] = (byte) (crcInt >>> 24);
						writeUploadCommand(buffer);
						handler.postDelayed(timeoutTask, 15000L);
						state = 5;
						return;

					case 5:
						if (isXmlFile) {
							// A confirmed configuration upload makes the local edits the new
							// baseline.
							dataStore.keepChanges();
							refreshTab(1);
						}
						showMessage(getString(R.string.error_upload_success));
						finishUpload();
						return;

					case 6:
						showMessage(getString(R.string.error_upload_aborted));
						finishUpload();
						return;

					default:
						return;
				}

				// Limit the rate: wait for the next interval after each chunk.
				if (burstCount == 1) {
					// Limits the rate to one chunk per 72 ms. When an acknowledgement comes
					// sooner, resumeTask waits out the rest, so 67 chunks take at least about 4.8
					// s.
					burstCount = 0;
					sendTime += chunkInterval;
					long waitTime = sendTime - System.currentTimeMillis();
					if (waitTime > 0L) {
						handler.postDelayed(resumeTask, waitTime);
						return;
					}
				}

				// The last chunk is shorter: 1000 bytes at 15 per chunk leaves 10 bytes at the
				// end.
				int size = bytesLeft;
				if (size >= chunkSize) {
					size = chunkSize;
				}

				int readBytes;
				if (size > 0) {
					buffer = new byte[size];
					try { readBytes = fileSource.read(buffer, 0, size); }
					catch (IOException ex) { ex.printStackTrace(); readBytes = 0; }
					// Only a full read is sent. Its write completion, or a device status, triggers
					// the next call within 1 s.
					if (readBytes == size) {
						burstCount++;
						bytesLeft -= readBytes;
						crc.update(buffer, readBytes);
						progressDialog.incrementProgressBy(1);
						writeUploadChunk(buffer);
						handler.postDelayed(timeoutTask, 1000L);
						return;
					}
				}
				else {
					readBytes = -1;
				}

				// No bytes left: the state moves to 4 and the CRC goes out on the next status 0.
				if (readBytes == -1) {
					progressDialog.setMessage(getString(R.string.msg_check_crc));
					handler.postDelayed(timeoutTask, 3000L);
					state = 4;
				} else if (readBytes == 0) {
					progressDialog.setMessage(getString(R.string.msg_aborting));
					buffer = new byte[1];
					buffer[0] = 4;
					// A read error sends abort frame 4 and waits up to 3 s for the device to
					// answer in state 6.
					writeUploadCommand(buffer);
					handler.postDelayed(timeoutTask, 3000L);
					state = 6;
				}
				return;
			}

			int msgId;
			// Maps device status codes to messages, taking the current state into account. Every
			// non-zero status ends the upload.
			if (status == 3 && state == 4) {
				msgId = R.string.error_upload_check_failed;
			}
			else if (status == 4 && state == 2) {
				msgId = R.string.error_upload_flash_write;
			}
			else if (status == 2) {
				msgId = R.string.error_upload_illegal_state;
			}
			else {
				msgId = R.string.error_upload_unexpected;
			}
			showMessage(getString(msgId));
			finishUpload();
		}
	}

	private void scheduleStep() {
		// Each call posts another run of stepTask 200 ms later.
		handler.postDelayed(stepTask, 200L);
	}

	/**
	 * Created in onCreate and used by every getXFragment helper.
	 */
	SectionsAdapter pagerAdapter;
	ViewPager pager;

	/**
	 * Used only to turn the header's byte count into the number of chunks for the progress bar.
	 */
	private static final int DOWNLOAD_CHUNK_SIZE = 20;
}
