/*
 * Shows a two-entry inventory menu that opens either the shelf task list or the warehouse scan
 * screen, but only while the device reports a connection. Before any view is built, onCreate
 * applies the saved language. The Loading helper then runs fixed steps: window setup with wake
 * lock and orientation, list wiring, a five-second connectivity poll that toggles the offline
 * banner, and a check of launch extras. When those extras mark a notification, the server is told
 * it was notified and any returned errors are shown. onDestroy stops the poll and releases the
 * wake lock.
 */
package eu.raldeza.raldeza.menu;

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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import eu.raldeza.raldeza.R;
import eu.raldeza.raldeza.adapters.WarehouseMainAdapter;
import eu.raldeza.raldeza.json.SysItemNotified;
import eu.raldeza.raldeza.menu.cart.TasksShelf;
import eu.raldeza.raldeza.menu.cart.WarehouseScan;
import eu.raldeza.raldeza.models.Device;
import eu.raldeza.raldeza.retrofit.APIClient;
import eu.raldeza.raldeza.retrofit.APIInterface;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Inventory extends AppCompatActivity {

    private View view;
    private final Loading loading = new Loading();
    private Timer timer;
    private PowerManager.WakeLock wl;
    /**
     * Assigned in prepareWindow, so it is null until that step has run.
     */
    private Activity activity;
    private RelativeLayout warning_internet;
    /**
     * Parallel with the titles array: index i holds the title and icon for list row i.
     */
    private Integer[] inventory_menu_images;
    private String[] inventory_menu_titles;
    /**
     * Set by getLocate and sent with the notified request in checkIntent.
     */
    private String language_value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the getString calls so the titles resolve in the saved language; it also
        // sets language_value, which checkIntent needs.
        getLocate();

        // The entry order must match the click handler, where position 0 opens TasksShelf and
        // position 1 opens WarehouseScan.
        inventory_menu_titles = new String[]{getString( R.string.home_menu_1_3_1), getString( R.string.home_menu_1_3_2)};
        inventory_menu_images = new Integer[]{R.drawable.ic_task, R.drawable.ic_c_invent};
        Window window = getWindow();

        // The layout must be set first, because the steps below look up views with findViewById.
        setContentView(R.layout.activity_inventory);
        // prepareWindow comes first because it sets activity, which the adapter, the poll and
        // checkIntent all use.
        loading.prepareWindow(window);
        loading.loadVariables();
        loading.checkingThread();
        loading.checkIntent();

    }

    private class Loading {
        private void prepareWindow(Window window) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tag");
            // Released in onDestroy; 24 * 60 * 60 * 1000 = 86,400,000 ms, so the lock expires on
            // its own after 24 hours at most.
            wl.acquire(24 * 60 * 60 * 1000L);
            activity = Inventory.this;
            // setStatusBarColor only takes effect with the translucent status flag cleared and
            // system bar backgrounds enabled, hence these two flag changes.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.logo_primary));

            // The orientation is locked: landscape on tablets, portrait otherwise.
            if (Device.IsTablet(window)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

        }

        private void loadVariables() {
            view = findViewById(android.R.id.content);
            warning_internet = findViewById(R.id.warning_internet);

            ListView listView = findViewById(R.id.inventory_list);
            WarehouseMainAdapter inventory_adapter = new WarehouseMainAdapter(activity, inventory_menu_titles, inventory_menu_images);
            listView.setAdapter(inventory_adapter);

            FloatingActionButton fab = findViewById(R.id.fab);
            fab.setOnClickListener(view -> finish());

            listView.setOnItemClickListener((parent, itemView, position, id) -> {
                // Connectivity is checked at tap time; when offline, the tap shows a 3000 ms
                // snackbar and opens nothing.
                if (Device.IsConnected(activity)) {
                    if (position == 0) {
                        Intent intent1 = new Intent(getApplicationContext(), TasksShelf.class);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent1.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent1);
                    }
                    if (position == 1) {
                        Intent intent2 = new Intent(getApplicationContext(), WarehouseScan.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent2);
                    }
                } else {
                    Snackbar.make(itemView, getString(R.string.error_no_internet), 3000).setAction("Action", null).show();
                }
            });
        }

        private void checkingThread() {

            // The timer runs on its own thread, so the views are updated through runOnUiThread.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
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

            final Intent intent = getIntent();
            int my_user_id = activity.getSharedPreferences("SavingDATA", Context.MODE_PRIVATE).getInt("user_id", 0);
            final int check_notify_id = intent.getIntExtra("tasks_notif_id", 0);
            final int check_user_id = intent.getIntExtra("tasks_notif_user_id", 0);
            final boolean check_notified = intent.getBooleanExtra("tasks_notified", false);

            // The request is sent if the intent flags the notification or its user id matches the
            // stored one. For example, with no extras and no saved user_id, both ids are 0, so it
            // still sends with notify id 0.
            if (check_notified || check_user_id == my_user_id) {
                String device_build_number = Device.getSerialNumber(activity);
                APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
                Call<SysItemNotified> notifCall = apiInterface.sys_notified("AE-Android-App", device_build_number, check_notify_id, language_value);
                notifCall.enqueue(new Callback<SysItemNotified>() {
                    @Override
                    public void onResponse(Call<SysItemNotified> call, Response<SysItemNotified> response) {

                        // The body is null for a non-success HTTP code or an empty body.
                        SysItemNotified notifList = response.body();

                        if (notifList == null || !notifList.STATUS.equals("SUCCESS")) {

                            // A null body gives a size of 0, so no snackbar is shown in that case.
                            final int arraySize = (notifList != null) ? notifList.ERRORS.length : 0;

                            for (int errors = 0; errors < arraySize; errors++) {
                                // String concatenation turns a null error entry into the text
                                // "null".
                                Snackbar.make(view, notifList.ERRORS[errors] + "", 2000).setAction("Action", null).show();
                            }

                        }

                    }

                    // Network failures are ignored without any message to the user.
                    @Override
                    public void onFailure(Call<SysItemNotified> call, Throwable t) {
                    }
                });

            }

        }

    }

    /**
     * Changes the locale of the application resources and saves all three values; apply writes
     * them asynchronously.
     */
    private void setLocate(String lang, String country, int id) {

        Resources res = getApplicationContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.setLocale(new Locale(lang, country));
        res.updateConfiguration(conf, dm);
        SharedPreferences pref = getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor saving = pref.edit();
        saving.putInt("language_id", id);
        saving.putString("language_value", lang);
        saving.putString("language_country", country);
        saving.apply();

    }

    /**
     * Defaults are "lt", "LT" and id 0, and setLocate writes them back, so the first run saves
     * these defaults.
     */
    private void getLocate() {
        SharedPreferences pref = getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
        final int language_id = pref.getInt("language_id", 0);
        language_value = pref.getString("language_value", "lt");
        final String language_country = pref.getString("language_country", "LT");
        setLocate(language_value, language_country, language_id);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing 0, 0 turns off the transition animation when leaving the screen.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops the poll from touching the views of a destroyed activity.
        timer.cancel();
        // The timed acquire may already have expired, and releasing a lock that is not held
        // throws, hence the isHeld check.
        if (wl.isHeld()) wl.release();
    }

}
