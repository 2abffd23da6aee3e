/*
 * Shows the parts in the user's carts that are not yet checked in, as a pull-to-refresh list
 * loaded from the get_client_info Retrofit call, and reports an opening notification back to the
 * server. onCreate applies the stored locale, then runs the Loading steps in order: prepareWindow
 * takes a partial wake lock and sets activity, view and orientation; loadVariables binds the views
 * and starts the first refresh through DataActions; checkingThread polls connectivity every five
 * seconds; checkIntent sends the sys_notified call. The eight part lists are shared state that
 * refreshList replaces whole and hands to a new TasksListAdapter. onDestroy cancels the timer and
 * releases the wake lock.
 */
package eu.raldeza.raldeza.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.wang.avi.AVLoadingIndicatorView;

import eu.raldeza.raldeza.R;
import eu.raldeza.raldeza.adapters.TasksListAdapter;
import eu.raldeza.raldeza.json.ClientInfo;
import eu.raldeza.raldeza.json.SysItemNotified;
import eu.raldeza.raldeza.models.Device;
import eu.raldeza.raldeza.retrofit.APIClient;
import eu.raldeza.raldeza.retrofit.APIInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainTasks extends AppCompatActivity {

    ListView tasks_list;
    TasksListAdapter tasks_list_adapter;
    /**
     * These lists run in parallel: index i of each describes the same unchecked cart item. The
     * exception is part_photos, which gets one entry per photo, so its length follows the photo
     * count rather than the item count.
     */
    ArrayList<String> part_id = new ArrayList<String>();
    ArrayList<String> part_names = new ArrayList<String>();
    ArrayList<String> barcode = new ArrayList<String>();
    ArrayList<String> shelf = new ArrayList<String>();
    ArrayList<String> part_code = new ArrayList<String>();
    ArrayList<String> part_photos = new ArrayList<String>();
    ArrayList<String> part_checked_in = new ArrayList<String>();
    ArrayList<String> part_priority = new ArrayList<String>();

    private SwipeRefreshLayout swipe_list;
    private RelativeLayout warning_body, warning_internet;
    private AVLoadingIndicatorView avi;
    private TextView loader_text;
    private View view;
    private Activity activity;
    private String language_value;
    private Timer timer;
    private PowerManager.WakeLock wl;

    /**
     * Loading and DataActions are inner classes, so they read and write this activity's fields
     * directly, and each is created once per activity instance.
     */
    private final MainTasks.Loading loading = new MainTasks.Loading();
    private final MainTasks.DataActions dataActions = new MainTasks.DataActions();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLocate runs before setContentView so the layout is inflated under the stored locale
        // rather than the device default.
        getLocate();
        final Window window = getWindow();
        setContentView(R.layout.activity_tasks);
        // prepareWindow goes first because it sets activity and view, which refreshList, the
        // connectivity poll and checkIntent all use. checkingThread comes after loadVariables
        // because its task touches warning_internet, which loadVariables binds.
        loading.prepareWindow(window);
        loading.loadVariables();
        loading.checkingThread();
        loading.checkIntent();
    }

    /**
     * Changes the locale on the application's resources and stores the id, language and country
     * under SavingDATA, so the next getLocate restores the same choice.
     */
    private void setLocate(String langValue, String langCountry, int id) {
        Resources res = getApplicationContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.setLocale(new Locale(langValue, langCountry));
        res.updateConfiguration(conf, dm);
        SharedPreferences pref = getSharedPreferences("SavingDATA", MODE_PRIVATE);
        SharedPreferences.Editor saving = pref.edit();
        saving.putInt("language_id", id);
        saving.putString("language_value", langValue);
        saving.putString("language_country", langCountry);
        saving.apply();
    }

    /**
     * With nothing stored, this falls back to "lt", "LT" and id 0 and writes those values back
     * through setLocate. language_value is kept in a field because both server calls send it.
     */
    private void getLocate() {
        SharedPreferences pref = getSharedPreferences("SavingDATA", MODE_PRIVATE);
        final int language_id = pref.getInt("language_id", 0);
        language_value = pref.getString("language_value", "lt");
        final String language_country = pref.getString("language_country", "LT");
        setLocate(language_value, language_country, language_id);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing 0 for both animations turns off the transition when this activity leaves the
        // foreground.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // timer is created in onCreate through checkingThread, and wl through prepareWindow, so
        // both are set by the time the activity is destroyed.
        timer.cancel();
        if (wl.isHeld()) wl.release();
    }

    @SuppressLint("HardwareIds")
    private class DataActions {
        /**
         * Each call builds fresh lists, so a response fills only its own set and the held lists
         * stay untouched until the swap decision below.
         */
        public void refreshList() {
            ArrayList<String> new_part_id = new ArrayList<String>();
            ArrayList<String> new_part_names = new ArrayList<String>();
            ArrayList<String> new_barcode = new ArrayList<String>();
            ArrayList<String> new_shelf = new ArrayList<String>();
            ArrayList<String> new_part_code = new ArrayList<String>();
            ArrayList<String> new_part_photos = new ArrayList<String>();
            ArrayList<String> new_part_checked_in = new ArrayList<String>();
            ArrayList<String> new_part_priority = new ArrayList<String>();

            @SuppressLint("HardwareIds")
            final String versionName = "1.47";
            // The device serial number, the fixed version string and the current language are sent
            // with the client-info request.
            final String device_build_number = Device.getSerialNumber(activity);
            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
            Call<ClientInfo> call = apiInterface.get_client_info("AE-Android-App", device_build_number, versionName, language_value);
            // Retrofit on Android delivers these callbacks on the main thread, which is why they
            // update views directly.
            call.enqueue(new Callback<ClientInfo>() {
                @SuppressLint("NotifyDataSetChanged")
                @Override
                public void onResponse(@NonNull Call<ClientInfo> call, @NonNull Response<ClientInfo> response) {
                    ClientInfo userList = response.body();
                    List<ClientInfo.LISTDATA> listData = userList != null ? userList.LIST : null;
                    // checked_no counts the kept items, and it alone decides between showing the
                    // list and showing warning_body.
                    int checked_no = 0;
                    if (userList != null && userList.STATUS.equals("SUCCESS")) {
                        // Walks every LIST entry and every CART item inside it. Only items whose
                        // checked_in is "no" are kept, so new_part_checked_in only ever holds
                        // "no".
                        for (int i = 0; i < listData.size(); i++) {
                            for (int z = 0; z < listData.get(i).CART.size(); z++) {
                                if (listData.get(i).CART.get(z).checked_in.equals("no")) {
                                    new_part_id.add(listData.get(i).CART.get(z).part_info.part_id);
                                    new_part_names.add(listData.get(i).CART.get(z).part_info.part_name);
                                    new_barcode.add(listData.get(i).CART.get(z).part_info.barcode);
                                    new_shelf.add(listData.get(i).CART.get(z).part_info.shelf);
                                    new_part_code.add(listData.get(i).CART.get(z).part_info.part_code);
                                    new_part_checked_in.add(listData.get(i).CART.get(z).checked_in);
                                    // Appends every photo blob of the item in order. An item with
                                    // three photos adds three entries; an item with none adds
                                    // nothing.
                                    for (int ph = 0; ph < listData.get(i).CART.get(z).photos.size(); ph++) {
                                        new_part_photos.add(listData.get(i).CART.get(z).photos.get(ph).blob);
                                    }
                                    new_part_priority.add(listData.get(i).CART.get(z).priority);
                                    checked_no++;
                                }
                            }
                        }
                        //Checking if results are the same (checking for new list)
                        boolean compared = false;
                        // The held lists are swapped only when nothing is held yet or when the
                        // unchecked items are other parts. A new result with the same parts
                        // leaves the list as it is.
                        if (part_id.size() != 0 && !part_id.equals(new_part_id)) {
                            part_id = new_part_id;
                            part_names = new_part_names;
                            barcode = new_barcode;
                            shelf = new_shelf;
                            part_code = new_part_code;
                            part_checked_in = new_part_checked_in;
                            part_photos = new_part_photos;
                            part_priority = new_part_priority;
                            compared = true;
                        } else if (part_id.size() == 0) {
                            part_id = new_part_id;
                            part_names = new_part_names;
                            barcode = new_barcode;
                            shelf = new_shelf;
                            part_code = new_part_code;
                            part_checked_in = new_part_checked_in;
                            part_photos = new_part_photos;
                            part_priority = new_part_priority;
                            compared = true;
                        }
                        //Changing ListView
                        if (compared) {
                            if (checked_no > 0) {
                                tasks_list.setVisibility(View.VISIBLE);
                                warning_body.setVisibility(View.GONE);
                                // A new adapter is built here because the fields now point at new
                                // list objects rather than at the ones the old adapter was given.
                                tasks_list_adapter = new TasksListAdapter(MainTasks.this, part_names, barcode, part_code, shelf, part_photos, part_checked_in, part_priority);
                                tasks_list.setAdapter(tasks_list_adapter);
                                tasks_list_adapter.notifyDataSetChanged();
                            } else {
                                tasks_list.setVisibility(View.GONE);
                                warning_body.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // On a null body or a non-SUCCESS status, one Snackbar is shown per ERRORS
                        // entry. A null body gives a count of 0, so nothing is shown.
                        int arraySize = 0;
                        if (userList != null) {
                            arraySize =userList.ERRORS.length;
                        }
                        for (int errors = 0; errors < arraySize; errors++) {
                            Snackbar.make(view, getString(R.string.error_text) + " " + userList.ERRORS[errors], 3000).setAction("Action", null).show();
                        }
                    }
                    // The loader and its text are hidden after the first finished call. Later
                    // refreshes find them already GONE and skip this.
                    if (loader_text.getVisibility() != View.GONE && avi.getVisibility() != View.GONE) {
                        loader_text.setVisibility(View.GONE);
                        avi.setVisibility(View.GONE);
                    }
                    // Stops the pull-to-refresh spinner whether or not the list changed.
                    swipe_list.setRefreshing(false);
                }

                @Override
                public void onFailure(@NonNull Call<ClientInfo> call, @NonNull Throwable t) {
                    //Internet / alternative error
                    if (Device.IsConnected(activity)) {
                        Snackbar.make(view, getString(R.string.error_text) + " " + t.getMessage(), 3000).setAction("Action", null).show();
                    } else {
                        Snackbar.make(view, getString(R.string.error_no_internet),3000).setAction("Action", null).show();
                    }

                    if (loader_text.getVisibility() != View.GONE && avi.getVisibility() != View.GONE) {
                        loader_text.setVisibility(View.GONE);
                        avi.setVisibility(View.GONE);
                    }
                    swipe_list.setRefreshing(false);
                }
            });
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private class Loading {
        @SuppressLint({"BatteryLife", "WakelockTimeout"})
        private void prepareWindow(final Window window) {
            // Keep the CPU awake until onDestroy, for up to 24 hours
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tag");
            wl.acquire(24 * 60 * 60000L);

            // Set status bar color
            activity = MainTasks.this;
            // The status bar colour only applies with translucent status cleared and system-bar
            // backgrounds drawn by the window. FLAG_KEEP_SCREEN_ON keeps the display lit while
            // this window is visible.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.logo_primary));

            // Getting view for snack bar
            view = findViewById(android.R.id.content);

            //Changing orientation to tablets
            if (Device.IsTablet(window)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        private void loadVariables() {
            //ListView
            tasks_list = findViewById(R.id.tasks_list);
            swipe_list = findViewById(R.id.swipe_list);
            warning_body = findViewById(R.id.warning_body);
            avi = findViewById(R.id.avi);
            loader_text = findViewById(R.id.loader_text);

            //Warning internet
            warning_internet = findViewById(R.id.warning_internet);

            // The first refresh starts as soon as the views are bound, and the loader stays
            // visible until its callback hides it.
            dataActions.refreshList();

            FloatingActionButton fab = findViewById(R.id.fab);
            // The floating button just finishes the activity and returns to whatever screen
            // started it.
            fab.setOnClickListener(view1 -> finish());

            //Swipe to refresh listener
            swipe_list = findViewById(R.id.swipe_list);
            // A swipe only triggers a request when a connection is reported. Otherwise the spinner
            // is stopped at once and a no-internet Snackbar is shown.
            swipe_list.setOnRefreshListener(() -> {
                if (Device.IsConnected(activity)) {
                    dataActions.refreshList();
                } else {
                    swipe_list.setRefreshing(false);
                    Snackbar.make(view, getString(R.string.error_no_internet), 3000).setAction("Action", null).show();
                }
            });
        }

        private void checkingThread() {
            timer = new Timer();
            // With a delay of 0 and a period of 5000 ms, the first check runs right away and then
            // every five seconds on the Timer's own thread. That is why the visibility change is
            // posted through runOnUiThread.
            timer.schedule(new TimerTask() {
                public void run() {
                    runOnUiThread(() -> {
                        if (Device.IsConnected(activity)) {
                            warning_internet.setVisibility(View.GONE);
                        } else {
                            warning_internet.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }, 0, 5000);
        }

        private void checkIntent() {
            // Report the notification as seen when it was opened from one or belongs to this user
            Intent intent = getIntent();
            // Both the stored user id and the extra default to 0. So with no stored id and no
            // tasks_notif_user_id extra, 0 equals 0 and the call is sent with the notify id extra,
            // itself 0 if absent.
            int my_user_id = activity.getSharedPreferences("SavingDATA", MODE_PRIVATE).getInt("user_id",0);
            int check_notify_id = intent.getIntExtra("tasks_notif_id",0);
            int check_user_id = intent.getIntExtra("tasks_notif_user_id",0);
            boolean check_notified = intent.getBooleanExtra("tasks_notified",false);
            if (check_notified || check_user_id == my_user_id) {
                @SuppressLint("HardwareIds")
                final String device_build_number = Device.getSerialNumber(activity);
                APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
                final Call<SysItemNotified> call = apiInterface.sys_notified("AE-Android-App", device_build_number, check_notify_id, language_value);
                call.enqueue(new Callback<SysItemNotified>() {
                    @Override
                    public void onResponse(@NonNull Call<SysItemNotified> call, @NonNull Response<SysItemNotified> response) {
                        SysItemNotified notifList = response.body();
                        // Only a null body or a non-SUCCESS status produces output: one two-second
                        // Snackbar per error, with none for a null body. A success shows nothing.
                        if (notifList == null || !notifList.STATUS.equals("SUCCESS")) {
                            int arraySize = 0;
                            if (notifList != null) {
                                arraySize =notifList.ERRORS.length;
                            }
                            for (int errors = 0; errors < arraySize; errors++) {
                                Snackbar.make(view, "" + notifList.ERRORS[errors], 2000).setAction("Action", null).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<SysItemNotified> call, @NonNull Throwable t) {
                        //Internet error
                    }
                });
            }
        }
    }
}
