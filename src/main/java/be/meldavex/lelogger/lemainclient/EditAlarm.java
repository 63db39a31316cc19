/*
 * Edits the alarm part of a shared device configuration (the application's profileStore) and
 * writes each change back at once. onCreate finds the views, registers this activity as their
 * listener, builds the adapters and then calls loadSettings, which copies the stored values into
 * the widgets and runs the refresh helpers. User edits come back through three routes: checkbox
 * clicks in onClick, spinner choices in onItemSelected, and typing in afterTextChanged while a
 * field has focus. A spinner choice is stored only if onTouch has first set that spinner's tag;
 * code that calls setSelection clears the tag, so the events it causes are ignored. Tapping a
 * profile row opens EditProfile, and on return the profile list and recipient rows are rebuilt.
 */
package be.meldavex.lelogger.lemainclient;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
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
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import be.meldavex.lelogger.R;

public class EditAlarm extends Activity implements AdapterView.OnItemClickListener,
													AdapterView.OnItemSelectedListener, 
													View.OnClickListener, 
													View.OnFocusChangeListener,
													View.OnTouchListener, 
													TextWatcher
{
	/**
	 * Shared configuration taken from MainApp in onCreate; every setting number used below indexes
	 * into it, and changes made here go straight into that object.
	 */
	private DeviceConfig settings;
	
	/**
	 * Label text placed before each profile number to build names such as "<prefix> 3";
	 * stripProfilePrefix takes the number back out.
	 */
	private String profilePrefix;
	
	/**
	 * The three boxes write settings 28, 30 and 32 as "1" or "0" in onClick.
	 */
	private CheckBox alarmsEnabledBox;
	private CheckBox autoAckEnabledBox;
	private CheckBox relayPowerEnabledBox;
	
	/**
	 * Backs setting 31 and holds at most 8 characters, enforced in afterTextChanged.
	 */
	private EditText alarmDelayField;
	/**
	 * Destination fields for recipients 1 to 10 map to settings 36, 38, ..., 54 (36 + 2 * (n -
	 * 1)).
	 */
	private EditText recipient1Dest;
	private EditText recipient2Dest;
	private EditText recipient3Dest;
	private EditText recipient4Dest;
	private EditText recipient5Dest;
	private EditText recipient6Dest;
	private EditText recipient7Dest;
	private EditText recipient8Dest;
	private EditText recipient9Dest;
	private EditText recipient10Dest;
	
	/**
	 * Its position is stored as setting 34.
	 */
	private Spinner  relayReleaseSpinner;
	/**
	 * Offers recipient totals from the smallest count that refreshRecipientRows(-1) finds up to
	 * 10.
	 */
	private Spinner  recipientCountSpinner;
	/**
	 * Lists only defined profiles; the chosen number is stored as setting 29.
	 */
	private Spinner  alarmProfileSpinner;
	/**
	 * Type spinners for recipients 1 to 10 map to settings 35, 37, ..., 53; position 0 means no
	 * type and leaves the destination field disabled.
	 */
	private Spinner  recipient1TypeSpinner;
	private Spinner  recipient2TypeSpinner;
	private Spinner  recipient3TypeSpinner;
	private Spinner  recipient4TypeSpinner;
	private Spinner  recipient5TypeSpinner;
	private Spinner  recipient6TypeSpinner;
	private Spinner  recipient7TypeSpinner;
	private Spinner  recipient8TypeSpinner;
	private Spinner  recipient9TypeSpinner;
	private Spinner  recipient10TypeSpinner;
	
	/**
	 * Names of active schedules, shared in place with profileAdapter, so it must be edited and
	 * then followed by notifyDataSetChanged.
	 */
	private ArrayList<String>  definedProfiles;
	/**
	 * Items of recipientCountAdapter, rebuilt in place by refreshRecipientRows(-1).
	 */
	private ArrayList<String>  recipientCountValues;
	/**
	 * One label per schedule, defined or not, shown through profileListAdapter in the list view.
	 */
	private ArrayList<String>  profileLabels;
	
	private ArrayAdapter<String>  profileAdapter;
	private ArrayAdapter<String>  profileListAdapter;
	private ArrayAdapter<String>  relayAckAdapter;
	private ArrayAdapter<String>  recipientCountAdapter;
	private ArrayAdapter<String>  recipientTypeAdapter;
	
	/**
	 * Row 1 has no section field, so it is never hidden; rows 2 to 10 can be collapsed.
	 */
	private LinearLayout recipient2Section;
	private LinearLayout recipient3Section;
	private LinearLayout recipient4Section;
	private LinearLayout recipient5Section;
	private LinearLayout recipient6Section;
	private LinearLayout recipient7Section;
	private LinearLayout recipient8Section;
	private LinearLayout recipient9Section;
	private LinearLayout recipient10Section;
	
	
	
	
	
	/**
	 * Returns the text after the first space, e.g. "<prefix> 12" gives "12". If there is no space,
	 * indexOf returns -1 and the whole string comes back.
	 */
	private String stripProfilePrefix(String fromString)
	{
		return fromString.substring(fromString.indexOf(" ") + 1);
	}
	

	
	
	
	/**
	 * Copies stored values into the widgets. refreshProfileList must run before
	 * updateAlarmProfile, because updateAlarmProfile looks up the stored profile in the list it
	 * fills.
	 */
	private void loadSettings()
	{
		// Controls marked hwEnabled below are editable only when isLevelAtMost(1) holds.
		boolean hwEnabled = settings.isLevelAtMost(1);
		
		
		int enableSystem = settings.getSettingInt(28);
		
		alarmsEnabledBox.setChecked(enableSystem == 1);
		
		refreshProfileList();
		
		
		int autoAckFlag = settings.getSettingInt(30);
		
		autoAckEnabledBox.setChecked(autoAckFlag == 1);
		autoAckEnabledBox.setEnabled(hwEnabled);
		
		alarmDelayField.setText(settings.getSetting(31));
		
		int relayFlag = settings.getSettingInt(32);
		
		relayPowerEnabledBox.setChecked(relayFlag == 1);
		relayPowerEnabledBox.setEnabled(hwEnabled);
		
		int relayAutoAck = settings.getSettingInt(34);
		
		// The adapter is set here rather than in onCreate. The tag is cleared after setSelection,
		// so the selection event this causes is not treated as a user edit.
		relayReleaseSpinner.setAdapter(relayAckAdapter);
		// The stored number is used as a position, so it must lie within the values_relay_ack
		// array.
		relayReleaseSpinner.setSelection(relayAutoAck);
		relayReleaseSpinner.setTag(null);
		relayReleaseSpinner.setEnabled(hwEnabled);
		
		// The count list is still empty here; refreshRecipientRows(-1) fills it at the end of this
		// method.
		recipientCountSpinner.setAdapter(recipientCountAdapter);
		recipientCountSpinner.setEnabled(hwEnabled);
		
		
		// Each recipient pair reads its type and then its destination: type setting 35 + 2 * (n -
		// 1), destination 36 + 2 * (n - 1).
		int rcp1Type = settings.getSettingInt(35);
		
		recipient1TypeSpinner.setAdapter(recipientTypeAdapter);
		recipient1TypeSpinner.setSelection(rcp1Type);
		recipient1TypeSpinner.setTag(null);
		
		recipient1Dest.setText(settings.getSetting(36));
		
		
		int rcp2Type = settings.getSettingInt(37);
		
		recipient2TypeSpinner.setAdapter(recipientTypeAdapter);
		recipient2TypeSpinner.setSelection(rcp2Type);
		recipient2TypeSpinner.setTag(null);
		
		recipient2Dest.setText(settings.getSetting(38));
		
		
		int rcp3Type = settings.getSettingInt(39);
		
		recipient3TypeSpinner.setAdapter(recipientTypeAdapter);
		recipient3TypeSpinner.setSelection(rcp3Type);
		recipient3TypeSpinner.setTag(null);
		
		recipient3Dest.setText(settings.getSetting(40));
		
		
		int rcp4Type = settings.getSettingInt(41);
		
		recipient4TypeSpinner.setAdapter(recipientTypeAdapter);
		recipient4TypeSpinner.setSelection(rcp4Type);
		recipient4TypeSpinner.setTag(null);
		
		recipient4Dest.setText(settings.getSetting(42));
		
		
		int rcp5Type = settings.getSettingInt(43);
		
		recipient5TypeSpinner.setAdapter(recipientTypeAdapter);
		recipient5TypeSpinner.setSelection(rcp5Type);
		recipient5TypeSpinner.setTag(null);
		
		recipient5Dest.setText(settings.getSetting(44));
		
		
		int rcp6Type = settings.getSettingInt(45);
		
		recipient6TypeSpinner.setAdapter(recipientTypeAdapter);
		recipient6TypeSpinner.setSelection(rcp6Type);
		recipient6TypeSpinner.setTag(null);
		
		recipient6Dest.setText(settings.getSetting(46));
		
		
		int rcp7Type = settings.getSettingInt(47);
		
		recipient7TypeSpinner.setAdapter(recipientTypeAdapter);
		recipient7TypeSpinner.setSelection(rcp7Type);
		recipient7TypeSpinner.setTag(null);
		
		recipient7Dest.setText(settings.getSetting(48));
		
		
		int rcp8Type = settings.getSettingInt(49);
		
		recipient8TypeSpinner.setAdapter(recipientTypeAdapter);
		recipient8TypeSpinner.setSelection(rcp8Type);
		recipient8TypeSpinner.setTag(null);
		
		recipient8Dest.setText(settings.getSetting(50));
		
		
		int rcp9Type = settings.getSettingInt(51);
		
		recipient9TypeSpinner.setAdapter(recipientTypeAdapter);
		recipient9TypeSpinner.setSelection(rcp9Type);
		recipient9TypeSpinner.setTag(null);
		
		recipient9Dest.setText(settings.getSetting(52));
		
		
		int rcp10Type = settings.getSettingInt(53);
		
		recipient10TypeSpinner.setAdapter(recipientTypeAdapter);
		recipient10TypeSpinner.setSelection(rcp10Type);
		recipient10TypeSpinner.setTag(null);
		
		recipient10Dest.setText(settings.getSetting(54));
		
		// updateRecipientControls runs first so that the type and field states reflect the loaded
		// types. refreshRecipientRows(-1) then only hides rows and rebuilds the count choices.
		updateRecipientControls();
		refreshRecipientRows(-1);
		updateAlarmProfile();
		updateAutoAckState();
	}
	
	
	
	
	
	/**
	 * With -1 it hides empty trailing rows and rebuilds the count list. With any other value it
	 * reads the count from the spinner's selected text (not from withValue) and shows or hides
	 * rows 2 to 10 to match.
	 */
	private void refreshRecipientRows(int withValue)
	{
		int recips = -1;
		
		if (withValue == -1)
		{
			// rcpCount ends as the number of rows kept, counting down from 10 to no less than 1.
			int i, rcpCount = 10;
			
			// hide trailing recipient rows that have no type selected
			while(  rcpCount > 1
				 && recipient10TypeSpinner.getSelectedItemPosition() == 0
				 )
			{
				// The loop body runs the cascade only once. Each nested level hides one more row
				// whose type is 0, and it stops at the first row with a type. If every row from 2
				// to 10 is empty, rcpCount reaches 1 and continue ends the loop through its
				// condition. Example: rows 1 to 4 typed and 5 to 10 empty gives rows 5 to 10
				// hidden and rcpCount 4. An empty row lying before a typed row stays as it is.
				recipient10Section.setVisibility(View.GONE);
				
				rcpCount--;
				
				if (recipient9TypeSpinner.getSelectedItemPosition() == 0)
				{
					recipient9Section.setVisibility(View.GONE);
					
					rcpCount--;
					
					if (recipient8TypeSpinner.getSelectedItemPosition() == 0)
					{
						recipient8Section.setVisibility(View.GONE);
						
						rcpCount--;
						
						if (recipient7TypeSpinner.getSelectedItemPosition() == 0)
						{
							recipient7Section.setVisibility(View.GONE);
							
							rcpCount--;
							
							if (recipient6TypeSpinner.getSelectedItemPosition() == 0)
							{
								recipient6Section.setVisibility(View.GONE);
								
								rcpCount--;
								
								if (recipient5TypeSpinner.getSelectedItemPosition() == 0)
								{
									recipient5Section.setVisibility(View.GONE);
									
									rcpCount--;
									
									if (recipient4TypeSpinner.getSelectedItemPosition() == 0)
									{
										recipient4Section.setVisibility(View.GONE);
										
										rcpCount--;
										
										if (recipient3TypeSpinner.getSelectedItemPosition() == 0)
										{
											recipient3Section.setVisibility(View.GONE);
											
											rcpCount--;
											
											if (recipient2TypeSpinner.getSelectedItemPosition() == 0)
											{
												recipient2Section.setVisibility(View.GONE);
												
												rcpCount--;
												
												continue; // next iteration
											}
										}
									}
								}
							}
						}
					}
				}
				
				// Reached when a row with a type stops the cascade, or when row 10 itself has a
				// type (rcpCount stays 10).
				break;
			}
			
			// Example: rcpCount 4 gives the choices "4" to "10", and position 0 selects "4", which
			// is the current visible count.
			recipientCountValues.clear();
			
			for (i = rcpCount; i <= 10; i++)
			{
				recipientCountValues.add(Integer.toString(i));
			}
			
			recipientCountAdapter.notifyDataSetChanged();
			
			recipientCountSpinner.setSelection(0);
			
			return;
		}
		else
		{
			// The selected item text is parsed, so position 0 means the smallest count offered,
			// not 0. Example: choices starting at "4" with position 2 give 6 recipients.
			recips = Integer.valueOf(recipientCountSpinner.getSelectedItem().toString());
		}

		int rcpType;

		
		
		
		// Rows are handled from 10 down to 2 in the same way. A row within the count is shown and
		// its type setting goes through revertSetting. A row beyond it is hidden and its type is
		// forced to "0". In both cases the type is then read back into the spinner and the field.
		if (recips >= 10)
		{
			recipient10Section.setVisibility(View.VISIBLE);
			
			settings.revertSetting(53);
		}
		else
		{
			recipient10Section.setVisibility(View.GONE);
			
			settings.setSetting(53, "0");
		}
		
		rcpType = settings.getSettingInt(53);
		
		recipient10TypeSpinner.setSelection(rcpType);
		
		// With type 0 this disables the hidden row's destination field and sets TYPE_NULL input.
		configureInputField(rcpType, recipient10Dest);
		
		
		
		
		
		if (recips >= 9)
		{
			recipient9Section.setVisibility(View.VISIBLE);
			
			settings.revertSetting(51);
		}
		else
		{
			recipient9Section.setVisibility(View.GONE);
			
			settings.setSetting(51, "0");
		}
		
		rcpType = settings.getSettingInt(51);
		
		recipient9TypeSpinner.setSelection(rcpType);
		
		configureInputField(rcpType, recipient9Dest);
		
		
		
		
		
		if (recips >= 8)
		{
			recipient8Section.setVisibility(View.VISIBLE);
			
			settings.revertSetting(49);
		}
		else
		{
			recipient8Section.setVisibility(View.GONE);
			
			settings.setSetting(49, "0");
		}
		
		rcpType = settings.getSettingInt(49);
		
		recipient8TypeSpinner.setSelection(rcpType);
		
		configureInputField(rcpType, recipient8Dest);
		
		
		
		
		
		if (recips >= 7)
		{
			recipient7Section.setVisibility(View.VISIBLE);
			
			settings.revertSetting(47);
		}
		else
		{
			recipient7Section.setVisibility(View.GONE);
			
			settings.setSetting(47, "0");
		}
		
		rcpType = settings.getSettingInt(47);
		
		recipient7TypeSpinner.setSelection(rcpType);
		
		configureInputField(rcpType, recipient7Dest);
		
		
		
		
		
		if (recips >= 6)
		{
			recipient6Section.setVisibility(View.VISIBLE);
			
			settings.revertSetting(45);
		}
		else
		{
			recipient6Section.setVisibility(View.GONE);
			
			settings.setSetting(45, "0");
		}
		
		rcpType = settings.getSettingInt(45);
		
		recipient6TypeSpinner.setSelection(rcpType);
		
		configureInputField(rcpType, recipient6Dest);
		
		
		
		
		
		if (recips >= 5)
		{
			recipient5Section.setVisibility(View.VISIBLE);
			
			settings.revertSetting(43);
		}
		else
		{
			recipient5Section.setVisibility(View.GONE);
			
			settings.setSetting(43, "0");
		}
		
		rcpType = settings.getSettingInt(43);
		
		recipient5TypeSpinner.setSelection(rcpType);
		
		configureInputField(rcpType, recipient5Dest);
		
		
		
		
		
		if (recips >= 4)
		{
			recipient4Section.setVisibility(View.VISIBLE);
			
			settings.revertSetting(41);
		}
		else
		{
			recipient4Section.setVisibility(View.GONE);
			
			settings.setSetting(41, "0");
		}
		
		rcpType = settings.getSettingInt(41);
		
		recipient4TypeSpinner.setSelection(rcpType);
		
		configureInputField(rcpType, recipient4Dest);
		
		
		
		
		
		if (recips >= 3)
		{
			recipient3Section.setVisibility(View.VISIBLE);
			
			settings.revertSetting(39);
		}
		else
		{
			recipient3Section.setVisibility(View.GONE);
			
			settings.setSetting(39, "0");
		}
		
		rcpType = settings.getSettingInt(39);
		
		recipient3TypeSpinner.setSelection(rcpType);
		
		configureInputField(rcpType, recipient3Dest);
		
		
		
		
		
		if (recips >= 2)
		{
			recipient2Section.setVisibility(View.VISIBLE);
			
			settings.revertSetting(37);
		}
		else
		{
			recipient2Section.setVisibility(View.GONE);
			
			settings.setSetting(37, "0");
		}
		
		rcpType = settings.getSettingInt(37);
		
		recipient2TypeSpinner.setSelection(rcpType);
		
		configureInputField(rcpType, recipient2Dest);
	}
	
	
	
	
	
	/**
	 * Sets the keyboard from the recipient type: 1 gives an email keyboard, 2 a phone keyboard,
	 * anything else TYPE_NULL. The field is enabled only for types above 0, so a negative value
	 * also disables it.
	 */
	private void configureInputField(int type, EditText inField)
	{
		if (type == 1)
		{
			inField.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}
		else if (type == 2)
		{
			inField.setInputType(InputType.TYPE_CLASS_PHONE);
		}
		else
		{
			inField.setInputType(InputType.TYPE_NULL);
		}
		
		inField.setEnabled(type > 0);
	}
	
	
	
	
	
	/**
	 * Removes only the last character when the text is over the limit. Editing the Editable inside
	 * afterTextChanged calls the watcher again, so a 12-character paste with a limit of 8 is cut
	 * one character per nested call until the text has 8 characters. The innermost call returns
	 * true and stores the result.
	 */
	private boolean trimToLength(Editable editable, int maxLength)
	{
		if (editable.length() > maxLength)
		{
			editable.delete(editable.length() - 1, editable.length());
			return false;
		}
		return true;
	}
	
	
	
	
	
	/**
	 * The delay field and the view at child index 2 of its parent are usable only when
	 * isLevelAtMost(1) holds and auto-ack is checked. Index 2 depends on the layout order of that
	 * parent.
	 */
	private void updateAutoAckState()
	{
		// Runs from loadSettings and again each time the auto-ack box is clicked.
		boolean hwEnabled = true;
				hwEnabled &= settings.isLevelAtMost(1);
				hwEnabled &= autoAckEnabledBox.isChecked();
		
		alarmDelayField.setEnabled(hwEnabled);
		((ViewGroup)alarmDelayField.getParent()).getChildAt(2).setEnabled(hwEnabled);
	}
	
	
	
	
	
	/**
	 * Enables the profile spinner only when isLevelAtMost(1) holds and alarms are checked, then
	 * aligns it with setting 29.
	 */
	private void updateAlarmProfile()
	{
		int profNr = settings.getSettingInt(29);
		
		boolean enabled = true;
				enabled &= settings.isLevelAtMost(1);
				enabled &= alarmsEnabledBox.isChecked();
		
		alarmProfileSpinner.setEnabled(enabled);
		
		if (enabled)
		{
			// A stored number whose profile is not in definedProfiles leaves the spinner where it
			// was.
			if (profNr != 0)
			{
				// getPosition compares strings, so the name must match the "prefix N" form built
				// in refreshProfileList.
				int position = profileAdapter.getPosition(profilePrefix + " " + profNr);
				
				if (position != AdapterView.INVALID_POSITION)
				{
					alarmProfileSpinner.setSelection(position);
					alarmProfileSpinner.setTag(null);
				}
			}
			else if (profileAdapter.getCount() > 0)
			{
				alarmProfileSpinner.setSelection(0);
				// The tag lets the direct onItemSelected call below pass its gate. That handler
				// reads getSelectedItem, so the null view and 0 id passed here are never used.
				alarmProfileSpinner.setTag(1); // dummy, not null
				
				onItemSelected(alarmProfileSpinner, null, 0, 0L);
			}
		}
		else if (settings.isDisabled(-1))
		{
			// Runs only while the spinner is disabled and isDisabled(-1) returns true.
			settings.setSetting(29, "0"); // reset prev alarm profile
		}
	}
	
	
	
	
	
	/**
	 * Sets each recipient row's type spinner and destination field from isLevelAtMost(1) and
	 * isDayActive(n). Enabled rows pass through configureInputField, so a row with type 0 still
	 * has its field disabled. Also run after EditProfile returns.
	 */
	private void updateRecipientControls()
	{
		boolean hwEnabled = settings.isLevelAtMost(1);
		
		
		// Recipient rows are editable only when isLevelAtMost(1) holds and isDayActive returns false
		// for that row's number.
		if (hwEnabled && !settings.isDayActive(1))
		{
			recipient1TypeSpinner.setEnabled(true);
			configureInputField(recipient1TypeSpinner.getSelectedItemPosition(), recipient1Dest);
		}
		else
		{
			recipient1TypeSpinner.setEnabled(false);
			recipient1Dest.setEnabled(false);
		}
		
		
		if (hwEnabled && !settings.isDayActive(2))
		{
			recipient2TypeSpinner.setEnabled(true);
			configureInputField(recipient2TypeSpinner.getSelectedItemPosition(), recipient2Dest);
		}
		else
		{
			recipient2TypeSpinner.setEnabled(false);
			recipient2Dest.setEnabled(false);
		}
		
		
		if (hwEnabled && !settings.isDayActive(3))
		{
			recipient3TypeSpinner.setEnabled(true);
			configureInputField(recipient3TypeSpinner.getSelectedItemPosition(), recipient3Dest);
		}
		else
		{
			recipient3TypeSpinner.setEnabled(false);
			recipient3Dest.setEnabled(false);
		}
		
		
		if (hwEnabled && !settings.isDayActive(4))
		{
			recipient4TypeSpinner.setEnabled(true);
			configureInputField(recipient4TypeSpinner.getSelectedItemPosition(), recipient4Dest);
		}
		else
		{
			recipient4TypeSpinner.setEnabled(false);
			recipient4Dest.setEnabled(false);
		}
		
		
		if (hwEnabled && !settings.isDayActive(5))
		{
			recipient5TypeSpinner.setEnabled(true);
			configureInputField(recipient5TypeSpinner.getSelectedItemPosition(), recipient5Dest);
		}
		else
		{
			recipient5TypeSpinner.setEnabled(false);
			recipient5Dest.setEnabled(false);
		}
		
		
		if (hwEnabled && !settings.isDayActive(6))
		{
			recipient6TypeSpinner.setEnabled(true);
			configureInputField(recipient6TypeSpinner.getSelectedItemPosition(), recipient6Dest);
		}
		else
		{
			recipient6TypeSpinner.setEnabled(false);
			recipient6Dest.setEnabled(false);
		}
		
		
		if (hwEnabled && !settings.isDayActive(7))
		{
			recipient7TypeSpinner.setEnabled(true);
			configureInputField(recipient7TypeSpinner.getSelectedItemPosition(), recipient7Dest);
		}
		else
		{
			recipient7TypeSpinner.setEnabled(false);
			recipient7Dest.setEnabled(false);
		}
		
		
		if (hwEnabled && !settings.isDayActive(8))
		{
			recipient8TypeSpinner.setEnabled(true);
			configureInputField(recipient8TypeSpinner.getSelectedItemPosition(), recipient8Dest);
		}
		else
		{
			recipient8TypeSpinner.setEnabled(false);
			recipient8Dest.setEnabled(false);
		}
		
		
		if (hwEnabled && !settings.isDayActive(9))
		{
			recipient9TypeSpinner.setEnabled(true);
			configureInputField(recipient9TypeSpinner.getSelectedItemPosition(), recipient9Dest);
		}
		else
		{
			recipient9TypeSpinner.setEnabled(false);
			recipient9Dest.setEnabled(false);
		}
		
		
		if (hwEnabled && !settings.isDayActive(10))
		{
			recipient10TypeSpinner.setEnabled(true);
			configureInputField(recipient10TypeSpinner.getSelectedItemPosition(), recipient10Dest);
		}
		else
		{
			recipient10TypeSpinner.setEnabled(false);
			recipient10Dest.setEnabled(false);
		}
	}
	
	
	
	
	
	/**
	 * Rebuilds both profile lists from schedules 1 to getScheduleCount(). isScheduleActive takes a
	 * zero-based index while names are one-based. Example: 3 schedules with indexes 0 and 2 active
	 * give definedProfiles "<prefix> 1" and "<prefix> 3", and three labels.
	 */
	private void refreshProfileList()
	{
		boolean hwEnabled = settings.isLevelAtMost(1);
		
		
		definedProfiles.clear();
		profileLabels.clear();
		
		
		for (int i = 1; i <= settings.getScheduleCount(); i++)
		{
			int resourceId;
			String profName = profilePrefix + " " + i;
			
			if (settings.isScheduleActive(i - 1))
			{
				definedProfiles.add(profName);
				resourceId = R.string.defined;
			}
			else
			{
				resourceId = R.string.undefined;
			}
			
			String profState = this.getString(resourceId);
			
			// Label form: name, five spaces, then the defined or undefined text in brackets.
			profileLabels.add(profName + "     (" + profState + ")");
		}
		
		
		// Both lists were changed in place, so the adapters must be notified or the views keep
		// showing stale rows.
		profileListAdapter.notifyDataSetChanged();
		profileAdapter.notifyDataSetChanged();
		
		
		// The alarms checkbox can be turned on only when isLevelAtMost(1) holds and at least one
		// profile is defined.
		boolean enabled = true;
				enabled &= hwEnabled;
				enabled &= definedProfiles.size() > 0;
		
		alarmsEnabledBox.setEnabled(enabled);
	}
	
	
	
	
	
	/**
	 * The edit field that currently has focus, or null. onFocusChange sets it and afterTextChanged
	 * uses its id to choose the setting to write.
	 */
	private View focusedView;
	
	
	/**
	 * The watcher is attached only to the focused field, so only typing in that field reaches
	 * here.
	 */
	@Override
	public void afterTextChanged(Editable editable)
	{
		if (focusedView == null)
		{
			return;
		}
		
		// Read before any trim. When a trim happens the outer call returns without writing, and
		// the nested call has already stored the shortened text.
		String text = editable.toString();
		
		switch (focusedView.getId())
		{
			// The alarm delay is limited to 8 characters before it is stored as setting 31.
			case R.id.value_device_alr_delay:
				if (!trimToLength(editable, 8))
				{
					return;
				}
				settings.setSetting(31, text);
				break;
			// Destination n is stored as setting 36 + 2 * (n - 1), as the raw text with no check.
			case R.id.value_device_rcp1_dest:
				settings.setSetting(36, text);
				break;
			case R.id.value_device_rcp2_dest:
				settings.setSetting(38, text);
				break;
			case R.id.value_device_rcp3_dest:
				settings.setSetting(40, text);
				break;
			case R.id.value_device_rcp4_dest:
				settings.setSetting(42, text);
				break;
			case R.id.value_device_rcp5_dest:
				settings.setSetting(44, text);
				break;
			case R.id.value_device_rcp6_dest:
				settings.setSetting(46, text);
				break;
			case R.id.value_device_rcp7_dest:
				settings.setSetting(48, text);
				break;
			case R.id.value_device_rcp8_dest:
				settings.setSetting(50, text);
				break;
			case R.id.value_device_rcp9_dest:
				settings.setSetting(52, text);
				break;
			case R.id.value_device_rcp10_dest:
				settings.setSetting(54, text);
				break;
			default:
				return;
		}
	}

	
	
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		
	}

	
	
	
	
	/**
	 * The result code and data are not read. The profile list and recipient rows are rebuilt
	 * whatever EditProfile returns.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		refreshProfileList();
		updateRecipientControls();
	}
	
	
	
	
	
	@Override
	public void onClick(View v)
	{
		// The cast assumes v is a CheckBox; the three boxes are the only views that register this
		// click listener.
		String enabled = (((CheckBox)v).isChecked())?("1"):("0");
		
		if (v == alarmsEnabledBox) // Alarm Profile
		{
			settings.setSetting(28, enabled);
			// The profile spinner depends on the alarms box, so it is refreshed right after the
			// setting is stored.
			updateAlarmProfile();
		}
		else if (v == autoAckEnabledBox) // auto-ack alarms
		{
			settings.setSetting(30, enabled);
			// The delay field depends on the auto-ack box, so it is enabled or disabled again
			// here.
			updateAutoAckState();
		}
		else if (v == relayPowerEnabledBox)
		{
			settings.setSetting(32, enabled);
		}
	}
	
	
	
	
	
	/**
	 * Views, listeners and adapters must all exist before loadSettings at the end, because it
	 * calls setAdapter, setSelection and the refresh helpers on them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_alarm);
		
		if (((MainApp)getApplication()).keepScreenOn)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		ActionBar ab = getActionBar();
		
		if (ab != null)
		{
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(this.getString(R.string.label_config_alarms));
		}
		
		
		// The same object is shared across the application, so edits made here are seen by other
		// screens that use profileStore.
		settings = ((MainApp)getApplication()).profileStore;
		
		
		// Must be set before refreshProfileList builds the names.
		profilePrefix = getString(R.string.label_device_alr_sprof);
		
		
		alarmsEnabledBox = (CheckBox)findViewById(R.id.enable_alarms_system);
		alarmsEnabledBox.setOnClickListener(this);
		
		definedProfiles = new ArrayList<String>();
		
		profileAdapter = new ArrayAdapter<String>(this,
													android.R.layout.simple_spinner_item,
													definedProfiles
												  );
		profileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		alarmProfileSpinner = (Spinner)findViewById(R.id.sp_sys_alr_profile);
		alarmProfileSpinner.setAdapter(profileAdapter);
		alarmProfileSpinner.setOnItemSelectedListener(this);
		alarmProfileSpinner.setOnTouchListener(this);
		
		
		LinearLayout alarmsSystemLayout = (LinearLayout)findViewById(R.id.layout_alarms_system);
		// This layout is hidden on every start of this screen, and no shown code makes it visible
		// again.
		alarmsSystemLayout.setVisibility(View.GONE);
		
		
		autoAckEnabledBox = (CheckBox)findViewById(R.id.enable_alarms_auto_ack);
		autoAckEnabledBox.setOnClickListener(this);
		
		alarmDelayField = (EditText)findViewById(R.id.value_device_alr_delay);
		alarmDelayField.setOnFocusChangeListener(this);
		
		relayPowerEnabledBox = (CheckBox)findViewById(R.id.enable_relay_power);
		relayPowerEnabledBox.setOnClickListener(this);
		
		// The adapter is built here but attached to relayReleaseSpinner in loadSettings.
		String[] relayAckValues = EditAlarm.this
				.getResources()
				.getStringArray(R.array.values_relay_ack);
		
		relayAckAdapter = new ArrayAdapter<String>(this,
													android.R.layout.simple_spinner_item, 
													relayAckValues
												  );
		relayAckAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		relayReleaseSpinner = (Spinner)findViewById(R.id.sp_relay_release);
		relayReleaseSpinner.setOnItemSelectedListener(this);
		relayReleaseSpinner.setOnTouchListener(this);
				
		
		
		String[] rcpTypeValues;
		
		// Starts empty; refreshRecipientRows(-1) fills it.
		recipientCountValues = new ArrayList<String>();
		
		recipientCountAdapter = new ArrayAdapter<String>(this, 
														  android.R.layout.simple_spinner_item, 
														  recipientCountValues
														 );
		recipientCountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		recipientCountSpinner = (Spinner)findViewById(R.id.sp_recip_tot);
		recipientCountSpinner.setOnItemSelectedListener(this);
		recipientCountSpinner.setOnTouchListener(this);
		
		
		
		
		recipient1TypeSpinner = (Spinner)findViewById(R.id.sp_rcp1_type);
		recipient1TypeSpinner.setOnItemSelectedListener(this);
		recipient1TypeSpinner.setOnTouchListener(this);
		
		recipient1Dest = (EditText)findViewById(R.id.value_device_rcp1_dest);
		recipient1Dest.setOnFocusChangeListener(this);
		
		
		recipient2Section = (LinearLayout)findViewById(R.id.rcp2_section_layout);
		
		recipient2TypeSpinner = (Spinner)findViewById(R.id.sp_rcp2_type);
		recipient2TypeSpinner.setOnItemSelectedListener(this);
		recipient2TypeSpinner.setOnTouchListener(this);
		
		recipient2Dest = (EditText)findViewById(R.id.value_device_rcp2_dest);
		recipient2Dest.setOnFocusChangeListener(this);
		
		
		recipient3Section = (LinearLayout)findViewById(R.id.rcp3_section_layout);
		
		recipient3TypeSpinner = (Spinner)findViewById(R.id.sp_rcp3_type);
		recipient3TypeSpinner.setOnItemSelectedListener(this);
		recipient3TypeSpinner.setOnTouchListener(this);
		
		recipient3Dest = (EditText)findViewById(R.id.value_device_rcp3_dest);
		recipient3Dest.setOnFocusChangeListener(this);
		
		
		recipient4Section = (LinearLayout)findViewById(R.id.rcp4_section_layout);
		
		recipient4TypeSpinner = (Spinner)findViewById(R.id.sp_rcp4_type);
		recipient4TypeSpinner.setOnItemSelectedListener(this);
		recipient4TypeSpinner.setOnTouchListener(this);
		
		recipient4Dest = (EditText)findViewById(R.id.value_device_rcp4_dest);
		recipient4Dest.setOnFocusChangeListener(this);
		
		
		recipient5Section = (LinearLayout)findViewById(R.id.rcp5_section_layout);
		
		recipient5TypeSpinner = (Spinner)findViewById(R.id.sp_rcp5_type);
		recipient5TypeSpinner.setOnItemSelectedListener(this);
		recipient5TypeSpinner.setOnTouchListener(this);
		
		recipient5Dest = (EditText)findViewById(R.id.value_device_rcp5_dest);
		recipient5Dest.setOnFocusChangeListener(this);
		
		
		recipient6Section = (LinearLayout)findViewById(R.id.rcp6_section_layout);
		
		recipient6TypeSpinner = (Spinner)findViewById(R.id.sp_rcp6_type);
		recipient6TypeSpinner.setOnItemSelectedListener(this);
		recipient6TypeSpinner.setOnTouchListener(this);
		
		recipient6Dest = (EditText)findViewById(R.id.value_device_rcp6_dest);
		recipient6Dest.setOnFocusChangeListener(this);
		
		
		recipient7Section = (LinearLayout)findViewById(R.id.rcp7_section_layout);
		
		recipient7TypeSpinner = (Spinner)findViewById(R.id.sp_rcp7_type);
		recipient7TypeSpinner.setOnItemSelectedListener(this);
		recipient7TypeSpinner.setOnTouchListener(this);
		
		recipient7Dest = (EditText)findViewById(R.id.value_device_rcp7_dest);
		recipient7Dest.setOnFocusChangeListener(this);
		
		
		recipient8Section = (LinearLayout)findViewById(R.id.rcp8_section_layout);
		
		recipient8TypeSpinner = (Spinner)findViewById(R.id.sp_rcp8_type);
		recipient8TypeSpinner.setOnItemSelectedListener(this);
		recipient8TypeSpinner.setOnTouchListener(this);
		
		recipient8Dest = (EditText)findViewById(R.id.value_device_rcp8_dest);
		recipient8Dest.setOnFocusChangeListener(this);
		
		
		recipient9Section = (LinearLayout)findViewById(R.id.rcp9_section_layout);
		
		recipient9TypeSpinner = (Spinner)findViewById(R.id.sp_rcp9_type);
		recipient9TypeSpinner.setOnItemSelectedListener(this);
		recipient9TypeSpinner.setOnTouchListener(this);
		
		recipient9Dest = (EditText)findViewById(R.id.value_device_rcp9_dest);
		recipient9Dest.setOnFocusChangeListener(this);
		
		
		recipient10Section = (LinearLayout)findViewById(R.id.rcp10_section_layout);
		
		recipient10TypeSpinner = (Spinner)findViewById(R.id.sp_rcp10_type);
		recipient10TypeSpinner.setOnItemSelectedListener(this);
		recipient10TypeSpinner.setOnTouchListener(this);
		
		recipient10Dest = (EditText)findViewById(R.id.value_device_rcp10_dest);
		recipient10Dest.setOnFocusChangeListener(this);
		
		
		
		rcpTypeValues = EditAlarm.this
				.getResources()
				.getStringArray(R.array.values_rcp_type);
		
		// Example: a 4-entry type array with setting 3 at 0 offers positions 0 to 2. The positions
		// still match the stored type numbers because only the last entry is dropped.
		int maxType = rcpTypeValues.length;
		
		// the last recipient type is offered only when setting 3 is non-zero
		if (settings.getSettingInt(3) == 0)
		{
			maxType--;
		}
		
		// One adapter is shared by all ten type spinners, so each spinner offers the same list.
		ArrayList<String> allowedTypes = new ArrayList<String>();
		
		for (int i = 0; i < maxType; i++)
		{
			allowedTypes.add(rcpTypeValues[i]);
		}
		
		recipientTypeAdapter = new ArrayAdapter<String>(this, 
														 android.R.layout.simple_spinner_item, 
														 allowedTypes
														);
		
		recipientTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		
		
		
		profileLabels = new ArrayList<String>();
		
		// Uses the plain list item layout; it shows profileLabels, including undefined profiles,
		// so each schedule can be opened.
		profileListAdapter = new ArrayAdapter<String>(this, 
														android.R.layout.simple_list_item_1, 
														android.R.id.text1, 
														profileLabels
													   );
		
		ListView list = (ListView)findViewById(R.id.prof_list);
		
		list.setAdapter(profileListAdapter);
		list.setOnItemClickListener(this);
		
		
		
		
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		
		if (extras != null)
		{
			// getInt returns 0 when the key is absent, so 0 means no error view. The label is
			// taken to be child 0 of the field's parent; it is coloured red and the field is
			// focused.
			int errorViewId = extras.getInt("EditErrorID");
			if (errorViewId != 0)
			{
				View field    = findViewById(errorViewId);
				TextView name = (TextView)((ViewGroup)field.getParent()).getChildAt(0);
				name.setTextColor(Color.RED);
				field.requestFocus();
			}
		}
		
		
		// Runs last so that every view and adapter above already exists.
		loadSettings();
	}
	
	
	
	
	
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		// Only the delay field and the ten destination fields are handled; any other view changes
		// nothing.
		switch (v.getId())
		{
			case R.id.value_device_alr_delay:
			case R.id.value_device_rcp1_dest:
			case R.id.value_device_rcp2_dest:
			case R.id.value_device_rcp3_dest:
			case R.id.value_device_rcp4_dest:
			case R.id.value_device_rcp5_dest:
			case R.id.value_device_rcp6_dest:
			case R.id.value_device_rcp7_dest:
			case R.id.value_device_rcp8_dest:
			case R.id.value_device_rcp9_dest:
			case R.id.value_device_rcp10_dest:
				// The watcher is attached on focus gain and removed on loss. This keeps each
				// field's watcher registered at most once and stops setText calls on unfocused
				// fields from writing settings.
				if (hasFocus)
				{
					((TextView)v).addTextChangedListener(this);
				}
				else
				{
					((TextView)v).removeTextChangedListener(this);
					// Clearing v makes focusedView null once the field loses focus.
					v = null;
				}
				this.focusedView = v;
				break;
		}
	}

	
	
	
	
	@Override
	public void onItemClick(AdapterView<?> ad, View v, int pos, long id)
	{
		// Positions are zero-based, so row pos opens profile pos + 1; the request code is pos and
		// is not read in onActivityResult.
		if (pos < settings.getScheduleCount())
		{
			Intent i = new Intent(EditAlarm.this, EditProfile.class);
			i.putExtra("ProfileNumber", pos + 1);
			startActivityForResult(i, pos);
		}
	}
	
	
	
	
	
	@Override
	public void onItemSelected(AdapterView<?> ad, View v, int pos, long id)
	{
		// A null tag means the event did not follow a touch, as with setSelection or the initial
		// layout. Such events are dropped, so only user choices change settings.
		if (ad.getTag() == null)
		{
			return;
		}
		
		// The tag is cleared so that a later setSelection on this spinner does not pass the gate.
		ad.setTag(null); // reset after touch event
		
		if (ad == alarmProfileSpinner) // alarm profile changed
		{
			String selection = alarmProfileSpinner.getSelectedItem().toString();
			
			// The number is taken from the label, e.g. "<prefix> 5" stores "5".
			settings.setSetting(29, stripProfilePrefix(selection));
		}
		else if (ad == relayReleaseSpinner) // relay release changed
		{
			settings.setSetting(34, Integer.toString(pos));
		}
		else if (ad == recipientCountSpinner) // roster size changed
		{
			// pos is passed only to avoid the -1 mode; the count itself is read from the selected
			// text.
			refreshRecipientRows(pos);
		}
		else if (ad == recipient1TypeSpinner) // Recipient 1 method changed
		{
			// The type position is stored as the setting value, and the destination field gets the
			// matching keyboard and enabled state.
			settings.setSetting(35, Integer.toString(pos));
			configureInputField(pos, recipient1Dest);
		}
		else if (ad == recipient2TypeSpinner) // Recipient 2 method changed
		{
			settings.setSetting(37, Integer.toString(pos));
			configureInputField(pos, recipient2Dest);
		}
		else if (ad == recipient3TypeSpinner) // Recipient 3 method changed
		{
			settings.setSetting(39, Integer.toString(pos));
			configureInputField(pos, recipient3Dest);
		}
		else if (ad == recipient4TypeSpinner) // Recipient 4 method changed
		{
			settings.setSetting(41, Integer.toString(pos));
			configureInputField(pos, recipient4Dest);
		}
		else if (ad == recipient5TypeSpinner) // Recipient 5 method changed
		{
			settings.setSetting(43, Integer.toString(pos));
			configureInputField(pos, recipient5Dest);
		}
		else if (ad == recipient6TypeSpinner) // Recipient 6 method changed
		{
			settings.setSetting(45, Integer.toString(pos));
			configureInputField(pos, recipient6Dest);
		}
		else if (ad == recipient7TypeSpinner) // Recipient 7 method changed
		{
			settings.setSetting(47, Integer.toString(pos));
			configureInputField(pos, recipient7Dest);
		}
		else if (ad == recipient8TypeSpinner) // Recipient 8 method changed
		{
			settings.setSetting(49, Integer.toString(pos));
			configureInputField(pos, recipient8Dest);
		}
		else if (ad == recipient9TypeSpinner) // Recipient 9 method changed
		{
			settings.setSetting(51, Integer.toString(pos));
			configureInputField(pos, recipient9Dest);
		}
		else if (ad == recipient10TypeSpinner) // Recipient 10 method changed
		{
			settings.setSetting(53, Integer.toString(pos));
			configureInputField(pos, recipient10Dest);
		}
	}
	
	
	
	
	
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
		
	}
	
	
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				this.finish();
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	

	
	
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		
	}
	
	
	
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Marks the spinner as touched so that its next selection event is handled. Returning
		// false leaves the touch to the spinner's own handling.
		v.setTag(1); // dummy object (not null)
		
		return false;
	}
}
