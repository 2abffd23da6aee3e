/*
 * Runs the screen that puts scanned parts onto a warehouse shelf. Codes come in from a camera scan
 * (onActivityResult), from a hardware scanner typing into barcode_scanner (the TextWatcher), from
 * a manual input dialog, or from the "insert_shelf" intent extra. Any code containing "wid" in any
 * letter case is a shelf: DataActions.insertWarehouse asks the server to check it and, on success,
 * writes it into frame_name. Every other code is a part: attachPart sends it with the current
 * frame_name text as the target shelf and, on success, appends it to five parallel lists that the
 * adapter shows. onCreate restores the locale before inflating the layout, then runs the Loading
 * steps in a fixed order. A Timer polls connectivity and a wake lock is held until onDestroy.
 */
package eu.raldeza.raldeza.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import eu.raldeza.raldeza.R;
import eu.raldeza.raldeza.adapters.WarehouseINAdapter;
import eu.raldeza.raldeza.json.CheckWarehouse;
import eu.raldeza.raldeza.json.InsertWarehouse;
import eu.raldeza.raldeza.json.SysItemNotified;
import eu.raldeza.raldeza.models.Device;
import eu.raldeza.raldeza.retrofit.APIClient;
import eu.raldeza.raldeza.retrofit.APIInterface;
import eu.raldeza.raldeza.scanner.AnyOrientationCaptureActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The inner Loading, Scanner and DataActions objects share this activity's fields. None of them
 * has state of its own beyond what is declared here.
 */
public class WarehouseInsert extends AppCompatActivity
{
    private SwipeRefreshLayout swipe_list;
    private Activity activity;
    /**
     * Set when the activity is constructed. It is used as the context for the manual input dialog.
     */
    private final Context context = this;
    private TextView frame_name, warning_text;
    private EditText barcode_scanner;
    private RelativeLayout warning_body, warning_internet;
    ListView warehouse_list;
    WarehouseINAdapter warehouse_list_adapter;
    /**
     * Five parallel lists: index i in each of them describes the same part. attachPart appends to
     * all five together and insertWarehouse clears all five together, so they keep equal lengths
     * for the adapter.
     */
    ArrayList<String> wh_names = new ArrayList<>();
    ArrayList<String> wh_barcodes = new ArrayList<>();
    ArrayList<String> wh_code = new ArrayList<>();
    ArrayList<String> wh_shelf = new ArrayList<>();
    ArrayList<String> wh_photos = new ArrayList<>();

    /**
     * Content root of the window, set in prepareWindow. Every Snackbar is anchored to it.
     */
    View view ;
    /**
     * Filled by getLocate and sent as the language argument of every server call.
     */
    private String language_value;
    private Timer timer;
    private PowerManager.WakeLock wakeLock;
    /**
     * Inner-class instances are created with the activity, so each one reaches the activity's
     * fields directly.
     */
    private final Loading loading = new Loading();
    private final DataActions dataActions = new DataActions();
    private final Scanner scanner = new Scanner();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout's strings are inflated under the saved locale.
        getLocate();
        Window window = getWindow();
        setContentView(R.layout.activity_warehouse);
        // The order matters. prepareWindow sets activity and view, which later steps use.
        // loadVariables finds the views before its checkIntent call may submit a shelf.
        // checkNotified reads preferences through activity.
        loading.prepareWindow(window);
        loading.loadVariables();
        loading.checkingThread();
        loading.checkNotified();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
        super.onActivityResult(requestCode, resultCode, intent);
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // When the scan is cancelled the contents are null, and the null check below then leaves
        // everything unchanged.
        String scanContent = scanningResult.getContents();

        if (scanContent != null)
        {
            try
            {
                // A failure to create or play the beep is swallowed, so the scanned code is still
                // processed.
                ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                tg.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
            }
            catch (Exception e)
            {
            }
            // The shelf test ignores case. For example, "WID12" goes to insertWarehouse while
            // "ABC" goes to attachPart as a part.
            if(scanContent.toLowerCase().contains("wid")) {
                dataActions.insertWarehouse(scanContent);
            } else {
                String barcode;
                // Content longer than 35 characters with a "TITLE" is treated as a vCard. The code
                // is the text between "ORG:" and "TITLE" in the last "BEGIN" block. For example
                // "BEGIN:VCARD ORG:AB12 TITLE:x" gives "AB12 ", keeping the space. A long code
                // without "TITLE" is used as it is, like a short one.
                if (scanContent.length() > 35 && scanContent.contains("TITLE")) {
                    String[] saved_barcodes = scanContent.split("BEGIN");

                    barcode = saved_barcodes[saved_barcodes.length - 1];
                    barcode = barcode.substring(barcode.indexOf("ORG:") + 4);
                    barcode = barcode.substring(0, barcode.indexOf("TITLE"));
                } else {
                    barcode = scanContent;
                }
                dataActions.attachPart(barcode);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removes the transition animation when the screen is paused.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the connectivity task so it no longer posts UI updates after
        // destruction. The wake lock is released only while held, because releasing an unheld lock
        // throws.
        timer.cancel();
        if (wakeLock.isHeld()) wakeLock.release();
    }

    /**
     * Applies the locale to the application resources and stores id, language and country in
     * "SavingDATA", so the next getLocate restores the same choice.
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
     * With nothing saved, the defaults are id 0, "lt" and "LT". The values read are written
     * straight back through setLocate.
     */
    private void getLocate() {
        SharedPreferences pref = getSharedPreferences("SavingDATA", MODE_PRIVATE);
        int language_id = pref.getInt("language_id", 0);
        language_value = pref.getString("language_value", "lt");
        String language_country = pref.getString("language_country", "LT");
        setLocate(language_value, language_country, language_id);
    }

    /**
     * Handles the hardware scanner's keystrokes in barcode_scanner and starts the camera scan.
     */
    private class Scanner {
        /**
         * The watcher runs on every character typed. A code counts as complete when the text holds
         * "END:VCARD", or a "wid" code followed by a line break.
         */
        private final TextWatcher barcode_text_changer = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if(barcode_scanner.getText().toString().contains("END:VCARD"))
                {
                    scanner.checkScanner();
                    // Clearing the field fires onTextChanged again with empty text, which matches
                    // neither branch, so nothing is submitted twice.
                    barcode_scanner.getText().clear();
                }
                else if(barcode_scanner.getText().toString().toLowerCase().contains("wid"))
                {
                    // The split drops trailing empty strings. So "wid" alone gives length 1 and
                    // does not fire, while "wid1" gives ["", "1"]. A shelf code is submitted once
                    // the line break the scanner types after it follows "wid", so "wid1\n" fires
                    // with the whole code.
                    String[] split_barcode = barcode_scanner.getText().toString().toLowerCase().split("wid");

                    try {
                        if(split_barcode.length > 1 && split_barcode[1].contains("\n"))
                        {
                            scanner.checkScanner();
                            barcode_scanner.getText().clear();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        };

        /**
         * Opens the camera scanner in any orientation, and the result returns through
         * onActivityResult. The library beep is turned off because onActivityResult plays its own
         * tone.
         */
        private void startScan()
        {
            IntentIntegrator scanIntegrator = new IntentIntegrator(activity);
            scanIntegrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
            scanIntegrator.setOrientationLocked(false);
            scanIntegrator.setPrompt(getString(R.string.action_scan_shelf_barcode));
            scanIntegrator.setBeepEnabled(false);
            scanIntegrator.setBarcodeImageEnabled(true);
            scanIntegrator.initiateScan();
        }

        /**
         * Reads the whole field and routes it as a shelf or a part. It is reached from the watcher
         * or the scan result path, and it empties the field afterwards.
         */
        private void checkScanner()
        {
            try
            {
                ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                tg.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
            }
            catch (Exception e)
            {
            }
            // The "wid" check is case-insensitive, but the original casing is what gets sent,
            // without the scanner's line break.
            String barcode = barcode_scanner.getText().toString().trim();
            // Text that holds both "wid" and "END:VCARD" takes this shelf path.
            if(barcode.toLowerCase().contains("wid"))
            {
                dataActions.insertWarehouse(barcode);
            }
            else {
                // The watcher reaches this branch only when the text holds "END:VCARD", so the
                // vCard extraction is the usual case here. The length and split use the untrimmed
                // text.
                if (barcode_scanner.getText().length() > 35 && barcode_scanner.getText().toString().contains("TITLE")) {
                    String[] saved_barcodes = barcode_scanner.getText().toString().split("BEGIN");
                    barcode = saved_barcodes[saved_barcodes.length - 1];
                    barcode = barcode.substring(barcode.indexOf("ORG:") + 4);
                    barcode = barcode.substring(0, barcode.indexOf("TITLE"));
                } else {
                    barcode = barcode_scanner.getText().toString();
                }
                dataActions.attachPart(barcode);
            }
            // The watcher also clears the field after this call returns, so that second clear
            // works on an empty field.
            barcode_scanner.getText().clear();
        }
    }

    /**
     * One-time setup steps, all called from onCreate.
     */
    private class Loading {

        private void prepareWindow(Window window)
        {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // The partial wake lock keeps the CPU running. FLAG_KEEP_SCREEN_ON, added below, keeps
            // the display on as well.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tag");
            // Released in onDestroy, or by itself when the period ends.
            wakeLock.acquire(86400000); // Can hold until 24 hours.

            // Set here, before anything else uses it. The Device calls and IntentIntegrator in the
            // other classes read it.
            activity = WarehouseInsert.this;
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity,R.color.logo_primary));
            WarehouseInsert.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            view = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            // The orientation is fixed: landscape on tablets and portrait otherwise.
            if(Device.IsTablet(window))
            {
                WarehouseInsert.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else
            {
                WarehouseInsert.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        /**
         * Finds the views, wires the buttons, the scanner watcher and pull-to-refresh, and may
         * submit a shelf passed in the intent.
         */
        private void loadVariables() {
            warning_body = findViewById(R.id.warning_body);

            warehouse_list = findViewById(R.id.warehouse_list);
            swipe_list = findViewById(R.id.swipe_list);
            frame_name = findViewById(R.id.frame_name);
            warning_text = findViewById(R.id.warning_text);
            barcode_scanner = findViewById(R.id.barcode_scanner);
            barcode_scanner.addTextChangedListener(scanner.barcode_text_changer);
            warning_internet = findViewById(R.id.warning_internet);

            // Called only after frame_name and warning_text are found, because a shelf from the
            // intent is checked at once.
            loading.checkIntent();

            FloatingActionButton fab = findViewById(R.id.fab);
            fab.setOnClickListener(clickedView -> WarehouseInsert.this.finish());

            FloatingActionButton qr_code = findViewById(R.id.qr_code);
            qr_code.setOnClickListener(clickedView -> scanner.startScan());
            FloatingActionButton in_code = findViewById(R.id.in_code);
            // Opens a dialog for typing a code by hand. The positive button applies the same "wid"
            // rule as the scanners.
            in_code.setOnClickListener(v ->
            {
                // Inflate the manual input dialog layout
                View mView = LayoutInflater.from(context).inflate(R.layout.user_input_dialog_box, null);

                // Create builder
                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(context);
                alertDialogBuilderUserInput.setView(mView);

                // The dialog text is sent untrimmed and with its original case.
                final EditText userInputDialogEditText = mView.findViewById(R.id.userInputDialog);
                alertDialogBuilderUserInput
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.action_insert),
                                (dialogBox, id) ->
                                {
                                    // Hides the soft keyboard using the content root's window
                                    // token, but only once view has been set.
                                    if (view != null)
                                    {
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        if (imm != null)
                                        {
                                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                        }
                                    }
                                    if(userInputDialogEditText.getText().toString().toLowerCase().contains("wid")) {
                                        dataActions.insertWarehouse(userInputDialogEditText.getText().toString());
                                    }
                                    else {
                                        dataActions.attachPart(userInputDialogEditText.getText().toString());
                                    }
                                })
                        .setNegativeButton(getString(R.string.action_close),
                                (dialogBox, id) ->
                                {
                                    if (view != null)
                                    {
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        if (imm != null)
                                        {
                                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                        }
                                    }
                                    dialogBox.cancel();
                                });
                AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                alertDialogAndroid.show();
                // The dialog's buttons exist only after show(), which is why they are colored
                // after it.
                alertDialogAndroid.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#d90429"));
                alertDialogAndroid.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#d90429"));
            });
            // Looks up the same view again that was found above.
            swipe_list = findViewById(R.id.swipe_list);
            // Pull-to-refresh asks the server for nothing: it only redraws the adapter from the
            // in-memory lists. When offline it just stops the spinner and shows a message.
            swipe_list.setOnRefreshListener(() ->
            {
                if(Device.IsConnected(activity))
                {
                    dataActions.refreshList();
                }
                else
                {
                    swipe_list.setRefreshing(false);
                    Snackbar.make(view, getString(R.string.error_no_internet), 3000).setAction("Action", null).show();
                }
            });
            // Focus ends on barcode_scanner, so a hardware scanner's keystrokes land in the
            // watched field.
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            barcode_scanner.setFocusableInTouchMode(true);
            barcode_scanner.requestFocus();
        }

        /**
         * TimerTask runs on a background thread, so the banner change is posted with
         * runOnUiThread. The first run is immediate (delay 0).
         */
        private void checkingThread() {
            timer = new Timer();
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    runOnUiThread(
                            () ->
                            {
                                if(Device.IsConnected(activity))
                                {
                                    warning_internet.setVisibility(View.GONE);
                                }
                                else
                                {
                                    warning_internet.setVisibility(View.VISIBLE);
                                }
                            });
                }
            }, 0, 5000);//Every 5 seconds
        }

        /**
         * The extra is removed after it is read, so a later read of the same intent does not
         * submit the shelf again. Values without "wid" are ignored.
         */
        private void checkIntent() {
            Intent intent = getIntent();
            String check_intent = intent.getStringExtra("insert_shelf");
            intent.removeExtra("insert_shelf");
            if(check_intent != null && check_intent.toLowerCase().contains("wid")) {
                warning_text.setText(WarehouseInsert.this.getString(R.string.text_please_begin_scan_items));
                dataActions.insertWarehouse(check_intent);
            }
        }

        /**
         * Reports a notification to the server as seen when the intent flags it as notified or
         * carries the saved user id. With no extras and no saved user, both ids default to 0 and
         * match, so the call is still made with notification id 0.
         */
        private void checkNotified() {
            Intent intent = getIntent();
            SharedPreferences pref = activity.getSharedPreferences("SavingDATA", MODE_PRIVATE);
            int my_user_id = pref.getInt("user_id", 0);

            int check_notify_id = intent.getIntExtra("tasks_notif_id", 0);
            int check_user_id = intent.getIntExtra("tasks_notif_user_id", 0);
            boolean check_notified = intent.getBooleanExtra("tasks_notified", false);
            if(check_notified || check_user_id == my_user_id) {
                String device_build_number = Device.getSerialNumber(activity);

                APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
                Call<SysItemNotified> notifCall = apiInterface.sys_notified("AE-Android-App", device_build_number, check_notify_id, language_value);
                notifCall.enqueue(new Callback<SysItemNotified>() {
                    @Override
                    public void onResponse(@NonNull Call<SysItemNotified> call, @NonNull Response<SysItemNotified> response) {
                        // A successful report needs no UI. Otherwise each error message is shown,
                        // and a null body shows nothing because arraySize stays 0.
                        SysItemNotified notifList = response.body();
                        if (notifList != null && notifList.STATUS.equals("SUCCESS")) {
                            // Nothing to do.
                        } else {
                            int arraySize = 0;
                            if (notifList != null) {
                                arraySize = notifList.ERRORS.length;
                            }
                            for (int errors = 0; errors < arraySize; errors++) {
                                Snackbar.make(view, notifList.ERRORS[errors] + "", 2000).setAction("Action", null).show();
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

    /**
     * Server calls made through Retrofit. The callbacks of enqueue run on the Android main thread,
     * so they update views directly.
     */
    private class DataActions
    {
        /**
         * Asks the server whether the shelf code is valid. The code is only shown in frame_name
         * after a SUCCESS reply.
         */
        public void insertWarehouse(final String barcode)
        {
            String device_build_number = Device.getSerialNumber(activity);

            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
            Call<CheckWarehouse> call = apiInterface.checking_warehouse("AE-Android-App", device_build_number, barcode, language_value);
            call.enqueue(new Callback<CheckWarehouse>() {
                @Override
                public void onResponse(@NonNull Call<CheckWarehouse> call, @NonNull Response<CheckWarehouse> response) {
                    CheckWarehouse dataList = response.body();
                    if (dataList != null)
                    {
                        if (dataList.STATUS.equals("SUCCESS"))
                        {
                            // Switching to a different shelf while parts are listed empties all
                            // five lists and the adapter, and shows the warning panel again. For
                            // example, with "WID1" shown and three parts listed, scanning "WID2"
                            // clears the list, while rescanning "WID1" keeps it.
                            if (wh_names.size() != 0 && !barcode.equals(frame_name.getText().toString()))
                            {
                                warehouse_list_adapter.clear();
                                wh_names.clear();
                                wh_barcodes.clear();
                                wh_code.clear();
                                wh_shelf.clear();
                                wh_photos.clear();
                                warehouse_list_adapter.notifyDataSetChanged();
                                warning_body.setVisibility(View.VISIBLE);
                            }
                            if(dataList.STATUS.equals("SUCCESS"))
                            {
                                // frame_name now holds the current shelf, and attachPart sends its
                                // text as the shelf for each part. Before any shelf is accepted it
                                // holds the layout's text.
                                frame_name.setText(barcode);
                                warning_text.setText(WarehouseInsert.this.getString(R.string.text_please_begin_scan_items));
                            } else {
                                Snackbar.make(view, dataList.ERRORS[dataList.ERRORS.length - 1], 3000).setAction("Action", null).show();
                                frame_name.setText(WarehouseInsert.this.getString(R.string.home_menu_3));
                                warning_text.setText(WarehouseInsert.this.getString(R.string.text_please_first_insert_warehouse));
                            }
                        }
                        else
                        {
                            // A non-SUCCESS status shows one Snackbar for each error message,
                            // prefixed with the error label.
                            int arraySize = dataList.ERRORS.length;
                            for (int errors = 0; errors < arraySize; errors++)
                            {
                                Snackbar.make(view, getString(R.string.error_text) + " " + dataList.ERRORS[errors], 3000).setAction("Action", null).show();
                            }
                        }
                    }
                }
                @Override
                public void onFailure(@NonNull Call<CheckWarehouse> call, @NonNull Throwable t)
                {
                    // A failure is reported as no internet when the device is offline, and
                    // otherwise with the exception message.
                    if(Device.IsConnected(activity))
                    {
                        Snackbar.make(view, getString(R.string.error_text) + " " + t.getMessage(), 3000).setAction("Action", null).show();
                    }
                    else
                    {
                        Snackbar.make(view, getString(R.string.error_no_internet), 3000).setAction("Action", null).show();
                    }
                }
            });
        }

        /**
         * Fetches nothing from the server: it redraws the list from the in-memory lists and stops
         * the refresh spinner.
         */
        public void refreshList()
        {
            warehouse_list_adapter.notifyDataSetChanged();
            swipe_list.setRefreshing(false);
        }

        /**
         * Attaches a part to the shelf currently shown in frame_name. The server decides whether
         * that pairing is valid.
         */
        public void attachPart(final String barcode)
        {
            String device_build_number = Device.getSerialNumber(activity);
            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
            // The argument order differs from checking_warehouse: the part barcode comes before
            // the device number.
            Call<InsertWarehouse> call = apiInterface.insert_warehouse("AE-Android-App", barcode, device_build_number, frame_name.getText().toString(), language_value);
            call.enqueue(new Callback<InsertWarehouse>() {
                @Override
                public void onResponse(@NonNull Call<InsertWarehouse> call, @NonNull Response<InsertWarehouse> response) {
                    InsertWarehouse warehouseList = response.body();
                    if(warehouseList != null && warehouseList.STATUS.equals("SUCCESS"))
                    {
                        wh_names.add(warehouseList.PART.name);
                        wh_barcodes.add(warehouseList.PART.barcode);
                        wh_code.add(warehouseList.PART.code);
                        wh_shelf.add(warehouseList.PART.shelf);
                        wh_photos.add(warehouseList.PART.photos.blob);

                        // On the first part, the list becomes visible and the empty-state warning
                        // is hidden.
                        if(wh_names.size() == 1) {
                            swipe_list.setVisibility(View.VISIBLE);
                            warning_body.setVisibility(View.GONE);
                        }
                        // The adapter is rebuilt on every added part over the same five list
                        // objects, then set on the list again.
                        warehouse_list_adapter = new WarehouseINAdapter(WarehouseInsert.this, wh_names, wh_barcodes, wh_code, wh_shelf, wh_photos);

                        warehouse_list.setAdapter(warehouse_list_adapter);
                        warehouse_list_adapter.notifyDataSetChanged();
                    }
                    else if(warehouseList != null)
                    {
                        // Only the last error message is shown. A null body shows nothing.
                        Snackbar.make(view, warehouseList.ERRORS[warehouseList.ERRORS.length-1], 3000).setAction("Action", null).show();
                    }
                }
                @Override
                public void onFailure(@NonNull Call<InsertWarehouse> call, @NonNull Throwable t) {
                    // A failure is reported as no internet when the device is offline, and
                    // otherwise with the exception message.
                    if(Device.IsConnected(activity))
                    {
                        Snackbar.make(view, getString(R.string.error_text) + " " + t.getMessage(), 3000).setAction("Action", null).show();
                    }
                    else
                    {
                        Snackbar.make(view, getString(R.string.error_no_internet), 3000).setAction("Action", null).show();
                    }
                }
            });
        }
    }
}
