package be.meldavex.lelogger.lemainclient;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import be.meldavex.lelogger.R;
import be.meldavex.lelogger.ledevicepicker.DeviceList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;

import eco16.Eco16Logger;
import eco16.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app on a Robolectric phone beside the logger stand-in, whose state is a fresh copy of the
 * sample for each test; the steps a user takes, shared by the job tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected MainApp app;
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;
    protected Eco16Logger logger;
    /** The app's data folder on the phone's storage. */
    protected File dataDir;

    @Before
    public void setUpPhone() throws Exception {
        File state = tmp.newFolder("logger");
        for (File f : new File("stubs/host/sample").listFiles()) {
            Files.copy(f.toPath(), new File(state, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        System.setProperty("eco16.dir", state.getPath());
        app = (MainApp) RuntimeEnvironment.getApplication();
        File storage = tmp.newFolder("storage");
        Host.prepare(app, storage);
        dataDir = new File(storage, "Examplecorp/LeLogger");
        logger = Eco16Logger.get(app);
    }

    @After
    public void tearDownPhone() {
        System.clearProperty("eco16.dir");
    }

    protected void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle(2000);
    }

    protected void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle(1000);
    }

    /** Connect button, the picker's scan, and a tap on the logger in its list. */
    protected void pickLogger() {
        click(R.id.btn_connect);
        idle(3000);
        DeviceList list = (DeviceList) activity.getFragmentManager().findFragmentById(R.id.device_picker_id);
        assertNotNull("the picker lists devices", list);
        ListView rows = list.getListView();
        View row = rows.getAdapter().getView(0, null, rows);
        rows.performItemClick(row, 0, 0);
        idle(1000);
    }

    /** Picks the logger and waits until it is bonded and its Device page has been read. */
    protected void connect() {
        pickLogger();
        idle(5000);
    }

    protected void selectTab(int position) {
        activity.getActionBar().setSelectedNavigationItem(position);
        idle(5000);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T page(int position) {
        return (T) activity.pagerAdapter.instantiateItem(activity.pager, position);
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Answers the latest dialog with a button, after typing text in its field, if given. */
    protected void answer(int button, String text) {
        AlertDialog d = dialog();
        if (text != null) {
            ((EditText) d.findViewById(R.id.alert_edit)).setText(text);
        }
        d.getButton(button).performClick();
        idle(1000);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected int tag(int id) {
        return (Integer) activity.findViewById(id).getTag();
    }

    /** A list's rows, as label = value, one a line. */
    protected String listText(int listId) {
        ListAdapter rows = ((ListView) activity.findViewById(listId)).getAdapter();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) rows.getItem(i);
            all.append(row.get("label")).append(" = ").append(row.get("value")).append('\n');
        }
        return all.toString();
    }

    /** Picks an options menu item, once the menu as the activity prepares it offers it. */
    protected void option(int id) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        assertTrue(item.getTitle() + " offered", item.isVisible() && item.isEnabled());
        activity.onOptionsItemSelected(item);
        idle(1000);
    }

    /** Changes a file of the logger's state, and has the stand-in power up again from it. */
    protected void loggerState(String name, String from, String to) throws Exception {
        File file = new File(logger.dir(), name);
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains(from));
        Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
        Eco16Logger.get(this);
        logger = Eco16Logger.get(app);
    }

    protected void yes() {
        answer(DialogInterface.BUTTON_POSITIVE, null);
    }
}
