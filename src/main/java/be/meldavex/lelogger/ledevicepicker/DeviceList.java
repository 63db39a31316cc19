/*
 * Lists nearby Bluetooth LE devices in a picker and reports the user's choice to the host
 * activity. Scan results arrive either through the legacy LE callback or, on API 21 and above,
 * through the newer scanner with a service-UUID filter. Both paths hop onto the UI thread and feed
 * DeviceAdapter, which keeps one entry per device, prunes entries unseen for more than ten
 * seconds, and limits unforced list redraws to about once per second. onCreate must run before
 * scanning, because it creates the adapter and, on API 21 and above, the filter and settings that
 * setScanning passes to the scanner.
 */
package be.meldavex.lelogger.ledevicepicker;

import android.app.Activity;
import android.app.ListFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.meldavex.lelogger.R;
import be.meldavex.lelogger.lemainclient.BleUuids;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeviceList extends ListFragment
{

    /**
     * The host activity must implement this, because onAttach casts the activity to it; exactly
     * one of picked, error or cancelled is expected per picker session.
     */
    public interface OnDevicePickListener
    {
        public void onDevicePicked(BluetoothDevice device);
        public void onDevicePickError();
        public void onDevicePickCancelled();
    }

    // for legacy bluetooth scanning
    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback()
            {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord)
                {
                    // getActivity() is null once the fragment is detached, so late scan results
                    // are dropped; results are posted to the UI thread because the adapter list
                    // and notifyDataSetChanged are used there.
                    final Activity a = getActivity();
                    if (a == null)
                        return; // not attached

                    a.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (adapter != null)
                            {
                                String name = device.getName();
                                // The legacy scan has no service filter, so only devices whose
                                // advertised name contains "EC" are kept; unnamed devices are
                                // skipped.
                                if (name == null || !name.contains("EC"))
                                    return;
                                // Flags 0 means the entry can be pruned by refreshList once it
                                // goes stale.
                                adapter.addOrUpdateDevice(device, rssi, 0);
                            }
                        }
                    });
                }
            };

    // api21+ bluetooth le scan callbacks
    private List<ScanFilter> scanFilters;
    /**
     * Default settings and the service-UUID filter are built in onCreate on API 21 and above; they
     * stay null before that and after onDestroy.
     */
    private ScanSettings scanSettings;
    private ScanCallback scanCallback = new ScanCallback()
    {
        @Override
        public void onBatchScanResults(List<ScanResult> results)
        {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode)
        {
            super.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, final ScanResult result)
        {
            // Unlike the legacy path, no name check is done here, because the scanner is started
            // with the data service UUID filter.
            final Activity a = getActivity();
            if (a == null)
                return; // not attached

            a.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // adapter is null after onDestroy or when onCreate found no Bluetooth adapter,
                    // so queued results are ignored then.
                    if (adapter != null)
                        adapter.addOrUpdateDevice(result.getDevice(), result.getRssi(), 0);
                }
            });
        }
    };


    /**
     * Starts classic discovery and forces a refresh, which also prunes stale entries; nothing
     * happens when Bluetooth is missing or off.
     */
    public void startDiscovery()
    {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
        {
            bluetoothAdapter.startDiscovery();
            adapter.refreshList(true);
        }
    }

    /**
     * Returns the resulting scan state: false when Bluetooth is missing or off, otherwise the
     * requested value, which the dialog uses as its scanning flag.
     */
    public boolean setScanning(boolean enabled)
    {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
            return false;

        if (Build.VERSION.SDK_INT >= 21)
        {
            // On API 21 and above the same scanCallback instance must be passed to stopScan, or
            // the running scan is not stopped.
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (enabled)
                scanner.startScan(scanFilters, scanSettings, scanCallback);
            else
                scanner.stopScan(scanCallback);
        }
        else
        {
            if (enabled)
                bluetoothAdapter.startLeScan(leScanCallback);
            else
                bluetoothAdapter.stopLeScan(leScanCallback);
        }

        return enabled;
    }

    private OnDevicePickListener listener;
    private DeviceAdapter adapter;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Set once a device is picked, so onPause does not also report a cancellation.
     */
    private boolean devicePicked;


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // Failing the cast turns into a ClassCastException naming the activity, so a wrong
            // host fails at attach time.
            listener = (OnDevicePickListener) activity;
        } catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDevicePickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter, the listener is told of the error and the list adapter is
        // never created.
        if (bluetoothAdapter == null)
        {
            if (listener != null)
            {
                try
                {
                    listener.onDevicePickError();
                }
                catch (Throwable e)
                {
                    Log.w("LeLogger.DeviceList", "onCreate(): error calling onDevicePickError", e);
                }
            }
            return;
        }

        // The context must be an Activity, because DeviceAdapter.refreshList casts it to post
        // notifyDataSetChanged on the UI thread.
        adapter = new DeviceAdapter(getActivity());
        setListAdapter(adapter);

        // setup api21 stuff
        if (Build.VERSION.SDK_INT >= 21)
        {
            ScanSettings.Builder builder = new ScanSettings.Builder();
            scanSettings = builder.build();
            scanFilters = new ArrayList<ScanFilter>();
            // Only advertisements carrying the data service UUID pass this filter.
            ScanFilter.Builder builder2 = new ScanFilter.Builder().setServiceUuid(
                    new ParcelUuid(BleUuids.dataServiceUuid));
            scanFilters.add(builder2.build());
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Nulling these makes scan callbacks that arrive later return without touching the list.
        bluetoothAdapter = null;
        adapter = null;
        if (Build.VERSION.SDK_INT >= 21)
        {
            scanSettings = null;
            scanFilters = null;
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onListItemClick(ListView listView, View clickedView, int position, long id)
    {
        // getDevice returns null for a position past the end, so such a click reports nothing.
        BluetoothDevice device = adapter.getDevice(position);
        if (device != null)
        {
            if (listener != null)
            {
                try
                {
                    listener.onDevicePicked(device);
                }
                catch (Throwable e)
                {
                    Log.w("LeLogger.DeviceList", "onListItemClick: error calling onDevicePicked", e);
                }
            }
            // The flag is set even without a listener, so pausing afterwards reports no
            // cancellation.
            devicePicked = true;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Leaving the picker without a pick, for example by dismissing it or by the activity
        // pausing, counts as cancelled.
        if (!devicePicked)
        {
            if (listener != null)
            {
                try
                {
                    listener.onDevicePickCancelled();
                }
                catch (Throwable e)
                {
                    Log.w("LeLogger.DeviceList", "onPause: error calling onDevicePickCancelled", e);
                }
            }
        }
    }

    /**
     * Holds scanned devices in discovery order and renders each as name, address and a signal bar.
     */
    private static class DeviceAdapter extends BaseAdapter
    {
        class ScannedDevice
        {
            public BluetoothDevice device;
            public int rssi;
            /**
             * A nonzero value exempts the entry from stale pruning; every caller here passes 0.
             */
            public int flags;
            /**
             * Time of the last advertisement, in whole seconds since the epoch.
             */
            public Long lastSeen;

            public ScannedDevice(BluetoothDevice device, int rssi, int flags)
            {
                this.device = device;
                this.rssi = rssi;
                this.flags = flags;
                this.lastSeen = System.currentTimeMillis()/1000;
            }
        }

        private final Context context;
        private final LayoutInflater inflater;
        private final ArrayList<ScannedDevice> devices;
        /**
         * Seconds timestamp of the last refreshList call, whether or not that call redrew the
         * list.
         */
        private long lastUpdateTime = 0;

        public DeviceAdapter(Context context)
        {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.devices = new ArrayList<ScannedDevice>();
        }

        static class ViewHolder
        {
            TextView nameView;
            TextView addressView;
            ProgressBar signalBar;
        }

        // maps an rssi reading to a signal percentage, capped at 100
        private int computeSignalPercent(int rssi)
        {
            // The integer part is truncated before the float factor is applied; for rssi -60:
            // 67*100/147 = 45, times 1.67 gives 75, while for rssi -20 it gives 72*2.07 = 149,
            // which is capped to 100.
            float signal = (rssi - 20 + 147) * 100 / 147 * ((rssi + 127 + 100) / 100.0f);

            if (signal > 100.0f)
                signal = 100.0f;

            return (int) signal;
        }
        public BluetoothDevice getDevice(int index)
        {
            if (index < devices.size())
                return devices.get(index).device;
            return null;
        }

        public void addOrUpdateDevice(BluetoothDevice device, int rssi, int flags)
        {
            // Lookup and insertion are done under one lock so the same device cannot be added
            // twice.
            synchronized (devices)
            {
                for (ScannedDevice d : devices)
                {
                    // BluetoothDevice equality compares hardware addresses, so repeated
                    // advertisements from one device update its entry in place.
                    if (d.device.equals(device))
                    {
                        d.rssi = rssi;
                        d.lastSeen = System.currentTimeMillis()/1000;
                        // Updating an existing entry changes no row count, so the refresh is left
                        // to the once-per-second throttle.
                        refreshList(false);
                        return;
                    }
                }

                devices.add(new ScannedDevice(device, rssi, flags));
                refreshList(true);
                return;
            }
        }

        public void refreshList(boolean forceRefresh)
        {
            final Long now = System.currentTimeMillis()/1000;
            // refresh at most once per second unless forced
            if (forceRefresh || (now - lastUpdateTime >= 1))
            {
                Iterator<ScannedDevice> iter = devices.iterator();
                while (iter.hasNext())
                {
                    ScannedDevice scanDev = iter.next();
                    // Example: with lastSeen 100, the entry survives at now 110 and is removed at
                    // now 111.
                    if (now - scanDev.lastSeen > 10 && scanDev.flags == 0)
                        iter.remove();
                }

                ((Activity) context).runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        notifyDataSetChanged();
                    }
                });
            }
            // Because this is updated on every call, a burst of updates within the same second
            // redraws only once.
            lastUpdateTime = now;
        }

        @Override
        public int getCount()
        {
            return devices.size();
        }

        @Override
        public Object getItem(int position)
        {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {

            // Rows carry a ViewHolder tag so recycled views skip repeated findViewById lookups.
            ViewHolder holder;
            // check if we have a view to reuse
            if (view == null || view.findViewById(R.id.device_name) == null)
            {
                // requested view was null or non-null but the wrong type
                view = inflater.inflate(R.layout.devicepicker_listitem, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) view.findViewById(R.id.devicepicker_name);
                holder.addressView = (TextView) view.findViewById(R.id.devicepicker_addr);
                holder.signalBar = (ProgressBar) view.findViewById(R.id.devicepicker_rssi);
                view.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) view.getTag();
            }

            // fill the data
            ScannedDevice device = devices.get(position);

            holder.signalBar.setProgress(computeSignalPercent(device.rssi));
            holder.addressView.setText(device.device.getAddress());
            String name = device.device.getName();
            // prefix ECO16 to device names that lack it; a device without a name shows none
            if (name != null && !name.contains("ECO16"))
            {
                // Example: "EC1234" is shown as "ECO16 - 1234"; the first two characters are
                // dropped before the prefix is added.
                name = "ECO16 - " + name.substring(2);
            }
            holder.nameView.setText(name);

            return view;
        }
    }

}
