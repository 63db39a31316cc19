/*
 * Shows a device information page: a header telling whether a configuration is loaded, with its
 * clock time, and a two-column list of up to fourteen fixed entries read from the application's
 * shared config. refresh decides between clearing the list and building it. updateEntry adds or
 * updates one row. formatValue turns each raw value into display text and also updates the header
 * and the signal-quality state. rowPositions maps each entry id to its list row so that later
 * updates change rows in place, and the host activity supplies icon handling, status requests and
 * page subscription through DeviceListener.
 */
package be.meldavex.lelogger.lemainclient;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import be.meldavex.lelogger.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DeviceFragment extends Fragment implements View.OnClickListener {

    private DeviceConfig config;
    private DeviceListener listener;
    private ImageView refreshButton;
    private String[] labels;
    /**
     * Quality names, indexed 0 to 5 by the signal bands worked out in formatValue.
     */
    private String[] qualityNames;
    private TextView loadedText;
    private TextView timeText;
    private EntryAdapter listAdapter;
    private ArrayList<Map<String, String>> entries = new ArrayList<>();
    private int[] rowPositions;
    private boolean refreshing;
    /**
     * Display text for item 13 while a signal level is known, and empty otherwise; while it is
     * non-empty, item 11 is hidden.
     */
    private String qualityText;
    /**
     * Label of item 13 as read from resources, restored when item 10 carries no signal level.
     */
    private String defaultLabel;


    public DeviceFragment() {
        // Required empty public constructor
    }


    private HashMap<String, String> createEntry(String label, String value) {
        HashMap<String, String> item = new HashMap<>();
        item.put("label", label);
        item.put("value", value);
        return item;
    }


    /**
     * Returns the text for entry item, or an empty string when no row should be shown. Item 0 also
     * sets the header, and an empty value for it means no configuration is loaded. Items 10, 11
     * and 13 depend on each other, so item 10 must be formatted before 11 and 13 to affect them;
     * the ascending loop in refresh keeps that order.
     */
    private String formatValue(int item) {
        String text = config.getDeviceInfo(item);
        if (item == 0) {
            if (text.isEmpty()) {
                loadedText.setTextColor(Color.GRAY);
                loadedText.setText(R.string.label_config_not_load);
                timeText.setText("");
            } else {
                loadedText.setTextColor(Color.DKGRAY);
                loadedText.setText(R.string.label_device_loc_clock);
                timeText.setText(config.getEventTime());
            }
        } else {
            if (item != 10) {
                // Item 11 is hidden while a quality text exists, and item 13 shows that text in
                // place of its own value.
                if (item == 11 && !qualityText.isEmpty())
                    return "";
                return (item != 13 || qualityText.isEmpty() ? text : qualityText);
            }

            // Item 10 holds the signal level: it is shown as a quality name under item 13
            if (!text.contains("0.0.1.")) {
                labels[13] = defaultLabel;
                qualityText = "";
                return text;
            }

            // The number after the first six characters is parsed and banded: 99 gives 0, below 2
            // gives 1, 2 to 9 gives 2, 10 to 14 gives 3, 15 to 19 gives 4, and 20 and up gives 5.
            // For example, a level of 12 gives qualityNames[3] followed by "(12)".
            int signal = Integer.parseInt(text.substring(6));
            int index = 2;
            if (signal == 99)
                index = 0;
            else if (signal < 2)
                index = 1;
            else if (signal >= 10)
                index = (signal < 15) ? 3 : (signal < 20 ? 4 : 5);
            // The new label is used only when the row for item 13 is first created, because
            // updateEntry changes values, not labels.
            labels[13] = getString(R.string.label_device_si_quality);
            qualityText = qualityNames[index] + " (" + signal + ")";
            // Empty, so item 10 gets no row of its own.
            return "";
        }
        return text;
    }


    private void updateRefreshButton() {
        listener.setIconState(refreshButton, (refreshing ? R.drawable.refresh_green : R.drawable.refresh_grey), refreshing);
    }


    /**
     * Called whenever the loaded configuration may have changed. With no configuration, the list
     * and row map are emptied. With one, rows are built only if the list is empty, so later
     * changes must go through updateEntry.
     */
    public void refresh() {
        int id;

        updateRefreshButton();
        if (formatValue(0).isEmpty()) {
            if (entries.size() > 0) {
                entries.clear();
                listAdapter.notifyDataSetChanged();
                // Resetting the map keeps stale row numbers from pointing past the emptied list.
                Arrays.fill(rowPositions, 0);
            }
        }
        else if (entries.size() == 0)
            for (id = 0; id < 14; id++)
                updateEntry(id);
    }


    public void updateEntry(int id) {
        int index;

        String value = formatValue(id);
        if (value.isEmpty())
            return;

        Boolean changed = false;
        // rowPositions holds the row position plus one, so 0 means the item has no row yet; e.g.
        // the third row added stores 3.
        if (rowPositions[id] == 0)
            index = entries.size();
        else
            index = rowPositions[id] - 1;

        // An index equal to the list size means a new row is appended at the end, and its position
        // plus one is recorded.
        if (index < entries.size()) {
            Map<String, String> item = entries.get(index);
            if (!item.get("value").equals(value)) {
                item.put("value", value);
                entries.set(index, item);
                changed = true;
            }
        } else {
            entries.add(createEntry(labels[id], value));
            rowPositions[id] = entries.size();
            changed = true;
        }

        // The adapter is notified only when something changed, so identical updates cause no
        // redraw.
        if (changed)
            listAdapter.notifyDataSetChanged();
    }


    public void setRefreshing(boolean enabled) {
        refreshing = enabled;
        updateRefreshButton();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting here makes a host that lacks DeviceListener fail at attach time with a clear
            // message.
            listener = (DeviceListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement DeviceListener");
        }
    }


    // ----- [ Event handlers for learned interface ] -----
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_device)
            listener.requestStatusData();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.page_device, container, false);

        loadedText = (TextView) view.findViewById(R.id.device_loaded);
        timeText = (TextView) view.findViewById(R.id.device_time);
        refreshButton = (ImageView) view.findViewById(R.id.btn_device);
        refreshButton.setOnClickListener(this);
        // The tag starts at 0; setIconState receives this view and may rely on it.
        refreshButton.setTag(0);

        // One slot per entry id 0 to 13; all zeros means no rows exist yet.
        rowPositions = new int[14];
        qualityNames = getResources().getStringArray(R.array.values_si_quality);
        labels = getResources().getStringArray(R.array.values_fixed_info);
        // Kept so that item 13 can go back to its resource label after a quality label replaced
        // it.
        defaultLabel = labels[13];

        ListView deviceList = (ListView) view.findViewById(R.id.device_list);
        String[] columns = { "label", "value" };
        listAdapter = new EntryAdapter(getActivity(), entries, android.R.layout.two_line_list_item, columns,
                                       new int[] { android.R.id.text1, android.R.id.text2 });
        deviceList.setAdapter(listAdapter);

        // config must be set before refresh, which reads it through formatValue.
        config = ((MainApp) getActivity().getApplication()).profileStore;
        refresh();
        // Page id 0 stays subscribed while this view exists and is unsubscribed in onDestroyView.
        listener.setSubscribed(0, true);
        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing entries lets refresh rebuild the list when a new view is created.
        entries.clear();
        listAdapter = null;
        refreshButton = null;
        listener.setSubscribed(0, false);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    /**
     * Colors the label line by row position: rows 0 to 2, rows 3 to 7, and rows 8 onwards each get
     * their own color.
     */
    private class EntryAdapter extends SimpleAdapter {

        public EntryAdapter(Context context, ArrayList<Map<String, String>> list, int rowId, String[] keys, int[] ids) {
            super(context, list, rowId, keys, ids);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView first = (TextView) view.findViewById(android.R.id.text1);
            first.setTextColor(Color.parseColor(position < 3 ? "#317031" : (position < 8 ? "#287080" : "#D06C1E")));
            return view;
        }
    }


    /**
     * Callbacks the host activity must provide; setIconState receives the refresh button and
     * whether it should be clickable.
     */
    public interface DeviceListener {
        void requestStatusData();
        int setIconState(ImageView view, int iconId, boolean clickable);
        void setSubscribed(int pageId, boolean subscribed);
    }
}
