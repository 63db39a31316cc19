/*
 * Shows a dialog that hosts the DeviceList fragment under a custom title with a progress bar and a
 * scan/stop button. The dialog holds a scanning flag that it sets from DeviceList.setScanning and
 * clears either when the user presses the button or when a 30-second timeout posted on a Handler
 * fires. Resuming starts discovery or stops scanning depending on autoStart and locks the screen
 * orientation, and pausing stops any scan and restores user rotation. Dismissing removes the
 * hosted DeviceList from the fragment manager.
 */
package be.meldavex.lelogger.ledevicepicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import be.meldavex.lelogger.R;

public class DevicePickerDialog
    extends DialogFragment
    implements View.OnClickListener
{

    private String title;
    private boolean autoStart;
    private Button scanButton;
    private ProgressBar progressBar;
    /**
     * Mirrors the value returned by DeviceList.setScanning, so it stays false when Bluetooth is
     * off.
     */
    private boolean scanning;
    private DeviceList devicePicker;
    private Handler handler;
    private Runnable stopScanRunnable;
    private FragmentManager fragmentManager;


    /**
     * Fields are set directly rather than through arguments.
     */
    public static DevicePickerDialog newInstance(String title, boolean autoStart)
    {
        DevicePickerDialog fragm = new DevicePickerDialog();
        fragm.title = title;
        fragm.autoStart = autoStart;
        fragm.setStyle(
                STYLE_NORMAL,
                R.style.DialogTheme
        );
        return fragm;
    }

    private void setScanButtonState(boolean scan)
    {
        // While scanning, the button offers "stop"; otherwise it offers "scan".
        int scanString = (scan) ? R.string.devicepicker_menu_stop :
                R.string.devicepicker_menu_scan;
        scanButton.setText(scanString);
        scanning = scan;
    }

    private void startDeviceScan()
    {
        devicePicker.startDiscovery();
    }

    private void stopScan()
    {
        // Only acts while scanning, so a second call, or a timeout after a manual stop, does
        // nothing.
        if (scanning)
        {
            progressBar.setVisibility(View.INVISIBLE);
            setScanButtonState(devicePicker.setScanning(false));
        }
    }

    public void startScanWithTimeout()
    {
        if (!scanning)
        {
            // The stop runs 30 seconds after the scan starts; the scanning check prevents posting
            // a second timeout.
            handler.postDelayed(stopScanRunnable, 30*1000);
            progressBar.setVisibility(View.VISIBLE);
            setScanButtonState(devicePicker.setScanning(true));
        }
    }

    @Override
    public void onClick(View clickedView)
    {
        // The pending timeout is cancelled first so it cannot fire against a later scan.
        if (scanning)
        {
            handler.removeCallbacks(stopScanRunnable);
            stopScan();
        }
        else
        {
            startDeviceScan();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Activity parent = getActivity();

        // build the actual dialog from the different layout parts
        View titleLayout = parent.getLayoutInflater().inflate(R.layout.devicepicker_title, null);
        View viewLayout = parent.getLayoutInflater().inflate(R.layout.devicepicker_layout, null);
        if (title != null)
        {
            TextView titleView = (TextView) titleLayout.findViewById(R.id.picker_title);
            titleView.setText(title);
        }

        progressBar = (ProgressBar) titleLayout.findViewById(R.id.picker_progress);

        scanButton = (Button) viewLayout.findViewById(R.id.scan_button);
        scanButton.setOnClickListener(this);

        fragmentManager = getFragmentManager();
        // The DeviceList is looked up by id in the activity's fragment manager, so it must already
        // be added there under device_picker_id.
        devicePicker = (DeviceList) fragmentManager.findFragmentById(R.id.device_picker_id);

        // Created on the thread that builds the dialog, which is where stopScanRunnable later
        // runs.
        handler = new Handler();
        stopScanRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                stopScan();
            }
        };

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(parent);
        dialogBuilder.setCustomTitle(titleLayout);
        dialogBuilder.setView(viewLayout);
        return dialogBuilder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // The fragment is removed only if the manager is still alive, since committing on a
        // destroyed manager is not possible.
        if (devicePicker != null && fragmentManager != null && !fragmentManager.isDestroyed())
            fragmentManager.beginTransaction().remove(devicePicker).commit();

        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (scanning)
        {
            handler.removeCallbacks(stopScanRunnable);
            stopScan();
        }

        // Restores user-controlled rotation that onResume locked.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // autoStart starts classic discovery; otherwise any scan still running is stopped.
        if (autoStart)
            startDeviceScan();
        else
            stopScan();


        // Keeps the current orientation fixed while the picker is in the foreground.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }
}
