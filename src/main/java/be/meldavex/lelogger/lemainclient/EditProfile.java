/*
 * Screen for editing the on/off flags of one schedule profile: the profile itself, the relay, and
 * up to ten RCP outputs, all held in the DeviceConfig shared through MainApp. onCreate reads the
 * 1-based profile number from the intent and puts it in the title. It then wires every checkbox to
 * onClick, converts the number to 0-based and loads the boxes once through updateCheckBoxes. Each
 * click writes "1" or "0" straight into the schedule slot loaded for that box. Slot 0 is the
 * profile, slot 1 the relay and slots 2 to 11 are RCP1 to RCP10, so both methods must keep the
 * same mapping.
 */
package be.meldavex.lelogger.lemainclient;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

import be.meldavex.lelogger.R;

public class EditProfile extends Activity implements View.OnClickListener {

    /**
     * The same object MainApp owns, so schedule changes made here land directly in the shared
     * configuration.
     */
    private DeviceConfig profileStore;

    private CheckBox enableProfileBox;
    private CheckBox enableRelayBox;
    private CheckBox rcp1Box;
    private CheckBox rcp2Box;
    private CheckBox rcp3Box;
    private CheckBox rcp4Box;
    private CheckBox rcp5Box;
    private CheckBox rcp6Box;
    private CheckBox rcp7Box;
    private CheckBox rcp8Box;
    private CheckBox rcp9Box;
    private CheckBox rcp10Box;

    /**
     * Arrives 1-based from the intent and is 0-based once onCreate has decremented it; it selects
     * the schedule row.
     */
    private int profileNumber;

    /**
     * Each RCP box n takes its type from setting 33+2n, its label from setting 34+2n, and its
     * state from schedule slot n+1. For example, RCP3 uses type 39, label 40 and slot 4. A type of
     * 0 removes the box. Any other type indexes R.array.values_rcp_type, which must have an entry
     * for every stored type value, or the lookup throws ArrayIndexOutOfBoundsException.
     */
    private void updateCheckBoxes() {
        String scheduleItem;
        // Boxes are only editable when isLevelAtMost(1) holds. Otherwise they show the stored state
        // but cannot be changed.
        boolean enable = profileStore.isLevelAtMost(1);

        // Relay
        scheduleItem = profileStore.getScheduleValue(profileNumber, 1);
        // Only the exact string "1" checks a box. Any other value leaves it unchecked, and a null
        // value would throw on equals.
        enableRelayBox.setChecked(scheduleItem.equals("1"));
        enableRelayBox.setEnabled(enable);

        // RCP1
        String[] rcpTypes = getResources().getStringArray(R.array.values_rcp_type);
        String separator = " " + getResources().getString(R.string.to) + " ";
        int rcpType = profileStore.getSettingInt(35);
        if (rcpType != 0) {
            rcp1Box.setText(rcpTypes[rcpType] + separator + profileStore.getSetting(36));
            scheduleItem = profileStore.getScheduleValue(profileNumber, 2);
            rcp1Box.setChecked(scheduleItem.equals("1"));
            rcp1Box.setEnabled(enable);
        } else {
            // GONE also removes the box from the layout, so the remaining boxes close up.
            rcp1Box.setVisibility(View.GONE);
        }

        // RCP2
        rcpType = profileStore.getSettingInt(37);
        if (rcpType != 0) {
            rcp2Box.setText(rcpTypes[rcpType] + separator + profileStore.getSetting(38));
            scheduleItem = profileStore.getScheduleValue(profileNumber, 3);
            rcp2Box.setChecked(scheduleItem.equals("1"));
            rcp2Box.setEnabled(enable);
        } else {
            rcp2Box.setVisibility(View.GONE);
        }

        // RCP3
        rcpType = profileStore.getSettingInt(39);
        if (rcpType != 0) {
            rcp3Box.setText(rcpTypes[rcpType] + separator + profileStore.getSetting(40));
            scheduleItem = profileStore.getScheduleValue(profileNumber, 4);
            rcp3Box.setChecked(scheduleItem.equals("1"));
            rcp3Box.setEnabled(enable);
        } else {
            rcp3Box.setVisibility(View.GONE);
        }

        // RCP4
        rcpType = profileStore.getSettingInt(41);
        if (rcpType != 0) {
            rcp4Box.setText(rcpTypes[rcpType] + separator + profileStore.getSetting(42));
            scheduleItem = profileStore.getScheduleValue(profileNumber, 5);
            rcp4Box.setChecked(scheduleItem.equals("1"));
            rcp4Box.setEnabled(enable);
        } else {
            rcp4Box.setVisibility(View.GONE);
        }

        // RCP5
        rcpType = profileStore.getSettingInt(43);
        if (rcpType != 0) {
            rcp5Box.setText(rcpTypes[rcpType] + separator + profileStore.getSetting(44));
            scheduleItem = profileStore.getScheduleValue(profileNumber, 6);
            rcp5Box.setChecked(scheduleItem.equals("1"));
            rcp5Box.setEnabled(enable);
        } else {
            rcp5Box.setVisibility(View.GONE);
        }

        // RCP6
        rcpType = profileStore.getSettingInt(45);
        if (rcpType != 0) {
            rcp6Box.setText(rcpTypes[rcpType] + separator + profileStore.getSetting(46));
            scheduleItem = profileStore.getScheduleValue(profileNumber, 7);
            rcp6Box.setChecked(scheduleItem.equals("1"));
            rcp6Box.setEnabled(enable);
        } else {
            rcp6Box.setVisibility(View.GONE);
        }

        // RCP7
        rcpType = profileStore.getSettingInt(47);
        if (rcpType != 0) {
            rcp7Box.setText(rcpTypes[rcpType] + separator + profileStore.getSetting(48));
            scheduleItem = profileStore.getScheduleValue(profileNumber, 8);
            rcp7Box.setChecked(scheduleItem.equals("1"));
            rcp7Box.setEnabled(enable);
        } else {
            rcp7Box.setVisibility(View.GONE);
        }

        // RCP8
        rcpType = profileStore.getSettingInt(49);
        if (rcpType != 0) {
            rcp8Box.setText(rcpTypes[rcpType] + separator + profileStore.getSetting(50));
            scheduleItem = profileStore.getScheduleValue(profileNumber, 9);
            rcp8Box.setChecked(scheduleItem.equals("1"));
            rcp8Box.setEnabled(enable);
        } else {
            rcp8Box.setVisibility(View.GONE);
        }

        // RCP9
        rcpType = profileStore.getSettingInt(51);
        if (rcpType != 0) {
            rcp9Box.setText(rcpTypes[rcpType] + separator + profileStore.getSetting(52));
            scheduleItem = profileStore.getScheduleValue(profileNumber, 10);
            rcp9Box.setChecked(scheduleItem.equals("1"));
            rcp9Box.setEnabled(enable);
        } else {
            rcp9Box.setVisibility(View.GONE);
        }

        // RCP10
        rcpType = profileStore.getSettingInt(53);
        if (rcpType != 0) {
            rcp10Box.setText(rcpTypes[rcpType] + separator + profileStore.getSetting(54));
            scheduleItem = profileStore.getScheduleValue(profileNumber, 11);
            rcp10Box.setChecked(scheduleItem.equals("1"));
            rcp10Box.setEnabled(enable);
        } else {
            rcp10Box.setVisibility(View.GONE);
        }

        // Profile enable
        scheduleItem = profileStore.getScheduleValue(profileNumber, 0);
        enableProfileBox.setChecked(scheduleItem.equals("1"));
        // Applied after every other box has been set, so only the profile box is also locked while
        // the profile is used elsewhere.
        enable &= !profileStore.isUsedByOthers(profileNumber);
        enableProfileBox.setEnabled(enable);

    }

    @Override

    public void onClick(View v) {
        // Only CheckBoxes register this listener, so the cast holds. By the time onClick runs,
        // isChecked already shows the state after the toggle.
        String enable = ((CheckBox) v).isChecked() ? "1" : "0";
        // Boxes are matched by identity against the fields, and a view that matches none writes
        // nothing. The slot numbers mirror those read in updateCheckBoxes.
        if (v == enableProfileBox) {
            profileStore.setScheduleValue(profileNumber, 0, enable);
        } else if (v == enableRelayBox) {
            profileStore.setScheduleValue(profileNumber, 1, enable);
        } else if (v == rcp1Box) {
            profileStore.setScheduleValue(profileNumber, 2, enable);
        } else if (v == rcp2Box) {
            profileStore.setScheduleValue(profileNumber, 3, enable);
        } else if (v == rcp3Box) {
            profileStore.setScheduleValue(profileNumber, 4, enable);
        } else if (v == rcp4Box) {
            profileStore.setScheduleValue(profileNumber, 5, enable);
        } else if (v == rcp5Box) {
            profileStore.setScheduleValue(profileNumber, 6, enable);
        } else if (v == rcp6Box) {
            profileStore.setScheduleValue(profileNumber, 7, enable);
        } else if (v == rcp7Box) {
            profileStore.setScheduleValue(profileNumber, 8, enable);
        } else if (v == rcp8Box) {
            profileStore.setScheduleValue(profileNumber, 9, enable);
        } else if (v == rcp9Box) {
            profileStore.setScheduleValue(profileNumber, 10, enable);
        } else if (v == rcp10Box) {
            profileStore.setScheduleValue(profileNumber, 11, enable);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile);

        // The preference is read once here, so toggling it later does not change a screen that is
        // already open.
        if (((MainApp) getApplication()).keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Get selected profile
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras. getInt returns 0 when "ProfileNumber" is
        // missing, and that would become row -1 after the decrement below.
        profileNumber = extras.getInt("ProfileNumber");

        // Show the Up button in the action bar.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title uses the 1-based number because the decrement happens later in onCreate.
            actionBar.setTitle(getString(R.string.label_device_alr_sprof) + " " + profileNumber);
        }

        // Get current configuration
        profileStore = ((MainApp) getApplication()).profileStore;

        // Find checkboxes
        enableProfileBox = findViewById(R.id.enable_profile);
        // setChecked does not fire OnClickListener, so loading the boxes in updateCheckBoxes
        // writes nothing back.
        enableProfileBox.setOnClickListener(this);
        enableRelayBox = findViewById(R.id.enable_prof_relay);
        enableRelayBox.setOnClickListener(this);
        rcp1Box = findViewById(R.id.enable_prof_rcp1);
        rcp1Box.setOnClickListener(this);
        rcp2Box = findViewById(R.id.enable_prof_rcp2);
        rcp2Box.setOnClickListener(this);
        rcp3Box = findViewById(R.id.enable_prof_rcp3);
        rcp3Box.setOnClickListener(this);
        rcp4Box = findViewById(R.id.enable_prof_rcp4);
        rcp4Box.setOnClickListener(this);
        rcp5Box = findViewById(R.id.enable_prof_rcp5);
        rcp5Box.setOnClickListener(this);
        rcp6Box = findViewById(R.id.enable_prof_rcp6);
        rcp6Box.setOnClickListener(this);
        rcp7Box = findViewById(R.id.enable_prof_rcp7);
        rcp7Box.setOnClickListener(this);
        rcp8Box = findViewById(R.id.enable_prof_rcp8);
        rcp8Box.setOnClickListener(this);
        rcp9Box = findViewById(R.id.enable_prof_rcp9);
        rcp9Box.setOnClickListener(this);
        rcp10Box = findViewById(R.id.enable_prof_rcp10);
        rcp10Box.setOnClickListener(this);

        // Profiles are shown 1-based but stored 0-based
        profileNumber--;
        // Must run after the decrement so schedule rows are read 0-based. For example,
        // ProfileNumber 3 reads row 2.
        updateCheckBoxes();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // Each click was already written to profileStore, so leaving needs no save step.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
