/*
 * Draws a time chart of one input's history with AChartEngine. One spinner picks among the
 * repeating channels of the shared device config plus two fixed inputs, and a second spinner picks
 * a history period offered for that input. Selecting an input sets its decimals, rebuilds the
 * period list and draws the chart. Selecting a longer period clears that input's series and, if a
 * period had already been set, asks the host to load data. The dataset and renderer are built once
 * in onCreate and reused across views, while chartView is recreated on every draw; the host
 * supplies loading, screen size, icon state and page subscription through GraphListener.
 */
package be.meldavex.lelogger.lemainclient;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import be.meldavex.lelogger.R;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Activities that contain this fragment must implement the
 * {@link GraphFragment.GraphListener} interface
 * to handle interaction events.
 */
public class GraphFragment extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    private GraphListener listener;
    private DeviceConfig deviceData;
    private GraphData historyStore;
    private String[] fixedInfo;
    private String[] periodNames;
    private Spinner inputSpinner;
    private Spinner periodSpinner;
    private ImageView loadButton;
    private LinearLayout chartLayout;
    private GraphicalView chartView;
    private XYMultipleSeriesDataset chartData;
    private XYMultipleSeriesRenderer chartRenderer;
    private ArrayAdapter<String> inputAdapter;
    private ArrayAdapter<String> periodAdapter;
    /**
     * Channel numbers as strings, row for row with inputLabels; 16 and 17 are the fixed inputs
     * appended after the repeating channels.
     */
    private ArrayList<String> inputNumbers;
    private ArrayList<String> inputLabels;
    private ArrayList<String> periodLabels;
    /**
     * Fraction digits for the selected input: read from channel value 3 for channels below 16, and
     * 2 for fixed inputs.
     */
    private int decimals;
    /**
     * Channel number of the selected input, kept across recreation through onSaveInstanceState.
     */
    private int inputNumber;
    private boolean refreshing;


    public GraphFragment() {
        // Required empty public constructor
    }


    /**
     * Removes the current chart view so that a new one can be added without stacking views.
     */
    private void detachChart() {
        if (chartView != null)
            chartLayout.removeView(chartView);
    }


    /**
     * Offers the first two periods to every channel and adds longer ones according to the
     * channel's interval in minutes; fixed inputs get only the seventh name. For example, 600
     * seconds gives 10 minutes and five periods. The stored range is 1-based, and a range of 0 or
     * one past the list picks the last row.
     */
    private void updatePeriods() {
        periodLabels.clear();
        if (inputNumber < 16) {
            periodLabels.add(periodNames[0]);
            periodLabels.add(periodNames[1]);

            int period = deviceData.getChannelSeconds(inputNumber) / 60;
            if (period >= 3)
                periodLabels.add(periodNames[2]);
            if (period >= 5)
                periodLabels.add(periodNames[3]);
            if (period >= 10)
                periodLabels.add(periodNames[4]);
            if (period >= 30)
                periodLabels.add(periodNames[5]);
        } else
            periodLabels.add(periodNames[6]);

        periodAdapter.notifyDataSetChanged();
        int range = historyStore.getRange(inputNumber);
        if (range == 0 || range > periodLabels.size())
            range = periodLabels.size();
        range--;

        // Re-selecting the current row raises no event, so onItemSelected is called directly to
        // keep the stored range in step.
        if (periodSpinner.getSelectedItemPosition() != range)
            periodSpinner.setSelection(range);
        else
            onItemSelected(periodSpinner, null, range, 0L);
    }


    private void attachChart() {
        if (chartView != null)
            chartLayout.addView(chartView);
    }


    private void updateRefreshButton() {
        listener.setIconState(loadButton, (refreshing ? R.drawable.refresh_green : R.drawable.refresh_grey), refreshing);
        periodSpinner.setEnabled(refreshing);
    }


    /**
     * Draws the selected input's trend series with optional lower and upper limit lines. An empty
     * trend leaves the chart area empty once the old view is removed.
     */
    public void drawChart() {
        XYSeries plot = historyStore.getTrendSeries(inputNumber);
        XYSeries limit1 = historyStore.getMinSeries(inputNumber);
        XYSeries limit2 = historyStore.getMaxSeries(inputNumber);

        detachChart();
        if (plot.getItemCount() > 0) {
            double xStart = plot.getMinX();
            double xEnd = plot.getMaxX();
            chartRenderer.setXAxisMin(xStart);
            chartRenderer.setXAxisMax(xEnd);

            double yMin = plot.getMinY();
            double yMax = plot.getMaxY();

            // -- Get gap and make sure chart is 15% larger than with from both borders
            double delta = 50.0;
            // delta starts at 50 and is divided by ten for each decimal, giving for example 0.5
            // for 2 decimals; it is the smallest span the axis aims to show.
            for (int i = decimals; i > 0; i--)
                delta /= 10.0;
            double yGap = yMax - yMin;
            // A wide range is padded by 15% of the gap on each side. A narrow one is padded so the
            // span reaches delta, but never by less than 15% of delta. For example, 1 decimal
            // gives delta 5; values 20 to 22 have a gap of 2, so the padding is 1.5 and the axis
            // runs from 18.5 to 23.5.
            if (yGap >= delta)
                delta = yGap * 0.15;
            else {
                double minDelta = delta * 0.15;
                delta = (delta - yGap) / 2.0;
                delta = (delta < minDelta ? minDelta : delta);
            }

            // -- Set number format and align to left
            DecimalFormat form = new DecimalFormat("0.######");
            form.setMinimumIntegerDigits(1);
            form.setMaximumIntegerDigits(16);
            form.setMinimumFractionDigits(0);
            // Labels show at most as many fraction digits as the input has decimals.
            form.setMaximumFractionDigits(decimals);
            chartRenderer.setYLabelFormat(form, 0);
            chartRenderer.a(Paint.Align.LEFT);

            // -- Remove old series (if any)
            while (chartData.getSeriesCount() > 0)
                chartData.removeSeries(0);
            // The trend is always the first series, matching the one renderer added in onCreate;
            // renderers after it are removed next so that series and renderers stay paired.
            chartData.addSeries(plot);

            // -- Remove old renderers (if any)
            for (int i = chartRenderer.getSeriesRendererCount(); i > 1; i--)
                chartRenderer.removeSeriesRenderer(chartRenderer.getSeriesRendererAt(i - 1));

            // Reset limit series (if any)
            limit1.clear();
            // Limit series come from historyStore and are refilled on each draw, so old points are
            // cleared first.
            limit2.clear();

            // -- Check limits
            if (deviceData.getChannelInt(inputNumber, 11) != 0) {
                // A nonzero channel value 11 enables limits. Values 12 and 13 give optional lower
                // and upper lines, drawn as flat two-point series across the plot's time span.
                // Each added series gets its own renderer in the same order, and a limit outside
                // the data widens the axis to include it.
                String limit = deviceData.getChannelValue(inputNumber, 12);
                if (!limit.isEmpty()) {
                    double tmpMin = Double.parseDouble(limit);
                    limit1.add(xStart, tmpMin);
                    limit1.add(xEnd, tmpMin);
                    chartData.addSeries(limit1);
                    if (tmpMin < yMin)
                        yMin = tmpMin;
                    XYSeriesRenderer limitRenderer = new XYSeriesRenderer();
                    limitRenderer.setLineWidth(1.5f);
                    limitRenderer.setColor(Color.parseColor("#B71C1C"));
                    limitRenderer.a(false);
                    chartRenderer.addSeriesRenderer(limitRenderer);
                }
                limit = deviceData.getChannelValue(inputNumber, 13);
                if (!limit.isEmpty()) {
                    double tmpMax = Double.parseDouble(limit);
                    limit2.add(xStart, tmpMax);
                    limit2.add(xEnd, tmpMax);
                    chartData.addSeries(limit2);
                    if (tmpMax > yMax)
                        yMax = tmpMax;
                    XYSeriesRenderer limitRenderer = new XYSeriesRenderer();
                    limitRenderer.setLineWidth(1.5f);
                    limitRenderer.setColor(Color.parseColor("#B71C1C"));
                    limitRenderer.a(false);
                    chartRenderer.addSeriesRenderer(limitRenderer);
                }
            }

            // -- Complete settings and render chart
            yMax += delta;
            // The padding, computed from the plot-only gap, is applied after the limits may have
            // widened the range.
            yMin -= delta;
            chartRenderer.setYAxisMin(yMin);
            chartRenderer.setYAxisMax(yMax);
            chartRenderer.e(yMax - yMin);
            // A span of more than one day in milliseconds labels the axis with dates; shorter
            // spans show times of day.
            String format = ((xEnd - xStart) > 86400000.0) ? "d/MM" : "H:mm";
            // A fresh view is made for each draw and attached in place of the one removed above.
            chartView = ChartFactory.getTimeChartView(getActivity(), chartData, chartRenderer, format);
            attachChart();
        }
    }


    /**
     * Replaces the spinner label of one repeating channel after its name changed; a channel
     * without repeat leaves the list untouched.
     */
    public void updateInputLabel(int channel) {
        int input = 0;
        String label;

        // Spinner rows list only repeating channels in channel order, so the row is the count of
        // repeating channels before that channel.
        for (int i = 0; i < deviceData.getChannelCount(); i++)
            if (deviceData.hasRepeat(i)) {
                if (i == channel) {
                    label = deviceData.getChannelValue(channel, 0);
                    inputLabels.set(input, label);
                    inputAdapter.notifyDataSetChanged();
                    break;
                }
                input++;
            }
    }


    public void setRefreshing(boolean enabled) {
        refreshing = enabled;
        updateRefreshButton();
    }


    /**
     * Rebuilds the input spinner from the current config. Repeating channels fill rows in channel
     * order, with labels updated in place, and the two fixed inputs are appended once. The
     * remembered inputNumber is then selected again, so the selection handler can set decimals,
     * periods and the chart.
     */
    public void refreshInputs() {
        updateRefreshButton();

        int count = 0;
        int pos = 0;
        int added = 0;
        String input;

        // Fetch nr of Repeating Inputs from DeviceInfo
        for (int i = 0; i < deviceData.getChannelCount(); i++)
            if (deviceData.hasRepeat(i))
                count++;

        // -------- [ No Repeating Inputs to refresh ] --------
        if (count == 0) {
            // With no repeating channels, nothing is offered, not even the fixed inputs, and the
            // input spinner is disabled.
            detachChart();
            inputNumbers.clear();
            inputLabels.clear();
            inputAdapter.notifyDataSetChanged();
            inputNumber = 0;
            periodLabels.clear();
            periodAdapter.notifyDataSetChanged();
            inputSpinner.setEnabled(false);
            return;
        }

        // -------- [ Fetch & update input labels of Repeating Inputs ] --------
        for (int i = 0; i < deviceData.getChannelCount(); i++)
            if (deviceData.hasRepeat(i)) {
                input = deviceData.getChannelValue(i, 0);
                // added counts both new rows and relabelled rows; it only decides whether the
                // adapter is notified.
                if (inputLabels.size() <= pos) {
                    inputLabels.add(input);
                    inputNumbers.add(Integer.toString(i));
                    added++;
                } else if (!inputLabels.get(pos).equals(input)) {
                    inputLabels.set(pos, input);
                    added++;
                }
                pos++;
            }

        // -------- [ Add fixed Inputs ] --------
        if (inputNumbers.size() > 0) {
            // Fixed inputs 16 and 17 take entries 1 and 2 of the same resource array that labels
            // device entries. Each is added only if it is not listed yet, so repeated calls don't
            // duplicate them.
            pos = inputNumbers.indexOf("16");
            if (pos == -1) {
                inputLabels.add(fixedInfo[1]);
                inputNumbers.add("16");
                added++;
            }
            pos = inputNumbers.indexOf("17");
            if (pos == -1) {
                inputLabels.add(fixedInfo[2]);
                inputNumbers.add("17");
                added++;
            }
        }

        if (added > 0)
            inputAdapter.notifyDataSetChanged();
        inputSpinner.setEnabled(true);
        input = Integer.toString(inputNumber);
        // If inputNumber is not listed, the first listed input is selected.
        pos = inputNumbers.indexOf(input);
        // setSelection triggers onItemSelected when the position changes, and that path sets
        // decimals, periods and the chart.
        inputSpinner.setSelection(pos == -1 ? 0 : pos);
    }


    /**
     * Needs a drawn chart. Opens ViewData for the selected input with its label and unit, using
     * the input number as the request code; fixed inputs always show Volts.
     */
    public void openDataView() {
        if (chartView == null)
            return;

        String extra;
        String label = inputSpinner.getSelectedItem().toString();
        if (inputNumber < 16)
            extra = deviceData.getChannelValue(inputNumber, 2);
        else
            extra = "Volts";
        if (!extra.isEmpty())
            label = label + " [ " + extra + " ]";

        Intent intent = new Intent(getActivity(), ViewData.class);
        intent.putExtra("InputNumber", inputNumber);
        intent.putExtra("InputSelect", label);
        startActivityForResult(intent, inputNumber);
    }


    // ----- [ Event handlers for learned interface ] -----
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (GraphListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GraphListener");
        }
    }


    @Override
    public void onClick(View view) {
        // Passes inputNumber plus one to the host.
        if (view.getId() == R.id.btn_load_graph)
            listener.onGraphRequested(inputNumber + 1);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // inputNumber is restored before the view exists so that refreshInputs can select it
        // again.
        inputNumber = (savedInstanceState != null) ? savedInstanceState.getInt("CurInputNumber") : 0;

        // The dataset and renderer live for the whole fragment rather than one view, so they are
        // set up only here.
        chartData = new XYMultipleSeriesDataset();

        chartRenderer = new XYMultipleSeriesRenderer();
        XYSeriesRenderer plot = new XYSeriesRenderer();
        plot.setLineWidth(1.5f);
        // This first renderer belongs to the trend series; drawChart keeps it and removes any
        // renderers after it.
        chartRenderer.addSeriesRenderer(plot);
        chartRenderer.a(true);
        chartRenderer.b(android.R.attr.windowBackground);
        chartRenderer.y(android.R.attr.windowBackground);

        // listener is already set here because onAttach runs before onCreate. Large screens get
        // wider margins and larger sizes.
        if (listener.isLargeScreen()) {
            chartRenderer.setMargins(new int[]{25, 25, 60, 25});
            chartRenderer.a(36f);
            chartRenderer.b(36f);
        } else {
            chartRenderer.setMargins(new int[]{25, 25, 40, 25});
            chartRenderer.a(28f);
            chartRenderer.b(28f);
        }
        chartRenderer.b(true);
        chartRenderer.c(50);
        chartRenderer.d(Color.DKGRAY);
        chartRenderer.z(Color.DKGRAY);
        chartRenderer.e(Color.DKGRAY);
        chartRenderer.a(0, Color.DKGRAY);
        chartRenderer.f(false);
        chartRenderer.g(false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.page_graphic, container, false);
        // The same array that DeviceFragment uses for labels; entries 1 and 2 name the fixed
        // inputs.
        fixedInfo = getResources().getStringArray(R.array.values_fixed_info);
        // Seven period names; the stored range of an input is a name's index plus one.
        periodNames = new String[7];
        periodNames[0] = getString(R.string.label_graphic_value1);
        periodNames[1] = getString(R.string.label_graphic_value2);
        periodNames[2] = getString(R.string.label_graphic_value3);
        periodNames[3] = getString(R.string.label_graphic_value4);
        periodNames[4] = getString(R.string.label_graphic_value5);
        periodNames[5] = getString(R.string.label_graphic_value6);
        periodNames[6] = getString(R.string.label_graphic_value7);

        // -- Layout elements --
        chartLayout = (LinearLayout) view.findViewById(R.id.chart);
        inputNumbers = new ArrayList<>();
        inputLabels = new ArrayList<>();
        inputAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, inputLabels);
        inputAdapter.setDropDownViewResource(R.layout.spinner_drop);
        inputSpinner = (Spinner) view.findViewById(R.id.sp_select_input);
        inputSpinner.setOnItemSelectedListener(this);
        inputSpinner.setAdapter(inputAdapter);

        periodLabels = new ArrayList<>();
        periodAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, periodLabels);
        periodAdapter.setDropDownViewResource(R.layout.spinner_drop);
        periodSpinner = (Spinner) view.findViewById(R.id.sp_graph_period);
        periodSpinner.setOnItemSelectedListener(this);
        periodSpinner.setAdapter(periodAdapter);

        loadButton = (ImageView) view.findViewById(R.id.btn_load_graph);
        loadButton.setOnClickListener(this);
        loadButton.setTag(0);

        // deviceData and historyStore must be set before refreshInputs, which reads both.
        MainApp app = (MainApp) getActivity().getApplication();
        deviceData = app.profileStore;
        historyStore = app.historyStore;
        refreshInputs();
        // Page id 3 stays subscribed while this view exists; onDestroyView unsubscribes it.
        listener.setSubscribed(3, true);
        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // chartView is cleared so that openDataView does nothing until a chart is drawn again.
        detachChart();
        chartView = null;
        chartLayout = null;
        inputAdapter = null;
        periodAdapter = null;
        inputNumbers = null;
        inputLabels = null;
        periodLabels = null;
        inputSpinner = null;
        periodSpinner = null;
        loadButton = null;
        listener.setSubscribed(3, false);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int range;
        if (parent == inputSpinner) {
            // Periods are rebuilt before drawing because updatePeriods may change the stored range
            // through the period handler.
            inputNumber = Integer.parseInt(inputNumbers.get(position));
            decimals = (inputNumber < 16) ? Integer.parseInt(deviceData.getChannelValue(inputNumber, 3)) : 2;
            updatePeriods();
            drawChart();
        } else if (parent == periodSpinner) {
            // Matches the selected label against periodNames from the end, so the stored range is
            // the name's index plus one; the fixed-input name at index 6, for example, gives 7. A
            // longer range clears the series and removes the chart. A load is requested unless no
            // range had been stored yet.
            String label = periodSpinner.getSelectedItem().toString();
            range = historyStore.getRange(inputNumber);
            for (int i = periodNames.length; i > 0; i--)
                if (periodNames[i - 1].equals(label)) {
                    if (range != i) {
                        historyStore.setRange(inputNumber, i);
                        if (i > range) {
                            historyStore.clearSeries(inputNumber);
                            detachChart();
                        }
                        if (range != 0)
                            onClick(loadButton);
                    }
                    break;
                }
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
        outState.putInt("CurInputNumber", inputNumber);
    }


    // ---------- [ Callback Interface Definitions for learned interface ] ----------
    public interface GraphListener {
        /**
         * Receives inputNumber plus one from onClick.
         */
        void onGraphRequested(int channel);
        boolean isLargeScreen();
        int setIconState(ImageView view, int iconId, boolean clickable);
        void setSubscribed(int pageId, boolean subscribed);
    }
}
