/*
 * Edits the settings of one input channel in the shared DeviceConfig held by MainApp and writes
 * each change back as soon as it is made. onCreate reads the one-based input number and an
 * optional error field from the intent, wires every widget to this activity as listener, then
 * loadInputSettings fills the lists, selects stored values and applies visibility and enabled
 * rules. Most of those rules depend on the type code read from the type spinner, so every type
 * change rebuilds the dependent lists and reapplies the rules. A spinner's tag marks whether its
 * next selection event should be stored, and changedFlags goes back to the caller as the result
 * code.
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
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import be.meldavex.lelogger.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EditInput extends Activity implements
	AdapterView.OnItemSelectedListener,
	View.OnClickListener,
	View.OnFocusChangeListener,
	View.OnTouchListener,
	TextWatcher
{
	/**
	 * Shared profile store taken from MainApp; every read and write of channel settings goes
	 * through it, keyed by inputIndex and a field number.
	 */
	private DeviceConfig
		config;

	private Spinner
		typeSpinner,
		decimalsSpinner,
		defrostSpinner,
		inhibitSpinner,
		measureSpinner,
		storageSpinner,
		alarmProfileSpinner;

	private ArrayAdapter<String>
		typeAdapter,
		decimalsAdapter,
		defrostAdapter,
		inhibitAdapter,
		storageAdapter,
		measureAdapter,
		alarmProfileAdapter;

	/**
	 * Full type label array from resources, where a label's position is the type code stored in
	 * channel field 1.
	 */
	private List<String>
		typeLabels;

	/**
	 * typeValues holds only the type labels allowed for this input; the other lists back their
	 * spinners' adapters and are cleared and refilled in place so the adapters see the new items
	 * after notifyDataSetChanged.
	 */
	private ArrayList<String>
		typeValues,
		storageOptions,
		defrostItems,
		inhibitItems,
		measureItems,
		storageItems,
		alarmProfileItems;

	/**
	 * inputIndex is zero-based after onCreate; typeMode is 0, 1 or 2 as set by
	 * rebuildDefrostItems; changedFlags collects bit 1 for name changes and bit 2 for unit or
	 * decimals changes.
	 */
	private int
		inputIndex, partnerIndex,
		typeMode, lowPowerMode, changedFlags;

	private EditText
		nameEdit,
		unitEdit,
		measMinEdit,
		measMaxEdit,
		alarmMinEdit,
		alarmMaxEdit,
		alarmDelayEdit;

	/**
	 * The text field that currently has focus and a text watcher attached, or null;
	 * afterTextChanged uses it to pick the channel field to write.
	 */
	private View
		focusedView;

	private RadioGroup
		storeModeGroup;

	private RadioButton
		instantRadio,
		averageRadio;

	private CheckBox
		alarmsCheckBox;

	/**
	 * Caption for alarm profile entries; each entry is this prefix, a space and the profile
	 * number.
	 */
	private String
		alarmProfilePrefix;

	private LinearLayout
		measureSection;

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_input);

		if (((MainApp) this.getApplication()).keepScreenOn)
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The extras bundle must be present; InputNumber is the one-based number shown in the
		// title and is turned zero-based further down.
		Bundle extras = this.getIntent().getExtras();
		this.inputIndex = extras.getInt("InputNumber");

		ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(this.getString(R.string.label_config_input) + " " + this.inputIndex);
		}

		this.config = ((MainApp) this.getApplication()).profileStore;

		// Setting 2 is only compared with 1, in updateMeasureSection, to decide whether the
		// measure section can appear.
		this.lowPowerMode = this.config.getSettingInt(2);
		this.alarmProfilePrefix = this.getString(R.string.label_device_alr_sprof);

		this.nameEdit = (EditText) this.findViewById(R.id.value_input_name);
		this.nameEdit.setOnFocusChangeListener(this);

		this.unitEdit = (EditText) this.findViewById(R.id.value_input_unit);
		this.unitEdit.setOnFocusChangeListener(this);

		// The type, defrost, inhibit, measure and storage adapters are only bound in
		// loadInputSettings, after their lists are filled, because setSpinnerOrClear reads the
		// bound adapter's item count.
		this.typeValues = new ArrayList<>();
		this.typeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, this.typeValues);
		this.typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.typeSpinner = (Spinner) this.findViewById(R.id.sp_input_type);
		this.typeSpinner.setOnItemSelectedListener(this);
		// Touching a spinner sets its tag through onTouch, which marks the next selection as
		// coming from the user.
		this.typeSpinner.setOnTouchListener(this);

		String[] decimalLabels = {"0", "1", "2", "3", "4", "5", "6"};
		this.decimalsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, decimalLabels);
		this.decimalsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.decimalsSpinner = (Spinner) this.findViewById(R.id.sp_input_ndec);
		this.decimalsSpinner.setOnItemSelectedListener(this);
		this.decimalsSpinner.setOnTouchListener(this);

		this.defrostItems = new ArrayList<>();
		this.defrostAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, this.defrostItems);
		this.defrostAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.defrostSpinner = (Spinner) this.findViewById(R.id.sp_input_defrost);
		this.defrostSpinner.setOnItemSelectedListener(this);
		this.defrostSpinner.setOnTouchListener(this);

		this.inhibitItems = new ArrayList<>();
		this.inhibitAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, this.inhibitItems);
		this.inhibitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.inhibitSpinner = (Spinner) this.findViewById(R.id.sp_input_inhibit);
		this.inhibitSpinner.setOnItemSelectedListener(this);
		this.inhibitSpinner.setOnTouchListener(this);

		this.measureSection = (LinearLayout) this.findViewById(R.id.measure_section_layout);

		this.storageOptions = new ArrayList<>();

		this.storeModeGroup = (RadioGroup) this.findViewById(R.id.store_mode);
		this.instantRadio = (RadioButton) this.findViewById(R.id.store_instant);
		this.instantRadio.setOnClickListener(this);
		this.averageRadio = (RadioButton) this.findViewById(R.id.store_average);
		this.averageRadio.setOnClickListener(this);

		this.measureItems = new ArrayList<>();
		this.measureAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, this.measureItems);
		this.measureAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.measureSpinner = (Spinner) this.findViewById(R.id.sp_input_measure);
		this.measureSpinner.setOnItemSelectedListener(this);
		this.measureSpinner.setOnTouchListener(this);

		this.storageItems = new ArrayList<>();
		this.storageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, this.storageItems);
		this.storageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.storageSpinner = (Spinner) this.findViewById(R.id.sp_input_storage);
		this.storageSpinner.setOnItemSelectedListener(this);
		this.storageSpinner.setOnTouchListener(this);

		this.measMinEdit = (EditText) this.findViewById(R.id.value_input_meas_min);
		this.measMinEdit.setOnFocusChangeListener(this);

		this.measMaxEdit = (EditText) this.findViewById(R.id.value_input_meas_max);
		this.measMaxEdit.setOnFocusChangeListener(this);

		this.alarmsCheckBox = (CheckBox) this.findViewById(R.id.enable_input_alarms);
		this.alarmsCheckBox.setOnClickListener(this);

		this.alarmMinEdit = (EditText) this.findViewById(R.id.value_input_alr_min);
		this.alarmMinEdit.setOnFocusChangeListener(this);

		this.alarmMaxEdit = (EditText) this.findViewById(R.id.value_input_alr_max);
		this.alarmMaxEdit.setOnFocusChangeListener(this);

		this.alarmDelayEdit = (EditText) this.findViewById(R.id.value_input_alr_delay);
		this.alarmDelayEdit.setOnFocusChangeListener(this);

		this.alarmProfileItems = new ArrayList<>();
		this.alarmProfileAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, this.alarmProfileItems);
		this.alarmProfileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.alarmProfileSpinner = (Spinner) this.findViewById(R.id.sp_input_alr_profile);
		// Bound at once, unlike the other list spinners; rebuildAlarmProfiles fills it later and
		// notifies the adapter.
		this.alarmProfileSpinner.setAdapter(this.alarmProfileAdapter);
		this.alarmProfileSpinner.setOnItemSelectedListener(this);
		this.alarmProfileSpinner.setOnTouchListener(this);

		// A nonzero EditErrorID names a field to highlight: the first child of that field's parent
		// row is taken as its caption and turned red, and the field gets focus.
		int focusViewId = extras.getInt("EditErrorID");
		if (focusViewId != 0) {
			View focusView = this.findViewById(focusViewId);
			int errorColor = Color.RED;
			((TextView) ((ViewGroup) focusView.getParent()).getChildAt(0)).setTextColor(errorColor);
			focusView.requestFocus();
		}

		// the title shows the input number, the settings use a zero-based index

		--this.inputIndex;

		// Inputs are paired: an even index pairs with the next one and an odd index with the
		// previous. Title 3 gives index 2 and partner 3; title 4 gives index 3 and partner 2.
		this.partnerIndex = (this.inputIndex % 2 == 0) ? (this.inputIndex + 1) : (this.inputIndex - 1);

		this.typeLabels = Arrays.asList(this.getResources().getStringArray(R.array.values_input_type));

		// Runs after the decrement so every settings lookup uses the zero-based index.
		this.loadInputSettings();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.onBackPressed();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Order matters here: the type selection must be made before the defrost, inhibit and storage
	 * lists are rebuilt, because they read the chosen type through typeCodeAt(-1). All visibility
	 * and enabled rules run last, once every spinner holds its value.
	 */
	private void loadInputSettings() {
		boolean
			deviceAllowed = this.config.isLevelAtMost(1);

		int
			dataVal;

		this.nameEdit.setText(this.config.getChannelValue(this.inputIndex, 0));
		this.unitEdit.setText(this.config.getChannelValue(this.inputIndex, 2));

		dataVal = this.config.getChannelInt(this.inputIndex, 3);

		this.decimalsSpinner.setAdapter(this.decimalsAdapter);
		// The stored decimals count is used as the position, since the labels are "0" to "6"; a
		// value outside 0 to 6 resets to 0 and is written back.
		this.setSpinnerOrClear(this.decimalsSpinner, dataVal);

		this.rebuildTypeItems();

		dataVal = this.config.getChannelInt(this.inputIndex, 1);

		this.typeSpinner.setAdapter(this.typeAdapter);
		// A stored type that the partner's type no longer allows gives -1 from indexOf and is
		// reset to position 0 by setSpinnerOrClear.
		this.setSpinnerOrClear(this.typeSpinner, this.typePositionOf(dataVal));

		this.rebuildDefrostItems();

		dataVal = this.config.getChannelInt(this.inputIndex, 4);

		this.defrostSpinner.setAdapter(this.defrostAdapter);
		// The stored defrost value is one-based with 0 for none, so it is lowered by one before
		// being mapped to a position.
		this.setSpinnerOrClear(this.defrostSpinner, this.defrostIndex(dataVal - 1));

		this.rebuildInhibitItems();

		dataVal = this.config.getChannelInt(this.inputIndex, 5);

		this.inhibitSpinner.setAdapter(this.inhibitAdapter);
		this.setSpinnerOrClear(this.inhibitSpinner, this.inhibitIndex(dataVal - 1));

		dataVal = this.config.getChannelInt(this.inputIndex, 8);

		// Field 8 holds 0 for instant and 1 for average; any other value leaves both buttons
		// unchecked.
		this.instantRadio.setChecked(dataVal == 0);
		this.averageRadio.setChecked(dataVal == 1);

		this.rebuildMeasureItems();

		dataVal = this.config.getChannelInt(this.inputIndex, 6);

		this.measureSpinner.setAdapter(this.measureAdapter);
		this.setSpinnerOrClear(this.measureSpinner, dataVal);

		dataVal = this.config.getChannelInt(this.inputIndex, 7);

		this.storageSpinner.setAdapter(this.storageAdapter);
		this.setSpinnerOrClear(this.storageSpinner, dataVal);

		this.measMinEdit.setText(this.config.getChannelValue(this.inputIndex, 9));
		this.measMaxEdit.setText(this.config.getChannelValue(this.inputIndex, 10));

		int alrEn = this.config.getChannelInt(this.inputIndex, 11);

		this.alarmsCheckBox.setChecked(alrEn == 1);
		this.alarmMinEdit.setText(this.config.getChannelValue(this.inputIndex, 12));
		this.alarmMaxEdit.setText(this.config.getChannelValue(this.inputIndex, 13));
		this.alarmDelayEdit.setText(this.config.getChannelValue(this.inputIndex, 14));

		this.rebuildAlarmProfiles();

		// The type may only be changed when the access level allows it and the config lets this
		// channel be removed.
		deviceAllowed &= this.config.canRemoveChannel(this.inputIndex);

		this.typeSpinner.setEnabled(deviceAllowed);

		this.updateControlsEnabled();
		this.updateDecimalsVisibility();
		this.updateDefrostVisibility();
		this.updateInhibitVisibility();
		this.updateMeasureSection();
		this.updateAlarmRowsVisibility();
	}

	@Override
	public void onBackPressed() {
		// May switch alarms off before the result is set, so that change is already in the config
		// when the caller gets it.
		this.clearAlarmsIfEmpty();

		this.setResult(this.changedFlags);

		super.onBackPressed();
	}

	/**
	 * Code -1 maps to the first entry; otherwise the code's label is looked up in the allowed
	 * list, giving -1 when this input does not offer that type.
	 */
	private int typePositionOf(int typeId) {
		return (typeId == -1) ? 0 : this.typeValues.indexOf(this.typeLabels.get(typeId));
	}

	/**
	 * Reverse of typePositionOf. For an odd input below 10 whose partner has type 0, the list is
	 * labels 0, 1, 3, 4, 5 and 6, so position 2 gives label 3 and code 3.
	 */
	private int typeCodeAt(int position) {
		if (position == -1)
			position = this.typeSpinner.getSelectedItemPosition();

		return (position == -1) ? 0 : this.typeLabels.indexOf(this.typeValues.get(position));
	}

	/**
	 * Offers only the types that fit the partner input's type; inputs below 10 and those from 10
	 * up have different sets. Every set starts with label 0, so position 0 always means type code
	 * 0.
	 */
	private void rebuildTypeItems() {
		int
			partnerType;

		this.typeValues.clear();

		// the available types depend on the type of the paired input
		partnerType = this.config.getChannelInt(this.partnerIndex, 1);

		if (this.inputIndex < 10) {
			switch (partnerType) {
			case 0:
				this.typeValues.add(this.typeLabels.get(0));
				this.typeValues.add(this.typeLabels.get(1));

				// Label 2 is only offered on even indexes, the first input of each pair.
				if ((this.inputIndex & 1) == 0)
					this.typeValues.add(this.typeLabels.get(2));

				this.typeValues.add(this.typeLabels.get(3));
				this.typeValues.add(this.typeLabels.get(4));
				this.typeValues.add(this.typeLabels.get(5));
				this.typeValues.add(this.typeLabels.get(6));
				break;
			case 1:
			case 6:
				this.typeValues.add(this.typeLabels.get(0));
				this.typeValues.add(this.typeLabels.get(1));
				this.typeValues.add(this.typeLabels.get(6));
				break;
			case 2:
				this.typeValues.add(this.typeLabels.get(0));
				break;
			case 3:
			case 4:
				this.typeValues.add(this.typeLabels.get(0));
				this.typeValues.add(this.typeLabels.get(3));
				this.typeValues.add(this.typeLabels.get(4));
				break;
			case 5:
				this.typeValues.add(this.typeLabels.get(0));
				this.typeValues.add(this.typeLabels.get(5));
				break;
			// An unknown partner type leaves the list empty; setSpinnerOrClear then detaches the
			// adapter and typeCodeAt falls back to code 0.
			default:
				return;
			}
		} else {
			switch (partnerType) {
			case 0:
				this.typeValues.add(this.typeLabels.get(0));
				this.typeValues.add(this.typeLabels.get(1));

				if ((this.inputIndex & 1) == 0)
					this.typeValues.add(this.typeLabels.get(2));

				this.typeValues.add(this.typeLabels.get(6));
				this.typeValues.add(this.typeLabels.get(7));
				break;
			case 1:
			case 6:
			case 7:
				this.typeValues.add(this.typeLabels.get(0));
				this.typeValues.add(this.typeLabels.get(1));
				this.typeValues.add(this.typeLabels.get(6));
				this.typeValues.add(this.typeLabels.get(7));
				break;
			case 2:
				this.typeValues.add(this.typeLabels.get(0));
				break;
			default:
				return;
			}
		}
	}

	/**
	 * The defrost spinner serves three purposes chosen by type code: two circuit choices for code
	 * 6 (typeMode 2), two reset choices for code 7 (typeMode 1), or otherwise a choice among
	 * channels, with their caption label changed to match.
	 */
	private void rebuildDefrostItems() {
		int
			typeCode;

		String
			differentialInp;

		TextView
			captionLabel;

		// Channel field 1 holds the type code as text, so channels of type 6 are found by
		// comparing with the string "6".
		differentialInp = String.valueOf(6);

		captionLabel = (TextView) ((ViewGroup) this.defrostSpinner.getParent()).getChildAt(0);

		typeCode = this.typeCodeAt(-1);

		this.defrostItems.clear();

		if (typeCode == 6) {
			this.typeMode = 2;

			this.defrostItems.add(this.getString(R.string.label_digital_no));
			this.defrostItems.add(this.getString(R.string.label_digital_nc));

			captionLabel.setText(R.string.label_input_circuit);
		} else if (typeCode == 7) {
			this.typeMode = 1;

			this.defrostItems.add(this.getString(R.string.label_counter_never));
			this.defrostItems.add(this.getString(R.string.label_counter_reset));

			captionLabel.setText(R.string.label_input_reset);
		} else {
			this.typeMode = 0;

			this.defrostItems.add(this.getString(R.string.none));

			// Lists the names of all channels of type 6, this one included; position 0 stays the
			// none entry.
			for (int i = 0; i < this.config.getChannelCount(); i++) {
				if (this.config.getChannelValue(i, 1).equals(differentialInp))
					this.defrostItems.add(this.config.getChannelValue(i, 0));
			}

			captionLabel.setText(R.string.label_input_defrost);
		}

		this.defrostAdapter.notifyDataSetChanged();
	}

	private void updateDefrostVisibility() {
		LinearLayout
			defrostLayout;

		boolean
			isRelevant;

		defrostLayout = (LinearLayout) this.defrostSpinner.getParent();

		// The row shows for type codes 1, 2 and any code from 6 up; the loop body runs at most
		// once. Codes 0, 3, 4 and 5 hide it.
		isRelevant = (this.typeCodeAt(-1) >= 6);

		while (!isRelevant && this.typeCodeAt(-1) != 0 && this.typeCodeAt(-1) < 3)
			isRelevant = true;

		if (isRelevant) {
			defrostLayout.setVisibility(View.VISIBLE);
		} else {
			defrostLayout.setVisibility(View.GONE);

			// A hidden row must not keep a choice, so a nonzero selection is reset to 0 and stored
			// through onItemSelected.
			if (this.defrostSpinner.getSelectedItemPosition() > 0) {
				this.defrostSpinner.setSelection(0);
				this.defrostSpinner.setTag(1);
				this.onItemSelected(this.defrostSpinner, null, 0, 0);
			}
		}
	}

	/**
	 * Takes the zero-based stored value. In typeMode 1 or 2 the value 0 gives position 1; in
	 * typeMode 0 the value names a channel, whose name is looked up in the list, so stored 3
	 * becomes -1+1 = 2 before this call and points at channel 2's name.
	 */
	private int defrostIndex(int dataVal) {
		int selection = 0;

		if (dataVal != -1) {
			if (this.typeMode != 0) {
				selection = dataVal + 1;
			} else {
				selection = this.defrostItems.indexOf(this.config.getChannelValue(dataVal, 0));

				// A name not in the list gives a position past the end, which setSpinnerOrClear
				// treats as out of range and resets to none.
				if (selection == -1)
					selection = this.defrostItems.size() + 1;
			}
		}

		return selection;
	}

	/**
	 * Lists all channels of type 6 after the none entry; when this input is itself type 6 its own
	 * channel is left out.
	 */
	private void rebuildInhibitItems() {
		int
			typeCode, cutoutChannel;

		String
			differentialInp;

		differentialInp = String.valueOf(6);

		cutoutChannel = -1;

		typeCode = this.typeCodeAt(-1);

		this.inhibitItems.clear();

		if (typeCode == 6)
			cutoutChannel = this.inputIndex;

		this.inhibitItems.add(this.getString(R.string.none));

		for (int i = 0; i < this.config.getChannelCount(); i++) {
			if (this.config.getChannelValue(i, 1).equals(differentialInp) && i != cutoutChannel)
				this.inhibitItems.add(this.config.getChannelValue(i, 0));
		}

		this.inhibitAdapter.notifyDataSetChanged();
	}

	private void updateInhibitVisibility() {
		LinearLayout
			inhibitLayout;

		inhibitLayout = (LinearLayout) this.inhibitSpinner.getParent();

		// Shown for any type code above 0; for code 0 a chosen channel is reset to none and
		// stored.
		if (this.typeCodeAt(-1) > 0)
			inhibitLayout.setVisibility(View.VISIBLE);
		else {
			inhibitLayout.setVisibility(View.GONE);

			if (this.inhibitSpinner.getSelectedItemPosition() > 0) {
				this.inhibitSpinner.setSelection(0);
				this.inhibitSpinner.setTag(1);
				this.onItemSelected(this.inhibitSpinner, null, 0, 0);
			}
		}
	}

	/**
	 * Same mapping as the typeMode 0 case of defrostIndex: the zero-based channel index is turned
	 * into that channel's name and looked up, and an unknown name yields a position past the end.
	 */
	private int inhibitIndex(int dataVal) {
		int selection = 0;

		if (dataVal != -1) {
			selection = this.inhibitItems.indexOf(this.config.getChannelValue(dataVal, 0));

			if (selection == -1)
				selection = this.inhibitItems.size() + 1;
		}

		return selection;
	}

	/**
	 * Fills storageOptions with three period descriptions from the config before
	 * rebuildStorageItems reads them; the measure spinner gets a single item.
	 */
	private void rebuildMeasureItems() {
		this.storageOptions.clear();
		this.storageOptions.add(this.config.describePeriod(1));
		this.storageOptions.add(this.config.describePeriod(2));
		this.storageOptions.add(this.config.describePeriod(3));

		this.measureItems.clear();
		this.measureItems.add(this.getString(R.string.label_analog_minute));

		this.measureAdapter.notifyDataSetChanged();

		this.rebuildStorageItems();
	}

	/**
	 * Sets the section's visibility first, because updateStorageEnabled tests isShown on the
	 * measure spinner, which depends on this section being visible.
	 */
	private void updateMeasureSection() {
		int
			typeCode;

		boolean
			isRelevant;

		typeCode = this.typeCodeAt(-1);

		isRelevant = false;

		// This runs at most once. The measure section is shown only when low power mode is 1 and
		// the type is neither 0 nor 7.
		while (!isRelevant && this.lowPowerMode == 1 && typeCode != 0 && typeCode != 7)
			isRelevant = true;

		if (isRelevant) {
			this.measureSection.setVisibility(View.VISIBLE);
		} else {
			this.measureSection.setVisibility(View.GONE);

			if (this.measureSpinner.getSelectedItemPosition() > 0) {
				this.measureSpinner.setSelection(0);
				this.measureSpinner.setTag(1);
				this.onItemSelected(this.measureSpinner, null, 0, 0);
			}
		}

		this.updateStoreModeVisibility();
		this.updateStorageEnabled();
		this.updateMeasureVisibility();
	}

	/**
	 * Type 6 hides the limit rows and type 7 hides the delay row; clearAlarmsIfEmpty only acts
	 * when both limit rows are visible.
	 */
	private void updateAlarmRowsVisibility() {
		int
			typeCode;

		LinearLayout
			rowAlrMin, rowAlrMax, rowAlrDelay;

		rowAlrMin = (LinearLayout) this.alarmMinEdit.getParent();
		rowAlrMax = (LinearLayout) this.alarmMaxEdit.getParent();
		rowAlrDelay = (LinearLayout) this.alarmDelayEdit.getParent();

		typeCode = this.typeCodeAt(-1);

		if (typeCode == 6) {
			rowAlrMin.setVisibility(View.GONE);
			rowAlrMax.setVisibility(View.GONE);
		} else {
			rowAlrMin.setVisibility(View.VISIBLE);
			rowAlrMax.setVisibility(View.VISIBLE);
		}

		if (typeCode == 7)
			rowAlrDelay.setVisibility(View.GONE);
		else
			rowAlrDelay.setVisibility(View.VISIBLE);
	}

	private void updateMeasureVisibility() {
		LinearLayout
			rowMeasMin, rowMeasMax;

		int
			visFlag;

		rowMeasMin = (LinearLayout) this.measMinEdit.getParent();
		rowMeasMax = (LinearLayout) this.measMaxEdit.getParent();

		// Decided by the config for this channel, not by the type spinner, so it reflects the type
		// last written to field 1.
		visFlag = this.config.isAnalogType(this.inputIndex) ? View.VISIBLE : View.GONE;

		rowMeasMin.setVisibility(visFlag);
		rowMeasMax.setVisibility(visFlag);
	}

	private void rebuildStorageItems() {
		this.storageItems.clear();
		this.storageItems.add(this.getString(R.string.no_record));

		// Position 0 is always no recording; type 6 adds one extra choice, other types add the
		// three periods.
		if (this.typeCodeAt(-1) == 6)
			this.storageItems.add(this.getString(R.string.label_digital_var));
		else
			this.storageItems.addAll(this.storageOptions);

		this.storageAdapter.notifyDataSetChanged();
	}

	private void updateStorageEnabled() {
		// While the measure spinner is visible and at position 0, storage is locked at 0. The tag
		// lets the selection callback, once delivered, store that 0.
		if (this.measureSpinner.isShown() && this.measureSpinner.getSelectedItemPosition() == 0) {
			this.storageSpinner.setEnabled(false);
			this.storageSpinner.setSelection(0);
			this.storageSpinner.setTag(1);
		} else if (!this.storageSpinner.isEnabled() && this.measureSpinner.isShown()) {
			this.storageSpinner.setEnabled(true);
		}
	}

	private void updateStoreModeVisibility() {
		// Store mode only matters for type codes below 6 with a storage choice other than no
		// recording.
		this.storeModeGroup.setVisibility(
			this.typeCodeAt(-1) < 6 && this.storageSpinner.getSelectedItemPosition() > 0 ?
				View.VISIBLE : View.GONE);
	}

	private void updateDecimalsVisibility() {
		LinearLayout
			unitRow, rowDecimals;

		int
			visFlag;

		unitRow = (LinearLayout) this.unitEdit.getParent();
		rowDecimals = (LinearLayout) this.decimalsSpinner.getParent();

		// Type 6 hides both the unit and decimals rows.
		visFlag = this.typeCodeAt(-1) == 6 ? View.GONE : View.VISIBLE;

		unitRow.setVisibility(visFlag);
		rowDecimals.setVisibility(visFlag);
	}

	/**
	 * Entries are numbered from 1 and only active schedules appear, so numbers can skip: schedules
	 * 0 and 2 active give entries 1 and 3. Positions therefore do not equal profile numbers, which
	 * is why updateAlarmFields looks entries up by text.
	 */
	private void rebuildAlarmProfiles() {
		boolean
			deviceAllowed;

		deviceAllowed = this.config.isLevelAtMost(1);

		this.alarmProfileItems.clear();

		for (int i = 1; i <= this.config.getScheduleCount(); i++) {
			if (this.config.isScheduleActive(i - 1)) {
				this.alarmProfileItems.add(this.alarmProfilePrefix + " " + i);
			}
		}

		this.alarmProfileAdapter.notifyDataSetChanged();

		deviceAllowed &= this.alarmProfileItems.size() > 0;

		this.alarmsCheckBox.setEnabled(deviceAllowed);
	}

	private void updateControlsEnabled() {
		boolean
			routingAllowed, deviceAllowed;

		routingAllowed = false;

		// The loop body runs at most once; editing is allowed only with the access level at most
		// 1, a nonzero start time and a type other than the one at position 0.
		while (!routingAllowed &&
			this.config.isLevelAtMost(1) &&
			this.config.startTime != 0 &&
			this.inputIndex != -1 &&
			this.typeSpinner.getSelectedItemPosition() != 0)
			routingAllowed = true;

		deviceAllowed = routingAllowed;

		this.nameEdit.setEnabled(deviceAllowed);
		this.unitEdit.setEnabled(deviceAllowed);
		this.decimalsSpinner.setEnabled(deviceAllowed);
		((ViewGroup) this.decimalsSpinner.getParent()).getChildAt(2).setEnabled(deviceAllowed);
		this.defrostSpinner.setEnabled(deviceAllowed);
		this.inhibitSpinner.setEnabled(deviceAllowed);
		this.storageSpinner.setEnabled(deviceAllowed);
		this.measMinEdit.setEnabled(deviceAllowed);
		this.measMaxEdit.setEnabled(deviceAllowed);

		this.storeModeGroup.setEnabled(deviceAllowed);

		// Alarms can only be switched on when at least one alarm profile exists.
		deviceAllowed &= this.alarmProfileItems.size() > 0;

		this.alarmsCheckBox.setEnabled(deviceAllowed);

		this.updateAlarmFields();
	}

	private void updateAlarmFields() {
		boolean
			deviceAllowed;

		String
			profileValue;

		ViewGroup
			delayRow;

		deviceAllowed = this.config.isLevelAtMost(1);

		// Alarm fields follow the checkbox, which is disabled when there are no profiles or
		// editing is not allowed.
		deviceAllowed &= this.alarmsCheckBox.isEnabled() && this.alarmsCheckBox.isChecked();

		this.alarmMinEdit.setEnabled(deviceAllowed);
		this.alarmMaxEdit.setEnabled(deviceAllowed);
		this.alarmDelayEdit.setEnabled(deviceAllowed);
		delayRow = (ViewGroup) this.alarmDelayEdit.getParent();
		delayRow.getChildAt(2).setEnabled(deviceAllowed);
		this.alarmProfileSpinner.setEnabled(deviceAllowed);

		// Field 15 holds the profile number as text, with "0" meaning none chosen.
		profileValue = this.config.getChannelValue(this.inputIndex, 15);

		if (deviceAllowed) {
			if (!profileValue.equals("0")) {
				// An entry number that is no longer active is not in the list, so the spinner
				// keeps its current selection.
				int idx = this.alarmProfileAdapter.getPosition(this.alarmProfilePrefix + " " + profileValue);
				if (idx != -1) {
					this.alarmProfileSpinner.setSelection(idx);
					this.alarmProfileSpinner.setTag(null);
				}
			} else {
				this.alarmProfileSpinner.setSelection(0);
				this.alarmProfileSpinner.setTag(1);
				this.onItemSelected(this.alarmProfileSpinner, null, 0, 0);
			}
		} else if (this.config.isDisabled(this.inputIndex)) {
			this.config.setChannelValue(this.inputIndex, 15, "0");
		}
	}

	private void setSpinnerOrClear(Spinner spinner, int index) {
		int
			spinCnt;

		spinCnt = spinner.getAdapter().getCount();

		// An index outside the items means the stored value is no longer valid. Position 0 is
		// forced through onItemSelected so the config is reset too. An empty adapter is detached
		// instead.
		if (index >= spinCnt || index < 0) {
			if (spinCnt > 0) {
				spinner.setSelection(0);
				spinner.setTag(1);
				this.onItemSelected(spinner, null, 0, 0);
			} else {
				spinner.setAdapter(null);
			}
		} else {
			spinner.setSelection(index);
		}

		// Clearing the tag makes the framework's own later callback from setSelection a no-op;
		// only the direct onItemSelected call in the reset branch writes config.
		spinner.setTag(null);
	}

	/**
	 * The loop body runs at most once because it unchecks the box. Alarms with both limit fields
	 * visible and empty are switched off, and onClick writes "0" to field 11 and refreshes the
	 * alarm fields.
	 */
	private void clearAlarmsIfEmpty() {
		while (this.alarmsCheckBox.isChecked() &&
			((LinearLayout) this.alarmMinEdit.getParent()).getVisibility() == View.VISIBLE &&
			((LinearLayout) this.alarmMaxEdit.getParent()).getVisibility() == View.VISIBLE &&
			this.alarmMinEdit.getText().toString().isEmpty() &&
			this.alarmMaxEdit.getText().toString().isEmpty()) {
			this.alarmsCheckBox.setChecked(!this.alarmsCheckBox.isChecked());

			this.onClick(this.alarmsCheckBox);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	/**
	 * Returning false leaves the touch to the spinner's normal handling.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		v.setTag(1);
		return false;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Watchers are attached only while a field has focus, so setText on unfocused fields never
		// reaches the config through here.
		if (this.focusedView == null)
			return;

		String
			data;

		boolean
			withinLimit;

		data = s.toString();

		// Limits are 32 characters for the name, 8 for the delay and 16 for the rest. Typing past
		// a limit is cut back before anything is stored.
		switch (this.focusedView.getId()) {
		case R.id.value_input_name:
			withinLimit = this.trimToLength(s, 32);

			if (!withinLimit)
				return;

			this.config.setChannelValue(this.inputIndex, 0, data);

			// Only name and unit edits set result flags; measure and alarm values are written
			// without one.
			this.changedFlags |= 1;
			break;
		case R.id.value_input_unit:
			withinLimit = this.trimToLength(s, 16);

			if (!withinLimit)
				return;

			this.config.setChannelValue(this.inputIndex, 2, data);

			this.changedFlags |= 2;
			break;
		case R.id.value_input_meas_min:
			withinLimit = this.trimToLength(s, 16);

			if (!withinLimit)
				return;

			this.config.setChannelValue(this.inputIndex, 9, data);
			break;
		case R.id.value_input_meas_max:
			withinLimit = this.trimToLength(s, 16);

			if (!withinLimit)
				return;

			this.config.setChannelValue(this.inputIndex, 10, data);
			break;
		case R.id.value_input_alr_min:
			withinLimit = this.trimToLength(s, 16);

			if (!withinLimit)
				return;

			this.config.setChannelValue(this.inputIndex, 12, data);
			break;
		case R.id.value_input_alr_max:
			withinLimit = this.trimToLength(s, 16);

			if (!withinLimit)
				return;

			this.config.setChannelValue(this.inputIndex, 13, data);
			break;
		case R.id.value_input_alr_delay:
			withinLimit = this.trimToLength(s, 8);

			if (!withinLimit)
				return;

			this.config.setChannelValue(this.inputIndex, 14, data);
			break;
		}
	}

	/**
	 * Removes only the last character and reports failure. The deletion fires afterTextChanged
	 * again, so a 34-character paste into the name is cut to 33, then to 32, and only the
	 * 32-character text is stored.
	 */
	private boolean trimToLength(Editable s, int maxLength) {
		if (s.length() > maxLength) {
			s.delete(s.length() - 1, s.length());
			return false;
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		String alrEn;

		if (v == this.instantRadio || v == this.averageRadio) {
			// The radio group keeps one button checked, so field 8 gets 1 for average and 0
			// otherwise.
			int storeMode = this.averageRadio.isChecked() ? 1 : 0;

			this.config.setChannelValue(this.inputIndex, 8, Integer.toString(storeMode));
		} else if (v == this.alarmsCheckBox) {
			alrEn = this.alarmsCheckBox.isChecked() ? "1" : "0";

			this.config.setChannelValue(this.inputIndex, 11, alrEn);

			this.updateAlarmFields();
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Attaching the watcher on focus and removing it on blur means at most one field writes at
		// a time, and focusedView tells afterTextChanged which one.
		switch (v.getId()) {
		case R.id.value_input_name:
		case R.id.value_input_unit:
		case R.id.value_input_meas_min:
		case R.id.value_input_meas_max:
		case R.id.value_input_alr_min:
		case R.id.value_input_alr_max:
		case R.id.value_input_alr_delay:
			if (hasFocus) {
				((TextView) v).addTextChangedListener(this);
				this.focusedView = v;
			} else {
				((TextView) v).removeTextChangedListener(this);
				this.focusedView = null;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Selections not marked by a touch or by code that set the tag are ignored, including
		// those caused by binding adapters or by setSelection after setSpinnerOrClear.
		if (parent.getTag() == null)
			return;

		// Cleared first so a later unmarked event on the same spinner is ignored; nested calls
		// below set the tag on other spinners themselves.
		parent.setTag(null);

		if (parent == this.typeSpinner) {
			int typeCode;

			String nameLabel, degreeUnit;

			typeCode = this.typeCodeAt(position);

			this.config.setChannelValue(this.inputIndex, 1, Integer.toString(typeCode));

			// Type codes 1 and 2 force the unit to "°C" and one decimal, unless the unit is
			// already "°C".
			if (typeCode > 0 &&
			    typeCode < 3 &&
			    !this.config.getChannelValue(this.inputIndex, 2).equals((degreeUnit = "\u00B0C"))) {
				this.unitEdit.setText(degreeUnit);
				this.config.setChannelValue(this.inputIndex, 2, degreeUnit);
				this.changedFlags |= 2;

				this.decimalsSpinner.setSelection(1);
				this.decimalsSpinner.setTag(1);
				this.onItemSelected(this.decimalsSpinner, null, 1, 0);
			}

			// Types 0 and 6 reset the decimals count to 0 when it is not already 0.
			if ((typeCode == 0 || typeCode == 6) && this.config.getChannelInt(this.inputIndex, 3) != 0) {
				this.decimalsSpinner.setSelection(0);
				this.decimalsSpinner.setTag(1);
				this.onItemSelected(this.decimalsSpinner, null, 0, 0);
			}

			// Type 0 resets the name to the no-name label, clears the unit and stops recording.
			if (typeCode == 0) {
				if (!this.config.getChannelValue(this.inputIndex, 0).equals((nameLabel = this.getString(R.string.no_name)))) {
					this.nameEdit.setText(nameLabel);
					this.config.setChannelValue(this.inputIndex, 0, nameLabel);
					this.changedFlags |= 1;
				}

				if (!this.config.getChannelValue(this.inputIndex, 2).isEmpty()) {
					this.unitEdit.setText("");
					this.config.setChannelValue(this.inputIndex, 2, "");
					this.changedFlags |= 2;
				}

				if (this.config.getChannelInt(this.inputIndex, 7) != 0) {
					this.storageSpinner.setSelection(0);
					this.storageSpinner.setTag(1);
					this.onItemSelected(this.storageSpinner, null, 0, 0);
				}
			}

			// Lists are rebuilt before the visibility rules run, since those rules may reset
			// selections inside the new lists.
			this.rebuildDefrostItems();
			this.rebuildInhibitItems();
			this.rebuildStorageItems();

			this.updateControlsEnabled();
			this.updateDecimalsVisibility();
			this.updateDefrostVisibility();
			this.updateInhibitVisibility();
			this.updateMeasureSection();
			this.updateAlarmRowsVisibility();
		} else if (parent == this.decimalsSpinner) {
			// With a "°C" unit at most two decimals are kept: choosing 5 selects and stores 2.
			if (this.config.getChannelValue(this.inputIndex, 2).equals("\u00B0C") && position > 2) {
				this.decimalsSpinner.setSelection(position = 2);
			}

			this.config.setChannelValue(this.inputIndex, 3, Integer.toString(position));
			this.changedFlags |= 2;
		} else if (parent == this.defrostSpinner) {
			// In typeMode 0 the chosen channel name is turned into a one-based index; in typeMode
			// 1 or 2 the position itself is stored.
			int dataVal = (this.typeMode == 0) ? (this.config.findChannel(this.defrostItems.get(position)) + 1) : position;

			this.config.setChannelValue(this.inputIndex, 4, Integer.toString(dataVal));
		} else if (parent == this.inhibitSpinner) {
			// Stored as a one-based channel index, the format inhibitIndex reads back after
			// subtracting one.
			int dataVal = this.config.findChannel(this.inhibitItems.get(position)) + 1;

			this.config.setChannelValue(this.inputIndex, 5, Integer.toString(dataVal));
		} else if (parent == this.measureSpinner) {
			this.config.setChannelValue(this.inputIndex, 6, Integer.toString(position));

			// A change of the measure choice can lock or unlock the storage spinner.
			this.updateStorageEnabled();
		} else if (parent == this.storageSpinner) {
			this.config.setChannelValue(this.inputIndex, 7, Integer.toString(position));

			// Store mode is shown only when recording is chosen.
			this.updateStoreModeVisibility();
		} else if (parent == this.alarmProfileSpinner) {
			// Stores the text of the selected entry from character index 8 onward as field 15;
			// updateAlarmFields looks profiles up as prefix, space and that value.
			String entry = this.alarmProfileSpinner.getSelectedItem().toString();
			this.config.setChannelValue(this.inputIndex, 15, entry.substring(8));
		}
	}
}
