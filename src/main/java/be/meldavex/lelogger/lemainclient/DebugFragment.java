/*
 * Shows the application's shared debug log: whether it has been loaded, its load time and its
 * text, with a refresh button that asks the host activity to load debug data. The host drives the
 * page through setLoading, which restyles the button, and refreshInfo or refresh, which redraw the
 * text from the log. The page subscribes with page id 5 between view creation and view
 * destruction.
 */
package be.meldavex.lelogger.lemainclient;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import be.meldavex.lelogger.R;

/**
 * This page displays the debugging information between the application and
 * the device.
 */
public class DebugFragment extends Fragment implements View.OnClickListener {

    private LogBuffer debugData;
    private OnPageDebugListener listener;

    private TextView loadedText;
    private TextView timeText;
    private TextView viewText;
    private ImageView loadButton;
    /**
     * Set only through setLoading. While true the refresh icon is green and clickable; otherwise
     * it is grey and inert.
     */
    private boolean loading;

    /**
     * Callbacks the hosting activity must provide
     */
    public interface OnPageDebugListener {
        int setIconState(ImageView view, int iconId, boolean clickable);

        void setSubscribed(int pageId, boolean subscribed);

        void loadDebug();
    }

    private void updateRefreshIcon() {

        if (loading) {
            listener.setIconState(loadButton, R.drawable.refresh_green, true);
        } else { // disabled
            listener.setIconState(loadButton, R.drawable.refresh_grey, false);
        }
    }

    /**
     * Update display from content of the debug object.
     */
    public void refreshInfo() {
        String msg;
        // An empty last-loaded string means nothing has been loaded yet. In that case the status
        // shows "not loaded" in grey and the time field is left blank.
        msg = debugData.getLastLoaded();
        if (msg.isEmpty()) {
            loadedText.setTextColor(Color.GRAY);
            loadedText.setText(R.string.label_config_not_load);
        } else {
            loadedText.setTextColor(Color.DKGRAY);
            loadedText.setText(getString(R.string.label_debug_loaded));
        }
        // The time field shows the last-loaded string exactly as the log returns it.
        timeText.setText(msg);
        viewText.setText(debugData.getContent());
    }

    /**
     * Manage the state, in order to activate icon according to it
     */
    public void setLoading(boolean state) {
        loading = state;
        updateRefreshIcon();
    }

    /**
     * Refresh display represented by the page (icons and descriptions)
     */
    public void refresh() {
        // Both steps use the view references, so refresh is valid only between onCreateView and
        // onDestroyView.
        updateRefreshIcon();
        refreshInfo();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnPageDebugListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPageDebugListener");
        }
    }

    @Override
    public void onClick(View v) {
        // The click is matched by view id, not by comparing the stored button reference.
        if (v.getId() == R.id.btn_load_debug) {
            listener.loadDebug();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.page_debug, container, false);
        MainApp app = (MainApp) getActivity().getApplication();
        // The log is taken from the application each time the view is created, so a recreated view
        // shows the same data.
        debugData = app.debugLog;
        loadedText = (TextView) v.findViewById(R.id.debug_loaded);
        timeText = (TextView) v.findViewById(R.id.debug_time);
        viewText = (TextView) v.findViewById(R.id.debug_view);
        loadButton = (ImageView) v.findViewById(R.id.btn_load_debug);
        loadButton.setOnClickListener(this);
        loadButton.setTag(0);
        // Called only after all views are looked up, because refreshInfo writes to each of them.
        refresh();
        listener.setSubscribed(5, true);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The views are dropped here, so refreshInfo must not be called until the view is created
        // again.
        loadedText = null;
        timeText = null;
        viewText = null;
        loadButton = null;
        listener.setSubscribed(5, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
    }

}
