/*
 * Shows the event log from the application's shared EventLog in a list, with one spinner that
 * filters lines by the event code inside each line and another that picks how far back to load.
 * updateSpinners fills both spinners once a device start time is known and keeps the period
 * spinner in step with the log. Selections flow through onItemSelected, which may clear the log,
 * refilter the list or ask the host to load events. The filter choice survives recreation through
 * the saved instance state, and the host supplies loading, icon state and page subscription
 * through EventsListener.
 */
package be.meldavex.lelogger.lemainclient;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import be.meldavex.lelogger.R;

import java.util.ArrayList;

/**
 * Activities that contain this fragment must implement the
 * {@link EventsFragment.EventsListener} interface
 * to handle interaction events.
 */
public class EventsFragment extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    private EventsListener listener;
    private DeviceConfig deviceData;
    private EventLog eventLog;
    /**
     * 0 shows every line, 1 shows only lines whose code is 0, and any other value shows only lines
     * whose code is above 0; the value matches the filter spinner position.
     */
    private int filterMode;
    private Spinner filterSpinner;
    private Spinner periodSpinner;
    private ImageView loadButton;
    private ArrayAdapter<String> filterAdapter;
    private ArrayAdapter<String> periodAdapter;
    private ArrayAdapter<String> eventsAdapter;
    private ArrayList<String> filterItems;
    private ArrayList<String> periodItems;
    private ArrayList<String> eventItems;
    private boolean refreshing;


    public EventsFragment() {
        // Required empty public constructor
    }


    /**
     * The period spinner is enabled only while refreshing is true, in step with the load button's
     * clickable state.
     */
    private void updateRefreshButton() {
        listener.setIconState(loadButton, (refreshing ? R.drawable.refresh_green : R.drawable.refresh_grey), refreshing);
        periodSpinner.setEnabled(refreshing);
    }


    /**
     * Rebuilds the visible list from the whole log each time. When a filter is active, the code is
     * the two characters at offsets 21 and 22 of a line, so each line must be at least 23
     * characters long and have digits there. For example, code 05 passes filter 2 but not filter
     * 1.
     */
    public void refreshEventList() {
        eventItems.clear();
        for (int i = 0; i < eventLog.getEntries().size(); i++) {
            String line = eventLog.getEntries().get(i);
            if (filterMode != 0) {
                int code = Integer.parseInt(line.substring(21, 23));
                if (filterMode == 1) {
                    if (code != 0)
                        continue;
                } else if (code <= 0)
                    continue;
            }
            eventItems.add(line);
        }
        eventsAdapter.notifyDataSetChanged();
    }


    public void setRefreshing(boolean enabled) {
        refreshing = enabled;
        updateRefreshButton();
    }


    /**
     * Called when device data or the log period may have changed. Without a start time, the filter
     * is disabled, the list is redrawn from the current log, and the period spinner is left as it
     * is.
     */
    public void updateSpinners() {
        updateRefreshButton();
        if (deviceData.startTime == 0) {
            filterSpinner.setEnabled(false);
            refreshEventList();
            return;
        }

        // Filling the lists only when they are empty keeps repeated calls from adding duplicate
        // rows.
        if (filterItems.size() == 0) {
            filterItems.add(getString(R.string.label_all_events));
            filterItems.add(getString(R.string.label_sys_events));
            filterItems.add(getString(R.string.label_inp_events));
            filterAdapter.notifyDataSetChanged();
            // Restores the filter mode read in onCreate once the spinner has rows to select.
            filterSpinner.setSelection(filterMode);
            filterSpinner.setEnabled(true);
        }

        if (periodItems.size() == 0) {
            periodItems.add(getString(R.string.label_graphic_value3));
            periodItems.add(getString(R.string.label_graphic_value4));
            periodItems.add(getString(R.string.label_graphic_value5));
            periodItems.add(getString(R.string.label_graphic_value6));
            periodAdapter.notifyDataSetChanged();
        }

        // Log periods are 1-based and the spinner is 0-based. A period of 0, or one past the four
        // rows, falls back to period 2. For example, period 4 selects row 3, and period 0 selects
        // row 1.
        int period = eventLog.getPeriod();
        if (period == 0 || period > periodItems.size())
            period = 2;
        period--;

        // Setting the position that is already selected raises no selection event, so
        // onItemSelected is called directly to keep the log period in step.
        if (periodSpinner.getSelectedItemPosition() != period)
            periodSpinner.setSelection(period);
        else
            onItemSelected(periodSpinner, null, period, 0L);
    }


    // ----- [ Event handlers for learned interface ] -----
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (EventsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement EventsListener");
        }
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_load_event)
            listener.loadEvents();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // filterMode is restored here, before onCreateView, so that updateSpinners can select it.
        filterMode = savedInstanceState == null ? 0 : savedInstanceState.getInt("CurEventsFilter");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.page_event, container, false);

        MainApp app = (MainApp) getActivity().getApplication();
        deviceData = app.profileStore;
        eventLog = app.eventLog;

        filterItems = new ArrayList<>();
        filterAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, filterItems);
        filterAdapter.setDropDownViewResource(R.layout.spinner_drop);
        filterSpinner = (Spinner) view.findViewById(R.id.sp_filter_event);
        filterSpinner.setOnItemSelectedListener(this);
        filterSpinner.setAdapter(filterAdapter);

        periodItems = new ArrayList<>();
        periodAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, periodItems);
        periodAdapter.setDropDownViewResource(R.layout.spinner_drop);
        periodSpinner = (Spinner) view.findViewById(R.id.sp_event_period);
        periodSpinner.setOnItemSelectedListener(this);
        periodSpinner.setAdapter(periodAdapter);

        loadButton = (ImageView) view.findViewById(R.id.btn_load_event);
        loadButton.setOnClickListener(this);
        loadButton.setTag(0);

        eventItems = new ArrayList<>();
        // The list adapter shares eventItems, so refreshEventList only has to refill that list and
        // notify.
        eventsAdapter = new ArrayAdapter<>(getActivity(), R.layout.row_event, R.id.one_event, eventItems);
        ListView list = (ListView) view.findViewById(R.id.event_list);
        list.setAdapter(eventsAdapter);

        // The lists and adapters must exist before updateSpinners runs, because it uses them and
        // may call onItemSelected.
        updateSpinners();
        // Page id 4 stays subscribed while this view exists; onDestroyView unsubscribes it.
        listener.setSubscribed(4, true);
        return view;
    }


    @Override
    public void onDestroyView() {
        // View fields are dropped here, so refreshEventList, updateSpinners and setRefreshing
        // should only be called while a view exists.
        super.onDestroyView();
        filterAdapter = null;
        periodAdapter = null;
        eventsAdapter = null;
        filterItems = null;
        periodItems = null;
        eventItems = null;
        filterSpinner = null;
        periodSpinner = null;
        loadButton = null;
        listener.setSubscribed(4, false);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    // ---------- [ Interface Builders ] ----------
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A changed period is stored 1-based. A longer period empties the log and the list first.
        // If a period was already set, onClick then asks the host for events; when the stored
        // period was 0, no load is requested. For example, moving from row 1 to row 3 sets period
        // 4, clears the log and triggers a load.
        if (parent == periodSpinner) {
            int curPeriod;
            int newPeriod = position + 1;
            if ((curPeriod = eventLog.getPeriod()) != newPeriod) {
                eventLog.setPeriod(newPeriod);
                if (newPeriod > curPeriod) {
                    eventLog.clear();
                    refreshEventList();
                }
                if (curPeriod != 0)
                    onClick(loadButton);
            }
        } else if (parent == filterSpinner) {
            // The position maps directly to the filter modes described for filterMode.
            filterMode = position;
            refreshEventList();
        }

    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do Nothing
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key.
        outState.putInt("CurEventsFilter", filterMode);
    }

    // ---------- [ Callback Interface Definitions ] ----------
    public interface EventsListener {
        /**
         * Asked to fetch events when the load button is clicked, or when the period changes after
         * one was already set.
         */
        void loadEvents();
        int setIconState(ImageView view, int iconId, boolean clickable);
        void setSubscribed(int pageId, boolean subscribed);
    }
}
