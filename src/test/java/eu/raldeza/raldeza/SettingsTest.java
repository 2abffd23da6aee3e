/*
 * Robolectric tests that reach Settings as a user would: MainLoad runs for robo-device-2, the home
 * screen is built from the intent MainLoad starts, and its FAB opens Settings. The tests check the
 * device details shown and that switch taps are written to the SavingDATA preferences and read
 * back. They also check that other screens follow those values: the home screen's keep-screen-on
 * flag, RegisterScan's handling of a typed code, and the home menu language after recreation.
 * Further tests cover the sound and message filter dialogs, the erase dialog and wake-lock
 * release. The home field holds the home controller that the helpers act on.
 */
package eu.raldeza.raldeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;
import eu.raldeza.raldeza.menu.InfoPart;
import eu.raldeza.raldeza.menu.Settings;
import eu.raldeza.raldeza.menu.cart.RegisterScan;

import static eu.raldeza.raldeza.SysLogsTest.shownTexts;
import static eu.raldeza.raldeza.SysLogsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J29: the settings, opened from the home screen's FAB. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Started in setUp and stopped in tearDown; activities opened here are not torn down by
     * tearDown.
     */
    private Backend backend;
    /**
     * Set by openHome; openSettings and chooseLanguage both act on this controller.
     */
    private ActivityController<MainActivity> home;

    @Before
    public void setUp() throws Exception {
        backend = TestHost.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void settingsFromHomeFabShowDeviceAndSaveSwitchesThatScreensFollow() throws Exception {
        openHome();
        // MainLoad stored energy saving off: the home screen keeps the screen on.
        assertTrue(keepsScreenOn(home.get()));
        // Each openSettings call clicks the FAB again and builds a new Settings activity.
        Settings settings = openSettings();

        // The version and device details are exact; the IP address is only checked as non-empty,
        // since it comes from the host.
        assertEquals("1.47", text(settings, R.id.version_name));
        assertEquals("robo-device-2", text(settings, R.id.serial));
        assertEquals("8", text(settings, R.id.user_id));
        assertFalse(text(settings, R.id.ip_address).isEmpty());

        // The switches show what MainLoad stored, and a tap saves the other state with its message.
        assertTrue(isChecked(settings, R.id.switch1));
        assertTrue(isChecked(settings, R.id.switch3));
        assertFalse(isChecked(settings, R.id.switch5));
        assertFalse(isChecked(settings, R.id.switch6));
        // Each click flips its switch: 1 and 3 go from on to off, 5 and 6 from off to on, so the
        // stored values become 0, 0, 1 and 1.
        settings.findViewById(R.id.switch1).performClick();
        settings.findViewById(R.id.switch3).performClick();
        settings.findViewById(R.id.switch5).performClick();
        settings.findViewById(R.id.switch6).performClick();
        // Idling lets the posted message appear before the shown texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownTexts(settings.getWindow().getDecorView()).contains(settings.getString(R.string.text_settings_eco_on)));
        // A default of -1 makes a missing key fail instead of passing as 0.
        assertEquals(0, prefs().getInt("settings_notifications", -1));
        assertEquals(0, prefs().getInt("settings_errors", -1));
        assertEquals(1, prefs().getInt("settings_fast", -1));
        assertEquals(1, prefs().getInt("settings_energy", -1));

        // Settings opened again reads them back.
        Settings again = openSettings();
        // A new Settings instance shows the stored values, not the layout defaults.
        assertFalse(isChecked(again, R.id.switch1));
        assertFalse(isChecked(again, R.id.switch3));
        assertTrue(isChecked(again, R.id.switch5));
        assertTrue(isChecked(again, R.id.switch6));

        // Energy saving on: a new home screen no longer keeps the screen on.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This MainActivity is built after settings_energy became 1, so its window lacks
        // FLAG_KEEP_SCREEN_ON.
        assertFalse(keepsScreenOn(main));

        // Fast registration on: a typed part goes to the client's cart instead of opening InfoPart.
        RegisterScan scan = openRegisterScan();
        // With fast registration on, the typed code starts no InfoPart.
        typeCode(scan, "A00000B112U01");
        assertNull(started(scan, InfoPart.class));
        // Clicking switch5 on the second Settings turns fast registration off again, so the same
        // code now opens InfoPart with the barcode and RegisterScan's client 201.
        again.findViewById(R.id.switch5).performClick();
        typeCode(scan, "A00000B112U01");
        Intent part = started(scan, InfoPart.class);
        assertNotNull(part);
        assertEquals("A00000B112U01", part.getStringExtra("tasks_barcode"));
        assertEquals("201", part.getStringExtra("tasks_client"));
    }

    @Test
    public void languageLvRecreatesTheAppInLatvianAndLtBack() throws Exception {
        openHome();
        // Group 7 is the system log entry, so its title shows which language the menu uses.
        assertEquals("Sistemos žurnalas", menuTitle(home.get(), 7));

        // Position 1 selects LV; the stored language becomes lv and the recreated home shows
        // Latvian titles.
        chooseLanguage(1);
        assertEquals("lv", prefs().getString("language_value", null));
        assertEquals("Sistēmas žurnāls", menuTitle(home.get(), 7));
        // Resources of the new home resolve in Latvian as well, not only the menu adapter's text.
        assertEquals("Sistēmas žurnāls", home.get().getString(R.string.home_menu_9));
        Settings settings = openSettings();
        // The spinner's selected item is the stored language in upper case.
        assertEquals("LV", ((Spinner) settings.findViewById(R.id.setting_language_value)).getSelectedItem());
        // Finished so it is not left open while chooseLanguage opens another Settings.
        settings.finish();

        chooseLanguage(0);
        assertEquals("lt", prefs().getString("language_value", null));
        assertEquals("Sistemos žurnalas", menuTitle(home.get(), 7));
    }

    @Test
    public void soundAndMessageFilterDialogsSaveAndEraseClearsData() throws Exception {
        openHome();
        Settings settings = openSettings();
        // The message filter lists the log types of /syslog/types/get once they arrive.
        TestHost.waitFor(() -> prefs().getString("sys_types_desc_short", null) != null);

        // relative_list4 opens the sound dialog.
        settings.findViewById(R.id.relative_list4).performClick();
        Dialog sounds = ShadowDialog.getLatestDialog();
        assertTrue(((Switch) sounds.findViewById(R.id.sound_switch1)).isChecked());
        // sound_switch1 starts on; clicking it stores 0 under settings_sounds_1 and leaves
        // settings_sounds_0 unset.
        sounds.findViewById(R.id.sound_switch1).performClick();
        assertEquals(0, prefs().getInt("settings_sounds_1", -1));
        assertEquals(-1, prefs().getInt("settings_sounds_0", -1));
        sounds.dismiss();

        settings.findViewById(R.id.relative_list8).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        List<String> labels = new ArrayList<>();
        // The dialog has ten blocks named filter_block_0 to filter_block_9; only visible ones are
        // collected, and nine are expected.
        for (int f = 0; f < 10; f++) {
            // getIdentifier resolves the id from a name built at run time, in the app's own
            // package.
            View block = filter.findViewById(settings.getResources().getIdentifier("filter_block_" + f, "id", settings.getPackageName()));
            if (block.getVisibility() == View.VISIBLE) {
                labels.add(((TextView) filter.findViewById(settings.getResources().getIdentifier("filter_text" + f, "id", settings.getPackageName()))).getText().toString());
            }
        }
        assertEquals(Arrays.asList("Price request", "Added to cart", "Removed from cart", "Return", "Problem",
                "Car", "User", "Inventory note", "Inventory request"), labels);
        assertEquals(View.GONE, filter.findViewById(R.id.filter_block_unseen).getVisibility());
        // filters_list_size equals the nine labels shown.
        assertEquals(9, prefs().getInt("filters_list_size", -1));
        // Clicking filter_switch8 stores 0 under settings_filter_msg_8.
        filter.findViewById(R.id.filter_switch8).performClick();
        assertEquals(0, prefs().getInt("settings_filter_msg_8", -1));
        filter.dismiss();

        // Erase clears the saved data.
        assertEquals(8, prefs().getInt("user_id", 0));
        // user_id was 8 just before, so the empty store below shows the erase removed it.
        settings.findViewById(R.id.relative_list7).performClick();
        // Cast because the erase prompt is an AlertDialog whose positive button confirms it.
        AlertDialog erase = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.text_settings_temp_1), ((TextView) erase.findViewById(R.id.dialogTitle)).getText().toString());
        erase.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getAll being empty means every key in SavingDATA is gone, not only the account data.
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(shownTexts(settings.getWindow().getDecorView()).contains(settings.getString(R.string.text_settings_temp_2)));
    }

    @Test
    public void closedSettingsReleaseTheirWakeLock() throws Exception {
        openHome();
        // Built without an intent; the wake lock is held while the screen is open.
        ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class).setup();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        settings.pause().stop().destroy();
        // Destroying the screen must release the lock it took.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    // ---- helpers ----

    /** MainLoad (as the login opens it) for robo-device-2, then the home screen it opens. */
    private void openHome() throws Exception {
        // The device is set before MainLoad is built, so MainLoad runs for robo-device-2.
        TestHost.useDevice("robo-device-2");
        Activity load = Robolectric.buildActivity(MainLoad.class).setup().get();
        Intent[] intent = new Intent[1];
        // The one-element array lets the lambda keep the intent; waitFor polls until MainLoad
        // starts MainActivity.
        TestHost.waitFor(() -> (intent[0] = started(load, MainActivity.class)) != null);
        // The home screen is built from MainLoad's intent, so it gets the same extras.
        home = Robolectric.buildActivity(MainActivity.class, intent[0]).setup();
    }

    /** The home screen's FAB opens Settings. */
    private Settings openSettings() {
        // The FAB click only records a started intent; the activity is built from it below.
        home.get().findViewById(R.id.fab).performClick();
        Intent intent = started(home.get(), Settings.class);
        assertNotNull(intent);
        // Returns the new Settings after setup, ready for clicks.
        return Robolectric.buildActivity(Settings.class, intent).setup().get();
    }

    /** Picks the language in Settings over the home screen, then goes back to the home screen. */
    private void chooseLanguage(int position) throws Exception {
        // Home is paused and stopped, as when Settings covers it.
        home.pause().stop();
        // A Settings activity is opened over the stopped home screen, and the language is picked
        // in it.
        Settings settings = openSettings();
        ((Spinner) settings.findViewById(R.id.setting_language_value)).setSelection(position);
        // Picking a language finishes Settings, so the test waits for that.
        TestHost.waitFor(settings::isFinishing);
        MainActivity before = home.get();
        // Restart and resume bring home back; after a language change it is recreated, so
        // home.get() returns a new instance.
        home.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Fails if the home screen was not recreated.
        assertNotEquals(before, home.get());
    }

    /** RegisterScan as RegisterPart opens it for the trusted client 201. */
    private RegisterScan openRegisterScan() {
        // The client name and id extras are those RegisterPart would pass for client 201.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterScan.class)
                .putExtra("list_client_name", "Garage One").putExtra("list_client_id", "201");
        return Robolectric.buildActivity(RegisterScan.class, intent).setup().get();
    }

    /** Types the code in the in_code dialog and presses insert. */
    private static void typeCode(RegisterScan scan, String code) {
        scan.findViewById(R.id.in_code).performClick();
        // The in_code click opens an AlertDialog, which is read back as the latest dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.userInputDialog)).setText(code);
        // The positive button is the insert action.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs what the insert posts, so started() can see any screen it opened.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String menuTitle(Activity main, int group) {
        ExpandableListView menu = main.findViewById(R.id.menu_list);
        // getGroupView builds the row from the adapter with no convertView, so collapsed or
        // off-screen groups can be read as well.
        View row = menu.getExpandableListAdapter().getGroupView(group, false, null, menu);
        return ((TextView) row.findViewById(R.id.list_m_text)).getText().toString();
    }

    private static boolean keepsScreenOn(Activity activity) {
        // Tests the single flag bit in the window's layout flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static boolean isChecked(Activity activity, int id) {
        return ((Switch) activity.findViewById(id)).isChecked();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static SharedPreferences prefs() {
        // SavingDATA is the preferences file the app writes, opened in private mode.
        return RuntimeEnvironment.getApplication().getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
    }
}
