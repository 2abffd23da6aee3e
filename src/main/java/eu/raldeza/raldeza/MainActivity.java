/*
 * Home screen activity. On creation it applies the locale saved in the private SavingDATA
 * preferences, chooses a tablet or phone layout, and then runs window setup, view wiring,
 * preference loading, a connectivity timer, the menu build and the notification service start, in
 * that order. Menu group and child clicks open other screens only when Device.IsConnected reports
 * a connection, and show a snackbar otherwise; the floating button opens Settings without that
 * check. The inner helpers Loading and DataActions share state through fields: activity, view,
 * menu_list, warning_internet, user_permissions and checking_interval_time. onResume recreates the
 * activity once when the language_changed flag is 1, and onDestroy cancels the timer and releases
 * any wake lock.
 */
package eu.raldeza.raldeza;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import eu.raldeza.raldeza.adapters.MenuListAdapter;
import eu.raldeza.raldeza.menu.ClientCart;
import eu.raldeza.raldeza.menu.InfoPart;
import eu.raldeza.raldeza.menu.PhotoInsert;
import eu.raldeza.raldeza.menu.RegisterPart;
import eu.raldeza.raldeza.menu.Settings;
import eu.raldeza.raldeza.menu.WarehouseInsert;
import eu.raldeza.raldeza.menu.cart.TasksShelf;
import eu.raldeza.raldeza.menu.cart.WarehouseScan;
import eu.raldeza.raldeza.menu.developer.SysLogs;
import eu.raldeza.raldeza.menu.ecommerce.PositionMarks;
import eu.raldeza.raldeza.models.Device;
import eu.raldeza.raldeza.notifications.JobsReceiver;
import eu.raldeza.raldeza.notifications.JobsService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code sent with the camera permission request; the other permission requests in
     * prepareWindow use the literal codes 101, 110 and 120.
     */
    private static final int CAMERA_REQUEST = 100;
    private Activity activity;
    private View view;
    private ExpandableListView menu_list;
    private int user_track = 0;
    /**
     * Null until loadInfo reads it; prepareListData adds the extra log menu group only when this
     * string contains syslog_view.
     */
    private String user_permissions;
    /**
     * Set by getLocate from preferences, with lt as the default.
     */
    private String language_value;
    /**
     * Filled by loadInfo from track_latitude and track_longitude, defaulting to empty strings.
     */
    private String latitude = "", longitude = "";
    /**
     * Created by checkingThread during onCreate and cancelled in onDestroy.
     */
    private Timer timer;
    /**
     * Stays null unless settings_energy is stored as 0 and a PowerManager is available.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Period of the connectivity check in milliseconds. loadInfo replaces the initial 5000 with
     * user_track_interval * 1000, so an interval of 10 gives 10000 ms.
     */
    private int checking_interval_time = 5000;
    private LocationManager locationManager;
    private RelativeLayout warning_internet;
    private float acc_x, acc_y, acc_z;
    /**
     * True for the 2000 ms after a first back press, during which a second press exits.
     */
    boolean doubleBackToExitPressedOnce = false;
    private final Loading loading = new Loading();
    private final DataActions dataActions = new DataActions();

    /* Manage loading actions for activity when app starting */
    private class Loading {
        /* Prepare window UI */
        private void prepareWindow(Window window) {
            // The default of 99 means the screen and CPU stay awake only when settings_energy has
            // been explicitly saved as 0.
            SharedPreferences pref = getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
            int energy_on = pref.getInt("settings_energy", 99);

            if (energy_on == 0) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tag");
                    // 24*60*60*1000 = 86,400,000 ms, so the partial wake lock releases itself
                    // after one day at the latest; onDestroy releases it before that.
                    wakeLock.acquire(24*60*60*1000L);
                }
                // This flag is added whenever energy mode is 0, even when no PowerManager was
                // found and so no wake lock was taken.
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(MainActivity.this, R.color.logo_primary));

            /* Lock orientation: landscape on tablets, portrait otherwise */
            if(Device.IsTablet(window)){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // The POST_NOTIFICATIONS runtime permission exists only from API 33 (TIRAMISU), so
            // older versions skip this request.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
            }

            /* If android version >= 6, check camera and storage permissions */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Each missing permission is requested in its own call with its own request code.
                // The API 23 guard is what allows calling checkSelfPermission on the activity
                // directly.
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
                }

                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
                }

                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 120);
                }
            }
        }

        /* Load variables for current activity */
        private void loadVariables(){
            /* Set current activity */
            activity = MainActivity.this;

            ImageView photo_field = findViewById(R.id.photo_field);
            ImageView photo_cover = findViewById(R.id.photo_cover);

            // Both header images come from bundled drawables and pass through the same
            // PicassoCircleTransformation before display.
            Picasso.get().load(R.drawable.photo).transform(new PicassoCircleTransformation()).into(photo_field);
            Picasso.get().load(R.drawable.photo_cover).transform(new PicassoCircleTransformation()).into(photo_cover);

            /* Prepare list menu view */
            menu_list = findViewById(R.id.menu_list);
            // Groups 1 to 7 each open one screen; for example, tapping group 3 starts ClientCart.
            // Group 0 has children and is handled by the child listener. Group 7 exists only when
            // the syslog_view entry was added in prepareListData.
            menu_list.setOnGroupClickListener((parent, v, groupPosition, id) -> {
                if(Device.IsConnected(activity)){
                    if(groupPosition == 1){
                        /* Open some info form */
                        Intent intent = new Intent(MainActivity.this.getApplicationContext(), InfoPart.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // setFlags replaces the whole flag set, so after this line the intent
                        // carries only FLAG_ACTIVITY_NO_ANIMATION. The same pattern repeats for
                        // every screen launched in this class.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }

                    if(groupPosition == 2){
                        /* Open some info form */
                        Intent intent = new Intent(MainActivity.this.getApplicationContext(), WarehouseInsert.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }

                    if(groupPosition == 3){
                        /* Open some info form */
                        Intent intent = new Intent(MainActivity.this.getApplicationContext(), ClientCart.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }

                    if(groupPosition == 4){
                        /* Open some info form */
                        Intent intent = new Intent(MainActivity.this.getApplicationContext(), RegisterPart.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }

                    if(groupPosition == 5){
                        /* Open some info form */
                        Intent intent = new Intent(MainActivity.this.getApplicationContext(), PhotoInsert.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }

                    if(groupPosition == 6){
                        /* Open some info form */
                        Intent intent = new Intent(MainActivity.this.getApplicationContext(), PositionMarks.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }

                    if(groupPosition == 7){
                        /* Open some info form */
                        Intent intent = new Intent(MainActivity.this.getApplicationContext(), SysLogs.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                } else {
                    // Snackbars anchor to the content root stored in view by loadInfo. The
                    // duration is a custom 3000 ms, and the action has no listener.
                    Snackbar.make(view, getString(R.string.error_no_internet), 3000)
                            .setAction("Action", null).show();
                }

                // Returning false leaves the click unconsumed, so ExpandableListView still expands
                // or collapses the group, which is how group 0 reveals its children.
                return false;
            });

            menu_list.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
                if(Device.IsConnected(activity)){
                    // Only the two children of group 0 lead anywhere: child 0 opens TasksShelf and
                    // child 1 opens WarehouseScan.
                    if(groupPosition == 0 && childPosition == 0) {
                        /* Open some info form */
                        Intent intent = new Intent(MainActivity.this.getApplicationContext(), TasksShelf.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }

                    if(groupPosition == 0 && childPosition == 1) {
                        /* Open some info form */
                        Intent intent = new Intent(MainActivity.this.getApplicationContext(), WarehouseScan.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                } else {
                    Snackbar.make(view, getString(R.string.error_no_internet), 3000)
                            .setAction("Action", null).show();
                }

                return false;
            });

            /* Send user to settings menu */
            FloatingActionButton fab = findViewById(R.id.fab);
            // Unlike the list listeners, this button does not check connectivity before opening
            // Settings.
            fab.setOnClickListener(view -> {
                Intent intent = new Intent(MainActivity.this.getApplicationContext(), Settings.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            });

            /* Check if there is barcode intent */
            Intent intents = getIntent();
            String check_intent = intents.getStringExtra("tasks_barcode");
            boolean check_price = intents.getBooleanExtra("tasks_price", false);
            // Forwards a barcode request straight to InfoPart. Launched with tasks_barcode 123 and
            // tasks_price true, it starts InfoPart with those same two extras. With tasks_price
            // false, or an empty or missing barcode, nothing is forwarded.
            if(check_intent != null && !check_intent.equals("") && check_price) {
                /* Open some info form */
                Intent intent = new Intent(MainActivity.this.getApplicationContext(), InfoPart.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("tasks_barcode", check_intent);
                intent.putExtra("tasks_price", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        }

        /**
         * Builds the group titles in the same order the click listeners number them: seven fixed
         * groups, plus an eighth when permitted.
         */
        private void prepareListData() {
            ArrayList<String> menu_ListTitle = new ArrayList<>();
            HashMap<String, List<String>> menu_ListTitles = new HashMap<>();

            menu_ListTitle.add(getString(R.string.home_menu_1_3));
            menu_ListTitle.add(getString(R.string.home_menu_2));
            menu_ListTitle.add(getString(R.string.home_menu_3));
            menu_ListTitle.add(getString(R.string.home_menu_4));
            menu_ListTitle.add(getString(R.string.home_menu_5));
            menu_ListTitle.add(getString(R.string.home_menu_7));
            menu_ListTitle.add(getString(R.string.home_menu_8_1));

            // contains is a substring test on the whole permissions string, not a match against a
            // parsed list.
            if(user_permissions != null && user_permissions.contains("syslog_view")) {
                menu_ListTitle.add(getString(R.string.home_menu_9));
            }

            // Holds one icon per possible group, in title order, so the eighth icon goes with the
            // optional log group.
            Integer[] menu_ListIcons = {R.drawable.ic_c_invent, R.drawable.ic_deta, R.drawable.ic_invent, R.drawable.ic_cart, R.drawable.ic_sand, R.drawable.ic_take_photo, R.drawable.ic_ecommerce_mark, R.drawable.ic_logs};

            List<String> child_data_1 = new ArrayList<>();
            child_data_1.add(getString(R.string.home_menu_1_3_1));
            child_data_1.add(getString(R.string.home_menu_1_3_2));

            Integer[] menu_ListChildIcons = {R.drawable.ic_task, R.drawable.ic_c_invent};

            // Only the first group gets a child list, keyed by its title text, and both of its
            // child icons line up with child_data_1.
            menu_ListTitles.put(menu_ListTitle.get(0), child_data_1);

            // Relies on activity and menu_list, which loadVariables has already set.
            MenuListAdapter menu_list_adapter = new MenuListAdapter(activity, menu_ListTitle, menu_ListTitles, menu_ListIcons, menu_ListChildIcons);
            menu_list.setAdapter(menu_list_adapter);
        }

        /**
         * Runs the connectivity check right away (delay 0) and then every checking_interval_time
         * ms. The interval is read once here, so a later preference change applies only after the
         * activity is recreated.
         */
        private void checkingThread(){
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    // TimerTask runs on the timer's own background thread, so the view change is
                    // posted to the UI thread.
                    runOnUiThread(() -> {
                        // warning_internet is assigned in loadInfo, which onCreate calls before
                        // this timer starts.
                        if(Device.IsConnected(activity)){
                            warning_internet.setVisibility(View.GONE);
                        } else {
                            warning_internet.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }, 0, checking_interval_time);
        }

        private void scheduleNotifications(){
            // Results from the service reach the Message callback below, which shows them as a
            // toast.
            JobsReceiver receiver = new JobsReceiver(new Message());

            /* Start the notification service with a receiver for its results */
            Intent wifi_intent = new Intent(activity, JobsService.class);
            // 86400 equals 24*60*60; the service reads it under the key notification_timer.
            wifi_intent.putExtra("notification_timer", 86400);
            wifi_intent.putExtra("receiver", receiver);
            Log.d("ZS_LOG","Start service begin");
            startService(wifi_intent);
        }
    }

    /**
     * Reads saved user and device values into fields and header views.
     */
    private class DataActions {
        /* Load variables to fields */
        private void loadInfo(){
            // The same private SavingDATA file used elsewhere in this class.
            SharedPreferences pref = getApplicationContext().getSharedPreferences("SavingDATA", MODE_PRIVATE);

            String user_company = pref.getString("user_company", null);
            String user_device = pref.getString("user_device", null);
            // The default interval of 5 gives a 5000 ms check period; a stored 3 gives 3000 ms.
            user_track = pref.getInt("user_track", 0);
            int user_track_interval = pref.getInt("user_track_interval", 5);
            checking_interval_time = user_track_interval * 1000;
            latitude = pref.getString("track_latitude", "");
            longitude = pref.getString("track_longitude", "");
            // Remains null when never stored; prepareListData guards against that.
            user_permissions = pref.getString("user_permissions", null);

            /* Get root in activity */
            view = findViewById(android.R.id.content);

            TextView main_company = findViewById(R.id.main_company);
            TextView main_device = findViewById(R.id.main_device);
            // The banner the connectivity timer shows or hides.
            warning_internet = findViewById(R.id.warning_internet);

            /* Set texts */
            if(user_company != null) main_company.setText(user_company);
            // When a preference is missing, the label keeps whatever text the layout defines.
            if(user_device != null) main_device.setText(user_device);
        }
    }

    /* On create from class base */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getLocate runs after super.onCreate and before setContentView, so the layout is inflated
        // with resources for the saved locale.
        super.onCreate(savedInstanceState);

        /* Here we initiate default variables */
        getLocate();

        Window window = this.getWindow();
        // Tablets get activity_main_tab, and prepareWindow then locks them to landscape.
        if(Device.IsTablet(window))
            setContentView(R.layout.activity_main_tab);
        else
            setContentView(R.layout.activity_main);

        /* Run loading steps */
        loading.prepareWindow(window);
        // Order matters. loadVariables sets activity and menu_list, and prepareListData needs
        // both. loadInfo sets user_permissions, which prepareListData reads, and
        // checking_interval_time from user_track_interval, which checkingThread schedules with.
        loading.loadVariables();
        dataActions.loadInfo();
        loading.checkingThread();
        loading.prepareListData();
        // Uses activity as the service intent's context, so it must come after loadVariables.
        loading.scheduleNotifications();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // The settings action is consumed here without doing anything further.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /* Check back pressed */
    @Override
    public void onBackPressed() {
        // A second press within 2000 ms exits. For example, presses at 0 s and 1.5 s exit, while a
        // press at 2.5 s only shows the toast again.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        // The message is a literal rather than a string resource, so it does not follow the saved
        // locale.
        Toast.makeText(this, "Norėdami išeiti, dar kartą spustelėkite BACK", Toast.LENGTH_SHORT).show();

        new Handler(Looper.getMainLooper()).postDelayed(() -> doubleBackToExitPressedOnce=false, 2000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing 0 for both animations turns off the transition when this screen is left.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume(){
        super.onResume();

        SharedPreferences pref = getSharedPreferences("SavingDATA", MODE_PRIVATE);
        SharedPreferences.Editor saving = pref.edit();
        int language_changed = pref.getInt("language_changed", 0);

        // The flag is reset to 0 before recreate; otherwise the recreated activity's onResume
        // would see 1 again and recreate endlessly.
        if(language_changed == 1) {
            saving.putInt("language_changed", 0);
            saving.apply();
            recreate();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the periodic check so it no longer posts view updates after the activity is gone.
        timer.cancel();
        // isHeld is checked because the one-day timed acquire may already have expired.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    /* Set locale */
    private void setLocate(String lang, String country, int id) {
        // Changes the locale on the application's Resources, then saves the three values. Called
        // from getLocate with the values just read, so on first run it writes the defaults lt, LT
        // and 0.
        Resources res = getApplicationContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.setLocale(new Locale(lang, country));
        res.updateConfiguration(conf, dm);

        /* Save language as preference */
        SharedPreferences pref = getSharedPreferences("SavingDATA", MODE_PRIVATE);
        SharedPreferences.Editor saving = pref.edit();
        saving.putInt("language_id", id);
        saving.putString("language_value", lang);
        saving.putString("language_country", country);
        saving.apply();
    }

    /* Get locale as preference */
    private void getLocate() {
        SharedPreferences pref = getSharedPreferences("SavingDATA", MODE_PRIVATE);
        // With nothing stored, the defaults lt, LT and 0 apply.
        int language_id = pref.getInt("language_id", 0);
        language_value = pref.getString("language_value", "lt");
        String language_country = pref.getString("language_country", "LT");

        setLocate(language_value, language_country, language_id);
    }

    /**
     * Callback held by JobsReceiver for results from JobsService.
     */
    public class Message {
        public void displayMessage(int resultCode, Bundle resultData) {
            String message = resultData.getString("message");
            // Shows the code and text joined by a space, so code 1 with message Done shows 1 Done;
            // a missing message key shows as 1 null.
            Toast.makeText(MainActivity.this,  resultCode + " " + message, Toast.LENGTH_SHORT).show();
        }
    }
}
