/*
 * Application-wide state shared by the activities through getApplication(). onCreate builds one
 * instance each of the configuration, history, event and debug stores. It then restores three
 * settings from the private "LeLogger" preferences. Each setter first updates its field and then
 * persists it, so readers see the new value at once.
 */
package be.meldavex.lelogger.lemainclient;

import android.app.Application;
import android.content.SharedPreferences;

public class MainApp extends Application {

    public EventLog eventLog;
    public DeviceConfig profileStore;
    public GraphData historyStore;
    public LogBuffer debugLog;
    public String deviceAddress;
    public boolean keepScreenOn;
    public boolean keepConnected;

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * this returns without blocking.
     */
    public void toggleKeepConnected() {
        keepConnected = !keepConnected;
        SharedPreferences prefs = getSharedPreferences("LeLogger", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KeepConnected", keepConnected);
        editor.apply();
    }

    public void setDeviceAddress(String address) {
        deviceAddress = address;
        SharedPreferences prefs = getSharedPreferences("LeLogger", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("DeviceAddress", deviceAddress);
        editor.apply();
    }
    public void toggleKeepScreenOn() {
        keepScreenOn = !keepScreenOn;
        SharedPreferences prefs = getSharedPreferences("LeLogger", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KeepScreenOn", keepScreenOn);
        editor.apply();
    }
    @Override
    public void onCreate() {
        super.onCreate();
        profileStore = new DeviceConfig(this);
        historyStore = new GraphData(this);
        eventLog = new EventLog(this);
        debugLog = new LogBuffer(this);
        SharedPreferences sharedPreferences = this.getSharedPreferences("LeLogger", MODE_PRIVATE);
        keepScreenOn = sharedPreferences.getBoolean("KeepScreenOn", false);
        keepConnected = sharedPreferences.getBoolean("KeepConnected", false);
        // Defaults to an empty string when no address has been saved yet.
        deviceAddress = sharedPreferences.getString("DeviceAddress", "");
    }
}
