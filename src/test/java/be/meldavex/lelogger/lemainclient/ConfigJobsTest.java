/*
 * Drives the Config page the way a user would, on the phone and logger that AppTest sets up. Each
 * test starts the activity, usually connects, and opens the second tab. A row tap or a failed
 * check only records the editor intent the activity asks to start, so the test builds that editor
 * from the intent, works its fields, and hands the editor's result back to its caller by hand.
 * Assertions read the list rows, the status text, the drawable tags of the buttons, the latest
 * toast and the latest dialog title. Some tests edit the logger's config.xml before starting, and
 * others write slots of app.profileStore directly to reach a state quickly.
 */
package be.meldavex.lelogger.lemainclient;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import be.meldavex.lelogger.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Config page's jobs: download, edit, check, upload and model files, the logger answering. */
public class ConfigJobsTest extends AppTest {

    /**
     * Goes through the shadow because AlertDialog gives no title getter; String.valueOf turns a
     * missing title into "null", so the test fails on the comparison rather than with an
     * exception.
     */
    private String title() {
        return String.valueOf(shadowOf(dialog()).getTitle());
    }

    /**
     * Scans every dialog shown so far, not only the latest, because the PIN and submit dialogs can
     * be shown after the progress dialog.
     */
    private boolean downloadShown() {
        // Any ProgressDialog counts as the download dialog, since no other job in these tests
        // shows one before the Config page is checked.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) return true;
        }
        return false;
    }

    /**
     * The place where the app keeps the configuration it downloaded; a copy written here before
     * start() is what the cache test relies on.
     */
    private File cache() {
        return new File(dataDir, "Config/cfg-001042.xml");
    }

    private String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The logger's config.xml with another name, as a file of the phone. */
    private void copyRenamed(File to, String name) throws Exception {
        // Creates the Config or Model folder first, because Files.write does not create parent
        // directories.
        to.getParentFile().mkdirs();
        // Replaces every occurrence of "Boiler room", so the copy differs from the logger's file
        // only in its name.
        Files.write(to.toPath(), read(new File(logger.dir(), "config.xml"))
                .replace("Boiler room", name).getBytes(StandardCharsets.UTF_8));
    }
    /** Connected, on the Config page with the logger's configuration. */
    private void onConfigPage() {
        // connect() waits long enough for bonding and the Device page read; the download starts
        // only when selectTab(1) leaves that page.
        start();
        connect();
        selectTab(1);
    }

    /** A tap on a row of the Config page: the editor it asks for. */
    private IntentForResult open(int row) {
        ListView list = (ListView) activity.findViewById(R.id.config_list);
        // Uses the row index as both position and id; the click is recorded rather than launching
        // anything.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // Takes the intent from the shadow's queue, so each request is seen once and the next call
        // returns the next one.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private <T extends Activity> T editor(Class<T> type, IntentForResult request) {
        // Fails early if the row opened a different editor than the test expects.
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        // Builds the editor with the very intent the activity sent, so it reads the same extras,
        // such as InputNumber and EditErrorID.
        return Robolectric.buildActivity(type, request.intent).setup().get();
    }

    /** The user types in a field of an editor. */
    private void type(Activity editor, int id, String text) {
        EditText field = editor.findViewById(id);
        // The field must accept focus the way a user's tap would give it, before its text changes.
        assertTrue(field.requestFocus());
        field.setText(text);
    }

    /** The editor closes (up button) and its result comes back to its caller. */
    private void close(Activity editor, Activity caller, IntentForResult request) {
        // The home item acts as the up button; the editor must finish on it, or no result is
        // handed back.
        shadowOf(editor).clickMenuItem(android.R.id.home);
        assertTrue(editor.isFinishing());
        // Passes the editor's result code and intent to the caller's onActivityResult; idle then
        // lets the caller redraw its rows.
        shadowOf(caller).receiveResult(request.intent, shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
        idle(1000);
    }

    private void rename(String name) {
        // Row 0 is General; rows 1, 2, 3 and on are Alarms, Input 1, Input 2 and so on.
        IntentForResult request = open(0);
        EditGeneral general = editor(EditGeneral.class, request);
        type(general, R.id.value_device_name, name);
        close(general, activity, request);
    }

    /** Check button, then the upload button it became, and yes to the submit dialog. */
    private void checkAndSubmit() {
        // The first click only checks; after a good check the same button carries upload_green,
        // and only the second click submits.
        click(R.id.btn_write);
        assertEquals("Configuration checked", toast());
        assertEquals(R.drawable.upload_green, tag(R.id.btn_write));
        click(R.id.btn_write);
        assertEquals("Settings changed", title());
        yes();
    }

    @Test
    public void leavingTheDevicePageDownloadsAndCachesTheLoggersConfig() throws Exception {
        onConfigPage();
        assertTrue("the download dialog was shown", downloadShown());
        // Each input row reads as "[ type ] name", in input order, after the General and Alarms
        // rows.
        assertEquals("General = Boiler room\nAlarms = Alarm profiles : 1\n"
                + "Input 1 = [ Voltage 0-10 V ] Temperature\nInput 2 = [ Current 0-20 mA ] Humidity\n"
                + "Input 3 = [ Counter ] Water\nInput 4 = [ Digital ] Mains\n", listText(R.id.config_list));
        assertEquals("Configuration loaded", text(R.id.config_loaded));
        assertEquals("ECO16: Boiler room", text(R.id.device_name));
        String cached = read(cache());
        // The cached file must keep the revision and the name the logger sent.
        assertTrue(cached, cached.contains("<rev>1748649600</rev>") && cached.contains("name=\"Boiler room\""));
        // The stand-in sends a config with its true CRC: a mismatch (error_download_failed) can't be provoked.
    }

    @Test
    public void aCachedConfigIsUsedWithoutDownload() throws Exception {
        // A renamed copy in the cache can only show on the list if the app reads it instead of
        // downloading the logger's file.
        copyRenamed(cache(), "Boiler room (cached)");
        onConfigPage();
        assertFalse("no download dialog", downloadShown());
        assertTrue(listText(R.id.config_list), listText(R.id.config_list).startsWith("General = Boiler room (cached)\n"));
        assertEquals("Configuration loaded", text(R.id.config_loaded));
    }

    @Test
    public void editingGeneralShowsTheNameAndUndoPutsItBack() {
        onConfigPage();
        rename("Boiler room 2");
        assertTrue(listText(R.id.config_list), listText(R.id.config_list).startsWith("General = Boiler room 2\n"));
        // Editing switches the status to modified and the write button to check_green; nothing has
        // been checked yet.
        assertEquals("Configuration modified", text(R.id.config_loaded));
        assertEquals(R.drawable.check_green, tag(R.id.btn_write));

        // Undo asks for confirmation with the "Settings changed" dialog before it restores the
        // loaded values.
        click(R.id.btn_undo);
        assertEquals("Settings changed", title());
        yes();
        assertTrue(listText(R.id.config_list), listText(R.id.config_list).startsWith("General = Boiler room\n"));
        assertEquals("Configuration loaded", text(R.id.config_loaded));
        assertEquals(R.drawable.undo_grey, tag(R.id.btn_undo));
    }

    @Test
    public void definingASecondAlarmProfileShowsOnTheAlarmsRow() throws Exception {
        // With alpro="2" the configuration has room for two profiles, and the second one has no
        // apf element yet.
        loggerState("config.xml", "alpro=\"1\"", "alpro=\"2\"");
        onConfigPage();
        IntentForResult alarmRequest = open(1);
        EditAlarm alarms = editor(EditAlarm.class, alarmRequest);
        ListView profiles = alarms.findViewById(R.id.prof_list);
        // The second row of the profile list is shown as not defined until its editor enables it.
        assertEquals("Profile 2     (not defined)", profiles.getAdapter().getItem(1));
        profiles.performItemClick(profiles.getAdapter().getView(1, null, profiles), 1, 1);
        IntentForResult profileRequest = shadowOf(alarms).getNextStartedActivityForResult();
        EditProfile profile = editor(EditProfile.class, profileRequest);
        profile.findViewById(R.id.enable_profile).performClick();
        profile.findViewById(R.id.enable_prof_relay).performClick();
        // Closes the inner editor first, so EditAlarm sees the defined profile before it returns
        // its own result to the activity.
        close(profile, alarms, profileRequest);
        assertEquals("Profile 2     (defined)", profiles.getAdapter().getItem(1));
        close(alarms, activity, alarmRequest);

        assertTrue(listText(R.id.config_list), listText(R.id.config_list).contains("Alarms = Alarm profiles : 2\n"));
        assertEquals("Configuration modified", text(R.id.config_loaded));
    }

    @Test
    public void alarmsOnWithNoProfileDefinedStillOpenTheirEditor() throws Exception {
        // Removes the only profile and points the alarm at profile 0, giving alarms that are on
        // with no profile behind them.
        loggerState("config.xml", "<apf pos=\"1\" enaRL=\"1\" enaR1=\"1\" />", "");
        loggerState("config.xml", "<alr ena=\"1\" apf=\"1\"", "<alr ena=\"1\" apf=\"0\"");
        onConfigPage();
        EditAlarm alarms = editor(EditAlarm.class, open(1));
        assertFalse(alarms.isFinishing());
        // The alarm's profile slot (setting 29) must stay "0"; the editor opens with it and does
        // not finish.
        assertEquals("0", app.profileStore.getSetting(29));
    }

    @Test
    public void stabilisationTypedDigitByDigitIsKept() throws Exception {
        // Starts from a stored value of 100, so each keystroke gives an intermediate value that
        // differs from the start: 3, then 30, then 300.
        loggerState("config.xml", "vloop=\"0\"", "vloop=\"100\"");
        onConfigPage();
        EditGeneral general = editor(EditGeneral.class, open(0));
        type(general, R.id.value_device_stabil, "3");
        EditText field = general.findViewById(R.id.value_device_stabil);
        field.append("0");
        field.append("0");
        assertEquals("300", field.getText().toString());
        // The field and setting 55 must both end as 300, not at one of the shorter values typed on
        // the way.
        assertEquals("300", app.profileStore.getSetting(55));
    }

    @Test
    public void secondsLeaveThePeriodUnitsWhenTheModeNoLongerOffersThem() throws Exception {
        // Stores period unit 0 for T1 before start; the test then switches the mode to one whose
        // unit list starts at another unit.
        loggerState("config.xml", "unit1=\"1\"", "unit1=\"0\"");
        onConfigPage();
        EditGeneral general = editor(EditGeneral.class, open(0));
        Spinner mode = general.findViewById(R.id.sp_device_mode);
        // Sends a touch to the spinner first, so that the editor takes the next selection as the
        // user's change rather than its own set-up.
        general.onTouch(mode, null);
        mode.setSelection(1);
        idle(500);
        assertEquals("1", app.profileStore.getSetting(3));
        // Setting 7 moves from 0 to 1, and the unit spinner shows its first entry, which under the
        // new mode stands for 1.
        assertEquals("1", app.profileStore.getSetting(7));
        assertEquals(0, ((Spinner) general.findViewById(R.id.sp_period_unit1)).getSelectedItemPosition());
    }

    @Test
    public void aStoredStorageTheInputTypeDoesNotOfferIsReset() throws Exception {
        // Input 3 becomes type 6 and input 4 is given storage 2, a choice that input 4's own type
        // then no longer offers.
        loggerState("config.xml", "type=\"7\" name=\"Water\"", "type=\"6\" name=\"Water\""); // a digital pair
        loggerState("config.xml", "name=\"Mains\" ndec=\"0\"", "name=\"Mains\" ndec=\"0\" rec=\"2\"");
        onConfigPage();
        // Row 5 is Input 4.
        EditInput input = editor(EditInput.class, open(5));
        assertEquals(0, ((Spinner) input.findViewById(R.id.sp_input_storage)).getSelectedItemPosition());
        // The reset reaches the stored configuration as well: slot 7 of the fourth channel, the
        // storage slot, is back to "0".
        assertEquals("0", app.profileStore.getChannelValue(3, 7));
    }

    @Test
    public void renamingAnInputShowsOnItsRow() {
        onConfigPage();
        IntentForResult request = open(2);
        EditInput input = editor(EditInput.class, request);
        assertEquals("Temperature", ((EditText) input.findViewById(R.id.value_input_name)).getText().toString());
        type(input, R.id.value_input_name, "Boiler water");
        close(input, activity, request);
        // Result code 1 tells the caller that the input changed, which is what turns undo red.
        assertEquals("the name changed: result 1", 1, shadowOf(input).getResultCode());
        assertTrue(listText(R.id.config_list), listText(R.id.config_list).contains("Input 1 = [ Voltage 0-10 V ] Boiler water\n"));
        assertEquals(R.drawable.undo_red, tag(R.id.btn_undo));
    }

    @Test
    public void checkOpensTheFaultyFieldThenTurnsToUpload() {
        onConfigPage();
        // An empty name is the fault the check must find.
        rename("");
        click(R.id.btn_write);
        assertEquals("Please check Definition : Name !", toast());
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The check opens the editor itself, passing the faulty field's view id as EditErrorID.
        assertEquals(R.id.value_device_name, request.intent.getIntExtra("EditErrorID", 0));
        EditGeneral general = editor(EditGeneral.class, request);
        assertTrue("the name field has the focus", general.findViewById(R.id.value_device_name).hasFocus());
        type(general, R.id.value_device_name, "Boiler room 2");
        close(general, activity, request);
        // Correcting the field only restores the check state; a second check is needed before
        // upload is offered.
        assertEquals(R.drawable.check_green, tag(R.id.btn_write));

        click(R.id.btn_write);
        assertEquals("Configuration checked", toast());
        assertEquals(R.drawable.upload_green, tag(R.id.btn_write));
    }

    /** Each faulty field, alone in a good configuration of level 0, opens its editor at that field. */
    @Test
    public void checkFindsEachFaultyFieldInItsEditor() throws Exception {
        // Level 0 through mydinec="0" is the level at which these network and mail fields are
        // checked.
        loggerState("config.xml", "mydinec=\"1\"", "mydinec=\"0\"");
        onConfigPage();
        rename("Boiler room 2");
        DeviceConfig config = app.profileStore;
        Object[][] faults = {
            {6, "0", EditGeneral.class, R.id.value_device_period1},
            {14, "10.0.0", EditGeneral.class, R.id.value_device_address},
            {23, "nobody", EditGeneral.class, R.id.value_device_mail_from},
            {36, "not a mail", EditAlarm.class, R.id.value_device_rcp1_dest},
        };
        // Pairs of setting key and valid value that give the network, mail and recipient settings
        // something good to hold, so each fault below is the only one.
        String[] network = {"12", "1", "13", "0", "14", "10.0.0.5", "15", "255.0.0.0", "16", "10.0.0.1",
            "17", "10.0.0.1", "20", "1", "21", "smtp.example.com", "22", "25", "23", "a@example.com", "35", "1",
            "36", "b@example.com"};
        for (int i = 0; i < network.length; i += 2) config.setSetting(Integer.parseInt(network[i]), network[i + 1]);
        // Each round puts one bad value in, expects the check to open the named editor at that
        // field, then restores the good value before the next round.
        for (Object[] fault : faults) {
            int key = (Integer) fault[0];
            String good = config.getSetting(key);
            config.setSetting(key, (String) fault[1]);
            click(R.id.btn_write);
            IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(((Class<?>) fault[2]).getName(), request.intent.getComponent().getClassName());
            assertEquals("setting " + key, fault[3], request.intent.getIntExtra("EditErrorID", 0));
            config.setSetting(key, good);
        }
        // Slot 12 of the second channel is its alarm minimum; "low" is not a number.
        config.setChannelValue(1, 12, "low");
        click(R.id.btn_write);
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // InputNumber is 1-based: channel index 1 is reported as input 2.
        assertEquals(2, request.intent.getIntExtra("InputNumber", 0));
        assertEquals(R.id.value_input_alr_min, request.intent.getIntExtra("EditErrorID", 0));
        // With every fault gone, the same click must pass the check.
        config.setChannelValue(1, 12, "20");
        click(R.id.btn_write);
        assertEquals("Configuration checked", toast());
    }

    @Test
    public void uploadLeavesTheEditedConfigOnTheLogger() throws Exception {
        onConfigPage();
        rename("Boiler room 2");
        checkAndSubmit();
        // Idles long enough for the whole transfer before reading the logger's file.
        idle(10000);
        assertEquals("Upload successful", toast());
        assertTrue(read(new File(logger.dir(), "config.xml")).contains("name=\"Boiler room 2\""));
        assertEquals("Configuration loaded", text(R.id.config_loaded));
        assertEquals(R.drawable.undo_grey, tag(R.id.btn_undo));
    }

    @Test
    public void uploadToALockedLoggerAsksItsPin() throws Exception {
        // Any PIN other than 0 locks the logger; the assertion confirms it reloaded the new
        // property.
        loggerState("logger.properties", "pin=0", "pin=1234");
        assertEquals(1234, logger.pin());
        onConfigPage();
        rename("Boiler room 2");
        File held = new File(logger.dir(), "config.xml");

        checkAndSubmit();
        assertEquals("Current PIN code", title());
        answer(DialogInterface.BUTTON_POSITIVE, "4321");
        // A wrong PIN ends the upload, and the logger's file must still hold the old name after
        // waiting.
        assertEquals("Wrong PIN code", toast());
        idle(10000);
        assertFalse(read(held).contains("Boiler room 2"));

        // The button is still in its upload state, so this click goes straight to the submit
        // dialog without another check.
        click(R.id.btn_write);
        yes();
        answer(DialogInterface.BUTTON_POSITIVE, "1234");
        idle(10000);
        assertEquals("Upload successful", toast());
        assertTrue(read(held).contains("name=\"Boiler room 2\""));
    }

    @Test
    public void savingAModelWantsAnXmlNameAndAsksBeforeOverwriting() throws Exception {
        onConfigPage();
        option(R.id.save_config);
        assertEquals("Save configuration", title());
        // A name without the .xml ending is refused.
        answer(DialogInterface.BUTTON_POSITIVE, "boiler");
        assertEquals("Configuration not saved", toast());

        option(R.id.save_config);
        // "Boiler.xml" is saved as boiler.xml, so the stored name is in lower case.
        answer(DialogInterface.BUTTON_POSITIVE, "Boiler.xml");
        assertEquals("Configuration saved", toast());
        File model = new File(dataDir, "Model/boiler.xml");
        assertTrue(read(model).contains("name=\"Boiler room\""));

        model.delete();
        // Puts a different file in place, so the overwrite can be seen in its content afterwards.
        copyRenamed(model, "Old model");
        option(R.id.save_config);
        answer(DialogInterface.BUTTON_POSITIVE, "boiler.xml");
        // A name that already exists asks before the file is overwritten.
        assertEquals("Overwrite boiler.xml?", title());
        yes();
        assertEquals("Configuration saved", toast());
        assertTrue(read(model).contains("name=\"Boiler room\""));
    }

    @Test
    public void loadingAModelShowsIt() throws Exception {
        copyRenamed(new File(dataDir, "Model/cold.xml"), "Cold store");
        // No connect: a model can be loaded without a logger.
        start();
        selectTab(1);
        assertEquals("Not loaded", text(R.id.config_loaded));
        option(R.id.load_config);
        assertEquals("Select a configuration", title());
        // cold.xml is the only model, so it is the first item.
        shadowOf(dialog()).clickOnItem(0);
        idle(1000);
        assertTrue(listText(R.id.config_list), listText(R.id.config_list).startsWith("General = Cold store\n"));
        assertTrue(listText(R.id.config_list), listText(R.id.config_list).contains("Input 4 = [ Digital ] Mains\n"));
        assertEquals("Configuration loaded", text(R.id.config_loaded));
        // A loaded model is not checked yet, so the write button offers a check.
        assertEquals(R.drawable.check_green, tag(R.id.btn_write));
    }

    @Test
    public void aNewConfigurationStartsBlankAndUndoDropsIt() {
        new File(dataDir, "Bin").mkdirs();
        start();
        selectTab(1);
        option(R.id.new_config);
        String rows = listText(R.id.config_list);
        // A new configuration has the default name, no alarm profiles and sixteen unused inputs.
        assertTrue(rows, rows.startsWith("General = No name\nAlarms = Alarm profiles : 0\n"));
        assertTrue(rows, rows.endsWith("Input 16 = [ Not used ] \n"));

        click(R.id.btn_undo);
        assertEquals("Undo changes", title());
        yes();
        assertEquals("Not loaded", text(R.id.config_loaded));
        // After the undo nothing is loaded, so the list has no rows.
        assertEquals("", listText(R.id.config_list));
    }
}
