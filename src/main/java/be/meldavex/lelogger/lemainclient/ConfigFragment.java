/*
 * Shows the device configuration as a list of rows: row 0 holds the general settings, row 1 the
 * alarms, and one row per input channel follows, all read from the application's shared
 * profileStore object. Tapping a row opens an editor activity whose request code is the row
 * position. When the editor returns, onActivityResult refreshes that row and the header. The write
 * button has two roles: first it runs validateConfig, which on the first error opens the editor
 * for the failing section with the field id; on success it marks the config synced, and the next
 * press submits it through the host. The header text, its colors and both button icons are derived
 * from the config state and the changed and online flags.
 */
package be.meldavex.lelogger.lemainclient;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import be.meldavex.lelogger.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * This page displays the device configuration, with commands to load and write.
 * These actions are implemented in the main activity.
 */
public class ConfigFragment extends Fragment implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    /**
     * Used only to check that an input's alarm delay parses with the HH:mm:ss pattern; it is
     * static and shared by all instances.
     */
    private final static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * Backing list of the adapter, one map per row with keys "label" and "value". The list index
     * is the row position: 0 is general, 1 is alarms, and i + 2 is input channel i.
     */
    private final ArrayList<Map<String, String>> items = new ArrayList<>();

    private DeviceConfig config;
    private OnPageConfigListener listener;

    private ConfigAdapter adapter;
    private TextView loadedText;
    private TextView revisionText;
    private ImageView undoButton;
    private ImageView writeButton;
    /**
     * Channel count read by the last refreshList; validateConfig loops over this many inputs.
     */
    private int inputCount;
    /**
     * Set only through setOnline; the upload icon is clickable only when the config is synced and
     * this is true.
     */
    private boolean online;
    /**
     * Mirrors config.synced after each updateButtons and decides whether a write press submits or
     * validates.
     */
    private boolean uploadReady;
    /**
     * Computed by refreshHeader and read by updateButtons, so refreshHeader must run before the
     * icons are updated.
     */
    private boolean changed;

    /**
     * Callbacks the hosting activity must provide
     */
    public interface OnPageConfigListener {
        int setIconState(ImageView view, int iconId, boolean clickable);

        /**
         * This page subscribes with page id 1 while its view exists.
         */
        void setSubscribed(int pageId, boolean subscribed);

        void selectChannel(int id);

        void showMessage(String txt);

        void updateRecordValue(int id);

        void revertConfig();

        void undoChanges();

        void refreshDisplay();

        void submitConfig(boolean ready);
    }

    /**
     * The keys must match the adapter's source array in onCreateView, or the row text stays blank.
     */
    private HashMap<String, String> createRow(String name, String value) {
        HashMap<String, String> row = new HashMap<>();
        row.put("label", name);
        row.put("value", value);
        return row;
    }

    /**
     * Two zero ids produce the "checked" message. Otherwise the message is built from the parts
     * that are present, for example showStatus(label_device_network, label_device_address) gives
     * "<change> <network> : <address> !".
     */
    private void showStatus(int typeId, int elmName) {
        String msg;
        if (typeId == 0 && elmName == 0) {
            msg = getString(R.string.label_config_checked);
        } else {
            msg = getString(R.string.label_config_change) + " ";
            if (typeId != 0)
                msg += getString(typeId) + " : ";
            if (elmName != 0)
                msg += getString(elmName) + " ";
            msg += "!";
        }
        listener.showMessage(msg);
    }

    /**
     * Period n uses setting pair (4 + 2n, 5 + 2n) as value and unit. The value must be a nonzero
     * integer; it is converted to seconds and must reach setting 4. Example: value "5" with unit
     * "1" gives 300 s, which fails if setting 4 is 600. An index outside 1..3 returns false with
     * no message.
     */
    private boolean validatePeriod(int index) {
        String valTxt, unitTxt;
        int elmName;
        switch (index) {
            case 1: // period 1
                valTxt = config.getSetting(6);
                unitTxt = config.getSetting(7);
                elmName = R.string.label_device_period1;
                break;
            case 2: // period 2
                valTxt = config.getSetting(8);
                unitTxt = config.getSetting(9);
                elmName = R.string.label_device_period2;
                break;
            case 3: // period 3
                valTxt = config.getSetting(10);
                unitTxt = config.getSetting(11);
                elmName = R.string.label_device_period3;
                break;
            default: // other
                return false;
        }
        int duration;
        try { // check valid period value
            duration = Integer.parseInt(valTxt);
        } catch (NumberFormatException e) {
            showStatus(R.string.label_device_record, elmName);
            return false;
        } catch (Throwable e) {
            showStatus(R.string.label_device_record, elmName);
            return false;
        }
        if (duration == 0) {
            showStatus(R.string.label_device_record, elmName);
            return false;
        }
        // Unit codes are 0 for seconds, 1 for minutes and 2 for hours; any other code leaves the
        // value unscaled.
        int unit = Integer.parseInt(unitTxt);
        switch (unit) { // normalize to seconds
            case 0: // seconds
                break;
            case 1: // minutes
                duration *= 60;
                break;
            case 2: // hours
                duration *= 60 * 60;
                break;
        }
        // The normalized duration is compared with setting 4 on the same seconds scale.
        if (duration < config.getSettingInt(4)) {
            String msg = getString(elmName) + " : "
                    + getString(R.string.label_config_chk_val);
            listener.showMessage(msg);
            return false;
        }
        return true;
    }

    /**
     * Type 1 requires a valid email address and type 2 a phone number; any other type accepts
     * every destination, including an empty one.
     */
    private boolean validateContact(int type, String destination) {
        if (type == 1) { // email
            Pattern validator = Patterns.EMAIL_ADDRESS;
            return validator.matcher(destination).matches();
        } else if (type == 2) { // phone
            Pattern validator = Patterns.PHONE;
            return validator.matcher(destination).matches();
        } else
            return true;
    }

    /**
     * Maps a row position to its section title; row 2 is shown as input 1, row 3 as input 2, and
     * so on.
     */
    private String getSectionTitle(int id) {
        int title;
        if (id == 0)
            title = R.string.label_config_general;
        else if (id == 1)
            title = R.string.label_config_alarms;
        else
            return getString(R.string.label_config_input) + " " + (id - 1);
        return getString(title);
    }

    /**
     * Runs three stages in order: general settings, alarm recipients, then inputs. It stops at the
     * first error and opens that section's editor with "EditErrorID". The request code is that
     * section's row, so onActivityResult refreshes the right row when the editor closes. Returns
     * true only when every stage passes.
     */
    private boolean validateConfig() {
        String strValue;
        int elmId = 0;
        // General checks run only on a loaded config. Deeper checks are gated by the config's
        // isLevelAtMost levels.
        if (config.startTime > 0) {
            // An empty device name fails before any level-gated check runs.
            strValue = config.getSetting(0); // name
            if (strValue.length() == 0) {
                elmId = R.id.value_device_name;
                showStatus(R.string.label_definition, R.string.label_device_name);
            } else if (config.isLevelAtMost(1)) {
                // check recording periods
                if (!validatePeriod(1)) {
                    elmId = R.id.value_device_period1;
                } else if (!validatePeriod(2)) {
                    elmId = R.id.value_device_period2;
                } else if (!validatePeriod(3)) {
                    elmId = R.id.value_device_period3;
                } else if (config.isLevelAtMost(0)) {
                    // Static addressing is checked only when the network is on and DHCP is off.
                    // The address, mask, gateway and DNS are checked in that order, and only the
                    // first invalid one is reported.
                    if (config.getSetting(12).equals("1")  // network on
                        && config.getSetting(13).equals("0")) { // dhcp off
                        strValue = config.getSetting(14); // IP address
                        if (!Patterns.IP_ADDRESS.matcher(strValue).matches()) {
                            elmId = R.id.value_device_address;
                            showStatus(R.string.label_device_network, R.string.label_device_address);
                        } else {
                            strValue = config.getSetting(15); // IP mask
                            if (!Patterns.IP_ADDRESS.matcher(strValue).matches()) {
                                elmId = R.id.value_device_mask;
                                showStatus(R.string.label_device_network, R.string.label_device_mask);
                            } else {
                                strValue = config.getSetting(16); // IP gateway
                                if (!Patterns.IP_ADDRESS.matcher(strValue).matches()) {
                                    elmId = R.id.value_device_gateway;
                                    showStatus(R.string.label_device_network, R.string.label_device_gateway);
                                } else {
                                    strValue = config.getSetting(17); // DNS server
                                    if (!Patterns.IP_ADDRESS.matcher(strValue).matches()) {
                                        elmId = R.id.value_device_dns;
                                        showStatus(R.string.label_device_network, R.string.label_device_dns);
                                    }
                                }
                            }
                        }
                    }
                    // The SMTP checks run only if no network error was found. The server must
                    // contain a dot, the port must be a nonzero integer, and the sender must be a
                    // valid email address.
                    if (elmId == 0 && config.getSetting(20).equals("1")) { // smtp on
                        strValue = config.getSetting(21); // smtp server
                        if (!strValue.contains(".")) {
                            elmId = R.id.value_device_mail_srv;
                            showStatus(R.string.label_device_mailing, R.string.label_device_mail_srv);
                        } else {
                            strValue = config.getSetting(22); // smtp port
                            int port;
                            try {
                                port = Integer.parseInt(strValue);
                            } catch (Throwable e) {
                                // An unparseable or empty port is treated as 0, so it is reported
                                // like a missing port.
                                port = 0;
                            }
                            if (port == 0) { // missing or invalid port
                                elmId = R.id.value_device_mail_port;
                                showStatus(R.string.label_device_mailing, R.string.label_device_mail_port);
                            } else {
                                strValue = config.getSetting(23); // smtp sender address
                                if (!Patterns.EMAIL_ADDRESS.matcher(strValue).matches()) {
                                    elmId = R.id.value_device_mail_from;
                                    showStatus(R.string.label_device_mailing, R.string.label_device_mail_from);
                                }
                            }
                        }
                    }
                }
            }
        }
        // A general error opens EditGeneral with request code 0, the row of the general section.
        if (elmId != 0) { // error on dialog 0 (general)
            Intent i = new Intent(getActivity(), EditGeneral.class);
            i.putExtra("EditErrorID", elmId);
            startActivityForResult(i, 0);
            return false;
        }
        // Ten recipients are stored as settings pairs from 35/36 to 53/54, with the type first and
        // the destination second. Only the first invalid destination is reported.
        if (config.startTime > 0 && config.isLevelAtMost(0)) {
            // check alarm recipient destinations
            if (!validateContact(config.getSettingInt(35), config.getSetting(36))) {
                elmId = R.id.value_device_rcp1_dest;
                showStatus(R.string.label_device_alr_rcp, R.string.value);
            } else if (!validateContact(config.getSettingInt(37), config.getSetting(38))) {
                elmId = R.id.value_device_rcp2_dest;
                showStatus(R.string.label_device_alr_rcp, R.string.value);
            } else if (!validateContact(config.getSettingInt(39), config.getSetting(40))) {
                elmId = R.id.value_device_rcp3_dest;
                showStatus(R.string.label_device_alr_rcp, R.string.value);
            } else if (!validateContact(config.getSettingInt(41), config.getSetting(42))) {
                elmId = R.id.value_device_rcp4_dest;
                showStatus(R.string.label_device_alr_rcp, R.string.value);
            } else if (!validateContact(config.getSettingInt(43), config.getSetting(44))) {
                elmId = R.id.value_device_rcp5_dest;
                showStatus(R.string.label_device_alr_rcp, R.string.value);
            } else if (!validateContact(config.getSettingInt(45), config.getSetting(46))) {
                elmId = R.id.value_device_rcp6_dest;
                showStatus(R.string.label_device_alr_rcp, R.string.value);
            } else if (!validateContact(config.getSettingInt(47), config.getSetting(48))) {
                elmId = R.id.value_device_rcp7_dest;
                showStatus(R.string.label_device_alr_rcp, R.string.value);
            } else if (!validateContact(config.getSettingInt(49), config.getSetting(50))) {
                elmId = R.id.value_device_rcp8_dest;
                showStatus(R.string.label_device_alr_rcp, R.string.value);
            } else if (!validateContact(config.getSettingInt(51), config.getSetting(52))) {
                elmId = R.id.value_device_rcp9_dest;
                showStatus(R.string.label_device_alr_rcp, R.string.value);
            } else if (!validateContact(config.getSettingInt(53), config.getSetting(54))) {
                elmId = R.id.value_device_rcp10_dest;
                showStatus(R.string.label_device_alr_rcp, R.string.value);
            }
        }
        // An alarm error opens EditAlarm with request code 1, the alarm row.
        if (elmId != 0) {
            Intent i = new Intent(getActivity(), EditAlarm.class);
            i.putExtra("EditErrorID", elmId);
            startActivityForResult(i, 1);
            return false;
        }
        int inputType;
        int inputIndex;
        // On a break, inputIndex keeps the index of the failing input; the editor below depends on
        // it.
        for (inputIndex = 0; inputIndex < inputCount; inputIndex++) {
            // Type 0 marks an unused input, so the name and unit checks are skipped for it; type 6
            // needs a name but no unit.
            inputType = config.getChannelInt(inputIndex, 1); // type
            if (inputType > 0) {
                strValue = config.getChannelValue(inputIndex, 0); // name
                if (strValue.length() == 0) {
                    elmId = R.id.value_input_name;
                    showStatus(R.string.label_definition, R.string.label_input_name);
                    break;
                }
                if (inputType != 6) {
                    strValue = config.getChannelValue(inputIndex, 2); // unit
                    if (strValue.length() == 0) {
                        elmId = R.id.value_input_unit;
                        showStatus(R.string.label_definition, R.string.label_input_unit);
                        break;
                    }
                }
            }
            // These checks run for every input, used or not, when level 0 applies.
            if (config.isLevelAtMost(0)) {
                if (config.isAnalogType(inputIndex)) {
                    // For analog inputs the measure minimum and maximum must parse as doubles; an
                    // empty value fails too.
                    strValue = config.getChannelValue(inputIndex, 9); // read minimum
                    try {
                        Double.parseDouble(strValue);
                    } catch (NumberFormatException e) {
                        elmId = R.id.value_input_meas_min;
                        showStatus(R.string.label_input_measures, R.string.label_input_min_lev);
                        break;
                    }
                    strValue = config.getChannelValue(inputIndex, 10); // read maximum
                    try {
                        Double.parseDouble(strValue);
                    } catch (NumberFormatException e) {
                        elmId = R.id.value_input_meas_max;
                        showStatus(R.string.label_input_measures, R.string.label_input_max_lev);
                        break;
                    }
                }
                // Alarm limits are optional: an empty value passes, and a non-empty one must parse
                // as a double.
                strValue = config.getChannelValue(inputIndex, 12); // alarm min
                if (!strValue.isEmpty()) { // alarm limit defined
                    try {
                        Double.parseDouble(strValue);
                    } catch (NumberFormatException e) {
                        elmId = R.id.value_input_alr_min;
                        showStatus(R.string.label_input_config, R.string.label_input_alr_min);
                        break;
                    }
                }
                strValue = config.getChannelValue(inputIndex, 13); // alarm max
                if (!strValue.isEmpty()) { // alarm limit defined
                    try {
                        Double.parseDouble(strValue);
                    } catch (NumberFormatException e) {
                        elmId = R.id.value_input_alr_max;
                        showStatus(R.string.label_input_config, R.string.label_input_alr_max);
                        break;
                    }
                }
                // The alarm delay is not optional; an empty or malformed value fails the HH:mm:ss
                // parse.
                strValue = config.getChannelValue(inputIndex, 14); // alarm delay
                try {
                    timeFormat.parse(strValue);
                } catch (ParseException e) {
                    elmId = R.id.value_input_alr_delay;
                    showStatus(R.string.label_input_config, R.string.label_input_alr_delay);
                    break;
                }
            }
        }
        if (elmId != 0) {
            Intent i = new Intent(getActivity(), EditInput.class);
            // Input numbers start at 1, and the request code inputIndex + 2 equals the list row of
            // that input.
            i.putExtra("InputNumber", inputIndex + 1);
            i.putExtra("EditErrorID", elmId);
            startActivityForResult(i, inputIndex + 2);
            return false;
        }
        // Success marks the config synced, shows the checked message, and turns the write icon
        // into upload through updateButtons.
        config.synced = true;
        showStatus(0, 0);
        updateButtons();
        return true;
    }

    /**
     * Row 0 shows the device name. Row 1 shows the count of active schedules, e.g. "<profiles> :
     * 3". Input rows show the type name in brackets, followed by the input name when the type is
     * defined.
     */
    private String getItemLabel(int id) {
        String res;
        int t;
        if (id == 0) {
            res = config.getSetting(0);
        } else if (id == 1) {
            t = 0; // count activated alarm profiles
            for (int i = 0; i < config.getScheduleCount(); i++) {
                if (config.isScheduleActive(i))
                    t++;
            }
            res = getString(R.string.label_device_alr_prof) + " : " + t;
        } else {
            String[] inputTypes = getResources().getStringArray(
                    R.array.values_input_type);
            String s;
            // A type number beyond the type array falls back to 0, which shows the undefined type
            // name and leaves the name out. Example: type "2" with name "Temp" gives "[ <type 2> ]
            // Temp".
            t = Integer.parseInt(config.getChannelValue(id - 2, 1));
            if (t >= inputTypes.length)
                t = 0; // undefined type
            s = "[ " + inputTypes[t] + " ] ";
            if (t != 0)
                s += config.getChannelValue(id - 2, 0);
            res = s;
        }
        return res;
    }

    /**
     * A synced config shows the upload icon, clickable only when online. An unsynced config shows
     * the check icon, clickable only when a config is loaded and changed is set. The undo icon
     * follows changed alone.
     */
    private void updateButtons() {
        if (config.synced) { // config checked, ready for upload
            if (online) {
                listener.setIconState(writeButton, R.drawable.upload_green, true);
            } else {
                listener.setIconState(writeButton, R.drawable.upload_grey, false);
            }
            uploadReady = true;
        } else { // config not checked yet
            if (config.startTime > 0 && changed) { // can be checked
                listener.setIconState(writeButton, R.drawable.check_green, true);
            } else {
                listener.setIconState(writeButton, R.drawable.check_grey, false);
            }
            uploadReady = false;
        }
        if (changed) {
            listener.setIconState(undoButton, R.drawable.undo_red, true);
        } else {
            listener.setIconState(undoButton, R.drawable.undo_grey, false);
        }
    }

    /**
     * Only the value text is compared and replaced, never the section title. Returning 1 or 0 lets
     * callers sum the changes and notify the adapter once.
     */
    private int refreshItem(int i) {
        int res;
        Map<String, String> line;
        String lb;
        line = items.get(i);
        lb = getItemLabel(i);
        if (!line.get("value").equals(lb)) { // change text value
            line.put("value", getItemLabel(i));
            items.set(i, line);
            res = 1;
        } else {
            res = 0; // not changed
        }
        return res;
    }

    /**
     * When a loaded config first shows pending changes, the pending flag is cleared and baseTime
     * is set to the current epoch seconds. The revision label therefore shows the time of that
     * first modification.
     */
    private void refreshHeader() {
        String msg;
        changed = config.hasPendingChanges();
        if (config.startTime > 0) {
            if (changed) {
                if (config.pending) {
                    config.pending = false;
                    config.baseTime = System.currentTimeMillis() / 1000;
                }
                loadedText.setTextColor(Color.parseColor("#B71C1C"));
                msg = getString(R.string.label_config_modified);
                loadedText.setText(msg);
            } else {
                // Without pending changes the revision time falls back to the load time, and
                // changed takes config.started, so the icons can stay active without edits.
                config.baseTime = config.startTime;
                loadedText.setTextColor(Color.DKGRAY);
                msg = getString(R.string.label_config_loaded);
                loadedText.setText(msg);
                changed = config.started;
            }
            revisionText.setText(config.formatTime(config.baseTime));
        } else {
            loadedText.setTextColor(Color.GRAY);
            msg = getString(R.string.label_config_not_load);
            loadedText.setText(msg);
            revisionText.setText("");
        }
        // The host display is refreshed before the icons, which use the changed value set above.
        listener.refreshDisplay();
        updateButtons();
    }

    /**
     * Update text values in the list, and content of some header labels.
     * To not generate unnecessary display refresh, the method tries to modify the
     * list only if content really changes.
     */
    public void refreshList() {
        // With no config loaded, the list is emptied. Otherwise rows are updated in place or
        // appended up to inputCount + 2, and extra rows are removed if the channel count shrinks.
        int i, t, changes; // number of changes (to refresh also the list)
        // The header runs first so that changed and the icons are current, even when the list
        // itself does not change.
        refreshHeader();
        if (config.startTime == 0) {
            if (items.size() > 0) {
                items.clear();
                changes = 1;
            } else
                changes = 0;
        } else {
            // Example: if the channel count drops from 12 to 10, t becomes 12; rows 0 to 11 are
            // refreshed and rows 12 and 13 are removed by the loop below.
            inputCount = config.getChannelCount();
            t = inputCount + 2;
            changes = 0;
            for (i = 0; i < t; i++) {
                if (i < items.size()) { // item already exists, check for update
                    changes += refreshItem(i);
                } else { // item not existing
                    items.add(createRow(getSectionTitle(i), getItemLabel(i)));
                    changes++;
                }
            }
            while (items.size() > t) {
                items.remove(t);
                changes++;
            }
        }
        if (changes > 0) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Manage the online state, in order to activate buttons according to it
     */
    public void setOnline(boolean state) {
        // Only the write icon depends on this flag, so updating the buttons is enough.
        online = state;
        updateButtons();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is the row that was edited, so only that row is compared. The header is
        // refreshed afterwards because the edit may change the pending state.
        if (refreshItem(requestCode) != 0) {
            adapter.notifyDataSetChanged();
        }
        refreshHeader();
        // Request codes from 2 up are input rows, and requestCode - 2 is the channel index. Result
        // bit 0 asks the host to select the channel and bit 1 asks it to update the recorded
        // value; a result of 3 does both.
        if (requestCode > 1) { // input edit
            if ((resultCode & 1) == 1) {
                listener.selectChannel(requestCode - 2);
            }
            if ((resultCode & 2) == 2) {
                listener.updateRecordValue(requestCode - 2);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnPageConfigListener; any other host fails here with a
        // message naming the activity.
        try {
            listener = (OnPageConfigListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPageConfigListener");
        }
    }

    @Override
    public void onClick(View v) {
        // A write press submits only after a successful validation has set uploadReady; otherwise
        // it runs the validation.
        if (v == writeButton) {
            if (uploadReady) {
                listener.submitConfig(false);
            } else {
                validateConfig();
            }
        } else if (v == undoButton) {
            // With pending changes, the edits are undone; otherwise the configuration is reverted.
            if (config.hasPendingChanges()) {
                listener.undoChanges();
            } else {
                listener.revertConfig();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.page_config, container, false);
        loadedText = (TextView) v.findViewById(R.id.config_loaded);
        revisionText = (TextView) v.findViewById(R.id.config_revision);
        undoButton = (ImageView) v.findViewById(R.id.btn_undo);
        undoButton.setOnClickListener(this);
        undoButton.setTag(0);
        writeButton = (ImageView) v.findViewById(R.id.btn_write);
        writeButton.setOnClickListener(this);
        writeButton.setTag(0);
        ListView list = (ListView) v.findViewById(R.id.config_list);
        String[] src = {"label", "value"};
        int[] tgt = {android.R.id.text1, android.R.id.text2};
        adapter = new ConfigAdapter(getActivity(), items,
                android.R.layout.two_line_list_item, src, tgt);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // config is the application's profileStore object, so changes made to it elsewhere appear
        // on the next refresh.
        MainApp app = (MainApp) getActivity().getApplication();
        config = app.profileStore;
        // refreshList needs the adapter and header views assigned above, so it must come after
        // them.
        refreshList();
        // Paired with the unsubscribe in onDestroyView.
        listener.setSubscribed(1, true);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view references are dropped here, so refreshList, refreshHeader and updateButtons
        // need a new onCreateView before they can run again.
        loadedText = null;
        revisionText = null;
        undoButton = null;
        writeButton = null;
        adapter = null;
        listener.setSubscribed(1, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is unusable after detach; it is set again in onAttach.
        listener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i;
        // The position is also the request code. Input rows pass a 1-based "InputNumber" of
        // position - 1, the same numbering validateConfig uses with its request code inputIndex +
        // 2.
        switch (position) {
            case 0: // header
                i = new Intent(getActivity(), EditGeneral.class);
                break;
            case 1: // alarm
                i = new Intent(getActivity(), EditAlarm.class);
                break;
            default: // input
                i = new Intent(getActivity(), EditInput.class);
                i.putExtra("InputNumber", position - 1);
        }
        startActivityForResult(i, position);
    }

    private class ConfigAdapter extends SimpleAdapter {

        public ConfigAdapter(Context context,
                             ArrayList<Map<String, String>> items, int rowId, String[] src,
                             int[] tgt) {
            super(context, items, rowId, src, tgt);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Label colors are chosen by position: rows 0–1 (general and alarms) get one color,
            // rows 2–11 (inputs 1 to 10) a second, and all later inputs a third.
            View disp = super.getView(position, convertView, parent);
            TextView label = (TextView) disp.findViewById(android.R.id.text1);
            String colorCode;
            if (position < 2)
                colorCode = "#0097A7";
            else if (position < 12)
                colorCode = "#689F38";
            else
                colorCode = "#7B1FA2";
            label.setTextColor(Color.parseColor(colorCode));
            return disp;
        }
    }

}
