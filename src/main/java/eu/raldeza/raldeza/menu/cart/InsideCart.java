package eu.raldeza.raldeza.menu.cart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.wang.avi.AVLoadingIndicatorView;

import eu.raldeza.raldeza.R;
import eu.raldeza.raldeza.adapters.TasksListAdapter;
import eu.raldeza.raldeza.json.ClientInfo;
import eu.raldeza.raldeza.json.ScanItem;
import eu.raldeza.raldeza.models.Device;
import eu.raldeza.raldeza.retrofit.APIClient;
import eu.raldeza.raldeza.retrofit.APIInterface;
import eu.raldeza.raldeza.scanner.AnyOrientationCaptureActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InsideCart extends AppCompatActivity {

    private Activity activity;
    private AVLoadingIndicatorView avi;
    private RelativeLayout warning_body;
    private RelativeLayout warning_internet;
    private TextView loader_text;
    private View view;
    private EditText barcode_scanner;
    private Timer timer;
    private PowerManager.WakeLock wakeLock;
    private SwipeRefreshLayout swipe_list;
    private String language_value;
    private String check_buyer;

    private ArrayList<String> part_id = new ArrayList<>();
    private ArrayList<String> part_names = new ArrayList<>();
    private ArrayList<String> barcode = new ArrayList<>();
    private ArrayList<String> shelf = new ArrayList<>();
    private ArrayList<String> part_code = new ArrayList<>();
    private ArrayList<String> part_photos = new ArrayList<>();
    private ArrayList<String> part_checked_in = new ArrayList<>();
    private ArrayList<String> part_priority = new ArrayList<>();
    private TasksListAdapter tasks_list_adapter;
    private ListView tasks_list;

    private final Context context = this;
    private final Loading loading = new Loading(); // Loading and pre-loading variables and functions
    private final Scanner scanner = new Scanner(); // Scanner functions
    private final DataActions dataActions = new DataActions(); // all API connection functions

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale must be applied before setContentView so the layout inflates with the chosen
        // language's strings.
        getLocate(); // getting preferable language

        Window window = getWindow(); // screen window
        setContentView(R.layout.activity_cart_inside);

        // Called after setContentView and before loadVariables, so the orientation request and
        // window flags apply to the inflated layout.
        loading.prepareWindow(window); // prepare screen window

        loading.loadVariables(); // load all variables in the first time, screen loading
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // check for scan results to load when scanner is using

        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent); // get scanner data from result

        String scanContent = scanningResult.getContents();

        if (scanContent != null) {
            // The text is handed to the barcode_scanner TextWatcher. Only vCard content
            // ("END:VCARD") or content containing "wid" is processed from there. Any other result
            // stays in the field.
            barcode_scanner.setText(scanContent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // screen animation reset when it passes to another one

        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // on destroy it closes background timer that is checking internet connection, and
        // releases the wake lock

        timer.cancel();
        if (wakeLock.isHeld()) wakeLock.release();
    }

    // changing language key value to use to change application language

    private void setLocate(String lang, String country, int id) {

        Resources res = getApplicationContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        conf.setLocale(new Locale(lang, country));

        res.updateConfiguration(conf, dm);

        SharedPreferences pref = getSharedPreferences("SavingDATA",MODE_PRIVATE);
        SharedPreferences.Editor saving = pref.edit();
        saving.putInt("language_id", id);
        saving.putString("language_value", lang);
        saving.putString("language_country", country);
        saving.apply();
    }

    // now language key is going to be changed

    private void getLocate() {
        SharedPreferences pref = getSharedPreferences("SavingDATA",MODE_PRIVATE);
        int id = pref.getInt("language_id", 0);
        // On first run the defaults are language "lt", country "LT" and id 0. setLocate writes
        // them back, so they are persisted from then on.
        language_value = pref.getString("language_value", "lt");
        String country = pref.getString("language_country", "LT");
        setLocate(language_value, country, id);
    }

    private class DataActions {

        // Loading all available information data from server

        public void loadInfo() {
            // variables where we set information from server

            final ArrayList<String> new_part_id = new ArrayList<>();
            final ArrayList<String> new_part_names = new ArrayList<>();
            final ArrayList<String> new_barcode = new ArrayList<>();
            final ArrayList<String> new_shelf = new ArrayList<>();
            final ArrayList<String> new_part_code = new ArrayList<>();
            final ArrayList<String> new_part_photos = new ArrayList<>();
            final ArrayList<String> new_part_checked_in = new ArrayList<>();
            final ArrayList<String> new_part_priority = new ArrayList<>();

            String version_Name = "1.47";
            String device_build_number = Device.getSerialNumber(activity); // calling device serial number

            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);

            Call<ClientInfo> call = apiInterface.get_client_info("AE-Android-App", device_build_number, version_Name, language_value);

            call.enqueue(new Callback<ClientInfo>() { // fetching data from server
                @Override
                public void onResponse(Call<ClientInfo> call, Response<ClientInfo> response) {
                    // When getting response from the server

                    final ClientInfo userList = response.body(); // getting received information from server

                    final List<ClientInfo.LISTDATA> listData;

                    if (userList != null) {
                        listData = userList.LIST;
                    } else {
                        listData = null;
                    }

                    // A null body or a status other than SUCCESS leaves the current lists and
                    // visibility unchanged. The loading elements below are still hidden.
                    if (userList != null && userList.STATUS.equals("SUCCESS")) { // if information received successfully
                        // Getting all info from CART, assigning values to pre-defined variables

                        for (int i = 0; i < listData.size(); i++) {
                            for (int z = 0; z < listData.get(i).CART.size(); z++) {

                                // Only cart entries whose buyer_name equals the buyer passed in
                                // from the previous screen are kept. Entries from every LIST
                                // element are merged in server order.
                                if (listData.get(i).CART.get(z).buyer_name.equals(check_buyer)) {
                                    new_part_id.add(listData.get(i).CART.get(z).part_info.part_id);
                                    new_part_names.add(listData.get(i).CART.get(z).part_info.part_name);
                                    new_barcode.add(listData.get(i).CART.get(z).part_info.barcode);
                                    new_shelf.add(listData.get(i).CART.get(z).part_info.shelf);
                                    new_part_code.add(listData.get(i).CART.get(z).part_info.part_code);
                                    new_part_checked_in.add(listData.get(i).CART.get(z).checked_in);
                                    // Every photo of a matching item is appended, so part_photos
                                    // is flat. An item may add zero or several entries, and its
                                    // indexes do not line up with part_id.
                                    for (int ph = 0; ph < listData.get(i).CART.get(z).photos.size(); ph++) {
                                        new_part_photos.add(listData.get(i).CART.get(z).photos.get(ph).blob);
                                    }
                                    new_part_priority.add(listData.get(i).CART.get(z).priority);
                                }
                            }
                        }

                        // check if data is equal or not

                        boolean compared = false;
                        boolean found_unmatched = false;

                        // before assigning new data of information, it is compared with old one to get new changes only

                        if (new_part_id.size() > 0 && new_part_id.size() == part_id.size()) {
                            for (int i = 0; i < part_id.size(); i++) {
                                if (!part_checked_in.get(i).equals(new_part_checked_in.get(i)) || !part_id.get(i).equals(new_part_id.get(i))) {
                                    found_unmatched = true;
                                    break;
                                }
                            }
                        }

                        // Any change in item count counts as a change, e.g. 3 old items and 4 new
                        // ones.
                        if (new_part_id.size() != part_id.size()) {
                            found_unmatched = true;
                        }

                        // if data is empty - completely cleaning old data

                        if (new_part_id.size() == 0) {
                            part_id.clear();
                            part_names.clear();
                            barcode.clear();
                            shelf.clear();
                            part_code.clear();
                            part_checked_in.clear();
                            part_photos.clear();
                            part_priority.clear();
                        }

                        // checking if we should update informational data or not

                        if (part_id.size() != 0 && found_unmatched) {
                            // The fields are given new list objects rather than refilled. Adapters
                            // built earlier still hold the old lists, which is why a new adapter
                            // is created below.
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

                        if (compared) {
                            // reloading list - adding information to the list
                            tasks_list_adapter = new TasksListAdapter(InsideCart.this, part_names, barcode, part_code, shelf, part_photos, part_checked_in, part_priority);
                            tasks_list.setAdapter(tasks_list_adapter);
                            tasks_list_adapter.notifyDataSetChanged();
                        }

                        if (part_id.size() > 0) { // hiding or showing information according to available data
                            warning_body.setVisibility(View.GONE);
                            tasks_list.setVisibility(View.VISIBLE);
                        } else {
                            warning_body.setVisibility(View.VISIBLE);
                            tasks_list.setVisibility(View.GONE);
                        }
                    }

                    // hiding information loading elements

                    loader_text.setVisibility(View.GONE);
                    // This runs for every response, including non-SUCCESS ones, so the
                    // pull-to-refresh spinner always stops.
                    avi.hide();
                    swipe_list.setRefreshing(false);
                }

                @Override
                public void onFailure(Call<ClientInfo> call, Throwable t) { // if no data received
                    // The message differs depending on whether the device is online, so a server
                    // error is not reported as lost internet.
                    if (Device.IsConnected(activity)) {
                        Snackbar.make(view, getString(R.string.error_text) + t.getMessage(), 3000).setAction("Action", null).show();
                    } else {
                        Snackbar.make(view, getString(R.string.error_no_internet), 3000).setAction("Action", null).show();
                    }
                    // The list is left as it was; the warning is shown and the loading elements
                    // are hidden, as after a response.
                    warning_body.setVisibility(View.VISIBLE);
                    loader_text.setVisibility(View.GONE);
                    avi.hide();
                    swipe_list.setRefreshing(false);
                }
            });
        }

        // Checking barcode/name/article code out

        public void sendPart(String barcode) {
            // The request uses the buyer id extra, while the list filter uses the buyer name extra
            // "cart_buyer_select".
            String check_buyer_id = getIntent().getStringExtra("cart_buyer_id_select");
            // getting buyer id passed from the previous screen

            String device_build_number = Device.getSerialNumber(activity); // getting device serial number

            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);

            Call<ScanItem> call = apiInterface.scan_cart_item("AE-Android-App", device_build_number, check_buyer_id, barcode, language_value);

            call.enqueue(new Callback<ScanItem>() { // fetching data from server
                @Override
                public void onResponse(Call<ScanItem> call, Response<ScanItem> response) {
                    // Exceptions here, such as a body without SCAN, are shown as a Snackbar
                    // instead of reaching the callback thread. A null body does nothing, and the
                    // loading element stays visible.
                    try {
                        final ScanItem scanItem = response.body(); // retrieving information from server

                        if (scanItem != null) {
                            if (scanItem.SCAN.STATUS) { // if retrieving is successful
                                // Volume 100 is the top of ToneGenerator's 0 to 100 range, and the
                                // tone lasts 150 ms.
                                ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME); // create beep
                                toneGen.startTone(ToneGenerator.TONE_CDMA_PIP, 150); // start beep
                                new Handler(Looper.getMainLooper()).postDelayed(toneGen::release, 200);

                                Toast.makeText(context, scanItem.SCAN.TEXT, Toast.LENGTH_SHORT).show(); // notify user that information successfully retrieved

                                // On success the loading indicator is hidden when loadInfo's
                                // response arrives. On failure it is hidden right here.
                                dataActions.loadInfo(); // load new information that is received from server
                            } else { // if information not retrieved successfully
                                ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME); // create beep
                                toneGen.startTone(ToneGenerator.TONE_CDMA_PIP, 150); // start beep
                                new Handler(Looper.getMainLooper()).postDelayed(toneGen::release, 200);

                                Toast.makeText(context, scanItem.SCAN.TEXT, Toast.LENGTH_SHORT).show(); // notify user that information not retrieved

                                avi.hide(); // hide loading element
                            }
                        }
                    } catch (Exception e) {
                        Snackbar.make(view, getString(R.string.error_text) + e.getMessage(), 3000).setAction("Action", null).show();
                    }
                }

                @Override
                public void onFailure(Call<ScanItem> call, Throwable t) { // if something went wrong while retrieving information
                    if (Device.IsConnected(activity)) {
                        Snackbar.make(view, getString(R.string.error_text) + t.getMessage(), 3000).setAction("Action", null).show();
                    } else {
                        Snackbar.make(view, getString(R.string.error_no_internet), 3000).setAction("Action", null).show();
                    }
                    avi.hide(); // hide loading element
                }
            });
        }
    }

    private class Scanner {
        private final TextWatcher barcode_text_changer = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // process the input once a complete VCARD or a "wid" code has been entered

                if (barcode_scanner.getText().toString().contains("END:VCARD")) {
                    // checkScan clears the field, and that setText("") calls this watcher again.
                    // Empty text matches neither branch, so the recursion stops there.
                    scanner.checkScan();
                } else if (barcode_scanner.getText().toString().toLowerCase().contains("wid")) {
                    // Trailing empty strings are dropped by split, so "abcwid" gives ["abc"] and
                    // does not trigger, while "widx" gives ["", "x"] and does. loadScanResult
                    // ignores any content containing "wid", so this path only clears the field.
                    String[] split_barcode = barcode_scanner.getText().toString().toLowerCase().split("wid");

                    try {
                        if (split_barcode.length > 1 && split_barcode[1] != null) {
                            scanner.checkScan();
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // do nothing
            }
        };

        private void startScan() { // start scanner
            IntentIntegrator scanIntegrator = new IntentIntegrator(activity);

            scanIntegrator.setCaptureActivity(AnyOrientationCaptureActivity.class); // capture screen that works in any orientation
            scanIntegrator.setOrientationLocked(false); // allow to rotate camera
            scanIntegrator.setPrompt(getString(R.string.action_scan_barcode));

            // The app plays its own tone in checkScan and sendPart instead.
            scanIntegrator.setBeepEnabled(false); // disable default beep
            scanIntegrator.setBarcodeImageEnabled(true); // take barcode image from camera

            scanIntegrator.initiateScan(); // now lets scan
        }

        private void checkScan() { // after scan, here it will be prepared information to give back and notify user
            try {
                ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME); // create beep
                toneGen.startTone(ToneGenerator.TONE_CDMA_PIP, 150); // start beep
                new Handler(Looper.getMainLooper()).postDelayed(toneGen::release, 200);
            } catch (Exception e) {
                // do nothing
            }

            String scanContent = barcode_scanner.getText().toString(); // getting scanned value

            loadScanResult(scanContent);

            scanner.clearScan(); // now we are removing value from text field
        }

        private void clearScan() {
            barcode_scanner.setText(""); // removing scanner value from text field, because it can stuck there
        }

        private void loadScanResult(String scanContent) { // after scan was done, we have to check what to do
            if (scanContent != null) {
                if (!scanContent.toLowerCase().contains("wid")) {
                    if (scanContent.length() != 0) {
                        avi.show(); // show loading element

                        String barcode;

                        // Input over 35 characters that holds "TITLE" is parsed as a vCard: split
                        // on "BEGIN", keep the last block, take the text after "ORG:" up to
                        // "TITLE". For "BEGIN:VCARD\nORG:AB12\nTITLE:x" this yields "AB12\n",
                        // keeping the separator before TITLE. Without "ORG:" the cut starts at
                        // index 3 (-1 + 4). Without "TITLE" the input is sent as it is.
                        if (scanContent.length() > 35 && scanContent.contains("TITLE")) { // if more than 35 symbols, it is treated as VCARD
                            String[] saved_barcodes = scanContent.split("BEGIN"); // split by BEGIN
                            barcode = saved_barcodes[saved_barcodes.length - 1]; // get last array

                            barcode = barcode.substring(barcode.indexOf("ORG:") + 4); // get value of ORG

                            barcode = barcode.substring(0, barcode.indexOf("TITLE")); // get value before TITLE
                        } else {
                            barcode = scanContent; // it can be barcode only
                        }

                        dataActions.sendPart(barcode); // check and attach barcode as part to user

                        scanner.clearScan(); // clearing scanner barcode value to be able to scan again
                    }
                }
            }
        }
    }

    private class Loading { // pre-loading and loading variables and functions
        private void prepareWindow(Window window) { // preparing window of calling components
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock
                    (PowerManager.PARTIAL_WAKE_LOCK, "Tag");
            // The timeout is 24 * 60 * 60 * 1000 = 86,400,000 ms, i.e. the partial wake lock ends
            // after one day unless onDestroy releases it earlier.
            wakeLock.acquire(24 * 60 * 60 * 1000L);

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // always on

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(ContextCompat.getColor(InsideCart.this, R.color.logo_primary));

            if (Device.IsTablet(window)) { // if device is tablet then set application orientation horizontal
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else { // if device is phone then set application orientation vertical
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

        }

        private void loadVariables() { // initialising variables
            view = findViewById(android.R.id.content); // it will be used to show Snack Bar messages to user, that some error occurred
            activity = InsideCart.this;

            TextView frame_name = findViewById(R.id.frame_name);

            loader_text = findViewById(R.id.loader_text);
            avi = findViewById(R.id.avi);
            barcode_scanner = findViewById(R.id.barcode_scanner);
            barcode_scanner.addTextChangedListener(scanner.barcode_text_changer);

            warning_internet = findViewById(R.id.warning_internet);
            warning_body = findViewById(R.id.warning_body);

            // get variable from previous activity

            Intent intent = getIntent();
            check_buyer = intent.getStringExtra("cart_buyer_select");
            frame_name.setText(check_buyer);

            // NETWORK CONNECTION CHECK

            timer = new Timer(); // background thread defining
            // TimerTask runs on the Timer's own thread, so the view change is posted to the UI
            // thread. It runs first at 0 ms and then every 5000 ms until onDestroy cancels it.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> { // if we need to update UI components, we have to call other thread to perform it
                        if (Device.IsConnected(activity)) {
                            warning_internet.setVisibility(View.GONE); // if internet is available
                        } else {
                            warning_internet.setVisibility(View.VISIBLE); // if internet connection lost
                        }
                    });
                }
            }, 0, 5000); // put 0 to start immediately, and we will be checking every 5 seconds

            // creating and filling list with values

            dataActions.loadInfo(); // call from API list information

            // This first adapter wraps the initial empty lists. loadInfo always replaces it when
            // data arrives, because it assigns new list objects.
            tasks_list_adapter = new TasksListAdapter(activity, part_names, barcode, part_code, shelf, part_photos, part_checked_in, part_priority);
            tasks_list = findViewById(R.id.tasks_list);
            tasks_list.setAdapter(tasks_list_adapter);

            // LONG CLICK ON ITEM

            tasks_list.setOnItemLongClickListener((parent, clickedView, position, id) -> {

                // The barcode field is read at click time, so the click sees the list installed by
                // the latest loadInfo. Returning false does not consume the long click.
                dataActions.sendPart(barcode.get(position));
                return false;
            });

            // Go Back to previous activity

            FloatingActionButton fab = findViewById(R.id.fab);
            fab.setOnClickListener(clickedView -> finish());

            // SCAN QR CODE - BUTTON CLICK

            FloatingActionButton qr_code = findViewById(R.id.qr_code);
            qr_code.setOnClickListener(clickedView -> scanner.startScan()); // start QR scanner

            // TYPE IN BARCODE IN POP UP

            FloatingActionButton in_code = findViewById(R.id.in_code);
            in_code.setOnClickListener(v -> {
                View mView = LayoutInflater.from(context).inflate(R.layout.user_input_dialog_box, null);

                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(context);

                alertDialogBuilderUserInput.setView(mView);

                final EditText userInputDialogEditText = mView.findViewById(R.id.userInputDialog);

                alertDialogBuilderUserInput
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.action_insert),
                                (dialogBox, id) -> {
                                    avi.show(); // show loading element

                                    // The soft keyboard is hidden through the content view's
                                    // window token, because the dialog's own field is not used for
                                    // this.
                                    if (view != null) { // hide keyboard
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        if (imm != null) {
                                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                        }
                                    }

                                    dataActions.sendPart(userInputDialogEditText.getText().toString()); // send value to API
                                })

                        .setNegativeButton(getString(R.string.action_close),
                                (dialogBox, id) -> { //HIDING KEYBOARD
                                    if (view != null) {
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        if (imm != null) {
                                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                        }
                                    }
                                    dialogBox.cancel();
                                });

                AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                alertDialogAndroid.show();

                // getButton returns the buttons only after show(), so the colours are set
                // afterwards.
                alertDialogAndroid.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#d90429"));
                alertDialogAndroid.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#d90429"));
            });

            // PULL TO REFRESH

            swipe_list = findViewById(R.id.swipe_list);
            // Each pull reloads the list from the server. loadInfo stops the spinner in
            // onResponse and onFailure.
            swipe_list.setOnRefreshListener(dataActions::loadInfo); // on refresh we call swipe action that will update available information

            view.setFocusableInTouchMode(true);
            view.requestFocus();

            barcode_scanner.setFocusableInTouchMode(true);
            // The scanner field takes focus last, so keyboard-style input goes into it and reaches
            // the TextWatcher.
            barcode_scanner.requestFocus();
        }
    }
}
