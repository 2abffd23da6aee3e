/*
 * Shows the stored details of one part looked up by barcode and lets the user act on it: register
 * it to a client, email it, set its price and browse its photos. onCreate applies the saved locale
 * and picks a phone or tablet layout. The Loading helper then prepares the window, binds views and
 * listeners and starts a connectivity check, and onStart reads the launching intent. Barcodes
 * arrive from the intent, from a manual-entry dialog, or as text written into barcode_scanner by
 * key input or the camera scanner, where the Scanner watcher picks out a complete code; each of
 * these leads to DataActions.getPart, whose reply fills the views and sets check_intent, the
 * barcode later sent by the register and price actions. Views must be bound by loadVariables
 * before checkIntent or the timer touch them.
 */
package eu.raldeza.raldeza.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.wang.avi.AVLoadingIndicatorView;

import eu.raldeza.raldeza.R;
import eu.raldeza.raldeza.adapters.GalleryAdapter;
import eu.raldeza.raldeza.json.AddItemClient;
import eu.raldeza.raldeza.json.GetGallery;
import eu.raldeza.raldeza.json.ItemPriceSet;
import eu.raldeza.raldeza.json.PartAbout;
import eu.raldeza.raldeza.json.SendEmail;
import eu.raldeza.raldeza.json.SysItemNotified;
import eu.raldeza.raldeza.models.Device;
import eu.raldeza.raldeza.retrofit.APIClient;
import eu.raldeza.raldeza.retrofit.APIClient2;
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

/**
 * The three inner helper classes are non-static, so they read and write the fields below directly.
 * These fields are the state shared between the setup code, the scanner and the request callbacks;
 * the timer task is the one piece that runs off the main thread, and it hands its view change back
 * through runOnUiThread.
 */
public class InfoPart extends AppCompatActivity {

    /**
     * checkIntent makes fab_cart visible when the intent names a client, and save_price visible
     * when the intent sets tasks_price. send_email is checked when tapped and opens no dialog
     * while frame_barcode is empty.
     */
    FloatingActionButton fab_cart;
    FloatingActionButton save_price;
    FloatingActionButton send_email;

    /**
     * warning_body is shown when a lookup fails or returns a non-success status, and hidden on
     * success, where the block_line rows take its place.
     */
    private RelativeLayout warning_body;
    /**
     * getPart toggles these rows as one set: all visible on a successful reply and all gone on a
     * failed one. After that, rows 3_1, 3_2, 3_3 and 7 can be hidden again for missing engine,
     * gearbox or rating data. getPart never touches block_line_00; checkIntent makes it visible to
     * show a request comment.
     */
    private LinearLayout block_line_00;
    private LinearLayout block_line_0;
    private LinearLayout block_line_1;
    private LinearLayout block_line_2;
    private LinearLayout block_line_3;
    private LinearLayout block_line_3_1;
    private LinearLayout block_line_3_2;
    private LinearLayout block_line_3_3;
    private LinearLayout block_line_3_4;
    private LinearLayout block_line_4;
    private LinearLayout block_line_5;
    private LinearLayout block_line_6;
    private LinearLayout block_line_7;
    private Space block_line_space;
    /**
     * Five star images. For a quality of 1 to 5, getPart gives that many stars the rating_1
     * drawable and the rest rating_0, so a quality of 3 shows three filled stars and two empty
     * ones.
     */
    private ImageView rating_1;
    private ImageView rating_2;
    private ImageView rating_3;
    private ImageView rating_4;
    private ImageView rating_5;
    /**
     * Receives scanner input as text. Its watcher inspects the whole field on each change, and
     * checkScan empties it after a code is read, so the next scan starts from an empty field.
     */
    private EditText barcode_scanner;
    private TextView frame_request_comment;
    private TextView frame_shelf;
    private TextView frame_name;
    private TextView frame_amount;
    private TextView frame_condition;
    private TextView frame_barcode;
    private TextView frame_price;
    private TextView frame_brand;
    private TextView frame_car;
    private TextView frame_reg_name;
    private TextView frame_reg_date;
    private TextView frame_engine_type;
    private TextView frame_engine_fuel;
    private TextView frame_engine_number;
    private TextView frame_engine_cylinders;
    private TextView frame_gearbox_name;
    private TextView frame_gearbox_gears;
    private TextView frame_market;
    private TextView frame_attributes;
    private TextView frame_comments;
    private TextView frame_prices;
    private ImageView frame_photo;
    /**
     * Cache for the photo dialog: base64 image blobs and, at the same index in gallery_main, each
     * photo's media_category. The first tap on the photo fills them from the gallery request, and
     * later taps reuse them. getPart clears both on every successful reply, so the next tap
     * fetches the new part's photos.
     */
    ArrayList<String> gallery_images = new ArrayList<>();
    ArrayList<String> gallery_main = new ArrayList<>();
    /**
     * check_intent starts as the intent's tasks_barcode. Each successful getPart overwrites it
     * with the barcode of the last part in the reply, and the register and price actions send it.
     * check_intent_id and check_intent_name are the client id and display name from the intent,
     * used by the register-to-client dialog.
     */
    private String check_intent, check_intent_id, check_intent_name;
    private final Context c = this;
    private View view;
    private Window window;

    /**
     * Read from the "SavingDATA" preferences in prepareWindow, and 0 when absent. checkIntent
     * compares it with the tasks_notif_user_id extra, which also defaults to 0, so when neither is
     * set the two match and the notification request is sent.
     */
    private int my_user_id;
    private Activity activity;
    /**
     * timer is created by checkingThread and wl by prepareWindow; onDestroy cancels the first and
     * releases the second.
     */
    private Timer timer;
    private PowerManager.WakeLock wl;

    /**
     * Currency code sent with a new price. It lives on the activity, so a choice made in one price
     * dialog carries over to the next opening. The radio listeners in that dialog set it to "eur",
     * "gbp" or "usd".
     */
    private String selected_currency = "eur";

    private RelativeLayout warning_internet;

    /**
     * Set by getLocate before any layout is inflated, and passed as the last argument of each API
     * request made here.
     */
    private String language_value;

    /**
     * Helpers split by role. Loading sets up the screen, Scanner turns field text into lookups,
     * and DataActions sends part and price requests. They are created with the activity and share
     * its fields.
     */
    private final Loading loading = new Loading();
    private final Scanner scanner = new Scanner();
    private final DataActions dataActions = new DataActions();

    /**
     * The saved locale is applied before any layout is inflated, so the layout's strings resolve
     * in that language. The layout set last is the one whose views loadVariables binds.
     * prepareWindow, loadVariables and checkingThread then run in that order, because the timer
     * task touches warning_internet, which loadVariables binds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLocate();
        window = this.getWindow();
        setContentView(R.layout.activity_part);
        // The tablet check reads the window taken above; tablets get the wider layout, which
        // onStart also uses to size the photo.
        if (Device.IsTablet(window)) {
            setContentView(R.layout.activity_part_tab);
        } else {
            setContentView(R.layout.activity_part);
        }
        loading.prepareWindow(window);
        loading.loadVariables();
        loading.checkingThread();
    }

    /**
     * Receives the camera scan started by Scanner.startScan. The content is not looked up here; it
     * is written into barcode_scanner so the text watcher decides. Text with "END:VCARD", or with
     * "wid" followed by more characters, triggers a lookup, and anything else stays in the field.
     * A null content, as after cancelling the scan, leaves the field as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        String scanContent = scanningResult.getContents();
        Log.d("ZS_LOG", "Part scanned => " + scanContent);
        if (scanContent != null) {
            barcode_scanner.setText(scanContent);
        }
    }

    /**
     * On tablets the photo height is the screen height divided by 1.6, truncated to int, so a 1600
     * px tall display gives 1000 px. checkIntent runs on every start, not just the first, so
     * returning to this screen repeats the intent's lookup and notification request.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (Device.IsTablet(window)) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            frame_photo.getLayoutParams().height = (int) ((displayMetrics.heightPixels) / 1.6);
        }
        loading.checkIntent();
    }

    /**
     * Passing 0 for both animations turns off the transition animation when the activity pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    /**
     * Cancelling the timer stops further connectivity checks from posting to views of a destroyed
     * activity. The held check matters because the lock was acquired with a timeout, and releasing
     * a lock that is no longer held throws.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
        if (wl.isHeld()) wl.release();
    }

    /**
     * Setup steps run from the activity lifecycle: prepareWindow and loadVariables from onCreate
     * before checkingThread, and checkIntent from onStart once the views exist.
     */
    private class Loading {
        /**
         * Keeps the CPU running with a partial wake lock, loads the user id, colors the status bar
         * and locks the orientation: landscape on tablets, portrait otherwise.
         */
        @SuppressLint("InvalidWakeLockTag")
        private void prepareWindow(Window window) {
            wl = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tag");
            // The timeout is 24*60*60*1000 = 86,400,000 ms; onDestroy releases it sooner.
            wl.acquire(24 * 60 * 60 * 1000L /*24 hour*/);

            SharedPreferences pref = getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
            my_user_id = pref.getInt("user_id", 0);

            // Translucent status is cleared and system bar backgrounds are drawn so that
            // setStatusBarColor takes effect. Keep-screen-on holds the display awake while this
            // screen is shown.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(InfoPart.this, R.color.logo_primary));

            if (Device.IsTablet(window)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        /**
         * Binds every view field and wires the click listeners. It must run after setContentView,
         * because findViewById searches the current layout, and before checkIntent and the timer,
         * which use these fields.
         */
        private void loadVariables() {
            activity = InfoPart.this;
            fab_cart = findViewById(R.id.in_cart);
            save_price = findViewById(R.id.save_price);
            send_email = findViewById(R.id.send_email);
            view = findViewById(android.R.id.content);

            barcode_scanner = findViewById(R.id.barcode_scanner);
            // The watcher is attached here, before any text is set, so later writes by
            // onActivityResult or by key input are seen by it.
            barcode_scanner.addTextChangedListener(scanner.barcode_text_changer);

            frame_request_comment = findViewById(R.id.frame_request_comment);
            frame_shelf = findViewById(R.id.frame_shelf);
            frame_name = findViewById(R.id.frame_name);
            frame_amount = findViewById(R.id.frame_amount);
            frame_condition = findViewById(R.id.frame_condition);
            frame_barcode = findViewById(R.id.frame_barcode);
            frame_price = findViewById(R.id.frame_price);
            frame_brand = findViewById(R.id.frame_brand);
            frame_car = findViewById(R.id.frame_car);
            frame_reg_name = findViewById(R.id.frame_reg_name);
            frame_reg_date = findViewById(R.id.frame_reg_date);
            frame_engine_type = findViewById(R.id.frame_engine_type);
            frame_engine_fuel = findViewById(R.id.frame_engine_fuel);
            frame_engine_number = findViewById(R.id.frame_engine_number);
            frame_engine_cylinders = findViewById(R.id.frame_engine_cylinders);
            frame_gearbox_name = findViewById(R.id.frame_gearbox_name);
            frame_gearbox_gears = findViewById(R.id.frame_gearbox_gears);
            frame_market = findViewById(R.id.frame_market);
            frame_attributes = findViewById(R.id.frame_attributes);
            frame_comments = findViewById(R.id.frame_comments);
            frame_prices = findViewById(R.id.frame_prices);
            frame_photo = findViewById(R.id.frame_photo);
            warning_body = findViewById(R.id.warning_body);

            block_line_00 = findViewById(R.id.block_line_00);
            block_line_0 = findViewById(R.id.block_line_0);
            block_line_1 = findViewById(R.id.block_line_1);
            block_line_2 = findViewById(R.id.block_line_2);
            block_line_3 = findViewById(R.id.block_line_3);
            block_line_3_1 = findViewById(R.id.block_line_3_1);
            block_line_3_2 = findViewById(R.id.block_line_3_2);
            block_line_3_3 = findViewById(R.id.block_line_3_3);
            block_line_3_4 = findViewById(R.id.block_line_3_4);
            block_line_4 = findViewById(R.id.block_line_4);
            block_line_5 = findViewById(R.id.block_line_5);
            block_line_6 = findViewById(R.id.block_line_6);
            block_line_7 = findViewById(R.id.block_line_7);
            block_line_space = findViewById(R.id.block_line_space);

            warning_internet = findViewById(R.id.warning_internet);
            rating_1 = findViewById(R.id.rating_1);
            rating_2 = findViewById(R.id.rating_2);
            rating_3 = findViewById(R.id.rating_3);
            rating_4 = findViewById(R.id.rating_4);
            rating_5 = findViewById(R.id.rating_5);
            // Opens the photo dialog. With an empty cache it requests the gallery for the barcode
            // in frame_barcode through APIClient2 and fills the pager when the reply arrives,
            // which may be after the dialog is already visible. With a filled cache it builds the
            // pager at once. The loading indicator is hidden only once an adapter is set, so an
            // empty reply or a failure leaves it spinning.
            frame_photo.setOnClickListener(v -> {
                LayoutInflater li = LayoutInflater.from(c);
                View mView = li.inflate(R.layout.user_popup_gallery, null);
                final AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(c);
                alertDialogBuilderUserInput.setView(mView);
                ViewPager viewPager = mView.findViewById(R.id.view_pager);
                AVLoadingIndicatorView avi = mView.findViewById(R.id.avi);
                if (gallery_images.size() == 0) {
                    APIInterface apiInterface = APIClient2.getClient().create(APIInterface.class);
                    // The barcode is read from frame_barcode at tap time, so the request matches
                    // the part last shown.
                    Call<GetGallery> calls = apiInterface.get_gallery("AE-Android-App", frame_barcode.getText().toString(), "1000", "no", "elastic", "json", "", language_value);
                    calls.enqueue(new Callback<GetGallery>() {
                        @Override
                        public void onResponse(@NonNull Call<GetGallery> call, @NonNull Response<GetGallery> response) {
                            GetGallery galleryList = response.body();
                            // A null body counts as zero photos, so nothing is added and the pager
                            // stays empty.
                            int max_records = (galleryList != null) ? galleryList.PHOTOS.size() : 0;
                            if (max_records > 0) {
                                // Both lists grow in step, one entry each per photo, so the
                                // adapter can pair image and category by index.
                                for (int photo_index = 0; photo_index < galleryList.PHOTOS.size(); photo_index++) {
                                    gallery_images.add(galleryList.PHOTOS.get(photo_index).blob);
                                    gallery_main.add(galleryList.PHOTOS.get(photo_index).media_category);
                                }
                                GalleryAdapter adapter = new GalleryAdapter(c, gallery_images, gallery_main);
                                viewPager.setAdapter(adapter);
                                avi.setVisibility(View.GONE);
                            }
                        }

                        // The connectivity check picks the message: when online, the error text
                        // plus the exception message; otherwise, the no-internet text. Each is
                        // shown for 2000 ms, and the other request callbacks follow the same
                        // pattern.
                        @Override
                        public void onFailure(@NonNull Call<GetGallery> call, @NonNull Throwable t) {
                            if(Device.IsConnected(activity)) {
                                Snackbar.make(view, getString(R.string.error_text) + " " + t.getMessage(), 2000).setAction("Action", null).show();
                            } else {
                                Snackbar.make(view, getString(R.string.error_no_internet), 2000).setAction("Action", null).show();
                            }
                        }
                    });
                } else {
                    GalleryAdapter adapter = new GalleryAdapter(c, gallery_images, gallery_main);
                    viewPager.setAdapter(adapter);
                    avi.setVisibility(View.GONE);
                }
                // A non-cancelable dialog closes only through its button, not by back press or an
                // outside touch.
                alertDialogBuilderUserInput.setCancelable(false).setNegativeButton(getString(R.string.action_close), (dialogBox, id) -> dialogBox.cancel());
                AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                alertDialogAndroid.show();

                // A fresh LayoutParams set after show() widens the dialog to the screen width and
                // sizes its height to its content.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = alertDialogAndroid.getWindow();
                lp.width = WindowManager.LayoutParams.FILL_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                if (window != null) {
                    window.setAttributes(lp);
                }

                // Both buttons get the same accent color; the other dialogs here do the same,
                // except the price dialog.
                alertDialogAndroid.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#d90429"));
                alertDialogAndroid.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#d90429"));
            });
            // The content view takes focus first and barcode_scanner last, so key input arriving
            // at this screen lands in the scanner field and reaches its watcher.
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            barcode_scanner.setFocusableInTouchMode(true);
            barcode_scanner.requestFocus();

            FloatingActionButton fab = findViewById(R.id.fab);
            fab.setOnClickListener(v -> finish());

            FloatingActionButton qr_code = findViewById(R.id.qr_code);
            // Starts the camera scan; its result returns through onActivityResult.
            qr_code.setOnClickListener(v -> scanner.startScan());

            FloatingActionButton in_code = findViewById(R.id.in_code);
            // Manual entry. Insert hides the keyboard and passes the typed text straight to
            // getPart, bypassing the watcher and the vCard parsing in loadScanResult, so the text
            // is looked up exactly as typed. Empty input is sent as it is.
            in_code.setOnClickListener(v -> {
                LayoutInflater li = LayoutInflater.from(c);
                View mView = li.inflate(R.layout.user_input_dialog_box, null);
                final AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(c);
                alertDialogBuilderUserInput.setView(mView);
                final EditText userInputDialogEditText = mView.findViewById(R.id.userInputDialog);
                alertDialogBuilderUserInput.setCancelable(false).setPositiveButton(getString(R.string.action_insert), (dialogBox, id) -> {
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                    dataActions.getPart(userInputDialogEditText.getText().toString());
                }).setNegativeButton(getString(R.string.action_close), (dialogBox, id) -> {
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                    dialogBox.cancel();
                });
                AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                alertDialogAndroid.show();
                alertDialogAndroid.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#d90429"));
                alertDialogAndroid.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#d90429"));
            });

            // Confirms registering the current part to the client from the intent. Register sends
            // check_intent and check_intent_id and closes the dialog at once, without waiting for
            // the reply; the result arrives later as a snackbar.
            fab_cart.setOnClickListener(v -> {
                LayoutInflater li = LayoutInflater.from(c);
                View mView = li.inflate(R.layout.user_popup_done, null);
                final AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(c);
                alertDialogBuilderUserInput.setView(mView);
                final TextView dialogTitle = mView.findViewById(R.id.dialogTitle);
                dialogTitle.setText(getString(R.string.are_you_sure_register_part) + " " + check_intent_name + " " + getString(R.string.text_to_client) + "?");
                alertDialogBuilderUserInput.setCancelable(false).setPositiveButton(getString(R.string.action_register), (dialogBox, id) -> {
                    @SuppressLint("HardwareIds") String device_build_number = Device.getSerialNumber(activity);
                    APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
                    Call<AddItemClient> call = apiInterface.add_item("AE-Android-App", device_build_number, check_intent_id, check_intent, language_value);
                    call.enqueue(new Callback<AddItemClient>() {
                        @Override
                        public void onResponse(@NonNull Call<AddItemClient> call, @NonNull Response<AddItemClient> response) {
                            AddItemClient addItem = response.body();
                            // Only a STATUS of "SUCCESS" counts. Any other body lists its ERRORS
                            // through Arrays.toString, so errors "a" and "b" show as "[a, b]". A
                            // null body, as Retrofit gives for an unsuccessful HTTP status, shows
                            // nothing.
                            if (addItem != null && addItem.STATUS.equals("SUCCESS")) {
                                Snackbar.make(view, getString(R.string.item_seccesful_register_to_client) + ": " + check_intent_name, 2000).setAction("Action", null).show();
                            } else if (addItem != null) {
                                Snackbar.make(view, getString(R.string.error_text) + " " + Arrays.toString(addItem.ERRORS), 2000).setAction("Action", null).show();
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<AddItemClient> call, @NonNull Throwable t) {
                            if(Device.IsConnected(activity)) {
                                Snackbar.make(view, getString(R.string.error_text) + " " + t.getMessage(), 2000).setAction("Action", null).show();
                            } else {
                                Snackbar.make(view, getString(R.string.error_no_internet), 2000).setAction("Action", null).show();
                            }
                        }
                    });
                    dialogBox.cancel();
                }).setNegativeButton(getString(R.string.action_cancel), (dialogBox, id) -> dialogBox.cancel());
                AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                alertDialogAndroid.show();
                alertDialogAndroid.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#d90429"));
                alertDialogAndroid.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#d90429"));
            });

            // Sends the shown part to an address typed in the dialog. frame_barcode is filled by a
            // successful getPart, so an empty field means no part is loaded, and a snackbar is
            // shown instead of the dialog.
            send_email.setOnClickListener(v -> {
                if (!frame_barcode.getText().toString().equals("")) {
                    LayoutInflater li = LayoutInflater.from(c);
                    View mView = li.inflate(R.layout.user_popup_email, null);
                    final AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(c);
                    alertDialogBuilderUserInput.setView(mView);
                    final EditText userInputditText = mView.findViewById(R.id.userInputDialog);
                    alertDialogBuilderUserInput.setCancelable(false).setPositiveButton(getString(R.string.action_send), (dialogBox, id) -> {
                        @SuppressLint("HardwareIds") String device_build_number = Device.getSerialNumber(activity);
                        APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
                        Call<SendEmail> call = apiInterface.send_email("AE-Android-App", device_build_number, frame_barcode.getText().toString(), userInputditText.getText().toString(), language_value);
                        call.enqueue(new Callback<SendEmail>() {
                            @Override
                            public void onResponse(@NonNull Call<SendEmail> call, @NonNull Response<SendEmail> response) {
                                SendEmail sendItem = response.body();
                                if (sendItem != null && sendItem.STATUS.equals("SUCCESS")) {
                                    // The success message reads the address back from the dialog's
                                    // field, which keeps its text after the dialog is cancelled.
                                    Snackbar.make(view, getString(R.string.text_succesful_send_item_to_client) + ": " + userInputditText.getText().toString(), 2000).setAction("Action", null).show();
                                } else if (sendItem != null) {
                                    Snackbar.make(view, getString(R.string.error_text) + " " + Arrays.toString(sendItem.ERRORS), 2000).setAction("Action", null).show();
                                }
                            }

                            @Override
                            public void onFailure(@NonNull Call<SendEmail> call, @NonNull Throwable t) {
                                if(Device.IsConnected(activity)) {
                                    Snackbar.make(view, getString(R.string.error_text) + " " + t.getMessage(), 2000).setAction("Action", null).show();
                                } else {
                                    Snackbar.make(view, getString(R.string.error_no_internet), 2000).setAction("Action", null).show();
                                }
                            }
                        });
                        dialogBox.cancel();
                    }).setNegativeButton(getString(R.string.action_cancel), (dialogBox, id) -> dialogBox.cancel());
                    AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                    alertDialogAndroid.show();
                    alertDialogAndroid.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#d90429"));
                    alertDialogAndroid.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#d90429"));
                } else {
                    Snackbar.make(view, getString(R.string.error_part_barcode_not_found), 2000).setAction("Action", null).show();
                }
            });
        }

        /**
         * Reads the launching extras. tasks_barcode starts a lookup, tasks_client reveals the
         * register button, and tasks_price enables the request comment, the notification
         * acknowledgment and the price dialog. Missing string extras are null; missing numeric or
         * boolean ones fall back to 0 or false.
         */
        private void checkIntent(){
            final Intent intent = getIntent();
            check_intent = intent.getStringExtra("tasks_barcode");
            String check_notify_comment = intent.getStringExtra("tasks_comment");
            int check_notify_id = intent.getIntExtra("tasks_notif_id", 0);
            int check_user_id = intent.getIntExtra("tasks_notif_user_id", 0);
            boolean check_price = intent.getBooleanExtra("tasks_price", false);
            boolean check_notified = intent.getBooleanExtra("tasks_notified", false);
            check_intent_id = intent.getStringExtra("tasks_client");
            check_intent_name = intent.getStringExtra("tasks_client_name");
            // The lookup is asynchronous. check_intent is replaced by the server's barcode only
            // when the reply returns, which may be after the notification request below has
            // started.
            if (check_intent != null) {
                dataActions.getPart(check_intent);
            }
            if(check_intent_id != null) {
                fab_cart.setVisibility(View.VISIBLE);
            }
            if (check_price) {
                save_price.setVisibility(View.VISIBLE);
                try {
                    // The shown comment is the text between the first and second colon: "Note: fix
                    // it" gives " fix it", and "a:b:c" gives "b". A comment without a colon throws
                    // on index 1, and a null comment throws on equals. Both exceptions are
                    // swallowed, and block_line_00 stays as it was.
                    if ((!check_notify_comment.equals("")) && (!check_notify_comment.equals("null"))) {
                        String notif_comment = check_notify_comment.split(":")[1];
                        block_line_00.setVisibility(View.VISIBLE);
                        frame_request_comment.setText(getString(R.string.text_comment) + ":" + "\n" + notif_comment);
                    }
                } catch (Exception ignore) {
                }
                // The notification is acknowledged when the intent marks it as notified, or when
                // its user id equals my_user_id. check_notify_id is sent as given, or 0 if absent.
                if (check_notified || (check_user_id == my_user_id)) {
                    @SuppressLint("HardwareIds") String device_build_number = Device.getSerialNumber(activity);
                    APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
                    Call<SysItemNotified> call = apiInterface.sys_notified("AE-Android-App", device_build_number, check_notify_id, language_value);
                    call.enqueue(new Callback<SysItemNotified>() {
                        @Override
                        public void onResponse(@NonNull Call<SysItemNotified> call, @NonNull Response<SysItemNotified> response) {
                            SysItemNotified notifList = response.body();
                            // Only a failing reply produces output, one snackbar per error string.
                            // A null body gives zero errors, so nothing is shown, and a network
                            // failure is only logged.
                            if (notifList == null || !notifList.STATUS.equals("SUCCESS")) {
                                int max_records = (notifList != null) ? notifList.ERRORS.length : 0;
                                for (int errors = 0; errors < max_records; errors++) {
                                    String toastMessage = notifList.ERRORS[errors];
                                    Snackbar.make(view, "" + toastMessage, 2000).setAction("Action", null).show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<SysItemNotified> call, @NonNull Throwable t) {
                            Log.d("ZS_LOG", "Set notification to " + check_intent + " " + t.getMessage());
                        }
                    });
                }
                // Price dialog. The keyboard is forced open as it appears. Each of the three radio
                // listeners unchecks the other two and records its own code in selected_currency.
                save_price.setOnClickListener(v -> {
                    LayoutInflater li = LayoutInflater.from(c);
                    View mView = li.inflate(R.layout.user_popup_price, null);
                    final AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(c);
                    alertDialogBuilderUserInput.setView(mView);
                    final EditText userInputPriceEditText = mView.findViewById(R.id.userInputPrice);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                    RadioButton currency_1 = mView.findViewById(R.id.currency_1);
                    RadioButton currency_2 = mView.findViewById(R.id.currency_2);
                    RadioButton currency_3 = mView.findViewById(R.id.currency_3);
                    currency_1.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (isChecked) {
                            currency_2.setChecked(false);
                            currency_3.setChecked(false);
                            selected_currency = "eur";
                        }
                    });
                    currency_2.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (isChecked) {
                            currency_1.setChecked(false);
                            currency_3.setChecked(false);
                            selected_currency = "gbp";
                        }
                    });
                    currency_3.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (isChecked) {
                            currency_1.setChecked(false);
                            currency_2.setChecked(false);
                            selected_currency = "usd";
                        }
                    });
                    alertDialogBuilderUserInput.setCancelable(false).setPositiveButton(getString(R.string.action_insert), (dialogBox, id) -> {
                        InputMethodManager imkv = (InputMethodManager) c.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        if (imkv != null) {
                            imkv.hideSoftInputFromWindow(userInputPriceEditText.getWindowToken(), 0);
                        }
                        // An empty field becomes 0; otherwise the text is parsed as a whole
                        // number, so "120" sends 120. The price goes with check_intent, the
                        // barcode of the part last shown.
                        int new_price = userInputPriceEditText.getText().toString().equals("") ? 0 : Integer.parseInt(userInputPriceEditText.getText().toString());
                        dataActions.setPrice(check_intent, new_price, selected_currency);
                    }).setNegativeButton(getString(R.string.action_close), (dialogBox, id) -> {
                        InputMethodManager imkv = (InputMethodManager) c.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        if (imkv != null) {
                            imkv.hideSoftInputFromWindow(userInputPriceEditText.getWindowToken(), 0);
                        }
                        dialogBox.cancel();
                    });
                    AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                    alertDialogAndroid.show();
                    // The price dialog uses its own button color, unlike the other dialogs.
                    alertDialogAndroid.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#aa66cc"));
                    alertDialogAndroid.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#aa66cc"));
                });
            }
        }

        /**
         * Checks connectivity immediately and then every 5000 ms, until onDestroy cancels the
         * timer. The task runs on the timer's own thread, so it posts the view change to the UI
         * thread.
         */
        private void checkingThread(){
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> {
                        if(Device.IsConnected(activity)){
                            warning_internet.setVisibility(View.GONE);
                        }else{
                            warning_internet.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }, 0L, 5000L);
        }
    }

    /**
     * Turns text arriving in barcode_scanner into lookups. The watcher spots a complete code,
     * checkScan beeps and hands it to loadScanResult, and clearScan empties the field. startScan
     * is the camera route into the same field.
     */
    private class Scanner {
        private final TextWatcher barcode_text_changer = new TextWatcher() {
            // There are two triggers. Text containing "END:VCARD", matched case-sensitively, marks
            // a complete vCard. Otherwise a "wid" in any case followed by more text counts:
            // "abcwid123" splits into "abc" and "123" and is looked up. "abcWID" splits into just
            // "abc", since split drops trailing empty strings, so it waits for more input.
            // Clearing the field after a scan calls this again with empty text, which matches
            // neither trigger.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("ZS_LOG", "CharSequence: " + s.toString());
                Log.d("ZS_LOG", "Skenavimas: " + barcode_scanner.getText().toString());
                if (barcode_scanner.getText().toString().contains("END:VCARD")) {
                    scanner.checkScan();
                } else if (barcode_scanner.getText().toString().toLowerCase().contains("wid")) {
                    String[] split_barcode = barcode_scanner.getText().toString().toLowerCase().split("wid");
                    try {
                        if ((split_barcode.length > 1) && (split_barcode[1] != null)) {
                            scanner.checkScan();
                        }
                    } catch (Exception ignore) {
                    }
                }
            }

            // beforeTextChanged and afterTextChanged only log; the lookup decision is made in
            // onTextChanged.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d("ZS_LOG", "CharSequence 1: " + s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.d("ZS_LOG", "CharSequence 0: " + s.toString());
            }
        };

        /**
         * Configures the library's capture screen with AnyOrientationCaptureActivity and an
         * unlocked orientation, the library beep off, the barcode image enabled and camera id 0,
         * then starts it. The result comes back through onActivityResult.
         */
        private void startScan() {
            IntentIntegrator scanIntegrator = new IntentIntegrator(activity);
            scanIntegrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
            scanIntegrator.setOrientationLocked(false);
            scanIntegrator.setPrompt(getString(R.string.action_scan_barcode));
            scanIntegrator.setBeepEnabled(false);
            scanIntegrator.setBarcodeImageEnabled(true);
            scanIntegrator.setCameraId(0);
            scanIntegrator.initiateScan();
        }

        /**
         * Plays a 150 ms tone as feedback and releases the generator 200 ms later, so the tone
         * finishes first. If the generator cannot be created, the error is swallowed and the
         * lookup still goes ahead. The field is read before clearScan empties it.
         */
        private void checkScan() {
            try {
                ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                toneGen.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                new Handler(Looper.getMainLooper()).postDelayed(toneGen::release, 200);
            } catch (Exception ignore) {
            }
            String scanContent = barcode_scanner.getText().toString();
            loadScanResult(scanContent);
            scanner.clearScan();
        }

        private void clearScan() {
            barcode_scanner.setText("");
        }

        /**
         * Clears the price, attribute and comment texts before the request, so the previous part's
         * values do not sit beside a new lookup while the reply is pending.
         */
        private void loadScanResult(String scanContent) {
            if (scanContent != null) {
                String barcode = scanContent;
                frame_prices.setText("");
                frame_attributes.setText("");
                frame_comments.setText("");
                // A scan longer than 35 characters that contains "TITLE" is treated as a vCard.
                // Only the last card (after the final "BEGIN") is used, and the barcode is the
                // text between "ORG:" and "TITLE". For example, "BEGIN:VCARD ORG:AB12 TITLE:x"
                // gives "AB12 ", including the trailing space. A longer scan without "TITLE" is
                // used as it is, like a short code.
                if (scanContent.length() > 35 && scanContent.contains("TITLE")) {
                    String[] saved_barcodes = scanContent.split("BEGIN");
                    barcode = saved_barcodes[saved_barcodes.length - 1];
                    barcode = barcode.substring(barcode.indexOf("ORG:") + 4);
                    barcode = barcode.substring(0, barcode.indexOf("TITLE"));
                }
                // Both the raw scan and the extracted barcode are saved, replacing the values from
                // the previous scan.
                SharedPreferences pref = getApplicationContext().getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("part_barcode_info", scanContent);
                editor.putString("part_barcode", barcode);
                editor.apply();
                Log.wtf("ZS_LOG", "Barkodas: " + barcode);
                dataActions.getPart(barcode);
            }
        }
    }

    /**
     * Network actions on a part. Both methods enqueue Retrofit calls and update the views from the
     * callbacks.
     */
    private class DataActions {
        /**
         * Looks up a barcode and fills the screen from the reply. A success shows every row,
         * empties the gallery cache and the attribute and comment texts, then walks DATA.PARTS.
         * Each part overwrites the single-value views, so with several parts the last one's values
         * remain, while attributes and comments accumulate across parts. A non-success or null
         * body shows warning_body and hides all rows.
         */
        @SuppressLint("SetTextI18n")
        public void getPart(final String barcode) {
            String post_view = "";
            // The device serial accompanies the part, register, email, notification and price
            // requests made here.
            @SuppressLint("HardwareIds") String device_build_number = Device.getSerialNumber(activity);
            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
            Call<PartAbout> call = apiInterface.get_information_about_part("AE-Android-App", post_view, barcode, device_build_number, language_value);
            call.enqueue(new Callback<PartAbout>() {
                @SuppressLint("SetTextI18n")
                @Override
                public void onResponse(@NonNull Call<PartAbout> call, @NonNull Response<PartAbout> response) {
                    PartAbout partList = response.body();
                    if ((partList != null) && partList.STATUS.equals("SUCCESS")) {
                        // All rows are made visible first, so rows hidden for a previous part come
                        // back; the checks below hide them again where this part lacks data.
                        warning_body.setVisibility(View.GONE);
                        block_line_0.setVisibility(View.VISIBLE);
                        block_line_1.setVisibility(View.VISIBLE);
                        block_line_2.setVisibility(View.VISIBLE);
                        block_line_3.setVisibility(View.VISIBLE);
                        block_line_3_1.setVisibility(View.VISIBLE);
                        block_line_3_2.setVisibility(View.VISIBLE);
                        block_line_3_3.setVisibility(View.VISIBLE);
                        block_line_3_4.setVisibility(View.VISIBLE);
                        block_line_4.setVisibility(View.VISIBLE);
                        block_line_5.setVisibility(View.VISIBLE);
                        block_line_6.setVisibility(View.VISIBLE);
                        block_line_7.setVisibility(View.VISIBLE);
                        block_line_space.setVisibility(View.VISIBLE);
                        frame_photo.setVisibility(View.VISIBLE);
                        gallery_images.clear();
                        gallery_main.clear();
                        frame_attributes.setText("");
                        frame_comments.setText("");

                        // An empty PARTS list leaves the single-value views from the previous
                        // lookup in place while all rows are shown.
                        for (int part_index = 0; part_index < partList.DATA.PARTS.size(); part_index++) {
                            // A non-empty code goes on a second line in brackets, so name "Door"
                            // with code "A1" shows "Door\n(A1)".
                            if (!partList.DATA.PARTS.get(part_index).code.equals("")) {
                                frame_name.setText(partList.DATA.PARTS.get(part_index).name + "\n" + "(" + partList.DATA.PARTS.get(part_index).code + ")");
                            } else {
                                frame_name.setText(partList.DATA.PARTS.get(part_index).name);
                            }
                            frame_name.setTextSize(15);
                            // The server's "NO INFO" rack value is replaced by the localized
                            // not-found text.
                            if (!partList.DATA.PARTS.get(part_index).rack.equals("NO INFO")) {
                                frame_shelf.setText(partList.DATA.PARTS.get(part_index).rack);
                            } else {
                                frame_shelf.setText(getString(R.string.text_part_shelf_not_found));
                            }
                            // These fields are copied as received. The amount is followed by the
                            // pieces text, and the car line joins model and year with "m."
                            // appended, so model "X" and year 2005 give "X 2005m.".
                            frame_amount.setText(partList.DATA.PARTS.get(part_index).amount + " " + getString(R.string.text_pcs));
                            frame_condition.setText(partList.DATA.PARTS.get(part_index).condition);
                            frame_barcode.setText(partList.DATA.PARTS.get(part_index).barcode);
                            frame_price.setText(partList.DATA.PARTS.get(part_index).price);
                            frame_brand.setText(partList.DATA.PARTS.get(part_index).car.brand);
                            frame_car.setText(partList.DATA.PARTS.get(part_index).car.model + " " + partList.DATA.PARTS.get(part_index).car.year + "m.");
                            frame_reg_name.setText(partList.DATA.PARTS.get(part_index).registered_by.name);
                            frame_reg_date.setText(partList.DATA.PARTS.get(part_index).registered_by.at);
                            // Both engine rows are kept only when type, fuel, number, cylinders
                            // and kW are all non-empty; any empty one hides both rows.
                            if (!partList.DATA.PARTS.get(part_index).engine.type.equals("") && !partList.DATA.PARTS.get(part_index).engine.fuel.equals("") && !partList.DATA.PARTS.get(part_index).engine.number.equals("") &&
                                    !partList.DATA.PARTS.get(part_index).engine.cylinders.equals("") && !partList.DATA.PARTS.get(part_index).engine.kw.equals("")) {
                                if (partList.DATA.PARTS.get(part_index).engine.type.equals("") || partList.DATA.PARTS.get(part_index).engine.fuel.equals("")) {
                                    block_line_3_1.setVisibility(View.GONE);
                                } else {
                                    if (!partList.DATA.PARTS.get(part_index).engine.type.equals("")) {
                                        frame_engine_type.setText(partList.DATA.PARTS.get(part_index).engine.type);
                                    } else {
                                        frame_engine_type.setText("-");
                                    }
                                    if (!partList.DATA.PARTS.get(part_index).engine.fuel.equals("")) {
                                        frame_engine_fuel.setText(partList.DATA.PARTS.get(part_index).engine.fuel);
                                    } else {
                                        frame_engine_fuel.setText("-");
                                    }
                                }
                                if (partList.DATA.PARTS.get(part_index).engine.number.equals("") || partList.DATA.PARTS.get(part_index).engine.cylinders.equals("") || partList.DATA.PARTS.get(part_index).engine.cylinders.equals("")) {
                                    block_line_3_2.setVisibility(View.GONE);
                                } else {
                                    if (!partList.DATA.PARTS.get(part_index).engine.number.equals("")) {
                                        frame_engine_number.setText(partList.DATA.PARTS.get(part_index).engine.number);
                                    } else {
                                        frame_engine_number.setText("-");
                                    }
                                    if (partList.DATA.PARTS.get(part_index).engine.cylinders.equals("") && partList.DATA.PARTS.get(part_index).engine.kw.equals("")) {
                                        frame_engine_cylinders.setText("-");
                                    } else {
                                        // Cylinders and kW are joined by a space, so "4" and "85"
                                        // show as "4 85".
                                        frame_engine_cylinders.setText(partList.DATA.PARTS.get(part_index).engine.cylinders + " " + partList.DATA.PARTS.get(part_index).engine.kw);
                                    }
                                }
                            } else {
                                block_line_3_1.setVisibility(View.GONE);
                                block_line_3_2.setVisibility(View.GONE);
                            }
                            // A quality from 1 to 5 fills that many stars, and 0 or below hides
                            // the rating row. A value above 5 matches none of the cases and leaves
                            // the star images as they were.
                            if (partList.DATA.PARTS.get(part_index).quality > 0) {
                                if (partList.DATA.PARTS.get(part_index).quality == 1) {
                                    rating_1.setImageResource(R.drawable.rating_1);
                                    rating_2.setImageResource(R.drawable.rating_0);
                                    rating_3.setImageResource(R.drawable.rating_0);
                                    rating_4.setImageResource(R.drawable.rating_0);
                                    rating_5.setImageResource(R.drawable.rating_0);
                                }
                                if (partList.DATA.PARTS.get(part_index).quality == 2) {
                                    rating_1.setImageResource(R.drawable.rating_1);
                                    rating_2.setImageResource(R.drawable.rating_1);
                                    rating_3.setImageResource(R.drawable.rating_0);
                                    rating_4.setImageResource(R.drawable.rating_0);
                                    rating_5.setImageResource(R.drawable.rating_0);
                                }
                                if (partList.DATA.PARTS.get(part_index).quality == 3) {
                                    rating_1.setImageResource(R.drawable.rating_1);
                                    rating_2.setImageResource(R.drawable.rating_1);
                                    rating_3.setImageResource(R.drawable.rating_1);
                                    rating_4.setImageResource(R.drawable.rating_0);
                                    rating_5.setImageResource(R.drawable.rating_0);
                                }
                                if (partList.DATA.PARTS.get(part_index).quality == 4) {
                                    rating_1.setImageResource(R.drawable.rating_1);
                                    rating_2.setImageResource(R.drawable.rating_1);
                                    rating_3.setImageResource(R.drawable.rating_1);
                                    rating_4.setImageResource(R.drawable.rating_1);
                                    rating_5.setImageResource(R.drawable.rating_0);
                                }
                                if (partList.DATA.PARTS.get(part_index).quality == 5) {
                                    rating_1.setImageResource(R.drawable.rating_1);
                                    rating_2.setImageResource(R.drawable.rating_1);
                                    rating_3.setImageResource(R.drawable.rating_1);
                                    rating_4.setImageResource(R.drawable.rating_1);
                                    rating_5.setImageResource(R.drawable.rating_1);
                                }
                            } else {
                                block_line_7.setVisibility(View.GONE);
                            }
                            // An empty market name shows "-".
                            if (!partList.DATA.PARTS.get(part_index).car_market.name.equals("")) {
                                frame_market.setText(partList.DATA.PARTS.get(part_index).car_market.name);
                            } else {
                                frame_market.setText("-");
                            }
                            // A positive average price follows the label with its currency, so 45
                            // and "eur" show the label, then "45 eur". Zero or below shows the
                            // not-found text.
                            if (partList.DATA.PARTS.get(part_index).already_price_set.warehouse_stats.parts_with_same_code_avg_price > 0) {
                                frame_prices.setText(getString(R.string.text_average_price) + " " + partList.DATA.PARTS.get(part_index).already_price_set.warehouse_stats.parts_with_same_code_avg_price + " " + partList.DATA.PARTS.get(part_index).already_price_set.warehouse_stats.parts_with_same_code_avg_price_currency);
                            } else {
                                frame_prices.setText(getString(R.string.text_average_price_not_found));
                            }
                            // The gearbox row is hidden when the name is empty or gears is 0.
                            // Otherwise the gear count is followed by the shifts text, so 5 shows
                            // "5 " and that text.
                            if (partList.DATA.PARTS.get(part_index).gear_box.name.equals("") || (partList.DATA.PARTS.get(part_index).gear_box.gears == 0)) {
                                block_line_3_3.setVisibility(View.GONE);
                            } else {
                                if (!partList.DATA.PARTS.get(part_index).gear_box.name.equals("")) {
                                    frame_gearbox_name.setText(partList.DATA.PARTS.get(part_index).gear_box.name);
                                } else {
                                    frame_gearbox_name.setText("-");
                                }
                                if (partList.DATA.PARTS.get(part_index).gear_box.gears != 0) {
                                    frame_gearbox_gears.setText(partList.DATA.PARTS.get(part_index).gear_box.gears + " " + getString(R.string.text_gearbox_shifts));
                                } else {
                                    frame_gearbox_gears.setText("-");
                                }
                            }
                            // With no attributes the not-found text is set, and a following part's
                            // attributes are then appended after it.
                            if (partList.DATA.PARTS.get(part_index).attributes.size() == 0) {
                                frame_attributes.setText(getString(R.string.text_attributes_not_found));
                            }
                            for (int attribute_index = 0; attribute_index < partList.DATA.PARTS.get(part_index).attributes.size(); attribute_index++) {
                                // This appends to the view, emptied above for each reply. The
                                // first entry on an empty view shows the value alone; later
                                // entries show "name: value" on new lines.
                                String attributes_get = frame_attributes.getText().toString();
                                if (attributes_get.length() > 0) {
                                    frame_attributes.setText(attributes_get + "\n" + partList.DATA.PARTS.get(part_index).attributes.get(attribute_index).name + ": " + partList.DATA.PARTS.get(part_index).attributes.get(attribute_index).attribute);
                                } else {
                                    frame_attributes.setText(partList.DATA.PARTS.get(part_index).attributes.get(attribute_index).attribute);
                                }
                            }
                            if (partList.DATA.PARTS.get(part_index).comment.size() == 0) {
                                frame_comments.setText(getString(R.string.text_comments_not_found));
                            }
                            // Comments are appended the same way as attributes. An empty first
                            // comment shows the not-found text, and later comments are appended
                            // after it.
                            for (int comment_index = 0; comment_index < partList.DATA.PARTS.get(part_index).comment.size(); comment_index++) {
                                String comments_get = frame_comments.getText().toString();
                                if (comments_get.length() > 0) {
                                    frame_comments.setText(comments_get + "\n" + partList.DATA.PARTS.get(part_index).comment.get(comment_index).text);
                                } else {
                                    if (!partList.DATA.PARTS.get(part_index).comment.get(comment_index).text.equals("")) {
                                        frame_comments.setText(partList.DATA.PARTS.get(part_index).comment.get(comment_index).text);
                                    } else {
                                        frame_comments.setText(getString(R.string.text_comments_not_found));
                                    }
                                }
                            }
                            // check_intent takes the barcode the server returned, so the register
                            // and price actions send it rather than the text that started the
                            // lookup.
                            check_intent = partList.DATA.PARTS.get(part_index).barcode;
                            // The first photo's blob is base64-decoded into a bitmap for the
                            // header image; a part without photos shows the no_photo drawable.
                            if (partList.DATA.PARTS.get(part_index).photos.size() != 0) {
                                byte[] imageAsBytes = Base64.decode(partList.DATA.PARTS.get(part_index).photos.get(0).blob.getBytes(), Base64.DEFAULT);
                                frame_photo.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
                            } else {
                                frame_photo.setImageResource(R.drawable.no_photo);
                            }
                        }
                    } else {
                        // On a failed lookup, frame_name shows the home_menu_2 string at a larger
                        // size in place of a part name.
                        warning_body.setVisibility(View.VISIBLE);
                        frame_name.setText(getString(R.string.home_menu_2));
                        frame_name.setTextSize(18);
                        block_line_0.setVisibility(View.GONE);
                        block_line_1.setVisibility(View.GONE);
                        block_line_2.setVisibility(View.GONE);
                        block_line_3.setVisibility(View.GONE);
                        block_line_3_1.setVisibility(View.GONE);
                        block_line_3_2.setVisibility(View.GONE);
                        block_line_3_3.setVisibility(View.GONE);
                        block_line_3_4.setVisibility(View.GONE);
                        block_line_4.setVisibility(View.GONE);
                        block_line_5.setVisibility(View.GONE);
                        block_line_6.setVisibility(View.GONE);
                        block_line_7.setVisibility(View.GONE);
                        block_line_space.setVisibility(View.GONE);
                        frame_photo.setVisibility(View.GONE);
                    }
                }

                // Transport failures leave the current views untouched and only show a snackbar.
                @Override
                public void onFailure(@NonNull Call<PartAbout> call, @NonNull Throwable t) {
                    if(Device.IsConnected(activity)) {
                        Snackbar.make(view, getString(R.string.error_text) + " " + t.getMessage(), 2000).setAction("Action", null).show();
                    } else {
                        Snackbar.make(view, getString(R.string.error_no_internet), 2000).setAction("Action", null).show();
                    }
                }
            });
        }

        /**
         * Sends a new price for a barcode. On success it re-runs getPart after 2000 ms so the
         * screen shows refreshed data. That reload uses check_intent, which the dialog also passes
         * as barcode, so both name the same part unless a lookup in between changes check_intent.
         */
        public void setPrice(final String barcode, int price, String pr_currency) {
            @SuppressLint("HardwareIds") String device_build_number = Device.getSerialNumber(activity);
            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
            Call<ItemPriceSet> call = apiInterface.set_price("AE-Android-App", device_build_number, barcode, price, pr_currency, language_value);
            call.enqueue(new Callback<ItemPriceSet>() {
                @SuppressLint("SetTextI18n")
                @Override
                public void onResponse(@NonNull Call<ItemPriceSet> call, @NonNull Response<ItemPriceSet> response) {
                    ItemPriceSet priceList = response.body();
                    int max_records;
                    // Connectivity is checked again when the reply arrives. If the device is
                    // offline by then, the no-internet message is shown in place of the reply's
                    // result.
                    if (Device.IsConnected(activity)) {
                        if ((priceList != null) && priceList.STATUS.equals("SUCCESS")) {
                            // The no-argument Handler binds to the current thread's looper, here
                            // the main thread that runs the callback.
                            final Handler handler = new Handler();
                            handler.postDelayed(() -> dataActions.getPart(check_intent), 2000);
                            // With price 120, currency "eur" and barcode "B1", the message is the
                            // price label, "120 eur", the success text, then "B1".
                            String toastMessage = getString(R.string.text_price) + " " + price + " " + pr_currency + " " + getString(R.string.text_succesful_set_price) + " " + barcode;
                            Snackbar.make(view, toastMessage, 1500).setAction("Action", null).show();
                        } else {
                            // A non-success body shows one snackbar per error; a null body gives
                            // zero errors and no message.
                            max_records = (priceList != null) ? priceList.ERRORS.length : 0;
                            for (int errors = 0; errors < max_records; errors++) {
                                String toastMessage = getString(R.string.error_text) + " " + priceList.ERRORS[errors];
                                Snackbar.make(view, toastMessage, 2000).setAction("Action", null).show();
                            }
                        }
                    } else {
                        String toastMessage = getString(R.string.error_no_internet);
                        Snackbar.make(view, toastMessage, 2000).setAction("Action", null).show();
                    }
                }

                // A transport failure is only logged, with no message to the user.
                @Override
                public void onFailure(@NonNull Call<ItemPriceSet> call, @NonNull Throwable t) {
                    Log.d("ZS_LOG", "Set price to " + barcode + " " + t.getMessage());
                }
            });
        }
    }



    /**
     * Applies the language and country to the application resources and writes all three values
     * back to "SavingDATA".
     */
    private void setLocate(String Lang, String country, int id) {
        Resources res = getApplicationContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.setLocale(new Locale(Lang, country));
        res.updateConfiguration(conf, dm);

        SharedPreferences pref = getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
        SharedPreferences.Editor saving = pref.edit();
        saving.putInt("language_id", id);
        saving.putString("language_value", Lang);
        saving.putString("language_country", country);
        saving.apply();
    }

    /**
     * Reads the saved language with defaults "lt", "LT" and id 0, then applies it through
     * setLocate, which saves the values again, so a first run stores the defaults. It also sets
     * language_value for the API requests.
     */
    private void getLocate() {
        SharedPreferences pref = getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
        int language_id = pref.getInt("language_id", 0);
        language_value = pref.getString("language_value", "lt");
        String language_country = pref.getString("language_country", "LT");
        setLocate(language_value, language_country, language_id);
    }
}
