/*
 * Startup loader screen. It applies the saved locale, prepares the window and writes default
 * settings to the "SavingDATA" preferences, then polls every 5 s. While the device is online and
 * no login has succeeded, each tick asks the server for client info by device serial. A SUCCESS
 * reply stores the user data and opens MainActivity in a cleared task; an update notice, an error
 * or a failure shows the warning panel instead. Independently, an intent from a notification can
 * report the notification id back to the server. The Loading and DataActions helpers share the
 * outer view fields, set_ok and language_value.
 */
package eu.raldeza.raldeza;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

import eu.raldeza.raldeza.json.ClientInfo;
import eu.raldeza.raldeza.json.SysItemNotified;
import eu.raldeza.raldeza.models.Device;
import eu.raldeza.raldeza.retrofit.APIClient;
import eu.raldeza.raldeza.retrofit.APIInterface;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainLoad extends AppCompatActivity {
    private Activity activity;
    private View view;

    private TextView loader_text;
    private TextView warning_text;
    private TextView main_company;

    private AVLoadingIndicatorView avi;
    private RelativeLayout warning_internet;
    private RelativeLayout warning_body;
    private ImageView photo_field;
    private ImageView photo_cover;
    private Button update_app_btn;
    private String language_value;

    /**
     * Created in checkingThread and cancelled in onDestroy, so polling ends with the activity and
     * not when MainActivity starts.
     */
    private Timer timer;
    /**
     * Set only when settings_energy is 0, so it can stay null; onDestroy checks for that.
     */
    private PowerManager.WakeLock wl;
    /**
     * Becomes true on the first SUCCESS reply. Ticks skip loadData once it is set, and a reply
     * that arrives after it is set cannot start MainActivity a second time. Calls are enqueued
     * every tick until then, so several can be in flight at once.
     */
    private boolean set_ok = false;
    /**
     * Limits the permission request to one per activity instance, even if the user denies it.
     */
    private boolean permission_asked = false;

    /**
     * Both helpers hold no state of their own; they read and write the outer activity's fields.
     */
    private final Loading loading = new Loading();
    private final DataActions dataActions = new DataActions();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the saved locale is applied before the layout is
        // inflated.
        getLocate();
        setContentView(R.layout.activity_loader);
        Window window = getWindow();

        // loadVariables must run before checkingThread and checkingNotified, because both use
        // activity, view and the widget fields it assigns. The timer's first tick fires at once
        // but is posted to the UI thread, so it runs only after onCreate returns.
        loading.prepareWindow(window);
        loading.loadVariables();
        loading.checkingThread();
        loading.checkingNotified();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing 0 for both animations leaves this activity with no transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        if (wl != null && wl.isHeld()) wl.release();
    }

    /**
     * Applies the language and country to the application resources and saves all three values, so
     * getLocate restores them on the next launch. The id is only stored here, never read.
     */
    private void setLocate(String lang, String country, int id) {
        Resources res = getApplicationContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.setLocale(new Locale(lang, country));
        res.updateConfiguration(conf, dm);

        SharedPreferences pref = getSharedPreferences("SavingDATA", MODE_PRIVATE);
        SharedPreferences.Editor saving = pref.edit();
        saving.putInt("language_id", id);
        saving.putString("language_value", lang);
        saving.putString("language_country", country);
        saving.apply();
    }

    /**
     * With nothing saved yet, this falls back to "lt", "LT" and id 0, and setLocate then writes
     * those defaults back. It also sets language_value, which is sent with every server call
     * below.
     */
    private void getLocate() {
        SharedPreferences pref = getSharedPreferences("SavingDATA", MODE_PRIVATE);
        int language_id = pref.getInt("language_id", 0);
        language_value = pref.getString("language_value", "lt");
        String language_country = pref.getString("language_country", "LT");
        setLocate(language_value, language_country, language_id);
    }

    private class Loading {
        private void prepareWindow(Window window) {
            SharedPreferences pref = getSharedPreferences("SavingDATA", MODE_PRIVATE);
            SharedPreferences.Editor saving = pref.edit();

            // 99 is the default for a missing key, so each setting is written only on first launch
            // and later user values are kept.
            int settings_energy = pref.getInt("settings_energy", 99);
            if (settings_energy == 99) { //99 -locate vidaus nustatymu aktyvuoti
                saving.putInt("settings_energy", 0);
                saving.apply();
            }

            // 0 is on. The lock is released in onDestroy, or by its 24 h timeout if that comes first.
            if (settings_energy == 0) { //0=action is on, 1=off,
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tag");
                    wl.acquire(24 * 60 * 60 * 1000L /*1 day*/);
                }
                // Keeping the screen on, like the wake lock, happens only when settings_energy is
                // 0.
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // Clearing translucency and enabling system bar backgrounds lets setStatusBarColor
            // take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(MainLoad.this, R.color.logo_primary));
            // Orientation is fixed on every create: landscape on a tablet, portrait otherwise.
            if (Device.IsTablet(window)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            // Defaults for a first launch: notifications, errors and sounds become 1, and fast
            // becomes 0.
            int settings_notifications = pref.getInt("settings_notifications", 99);
            int settings_errors = pref.getInt("settings_errors", 99);
            int settings_sounds = pref.getInt("settings_sounds", 99);
            int settings_fast = pref.getInt("settings_fast", 99);

            if (settings_notifications == 99) { //99 -locate vidaus nustatymu aktyvuoti
                saving.putInt("settings_notifications", 1);
                saving.apply();
            }

            if (settings_errors == 99) { //99 -locate vidaus nustatymu aktyvuoti
                saving.putInt("settings_errors", 1);
                saving.apply();
            }

            if (settings_sounds == 99) { //99 -locate vidaus nustatymu aktyvuoti
                saving.putInt("settings_sounds", 1);
                saving.apply();
            }

            if (settings_fast == 99) { //99 -locate vidaus nustatymu aktyvuoti
                saving.putInt("settings_fast", 0);
                saving.apply();
            }

            // Today's date is saved on every launch. Calendar.MONTH counts from 0, hence the +1: 5
            // March is stored as year, 3, 5.
            Calendar calendar = Calendar.getInstance();
            int sys_calendar_date_year = calendar.get(Calendar.YEAR);
            int sys_calendar_date_month = calendar.get(Calendar.MONTH) + 1;
            int sys_calendar_date_day = calendar.get(Calendar.DAY_OF_MONTH);
            saving.putInt("sys_calendar_date_year", sys_calendar_date_year);
            saving.putInt("sys_calendar_date_month", sys_calendar_date_month);
            saving.putInt("sys_calendar_date_day", sys_calendar_date_day);
            // One editor serves the whole method; each apply writes its pending edits in the
            // background.
            saving.apply();
        }

        private void loadVariables() {
            activity = MainLoad.this;
            view = findViewById(android.R.id.content);

            loader_text = findViewById(R.id.loader_text);
            warning_text = findViewById(R.id.warning_text);
            main_company = findViewById(R.id.main_company);

            avi = findViewById(R.id.avi);
            warning_internet = findViewById(R.id.warning_internet);
            warning_body = findViewById(R.id.warning_body);

            photo_cover = findViewById(R.id.photo_cover);
            photo_field = findViewById(R.id.photo_field);

            update_app_btn = findViewById(R.id.update_app_btn);
            // Opens this package's store listing through a market: URI. If no app handles that,
            // ActivityNotFoundException triggers the https store page instead.
            update_app_btn.setOnClickListener(clickedView -> {
                final String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            });

            // Both images come from drawables and are cropped to circles by the transformation.
            Picasso.get().load(R.drawable.photo).transform(new PicassoCircleTransformation()).into(photo_field);
            Picasso.get().load(R.drawable.photo_cover).transform(new PicassoCircleTransformation()).into(photo_cover);
        }

        /**
         * Reports a notification when the tasks_notified extra is true or the intent's user id
         * equals the saved user_id. Both ids default to 0, so an intent without extras on a device
         * with no saved user still matches (0 == 0) and sends notify id 0.
         */
        private void checkingNotified() {
            Intent intent = getIntent();

            SharedPreferences pref = activity.getSharedPreferences("SavingDATA", MODE_PRIVATE);
            int my_user_id = pref.getInt("user_id", 0);

            int check_notify_id = intent.getIntExtra("tasks_notif_id", 0);
            int check_user_id = intent.getIntExtra("tasks_notif_user_id", 0);

            boolean check_notified = intent.getBooleanExtra("tasks_notified", false);

            if (check_notified || check_user_id == my_user_id) {
                String device_build_number = Device.getSerialNumber(activity);

                APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
                Call<SysItemNotified> call = apiInterface.sys_notified("AE-Android-App", device_build_number, check_notify_id, language_value);
                call.enqueue(new Callback<SysItemNotified>() {
                    @Override
                    public void onResponse(@NonNull Call<SysItemNotified> call, @NonNull Response<SysItemNotified> response) {
                        SysItemNotified notifList = response.body();
                        // Success is only logged. Otherwise each server error gets a 2000 ms
                        // Snackbar on the content view; with a null body, arraySize stays 0, so
                        // notifList is never dereferenced.
                        if (notifList != null && notifList.STATUS.equals("SUCCESS")) {
                            Log.d("ZS_LOG", "Notified success");
                        } else {
                            int arraySize = 0;
                            if (notifList != null) {
                                arraySize = notifList.ERRORS.length;
                            }
                            for (int errors = 0; errors < arraySize; errors++) {
                                Snackbar.make(view, "" + notifList.ERRORS[errors], 2000).setAction("Action", null).show();
                            }
                        }
                    }

                    // A failed report is dropped silently and never retried.
                    @Override
                    public void onFailure(@NonNull Call<SysItemNotified> call, @NonNull Throwable t) {

                    }
                });
            }
        }

        /**
         * Polls every 5000 ms, starting at once. The Timer runs on its own thread, so all view
         * work is posted to the UI thread. The permission is requested once, on the first tick that
         * finds it not granted.
         */
        private void checkingThread() {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> {
                        // Offline ticks only show the warning and skip loadData; polling
                        // continues, so loading resumes on the first tick that finds a connection.
                        if (Device.IsConnected(activity)) {
                            warning_internet.setVisibility(View.GONE);
                            // The tick does not wait for the permission answer; loadData runs in
                            // the same tick either way.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED && !permission_asked) {
                                permission_asked = true;
                                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 125);
                            }
                            if (!set_ok) {
                                dataActions.loadData();
                            }
                        } else {
                            warning_internet.setVisibility(View.VISIBLE);
                        }

                    });
                }
            }, 0, 5000);
        }
    }

    private class DataActions {
        private void loadData() {

            // Sent to the server as the version argument of get_client_info.
            String version_Name = "1.47";

            SharedPreferences pref = activity.getSharedPreferences("SavingDATA", MODE_PRIVATE);
            SharedPreferences.Editor saving = pref.edit();

            String device_build_number = Device.getSerialNumber(activity);
            Log.d("ZS_LOG", "LOGIN serial " + device_build_number);

            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
            Call<ClientInfo> call = apiInterface.get_client_info("AE-Android-App", device_build_number, version_Name, language_value);
            call.enqueue(new Callback<ClientInfo>() {
                @Override
                public void onResponse(@NonNull Call<ClientInfo> call, @NonNull Response<ClientInfo> response) {
                    // Any reply, even an error body, means the server was reached, so the internet
                    // warning is hidden.
                    warning_internet.setVisibility(View.GONE);

                    // Switches from the warning panel to the spinner only when both images are
                    // showing, so repeated replies don't toggle the views again.
                    if (photo_cover.getVisibility() != View.GONE && photo_field.getVisibility() != View.GONE) {
                        photo_cover.setVisibility(View.GONE);
                        photo_field.setVisibility(View.GONE);
                        main_company.setVisibility(View.GONE);
                        warning_body.setVisibility(View.GONE);
                        update_app_btn.setVisibility(View.GONE);
                        loader_text.setVisibility(View.VISIBLE);
                        avi.setVisibility(View.VISIBLE);
                    }

                    loader_text.setText(getString(R.string.loading_client_info));
                    // Retrofit gives a null body for an unsuccessful HTTP status. That case falls
                    // to the last branch with arraySize 0 and shows the panel without changing
                    // warning_text.
                    ClientInfo userList = response.body();
                    // The version check comes before the status. With CURRENT_VERSION 3 and
                    // PRODUCTION_VERSION 4, the update prompt shows even when STATUS is SUCCESS,
                    // set_ok stays false and later ticks ask again.
                    if (userList != null && userList.CURRENT_VERSION < userList.PRODUCTION_VERSION) {
                        warning_text.setText(getString(R.string.loading_new_version) + "\n" + getString(R.string.loading_please_update));

                        photo_cover.setVisibility(View.VISIBLE);
                        photo_field.setVisibility(View.VISIBLE);
                        main_company.setVisibility(View.VISIBLE);
                        update_app_btn.setVisibility(View.VISIBLE);
                        warning_body.setVisibility(View.VISIBLE);
                        loader_text.setVisibility(View.GONE);
                        avi.setVisibility(View.GONE);
                    } else if (userList != null && userList.STATUS.equals("SUCCESS")) {
                        // Checked again here because overlapping calls can each reach this branch.
                        if (!set_ok) {
                            set_ok = true;

                            String json_get_company = userList.COMPANY;
                            String json_get_device = userList.DEVICE_NAME;
                            int json_get_user_id = userList.USER_ID;
                            int json_get_user_track = userList.TRACK_DEVICE;
                            int json_get_user_track_interval = userList.TRACK_INTERVAL;
                            String[] json_get_permisions = userList.PERMISSIONS;

                            saving.putString("user_company", json_get_company);
                            saving.putString("user_device", json_get_device);
                            saving.putInt("user_id", json_get_user_id);
                            saving.putInt("user_track", json_get_user_track);
                            saving.putInt("user_track_interval", json_get_user_track_interval);
                            // Stored as Arrays.toString text: {"a","b"} becomes "[a, b]", and a
                            // null array becomes "null".
                            saving.putString("user_permissions", Arrays.toString(json_get_permisions));
                            saving.putString("user_serial", device_build_number);
                            saving.apply();

                            // The barcode is passed on only when it is non-empty and tasks_price
                            // is true; a barcode without the price flag is dropped.
                            Intent intents = getIntent();
                            String check_intent = intents.getStringExtra("tasks_barcode");
                            boolean check_price = intents.getBooleanExtra("tasks_price", false);

                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            // NEW_TASK with CLEAR_TASK removes this loader from the back stack,
                            // and its onDestroy then stops the timer.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            if (check_intent != null && !check_intent.equals("")) {
                                if (check_price) {
                                    intent.putExtra("tasks_barcode", check_intent);
                                    intent.putExtra("tasks_price", true);
                                    // Added to the task flags above, so the loader is cleared in
                                    // the price case too.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                }
                            }
                            startActivity(intent);
                        }
                    } else {
                        // Brings the warning panel back if it is hidden; the update button is left
                        // as it was.
                        if (photo_cover.getVisibility() != View.VISIBLE && photo_field.getVisibility() != View.VISIBLE) {
                            photo_cover.setVisibility(View.VISIBLE);
                            photo_field.setVisibility(View.VISIBLE);
                            main_company.setVisibility(View.VISIBLE);
                            warning_body.setVisibility(View.VISIBLE);
                            loader_text.setVisibility(View.GONE);
                            avi.setVisibility(View.GONE);
                        }
                        int arraySize = 0;
                        if (userList != null) {
                            arraySize = userList.ERRORS.length;
                        }
                        // Each pass overwrites warning_text, so only the last error stays visible:
                        // errors {"a","b"} leave "b".
                        for (int errors = 0; errors < arraySize; errors++) {
                            warning_text.setText(userList.ERRORS[errors]);
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ClientInfo> call, @NonNull Throwable t) {
                    // When still online, the throwable's message is shown, with exactly "timeout"
                    // replaced by the localized no-response text. Otherwise the internet warning
                    // and its text are shown.
                    if (Device.IsConnected(activity)) {
                        String message_error = t.getMessage();
                        if (Objects.equals(t.getMessage(), "timeout")) {
                            message_error = getString(R.string.loading_server_no_response);
                        }
                        warning_internet.setVisibility(View.GONE);
                        warning_text.setText(message_error);
                    } else {
                        warning_internet.setVisibility(View.VISIBLE);
                        warning_text.setText(getString(R.string.loading_app_require_internet));
                    }
                    // Same panel switch as the error branch, so a later success can hide it again.
                    if (photo_cover.getVisibility() != View.VISIBLE && photo_field.getVisibility() != View.VISIBLE) {
                        photo_cover.setVisibility(View.VISIBLE);
                        photo_field.setVisibility(View.VISIBLE);
                        main_company.setVisibility(View.VISIBLE);
                        warning_body.setVisibility(View.VISIBLE);
                        loader_text.setVisibility(View.GONE);
                        avi.setVisibility(View.GONE);
                    }
                }
            });
        }
    }
}
