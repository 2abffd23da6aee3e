/*
 * Shows the device's inventory tasks as an expandable list, with one group per task and one child
 * per shelf, and opens a scan screen for a tapped shelf. onCreate applies the saved locale before
 * inflating the layout, then runs the Loading helper: prepareWindow, loadVariables, then
 * checkingNotified. That order matters because prepareWindow sets the activity, view and wakeLock
 * fields that the later steps and callbacks rely on. DataActions.loadData fetches tasks
 * asynchronously through Retrofit and replaces the five parallel lists only when the tasks
 * changed. A timer and a wake lock live for the whole activity and are released in onDestroy.
 */
package eu.raldeza.raldeza.menu.cart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.wang.avi.AVLoadingIndicatorView;

import eu.raldeza.raldeza.R;
import eu.raldeza.raldeza.adapters.TasksShelfAdapter;
import eu.raldeza.raldeza.json.InventoryTasks;
import eu.raldeza.raldeza.json.SysItemNotified;
import eu.raldeza.raldeza.models.Device;
import eu.raldeza.raldeza.retrofit.APIClient;
import eu.raldeza.raldeza.retrofit.APIInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TasksShelf extends AppCompatActivity {
    private SwipeRefreshLayout swipe_list;
    ExpandableListView tasks_shelf_list;
    TasksShelfAdapter tasks_shelf_list_adapter;

    private RelativeLayout warning_internet;
    private RelativeLayout warning_body;

    private AVLoadingIndicatorView avi;
    private TextView loader_text;

    /**
     * Parallel lists indexed by group position: entry i of each list describes the same task. The
     * click handler and the adapter both depend on their sizes and order staying aligned, so
     * loadData always swaps all five together.
     */
    private ArrayList<String> tasks_shelf_name = new ArrayList<>();
    private ArrayList<String> tasks_shelf_date = new ArrayList<>();
    private ArrayList<String> tasks_shelf_iniciator = new ArrayList<>();
    private ArrayList<String> tasks_shelf_category = new ArrayList<>();
    /**
     * Each array holds the shelves of one task, and each shelf becomes one child row of that
     * task's group.
     */
    private ArrayList<String[]> tasks_shelf_shelfs = new ArrayList<>();

    /**
     * Either "all" or "eshop", taken from the "task_filter" intent extra. loadData keeps every
     * task for "all" and only eshop-category tasks for "eshop". Any other value makes loadData
     * keep no tasks.
     */
    private String check_filter = "all";
    /**
     * Filled by getLocate in onCreate before any API call, and sent with every request as the
     * language parameter.
     */
    private String language_value;

    private Activity activity;
    private View view;
    private Timer timer;
    private PowerManager.WakeLock wakeLock;
    private final Context c = this;

    private final Loading loading = new Loading();
    private final DataActions dataActions = new DataActions();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLocate();
        Window window = getWindow();
        setContentView(R.layout.activity_tasks_shelf);

        // prepareWindow must run first because it assigns activity and view, which loadVariables,
        // checkingNotified and the Retrofit callbacks use.
        loading.prepareWindow(window);
        loading.loadVariables();
        loading.checkingNotified();
    }

    // Changing LOCALE
    private void setLocate(String lang, String country, int id) {
        // Updates the application-wide Resources configuration, not only this activity's, so later
        // getString calls resolve in the chosen language.
        Resources res = getApplicationContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.setLocale(new Locale(lang, country));
        res.updateConfiguration(conf, dm);

        // Save ID, VALUE & COUNTRY of the language
        SharedPreferences pref = getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor saving = pref.edit();
        saving.putInt("language_id", id);
        saving.putString("language_value", lang);
        saving.putString("language_country", country);
        // apply() writes asynchronously. getLocate reads these same keys on the next launch.
        saving.apply();
    }

    /**
     * Reads the saved language and applies it again. With nothing saved, it falls back to id 0,
     * "lt" and "LT", and setLocate then stores those defaults.
     */
    private void getLocate() {
        // Get ID, VALUE & COUNTRY of the language
        SharedPreferences pref = getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
        int language_id = pref.getInt("language_id", 0);
        language_value = pref.getString("language_value", "lt");     // lt -- for lithuanian (default)
        String language_country = pref.getString("language_country", "LT");     // LT -- for lithuanian (default)

        // Setting language
        setLocate(language_value, language_country, language_id);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing 0 for both animations suppresses the transition when this screen is left.
        overridePendingTransition(0,0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // timer and wakeLock are created during onCreate, so both exist by the time the activity
        // is destroyed.
        timer.cancel();
        if (wakeLock.isHeld()) wakeLock.release();
    }

    private class Loading {

        @SuppressLint("InvalidWakeLockTag")
        private void prepareWindow(Window window) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may turn off.
            // FLAG_KEEP_SCREEN_ON below keeps the screen itself on.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tag");
            // Released in onDestroy at the latest. The timeout is 86,400,000 ms, which is 24 hours.
            wakeLock.acquire(86400000L);

            activity = TasksShelf.this;

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(TasksShelf.this, R.color.logo_primary));
            // The content root is the anchor for every Snackbar in this activity.
            view = findViewById(android.R.id.content);

            // Tablets are locked to landscape and every other device to portrait, so the layout
            // never rotates at run time.
            if(Device.IsTablet(window)) {
                // set screen to landscape-mode
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else {
                // set screen to portrait-mode
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        @SuppressLint("SetTextI18n")
        private void loadVariables() {
            swipe_list = findViewById(R.id.swipe_list);
            tasks_shelf_list = findViewById(R.id.tasks_shelf_list);

            avi = findViewById(R.id.avi);
            loader_text = findViewById(R.id.loader_text);

            TextView frame_name = findViewById(R.id.frame_name);
            warning_internet = findViewById(R.id.warning_internet);
            warning_body = findViewById(R.id.warning_body);

            Intent intent = getIntent();
            // A value of 0 means no notification launched this screen, and then no notified call
            // is sent from here.
            int check_notify_id = intent.getIntExtra("tasks_notif_id", 0);

            /* CHECK FILTER : all OR eshop */
            if(intent.getStringExtra("task_filter") != null && !Objects.requireNonNull(intent.getStringExtra("task_filter")).isEmpty()) {
                check_filter = intent.getStringExtra("task_filter");
            }

            if(check_notify_id != 0) {
                String device_build_number = Device.getSerialNumber(activity);
                APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
                // Reports to the server that the notification with this id was seen. Only a
                // response whose STATUS is not "SUCCESS" is shown to the user, as one 2-second
                // Snackbar per entry in ERRORS.
                Call<SysItemNotified> notifCall = apiInterface.sys_notified("AE-Android-App", device_build_number, check_notify_id, language_value);
                notifCall.enqueue(new Callback<SysItemNotified>() {
                    @Override
                    public void onResponse(Call<SysItemNotified> call, Response<SysItemNotified> response) {
                        SysItemNotified notifList = response.body();

                        if (notifList != null && !notifList.STATUS.equals("SUCCESS")) {
                            for (int errors = 0; errors < notifList.ERRORS.length; errors++) {
                                Snackbar.make(view, "" + notifList.ERRORS[errors], 2000).setAction("Action", null).show();
                            }
                        }
                    }
                    @Override
                    public void onFailure(Call<SysItemNotified> call, Throwable t) {
                        // A failed call is only logged and is not shown to the user.
                        Log.d("ZS_LOG","Set notification to " + check_notify_id + " " + t.getMessage());
                    }
                });
            }

            // The first load runs before the heading is set and the listeners are attached. Its
            // result arrives later on the main thread, by which time the views are already bound.
            dataActions.loadData();

            if(check_filter.equals("eshop")) {
                frame_name.setText(getString(R.string.home_menu_8_2));
            }

            // Starts the 5-second connectivity poll that toggles warning_internet.
            loading.checkingThread();

            FloatingActionButton fab = findViewById(R.id.fab);
            fab.setOnClickListener(view -> finish());

            // A refresh reads the filter from the launching intent again and reloads. When there
            // is no connection, the spinner is stopped at once so it does not keep spinning.
            swipe_list.setOnRefreshListener(() -> {
                if(Device.IsConnected(activity)) {

                    /* CHECK FILTER : all OR eshop */
                    Intent intent1 = getIntent();
                    if(intent1.getStringExtra("task_filter") != null && !Objects.requireNonNull(intent1.getStringExtra("task_filter")).isEmpty()) {
                        check_filter = intent1.getStringExtra("task_filter");
                    }

                    dataActions.loadData();
                }
                else {
                    swipe_list.setRefreshing(false);
                    Snackbar.make(view, getString(R.string.error_no_internet), 3000).setAction("Action", null).show();
                }
            });

            // The group and child positions index straight into tasks_shelf_shelfs and
            // tasks_shelf_category, which hold the same data the current adapter was built from.
            tasks_shelf_list.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
                if(Device.IsConnected(activity)) {
                    Intent scanIntent = new Intent(c, WarehouseScan.class);
                    scanIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    scanIntent.putExtra("tasks_shelf", tasks_shelf_shelfs.get(groupPosition)[childPosition]);
                    scanIntent.putExtra("tasks_category", tasks_shelf_category.get(groupPosition));

                    scanIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    c.startActivity(scanIntent);
                }
                else {
                    swipe_list.setRefreshing(false);
                    Snackbar.make(view, getString(R.string.error_no_internet), 3000).setAction("Action", null).show();
                }
                // Returning false tells the list the click was not consumed, so the list's default
                // handling still runs.
                return false;
            });
        }

        private void checkingThread() {
            timer = new Timer();
            // The first run happens at once (delay 0) and then every 5000 ms. TimerTask runs on a
            // background thread, so the visibility change is posted to the UI thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> {
                        if(Device.IsConnected(activity)) {
                            warning_internet.setVisibility(View.GONE);
                        }
                        else {
                            warning_internet.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }, 0, 5000);
        }

        //CHECKING NOTIFICATION
        private void checkingNotified() {
            Intent intent = getIntent();
            SharedPreferences pref = activity.getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
            // Defaults to 0 when no user is saved.
            int my_user_id = pref.getInt("user_id", 0);  //my user id

            int check_notify_id = intent.getIntExtra("tasks_notif_id", 0);
            int check_user_id = intent.getIntExtra("tasks_notif_user_id", 0);
            boolean check_notified = intent.getBooleanExtra("tasks_notified", false);

            /* CHECK ID NOTIFY and COMPARE it with my id */
            if(check_notified || check_user_id == my_user_id) {
                String device_build_number = Device.getSerialNumber(activity);
                APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
                Call<SysItemNotified> notifCall = apiInterface.sys_notified("AE-Android-App", device_build_number, check_notify_id, language_value);
                notifCall.enqueue(new Callback<SysItemNotified>() {
                    @Override
                    public void onResponse(Call<SysItemNotified> call, Response<SysItemNotified> response) {
                        SysItemNotified notifList = response.body();

                        if (notifList != null && !notifList.STATUS.equals("SUCCESS")) {
                            for (int errors = 0; errors < notifList.ERRORS.length; errors++) {
                                Snackbar.make(view, "" + notifList.ERRORS[errors], 2000).setAction("Action", null).show();
                            }
                        }
                    }
                    @Override
                    public void onFailure(Call<SysItemNotified> call, Throwable t) {
                    }
                });
            }
        }

    }

    private class DataActions {

        public void loadData() {
            // The new data is gathered into fresh lists so the current ones stay in use by the
            // adapter until the response is judged to differ.
            ArrayList<String> new_tasks_shelf_name = new ArrayList<>();
            ArrayList<String> new_tasks_shelf_date = new ArrayList<>();
            ArrayList<String> new_tasks_shelf_iniciator = new ArrayList<>();
            ArrayList<String> new_tasks_shelf_category = new ArrayList<>();
            ArrayList<String[]> new_tasks_shelf_shelfs = new ArrayList<>();

            String device_build_number = Device.getSerialNumber(activity);
            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
            // The server returns every task for this device serial. Filtering by category happens
            // on the client below.
            Call<InventoryTasks> call = apiInterface.inventory_tasks("AE-Android-App", device_build_number, language_value);

            call.enqueue(new Callback<InventoryTasks>() {
                @Override
                public void onResponse(Call<InventoryTasks> call, Response<InventoryTasks> response) {
                    InventoryTasks tasks_shelf_data = response.body();

                    if (tasks_shelf_data != null && tasks_shelf_data.STATUS.equals("SUCCESS")) {
                        for(int i = 0; i < tasks_shelf_data.TASKS.size(); i++) {
                            // && binds tighter than ||, so a task is kept when (the filter is
                            // "eshop" and its category is "eshop") or the filter is "all".
                            if(check_filter.equals("eshop") && tasks_shelf_data.TASKS.get(i).category.equals("eshop") || check_filter.equals("all")) {
                                new_tasks_shelf_name.add(tasks_shelf_data.TASKS.get(i).name);
                                new_tasks_shelf_date.add(tasks_shelf_data.TASKS.get(i).date);
                                new_tasks_shelf_iniciator.add(tasks_shelf_data.TASKS.get(i).initiator);
                                new_tasks_shelf_category.add(tasks_shelf_data.TASKS.get(i).category);
                                new_tasks_shelf_shelfs.add(tasks_shelf_data.TASKS.get(i).shelfs);
                            }
                        }
                    }

                    boolean compared = false;

                    /* COMPARE OLD vs NEW tasks and their shelves */
                    if(tasks_shelf_name.size() != 0 && (!tasks_shelf_name.equals(new_tasks_shelf_name) || !Arrays.deepEquals(tasks_shelf_shelfs.toArray(), new_tasks_shelf_shelfs.toArray()))) {
                        tasks_shelf_name = new_tasks_shelf_name;
                        tasks_shelf_date = new_tasks_shelf_date;
                        tasks_shelf_iniciator = new_tasks_shelf_iniciator;
                        tasks_shelf_category = new_tasks_shelf_category;
                        tasks_shelf_shelfs = new_tasks_shelf_shelfs;

                        compared = true;
                    }
                    else if(tasks_shelf_name.size() == 0) {
                        tasks_shelf_name = new_tasks_shelf_name;
                        tasks_shelf_date = new_tasks_shelf_date;
                        tasks_shelf_iniciator = new_tasks_shelf_iniciator;
                        tasks_shelf_category = new_tasks_shelf_category;
                        tasks_shelf_shelfs = new_tasks_shelf_shelfs;

                        compared = true;
                    }

                    /* ADAPTER */
                    if(compared) {
                        // A new adapter is built rather than updating the old one, because the
                        // list fields now point to new ArrayList objects. The category list is not
                        // passed in and is only used by the click handler.
                        tasks_shelf_list_adapter = new TasksShelfAdapter(c, tasks_shelf_name, tasks_shelf_date, tasks_shelf_iniciator, tasks_shelf_shelfs);
                        tasks_shelf_list.setAdapter(tasks_shelf_list_adapter);
                        tasks_shelf_list_adapter.notifyDataSetChanged();
                    }

                    /* WE HIDE LOADER if its not hidden */
                    if(loader_text.getVisibility() != View.GONE && avi.getVisibility() != View.GONE) {
                        loader_text.setVisibility(View.GONE);
                        avi.setVisibility(View.GONE);
                    }

                    /* SHOW WARNING if list is empty */
                    if(tasks_shelf_name.size() == 0) {
                        warning_body.setVisibility(View.VISIBLE);
                    }
                    else {
                        warning_body.setVisibility(View.GONE);
                    }

                    /* STOP refreshing */
                    swipe_list.setRefreshing(false);

                    /* CHECK TASK TYPE */
                    if(check_filter.equals("eshop")) {
                        // The category list has one entry per group, so every group is expanded.
                        // This shows all shelves at once for the eshop filter.
                        for(int g = 0; g < tasks_shelf_category.size(); g++) {
                            tasks_shelf_list.expandGroup(g);
                        }
                    }
                }
                @Override
                public void onFailure(Call<InventoryTasks> call, Throwable t) {
                    // The connection is checked again to pick the message: a server or parse error
                    // shows its text, and a missing connection shows the no-internet message.
                    if (Device.IsConnected(activity)) {
                        Snackbar.make(view, getString(R.string.error_text) + " " + t.getMessage(), 3000).setAction("Action", null).show();
                    } else {
                        Snackbar.make(view,getString(R.string.error_no_internet), 3000).setAction("Action", null).show();
                    }

                    /* WE HIDE LOADER if its not hidden */
                    if(loader_text.getVisibility() != View.GONE && avi.getVisibility() != View.GONE) {
                        loader_text.setVisibility(View.GONE);
                        avi.setVisibility(View.GONE);
                    }

                    /* STOP refreshing */
                    swipe_list.setRefreshing(false);
                }
            });
        }
    }




}
