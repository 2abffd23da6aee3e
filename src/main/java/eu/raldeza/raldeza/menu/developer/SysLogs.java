/*
 * Shows server log entries in a list, with a type filter dialog, a date picker and a pie chart of
 * counts per type. onCreate applies the saved locale, then Loading prepares the window and wake
 * lock, binds views and dialog listeners, starts a five-second connectivity check and marks any
 * notification passed in the intent as seen. Data flows from loadSysTypes, which fetches the log
 * types and then calls loadSysLogs, which fetches entries using filter flags and a date read from
 * the SavingDATA preferences and rebuilds the list adapter when the data changed. Both inner
 * classes share the activity's fields: index-aligned lists for entries, another aligned set for
 * types, and a stats map that feeds the chart. The filter, calendar and chart dialogs only write
 * preferences and then reload entries, so preferences carry the choices from the dialogs to each
 * load.
 */
package eu.raldeza.raldeza.menu.developer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.wang.avi.AVLoadingIndicatorView;

import eu.raldeza.raldeza.R;
import eu.raldeza.raldeza.adapters.SysLogListAdapter;
import eu.raldeza.raldeza.json.SysItemNotified;
import eu.raldeza.raldeza.json.SysLogsList;
import eu.raldeza.raldeza.json.SysLogsTypes;
import eu.raldeza.raldeza.menu.InfoPart;
import eu.raldeza.raldeza.menu.cart.TasksShelf;
import eu.raldeza.raldeza.models.Device;
import eu.raldeza.raldeza.retrofit.APIClient;
import eu.raldeza.raldeza.retrofit.APIClient2;
import eu.raldeza.raldeza.retrofit.APIInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * SysLogs class.
 */
public class SysLogs extends AppCompatActivity {


    /**
     * Variables
     */

    // Activity
    private Activity activity;

    // Context
    private final Context context = this;

    // Elements
    private View view;
    /**
     * Title text; when a full date filter is saved, loadSysLogs rewrites it with the date appended
     * after a line break.
     */
    private TextView frame_name;
    /**
     * Text shown next to the loading indicator; both load callbacks hide it once a response or
     * failure arrives.
     */
    private TextView loader_text;
    /**
     * Pull-to-refresh wrapper; its refresh gesture reloads entries only, never the type list.
     */
    private SwipeRefreshLayout swipe_list;
    /**
     * Shows one row per index of the sys_ entry lists; item clicks use the row position to read
     * all those lists, so they must keep the same length and order.
     */
    ListView syslog_list;
    /**
     * Rebuilt by loadSysLogs from the current sys_ entry and type lists each time it takes new
     * data.
     */
    SysLogListAdapter syslog_list_adapter;
    /**
     * Loading indicator; the filter, calendar and chart actions show it before a reload, and the
     * load callbacks hide it.
     */
    private AVLoadingIndicatorView avi;
    /**
     * warning_internet is toggled every five seconds by checkingThread; warning_body replaces the
     * list when a load that changes the data returns no entries.
     */
    private RelativeLayout warning_internet, warning_body;

    // Timers
    private Timer timer;
    /**
     * Partial wake lock taken in prepareWindow and released in onDestroy if it is still held.
     */
    private PowerManager.WakeLock wl;

    // Default Variables
    private int my_user_id;

    // Variables
    ArrayList<Integer> sys_id = new ArrayList<>();
    /**
     * The entry lists from sys_id to sys_params are parallel: index i in each holds one field of
     * the same log entry, and loadSysLogs swaps them all together so their lengths stay equal.
     */
    ArrayList<String> sys_type = new ArrayList<>();
    ArrayList<String> sys_type_description = new ArrayList<>();
    ArrayList<String> sys_scrap_id = new ArrayList<>();
    ArrayList<String> sys_scrap_name = new ArrayList<>();
    ArrayList<String> sys_descrpition = new ArrayList<>();
    ArrayList<String> sys_company_id = new ArrayList<>();
    ArrayList<String> sys_log_target_id = new ArrayList<>();
    /**
     * User id each entry is addressed to; a price request row opens only when this matches
     * my_user_id.
     */
    ArrayList<Integer> sys_notify_user_id = new ArrayList<>();
    /**
     * Seen flag per entry as returned by the server, passed to the adapter for display.
     */
    ArrayList<Integer> sys_notified = new ArrayList<>();
    ArrayList<String> sys_client_by_id = new ArrayList<>();
    ArrayList<String> sys_client_name = new ArrayList<>();
    ArrayList<String> sys_created_at = new ArrayList<>();
    /**
     * The updated_at values are what loadSysLogs compares, index by index, to decide whether a
     * response changed the data.
     */
    ArrayList<String> sys_updated_at = new ArrayList<>();
    ArrayList<String> sys_created_by_name = new ArrayList<>();
    /**
     * Raw params text; the detail popup takes the part after the first colon as a comment, and it
     * is passed on to other screens as tasks_comment.
     */
    ArrayList<String> sys_params = new ArrayList<>();
    /**
     * The four type lists are parallel too, in server order: indices 0 to 8 of sys_types_type pick
     * fixed icons in the popup, so the order the server sends decides which icon a type gets.
     */
    ArrayList<String> sys_types_type = new ArrayList<>();
    ArrayList<String> sys_types_desc = new ArrayList<>();
    ArrayList<String> sys_types_desc_short = new ArrayList<>();
    /**
     * Colour strings passed to Color.parseColor for chart slices, popup texts and the popup's
     * close button.
     */
    ArrayList<String> sys_types_color = new ArrayList<>();
    /**
     * Count per type description from the last successful load, holding only positive totals; the
     * statistics dialog draws one pie slice per key.
     */
    HashMap<String, Float> total_stats = new HashMap<>();

    // Classes
    private final Loading loading = new Loading();
    /**
     * Both helper objects exist as soon as the activity is constructed, so their methods can run
     * from onCreate and from any listener.
     */
    private final DataActions dataActions = new DataActions();

    // Language
    private String language_value;


    /**
     * This method onCreate function or when the activity will be first time started it will loading this method.
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get Locale
        getLocate();

        // Prepare window for all methods
        Window window = this.getWindow();

        // The saved locale is applied before the layout is inflated, and getLocate also sets
        // language_value, which every API call below sends.
        setContentView(R.layout.activity_syslog);

        // Order matters: prepareWindow sets the activity field and the wake lock that later steps
        // and onDestroy rely on; loadVariables binds the views that callbacks and checkingThread
        // touch and ends by starting the first load; checkingThread creates the timer that
        // onDestroy cancels; checkIntent reads preferences through activity.
        loading.prepareWindow(window);
        loading.loadVariables();
        loading.checkingThread();
        loading.checkIntent();

    }

    /**
     * The method of setting language in phone.
     * It will change language in all elements.
     * @param lang = Selected language key (2 letters).
     * @param country = The country of language.
     * @param id = Selected language ID (in app).
     */
    private void setLocate(String lang, String country, int id) {

        // updateConfiguration changes the application resources' configuration in place, so later
        // lookups through those resources use the new locale.
        Resources res = getApplicationContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.setLocale(new Locale(lang, country));
        res.updateConfiguration(conf, dm);

        // Saving
        SharedPreferences pref = getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
        // The values go back to the same SavingDATA file they were read from, so a call from
        // getLocate stores again what it just read.
        SharedPreferences.Editor saving = pref.edit();
        saving.putInt("language_id", id);
        saving.putString("language_value", lang);
        saving.putString("language_country", country);
        // apply writes to disk in the background, while later reads of the same preferences see
        // the new values at once.
        saving.apply();

    }

    /**
     * Method to get value of language in SharedPreferences.
     * Then method will send values to function @setLocate.
     */
    private void getLocate() {

        // Saving
        SharedPreferences pref = getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
        // Defaults when nothing is saved yet: id 0, language lt, country LT.
        int language_id = pref.getInt("language_id", 0);
        // language_value is kept in a field because the types, entries and seen-mark calls all
        // send it.
        language_value = pref.getString("language_value", "lt");
        String language_country = pref.getString("language_country", "LT");
        setLocate(language_value, language_country, language_id);

    }

    /**
     * Disable the transition animation when the activity is paused.
     */
    @Override
    public void onPause(){

        super.onPause();

        // Passing 0 for both enter and exit animations removes the transition when this screen is
        // left.
        this.overridePendingTransition(0, 0);

    }

    /**
     * Override destroy method to stop threads.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Stops the five-second connectivity task so it no longer posts to this activity's views.
        timer.cancel();
        // isHeld guards release, since calling release on a lock no longer held throws and the
        // timed acquire may already have lapsed.
        if (wl.isHeld()) wl.release();

    }


    /*//////////////////////////////////////////////////////
     *
     * Start of Data Actions
     *
     *//////////////////////////////////////////////////////

    private class DataActions {

        /**
         * Type of loading: API
         * What to load: Available Types of logs
         * Function to load: Thread
         */
        public void loadSysTypes(){

            // Types are collected into fresh lists so the current ones stay intact unless the
            // comparison below decides to replace them.
            ArrayList<String> new_sys_types_type = new ArrayList<>();
            ArrayList<String> new_sys_types_desc = new ArrayList<>();
            ArrayList<String> new_sys_types_desc_short = new ArrayList<>();
            ArrayList<String> new_sys_types_color = new ArrayList<>();

            // The editor is created here and captured by the callback, which writes the type lists
            // and the filter count through it.
            SharedPreferences pref = getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
            SharedPreferences.Editor saving = pref.edit();

            // Only creating the client and the call runs on the background executor; enqueue does
            // the network work itself, and Retrofit on Android delivers the callback on the main
            // thread, which is why the callback can touch views.
            AsyncTask.execute(new Runnable() {

                @Override
                public void run() {
                    try {

                        // Get Device ID
                        String device_build_number = Device.getSerialNumber(activity);

                        // Create our API interface instance
                        final APIInterface apiInterface;
                        // Types are fetched through APIClient2, while entries and seen-marks go
                        // through APIClient.
                        apiInterface = APIClient2.getClient().create(APIInterface.class);

                        // Create our API interface call and pass our defined parameters
                        final Call<SysLogsTypes> call;
                        call = apiInterface.sys_logs_type(
                                "AE-Android-App",
                                device_build_number,
                                language_value
                        );

                        // Our main call executor which basically queue's
                        // up a network call on a background thread
                        call.enqueue(new Callback<SysLogsTypes>() {

                            @Override
                            public void onResponse(Call<SysLogsTypes> call, Response<SysLogsTypes> response) {

                                // body() is null for a non-success HTTP status, which lands in the
                                // error branch with no server messages to show.
                                SysLogsTypes sysTypes = response.body();

                                // Check if response is successful
                                if (sysTypes != null && sysTypes.STATUS.equals("SUCCESS")){

                                    // Add all types into new lists
                                    for (int s = 0; s < sysTypes.LIST.size(); s++) {
                                        // Each type adds one value to each of the four lists at
                                        // the same index, keeping them aligned.
                                        new_sys_types_type.add(sysTypes.LIST.get(s).type);
                                        new_sys_types_desc.add(sysTypes.LIST.get(s).description);
                                        new_sys_types_desc_short.add(sysTypes.LIST.get(s).description_short);
                                        new_sys_types_color.add(sysTypes.LIST.get(s).color);
                                    }

                                    boolean compared = false;

                                    // found_unmatched is set only when an index present in both
                                    // lists holds a different type name. Example: current [a, b]
                                    // and new [a, c] set it at index 1; current [a, b] and new [a,
                                    // b, c] do not, because index 2 is never visited.
                                    boolean found_unmatched = false;
                                    for (int i = 0; i < sys_types_type.size(); i++){

                                        if (new_sys_types_type.size() > i){

                                            if (!sys_types_type.get(i).equals(new_sys_types_type.get(i))){

                                                found_unmatched = true;

                                                break;

                                            }

                                        }

                                    }
                                    // Replacement happens when the new list is non-empty and
                                    // differs, or when nothing is held yet; an empty current list
                                    // takes even an empty response, and a response that only
                                    // extends the current list keeps the current lists.
                                    if (new_sys_types_type.size() != 0 && found_unmatched) {

                                        sys_types_type = new_sys_types_type;
                                        sys_types_desc = new_sys_types_desc;
                                        sys_types_desc_short = new_sys_types_desc_short;
                                        sys_types_color = new_sys_types_color;
                                        compared = true;

                                    }else if (sys_types_type.size() == 0){

                                        sys_types_type = new_sys_types_type;
                                        sys_types_desc = new_sys_types_desc;
                                        sys_types_desc_short = new_sys_types_desc_short;
                                        sys_types_color = new_sys_types_color;
                                        compared = true;

                                    }

                                    // Only a replacement is saved; each list is stored in its
                                    // toString form, for example [a, b].
                                    if (compared){

                                        // Save types of logs
                                        saving.putString("sys_types_type", String.valueOf(new_sys_types_type));
                                        saving.putString("sys_types_desc", String.valueOf(new_sys_types_desc));
                                        saving.putString("sys_types_desc_short", String.valueOf(new_sys_types_desc_short));
                                        saving.putString("sys_types_color", String.valueOf(new_sys_types_color));
                                        // Entries are loaded after every successful types
                                        // response, changed or not, so loadSysLogs builds its
                                        // filter flags from the types held at that moment.
                                        saving.apply();

                                    }

                                    // Load Syslogs data
                                    dataActions.loadSysLogs();

                                }else{

                                    // A null body leaves arraySize at 0 and shows nothing; a
                                    // non-success body shows one Snackbar per server error for
                                    // 3000 ms.
                                    int arraySize = 0;
                                    if (sysTypes != null) {
                                        arraySize = sysTypes.ERRORS.length;
                                    }
                                    for (int errors = 0; errors < arraySize; errors++){
                                        Snackbar.make(view, getString(R.string.error_text) + " " + sysTypes.ERRORS[errors], 3000).setAction("Action", null).show();
                                    }

                                }

                                // Runs on both branches: after success it stores the number of
                                // types held, after an error the number already held, which is 0
                                // before any success.
                                saving.putInt("filters_list_size", sys_types_desc_short.size());
                                saving.apply();

                            }

                            @Override
                            public void onFailure(Call<SysLogsTypes> call, Throwable t) {

                                // Device.IsConnected separates a failure with a connection, shown
                                // with its message, from a missing connection, shown with the
                                // no-internet text.
                                if (Device.IsConnected(activity)){

                                    Snackbar.make(view, getString(R.string.error_text) + " " + t.getMessage(), 3000).setAction("Action", null).show();

                                }else{

                                    Snackbar.make(view, getString(R.string.error_no_internet), 3000).setAction("Action", null).show();

                                }

                            }

                        });

                    }
                    catch (Exception e) {

                        //pass

                    }
                }

            });

        }

        /**
         * Type of loading: API
         * What to load: All logs.
         * Function to load: Thread
         */
        public void loadSysLogs(){

            // Fresh lists again, one per entry field, filled in the callback and swapped in only
            // if the response is judged a change.
            ArrayList<Integer> new_sys_id = new ArrayList<>();
            ArrayList<String> new_sys_type = new ArrayList<>();
            ArrayList<String> new_sys_type_description = new ArrayList<>();
            ArrayList<String> new_sys_scrap_id = new ArrayList<>();
            ArrayList<String> new_sys_scrap_name = new ArrayList<>();
            ArrayList<String> new_sys_descrpition = new ArrayList<>();
            ArrayList<String> new_sys_company_id = new ArrayList<>();
            ArrayList<String> new_sys_log_target_id = new ArrayList<>();
            ArrayList<String> new_sys_client_by_id = new ArrayList<>();
            ArrayList<String> new_sys_client_name = new ArrayList<>();
            ArrayList<Integer> new_sys_notify_user_id = new ArrayList<>();
            ArrayList<Integer> new_sys_notified = new ArrayList<>();
            ArrayList<String> new_sys_created_at = new ArrayList<>();
            ArrayList<String> new_sys_updated_at = new ArrayList<>();
            ArrayList<String> new_sys_created_by_name = new ArrayList<>();
            ArrayList<String> new_sys_params = new ArrayList<>();

            // Get filter ids
            SharedPreferences pref = getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
            // One filter flag per known type, read by type index from filter_switch_<index>; a
            // missing key gives 1, so every type is on until a dialog turns it off. With no types
            // held yet the list is empty.
            ArrayList<Integer> selected_filters = new ArrayList<>();
            for (int z = 0; z < sys_types_desc_short.size(); z++) {

                selected_filters.add(pref.getInt("filter_switch_" + z, 1));

            }
            // The unseen filter defaults to 0 (off); only the filter dialog writes it.
            int filter_load_only_seen = pref.getInt("filter_switch_unseen", 0);

            // Get Dates of Log
            int calendar_date_year = pref.getInt("sys_calendar_date_year", 0);
            // A 0 in any part means no date was chosen; the calendar dialog stores the month
            // 1-based.
            int calendar_date_month = pref.getInt("sys_calendar_date_month", 0);
            int calendar_date_day = pref.getInt("sys_calendar_date_day", 0);

            ////////////////////////////////////////////////////////////////////////////////////////

            AsyncTask.execute(new Runnable() {

                @Override
                public void run() {
                    // The filters and date were read before scheduling, so a preference change
                    // after this point affects only the next load.
                    try {

                        // Get Device ID
                        String device_build_number = Device.getSerialNumber(activity);

                        // Create our API interface instance
                        final APIInterface apiInterface;
                        apiInterface = APIClient.getClient().create(APIInterface.class);

                        // Create our API interface call and pass our defined parameters
                        final Call<SysLogsList> call;
                        // Argument order must match APIInterface.sys_logs: app string, device
                        // serial, 100, the per-type filter flags, year, month, day, unseen flag
                        // and language.
                        call = apiInterface.sys_logs(
                                "AE-Android-App",
                                device_build_number,
                                100,
                                selected_filters,
                                calendar_date_year,
                                calendar_date_month,
                                calendar_date_day,
                                filter_load_only_seen,
                                language_value
                        );

                        // Our main call executor which basically queue's
                        // up a network call on a background thread
                        call.enqueue(new Callback<SysLogsList>() {

                            @Override
                            public void onResponse(Call<SysLogsList> call, Response<SysLogsList> response) {

                                SysLogsList sysList = response.body();

                                // Check if response is successful
                                if (sysList != null && sysList.STATUS.equals("SUCCESS")){

                                    // Add all logs into new lists
                                    for (int s = 0; s < sysList.LIST.size(); s++) {

                                        // Each record adds one value to each of the sixteen lists
                                        // at the same index; client_id and scrap_id go through
                                        // String.valueOf to fit String lists.
                                        new_sys_id.add(sysList.LIST.get(s).id);
                                        new_sys_type.add(sysList.LIST.get(s).type);
                                        new_sys_type_description.add(sysList.LIST.get(s).type_description);
                                        new_sys_company_id.add(sysList.LIST.get(s).company_id);
                                        new_sys_log_target_id.add(sysList.LIST.get(s).log_target_id);
                                        new_sys_client_by_id.add(String.valueOf(sysList.LIST.get(s).client_id));
                                        new_sys_scrap_id.add(String.valueOf(sysList.LIST.get(s).scrap_id));
                                        new_sys_scrap_name.add(sysList.LIST.get(s).scrap_name);
                                        new_sys_descrpition.add(sysList.LIST.get(s).descrpition);
                                        new_sys_client_name.add(sysList.LIST.get(s).client_name);
                                        new_sys_notify_user_id.add(sysList.LIST.get(s).notify_user_id);
                                        new_sys_notified.add(sysList.LIST.get(s).notified);
                                        new_sys_created_at.add(sysList.LIST.get(s).created_at);
                                        new_sys_updated_at.add(sysList.LIST.get(s).updated_at);
                                        new_sys_created_by_name.add(sysList.LIST.get(s).created_by_name);
                                        new_sys_params.add(sysList.LIST.get(s).params);

                                    }

                                    // Only types with a positive count are written. The counts
                                    // of earlier loads are dropped first.
                                    total_stats.clear();
                                    for (int st = 0; st < sysList.STATS.COUNTS.size(); st++) {

                                        if (sysList.STATS.COUNTS.get(st).total > 0) {

                                            // Keys are type descriptions from the counts; the
                                            // chart matches them against sys_types_desc_short to
                                            // pick slice colours, and the float cast fits the
                                            // chart's entry values.
                                            total_stats.put(sysList.STATS.COUNTS.get(st).description, (float) sysList.STATS.COUNTS.get(st).total);

                                        }

                                    }

                                    boolean compared = false;

                                    boolean found_unmatched = false;
                                    // Change detection compares updated_at values index by index,
                                    // and only over indices present in both lists. A response that
                                    // matches on every shared index but is longer or shorter does
                                    // not set found_unmatched; the size check below replaces then.
                                    for (int i = 0; i < sys_updated_at.size(); i++){

                                        if (new_sys_updated_at.size() > i){

                                            if (!sys_updated_at.get(i).equals(new_sys_updated_at.get(i))){

                                                found_unmatched = true;

                                                break;

                                            }

                                        }

                                    }
                                    // Replace when data was held before and some shared updated_at
                                    // differs, or when nothing was held, or when the row count
                                    // changed. Example: three rows held and a response of three
                                    // rows with equal updated_at values keeps everything with
                                    // compared false; a response of four rows is taken by the size
                                    // check.
                                    if (sys_type.size() != 0 && found_unmatched) {

                                        sys_id = new_sys_id;
                                        sys_type = new_sys_type;
                                        sys_type_description = new_sys_type_description;
                                        sys_company_id = new_sys_company_id;
                                        sys_log_target_id = new_sys_log_target_id;
                                        sys_client_by_id = new_sys_client_by_id;
                                        sys_scrap_id = new_sys_scrap_id;
                                        sys_scrap_name = new_sys_scrap_name;
                                        sys_descrpition = new_sys_descrpition;
                                        sys_client_name = new_sys_client_name;
                                        sys_notify_user_id = new_sys_notify_user_id;
                                        sys_notified = new_sys_notified;
                                        sys_created_at = new_sys_created_at;
                                        sys_updated_at = new_sys_updated_at;
                                        sys_created_by_name = new_sys_created_by_name;
                                        sys_params = new_sys_params;
                                        compared = true;

                                    }else if (sys_type.size() == 0 || sysList.LIST.size() != sys_type.size()){

                                        sys_id = new_sys_id;
                                        sys_type = new_sys_type;
                                        sys_type_description = new_sys_type_description;
                                        sys_company_id = new_sys_company_id;
                                        sys_log_target_id = new_sys_log_target_id;
                                        sys_client_by_id = new_sys_client_by_id;
                                        sys_scrap_id = new_sys_scrap_id;
                                        sys_scrap_name = new_sys_scrap_name;
                                        sys_descrpition = new_sys_descrpition;
                                        sys_client_name = new_sys_client_name;
                                        sys_notify_user_id = new_sys_notify_user_id;
                                        sys_notified = new_sys_notified;
                                        sys_created_at = new_sys_created_at;
                                        sys_updated_at = new_sys_updated_at;
                                        sys_created_by_name = new_sys_created_by_name;
                                        sys_params = new_sys_params;
                                        compared = true;

                                    }

                                    // Only a replacement updates the title, adapter and
                                    // empty-state views; an unchanged response leaves the screen
                                    // as it is but still ends the indicators below.
                                    if (compared){

                                        // The date is shown only when all three parts are
                                        // non-zero, as year/month/day with the 1-based month.
                                        if (calendar_date_year != 0 &&
                                                calendar_date_month != 0 &&
                                                calendar_date_day != 0)
                                        {

                                            frame_name.setText(getString(R.string.home_menu_9) +
                                                "\n(" + calendar_date_year +
                                                "/" + calendar_date_month +
                                                "/" + calendar_date_day +
                                                ")");

                                        }

                                        // Prepare list adapter
                                        syslog_list_adapter = new SysLogListAdapter(
                                                SysLogs.this,
                                                sys_type,
                                                sys_type_description,
                                                sys_scrap_id,
                                                sys_scrap_name,
                                                sys_descrpition,
                                                sys_client_name,
                                                sys_created_at,
                                                sys_created_by_name,
                                                sys_notified,
                                                sys_params,
                                                sys_types_type,
                                                sys_types_desc_short,
                                                sys_types_color
                                        );
                                        // The adapter is built from the field lists after the
                                        // swap, so the rows and the item click handler read the
                                        // same lists.
                                        syslog_list.setAdapter(syslog_list_adapter);
                                        syslog_list_adapter.notifyDataSetChanged();

                                        // A result with no entries hides the list and shows
                                        // warning_body instead.
                                        if (sys_type.size() > 0){

                                            warning_body.setVisibility(View.GONE);
                                            syslog_list.setVisibility(View.VISIBLE);

                                        }else{

                                            warning_body.setVisibility(View.VISIBLE);
                                            syslog_list.setVisibility(View.GONE);

                                        }

                                        // If loading after refresh
                                        if (loader_text.getVisibility() != View.GONE &&
                                                avi.getVisibility() != View.GONE)
                                        {

                                            // Hidden here when both indicators still show; the
                                            // lines after the branches hide both in every response
                                            // case.
                                            loader_text.setVisibility(View.GONE);

                                        }

                                    }

                                }else{

                                    // A null body shows nothing; otherwise each server error gets
                                    // its own Snackbar for 3000 ms.
                                    if (sysList != null) {
                                        int arraySize = sysList.ERRORS.length;
                                        for (int errors = 0; errors < arraySize; errors++){
                                            Snackbar.make(view, getString(R.string.error_text) + " " + sysList.ERRORS[errors], 3000).setAction("Action", null).show();
                                        }
                                    }

                                }

                                // Stop indicator of loading
                                avi.setVisibility(View.GONE);
                                // Reached after both success and error, so any response ends the
                                // indicators; onFailure below does the same.
                                loader_text.setVisibility(View.GONE);

                            }

                            @Override
                            public void onFailure(Call<SysLogsList> call, Throwable t) {

                                // Same split as for types: a failure with a connection shows its
                                // message, one without shows the no-internet text.
                                if (Device.IsConnected(activity)){

                                    Snackbar.make(view, getString(R.string.error_text) + " " + t.getMessage(), 3000).setAction("Action", null).show();

                                }else{

                                    Snackbar.make(view, getString(R.string.error_no_internet), 3000).setAction("Action", null).show();

                                }

                                // Stop indicator of loading
                                avi.setVisibility(View.GONE);
                                loader_text.setVisibility(View.GONE);

                            }

                        });

                    }
                    catch (Exception e) {

                        //pass

                    }
                }

            });

            // Runs right after scheduling, not after the response, so the pull-to-refresh spinner
            // stops at once and avi is the only sign of a load still running.
            swipe_list.setRefreshing(false);

        }

    }

    /*//////////////////////////////////////////////////////
     *
     * End of Data Actions
     *
     *//////////////////////////////////////////////////////


    /*//////////////////////////////////////////////////////
     *
     * Start of Loading
     *
     *//////////////////////////////////////////////////////

    private class Loading {

        /**
         * This method is created for preparing this window to work.
         * It will be first in list of activation process.
         * @param window = Window of this activity.
         */
        private void prepareWindow(Window window) {

            // Request Wake Lock
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running even while the screen may turn off.
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tag");
            // The timeout is 1440 × 60 × 1000 = 86,400,000 ms, i.e. 24 hours at most: onDestroy
            // releases the partial wake lock when the screen closes.
            wl.acquire(1440 * 60 * 1000L);

            SharedPreferences ref = getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
            // 0 when no user is saved; item clicks compare this with each entry's notify_user_id.
            my_user_id = ref.getInt("user_id", 0);

            // Set before anything uses activity: Device calls, the status bar colour, checkIntent
            // and both load methods read it.
            activity = SysLogs.this;

            // Translucent status is cleared and system bar backgrounds are drawn because
            // setStatusBarColor takes effect only in that state.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Keeps the screen on while this activity is visible, alongside the wake lock above.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.logo_primary));

            // Check what device is using.
            if (Device.IsTablet(window)){

                // Tablets are locked to landscape and other devices to portrait, by what
                // Device.IsTablet returns for this window.
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            }else {

                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            }

        }

        /**
         * This method is for loading variables.
         * Called from @onCreate.
         */
        private void loadVariables() {

            // The content root is the anchor for every Snackbar in this class.
            view = findViewById(android.R.id.content);


            frame_name = findViewById(R.id.frame_name);
            loader_text = findViewById(R.id.loader_text);
            avi = findViewById(R.id.avi);
            warning_internet = findViewById(R.id.warning_internet);
            warning_body = findViewById(R.id.warning_body);

            syslog_list = findViewById(R.id.syslog_list);


            FloatingActionButton fab = findViewById(R.id.fab);
            // The first floating button simply finishes the activity.
            fab.setOnClickListener(view -> finish());


            FloatingActionButton stats_fab = findViewById(R.id.sys_stats);
            stats_fab.setOnClickListener(view -> {

                // The statistics dialog reads total_stats as left by the last successful
                // loadSysLogs, so it draws no slices before entries have loaded once.
                final View mView = LayoutInflater.from(context).inflate(R.layout.user_popup_sys_stats, null);

                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(context);
                alertDialogBuilderUserInput.setView(mView);

                final PieChart chart = mView.findViewById(R.id.chart);

                chart.setUsePercentValues(false);

                Description description = new Description();
                description.setText("");
                chart.setDescription(description);
                chart.setDrawHoleEnabled(true);
                // Hole radius 7 and transparent circle 10 are percentages of the chart radius in
                // this chart library, which keeps the centre hole small.
                chart.setHoleRadius(7);
                chart.setTransparentCircleRadius(10);
                chart.setRotationAngle(0);
                chart.setRotationEnabled(true);

                Legend l = chart.getLegend();
                l.setTextColor(getResources().getColor(R.color.logo_primary));

                l.setXEntrySpace(10f);
                l.setYEntrySpace(10f);

                final ArrayList<PieEntry> yVal = new ArrayList<>();

                ArrayList<Integer> colors = new ArrayList<>();

                // HashMap iteration order is not defined, so slice order can differ between loads;
                // yVal keeps the order used here, and the selection listener indexes into it.
                for (String key : total_stats.keySet()){

                    Float value = total_stats.get(key);

                    yVal.add(new PieEntry(value, key));

                    // A colour is added for each short description equal to the slice label, so
                    // colours line up with slices when every key matches exactly one type.
                    for (int h = 0; h < sys_types_color.size(); h++) {

                        if (key.equals(sys_types_desc_short.get(h))){

                            colors.add(Color.parseColor(sys_types_color.get(h)));

                        }

                    }

                }

                PieDataSet dataSet = new PieDataSet(yVal, "");
                dataSet.setDrawIcons(false);
                dataSet.setSliceSpace(3f);
                // setColors below replaces this single colour with the matched list.
                dataSet.setColor(getResources().getColor(R.color.white));
                dataSet.setIconsOffset(new MPPointF(0, 40));
                dataSet.setSelectionShift(5f);
                dataSet.setColors(colors);

                PieData data = new PieData(dataSet);
                data.setValueTextSize(11f);
                data.setValueTextColor(getResources().getColor(R.color.white));

                chart.setData(data);
                // Clears any earlier highlight before the first draw.
                chart.highlightValues(null);
                chart.invalidate();

                // Chart values selected listener
                chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener(){

                    // Filters the logs to the type of the selected slice and reloads them
                    @Override
                    public void onValueSelected(Entry e, Highlight h){

                        SharedPreferences pref = getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
                        SharedPreferences.Editor saving = pref.edit();

                        // For a pie chart the highlight's x value is the slice index, so
                        // yVal.get(get_pos) is the selected entry.
                        int get_pos = (int) h.getX();

                        // All type flags are set off first, then only the type whose short
                        // description equals the slice label is set on, so the reload shows that
                        // type alone. Example: if the picked label equals sys_types_desc_short
                        // index 2, only filter_switch_2 ends at 1.
                        for (int c = 0; c < sys_types_desc_short.size(); c++) {

                            saving.putInt("filter_switch_" + c, 0);

                        }

                        for (int ca = 0; ca < sys_types_desc_short.size(); ca++) {

                            if (yVal.get(get_pos).getLabel().equals(sys_types_desc_short.get(ca))){

                                saving.putInt("filter_switch_" + ca, 1);
                                saving.apply();

                            }

                        }

                        // Shows the indicator and reloads with the new flags while the dialog
                        // stays open over the list.
                        avi.setVisibility(View.VISIBLE);
                        dataActions.loadSysLogs();

                    }

                    @Override
                    public void onNothingSelected() {

                    }

                });

                // Not cancelable, so only the close button dismisses it.
                alertDialogBuilderUserInput
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.action_close),
                        (dialogBox, id) -> dialogBox.cancel());

                AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                alertDialogAndroid.show();
                // getButton is used after show, once the dialog's buttons exist.
                alertDialogAndroid.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#d90429"));
                alertDialogAndroid.getButton(AlertDialog.BUTTON_NEGATIVE).setPadding(10, 0, 10, 0);

            });


            FloatingActionButton sys_filter = findViewById(R.id.sys_filter);
            sys_filter.setOnClickListener(view -> {

                final View mView = LayoutInflater.from(context).inflate(R.layout.user_popup_sys_filter, null);

                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(context);
                alertDialogBuilderUserInput.setView(mView);

                // Switch changes are written to preferences as soon as they are clicked; nothing
                // reloads until the close button.
                SharedPreferences pref = getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
                SharedPreferences.Editor saving = pref.edit();

                ArrayList<Integer> selected_filters = new ArrayList<>();

                List<LinearLayout> filter_layout = new ArrayList<>();
                List<TextView> filter_texts = new ArrayList<>();
                List<Switch> filter_switches = new ArrayList<>();

                for (int f = 0; f < sys_types_desc_short.size(); f++) {

                    // Same key and default as loadSysLogs: filter_switch_<index>, 1 when absent.
                    selected_filters.add(pref.getInt("filter_switch_" + f, 1));

                    // The view ids differ from the preference keys: filter_block_<index>, but
                    // filter_switch<index> and filter_text<index> without the underscore. The
                    // popup layout must define these ids for every type index.
                    String LayoutID = "filter_block_" + f;
                    String SwitchID = "filter_switch" + f;
                    String TextID = "filter_text" + f;

                    // getIdentifier resolves the names at run time, so the number of filter rows
                    // follows the number of types held.
                    int get_LayoutID = getResources().getIdentifier(LayoutID, "id", getPackageName());
                    int get_SwitchID = getResources().getIdentifier(SwitchID, "id", getPackageName());
                    int get_TextID = getResources().getIdentifier(TextID, "id", getPackageName());

                    filter_layout.add(mView.findViewById(get_LayoutID));
                    filter_switches.add(mView.findViewById(get_SwitchID));
                    filter_texts.add(mView.findViewById(get_TextID));

                }

                for (int s = 0; s < filter_switches.size(); s++) {

                    // One row per type is made visible, labelled with its short description and
                    // switched from its saved flag.
                    filter_layout.get(s).setVisibility(View.VISIBLE);
                    filter_texts.get(s).setText(sys_types_desc_short.get(s));
                    filter_switches.get(s).setChecked(selected_filters.get(s) != 0);
                    // finalS copies the loop index so each lambda writes its own key.
                    final int finalS = s;
                    filter_switches.get(s).setOnClickListener(v -> {

                        if (filter_switches.get(finalS).isChecked()){

                            saving.putInt("filter_switch_" + finalS, 1);

                        }else{

                            saving.putInt("filter_switch_" + finalS, 0);

                        }
                        saving.apply();

                    });

                }

                int filter_load_switch_unseen = pref.getInt("filter_switch_unseen", 0);

                Switch filter_switch_unseen = mView.findViewById(R.id.filter_switch_unseen);
                filter_switch_unseen.setOnClickListener(v -> {

                    if (filter_switch_unseen.isChecked()){

                        saving.putInt("filter_switch_unseen", 1);

                    }else{

                        saving.putInt("filter_switch_unseen", 0);

                    }
                    saving.apply();

                });
                // setChecked from code does not fire the click listener set above, so opening the
                // dialog writes nothing.
                filter_switch_unseen.setChecked(filter_load_switch_unseen != 0);

                alertDialogBuilderUserInput
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.action_close),
                                (dialogBox, id) -> {
                                    // Closing always reloads with whatever flags were written
                                    // while the dialog was open.
                                    avi.setVisibility(View.VISIBLE);
                                    dataActions.loadSysLogs();

                                    dialogBox.cancel();
                                });

                AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                alertDialogAndroid.show();
                alertDialogAndroid.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#d90429"));
                alertDialogAndroid.getButton(AlertDialog.BUTTON_NEGATIVE).setPadding(10, 0, 10, 0);

            });


            FloatingActionButton sys_calendar = findViewById(R.id.sys_calendar);
            sys_calendar.setOnClickListener(view -> {

                final View mView = LayoutInflater.from(context).inflate(R.layout.user_popup_sys_calendar, null);

                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(context);
                alertDialogBuilderUserInput.setView(mView);

                SharedPreferences pref = getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
                SharedPreferences.Editor saving = pref.edit();

                // A zero in any part means no date is saved, and the calendar keeps its own
                // default date.
                int calendar_date_year = pref.getInt("sys_calendar_date_year", 0);
                int calendar_date_month = pref.getInt("sys_calendar_date_month", 0);
                int calendar_date_day = pref.getInt("sys_calendar_date_day", 0);

                CalendarView calendar = mView.findViewById(R.id.log_calendar);

                if (calendar_date_year != 0 &&
                        calendar_date_month != 0 &&
                        calendar_date_day != 0)
                {

                    try {

                        // Day, month and year are joined without padding; SimpleDateFormat accepts
                        // single digits for dd and MM when parsing, and the saved month is already
                        // 1-based, matching MM.
                        String dateString = calendar_date_day + "/" + calendar_date_month + "/" + calendar_date_year; // Start date
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                        Date date = sdf.parse(dateString);

                        // setDate moves the calendar to the saved day, animating and centering it.
                        calendar.setDate(date.getTime(), true, true);

                    } catch (Exception e) {
                        // A parse failure only prints the stack trace, and the calendar keeps its
                        // default date.
                        e.printStackTrace();
                    }

                }

                calendar.setOnDateChangeListener((view1, year, month, dayOfMonth) -> {

                    saving.putInt("sys_calendar_date_year", year);
                    // CalendarView reports a 0-based month, so 1 is added; month 0 is stored as 1,
                    // the form loadSysLogs sends and the title shows.
                    saving.putInt("sys_calendar_date_month", month + 1);
                    saving.putInt("sys_calendar_date_day", dayOfMonth);
                    saving.apply();
                });

                alertDialogBuilderUserInput
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.action_close),
                                (dialogBox, id) -> {

                                    // Closing reloads with the date the listener wrote; choosing a
                                    // day writes it at once.
                                    avi.setVisibility(View.VISIBLE);
                                    dataActions.loadSysLogs();

                                    dialogBox.cancel();
                                });

                AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                alertDialogAndroid.show();
                alertDialogAndroid.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#d90429"));
                alertDialogAndroid.getButton(AlertDialog.BUTTON_NEGATIVE).setPadding(10, 0, 10, 0);

            });


            swipe_list = findViewById(R.id.swipe_list);
            // Pull-to-refresh reloads entries with the current filters and date but keeps the type
            // list as it is.
            swipe_list.setOnRefreshListener(dataActions::loadSysLogs);

            // Set action when user click on the part from list.
            syslog_list.setOnItemClickListener((parent, view, position, id) -> {
                boolean let_in = true;

                // A price request addressed to another user is blocked; my_user_id is an int and
                // notify_user_id an Integer, so this compares values after unboxing.
                if (my_user_id != sys_notify_user_id.get(position) && sys_type.get(position).equals("request_define_part_price")){

                    let_in = false;

                }

                // Three outcomes: any type other than a price request opens the detail popup; a
                // price request for this user opens InfoPart directly; a blocked one shows the
                // not-for-you Snackbar.
                if (let_in && !sys_type.get(position).equals("request_define_part_price")){

                    // The popup view is inflated fresh on every click, so its listeners and
                    // animation belong to this click's position only.
                    final View mView = LayoutInflater.from(context).inflate(R.layout.user_popup_sys, null);

                    AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(context);
                    alertDialogBuilderUserInput.setView(mView);

                    // Variables
                    LinearLayout layout_sys_block_line_3 = mView.findViewById(R.id.sys_block_line_3);
                    ConstraintLayout layout_sys_ico = mView.findViewById(R.id.sys_ico);
                    ImageView img_indicator_ico = mView.findViewById(R.id.indicator_ico);
                    TextView txt_popup_type_description = mView.findViewById(R.id.popup_type_description);
                    TextView txt_popup_scrap_id = mView.findViewById(R.id.popup_scrap_id);
                    TextView txt_popup_scrap_name = mView.findViewById(R.id.popup_scrap_name);
                    TextView txt_popup_created_by = mView.findViewById(R.id.popup_created_by);
                    TextView txt_popup_created_by_name = mView.findViewById(R.id.popup_created_by_name);
                    TextView txt_popup_company_id = mView.findViewById(R.id.popup_company_id);
                    TextView txt_popup_log_target_id = mView.findViewById(R.id.popup_log_target_id);
                    TextView txt_popup_descrpition = mView.findViewById(R.id.popup_descrpition);
                    TextView txt_popup_created_at = mView.findViewById(R.id.popup_created_at);
                    TextView txt_popup_updated_at = mView.findViewById(R.id.popup_updated_at);

                    // The sys_block_line_3 block stays visible only when log_target_id is non-null
                    // and non-empty; otherwise it is hidden.
                    if (sys_log_target_id.get(position) != null){

                        if (!sys_log_target_id.get(position).equals("")) {

                            // Only these type names get the blinking icon and the click handlers
                            // that open another screen with the target id.
                            if (sys_type.get(position).equals("warehouse_inventory_request") ||
                                    sys_type.get(position).equals("request_define_part_price") ||
                                    sys_type.get(position).equals("part_add_to_cart") ||
                                    sys_type.get(position).equals("part_remove_from_cart")) {

                                Animation animation = new AlphaAnimation(1, 0); // Change alpha from fully visible to invisible
                                animation.setDuration(1000); // duration - one second
                                animation.setInterpolator(new LinearInterpolator()); // do not alter animation rate
                                animation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
                                // REVERSE with INFINITE repeats fades out over 1000 ms and back in
                                // over the next 1000 ms, without end.
                                animation.setRepeatMode(Animation.REVERSE);

                                img_indicator_ico.startAnimation(animation);

                                layout_sys_ico.setOnClickListener(v -> {
                                    String barcode = sys_log_target_id.get(position);

                                    Intent intent;

                                    // Inventory requests open TasksShelf and the other types here
                                    // open InfoPart, each receiving the target id as
                                    // tasks_barcode, the raw params and the entry id.
                                    if (!sys_type.get(position).equals("warehouse_inventory_request")) {

                                        intent = new Intent(context, InfoPart.class);

                                    } else {

                                        intent = new Intent(context, TasksShelf.class);

                                    }
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.putExtra("tasks_barcode", barcode);
                                    intent.putExtra("tasks_comment", sys_params.get(position));
                                    intent.putExtra("tasks_notif_id", sys_id.get(position));
                                    if (sys_type.get(position).equals("request_define_part_price")) {

                                        intent.putExtra("tasks_price", true);
                                        intent.putExtra("tasks_notif_user_id",
                                                sys_notify_user_id.get(position));

                                    }
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    context.startActivity(intent);
                                });

                                // Tapping the target id text always opens InfoPart, whatever the
                                // type, and passes no entry id.
                                txt_popup_log_target_id.setOnClickListener(v -> {
                                    String barcode = sys_log_target_id.get(position);

                                    Intent intent = new Intent(context, InfoPart.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.putExtra("tasks_barcode", barcode);
                                    intent.putExtra("tasks_comment", sys_params.get(position));
                                    if (sys_type.get(position).equals("request_define_part_price")){

                                        intent.putExtra("tasks_price", true);
                                        intent.putExtra("tasks_notif_user_id",
                                                sys_notify_user_id.get(position));

                                    }
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    context.startActivity(intent);
                                });

                            }

                        }else{

                            layout_sys_block_line_3.setVisibility(View.GONE);

                        }

                    }else{

                        layout_sys_block_line_3.setVisibility(View.GONE);

                    }

                    // The entry's type is looked up by name in the type list; its index picks the
                    // icon and its colour tints the popup. A type not in the list keeps the
                    // layout's own icon and colours.
                    for (int ca = 0; ca < sys_types_type.size(); ca++) {

                        if (sys_type.get(position).equals(sys_types_type.get(ca))){

                            if (ca == 0){

                                img_indicator_ico.setImageResource(R.drawable.sys_part_price);

                            }

                            if (ca == 1){

                                img_indicator_ico.setImageResource(R.drawable.sys_add_ico);

                            }

                            if (ca == 2){

                                img_indicator_ico.setImageResource(R.drawable.sys_remove_ico);

                            }

                            if (ca == 3){

                                img_indicator_ico.setImageResource(R.drawable.sys_return_ico);

                            }

                            if (ca == 4){

                                img_indicator_ico.setImageResource(R.drawable.sys_problem_ico);

                            }

                            if (ca == 5){

                                img_indicator_ico.setImageResource(R.drawable.sys_car_ico);

                            }

                            if (ca == 6){

                                img_indicator_ico.setImageResource(R.drawable.sys_user_ico);

                            }

                            if (ca == 7){

                                img_indicator_ico.setImageResource(R.drawable.sys_inv_not_ico);

                            }

                            if (ca == 8){

                                img_indicator_ico.setImageResource(R.drawable.sys_inv_req_ico);

                            }

                            // Indices above 8 have no fixed drawable and use a round image tinted
                            // with the type colour; index 9, for example, uses sys_types_color
                            // index 9.
                            if (ca > 8){

                                img_indicator_ico.setImageResource(R.drawable.round);
                                img_indicator_ico.setColorFilter(Color.parseColor(sys_types_color.get(ca)));

                            }

                            // Color.parseColor accepts forms such as #RRGGBB; these strings come
                            // straight from the server's type list.
                            txt_popup_type_description.setTextColor(Color.parseColor(sys_types_color.get(ca)));
                            txt_popup_scrap_id.setBackgroundColor(Color.parseColor(sys_types_color.get(ca)));
                            txt_popup_created_by.setBackgroundColor(Color.parseColor(sys_types_color.get(ca)));
                            txt_popup_company_id.setBackgroundColor(Color.parseColor(sys_types_color.get(ca)));
                            txt_popup_descrpition.setBackgroundColor(Color.parseColor(sys_types_color.get(ca)));
                            txt_popup_created_at.setBackgroundColor(Color.parseColor(sys_types_color.get(ca)));

                        }

                    }

                    // The comment is the text after the first colon and before any second one:
                    // params a:b gives b, a:b:c gives b. Params with no colon throw on index 1,
                    // the catch ignores it and the comment stays empty.
                    String sys_comment = "";
                    try {

                        if (sys_params.get(position) != null &&
                                !sys_params.get(position).equals("") &&
                                !sys_params.get(position).equals("null")
                        ) {

                            sys_comment = sys_params.get(position).split(":")[1];

                        }


                    }catch (Exception ignored){ }

                    // Every text is read from the same position in the parallel entry lists.
                    txt_popup_type_description.setText(sys_type_description.get(position));
                    txt_popup_scrap_id.setText(sys_scrap_id.get(position));
                    txt_popup_scrap_name.setText(sys_scrap_name.get(position));
                    txt_popup_created_by.setText(sys_client_by_id.get(position));
                    txt_popup_created_by_name.setText(sys_created_by_name.get(position));
                    txt_popup_company_id.setText(sys_company_id.get(position));
                    txt_popup_log_target_id.setText(sys_log_target_id.get(position));
                    if (!sys_comment.equals("") &&
                            sys_type.get(position).equals("request_define_part_price"))
                    {
                        txt_popup_descrpition.setText(sys_descrpition.get(position) +
                                "\n\n" +
                                getString(R.string.text_comment) +
                                ":\n" +
                                sys_comment);
                    }else{

                        txt_popup_descrpition.setText(sys_descrpition.get(position));

                    }
                    txt_popup_created_at.setText(sys_created_at.get(position));
                    txt_popup_updated_at.setText(sys_updated_at.get(position));

                    alertDialogBuilderUserInput
                            .setCancelable(false)
                            .setNegativeButton(getString(R.string.action_close),
                                    (dialogBox, id1) -> dialogBox.cancel());


                    // Show dialog
                    AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                    alertDialogAndroid.show();
                    // indexOf gives -1 when the log's type is not in sys_types_type. Such a log
                    // keeps the button's own colour, as the popup above keeps its own.
                    int position_in_types = sys_types_type.indexOf(sys_type.get(position));
                    if (position_in_types != -1) alertDialogAndroid.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(Color.parseColor(sys_types_color.get(position_in_types)));

                    // Get Device ID
                    String device_build_number = Device.getSerialNumber(activity);

                    // Create our API interface instance
                    final APIInterface apiInterface;
                    apiInterface = APIClient.getClient().create(APIInterface.class);

                    // Create our API interface call and pass our defined parameters
                    final Call<SysItemNotified> call;
                    // Opening the popup reports the entry as seen by sending its id; the list is
                    // not reloaded, so the row's seen state changes only on a later load.
                    call = apiInterface.sys_notified(
                            "AE-Android-App",
                            device_build_number,
                            sys_id.get(position),
                            language_value
                    );

                    // Our main call executor which basically queue's
                    // up a network call on a background thread
                    call.enqueue(new Callback<SysItemNotified>() {

                        @Override
                        public void onResponse(Call<SysItemNotified> call, Response<SysItemNotified> response) {

                            SysItemNotified notifList = response.body();

                            // Show errors if the request failed
                            if (notifList == null || !notifList.STATUS.equals("SUCCESS")){

                                // Errors are shown for 2000 ms each; a null body shows nothing.
                                int arraySize = 0;
                                if (notifList != null) {
                                    arraySize = notifList.ERRORS.length;
                                }
                                for (int errors = 0; errors < arraySize; errors++){
                                    Snackbar.make(view, "" + notifList.ERRORS[errors], 2000).setAction("Action", null).show();
                                }

                            }

                        }

                        @Override
                        public void onFailure(Call<SysItemNotified> call, Throwable t) {

                            // A failed seen-mark is only logged with the entry id and the failure
                            // message.
                            Log.d("ZS_LOG", "Set notification to " + sys_id.get(position) + " " + t.getMessage());

                        }

                    });

                    // These styles are applied after show, once the window and buttons exist; the
                    // white text overrides the button's default colour.
                    alertDialogAndroid.getWindow().setBackgroundDrawableResource(R.drawable.bg);
                    alertDialogAndroid.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#ffffff"));
                    alertDialogAndroid.getButton(AlertDialog.BUTTON_NEGATIVE).setPadding(10, 0, 10, 0);

                }else if (let_in && sys_type.get(position).equals("request_define_part_price")){

                    // Price requests addressed to this user skip the popup and open InfoPart with
                    // tasks_price set, plus the entry id and the addressed user id. No seen-mark
                    // call is sent on this path.
                    String barcode = sys_log_target_id.get(position);

                    Intent intent = new Intent(context, InfoPart.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("tasks_barcode", barcode);
                    intent.putExtra("tasks_comment", sys_params.get(position));
                    intent.putExtra("tasks_notif_id", sys_id.get(position));

                    if (sys_type.get(position).equals("request_define_part_price")){

                        intent.putExtra("tasks_price", true);
                        intent.putExtra("tasks_notif_user_id",
                                sys_notify_user_id.get(position));

                    }

                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    context.startActivity(intent);

                }else{

                    Snackbar.make(view, getString(R.string.error_message_not_for_you), 3000).setAction("Action", null).show();

                }
            });

            // The first load starts last, after every listener and view is bound; loadSysTypes
            // then starts loadSysLogs on success.
            dataActions.loadSysTypes();

        }

        // This is checking thread to check if user is online or not.
        private void checkingThread() {

            // Check internet connection.
            timer = new Timer();
            // First run at once, then every 5000 ms on the timer's background thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Views may only change on the UI thread, so each check is posted there.
                    runOnUiThread(() -> {

                        if (Device.IsConnected(activity)){

                            warning_internet.setVisibility(View.GONE);

                        }else{

                            warning_internet.setVisibility(View.VISIBLE);

                        }

                    });
                }
            }, 0, 5000);
        }

        // Marks the notification passed in the intent as seen.
        private void checkIntent() {

            Intent intent = getIntent();
            SharedPreferences pref = activity.getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);

            // Reads user_id into a local that shadows the field, with the same default of 0.
            int my_user_id = pref.getInt("user_id", 0);

            // All three extras fall back when absent: id 0, user 0, notified false.
            int check_notify_id = intent.getIntExtra("tasks_notif_id", 0);
            int check_user_id = intent.getIntExtra("tasks_notif_user_id", 0);
            boolean check_notified = intent.getBooleanExtra("tasks_notified", false);

            // The entry from the intent is marked seen when the caller said so through
            // tasks_notified or when it was addressed to the saved user.
            if (check_notified || check_user_id == my_user_id) {

                // Get Device ID
                String device_build_number = Device.getSerialNumber(activity);

                // Create our API interface instance
                final APIInterface apiInterface;
                apiInterface = APIClient.getClient().create(APIInterface.class);

                // Create our API interface call and pass our defined parameters
                final Call<SysItemNotified> call;
                call = apiInterface.sys_notified(
                        "AE-Android-App",
                        device_build_number,
                        check_notify_id,
                        language_value
                );

                // Our main call executor which basically queue's
                // up a network call on a background thread
                call.enqueue(new Callback<SysItemNotified>() {

                    @Override
                    public void onResponse(Call<SysItemNotified> call, Response<SysItemNotified> response) {

                        SysItemNotified notifList = response.body();

                        // Show errors if the request failed
                        if (notifList == null || !notifList.STATUS.equals("SUCCESS")){

                            int arraySize = 0;
                            if (notifList != null) {
                                arraySize = notifList.ERRORS.length;
                            }
                            for (int errors = 0; errors < arraySize; errors++){
                                Snackbar.make(view, "" + notifList.ERRORS[errors], 2000).setAction("Action", null).show();
                            }

                        }

                    }

                    // A failure to mark the entry seen is not reported anywhere.
                    @Override
                    public void onFailure(Call<SysItemNotified> call, Throwable t) {



                    }

                });

            }

        }
    }

    /*//////////////////////////////////////////////////////
     *
     * End of Loading
     *
     *//////////////////////////////////////////////////////

}
