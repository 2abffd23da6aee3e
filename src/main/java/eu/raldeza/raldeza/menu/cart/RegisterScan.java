/*
 * Shows one client's cart of parts, reloads it from a server every 5 seconds, and lets the user
 * add parts by scanning or typing a code and remove them by swiping a row. onCreate applies the
 * stored locale, then Loading prepares the window and binds the views, and finally starts the
 * timer whose ticks call DataActions.loadData. Scanned or typed text goes into the barcode_scanner
 * field, where Scanner's TextWatcher decides when to process it. The processed code then passes
 * through goToPart, which either opens InfoPart or calls addToCart, depending on a saved setting.
 * The inner helpers keep no state of their own: they read and replace the activity's fields, above
 * all the parallel part lists that back the list adapter.
 */
package eu.raldeza.raldeza.menu.cart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import com.wang.avi.AVLoadingIndicatorView;

import eu.raldeza.raldeza.R;
import eu.raldeza.raldeza.adapters.ItemsListAdapter;
import eu.raldeza.raldeza.json.AddItemClient;
import eu.raldeza.raldeza.json.RemoveItemClient;
import eu.raldeza.raldeza.json.SelectClient;
import eu.raldeza.raldeza.libs.SwipeMenuListView.SwipeMenuCreator;
import eu.raldeza.raldeza.libs.SwipeMenuListView.SwipeMenuItem;
import eu.raldeza.raldeza.libs.SwipeMenuListView.SwipeMenuListView;
import eu.raldeza.raldeza.menu.InfoPart;
import eu.raldeza.raldeza.models.Device;
import eu.raldeza.raldeza.retrofit.APIClient;
import eu.raldeza.raldeza.retrofit.APIInterface;
import eu.raldeza.raldeza.scanner.AnyOrientationCaptureActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterScan extends AppCompatActivity {
    /**
     * Language code set in getLocate and sent as the last argument of every API call in this
     * activity.
     */
    private String language_value;
    private AVLoadingIndicatorView avi;
    /**
     * Assigned in loadVariables and used for the device serial number and for connectivity checks
     * inside callbacks.
     */
    private Activity activity;
    /**
     * Content root view: the anchor for every Snackbar and the source of the window token used to
     * hide the keyboard.
     */
    private View view;
    private TextView loader_text;
    private RelativeLayout warning_internet;
    private RelativeLayout warning_body;
    /**
     * Field that receives camera results and typed input. Its TextWatcher starts processing, so
     * every setText on it can trigger a scan.
     */
    private EditText barcode_scanner;
    /**
     * Created in checkingThread during onCreate and cancelled in onDestroy.
     */
    private Timer timer;
    private PowerManager.WakeLock wakelock;
    /**
     * The part lists are filled together in loadData, one entry per cart item, except part_photos,
     * which gets one entry per photo. Its size therefore differs whenever an item has no photos or
     * several.
     */
    private ArrayList<String> part_id = new ArrayList<>();
    private ArrayList<String> part_names = new ArrayList<>();
    private ArrayList<String> barcode = new ArrayList<>();
    private ArrayList<String> shelf = new ArrayList<>();
    private ArrayList<String> part_code = new ArrayList<>();
    private ArrayList<String> part_photos = new ArrayList<>();
    private SwipeRefreshLayout swipe_list;
    private ItemsListAdapter items_list_adapter;
    private SwipeMenuListView items_list;
    /**
     * Both come from the extras of the starting intent and stay null if the extras are absent. The
     * id is sent with the select, add and remove calls.
     */
    private String check_client_id;
    private String check_client_name;
    private Window window;
    private final Context context = this;
    private final Loading loading = new Loading();
    private final Scanner scanner = new Scanner();
    private final DataActions dataActions = new DataActions();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getLocate runs before setContentView so the stored locale is already applied when the
        // layout and strings are loaded. loadVariables must follow setContentView because it
        // relies on findViewById.
        super.onCreate(savedInstanceState);
        getLocate();
        window = this.getWindow();
        setContentView(R.layout.activity_register_inside);
        loading.prepareWindow(window);
        loading.loadVariables();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Writing the content into barcode_scanner fires its TextWatcher, so camera scans follow
        // the same path as typed input. A cancelled scan returns null content and leaves the field
        // as it is.
        super.onActivityResult(requestCode, resultCode, intent);
        //retrieve scan result
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        //check we have a valid result
        String scanContent = scanningResult.getContents();
        if (scanContent != null) {
            //set qr code info in text view
            barcode_scanner.setText(scanContent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is created in checkingThread during onCreate. Cancelling it stops the 5 second
        // reload after the activity is gone. The wake lock from prepareWindow is released too.
        timer.cancel();
        if (wakelock.isHeld()) wakelock.release();
    }

    /*
     * Set locale for application
     * */
    private void setLocate(String lang, String country, int id) {
        // Updates the application resources' configuration and saves the language, country and id
        // under "SavingDATA", where getLocate reads them back. apply writes asynchronously.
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

    /*
     * Get saved locale
     * */
    private void getLocate() {
        // With nothing saved, the defaults are id 0, "lt" and "LT". Because setLocate always
        // re-saves, those defaults are stored after the first run.
        SharedPreferences pref = getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
        int language_id = pref.getInt("language_id", 0);
        language_value = pref.getString("language_value", "lt");
        String language_country = pref.getString("language_country", "LT");
        setLocate(language_value, language_country, language_id);
    }

    @Override
    public void onPause() {
        // Passing 0, 0 turns off the transition animation when this activity pauses.
        super.onPause();
        //override pending animation transition
        overridePendingTransition(0, 0);
    }


    /*
    * Loadings screen
    * */
    private class Loading {
        private void prepareWindow(Window window) {
            // A partial wake lock keeps the CPU running, so the timer can keep polling even when
            // the screen turns off.
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tag");
            // 60 * 60 * 24 * 1000 = 86,400,000 ms. onDestroy releases the partial wake lock, or
            // it times out on its own after that.
            wakelock.acquire(60 * 60 * 24 * 1000L); /*live next 24 hours*/
            /*clear translucent status bar flag*/
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            /*keep screen on*/
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            /*tell the WindowManager you're handling drawing the background*/
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            /*set the status bar color*/
            window.setStatusBarColor(ContextCompat.getColor(RegisterScan.this, R.color.logo_primary));
            // Tablets are locked to landscape and everything else to portrait.
            if (Device.IsTablet(window)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        /**
         * Binds the views and buttons and starts polling. Every view the poll touches is assigned
         * before checkingThread is called, because its first run has a delay of 0.
         */
        private void loadVariables() {
            activity = RegisterScan.this;
            view = findViewById(android.R.id.content);
            barcode_scanner = findViewById(R.id.barcode_scanner);
            barcode_scanner.addTextChangedListener(scanner.barcode_text_changer);
            avi = findViewById(R.id.avi);
            TextView frame_name = findViewById(R.id.frame_name);
            loader_text = findViewById(R.id.loader_text);
            warning_internet = findViewById(R.id.warning_internet);
            warning_body = findViewById(R.id.warning_body);
            swipe_list = findViewById(R.id.swipe_list);
            items_list = findViewById(R.id.items_list);
            //loading from previews activity
            Intent intent = getIntent();
            check_client_name = intent.getStringExtra("list_client_name");
            check_client_id = intent.getStringExtra("list_client_id");
            // Without a client name, frame_name keeps the text from the layout.
            if (check_client_name != null) {
                frame_name.setText(check_client_name);
            }
            // Repeats the landscape request from prepareWindow; phones keep the portrait lock set
            // there.
            if (Device.IsTablet(window)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            //call checking function
            loading.checkingThread();
            final FloatingActionButton fab = findViewById(R.id.fab);
            fab.setOnClickListener(view -> finish());
            final FloatingActionButton qr_code = findViewById(R.id.qr_code);
            qr_code.setOnClickListener(view -> {
                //call scan tool
                scanner.startScan();
            });
            final FloatingActionButton in_code = findViewById(R.id.in_code);
            // Manual entry dialog. Insert passes the typed text straight to goToPart, skipping
            // Scanner's filters, so empty text or text containing "wid" is sent as it is.
            in_code.setOnClickListener(v -> {
                LayoutInflater pop_up = LayoutInflater.from(context);
                View mView = pop_up.inflate(R.layout.user_input_dialog_box, null);
                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(context);
                alertDialogBuilderUserInput.setView(mView);
                final EditText userInputDialogEditText = mView.findViewById(R.id.userInputDialog);
                alertDialogBuilderUserInput
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.action_insert), (dialogBox, id) -> {
                            // The keyboard is hidden through the root view's window token before
                            // leaving or closing the dialog.
                            if (view != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                }
                            }
                            dataActions.goToPart(userInputDialogEditText.getText().toString());
                        })
                        .setNegativeButton(getString(R.string.action_close), (dialogBox, id) -> {
                            if (view != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                }
                            }
                            dialogBox.cancel();
                        });
                /*Create alert dialog*/
                AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                alertDialogAndroid.show();
                // The button colours are set after show(), because getButton returns the buttons
                // only once the dialog has been created.
                alertDialogAndroid.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#d90429"));
                alertDialogAndroid.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#d90429"));
            });
            /*swipe left or right item_info functionality*/
            items_list.setOnMenuItemClickListener((position, menu, index) -> {
                LayoutInflater pop_up = LayoutInflater.from(context);
                View mView = pop_up.inflate(R.layout.user_popup_done, null);
                final AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(context);
                alertDialogBuilderUserInput.setView(mView);
                /*Header title*/
                TextView dialogTitle = mView.findViewById(R.id.dialogTitle);
                dialogTitle.setText(getString(R.string.are_you_sure_to_remove_part_from) + " " + check_client_name + " " + getString(R.string.text_from_cart) + "?");
                alertDialogBuilderUserInput
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.action_erase), (dialogBox, id) -> {
                            /*remove item from client basket, sending via Retrofit*/
                            String device_build_number = Device.getSerialNumber(activity);
                            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
                            // Same request shape as select_client and add_item: app tag, device
                            // serial, client id, code, language.
                            Call<RemoveItemClient> remove_item = apiInterface.remove_item("AE-Android-App", device_build_number, check_client_id, barcode.get(position), language_value);
                            remove_item.enqueue(new retrofit2.Callback<RemoveItemClient>() {
                                @Override
                                public void onResponse(@NonNull Call<RemoveItemClient> call, @NonNull Response<RemoveItemClient> response) {
                                    RemoveItemClient removeItemClient = response.body();
                                    /*response success*/
                                    if (removeItemClient != null && removeItemClient.STATUS.equals("SUCCESS")) {
                                        Snackbar.make(view, getString(R.string.text_item_success_erase_from_client) + " " + check_client_name, 3000).setAction("Action", null).show();
                                    }
                                    /*response error*/
                                    else if (removeItemClient != null) {
                                        Snackbar.make(view, getString(R.string.error_text) + Arrays.toString(removeItemClient.ERRORS), 3000).setAction("Action", null).show();
                                    }
                                }

                                @Override
                                public void onFailure(@NonNull Call<RemoveItemClient> call, @NonNull Throwable t) {
                                    /*this byte call, while you still opened this activity, but there is no internet connection*/
                                    if (Device.IsConnected(activity)) {
                                        Snackbar.make(view, getString(R.string.error_text) + t.getMessage(), 3000).setAction("Action", null).show();
                                    } else {
                                        Snackbar.make(view, getString(R.string.error_no_internet), 3000).setAction("Action", null).show();
                                    }
                                }
                            });
                            // The list is not changed here. The removal shows up on a later poll.
                            dialogBox.cancel();
                        })
                        .setNegativeButton(getString(R.string.action_cancel),
                                (dialogBox, id) -> dialogBox.cancel());

                /*show alert box*/
                AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                alertDialogAndroid.show();
                alertDialogAndroid.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#d90429"));
                alertDialogAndroid.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#d90429"));
                return false;
            });
            // A pull to refresh runs the same request as the timer. The spinner is stopped in that
            // request's onResponse or onFailure.
            swipe_list.setOnRefreshListener(dataActions::loadData);
            //Focus on layout
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            barcode_scanner.setFocusableInTouchMode(true);
            barcode_scanner.requestFocus();
        }

        /**
         * java.util.Timer runs its task on a background thread, so each tick moves to the UI
         * thread before touching views. schedule with delay 0 and period 5000 loads at once and
         * then about every 5 seconds. Each tick starts a new request even if the previous one is
         * still pending.
         */
        private void checkingThread() {
            //check internet connection and reload data every 5 seconds on the UI thread
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> {
                        //show or hide no internet warning
                        if (Device.IsConnected(activity)) {
                            warning_internet.setVisibility(View.GONE);
                        } else {
                            warning_internet.setVisibility(View.VISIBLE);
                        }
                        //call DataActions
                        dataActions.loadData();
                    });
                }
            }, 0,
                    5000);

        }
    }

    /*
    * Scan functionality
    * */
    private class Scanner {
        /*when we scan or we type barcode, qr or etc. it like entering text in the EditText,
        so we can use TextWatcher for checking*/
        private final TextWatcher barcode_text_changer = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                //checking if scanned qr code is vCard
                if (barcode_scanner.getText().toString().contains("END:VCARD")) {
                    //start functions
                    scanner.checkScan();
                }
                /*same for codes containing a wid number*/
                else if (barcode_scanner.getText().toString().toLowerCase().contains("wid")) {
                    // split drops trailing empty strings, so "abcwid" gives one element and does
                    // not trigger. "wid123" gives "" and "123" and does.
                    String[] split_barcode = barcode_scanner.getText().toString().toLowerCase().split("wid");
                    try {
                        if (split_barcode.length > 1 && split_barcode[1] != null) {
                            //start functions
                            scanner.checkScan();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        /**
         * The result comes back through onActivityResult. The library beep is off because
         * checkScan plays its own tone.
         */
        private void startScan() {
            //scan
            IntentIntegrator scanIntegrator = new IntentIntegrator(activity);
            scanIntegrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
            scanIntegrator.setOrientationLocked(false);
            scanIntegrator.setPrompt(getString(R.string.action_scan_barcode));
            scanIntegrator.setBeepEnabled(false);
            scanIntegrator.setBarcodeImageEnabled(true);
            scanIntegrator.initiateScan();
        }

        /**
         * Plays a 150 ms pip and releases the generator 200 ms later on the main looper, so the
         * tone finishes first. Any exception from the tone is ignored, so audio problems cannot
         * stop the scan. The text is read before clearScan empties the field.
         */
        private void checkScan() {
            //creating tone (button click sound)
            try {
                ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                toneGen.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                new Handler(Looper.getMainLooper()).postDelayed(toneGen::release, 200);
            } catch (Exception ignored) {
            }
            String scanContent = barcode_scanner.getText().toString();
            loadScanResult(scanContent);
            scanner.clearScan();
        }

        private void clearScan() {
            //clear text view for new scan
            barcode_scanner.setText("");
        }

        private void loadScanResult(String scanContent) {
            // Content containing "wid" in any case stops here. A wid code that triggered the
            // watcher therefore only beeps and clears the field, with no lookup.
            if (scanContent != null && !scanContent.toLowerCase().contains("wid") && !scanContent.isEmpty()) {
                String barcode = scanContent;
                // Content of 35 characters or fewer, or without "TITLE", is used whole as the
                // barcode. Longer content is parsed as vCard text.
                if (scanContent.length() > 35 && scanContent.contains("TITLE")) {
                /*long content is vCard text: take the text between ORG: and TITLE of the last card as barcode*/
                    String[] saved_barcodes = scanContent.split("BEGIN");
                    String last_card = saved_barcodes[saved_barcodes.length - 1];
                    // If "ORG:" is absent, indexOf gives -1 and the cut starts at index 3. For
                    // example, ":VCARD\nORG:12345\nTITLE:x" gives "12345\n", and the line break
                    // stays in the barcode.
                    //find length of cut string
                    last_card = last_card.substring(last_card.indexOf("ORG:") + 4);
                    barcode = last_card.substring(0, last_card.indexOf("TITLE"));
                }
                //saving part code
                SharedPreferences pref = getApplicationContext().getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
                SharedPreferences.Editor saving = pref.edit();
                saving.putString("part_barcode_info", scanContent);
                saving.putString("part_barcode", barcode);
                saving.apply();
                //redirect to Part info with data
                dataActions.goToPart(barcode);
            }
        }
    }

    /*
    * Get data functionality
    * */
    private class DataActions {
        /**
         * Builds fresh lists from the response and swaps them into the fields only when needed.
         * All carts in LIST are flattened into one list.
         */
        public void loadData() {

            ArrayList<String> new_part_id = new ArrayList<>();
            ArrayList<String> new_part_names = new ArrayList<>();
            ArrayList<String> new_barcode = new ArrayList<>();
            ArrayList<String> new_shelf = new ArrayList<>();
            ArrayList<String> new_part_code = new ArrayList<>();
            ArrayList<String> new_part_photos = new ArrayList<>();

            String device_build_number = Device.getSerialNumber(activity);
            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
            Call<SelectClient> select_client = apiInterface.select_client("AE-Android-App", device_build_number, check_client_id, language_value);
            select_client.enqueue(new Callback<SelectClient>() {
                @Override
                public void onResponse(@NonNull Call<SelectClient> call, @NonNull Response<SelectClient> response) {
                    SelectClient itemsList = response.body();
                    if (itemsList != null && itemsList.STATUS.equals("SUCCESS")) {
                        for (int i = 0; i < itemsList.LIST.size(); i++) {
                            for (int z = 0; z < itemsList.LIST.get(i).CART.size(); z++) {
                                new_part_id.add(itemsList.LIST.get(i).CART.get(z).part_info.part_id);
                                new_part_names.add(itemsList.LIST.get(i).CART.get(z).part_info.part_name);
                                new_barcode.add(itemsList.LIST.get(i).CART.get(z).part_info.barcode);
                                new_shelf.add(itemsList.LIST.get(i).CART.get(z).part_info.shelf);
                                new_part_code.add(itemsList.LIST.get(i).CART.get(z).part_info.part_code);

                                for (int ph = 0; ph < itemsList.LIST.get(i).CART.get(z).photos.size(); ph++) {
                                    new_part_photos.add(itemsList.LIST.get(i).CART.get(z).photos.get(ph).blob);
                                }
                            }
                            // Visibility is set once per group, so the last group wins. For
                            // example, a first group with items and an empty second group leaves
                            // the list hidden. An empty LIST changes nothing.
                            if (!itemsList.LIST.get(i).CART.isEmpty()) {
                                //body
                                items_list.setVisibility(View.VISIBLE);
                                warning_body.setVisibility(View.GONE);
                            }
                            if (itemsList.LIST.get(i).CART.isEmpty()) {
                                items_list.setVisibility(View.GONE);
                                warning_body.setVisibility(View.VISIBLE);
                            }
                        }
                        // The lists are replaced only when the old list is empty or the cart holds
                        // other parts. A response with the same parts keeps the old lists.
                        boolean compared = false;
                        //compare if old arrays not empty and parts not same, we can update list
                        if (!part_id.isEmpty() && !part_id.equals(new_part_id)) {
                            part_id = new_part_id;
                            part_names = new_part_names;
                            barcode = new_barcode;
                            shelf = new_shelf;
                            part_code = new_part_code;
                            part_photos = new_part_photos;
                            compared = true;
                        } else if (part_id.isEmpty()) {
                            part_id = new_part_id;
                            part_names = new_part_names;
                            barcode = new_barcode;
                            shelf = new_shelf;
                            part_code = new_part_code;
                            part_photos = new_part_photos;
                            compared = true;
                        }
                        // A new adapter is built on the new list objects and the swipe menu
                        // creator is attached again, so the delete item is present after each
                        // refresh.
                        if (compared) {
                            items_list_adapter = new ItemsListAdapter(RegisterScan.this, part_names, barcode, part_code, shelf, part_photos);
                            items_list.setAdapter(items_list_adapter);
                            //opons for swipeMenu, when item swiped
                            SwipeMenuCreator creator = menu -> {
                                /*delete*/
                                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                                deleteItem.setBackground(new ColorDrawable(Color.parseColor("#d90429")));
                                deleteItem.setWidth(120);
                                deleteItem.setTitle(getString(R.string.action_erase));
                                deleteItem.setTitleColor(Color.parseColor("#ededed"));
                                deleteItem.setTitleSize(16);
                                menu.addMenuItem(deleteItem);
                            };
                            items_list.setMenuCreator(creator);
                            items_list_adapter.notifyDataSetChanged();
                        }
                    }
                    //hide loader
                    if (loader_text.getVisibility() != View.GONE && avi.getVisibility() != View.GONE) {
                        loader_text.setVisibility(View.GONE);
                        avi.setVisibility(View.GONE);
                    }

                    // Stops the pull-to-refresh spinner started by setOnRefreshListener.
                    swipe_list.setRefreshing(false);

                }

                @Override
                public void onFailure(@NonNull Call<SelectClient> call, @NonNull Throwable t) {
                    /*this bite call, while you still opened this activity, but there is no internet connection*/
                    if (Device.IsConnected(activity)) {
                        Snackbar.make(view, getString(R.string.error_text) + " " + t.getMessage(), 3000).setAction("Action", null).show();
                    } else {
                        Snackbar.make(view, getString(R.string.error_no_internet), 3000).setAction("Action", null).show();
                    }
                    // On failure the loader and the pull-to-refresh spinner are always hidden, so
                    // the screen does not stay on the loading state while offline.
                    loader_text.setVisibility(View.GONE);
                    avi.setVisibility(View.GONE);
                    swipe_list.setRefreshing(false);

                }
            });
        }

        /**
         * "settings_fast" of 0, the default, opens InfoPart with the code and client. Any other
         * value sends the code straight to the cart.
         */
        public void goToPart(String barcode) {
            SharedPreferences sp = getApplicationContext().getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
            int send_fast_or_not = sp.getInt("settings_fast", 0);
            if (send_fast_or_not == 0) {
                Intent intent = new Intent(context, InfoPart.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("tasks_barcode", barcode);
                intent.putExtra("tasks_client", check_client_id);
                intent.putExtra("tasks_client_name", check_client_name);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(intent);
            } else {
                dataActions.addToCart(check_client_id, barcode);
            }
        }

        /**
         * The list is not updated here either. The next poll shows the added item.
         */
        public void addToCart(String client_id, String barcode) {
            // Uses the client_id parameter in the request, while the Snackbars show the activity's
            // check_client_name.
            String device_build_number = Device.getSerialNumber(activity);
            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
            Call<AddItemClient> add_item = apiInterface.add_item("AE-Android-App", device_build_number, client_id, barcode, language_value);
            add_item.enqueue(new Callback<AddItemClient>() {
                @Override
                public void onResponse(@NonNull Call<AddItemClient> call, @NonNull Response<AddItemClient> response) {
                    AddItemClient itemClient = response.body();
                    /*response success*/
                    if (itemClient != null && itemClient.STATUS.equals("SUCCESS")) {
                        Snackbar.make(view, getString(R.string.item_seccesful_register_to_client) + ": " + check_client_name, 3000).setAction("Action", null).show();
                    } else if (itemClient != null) {
                        /*response error*/
                        Snackbar.make(view, getString(R.string.error_text) + " " + Arrays.toString(itemClient.ERRORS), 3000).setAction("Action", null).show();
                    }
                }

                @Override
                public void onFailure(@NonNull Call<AddItemClient> call, @NonNull Throwable t) {
                    /*this bite call, while you still opened this activity, but there is no internet connection*/
                    if (Device.IsConnected(activity)) {
                        Snackbar.make(view, getString(R.string.error_text) + " " + t.getMessage(), 3000).setAction("Action", null).show();
                    } else {
                        Snackbar.make(view, getString(R.string.error_no_internet), 3000).setAction("Action", null).show();
                    }
                }
            });
        }
    }
}
