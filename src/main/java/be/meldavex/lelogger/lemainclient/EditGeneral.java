/*
 * Lets the user edit a device's general configuration (name, run mode, recording periods, power
 * options, network link, mail and radio) and writes each change straight into the shared store
 * taken from the application object. onCreate binds views and listeners, then loadSettings copies
 * stored values into the widgets, and updateEnabledStates enables, hides and refreshes controls by
 * permission, mode and checkbox state. Spinner callbacks, clicks and text watchers write back one
 * numbered setting at a time. Tags on spinners and a reference to the focused field tell user
 * edits apart from changes made by the code. Choosing a run mode rewrites several dependent
 * settings and reshapes the unit list shared by three spinners.
 */
package be.meldavex.lelogger.lemainclient;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import be.meldavex.lelogger.R;

import java.util.ArrayList;
import java.util.Arrays;

public class EditGeneral extends Activity
        implements AdapterView.OnItemSelectedListener, View.OnClickListener, View.OnFocusChangeListener,
        View.OnTouchListener, TextWatcher {

    /**
     * Shared configuration store from the application object; every edit here is written into it
     * at once, and revertSetting restores a setting when an option no longer applies.
     */
    private DeviceConfig settings;

    /**
     * A spinner's tag is set to 1 by onTouch and cleared to null before each selection made by the
     * code; onItemSelected acts only while the tag is non-null.
     */
    private Spinner modeSpinner, periodUnit1Spinner, periodUnit2Spinner, periodUnit3Spinner, radioSpinner;

    private EditText nameEdit, uploadEdit, minRecEdit, stabilEdit, period1Edit, period2Edit, period3Edit, apnEdit,
            addressEdit, maskEdit, gatewayEdit, dnsEdit, mailSrvEdit, mailPortEdit, mailFromEdit, mailUserEdit, mailPwdEdit;

    /**
     * Mutable copies of resource arrays backing the mode and unit adapters; entries are removed or
     * re-inserted depending on the run mode, so spinner positions do not always equal stored
     * values.
     */
    private ArrayList<String> modeList, periodUnitList;

    private ArrayAdapter<String> modeAdapter, periodUnitAdapter, radioAdapter;

    private RadioButton ethernetRadio, modemRadio, ipcomDisableRadio;

    private CheckBox lowPowerCheck, vloopCheck, dhcpCheck, mailingCheck;

    /**
     * The text field that has focus and carries this activity as watcher, or null;
     * afterTextChanged ignores changes while it is null.
     */
    private View currentFocus;

    /**
     * stabilValue keeps the last non-zero stabilisation value so it can be written back when the
     * vloop box is ticked again; firstPeriodUnit holds the unit label that may be removed from the
     * list so it can be re-inserted.
     */
    private String stabilValue, firstPeriodUnit;

    private LinearLayout uploadSection, ipv4Section, mailSection, iotSection;

    /**
     * Formats a stored duration for display: below 60 it is shown as is, otherwise divided by 60
     * with integer division, and the label is whatever item 0 of the unit list holds at that
     * moment. For example 45 gives "45 " plus that label and 150 gives "2 " plus it.
     */
    private String toTime(int dur) {
        return ((dur < 60) ? dur : dur / 60) + " " + periodUnitAdapter.getItem(0);
    }

    /**
     * Copies every stored setting into its widget; called once from onCreate after all views and
     * adapters exist.
     */
    private void loadSettings() {

        String value;
        int settingValue;

        value = settings.getSetting(0);
        nameEdit.setText(value);

        // Setting 3 is the mode index. The third mode entry is only offered when it is the stored
        // mode, and the first period unit is only kept for mode 0; both removals happen before the
        // adapters are attached so positions line up.
        settingValue = settings.getSettingInt(3);
        if (settingValue != 2)
            modeList.remove(2);
        if (settingValue != 0)
            periodUnitList.remove(0);
        modeSpinner.setAdapter(modeAdapter);
        modeSpinner.setSelection(settingValue);
        // Clearing the tag makes the selection callback triggered by setSelection a no-op, so
        // loading does not write the mode back or run applyModeSettings.
        modeSpinner.setTag(null);

        settingValue = settings.getSettingInt(5);
        uploadEdit.setText(toTime(settingValue));

        settingValue = settings.getSettingInt(4);
        minRecEdit.setText(toTime(settingValue));

        settingValue = settings.getSettingInt(2);
        lowPowerCheck.setChecked(settingValue == 1);

        settingValue = settings.getSettingInt(55);
        vloopCheck.setChecked(settingValue > 0);

        // Setting 55 serves as both the vloop switch and the stabilisation value: "0" means off,
        // anything else is the value, which replaces the default held in stabilValue.
        value = settings.getSetting(55);
        if (!value.equals("0"))
            stabilValue = value;
        stabilEdit.setText(stabilValue);

        value = settings.getSetting(6);
        period1Edit.setText(value);
        // All three unit spinners share one adapter, so removing or re-inserting a unit affects
        // them together; their selections are set later by updatePeriodSelections.
        periodUnit1Spinner.setAdapter(periodUnitAdapter);

        value = settings.getSetting(8);
        period2Edit.setText(value);
        periodUnit2Spinner.setAdapter(periodUnitAdapter);

        value = settings.getSetting(10);
        period3Edit.setText(value);
        periodUnit3Spinner.setAdapter(periodUnitAdapter);

        settingValue = settings.getSettingInt(12);
        ethernetRadio.setChecked(settingValue == 1);

        settingValue = settings.getSettingInt(18);
        modemRadio.setChecked(settingValue == 1);

        // The disable option is checked exactly when neither ethernet nor modem is stored as 1, so
        // the three radios always show one choice.
        settingValue = !ethernetRadio.isChecked() && !modemRadio.isChecked() ? 1 : 0;
        ipcomDisableRadio.setChecked(settingValue == 1);

        settingValue = settings.getSettingInt(13);
        dhcpCheck.setChecked(settingValue == 1);

        settingValue = settings.getSettingInt(20);
        mailingCheck.setChecked(settingValue == 1);

        value = settings.getSetting(21);
        mailSrvEdit.setText(value);

        value = settings.getSetting(22);
        mailPortEdit.setText(value);

        value = settings.getSetting(23);
        mailFromEdit.setText(value);

        value = settings.getSetting(24);
        mailUserEdit.setText(value);

        value = settings.getSetting(25);
        mailPwdEdit.setText(value);

        settingValue = settings.getSettingInt(27);
        radioSpinner.setAdapter(radioAdapter);
        radioSpinner.setSelection(settingValue);
        radioSpinner.setTag(null);

        // Runs last so enable states and hidden sections reflect the values just loaded.
        updateEnabledStates();
    }

    /**
     * Enforces a maximum length by removing only the last character when the text is too long and
     * returning false; the deletion fires the watcher again, and that nested call stores the
     * shortened text. Returns true when the text already fits.
     */
    private boolean crop(Editable editText, int length) {
        if (editText.length() <= length)
            return true;

        editText.delete(editText.length() - 1, editText.length());
        return false;
    }

    /**
     * Moves the three unit spinners to their stored units (settings 7, 9 and 11). When the first
     * unit has been removed, a stored value is one above the spinner position: stored 2 with a
     * two-entry list selects position 1. Tags are cleared first so these selections are not
     * written back.
     */
    private void updatePeriodSelections() {
        int periodSelection = settings.getSettingInt(7);
        int spinnerIndex = periodUnitList.size() == 2 ? periodSelection - 1 : periodSelection;
        periodUnit1Spinner.setTag(null);
        periodUnit1Spinner.setSelection(spinnerIndex);
        periodSelection = settings.getSettingInt(9);
        spinnerIndex = periodUnitList.size() == 2 ? periodSelection - 1 : periodSelection;
        periodUnit2Spinner.setTag(null);
        periodUnit2Spinner.setSelection(spinnerIndex);
        periodSelection = settings.getSettingInt(11);
        spinnerIndex = periodUnitList.size() == 2 ? periodSelection - 1 : periodSelection;
        periodUnit3Spinner.setTag(null);
        periodUnit3Spinner.setSelection(spinnerIndex);
    }

    /**
     * Permission 1 gates most editing controls and permission 0 gates mailing; the helpers at the
     * end refresh dependent controls and must run after the checkboxes they read have their state.
     */
    private void updateEnabledStates() {
        boolean enabled, lowPower, defaultPermission;

        enabled = settings.isLevelAtMost(0);
        defaultPermission = settings.isLevelAtMost(1);

        nameEdit.setEnabled(defaultPermission);
        modeSpinner.setEnabled(defaultPermission);
        period1Edit.setEnabled(defaultPermission);
        period2Edit.setEnabled(defaultPermission);
        period3Edit.setEnabled(defaultPermission);
        periodUnit1Spinner.setEnabled(defaultPermission);
        periodUnit2Spinner.setEnabled(defaultPermission);
        periodUnit3Spinner.setEnabled(defaultPermission);
        mailingCheck.setEnabled(enabled);
        vloopCheck.setEnabled(defaultPermission);
        ethernetRadio.setEnabled(defaultPermission);
        ipcomDisableRadio.setEnabled(defaultPermission);

        // low power needs device firmware V1.20 or later
        lowPower = settings.getDeviceInfo(6).compareTo("V1.20") >= 0 & defaultPermission;
        lowPowerCheck.setEnabled(lowPower);
        // The modem option also requires a non-zero mode (setting 3), on top of the firmware and
        // permission check; the version strings are compared as text with String.compareTo.
        modemRadio.setEnabled(lowPower & settings.getSettingInt(3) > 0);

        updateRadioEnabled();
        updateStabilEnabled();
        updatePeriodSelections();

        updateNetworkControls();
        updateMailControls();
    }

    /**
     * Mail fields are editable only with permission 0 and mailing ticked; the whole mail section
     * is shown only in mode 0.
     */
    private void updateMailControls() {
        boolean enabled = settings.isLevelAtMost(0);
        enabled &= mailingCheck.isChecked();
        mailSrvEdit.setEnabled(enabled);
        mailPortEdit.setEnabled(enabled);
        mailFromEdit.setEnabled(enabled);
        mailUserEdit.setEnabled(enabled);
        mailPwdEdit.setEnabled(enabled);
        mailSection.setVisibility(settings.getSettingInt(3) == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the controls for the chosen link: the DHCP box for ethernet, the IoT section with the
     * APN field for modem, neither when disabled. The static address fields are editable only for
     * ethernet with permission 1, since the other branches force enabled to false.
     */
    private void updateNetworkControls() {
        boolean enabled = settings.isLevelAtMost(1);

        if (ethernetRadio.isChecked()) {
            dhcpCheck.setVisibility(View.VISIBLE);
            iotSection.setVisibility(View.GONE);
        } else if (modemRadio.isChecked()) {
            dhcpCheck.setVisibility(View.GONE);
            iotSection.setVisibility(View.VISIBLE);
            apnEdit.setEnabled(enabled);
            enabled = false;
        } else {
            dhcpCheck.setVisibility(View.GONE);
            iotSection.setVisibility(View.GONE);
            enabled = false;
        }

        dhcpCheck.setEnabled(enabled);
        addressEdit.setEnabled(enabled);
        maskEdit.setEnabled(enabled);
        gatewayEdit.setEnabled(enabled);
        dnsEdit.setEnabled(enabled);

        // preset values
        if (!dhcpCheck.isChecked() && ethernetRadio.isChecked()) {
            ipv4Section.setVisibility(View.VISIBLE);

            // Each empty static setting (14 to 17) is prefilled from the matching device info
            // entry (9 to 12), so switching to a static address starts from the device's values
            // instead of blank fields.
            if (settings.getSetting(14).isEmpty()) {
                String deviceValue = settings.getDeviceInfo(9);
                settings.setSetting(14, deviceValue);
            }
            if (settings.getSetting(15).isEmpty()) {
                String deviceValue = settings.getDeviceInfo(10);
                settings.setSetting(15, deviceValue);
            }
            if (settings.getSetting(16).isEmpty()) {
                String deviceValue = settings.getDeviceInfo(11);
                settings.setSetting(16, deviceValue);
            }
            if (settings.getSetting(17).isEmpty()) {
                String deviceValue = settings.getDeviceInfo(12);
                settings.setSetting(17, deviceValue);
            }
        } else {
            // Outside the static ethernet case the four address settings are reverted, discarding
            // any prefill or edits made here.
            settings.revertSetting(14);
            settings.revertSetting(15);
            settings.revertSetting(16);
            settings.revertSetting(17);

            ipv4Section.setVisibility(View.GONE);
        }

        // Refreshes the APN and address fields from the store so they show the prefilled or
        // reverted values.
        loadNetworkFields();
    }

    /**
     * Only the focused field carries the watcher, so these calls write nothing back except, when
     * one of these fields has focus, the same value it was just loaded with.
     */
    private void loadNetworkFields() {
        apnEdit.setText(settings.getSetting(19));
        addressEdit.setText(settings.getSetting(14));
        maskEdit.setText(settings.getSetting(15));
        gatewayEdit.setText(settings.getSetting(16));
        dnsEdit.setText(settings.getSetting(17));
    }

    /**
     * The radio spinner is editable only when low power is off and permission 1 is held.
     */
    private void updateRadioEnabled() {
        boolean enabled = !lowPowerCheck.isChecked();
        enabled &= settings.isLevelAtMost(1);
        radioSpinner.setEnabled(enabled);
    }

    /**
     * The stabilisation value is editable only while vloop is ticked and permission 1 is held.
     */
    private void updateStabilEnabled() {
        boolean enabled = vloopCheck.isChecked();
        enabled &= settings.isLevelAtMost(1);
        stabilEdit.setEnabled(enabled);
    }

    /**
     * Applies the consequences of the mode in setting 3. A non-zero mode shows the upload section,
     * drops the first period unit, reverts settings 4, 12 and 18 and forces mailing (20) off; mode
     * 0 hides the section, restores the first unit at position 0, forces 4 to 10, ethernet on and
     * modem off, and reverts mailing. The matching widgets are then refreshed from the store.
     */
    private void applyModeSettings() {
        if (settings.getSettingInt(3) > 0) {
            uploadSection.setVisibility(View.VISIBLE);
            if (periodUnitList.size() == 3) {
                periodUnitList.remove(0);
                // notifyDataSetChanged lets the three unit spinners see the shorter list; the size
                // checks stop a unit being removed or added twice.
                periodUnitAdapter.notifyDataSetChanged();
            }
            // A period unit stored as the removed first unit becomes the first one offered.
            for (int key = 7; key <= 11; key += 2)
                if (settings.getSettingInt(key) == 0)
                    settings.setSetting(key, "1");

            settings.revertSetting(4);
            settings.revertSetting(12);
            settings.revertSetting(18);
            settings.setSetting(20, "0");
        } else {
            uploadSection.setVisibility(View.GONE);
            if (periodUnitList.size() == 2) {
                periodUnitList.add(0, firstPeriodUnit);
                periodUnitAdapter.notifyDataSetChanged();
            }

            settings.setSetting(4, "10");
            settings.setSetting(12, "1");
            settings.setSetting(18, "0");
            settings.revertSetting(20);
        }
        int settingValue = settings.getSettingInt(4);
        // With setting 4 forced to 10 in mode 0, toTime shows "10 " plus the current first unit
        // label.
        minRecEdit.setText(toTime(settingValue));
        settingValue = settings.getSettingInt(12);
        ethernetRadio.setChecked(settingValue == 1);
        settingValue = settings.getSettingInt(18);
        modemRadio.setChecked(settingValue == 1);
        settingValue = !ethernetRadio.isChecked() && !modemRadio.isChecked() ? 1 : 0;
        ipcomDisableRadio.setChecked(settingValue == 1);
        settingValue = settings.getSettingInt(20);
        mailingCheck.setChecked(settingValue == 1);
    }

    /**
     * Views must be found and adapters built before loadSettings runs at the end, since it reads
     * and fills them all.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_general);

        MainApp appInstance = (MainApp) getApplication();
        if (appInstance.keepScreenOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.label_config_general));
        }

        settings = appInstance.profileStore;

        // ### General Section ###
        nameEdit = findViewById(R.id.value_device_name);
        nameEdit.setOnFocusChangeListener(this);

        modeList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.values_run_mode)));
        modeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, modeList);
        modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeSpinner = findViewById(R.id.sp_device_mode);
        modeSpinner.setOnItemSelectedListener(this);
        modeSpinner.setOnTouchListener(this);

        // ### Upload Section ###
        uploadSection = findViewById(R.id.upload_section_layout);

        uploadEdit = findViewById(R.id.value_device_upload);

        minRecEdit = findViewById(R.id.value_device_min_rec);

        lowPowerCheck = findViewById(R.id.enable_low_power);
        lowPowerCheck.setOnClickListener(this);

        vloopCheck = findViewById(R.id.enable_vloop);
        vloopCheck.setOnClickListener(this);

        stabilEdit = findViewById(R.id.value_device_stabil);
        stabilEdit.setOnFocusChangeListener(this);
        // Default stabilisation value, used when setting 55 is "0" and for an empty stabilisation
        // field.
        stabilValue = "100";

        periodUnitList = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.values_period_units)));
        periodUnitAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, periodUnitList);
        periodUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Captured before any removal so applyModeSettings can re-insert it.
        firstPeriodUnit = periodUnitList.get(0);

        period1Edit = findViewById(R.id.value_device_period1);
        period1Edit.setOnFocusChangeListener(this);
        periodUnit1Spinner = findViewById(R.id.sp_period_unit1);
        periodUnit1Spinner.setOnItemSelectedListener(this);
        periodUnit1Spinner.setOnTouchListener(this);

        period2Edit = findViewById(R.id.value_device_period2);
        period2Edit.setOnFocusChangeListener(this);
        periodUnit2Spinner = findViewById(R.id.sp_period_unit2);
        periodUnit2Spinner.setOnItemSelectedListener(this);
        periodUnit2Spinner.setOnTouchListener(this);

        period3Edit = findViewById(R.id.value_device_period3);
        period3Edit.setOnFocusChangeListener(this);
        periodUnit3Spinner = findViewById(R.id.sp_period_unit3);
        periodUnit3Spinner.setOnItemSelectedListener(this);
        periodUnit3Spinner.setOnTouchListener(this);

        // ### Network Section ###
        ipv4Section = findViewById(R.id.ipv4_section_layout);

        // ### Int.of Things Section ###
        iotSection = findViewById(R.id.iot_section_layout);

        ethernetRadio = findViewById(R.id.enable_ethernet);
        ethernetRadio.setOnClickListener(this);

        modemRadio = findViewById(R.id.enable_modem);
        modemRadio.setOnClickListener(this);

        ipcomDisableRadio = findViewById(R.id.disable_ipcom);
        ipcomDisableRadio.setOnClickListener(this);

        dhcpCheck = findViewById(R.id.enable_device_dhcp);
        dhcpCheck.setOnClickListener(this);

        apnEdit = findViewById(R.id.value_device_apn);
        apnEdit.setOnFocusChangeListener(this);
        addressEdit = findViewById(R.id.value_device_address);
        addressEdit.setOnFocusChangeListener(this);
        maskEdit = findViewById(R.id.value_device_mask);
        maskEdit.setOnFocusChangeListener(this);
        gatewayEdit = findViewById(R.id.value_device_gateway);
        gatewayEdit.setOnFocusChangeListener(this);
        dnsEdit = findViewById(R.id.value_device_dns);
        dnsEdit.setOnFocusChangeListener(this);

        // ### Mail Section ###
        mailSection = findViewById(R.id.mail_section_layout);

        mailingCheck = findViewById(R.id.enable_device_mailing);
        mailingCheck.setOnClickListener(this);

        mailSrvEdit = findViewById(R.id.value_device_mail_srv);
        mailSrvEdit.setOnFocusChangeListener(this);
        mailPortEdit = findViewById(R.id.value_device_mail_port);
        mailPortEdit.setOnFocusChangeListener(this);
        mailFromEdit = findViewById(R.id.value_device_mail_from);
        mailFromEdit.setOnFocusChangeListener(this);
        mailUserEdit = findViewById(R.id.value_device_mail_user);
        mailUserEdit.setOnFocusChangeListener(this);
        mailPwdEdit = findViewById(R.id.value_device_mail_pwd);
        mailPwdEdit.setOnFocusChangeListener(this);

        // ### ble_pan ###
        String[] radioArray = getResources().getStringArray(R.array.values_bt_radio);
        radioAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, radioArray);
        radioAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        radioSpinner = findViewById(R.id.sp_device_radio);
        radioSpinner.setOnItemSelectedListener(this);
        radioSpinner.setOnTouchListener(this);

        // highlight the field reported as invalid
        Bundle extrasBundle = getIntent().getExtras();
        if (extrasBundle != null) {
            // EditErrorID carries the view ID of the invalid field; 0, which getInt also returns
            // for a missing key, means no field is flagged.
            int errorId = extrasBundle.getInt("EditErrorID");
            if (errorId != 0) {
                View errorView = findViewById(errorId);
                // The field's label is taken to be the first child of the field's parent layout.
                TextView label = (TextView) ((ViewGroup) errorView.getParent()).getChildAt(0);
                label.setTextColor(Color.RED);
                errorView.requestFocus();
            }
        }

        loadSettings();
    }

    /**
     * Stores a spinner choice as its setting only when the tag marks a user touch; the tag is
     * cleared at once so a later selection made by code is ignored. For the unit spinners the
     * position is raised by one while the first unit is removed, the inverse of
     * updatePeriodSelections: position 0 of a two-entry list stores 1.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int index, long l) {
        // no user interaction if Tag is null
        if (adapterView.getTag() == null)
            return;

        adapterView.setTag(null);

        if (adapterView == modeSpinner) {
            // Removing the third mode entry leaves positions 0 and 1 unchanged, so the position is
            // the mode number. applyModeSettings runs before updateEnabledStates because the
            // enable states read the settings it rewrites.
            settings.setSetting(3, Integer.toString(index));
            applyModeSettings();
            updateEnabledStates();
        }
        if (adapterView == radioSpinner) {
            settings.setSetting(27, Integer.toString(index));
        } else if (adapterView == periodUnit1Spinner) {
            if (periodUnitList.size() == 2)
                index++;
            settings.setSetting(7, Integer.toString(index));
        } else if (adapterView == periodUnit2Spinner) {
            if (periodUnitList.size() == 2)
                index++;
            settings.setSetting(9, Integer.toString(index));
        } else if (adapterView == periodUnit3Spinner) {
            if (periodUnitList.size() == 2)
                index++;
            settings.setSetting(11, Integer.toString(index));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Up navigation only closes the activity; every edit has already been written to the store.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {

            finish();
            return true;

        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Each click writes the affected setting and refreshes the controls that depend on it.
     */
    @Override
    public void onClick(View view) {

        String value;

        if (view == ethernetRadio || view == modemRadio || view == ipcomDisableRadio) {
            // Both radio settings are rewritten on any radio click, so choosing the disable option
            // stores 0 for ethernet and for modem.
            value = ethernetRadio.isChecked() ? "1" : "0";
            settings.setSetting(12, value);
            value = modemRadio.isChecked() ? "1" : "0";
            settings.setSetting(18, value);
            updateNetworkControls();
        } else if (view == dhcpCheck) {
            value = ((CheckBox) view).isChecked() ? "1" : "0";
            settings.setSetting(13, value);
            updateNetworkControls();
        } else if (view == vloopCheck) {
            // Unticking stores "0"; ticking stores the last remembered stabilisation value, which
            // is 100 unless it was changed.
            value = ((CheckBox) view).isChecked() ? stabilValue : "0";
            settings.setSetting(55, value);
            updateStabilEnabled();
        } else if (view == lowPowerCheck) {
            value = ((CheckBox) view).isChecked() ? "1" : "0";
            settings.setSetting(2, value);
            int selection;
            // Turning low power on forces the radio spinner to position 0; turning it off reverts
            // setting 27 and reselects its stored value.
            if (value == "1") {
                selection = 0;
            } else {
                settings.revertSetting(27);
                selection = settings.getSettingInt(27);
            }
            // ArrayAdapter item IDs equal positions, so this compares the current position.
            // Setting the tag to 1 makes onItemSelected store the new position into setting 27 as
            // if the user had picked it.
            if (radioSpinner.getSelectedItemId() != selection) {
                radioSpinner.setTag(1);
                radioSpinner.setSelection(selection);
            }
            updateRadioEnabled();
        } else if (view == mailingCheck) {
            value = ((CheckBox) view).isChecked() ? "1" : "0";
            settings.setSetting(20, value);
            updateMailControls();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    /**
     * Stores the text of the focused field under its setting number after capping its length, from
     * 3 characters for periods to 40 for the name and mail fields. When crop trims a character,
     * this call skips storing and the nested call caused by the trim stores the result.
     */
    @Override
    public void afterTextChanged(Editable editable) {

        if (currentFocus == null) // text change from code
            return;

        String value = editable.toString();
        int settingKey;
        boolean isOk = true;

        switch (currentFocus.getId()) {
            case R.id.value_device_name:
                isOk = crop(editable, 40);
                settingKey = 0;
                break;
            case R.id.value_device_period1:
                isOk = crop(editable, 3);
                settingKey = 6;
                break;
            case R.id.value_device_period2:
                isOk = crop(editable, 3);
                settingKey = 8;
                break;
            case R.id.value_device_period3:
                isOk = crop(editable, 3);
                settingKey = 10;
                break;
            case R.id.value_device_apn:
                isOk = crop(editable, 20);
                settingKey = 19;
                break;
            case R.id.value_device_address:
                isOk = crop(editable, 15);
                settingKey = 14;
                break;
            case R.id.value_device_mask:
                isOk = crop(editable, 15);
                settingKey = 15;
                break;
            case R.id.value_device_gateway:
                isOk = crop(editable, 15);
                settingKey = 16;
                break;
            case R.id.value_device_dns:
                isOk = crop(editable, 15);
                settingKey = 17;
                break;
            case R.id.value_device_mail_srv:
                isOk = crop(editable, 40);
                settingKey = 21;
                break;
            case R.id.value_device_mail_port:
                isOk = crop(editable, 5);
                settingKey = 22;
                break;
            case R.id.value_device_mail_from:
                isOk = crop(editable, 40);
                settingKey = 23;
                break;
            case R.id.value_device_mail_user:
                isOk = crop(editable, 40);
                settingKey = 24;
                break;
            case R.id.value_device_mail_pwd:
                isOk = crop(editable, 20);
                settingKey = 25;
                break;
            // Stabilisation is capped at 4 characters. An empty field becomes "100", and a value
            // below 100, such as the "2" typed first for "250", stays in the field but is not
            // stored; "250" is stored and also remembered in stabilValue.
            case R.id.value_device_stabil:
                if (!crop(editable, 4))
                    return;
                if (editable.length() == 0) {
                    editable.append("100");
                }
                int intVal = Integer.parseInt(editable.toString());
                if (intVal < 100) {
                    return;
                }
                value = editable.toString();
                stabilValue = value;
                settingKey = 55;
                break;
            default:
                return;
        }

        if (isOk)
            settings.setSetting(settingKey, value);
    }

    /**
     * Only the listed text fields take part. Gaining focus attaches this activity as text watcher
     * and records the field; losing focus detaches it and clears currentFocus, so text set by code
     * on unfocused fields is never stored.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()) {
            case R.id.value_device_name:
            case R.id.value_device_period1:
            case R.id.value_device_period2:
            case R.id.value_device_period3:
            case R.id.value_device_stabil:
            case R.id.value_device_apn:
            case R.id.value_device_address:
            case R.id.value_device_mask:
            case R.id.value_device_gateway:
            case R.id.value_device_dns:
            case R.id.value_device_mail_srv:
            case R.id.value_device_mail_port:
            case R.id.value_device_mail_from:
            case R.id.value_device_mail_user:
            case R.id.value_device_mail_pwd:
                break;
            default:
                return;
        }

        View focusView = null;

        // turn on watching?
        if (hasFocus) {
            focusView = view;
            ((TextView) view).addTextChangedListener(this);
        } else {
            ((TextView) view).removeTextChangedListener(this);
        }

        currentFocus = focusView;
    }

    /**
     * Marks the spinner as touched by the user so the next selection callback is stored; returning
     * false lets the spinner handle the touch as usual.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        view.setTag(1); // user touch
        return false;
    }

}
