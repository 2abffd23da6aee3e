/*
 * Lets the user search clients by name and open the scanning screen for a trusted one. onCreate
 * applies the saved locale, inflates the layout, then runs the Loading steps in a fixed order:
 * prepareWindow, loadVariables, checkingThread, checkIntent. Typing in the search field calls
 * DataActions.checkCliensList, whose asynchronous Retrofit callback fills parallel per-client
 * lists and rebuilds the list adapter. The list's item click handler reads the same lists by row
 * position, so the lists and the shown rows must stay the same length and order.
 */
package eu.raldeza.raldeza.menu;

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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import eu.raldeza.raldeza.R;
import eu.raldeza.raldeza.adapters.RegisterListAdapter;
import eu.raldeza.raldeza.json.SearchClients;
import eu.raldeza.raldeza.json.SysItemNotified;
import eu.raldeza.raldeza.menu.cart.RegisterScan;
import eu.raldeza.raldeza.models.Device;
import eu.raldeza.raldeza.retrofit.APIClient;
import eu.raldeza.raldeza.retrofit.APIInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fields below are filled by Loading and DataActions rather than by the activity's own methods, so
 * those helpers depend on onCreate calling them in order.
 */
public class RegisterPart extends AppCompatActivity {
    private Timer timer;
    private PowerManager.WakeLock wl;
    private Activity activity;
    private View view;
    RegisterListAdapter register_list_adapter;
    private SwipeRefreshLayout swipe_list;
    ListView clients_list;
    private RelativeLayout warning_internet, warning_body;
    private EditText edit_search;
    /**
     * Six parallel lists, one entry per client in server order; index i in each refers to the same
     * client and to row i of clients_list. They are swapped for new list objects rather than
     * edited in place.
     */
    private ArrayList<String> client_name = new ArrayList<>();
    private ArrayList<String> client_indentify = new ArrayList<>();
    private ArrayList<String> client_debt = new ArrayList<>();
    private ArrayList<String> client_trusted = new ArrayList<>();
    private ArrayList<String> client_contacts_1 = new ArrayList<>();
    private ArrayList<String> client_contacts_2 = new ArrayList<>();
    /**
     * Final, so it is only cleared and refilled; it is rebuilt on every successful response, while
     * the other lists are swapped only when the result changes.
     */
    private final ArrayList<String> client_messages = new ArrayList<>();
    /**
     * Captured at construction; used to start RegisterScan from the click handler.
     */
    private final Context context = this;
    /**
     * Set by getLocate before any request and sent as the language with every API call.
     */
    private String language_value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView so the layout is inflated with the saved locale already
        // applied to the app resources, and so language_value is set before checkIntent sends its
        // request.
        getLocate();

        Window window = this.getWindow();
        setContentView(R.layout.activity_register);

        // prepareWindow must come first because it sets activity, which the timer task and
        // checkIntent use; loadVariables must precede checkingThread because the timer task
        // changes warning_internet.
        loading.prepareWindow(window);
        loading.loadVariables();
        loading.checkingThread();
        loading.checkIntent();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing 0 for both animations removes the transition when another screen replaces this
        // one.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This stops the 5-second connectivity polling and releases the wake lock. timer and wl
        // are always created in onCreate, so they are set here.
        timer.cancel();
        if (wl.isHeld()) wl.release();
    }

    /**
     * Applies the locale to the application resources and saves the language id, language and
     * country under "SavingDATA", so getLocate reads the same values on the next start.
     */
    private void setLocate(String lang, String country, int id) {
        Resources res = getApplicationContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        conf.setLocale(new Locale(lang,country));
        res.updateConfiguration(conf, dm);

        SharedPreferences pref = getSharedPreferences("SavingDATA", MODE_PRIVATE);
        SharedPreferences.Editor saving = pref.edit();

        saving.putInt("language_id", id);
        saving.putString("language_value", lang);
        saving.putString("language_country", country);

        saving.apply();
    }

    /**
     * With nothing saved yet, the defaults are id 0, language "lt" and country "LT"; setLocate
     * then writes these back, so the saved values exist after the first run.
     */
    private void getLocate() {
        SharedPreferences pref = getSharedPreferences("SavingDATA", MODE_PRIVATE);
        final int language_id = pref.getInt("language_id", 0);
        language_value = pref.getString("language_value", "lt");
        String language_country = pref.getString("language_country", "LT");

        setLocate(language_value, language_country, language_id);
    }

    private final TextWatcher edit_search_changer = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Search starts once at least 3 characters are typed
            if (edit_search.getText().length() >= 3) {
                // Each change at or above the limit sends its own request; typing "abcd" sends one
                // for "abc" and then one for "abcd".
                dataActions.checkCliensList(edit_search.getText().toString());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    private final DataActions dataActions = new DataActions();
    private class DataActions {
        /**
         * Builds the new lists locally and lets the callback decide whether to swap them in. It
         * returns at once; all view updates happen in onResponse or onFailure on the main thread.
         */
        public void checkCliensList(String phrase) {

            // Messages are cleared and refilled on every successful response, whether or not the
            // lists below get replaced, so they stay in line with the shown clients.
            final ArrayList<String> new_client_name = new ArrayList<>();
            final ArrayList<String> new_client_indentify = new ArrayList<>();
            final ArrayList<String> new_client_trusted = new ArrayList<>();
            final ArrayList<String> new_client_debt = new ArrayList<>();
            final ArrayList<String> new_client_contacts_1 = new ArrayList<>();
            final ArrayList<String> new_client_contacts_2 = new ArrayList<>();

            // The device serial and the fixed app name identify the caller to the server alongside
            // the search phrase.
            String device_build_number = Device.getSerialNumber(activity);

            final APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
            Call<SearchClients> searchCall;
            searchCall = apiInterface.search_clients("AE-Android-App", device_build_number, phrase, language_value);
            searchCall.enqueue(new Callback<SearchClients>() {
                @Override
                public void onResponse(@NonNull Call<SearchClients> call, @NonNull Response<SearchClients> response) {
                    // A null body, as on an error status, leaves every list and view unchanged;
                    // only the refresh indicator is stopped below.
                    SearchClients clientList = response.body();
                    if (clientList != null) {
                        if (clientList.STATUS.equals("SUCCESS")) {
                            client_messages.clear();
                            // Every client adds exactly one entry to each list, so all stay equal
                            // in length.
                            for (int i = 0; i < clientList.LIST.size(); i++) {
                                new_client_name.add(clientList.LIST.get(i).name);
                                new_client_indentify.add(String.valueOf(clientList.LIST.get(i).id));
                                new_client_debt.add(clientList.LIST.get(i).debt);
                                new_client_trusted.add(clientList.LIST.get(i).trusted);
                                // An empty phone or email is stored as the text "null" so the slot
                                // is kept for the adapter.
                                if (!clientList.LIST.get(i).contacts.phone.equals("")) {
                                    new_client_contacts_1.add(clientList.LIST.get(i).contacts.phone);
                                } else {
                                    new_client_contacts_1.add("null");
                                }
                                if (!clientList.LIST.get(i).contacts.email.equals("")) {
                                    new_client_contacts_2.add(clientList.LIST.get(i).contacts.email);
                                } else {
                                    new_client_contacts_2.add("null");
                                }
                                if (clientList.LIST.get(i).messages.length > 0) {
                                    // Several messages are joined into one string, for example
                                    // {"a","b"} becomes "[a, b]"; a client with none gets "null".
                                    client_messages.add(Arrays.toString(clientList.LIST.get(i).messages));
                                } else {
                                    client_messages.add("null");
                                }
                            }
                            // Set when the lists were swapped, so the views are refreshed only for
                            // a changed result.
                            boolean compared = false;
                            // The shown lists are replaced only when none are held yet or the new
                            // result holds other client ids. A result with the same ids as the
                            // current one leaves the old lists and the adapter as they are.
                            if (client_name.size() != 0 && !client_indentify.equals(new_client_indentify)) {
                                client_name = new_client_name;
                                client_indentify = new_client_indentify;
                                client_debt = new_client_debt;
                                client_trusted = new_client_trusted;
                                client_contacts_1 = new_client_contacts_1;
                                client_contacts_2 = new_client_contacts_2;
                                compared = true;
                            } else if (client_name.size() == 0) {
                                client_name = new_client_name;
                                client_indentify = new_client_indentify;
                                client_debt = new_client_debt;
                                client_trusted = new_client_trusted;
                                client_contacts_1 = new_client_contacts_1;
                                client_contacts_2 = new_client_contacts_2;
                                compared = true;
                            }

                            if (compared) {
                                // An empty result hides the list and shows warning_body. For
                                // example, if three clients are shown and the new result is empty,
                                // the ids differ, the lists are swapped for empty ones and the
                                // warning appears; the next response then takes the size-zero
                                // branch.
                                if (clientList.LIST.size() > 0) {
                                    clients_list.setVisibility(View.VISIBLE);
                                    warning_body.setVisibility(View.GONE);
                                    // A new adapter is built because the fields now point to new
                                    // list objects that the old adapter does not hold.
                                    register_list_adapter = new RegisterListAdapter(RegisterPart.this, client_name, client_debt, client_trusted, client_contacts_1, client_contacts_2);
                                    clients_list.setAdapter(register_list_adapter);
                                    register_list_adapter.notifyDataSetChanged();
                                } else {
                                    clients_list.setVisibility(View.GONE);
                                    warning_body.setVisibility(View.VISIBLE);
                                }
                            }

                        }
                    }
                    // Reached for any response, including a null body or a non-SUCCESS status.
                    swipe_list.setRefreshing(false);
                }

                @Override
                public void onFailure(@NonNull Call<SearchClients> call, @NonNull Throwable t) {
                    // When the device is online the failure text is appended to the generic error;
                    // when it is offline only the no-internet message is shown.
                    if (Device.IsConnected(activity)) {
                        Snackbar.make(view, getString(R.string.error_text) + " " + t.getMessage(), 3000).setAction("Action", null).show();
                    } else {
                        Snackbar.make(view, getString(R.string.error_no_internet), 3000).setAction("Action", null).show();
                    }
                    swipe_list.setRefreshing(false);
                }
            });
        }
    }

    private final Loading loading = new Loading();
    /**
     * Suppresses the lint warning about the plain "Tag" wake lock tag.
     */
    @SuppressLint("InvalidWakeLockTag")
    private class Loading {
        /**
         * The partial wake lock keeps the CPU running for up to the timeout and is released in
         * onDestroy if still held; FLAG_KEEP_SCREEN_ON keeps the display on while this window is
         * visible.
         */
        private void prepareWindow(Window window) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tag");
            wl.acquire(86400000);// 24 hours

            activity = RegisterPart.this;

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.logo_primary));
            // Tablets are locked to landscape, all other devices to portrait.
            if (Device.IsTablet(window)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        private void loadVariables() {
            // The content root is the anchor for every Snackbar in this activity.
            view = findViewById(android.R.id.content);

            edit_search = findViewById(R.id.edit_search);
            edit_search.addTextChangedListener(edit_search_changer);

            warning_internet = findViewById(R.id.warning_internet);
            warning_body = findViewById(R.id.warning_body);

            swipe_list = findViewById(R.id.swipe_list);

            clients_list = findViewById(R.id.clients_list);
            // position indexes the parallel lists, so a trusted client ("yes") with a connection
            // opens RegisterScan with that client's name and id. Any other trusted value shows
            // that client's server message, or the text "null" when it had none.
            clients_list.setOnItemClickListener((parent, view, position, id) -> {
                if (client_trusted.get(position).equals("yes")) {
                    if (Device.IsConnected(activity)) {
                        Intent intent = new Intent(context, RegisterScan.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("list_client_name", client_name.get(position));
                        intent.putExtra("list_client_id", client_indentify.get(position));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        context.startActivity(intent);
                    } else {
                        Snackbar.make(view, getString(R.string.error_no_internet), 3000).setAction("Action", null).show();
                    }
                } else {
                    if (Device.IsConnected(activity)) {
                        Snackbar.make(view, getString(R.string.error_text) + " " + client_messages.get(position), 3000).setAction("Action", null).show();
                    } else {
                        Snackbar.make(view, getString(R.string.error_no_internet), 3000).setAction("Action", null).show();
                    }
                }
            });

            FloatingActionButton fab = findViewById(R.id.fab);
            // The floating button only closes this screen.
            fab.setOnClickListener(view -> finish());

            // Pulling to refresh does not reload anything; the indicator is just turned off.
            swipe_list.setOnRefreshListener(() -> {

                swipe_list.setRefreshing(false);

            });
        }
        /**
         * The Timer runs the task on its own background thread, so each view change is posted to
         * the main thread with runOnUiThread. The first check runs at once because the delay is 0.
         */
        private void checkingThread() {
            timer = new Timer();

            TimerTask doAsyncTask = new TimerTask() {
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
            };
            timer.schedule(doAsyncTask, 0, 5000); //execute in every 5000 ms
        }
        /**
         * Reports a notification as seen when the launching intent says it was notified or its
         * user id matches the saved user_id. With no extras and no saved user, both ids default to
         * 0, so 0 == 0 sends a request with notification id 0.
         */
        private void checkIntent() {
            Intent intent = getIntent();

            SharedPreferences prefs = activity.getSharedPreferences("SavingDATA", MODE_PRIVATE);
            int my_user_id = prefs.getInt("user_id", 0);
            int check_notify_id = intent.getIntExtra("tasks_notif_id", 0);
            int check_user_id = intent.getIntExtra("tasks_notif_user_id", 0);
            boolean check_notified = intent.getBooleanExtra("tasks_notified", false);

            if (check_notified || check_user_id == my_user_id) {

                String device_build_number = Device.getSerialNumber(activity);

                final APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
                Call<SysItemNotified> notifyCall;
                notifyCall = apiInterface.sys_notified("AE-Android-App", device_build_number, check_notify_id, language_value);
                notifyCall.enqueue(new Callback<SysItemNotified>() {
                    @Override
                    public void onResponse(@NonNull Call<SysItemNotified> call, @NonNull Response<SysItemNotified> response) {
                        SysItemNotified notifList = response.body();
                        if (notifList != null) {
                            // A non-SUCCESS status shows each returned error in its own two-second
                            // Snackbar; a failed call is ignored without any message.
                            if (!notifList.STATUS.equals("SUCCESS")) {
                                int arraySize = notifList.ERRORS.length;
                                for (int errors = 0; errors < arraySize; errors++) {
                                    Snackbar.make(view, notifList.ERRORS[errors] + "", 2000).setAction("Action", null).show();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<SysItemNotified> call, @NonNull Throwable t) {
                    }
                });

            }
        }

    }

}
