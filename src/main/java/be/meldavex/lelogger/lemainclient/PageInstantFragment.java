/*
 * Shows channel readings in two lists side by side: even channel numbers in the primary list and
 * odd ones in the secondary list. Readings come from a shared DeviceConfig held by the application
 * object. refreshList syncs both row lists with it, and updateLabel and updateValue patch single
 * rows; an adapter is notified only when its rows changed. Popup menu choices and the counter and
 * acknowledge dialogs become numbered commands sent through the host activity, which must
 * implement OnPageInstantListener. onCreateView subscribes page id 2 and onDestroyView
 * unsubscribes, while setActive gates item clicks and the button icons.
 */
package be.meldavex.lelogger.lemainclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import be.meldavex.lelogger.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PageInstantFragment extends Fragment implements
		OnItemClickListener, OnClickListener {

	/**
	 * Callbacks the host activity must provide; onAttach casts the activity to this type and fails
	 * with ClassCastException if it does not implement it.
	 */
	public static interface OnPageInstantListener {
		public int setIconState(ImageView view, int iconId, boolean clickable);
		public void setSubscribed(int pageId, boolean subscribed);
		public void requestLogData();
		public void sendCommand(int command, int channel, long value);
	}
	
	private OnPageInstantListener listener;
	
	/**
	 * A SimpleAdapter that also colours each row's value text from the channel's state bits.
	 */
	private class InstantAdapter  extends SimpleAdapter
	{
		public InstantAdapter(Context context, ArrayList<Map<String, String>> data,
                int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = super.getView(position, convertView, parent);
			
			// Maps a list position back to a channel number, e.g. position 3 is channel 7 in the
			// secondary list and channel 6 in the primary list.
			int chno = this == secondaryAdapter ? position * 2 + 1 : position * 2;
			TextView textView = (TextView) view.findViewById(R.id.list_value);
			int color = Color.BLACK;
			// The first set bit, checked in the order 0x40, 0x01, 0x10, 0x02, 0x04, 0x08, picks
			// the colour. For example, 0x41 gives orange because 0x40 is tested first. A nonzero
			// state with none of these bits returns before setTextColor, so the view keeps its
			// current colour.
			byte states = data.getState(chno);
			
			if (states == 0)
				color = Color.BLACK;
			else
			{
				if ((states & 0x40) == 0x40)
					color = Color.parseColor("#F57C00");
				else if ((states & 0x01) == 0x01)
					color = Color.parseColor("#D32F2F");
				else if ((states & 0x10) == 0x10)
					color = Color.parseColor("#EE82EE");
				else if ((states & 0x02) == 0x02)
					color = Color.parseColor("#BDBDBD");
				else if ((states & 0x04) == 0x04)
					color = Color.parseColor("#9575CD");
				else if ((states & 0x08) == 0x08)
					color = Color.parseColor("#1976D2");
				else
					return view;
			}
			textView.setTextColor(color);
			return view;
		}
	};
	
	/**
	 * The keys must match the from array in onCreateView; every value is expected to be non-null,
	 * because updateRow calls equals on them.
	 */
	private HashMap<String, String> buildRow(String label, String value, String state)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		
		map.put("label", label);
		map.put("value", value);
		map.put("status", state);
		return map;
	}
	
	/**
	 * These lists are the adapters' data, so rows are changed in place and then announced with
	 * notifyDataSetChanged rather than replaced.
	 */
	private ArrayList<Map<String, String>> primaryRows = new ArrayList<Map<String, String>>();
	private InstantAdapter primaryAdapter;
	private ArrayList<Map<String, String>> secondaryRows = new ArrayList<Map<String, String>>();
	private InstantAdapter secondaryAdapter;
	private TextView loadedText;
	private TextView timeText;
	private DeviceConfig data;
	/**
	 * Channel chosen by the last item click; the popup menu and counter dialog callbacks read it
	 * when they run.
	 */
	private byte selectedIndex;
	private ImageView instantButton;
	private ImageView ackButton;
	/**
	 * While false, item clicks are ignored and both buttons are shown grey and not clickable.
	 */
	private boolean active;
	
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try {
            listener = (OnPageInstantListener)activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.toString() + " must implement OnPageInstantListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // After detach, no callback may be made through listener.
        listener = null;
    }

	private void showPopupMenu(View v)
	{
		PopupMenu popMenu = new PopupMenu(getActivity(), v);
		MenuInflater menuInflater = popMenu.getMenuInflater();
		
		menuInflater.inflate(R.menu.popup_instant, popMenu.getMenu());
		
		// Maintenance enter and exit are enabled as opposites from the same flag; set counter is
		// only shown for counter channels.
		boolean inService = data.isFlagSet(selectedIndex);
		boolean inAlarm = data.isChannelActive(selectedIndex);
		popMenu.getMenu().findItem(R.id.menu_enter_maintenance).setEnabled(!inService);
		popMenu.getMenu().findItem(R.id.menu_exit_maintenance).setEnabled(inService);
		popMenu.getMenu().findItem(R.id.menu_ack_alarm).setEnabled(inAlarm);
		popMenu.getMenu().findItem(R.id.menu_set_counter).setVisible(data.isInstantCounter(selectedIndex));
		
		popMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				
				switch (item.getItemId()) {
				case R.id.menu_enter_maintenance:
					// Command codes used here: 1 enter maintenance, 2 exit maintenance, 3
					// acknowledge this channel's alarm; 5 with a value comes from the counter
					// dialog.
					listener.sendCommand(1, selectedIndex, 0);
					break;
				case R.id.menu_exit_maintenance:
					listener.sendCommand(2, selectedIndex, 0);
					break;
				case R.id.menu_ack_alarm:
					listener.sendCommand(3, selectedIndex, 0);
					break;
				case R.id.menu_set_counter:
					showCounterDialog();
					break;
				}
				// Every item counts as handled, including ids not in the switch.
				return true;
			}
		});
		popMenu.show();
	}
	
	private void showCounterDialog()
	{
		// Field 3 is the channel's number of decimal places, with 0 meaning a whole-number entry;
		// field 0 is the channel name shown in the message.
		final int decimal = data.getChannelInt(selectedIndex, 3);
		final String label = data.getChannelValue(selectedIndex, 0);
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(),
					AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.alert_input_view, null);
		final EditText input = (EditText) dialogLayout.findViewById(R.id.alert_edit);
		
		if (decimal == 0)
		{
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			input.setText("0");
		}
		else
		{
			// The entry is prefilled with a zero of the right precision, e.g. decimal 3 gives
			// "0.000".
			String zeroValue = "0.";
			int i = decimal;
			
			input.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			while (i-- > 0)
				zeroValue += "0";
			input.setText(zeroValue);
		}
		alert.setTitle(R.string.set_counter_value)
		.setMessage(label + " :")
		.setView(dialogLayout)
		.setCancelable(false)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				long intValue;
				// An empty entry, or one that does not parse, sends nothing.
				if (!input.getText().toString().isEmpty())
				{
					try
					{
						if (decimal == 0)
							intValue = Long.parseLong(input.getText().toString());
						else
						{
							// The entry is scaled to an integer count of the smallest unit before
							// sending, e.g. "12.34" with decimal 2 becomes 1234. It is rounded, so
							// a product such as 1233.9999 also becomes 1234.
							double doubleValue = Double.parseDouble(input.getText().toString());
							int i = decimal;
							while (i-- > 0)
								doubleValue *= 10;
							intValue = Math.round(doubleValue);
						}
					}
					catch (NumberFormatException e)
					{
						return;
					}
					listener.sendCommand(5, selectedIndex, intValue);
				}
			}
		})
		.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});		
		alert.create().show();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		if (active)
		{
			Adapter listAdapter = parent.getAdapter();
			
			// Reverses the even/odd split, e.g. position 2 in the secondary list selects channel
			// 5.
			selectedIndex = (byte) (listAdapter == primaryAdapter ? position * 2 : position * 2 + 1);
			// Only channels with a positive field 1 open the menu; formatLabel uses the same field
			// to decide whether the name is shown.
			if (data.getChannelInt(selectedIndex, 1) > 0)
				showPopupMenu(v);
		}
	}
	
	private void showAckDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), 
				AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		
		alert.setTitle(R.string.title_ack_alarms)
		.setIconAttribute(android.R.attr.alertDialogIcon)
		.setMessage(R.string.msg_ack_alarms)
		.setCancelable(false)
		.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Command 4 is sent with channel 0 and value 0, so it does not depend on the
				// selected channel.
				listener.sendCommand(4, 0, 0);
			}
		}).setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alert.create().show();
	}
	
	private void updateButtons()
	{
		// The acknowledge button is live only when the page is active and the data reports at
		// least one active channel.
		if (active && data.anyChannelActive())
			listener.setIconState(ackButton, R.drawable.check_green, true);
		else
			listener.setIconState(ackButton, R.drawable.check_grey, false);
		if (active)
			listener.setIconState(instantButton, R.drawable.refresh_green, true);
		else
			listener.setIconState(instantButton, R.drawable.refresh_grey, false);
	}
	
	private String formatLabel(int chno)
	{
		// Builds the number prefix from the zero-based channel, e.g. channel 4 gives "5:   "
		// followed by its name when field 1 is nonzero.
		String row = "" + (chno + 1) + ":" + "   ";
		
		if (data.getChannelInt(chno, 1) != 0)
		{
			row += data.getChannelValue(chno, 0);
		}
		return row;
	}
	
	/*
	 * what: bit 1 updates the label, bit 2 the value and status
	 */
	private int updateRow(ArrayList<Map<String, String>> rows, int index, int chno, int what)
	{
		// Each changed field is written into the row map and counted, but the result is 1 or 0
		// rather than the count. Callers add these results up only to decide whether an adapter
		// needs notifying.
		Map<String, String> row = rows.get(index);
		String other;
		int sum = 0;
		
		if ((what & 1) == 1)
		{
			other = formatLabel(chno);
			if (!row.get("label").equals(other))
			{
				row.put("label", other);
				sum++;
			}
		}
		if ((what & 2) == 2)
		{
			other = data.formatChannelValue(chno);
			if (!row.get("value").equals(other))
			{
				row.put("value", other);
				sum++;
			}
			other = data.getChannelState(chno);
			if (!row.get("status").equals(other))
			{
				row.put("status", other);
				sum++;
			}
		}
		if (sum > 0)
		{
			rows.set(index, row);
			return 1;
		}
		return 0;
	}
	
	public void refreshList(int what)
	{
		int chno;
		int pair, i;
		// An empty update time means no configuration is loaded, so both lists are emptied and the
		// "not loaded" text is shown.
		String timeString = data.getUpdateTime();
		int sum1 = 0;
		int sum2 = 0;

		updateButtons();
		if (timeString.isEmpty()) {
			if (primaryRows.size() > 0)
			{
				sum1 = 1;
				primaryRows.clear();
			}
			if (secondaryRows.size() > 0)
			{
				sum2 = 1;
				secondaryRows.clear();
			}
			loadedText.setTextColor(Color.GRAY);
			loadedText.setText(R.string.label_config_not_load);
		} 
		else
		{
			// Each pair fills one row in each list, e.g. 7 channels give 3 pairs showing channels
			// 0 to 5; an odd last channel gets no row.
			pair = data.getChannelCount() / 2;
			chno = 0;
			for (i = 0; i < pair; i++)
			{
				// Existing rows are updated in place and missing ones appended. Rows beyond the
				// current pair count are removed after the loop.
				if (i < primaryRows.size())
					sum1 += updateRow(primaryRows, i, chno, what);
				else
				{
					primaryRows.add(buildRow(formatLabel(chno), 
							       data.formatChannelValue(chno),
							       data.getChannelState(chno)));
					sum1++;
				}
				chno++;
				if (i < secondaryRows.size())
					sum2 += updateRow(secondaryRows, i, chno, what);
				else
				{
					secondaryRows.add(buildRow(formatLabel(chno),
								 data.formatChannelValue(chno),
								 data.getChannelState(chno)));
					sum2++;
				}
				chno++;
			}
			// Removing index pair repeatedly drops the tail, e.g. 5 rows and 3 pairs remove two
			// rows and add 2 to the change count.
			while (primaryRows.size() > pair)
			{
				primaryRows.remove(pair);
				sum1++;
			}
			while (secondaryRows.size() > pair)
			{
				secondaryRows.remove(pair);
				sum2++;
			}
			loadedText.setTextColor(Color.DKGRAY);
			loadedText.setText(getString(R.string.label_instant_loaded));
		}
		
		// The time text is set even when empty; updateLabel and updateValue use an empty time text
		// as the sign that nothing is loaded.
		timeText.setText(timeString);
		if (sum1 > 0)
			primaryAdapter.notifyDataSetChanged();
		if (sum2 > 0)
			secondaryAdapter.notifyDataSetChanged();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.page_instant, container, false);
		
		loadedText = (TextView) view.findViewById(R.id.measure_loaded);
		timeText = (TextView) view.findViewById(R.id.measure_time);
		instantButton = (ImageView) view.findViewById(R.id.btn_instant);
		instantButton.setOnClickListener(this);
		instantButton.setTag(0);
		ackButton = (ImageView) view.findViewById(R.id.btn_ack);
		ackButton.setOnClickListener(this);
		ackButton.setTag(0);
		
		String[] from = new String[] {"label", "value", "status"};
		// The status key is bound to view id 0, so its value is kept in the row only for change
		// tracking and is not displayed.
		int[] to = new int[] {R.id.list_label, R.id.list_value, 0};
		ListView list1 = (ListView) view.findViewById(R.id.instant_list1);
		ListView list2;
		int list2Id;
		
		// The layout provides either instant_list1 and instant_list2 or instant_list3 and
		// instant_list4; the second pair is used when the first is absent.
		if (list1 != null)
			list2Id = R.id.instant_list2;
		else
		{
			list1 = (ListView)view.findViewById(R.id.instant_list3);
			list2Id = R.id.instant_list4;
		}

		list2 = (ListView) view.findViewById(list2Id);

		/*
		 * refreshList() uses primaryAdapter and secondaryAdapter
		 */
		primaryAdapter = new InstantAdapter(getActivity(),
				primaryRows, R.layout.row_instant, from, to);
		list1.setAdapter(primaryAdapter);
		list1.setOnItemClickListener(this);
		secondaryAdapter = new InstantAdapter(getActivity(),
				secondaryRows, R.layout.row_instant, from, to);
		list2.setAdapter(secondaryAdapter);
		list2.setOnItemClickListener(this);
		// data must be set before refreshList, which reads it along with both adapters and the
		// listener; argument 3 requests both the label and the value updates.
		data = ((MainApp)getActivity().getApplication()).profileStore;
		refreshList(3);
		listener.setSubscribed(2, true);
		return view;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		loadedText = null;
		timeText = null;
		primaryAdapter = null;
		secondaryAdapter = null;
		// onDestroyView runs before onDetach, so listener is still set here.
		listener.setSubscribed(2, false);
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_instant:
			listener.requestLogData();
			break;
		case R.id.btn_ack:
			showAckDialog();
			break;
		}
	}
	
	/**
	 * Button icons are refreshed at once; the lists are not rebuilt.
	 */
	public void setActive(boolean activate)
	{
		active = activate;
		updateButtons();
	}
	
	/**
	 * Even channels map to primary row chno / 2 and odd ones to the secondary row, e.g. channel 5
	 * is secondary row 2. Calls arrive before loading, or for rows not yet built, are ignored.
	 */
	public void updateLabel(int chno)
	{
		if (timeText.getText().length() == 0)
			return;
		
		ArrayList<Map<String, String>> rows;
		InstantAdapter adapter;
		int index = chno / 2;
		
		if (chno % 2 == 0) {
			if (index >= primaryRows.size())
				return;
			rows = primaryRows;
			adapter = primaryAdapter;
		} else {
			if (index >= secondaryRows.size())
				return;
			rows = secondaryRows;
			adapter = secondaryAdapter;
		}
		if (updateRow(rows, index, chno, 1) != 0)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Only the value and status are compared here. Buttons are refreshed even when the row does
	 * not exist, so the acknowledge icon follows the current channel data.
	 */
	public void updateValue(int chno)
	{
		if (timeText.getText().length() == 0)
			return;
		
		ArrayList<Map<String, String>> rows;
		InstantAdapter adapter;
		int index = chno / 2;
		
		if (chno % 2 == 0) {
			rows = primaryRows;
			adapter = primaryAdapter;
		} else {
			rows = secondaryRows;
			adapter = secondaryAdapter;
		}
		if (index < rows.size() && updateRow(rows, index, chno, 2) != 0)
			adapter.notifyDataSetChanged();
		updateButtons();
	}
	
}
