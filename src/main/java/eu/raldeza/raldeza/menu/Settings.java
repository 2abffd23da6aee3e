/*
 * Runs a settings screen that shows device and app details and saves the user's choices to the
 * "SavingDATA" shared preferences right away as each control changes. onCreate restores the stored
 * locale and then hands off to the inner Loading helper. Loading prepares the window, binds the
 * views and their listeners, asks DataActions to fill the fields and fetch system log types from
 * the server, and starts a timer that checks connectivity every 5 seconds to show or hide a
 * warning banner. DataActions does the data work: it reads stored values into views, replaces the
 * type lists from the server response, and erases app files on request. onDestroy cancels the
 * current timer and releases the wake lock taken while the window was prepared.
 */
package eu.raldeza.raldeza.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import eu.raldeza.raldeza.R;
import eu.raldeza.raldeza.json.SysLogsTypes;
import eu.raldeza.raldeza.models.Device;
import eu.raldeza.raldeza.notifications.JobsService;
import eu.raldeza.raldeza.retrofit.APIClient2;
import eu.raldeza.raldeza.retrofit.APIInterface;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen class; most state lives in package-private fields that the inner Loading and DataActions
 * helpers read and write directly, so they only work after onCreate has run prepareWindow.
 */
public class Settings extends AppCompatActivity {

    /**
     * Info labels bound in loadVariables: build_number shows the device serial, version_name a
     * fixed text, ip_address the result of getDeviceIpAddress and user_id the stored user id.
     */
    TextView build_number;
    TextView version_name;
    TextView ip_address;
    TextView user_id;

    /**
     * Each switch mirrors one int flag in SavingDATA: switch1 is settings_notifications, switch3
     * settings_errors, switch5 settings_fast and switch6 settings_energy; 1 means on, 0 off.
     */
    Switch switch1;
    Switch switch3;
    Switch switch5;
    Switch switch6;

    /**
     * Assigned first by loadInfo and then again by checkingThread, which cancels the earlier one,
     * so onDestroy cancels whichever timer is current.
     */
    private Timer timer;
    private PowerManager.WakeLock wakeLock;
    /**
     * Set in prepareWindow; it is null before then, so loadVariables and the DataActions methods
     * must run after prepareWindow.
     */
    private Activity activity;
    /**
     * Banner that the connectivity timers make visible when Device.IsConnected reports no
     * connection and hide again once it does.
     */
    private RelativeLayout warning_internet;
    View view;

    /**
     * Parallel lists in which index i of every list describes the same system log type;
     * loadSysTypes replaces all four together, and the filter dialog reads the short descriptions.
     */
    ArrayList<String> sys_types_type = new ArrayList<>();
    ArrayList<String> sys_types_desc = new ArrayList<>();
    ArrayList<String> sys_types_desc_short = new ArrayList<>();
    ArrayList<String> sys_types_color = new ArrayList<>();
    /**
     * Language choices for the spinner, filled in prepareWindow as LT then LV; their positions 0
     * and 1 match the language ids saved by setLocate.
     */
    ArrayList<String> settings_languages = new ArrayList<>();
    /**
     * Notification interval labels, filled in loadVariables; the selected label string itself is
     * what gets stored, not its position.
     */
    ArrayList<String> settings_notif_time = new ArrayList<>();

    /**
     * Guards the language spinner so that its first selection callback, caused by the setup in
     * loadVariables, does not restart the screen.
     */
    private boolean isChanginglanguage = false;

    /**
     * Language code read by getLocate and sent to the server as the language argument of the
     * system log types request.
     */
    private String language_value;
    /**
     * Country code of the stored language; loadVariables uses it to preselect the spinner row.
     */
    private String language_country_selected = "LT";
    private String get_notification_time = "Kas 60 sekundžių";
    /**
     * Interval in milliseconds derived from the stored label in getLocate: the "Nekartoti" label
     * gives 0 and "Kas 60 sekundžių" gives 60000; any other label keeps 60000.
     */
    private int notification_time = 60000;

    /**
     * Both helpers are inner classes, so they are built with this activity during construction and
     * reach its fields and methods directly.
     */
    private final Loading loading = new Loading();
    private final DataActions dataActions = new DataActions();

    /**
     * Static pointer to the most recently prepared screen, set in prepareWindow; the erase dialog
     * reaches dataActions through it.
     */
    private static Settings instance;

    /**
     * getLocate runs before loadVariables because that method reads language_country_selected to
     * preselect the language row, and prepareWindow must precede loadVariables because it sets
     * activity and fills the language list used by the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Creating the basics
        super.onCreate(savedInstanceState);

        // Getting locale
        getLocate();

        // Creating window variables
        Window window = getWindow();

        // Inject layout
        setContentView(R.layout.activity_settings);

        // Preparing window
        loading.prepareWindow(window);

        // Loading variables
        loading.loadVariables();

        // Checking network thread
        loading.checkingThread();
    }

    /**
     * Returns null until prepareWindow has run on some instance.
     */
    public static Settings getInstance() {
        return instance;
    }

    @Override 
    public void onPause () {
        super.onPause();
        // Passing 0 for both animations makes leaving this screen happen without a transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop timer
       timer.cancel();
        // The acquire in prepareWindow has a timeout, so the lock may already have lapsed;
        // releasing a lock that is no longer held throws, hence the check.
        if (wakeLock.isHeld()) wakeLock.release();
    }

    /**
     * Applies the locale to the application resources and stores all three values, so the next
     * getLocate restores the same choice; ID is the spinner position, 0 for LT and 1 for LV.
     */
    private void setLocate(String Lang, String Country, int ID) {
        Resources res = getApplicationContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.setLocale(new Locale(Lang, Country));
        res.updateConfiguration(conf, dm);

        SharedPreferences pref = this.getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor saving = pref.edit();
        saving.putInt("language_id", ID);
        saving.putString("language_value", Lang);
        saving.putString("language_country", Country);
        saving.apply();
    }

    /**
     * Reads the stored language and notification label and reapplies the language through
     * setLocate, which writes back the values it just read; defaults are "lt", "LT" and id 0 when
     * nothing is stored yet.
     */
    private void getLocate() {
        SharedPreferences pref = this.getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
        int language_id = pref.getInt("language_id", 0);
        language_value = pref.getString("language_value", "lt");
        language_country_selected = pref.getString("language_country", "LT");
        String language_country = pref.getString("language_country", "LT");
        get_notification_time = pref.getString("notification_time", "Kas 60 sekundžių");
        // Only these two exact labels change notification_time; the string must match the items
        // added to settings_notif_time in loadVariables.
        if (get_notification_time.equals("Nekartoti")) notification_time = 0;
        if (get_notification_time.equals("Kas 60 sekundžių")) notification_time = 60000;
        setLocate(language_value, language_country, language_id);
    }

    /**
     * Setup steps in the order onCreate calls them: prepareWindow, then loadVariables, then
     * checkingThread.
     */
    @SuppressLint("InflateParams")
    private class Loading {
        /**
         * Takes a partial wake lock, keeps the screen on, colours the status bar, records this
         * instance and fixes the orientation: landscape when Device.IsTablet says so, portrait
         * otherwise.
         */
        @SuppressLint({"FlagWrapperFlagShouldNotBeUsed", "InvalidWakeLockTag"})
        private void prepareWindow(Window window) {
            wakeLock =
                    ((PowerManager) getSystemService(Context.POWER_SERVICE)).
                            newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tag");
            // The timeout is 24 * 60 * 60 * 1000 = 86,400,000 ms, a limit only: onDestroy releases
            // this partial wake lock when the screen closes.
            wakeLock.acquire(24*60*60*1000L);
            activity = Settings.this;
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity,R.color.logo_primary));
            // From here getInstance returns this screen, which the erase dialog relies on.
            instance = Settings.this;
            settings_languages.clear();
            // Order matters: LT must sit at position 0 and LV at 1 to match the selection code and
            // the ids passed to setLocate.
            settings_languages.add("LT");
            settings_languages.add("LV");
            if (Device.IsTablet(window)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Local variables
        @SuppressLint("CutPasteId")
        private void loadVariables() {

            // Preferences
            SharedPreferences pref = activity.getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);

            // Global variables
            view = findViewById(android.R.id.content);

            // Initialize variables
            SharedPreferences.Editor saving = pref.edit();

            // Finding variables
            Spinner setting_language_value = findViewById(R.id.setting_language_value);
            // All views are looked up in the content layout inflated by setContentView, so this
            // method must not run before onCreate has called it.
            Spinner setting_notification_value = findViewById(R.id.setting_notification_value);
            warning_internet = findViewById(R.id.warning_internet);
            build_number = findViewById(R.id.serial);
            RelativeLayout relative_list4 = findViewById(R.id.relative_list4);
            RelativeLayout relative_list7 = findViewById(R.id.relative_list7);
            RelativeLayout relative_list8 = findViewById(R.id.relative_list8);
            version_name = findViewById(R.id.version_name);
            ip_address = findViewById(R.id.ip_address);
            user_id = findViewById(R.id.user_id);
            switch1 = findViewById(R.id.switch1);
            switch3 = findViewById(R.id.switch3);
            switch5 = findViewById(R.id.switch5);
            switch6 = findViewById(R.id.switch6);

            // Actions
            switch1.setOnClickListener(
                    v -> {
                        // By the time the click listener runs, isChecked already holds the new
                        // state, so it stores 1 when the switch was just turned on and 0 when
                        // turned off; the same pattern follows for the other three switches.
                        if (switch1.isChecked()) {
                            saving.putInt("settings_notifications", 1);
                            saving.apply();
                            Snackbar.make(view, getString(R.string.text_settings_notifications_on), 3000)
                                    .setAction("Action", null).show();
                        } else {
                            saving.putInt("settings_notifications", 0);
                            saving.apply();
                            Snackbar.make(view, getString(R.string.text_settings_notifications_off), 3000)
                                    .setAction("Action", null).show();
                        }
                    }
            );
            switch3.setOnClickListener(
                    v -> {
                        // Same pattern for settings_errors; loadInfo later reads it back with a
                        // default of 0.
                        if (switch3.isChecked()) {
                            saving.putInt("settings_errors", 1);
                            saving.apply();
                            Snackbar.make(view, getString(R.string.text_settings_errors_on), 3000)
                                    .setAction("Action", null).show();
                        } else {
                            saving.putInt("settings_errors", 0);
                            saving.apply();
                            Snackbar.make(view, getString(R.string.text_settings_errors_off), 3000)
                                    .setAction("Action", null).show();
                        }
                    }
            );
            switch5.setOnClickListener(
                    v -> {
                        // Same pattern for settings_fast.
                        if (switch5.isChecked()) {
                            saving.putInt("settings_fast", 1);
                            saving.apply();
                            Snackbar.make(view, getString(R.string.text_settings_fast_reg_on), 3000)
                                    .setAction("Action", null).show();
                        } else {
                            saving.putInt("settings_fast", 0);
                            saving.apply();
                            Snackbar.make(view, getString(R.string.text_settings_fast_reg_off), 3000)
                                    .setAction("Action", null).show();
                        }
                    }
            );
            switch6.setOnClickListener(
                    v -> {
                        // Same pattern for settings_energy.
                        if (switch6.isChecked()) {
                            saving.putInt("settings_energy", 1);
                            saving.apply();
                            Snackbar.make(view, getString(R.string.text_settings_eco_on), 3000)
                                    .setAction("Action", null).show();
                        } else {
                            saving.putInt("settings_energy", 0);
                            saving.apply();
                            Snackbar.make(view, getString(R.string.text_settings_eco_off), 3000)
                                    .setAction("Action", null).show();
                        }
                    }
            );

            // Language adapter
            @SuppressLint("ResourceType") ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                    activity, R.layout.spinner_simple_layout, settings_languages);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
            setting_language_value.setAdapter(spinnerArrayAdapter);

            // Select saved language
            int selected_language_position = 0;
            // Only a stored "LV" selects position 1; "LT", the default, or any other value selects
            // position 0.
            if(language_country_selected.equals("LV")) selected_language_position = 1;
            setting_language_value.setSelection(selected_language_position);

            // Notification times
            settings_notif_time.clear();
            // Keep this order: position 0 and 1 are chosen by the label checks below, and the
            // label strings must equal those tested in getLocate.
            settings_notif_time.add("Nekartoti");
            settings_notif_time.add("Kas 60 sekundžių");

            // Notification adapter
            @SuppressLint("ResourceType") ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<>(
                    activity, R.layout.spinner_simple_layout, settings_notif_time);
            spinnerArrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_item);
            setting_notification_value.setAdapter(spinnerArrayAdapter2);

            // Select saved notification time
            int selected_notification_position = 1;
            // Reread here rather than using the field, so the row matches what is stored right
            // now; an unrecognised label leaves the default position 1.
            get_notification_time = pref.getString("notification_time", "Kas 60 sekundžių");
            if (get_notification_time.equals("Nekartoti")) selected_notification_position = 0;
            if (get_notification_time.equals("Kas 60 sekundžių")) selected_notification_position = 1;
            setting_notification_value.setSelection(selected_notification_position);

            // Version name
            version_name.setText("1.47");

            // IP address
            String ipAddress = loading.getDeviceIpAddress(activity);
            // Computed once when the screen is built; a later network change is not reflected
            // until the screen is recreated.
            ip_address.setText(ipAddress);

            // Listener
            relative_list4.setOnClickListener(v -> {

                // Inflate dialog view
                View mView = LayoutInflater.from(Settings.this).inflate(R.layout.user_popup_settings_sound, null);
                // Sound dialog: three switches, each saving its own int flag the moment it is
                // clicked, so the close button has nothing to save.
                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(Settings.this);
                alertDialogBuilderUserInput.setView(mView);

                // Preferences
                SharedPreferences pref1 = Settings.this.getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
                SharedPreferences.Editor saving1 = pref1.edit();

                // Load settings
                int sound_load_switch_0 = pref1.getInt("settings_sounds_0", 1);
                int sound_load_switch_1 = pref1.getInt("settings_sounds_1", 1);
                int sound_load_switch_2 = pref1.getInt("settings_sounds_2", 1);

                // Visual variables
                Switch sound_switch_0 = mView.findViewById(R.id.sound_switch0);
                Switch sound_switch_1 = mView.findViewById(R.id.sound_switch1);
                Switch sound_switch_2 = mView.findViewById(R.id.sound_switch2);


                // Any stored value other than 0 shows the switch as on.
                sound_switch_0.setChecked(sound_load_switch_0 != 0);
                sound_switch_1.setChecked(sound_load_switch_1 != 0);
                sound_switch_2.setChecked(sound_load_switch_2 != 0);

                sound_switch_0.setOnClickListener(clicked -> {
                    if (sound_switch_0.isChecked()) {
                        // Keys settings_sounds_0 to settings_sounds_2 match switches sound_switch0
                        // to sound_switch2 by their index.
                        saving1.putInt("settings_sounds_0", 1);
                    } else {
                        saving1.putInt("settings_sounds_0", 0);
                    }
                    saving1.apply();
                });

                sound_switch_1.setOnClickListener(clicked -> {
                    if (sound_switch_1.isChecked()) {
                        saving1.putInt("settings_sounds_1", 1);
                    } else {
                        saving1.putInt("settings_sounds_1", 0);
                    }
                    saving1.apply();
                });

                sound_switch_2.setOnClickListener(clicked -> {
                    if (sound_switch_2.isChecked()) {
                        saving1.putInt("settings_sounds_2", 1);
                    } else {
                        saving1.putInt("settings_sounds_2", 0);
                    }
                    saving1.apply();
                });

                // Setting dialog
                alertDialogBuilderUserInput
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.action_close),
                                (dialogBox, id) -> dialogBox.cancel()
                        );

                // Show
                AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                alertDialogAndroid.show();
                // Dialog buttons exist only once the dialog has been shown, which is why they are
                // styled after show().
                alertDialogAndroid.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#d90429"));
                alertDialogAndroid.getButton(DialogInterface.BUTTON_NEGATIVE).setPadding(10,0,10,0);

            });

            // Erase dialog: a confirm step before wiping all stored settings and app files.
            relative_list7.setOnClickListener(v -> {

                // Inflate dialog view
                View mView = LayoutInflater.from(Settings.this).inflate(R.layout.user_popup_done, null);
                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(Settings.this);
                alertDialogBuilderUserInput.setView(mView);

                TextView dialog_title = mView.findViewById(R.id.dialogTitle);
                dialog_title.setText(getString(R.string.text_settings_temp_1));

                // Setting dialog
                alertDialogBuilderUserInput
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.action_erase),
                                (dialogBox, id) -> {
                                    try {
                                        SharedPreferences pref12 = getApplicationContext().getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor saving12 = pref12.edit();
                                        // Clears every key in SavingDATA, including the language,
                                        // user id, switch flags and stored type lists, not just
                                        // the values on this screen.
                                        saving12.clear().apply();
                                        // Goes through the static instance to reach deleteCache,
                                        // which removes the app's data folders except lib; any
                                        // exception thrown here is shown in a Snackbar instead of
                                        // crashing.
                                        Settings.getInstance().dataActions.deleteCache();

                                        Snackbar.make(view, getString(R.string.text_settings_temp_2), 3000)
                                                .setAction("Action", null).show();

                                    } catch (Exception e) {
                                        Snackbar.make(view, getString(R.string.error_text) + " " + e.getMessage(), 3000)
                                                .setAction("Action", null).show();
                                    }
                                }
                        ).setNegativeButton(getString(R.string.action_close),
                                        (dialogBox, id) -> dialogBox.cancel()
                        );

                // Show
                AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                alertDialogAndroid.show();
                alertDialogAndroid.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#d90429"));
                alertDialogAndroid.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#d90429"));

            });

            relative_list8.setOnClickListener(v -> {

                // Inflate dialog view
                View mView = LayoutInflater.from(Settings.this).inflate(R.layout.user_popup_sys_filter, null);
                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(Settings.this);
                alertDialogBuilderUserInput.setView(mView);

                // Preferences
                SharedPreferences pref1 = Settings.this.getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
                SharedPreferences.Editor saving1 = pref1.edit();

                // Select variables
                TextView dialogTitle = mView.findViewById(R.id.dialogTitle);

                // Save filters
                ArrayList<Integer> selected_filters = new ArrayList<>();
                List<LinearLayout> filter_layout = new ArrayList<>();
                List<TextView> filter_texts = new ArrayList<>();
                List<Switch> filter_switches = new ArrayList<>();

                // Cycle
                for (int f = 0; f < sys_types_desc_short.size(); f++) {

                    // Load remembered settings
                    selected_filters.add (pref1.getInt("settings_filter_msg_" + f, 1));

                    // Get variables
                    String LayoutID = "filter_block_"+f;
                    String SwitchID = "filter_switch"+f;
                    String TextID = "filter_text"+f;
                    // Views are found by name so the count follows the server list; for f = 2 the
                    // names are filter_block_2, filter_switch2 and filter_text2, and the layout
                    // must provide a block for every index in use.
                    int get_LayoutID = getResources().getIdentifier(LayoutID, "id", getPackageName());
                    int get_SwitchID = getResources().getIdentifier(SwitchID, "id", getPackageName());
                    int get_TextID = getResources().getIdentifier(TextID, "id", getPackageName());

                    // Add
                    filter_layout.add (mView.findViewById(get_LayoutID));
                    filter_switches.add (mView.findViewById(get_SwitchID));
                    filter_texts.add (mView.findViewById(get_TextID));

                }

                // Save total filters
                saving1.putInt("filters_list_size", sys_types_desc_short.size());
                saving1.apply();

                // Cycle
                for (int s = 0; s < filter_switches.size(); s++) {

                    // Get variables
                    filter_layout.get(s).setVisibility(LinearLayout.VISIBLE);
                    filter_texts.get(s).setText(sys_types_desc_short.get(s));
                    filter_switches.get(s).setChecked(selected_filters.get(s) != 0);

                    // Action
                    int finalS = s;
                    filter_switches.get(s).setOnClickListener(clicked -> {
                        if (filter_switches.get(finalS).isChecked()) {
                            saving1.putInt("settings_filter_msg_" + finalS, 1);
                        } else {
                            saving1.putInt("settings_filter_msg_" + finalS, 0);
                        }
                        saving1.apply();
                    });

                }

                // Hide block
                LinearLayout unseen = mView.findViewById(R.id.filter_block_unseen);
                // This block is hidden every time the dialog opens.
                unseen.setVisibility(LinearLayout.GONE);

                // Texts
                dialogTitle.setText(getString(R.string.text_settings_notifications));

                // Setting dialog
                alertDialogBuilderUserInput
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.action_close),
                                (dialogBox, id) -> dialogBox.cancel()
                        );

                // Show
                AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                alertDialogAndroid.show();
                alertDialogAndroid.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#d90429"));
                alertDialogAndroid.getButton(DialogInterface.BUTTON_NEGATIVE).setPadding(10,0,10,0);

            });

            // Loading info
            dataActions.loadInfo();

            // Load sys types
            dataActions.loadSysTypes();

            // Close
            FloatingActionButton fab = findViewById(R.id.fab);
            // The lambda parameter shadows the view field; the button just closes the screen.
            fab.setOnClickListener(view -> finish());

            // Choices
            setting_language_value.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Skips the first call, which the spinner fires for the initial setSelection,
                    // and applies the choice on every later pick.
                    if (isChanginglanguage){
                        String language_code = "lt";
                        int language_code_int = 0;
                        // Maps the row to a language code and id: "LV" gives "lv" and 1, anything
                        // else keeps "lt" and 0.
                        if (settings_languages.get(i).equals("LV")) {
                            language_code = "lv";
                            language_code_int = 1;
                        }
                        setLocate(language_code, settings_languages.get(i), language_code_int);
                        // finish() closes the screen but does not stop this method, so the
                        // language_changed flag below is still written.
                        finish();

                        SharedPreferences pref = Settings.this.getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
                        SharedPreferences.Editor saving = pref.edit();
                        saving.putInt("language_changed", 1);
                        saving.apply();
                    }
                    isChanginglanguage = true;
                }
                @Override public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // Choices
            setting_notification_value.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // No guard here, so the initial callback rewrites the label that was just
                    // read; the stored string is what getLocate maps to milliseconds next time.
                    SharedPreferences pref = Settings.this.getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
                    SharedPreferences.Editor saving = pref.edit();
                    saving.putString("notification_time", settings_notif_time.get(i));
                    saving.apply();
                }
                @Override public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        /**
         * Replaces the timer that loadInfo started with one that does the same connectivity check,
         * so only one timer stays active.
         */
        private void checkingThread() {
            // Stop the timer started earlier so it does not outlive the activity
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            // Runs first with no delay and then every 5000 ms on the timer's own thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The check itself is posted to the UI thread, because the banner's visibility
                    // may only be changed there.
                    runOnUiThread(() -> {
                        if(Device.IsConnected(activity)) {
                            warning_internet.setVisibility(RelativeLayout.GONE);
                        } else {
                            warning_internet.setVisibility(RelativeLayout.VISIBLE);
                        }
                    });
                }
            }, 0, 5000L);
        }

        private boolean isMyServiceRunning() {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (JobsService.class.getName().equals(service.service
                        .getClassName())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Picks the method by the active network's transport: Wi-Fi reads the address from
         * WifiManager, cellular asks the socket layer; no active network, no capabilities, any
         * other transport or an exception gives a fixed fallback text.
         */
        public String getDeviceIpAddress(Context context) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    Network activeNetwork = null;
                    // getActiveNetwork needs API 23; on older versions activeNetwork stays null
                    // and the fallback text is returned.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        activeNetwork = cm.getActiveNetwork();
                    }
                    if (activeNetwork != null) {
                        NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);
                        if (capabilities != null) {
                            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                // Wi-Fi tinklo IP adresas
                                return getWifiIpAddress(context);
                            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                // Mobiliojo tinklo IP adresas
                                return getMobileDataIpAddress();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "Nepavyko gauti IP adreso";
        }


        private String getWifiIpAddress(Context context) {
            try {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    // WifiManager reports the IPv4 address as an int with the first octet in the
                    // low byte.
                    int ip = wifiManager.getConnectionInfo().getIpAddress();
                    return String.format("%d.%d.%d.%d",
                            (ip & 0xff),
                            (ip >> 8 & 0xff),
                            (ip >> 16 & 0xff),
                            (ip >> 24 & 0xff));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "Nepavyko gauti Wi-Fi IP adreso";
        }

        /**
         * Tries to learn the local address the system uses for outgoing traffic, falling back to a
         * scan of the interfaces if that fails.
         */
        private String getMobileDataIpAddress() {
            try {
                // Opening a TCP connection to google.com on port 80 makes the system pick a local
                // address, which is read and then the socket is closed.
                Socket socket = new Socket("google.com", 80);
                InetAddress inetAddress = socket.getLocalAddress();
                socket.close();
                return inetAddress.getHostAddress();
            } catch (Exception e) {
                try {
                    // Fallback: returns the first non-loopback IPv4 address in the interface order
                    // the system reports; if none is found or the scan throws, the fixed message
                    // is returned.
                    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                    while (interfaces.hasMoreElements()) {
                        NetworkInterface networkInterface = interfaces.nextElement();
                        Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                        while (addresses.hasMoreElements()) {
                            InetAddress address = addresses.nextElement();
                            // The log line reports the original exception from the socket attempt,
                            // not a problem with this address.
                            if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                                Log.d("ZS_LOG", "Error -> " + e);
                                return address.getHostAddress();
                            }
                        }
                    }
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
                return "Nepavyko gauti mobiliojo tinklo IP adreso";
            }
        }

    }

    /**
     * Data work for the screen: fills the fields from preferences, fetches the system log types
     * and erases app files.
     */
    private class DataActions {

        /**
         * Treats the parent of the cache folder as the app's data folder and deletes everything in
         * it except the lib entry, including the cache and the stored preference files.
         */
        public void deleteCache() {
            File cache = getCacheDir();
            File appDir = new File(cache.getParent());
            if (appDir.exists()) {
                String[] children = appDir.list();
                for (String s : children) {
                    // The lib entry is skipped so that it is left in place.
                    if (!s.equals("lib")) {
                        deleteDir(new File(appDir, s));
                    }
                }
            }
        }

        /**
         * Deletes depth first, because a folder can only be deleted once it is empty; it returns
         * false and stops at the first child that could not be deleted, and a plain file skips the
         * loop and is deleted directly.
         */
        public boolean deleteDir(File dir) {
            if (dir != null && dir.isDirectory()) {
                String[] children = dir.list();
                for (String aChildren : children) {
                    boolean success = deleteDir(new File(dir, aChildren));
                    if (!success) {
                        return false;
                    }
                }
            }
            // A null argument gives false without touching the file system.
            return dir != null && dir.delete();
        }

        /**
         * Shows the device serial and stored user id and sets the four switches from their flags,
         * where a missing flag counts as off, then starts a connectivity timer that checkingThread
         * replaces right after.
         */
        @SuppressLint("SetTextI18n")
        public void loadInfo() {

            // Preferences
            SharedPreferences pref = activity.getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);

            // Getting build number
            @SuppressLint("HardwareIds") String device_build_number = Device.getSerialNumber(Settings.this.activity);
            build_number.setText(device_build_number);

            // Load settings
            int settings_user_id = pref.getInt("user_id", 0);
            int settings_notifications = pref.getInt("settings_notifications", 0);
            int settings_errors = pref.getInt("settings_errors", 0);
            int settings_fast = pref.getInt("settings_fast", 0);
            int settings_energy = pref.getInt("settings_energy", 0);

            // Set texts
            user_id.setText(String.valueOf(settings_user_id));

            switch1.setChecked(settings_notifications != 0);
            switch3.setChecked(settings_errors != 0);
            switch5.setChecked(settings_fast != 0);
            switch6.setChecked(settings_energy != 0);

            // Create thread
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> {

                        // Check Internet
                        if(Device.IsConnected(activity)) {
                            warning_internet.setVisibility(RelativeLayout.GONE);
                        } else {
                            warning_internet.setVisibility(RelativeLayout.VISIBLE);
                        }

                    });
                }
            }, 0, 5000L);
        }

        /**
         * Fetches the system log types on a background thread and, when the response differs from
         * what this screen holds, replaces the four parallel lists and stores them as strings.
         */
        public void loadSysTypes() {

            // Sys types
            ArrayList<String> new_sys_types_type = new ArrayList<>();
            ArrayList<String> new_sys_types_desc = new ArrayList<>();
            ArrayList<String> new_sys_types_desc_short = new ArrayList<>();
            ArrayList<String> new_sys_types_color = new ArrayList<>();

            // Saving
            SharedPreferences pref = activity.getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
            SharedPreferences.Editor saving = pref.edit();

            // Loading in background
            AsyncTask.execute(() -> {
                try {

                    // Getting build number
                    @SuppressLint("HardwareIds") String device_build_number = Device.getSerialNumber(Settings.this.activity);

                    // Network connection for rest
                    APIInterface apiInterface = APIClient2.getClient().create(APIInterface.class);

                    // Requesting system log types
                    Call<SysLogsTypes> call = apiInterface.sys_logs_type("AE-Android-App",
                            device_build_number, language_value);
                    // The first argument is a fixed client name; the device serial and the stored
                    // language code go along with it.
                    call.enqueue(new Callback<SysLogsTypes>() {
                        @Override
                        public void onResponse(@NonNull Call<SysLogsTypes> call, @NonNull Response<SysLogsTypes> response) {

                            // Response
                            SysLogsTypes sysTypes = response.body();
                            // A missing body or any status other than "SUCCESS" ends handling
                            // here, leaving the current lists untouched.
                            if (sysTypes == null || !sysTypes.STATUS.equals("SUCCESS")) {

                                // Error
                                int arraySize = 0;

                                // Length
                                if (sysTypes != null) {
                                    // ERRORS is read only when a body exists, so a missing body
                                    // returns with no message shown.
                                    arraySize = sysTypes.ERRORS.length;
                                }

                                // Cycle
                                for (int errors = 0; errors < arraySize; errors++) {

                                    // Another error
                                    Snackbar.make(view, getString(R.string.error_text) + " " + sysTypes.ERRORS[errors], 3000)
                                            .setAction("Action", null).show();

                                }
                                return;
                            }

                            // Variables
                            boolean compared = false;
                            boolean found_unmatched = false;

                            // Collect new
                            for (int s = 0; s < sysTypes.LIST.size(); s++) {
                                new_sys_types_type.add(sysTypes.LIST.get(s).type);
                                new_sys_types_desc.add(sysTypes.LIST.get(s).description);
                                new_sys_types_desc_short.add(sysTypes.LIST.get(s).description_short);
                                new_sys_types_color.add(sysTypes.LIST.get(s).color);
                            }

                            // Check if arrays are different
                            for(int i=0; i<sys_types_type.size(); i++) {
                                // Compares only the indices both lists have and stops at the first
                                // difference; a longer or shorter new list with an equal common
                                // part does not count as different.
                                if (new_sys_types_type.size() > i && !sys_types_type.get(i).equals(new_sys_types_type.get(i))) {
                                    found_unmatched = true;
                                    break;
                                }
                            }

                            // Replace types if needed
                            if (new_sys_types_type.size() != 0 && found_unmatched) {

                                // Equate
                                sys_types_type = new_sys_types_type;
                                // First branch: the new list is non-empty and differs at some
                                // shared index, e.g. current [A, B] and new [A, C].
                                sys_types_desc = new_sys_types_desc;
                                sys_types_desc_short = new_sys_types_desc_short;
                                sys_types_color = new_sys_types_color;
                                compared = true;

                            } else if (sys_types_type.size() == 0 || sysTypes.LIST.size() == 0){

                                // Equate
                                sys_types_type = new_sys_types_type;
                                // Second branch: the screen had no types yet, which holds on the
                                // first response after creation, or the server sent an empty list,
                                // which empties the current lists.
                                sys_types_desc = new_sys_types_desc;
                                sys_types_desc_short = new_sys_types_desc_short;
                                sys_types_color = new_sys_types_color;
                                compared = true;

                            }

                            // Saving
                            if (compared){
                                // Saves the new lists using ArrayList.toString, so two types A and
                                // B are stored as the text "[A, B]".
                                saving.putString("sys_types_type", new_sys_types_type.toString());
                                saving.putString("sys_types_desc", new_sys_types_desc.toString());
                                saving.putString("sys_types_desc_short", new_sys_types_desc_short.toString());
                                saving.putString("sys_types_color", new_sys_types_color.toString());
                                saving.apply();
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<SysLogsTypes> call, @NonNull Throwable t) {
                            // Tells a failed request apart from a lost connection by checking
                            // connectivity when the failure arrives.
                            if (Device.IsConnected(activity)) {
                                Snackbar.make(view, getString(R.string.error_text) + " " + t.getMessage(), 3000)
                                        .setAction("Action", null).show();
                            } else {
                                Snackbar.make(view, getString(R.string.error_no_internet), 3000)
                                        .setAction("Action", null).show();
                            }
                        }
                    });

                } catch (Exception ignored) {}
            });

        }

    }
}
