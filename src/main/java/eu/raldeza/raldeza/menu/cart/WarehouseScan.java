/*
 * Runs a shelf inventory screen. A code containing "wid" (any case) loads that shelf's parts from
 * the server into parallel lists, which a WarehouseListAdapter shows; later part barcodes are
 * accepted only if they are in those lists. In "local" mode each accepted part is reported with
 * inventory_scan under a random session key, marked "+", and the shelf is closed with
 * inventory_finished. In "eshop" mode a dialog reports each part as found (3), damaged (2,
 * uploaded with a photo first) or not found (1), and the shelf is then reloaded. Codes arrive from
 * the camera scanner through onActivityResult, from a hardware scanner typing into
 * barcode_scanner, or from a manual dialog. SharedPreferences "SavingDATA" carries the language
 * and the damaged-photo context across the camera round trip.
 */
package eu.raldeza.raldeza.menu.cart;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.wang.avi.AVLoadingIndicatorView;

import org.jetbrains.annotations.NotNull;

import eu.raldeza.raldeza.R;
import eu.raldeza.raldeza.adapters.WarehouseListAdapter;
import eu.raldeza.raldeza.json.AddGalleryPhoto;
import eu.raldeza.raldeza.json.InventoryEshopScan;
import eu.raldeza.raldeza.json.InventoryFinished;
import eu.raldeza.raldeza.json.InventoryGet;
import eu.raldeza.raldeza.json.InventoryScan;
import eu.raldeza.raldeza.models.Device;
import eu.raldeza.raldeza.retrofit.APIClient;
import eu.raldeza.raldeza.retrofit.APIClient2;
import eu.raldeza.raldeza.retrofit.APIInterface;
import eu.raldeza.raldeza.scanner.AnyOrientationCaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The inner classes Loading, Scanner and DataActions are non-static, so they read and write this
 * activity's fields directly. Their methods rely on the views that loadVariables looks up, so none
 * of them may run before onCreate has finished its setup steps.
 */
public class WarehouseScan extends AppCompatActivity {

    /**
     * Root content view, set in prepareWindow. It anchors every Snackbar and supplies the window
     * token for hiding the soft keyboard.
     */
    private View view;
    /**
     * Set to this activity in prepareWindow. It is passed to the Device helpers and to
     * IntentIntegrator, so it must be set before loadVariables runs.
     */
    private Activity activity;

    private RelativeLayout frame_count, frame_count_parts, warning_internet, warning_body;
    private TextView frame_count_inside, frame_count_parts_inside, frame_name, loader_text;
    private EditText barcode_scanner;
    private AVLoadingIndicatorView avi;

    private Button done_btn;
    private ListView inv_list;
    private SwipeRefreshLayout swipe_list;
    private WarehouseListAdapter inv_list_adapter;
    /**
     * Empty until a local shelf load succeeds, then a 7-character random key. It is sent with
     * every inventory_scan and inventory_finished call, and each new local shelf load replaces it.
     */
    private String SESSION_KEY = "";

    /**
     * Taken from the intent extra "tasks_category". Once loadVariables has run, it is "eshop" or,
     * for any other value including null, "local".
     */
    private String check_category;

    /**
     * Created by checkingThread and cancelled in onDestroy.
     */
    private Timer timer;
    /**
     * Acquired in prepareWindow and released in onDestroy if still held.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Used both as the request code of the camera permission request and of the photo capture. In
     * onActivityResult it tells a returned photo apart from a scanner result.
     */
    private static final int CAMERA_REQUEST = 100;

    /**
     * Context used for inflating the dialog layouts and building AlertDialogs.
     */
    private final Context c = this;
    /**
     * Language code read by getLocate. It is sent as the last argument of every API call in this
     * class.
     */
    private String language_value;

    /**
     * Absolute path of the temporary JPEG that the camera writes for a damaged part. It is also
     * stored under "scan_damaged_photo".
     */
    private String imageFilePath;

    /**
     * These nine lists are parallel: index i in each describes the same part. They are always
     * cleared and refilled together, and inv_parts_in holds "-" until the part is scanned and then
     * "+". The adapter is built from these same list objects.
     */
    private final ArrayList<String> inv_parts_name = new ArrayList<>();
    private final ArrayList<String> inv_parts_barcode = new ArrayList<>();
    private final ArrayList<String> inv_parts_code = new ArrayList<>();
    private final ArrayList<String> inv_parts_rack = new ArrayList<>();
    private final ArrayList<String> inv_parts_condition = new ArrayList<>();
    private final ArrayList<String> inv_parts_amount = new ArrayList<>();
    private final ArrayList<String> inv_parts_owner = new ArrayList<>();
    private final ArrayList<String> inv_parts_photo = new ArrayList<>();
    private final ArrayList<String> inv_parts_in = new ArrayList<>();

    /**
     * Filled only by checkWarehouseEshop, in step with the part lists. checkWarehouse neither
     * clears nor fills them. The damaged-photo flow reads an order id by a part's index in
     * inv_parts_barcode.
     */
    private final ArrayList<String> inv_order_id = new ArrayList<>();
    private final ArrayList<String> inv_customer_name = new ArrayList<>();
    private final ArrayList<String> inv_customer_surname = new ArrayList<>();

    /**
     * One instance of each helper group, created with the activity.
     */
    private final Loading loading = new Loading();
    private final DataActions dataActions = new DataActions();
    private final Scanner scanner = new Scanner();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getLocate runs before setContentView, so the saved locale is applied before the layout
        // is inflated.
        getLocate();

        Window window = getWindow();
        setContentView(R.layout.activity_warehouse_insert);

        // The order matters. prepareWindow sets view and activity. loadVariables needs both and
        // looks up the views, and it may already start a shelf load. checkingThread then uses
        // warning_internet, which loadVariables bound.
        loading.prepareWindow(window);
        loading.loadVariables();
        loading.checkingThread();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Two kinds of result arrive here: a photo taken for a damaged eshop part, and a ZXing
        // scan. A cancelled photo has the same request code but is not RESULT_OK, so it drops to
        // the else branch. There parseActivityResult returns null for a request code that is not
        // its own, so nothing happens.
        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            // The loader stays visible through the photo upload and the status call that follows.
            // On success sendItemStatus hides it; the failure branches below hide it themselves.
            avi.setVisibility(View.VISIBLE);
            loader_text.setVisibility(View.VISIBLE);

            Bitmap taked_photo_bitmap = null;

            // With EXTRA_OUTPUT set, the camera writes the full-size photo to imageFilePath and
            // returns no image data in the intent. The bitmap is therefore read back from that
            // file, whose path is kept in preferences in case the activity was recreated.
            imageFilePath = getSharedPreferences("SavingDATA",MODE_PRIVATE).getString("scan_damaged_photo", imageFilePath);
            // The file path is wrapped as a file Uri so that MediaStore.Images.Media.getBitmap can
            // read the full-size image through the content resolver.
            Uri imageUri = Uri.fromFile(new File(imageFilePath));

            try {
                taked_photo_bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);

                // The longer side is scaled to 1080 px before encoding. For example, a 4000x3000
                // photo is sent as 1080x810.
                Bitmap resized = getResizedBitmap(taked_photo_bitmap, 1080);
                if (resized != null) {
                    ByteArrayOutputStream byte_array = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 100 is ignored. NO_WRAP keeps the
                    // Base64 text on a single line, so it can be sent as one request field.
                    resized.compress(Bitmap.CompressFormat.PNG, 100, byte_array);
                    byte[] byteArray = byte_array.toByteArray();
                    String taked_photo_blob = Base64.encodeToString(byteArray, Base64.NO_WRAP);
                    // These values were written just before the camera was started. Reading them
                    // from preferences keeps them available even if the activity was recreated
                    // while the camera app was in front, when the lists are not loaded yet.
                    // Defaults: order id null, result 2, barcode null.
                    SharedPreferences pref = getSharedPreferences("SavingDATA",MODE_PRIVATE);
                    String get_order_id = pref.getString("scan_damaged_order", null);
                    final int scanned_result = pref.getInt("scan_damaged_result", 2);
                    final String scanned_barcode = pref.getString("scan_damaged_barcode", null);

                    try {
                        final String device_build_number = Device.getSerialNumber(activity);
                        // The photo upload and sendItemStatus go through APIClient2. Shelf
                        // loading, part scans and finishing go through APIClient.
                        APIInterface apiInterface = APIClient2.getClient().create(APIInterface.class);
                        // The upload is tied to both the order id and the part barcode read from
                        // preferences. The "upload" value and the category string are fixed for
                        // this flow.
                        Call<AddGalleryPhoto> call = apiInterface.add_position_photo("AE-Android-App", device_build_number, "1", "part_photo_damaged_part", taked_photo_blob, get_order_id, scanned_barcode, "upload", language_value);
                        call.enqueue(new Callback<AddGalleryPhoto>() {
                            @Override
                            public void onResponse(Call<AddGalleryPhoto> call, Response<AddGalleryPhoto> response) {
                                AddGalleryPhoto add_status = response.body();

                                // The status code is checked first because Retrofit gives a null
                                // body for error responses. A 500 only shows the server's message
                                // and hides the loader.
                                if (response.code() == 500) {
                                    Snackbar.make(view, getString(R.string.error_text) + " " + response.message(), Snackbar.LENGTH_LONG).show();
                                    avi.setVisibility(View.GONE);
                                    loader_text.setVisibility(View.GONE);
                                } else if (add_status != null) {
                                    Snackbar.make(view, getString(R.string.text_photo_sending) + " " + add_status.RESULT, 2000).show();

                                    // Only an exact "SUCCESS" result deletes the local photo and
                                    // reports the part with the saved result, which is 2 unless
                                    // preferences say otherwise. Any other result leaves the file
                                    // on disk and only hides the loader.
                                    if (add_status.RESULT != null && add_status.RESULT.equals("SUCCESS")) {
                                        deleteFiles(imageFilePath);
                                        dataActions.sendItemStatus(device_build_number, scanned_barcode, scanned_result);
                                    } else {
                                        avi.setVisibility(View.GONE);
                                        loader_text.setVisibility(View.GONE);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<AddGalleryPhoto> call, Throwable t) {
                                Snackbar.make(view, getString(R.string.error_text) + " " + t.getMessage(), Snackbar.LENGTH_LONG).show();
                                avi.setVisibility(View.GONE);
                                loader_text.setVisibility(View.GONE);
                            }
                        });
                    } catch (Exception exception) {
                        Snackbar.make(view, getString(R.string.error_text) + " " + exception.getMessage(), Snackbar.LENGTH_LONG).show();
                        avi.setVisibility(View.GONE);
                        loader_text.setVisibility(View.GONE);
                    }

                }
            } catch (IOException e) {
                // A read failure of the photo file is only logged, and no upload is made.
                e.printStackTrace();
            }
        } else {
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanningResult != null) {
                //we have a result
                String scanContent = scanningResult.getContents();
                // ZXing returns null contents when the user backs out of the scanner, in which
                // case nothing is done.
                if (scanContent != null) {

                    // Scans are handled only when Device.IsConnected reports a connection.
                    // Otherwise the code is dropped with a message and must be scanned again.
                    if (Device.IsConnected(activity)) {

                        try {
                            // A short beep confirms the scan. ToneGenerator can throw a
                            // RuntimeException when audio is unavailable, and the empty catch
                            // keeps that from stopping the scan handling.
                            ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                            toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                        } catch (Exception e) {
                        }

                        warning_body.setVisibility(View.GONE);

                        // A code containing "wid" always loads a shelf, even while another shelf
                        // is open, and then replaces the current lists. Any other code is a part
                        // barcode, accepted only when frame_name already shows a code containing
                        // "wid", which a successful shelf load writes there.
                        if (scanContent.toLowerCase().contains("wid")) {

                            loader_text.setVisibility(View.VISIBLE);
                            avi.setVisibility(View.VISIBLE);

                            dataActions.checkWarehouse(scanContent);
                        } else if (frame_name.getText().toString().toLowerCase().contains("wid")) {
                            String barcode;
                            // A payload over 20 characters with a "TITLE" is treated as a vCard.
                            // Only the last "BEGIN" section is used, and the text between "ORG:"
                            // and "TITLE" is taken as the part barcode. For example
                            // "...ORG:AB12\nTITLE:..." yields "AB12\n", and checkPart trims the
                            // line break. A long code without "TITLE" is used as it is.
                            if (scanContent.length() > 20 && scanContent.contains("TITLE")) {
                                // vCard payload: the part barcode sits between "ORG:" and "TITLE" of the last card
                                String[] saved_barcodes = scanContent.split("BEGIN");
                                barcode = saved_barcodes[saved_barcodes.length - 1];
                                // If "ORG:" is missing, indexOf returns -1, so the substring
                                // starts at index 3 and the first three characters are dropped.
                                barcode = barcode.substring(barcode.indexOf("ORG:") + 4);
                                barcode = barcode.substring(0, barcode.indexOf("TITLE"));
                            } else {
                                barcode = scanContent;
                            }
                            loader_text.setVisibility(View.VISIBLE);
                            avi.setVisibility(View.VISIBLE);
                            // Passing false keeps the "found" and "damaged" buttons in the eshop
                            // dialog. Only the long-press path hides them.
                            dataActions.checkPart(barcode, false);
                        } else {
                            Snackbar.make(view, getString(R.string.text_first_scan_shelf), 3000)
                                    .setAction("Action", null).show();

                            // The warning body is shown again to prompt for a shelf scan, since no
                            // part can be checked without a loaded shelf.
                            warning_body.setVisibility(View.VISIBLE);
                        }

                    } else {
                        Snackbar.make(view, getString(R.string.error_no_internet), 3000)
                                .setAction("Action", null).show();
                    }

                }
            }
        }
    }

    /**
     * Scales the image so its longer side equals maxSize, keeping the aspect ratio. Smaller images
     * are enlarged as well. For example, 3000x4000 gives a ratio of 0.75, so the height becomes
     * 1080 and the width (int)(1080 * 0.75) = 810. A square image takes the else branch and
     * becomes 1080x1080.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float)width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        // The last argument turns on filtering, which smooths the scaled pixels.
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Deletes the file at the given path if it exists. The result is only logged under "ZS_LOG",
     * and a missing file is silently ignored.
     */
    private void deleteFiles(String uriPath) {

        File deleteFile = new File(uriPath);
        if (deleteFile.exists()) {
            if (deleteFile.delete()) {
                Log.d("ZS_LOG", "File Deleted :" + uriPath);
            } else {
                Log.d("ZS_LOG", "File not Deleted :" + uriPath);
            }
        }
    }

    /**
     * Applies the locale to the application resources and stores the three values, so that
     * getLocate reads the same values on the next start.
     */
    private void setLocate(String lang, String country, int id) {
        Resources res = getApplicationContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.setLocale(new Locale(lang, country));
        res.updateConfiguration(conf, dm);

        SharedPreferences pref =  getSharedPreferences("SavingDATA",MODE_PRIVATE);
        SharedPreferences.Editor saving = pref.edit();
        saving.putInt("language_id", id);
        saving.putString("language_value", lang);
        saving.putString("language_country", country);
        saving.apply();
    }

    /**
     * Reads the saved language. Without saved values it falls back to "lt", "LT" and id 0, and
     * setLocate then stores those defaults. It must run before language_value is used in any API
     * call.
     */
    private void getLocate() {
        SharedPreferences pref =  getSharedPreferences("SavingDATA",MODE_PRIVATE);
        int language_id = pref.getInt("language_id", 0);
        language_value = pref.getString("language_value", "lt");
        String language_country = pref.getString("language_country", "LT");

        setLocate(language_value, language_country, language_id);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Passing 0 for both animations turns off the transition animation when the activity
        // leaves the foreground.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the timer stops the 5-second connectivity check. The wake lock is released
        // only if held, because its 24-hour timeout may already have released it, and release() on
        // an unheld lock throws a RuntimeException.
        timer.cancel();
        if (wakeLock.isHeld()) wakeLock.release();
    }

    /**
     * Setup steps run once from onCreate: window and permission setup, view binding with
     * listeners, the connectivity timer, and the intent check.
     */
    private class Loading {
        private void prepareWindow(Window window) {

            PowerManager pdm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pdm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"Tag");
            // A partial wake lock keeps the CPU running during long inventory sessions. It is
            // released in onDestroy, or after the timeout: 24 * 60 * 60 * 1000 = 86,400,000 ms,
            // which is 24 hours.
            wakeLock.acquire(24 * 60 * 60 * 1000L);

            // Must be set here, because loadVariables, checkIntent and the scanner code pass
            // activity to the Device helpers.
            activity = WarehouseScan.this;

            // Clearing the translucent flag and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS are
            // needed for setStatusBarColor to take effect. FLAG_KEEP_SCREEN_ON keeps the display
            // on while this activity is visible.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(WarehouseScan.this, R.color.logo_primary));

            // Runtime permissions exist from API 23 on, so older devices skip these checks. Each
            // missing permission is requested in its own call with its own request code: 100, 110
            // and 120.
            if (Build.VERSION.SDK_INT >= 23) {
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
                }
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 110);
                }
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 120);
                }
            }

            view = findViewById(android.R.id.content);

            // Tablets, as judged by Device.IsTablet, are locked to landscape and other devices to
            // portrait.
            if (Device.IsTablet(window)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        /**
         * Binds the views, then runs checkIntent, which sets check_category and may start a shelf
         * load, and checkScanner, which handles any text already in barcode_scanner. After that it
         * attaches the button, list and refresh listeners. Shelf loads are asynchronous, so their
         * responses arrive after all listeners are in place.
         */
        private void loadVariables() {

            done_btn = findViewById(R.id.done_btn);
            loader_text = findViewById(R.id.loader_text);
            avi = findViewById(R.id.avi);
            frame_name = findViewById(R.id.frame_name);
            frame_count = findViewById(R.id.frame_count);
            frame_count_inside = findViewById(R.id.frame_count_inside);
            frame_count_parts = findViewById(R.id.frame_count_parts);
            frame_count_parts_inside = findViewById(R.id.frame_count_parts_inside);
            barcode_scanner = findViewById(R.id.barcode_scanner);
            // The watcher is attached before checkScanner runs, so clearing the field inside
            // checkScanner already goes through it.
            barcode_scanner.addTextChangedListener(scanner.barcode_text_changer);
            warning_body = findViewById(R.id.warning_body);
            inv_list = findViewById(R.id.inv_list);
            swipe_list = findViewById(R.id.swipe_list);

            warning_internet = findViewById(R.id.warning_internet);

            // Must run before the category check below, because it assigns check_category from the
            // intent.
            loading.checkIntent();

            scanner.checkScanner();

            // Only in eshop mode does a long press on a row open the status dialog. check_item is
            // true there, so only the "not found" button is offered.
            if (check_category != null && check_category.equals("eshop")) {
                inv_list.setOnItemLongClickListener((parent, clicked_view, position, id) -> {

                    // position indexes the parallel lists the adapter was built from, so it
                    // selects that row's barcode. The barcode then goes through the same
                    // membership check as a scanned one.
                    dataActions.checkPart(inv_parts_barcode.get(position), true);

                    return false;
                });
            } else {
                check_category = "local";
            }


            FloatingActionButton fab = findViewById(R.id.fab);
            // The close button simply finishes the activity. onDestroy then stops the timer and
            // releases the wake lock.
            fab.setOnClickListener(clicked_view -> finish());

            FloatingActionButton qr_code = findViewById(R.id.qr_code);
            qr_code.setOnClickListener(clicked_view -> {
                scanner.startScan();
            });

            FloatingActionButton in_code = findViewById(R.id.in_code);
            in_code.setOnClickListener(v -> {
                // Manual entry follows the same routing as a scan. Unlike the scanner paths, it
                // does not check connectivity or split vCard text first.
                View mView = LayoutInflater.from(c).inflate(R.layout.user_input_dialog_box, null);
                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(c);
                alertDialogBuilderUserInput.setView(mView);

                final EditText userInputDialogEditText = mView.findViewById(R.id.userInputDialog);

                Log.d("ZS_LOG", "Check category => " + check_category);

                alertDialogBuilderUserInput
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.action_insert), (dialogBox, id) -> {

                            loader_text.setVisibility(View.VISIBLE);
                            avi.setVisibility(View.VISIBLE);

                            warning_body.setVisibility(View.GONE);

                            // The soft keyboard is hidden using the root view's window token,
                            // since the dialog's own EditText held the focus.
                            if (view != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                }
                            }
                            // Routing: a code containing "wid" loads a shelf, and any other code
                            // is a part only if a shelf is loaded. In the third case the loader
                            // shown above is hidden again at once.
                            if (userInputDialogEditText.getText().toString().toLowerCase().contains("wid")) {

                                dataActions.checkWarehouse(userInputDialogEditText.getText().toString());
                            } else if (frame_name.getText().toString().toLowerCase().contains("wid")) {

                                dataActions.checkPart(userInputDialogEditText.getText().toString(), false);
                            } else {

                                Snackbar.make(view, getString(R.string.text_first_insert_shelf), 3000)
                                        .setAction("Action", null).show();

                                loader_text.setVisibility(View.GONE);
                                avi.setVisibility(View.GONE);

                                warning_body.setVisibility(View.VISIBLE);
                            }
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

                AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                alertDialogAndroid.show();
                // getButton is called after show(), when the dialog's buttons exist, to color both
                // buttons.
                alertDialogAndroid.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#d90429"));
                alertDialogAndroid.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#d90429"));
            });

            // Finishing applies to the local flow: the done button is shown only after a local
            // shelf load. The current shelf code from frame_name and SESSION_KEY are sent
            // together.
            done_btn.setOnClickListener(v -> {
                View mView = LayoutInflater.from(c).inflate(R.layout.user_popup_done, null);
                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(c);
                alertDialogBuilderUserInput.setView(mView);

                alertDialogBuilderUserInput
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.action_finish), (dialogBox, id) -> {

                            final String device_build_number = Device.getSerialNumber(activity);

                            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
                            Call<InventoryFinished> call = apiInterface.inventory_finished("AE-Android-App", device_build_number, frame_name.getText().toString(), SESSION_KEY, language_value);
                            call.enqueue(new Callback<InventoryFinished>() {
                                @Override
                                public void onResponse(@NotNull Call<InventoryFinished> call, @NotNull retrofit2.Response<InventoryFinished> response) {
                                    final InventoryFinished inventoryFinished = response.body();

                                    if (inventoryFinished != null && inventoryFinished.STATUS.equals("SUCCESS")) {
                                        // The scanned count is taken before the adapter is
                                        // cleared. It counts the "+" marks set by successful local
                                        // scans.
                                        Snackbar.make(view, getString(R.string.inventory_done_with_result) + " " + scanner.countScannedItems(), 3000)
                                                .setAction("Action", null).show();

                                        inv_list_adapter.clear();

                                        // On success the screen returns to its start state: the
                                        // counters are hidden, the title shows the scan prompt and
                                        // the done button disappears, so a new shelf must be
                                        // scanned next.
                                        frame_count_parts.setVisibility(View.GONE);
                                        frame_count_parts_inside.setText(String.valueOf(0));

                                        warning_body.setVisibility(View.VISIBLE);
                                        frame_count.setVisibility(View.GONE);
                                        frame_name.setText(getString(R.string.action_scan));

                                        done_btn.setVisibility(View.GONE);

                                    } else {
                                        int arraySize = 0;

                                        if (inventoryFinished != null) {
                                            // With a null body arraySize stays 0, so nothing is
                                            // shown. Otherwise each server error gets its own
                                            // Snackbar.
                                            arraySize = inventoryFinished.ERRORS.length;
                                        }
                                        for (int errors = 0; errors < arraySize; errors++) {
                                            Snackbar.make(view, getString(R.string.error_text) + " " + inventoryFinished.ERRORS[errors], 3000)
                                                    .setAction("Action", null).show();
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(@NotNull Call<InventoryFinished> call, @NotNull Throwable t) {
                                    // A failed call is reported as a connection problem when the
                                    // device is offline at that moment, and as the exception's
                                    // message otherwise.
                                    if (Device.IsConnected(activity)) {
                                        Snackbar.make(view, getString(R.string.error_text) + " " + t.getMessage(), 3000)
                                                .setAction("Action", null).show();
                                    } else {
                                        Snackbar.make(view, getString(R.string.error_no_internet), 3000)
                                                .setAction("Action", null).show();
                                    }
                                }
                            });
                        })
                        .setNegativeButton(getString(R.string.action_close), (dialogBox, id) -> dialogBox.cancel());

                AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                alertDialogAndroid.show();
                alertDialogAndroid.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#d90429"));
                alertDialogAndroid.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#d90429"));
            });

            // Pull-to-refresh reloads the shelf only in eshop mode, using the shelf code shown in
            // frame_name. In local mode it just stops the spinner, so local scan marks are not
            // lost.
            swipe_list.setOnRefreshListener(() -> {

                if (check_category.equals("local")) {
                    swipe_list.setRefreshing(false);
                } else {
                    dataActions.checkWarehouseEshop(frame_name.getText().toString());
                }
            });


            // barcode_scanner requests focus last, so it ends up focused and receives the
            // characters that a hardware scanner types.
            view.setFocusableInTouchMode(true);
            view.requestFocus();

            barcode_scanner.setFocusableInTouchMode(true);
            barcode_scanner.requestFocus();
        }

        /**
         * Checks connectivity every 5000 ms, starting at once, and shows or hides
         * warning_internet. Timer tasks run on a background thread, so the view change is posted
         * to the UI thread.
         */
        private void checkingThread() {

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
            }, 0, 5000L);
        }

        /**
         * Lets a caller open the screen with a shelf already chosen through the "tasks_shelf" and
         * "tasks_category" extras. The shelf loads only if its code contains "wid". In eshop mode
         * the done button is hidden, because finishing applies to local inventories only.
         */
        private void checkIntent() {

            Intent intent = getIntent();
            String check_intent = intent.getStringExtra("tasks_shelf");
            check_category = intent.getStringExtra("tasks_category");

            if (check_intent != null) {

                warning_body.setVisibility(View.GONE);

                if (check_intent.toLowerCase().contains("wid")) {

                    loader_text.setVisibility(View.VISIBLE);
                    avi.setVisibility(View.VISIBLE);

                    if (check_category.equals("local")) {
                        dataActions.checkWarehouse(check_intent);
                    } else {
                        done_btn.setVisibility(View.GONE);
                        dataActions.checkWarehouseEshop(check_intent);
                    }
                }
            }
        }
    }

    private class Scanner {
        /**
         * Starts the ZXing capture screen in any orientation; the result comes back to
         * onActivityResult. ZXing's own beep is off, because onActivityResult plays its own tone
         * on each result.
         */
        private void startScan() {
            IntentIntegrator scanIntegrator = new IntentIntegrator(activity);
            scanIntegrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
            scanIntegrator.setOrientationLocked(false);
            scanIntegrator.setPrompt(getString(R.string.action_scan_barcode));
            scanIntegrator.setBeepEnabled(false);
            scanIntegrator.setBarcodeImageEnabled(true);
            scanIntegrator.initiateScan();
        }

        /**
         * Counts the "+" entries in inv_parts_in. The loop over distinct values finds "+" at most
         * once and takes its frequency; without any "+" the result is 0. For example, ["+", "-",
         * "+"] gives 2.
         */
        private int countScannedItems() {
            int count_items = 0;
            Set<String> unique = new HashSet<>(inv_parts_in);
            for (String key : unique) {
                if (key.equals("+")) {
                    count_items = Collections.frequency(inv_parts_in, key);
                }
            }

            return count_items;
        }

        /**
         * Handles the text that a hardware scanner has typed into barcode_scanner. An empty field
         * does nothing, which is the usual case when loadVariables calls it at startup. The same
         * routing applies as for camera scans, but vCard text is split only when the field holds
         * over 35 characters and contains "TITLE".
         */
        private void checkScanner() {

            if (barcode_scanner.getText().length() != 0) {

                try {
                    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                    toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                } catch (Exception e) {
                }

                if (Device.IsConnected(activity)) {

                    String barcode = barcode_scanner.getText().toString().trim();

                    warning_body.setVisibility(View.GONE);

                    if (barcode.toLowerCase().contains("wid")) {
                        // The field is cleared before the asynchronous load starts, so the next
                        // scan begins with an empty field.
                        barcode_scanner.getText().clear();

                        loader_text.setVisibility(View.VISIBLE);
                        avi.setVisibility(View.VISIBLE);

                        dataActions.checkWarehouse(barcode);

                    } else if (frame_name.getText().toString().toLowerCase().contains("wid")) {
                        if (barcode_scanner.getText().length() > 35 && barcode_scanner.getText().toString().contains("TITLE")) {
                            // vCard payload: the part barcode sits between "ORG:" and "TITLE" of the last card
                            String[] saved_barcodes = barcode_scanner.getText().toString().split("BEGIN");
                            barcode = saved_barcodes[saved_barcodes.length - 1];
                            barcode = barcode.substring(barcode.indexOf("ORG:") + 4);
                            barcode = barcode.substring(0, barcode.indexOf("TITLE"));
                        } else {
                            // The raw text may still end with the scanner's line break. checkPart
                            // trims it before the lookup.
                            barcode = barcode_scanner.getText().toString();
                        }

                        barcode_scanner.getText().clear();

                        loader_text.setVisibility(View.VISIBLE);
                        avi.setVisibility(View.VISIBLE);

                        dataActions.checkPart(barcode, false);
                    } else {

                        Snackbar.make(view, getString(R.string.text_first_scan_shelf), 3000)
                                .setAction("Action", null).show();

                        // The text is discarded along with the message, so the next scan does not
                        // append to it.
                        barcode_scanner.getText().clear();

                        warning_body.setVisibility(View.VISIBLE);
                    }

                } else {
                    // Offline, the text is left here. The watcher clears the field after this
                    // method returns.
                    Snackbar.make(view, getString(R.string.error_no_internet), 3000)
                            .setAction("Action", null).show();
                }
            }
        }

        /**
         * Only onTextChanged acts. It calls checkScanner either once a vCard ends with
         * "END:VCARD", or once text containing "wid" (any case) is followed by a line break after
         * it. Text that meets neither condition stays in the field until a later change does.
         */
        private final TextWatcher barcode_text_changer = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Clearing the field fires onTextChanged again with empty text, which matches
                // neither branch, so there is no recursion.
                if (barcode_scanner.getText().toString().contains("END:VCARD")) {
                    scanner.checkScanner();
                    barcode_scanner.getText().clear();
                } else if (barcode_scanner.getText().toString().toLowerCase().contains("wid")) {
                    String[] split_barcode;
                    // Waits for the line break the scanner types after the code. Java's split
                    // drops trailing empty strings, so "wid" alone gives [""] (length 1) and does
                    // nothing, "wid12" gives ["", "12"] and waits, while "wid12\n" is processed.
                    split_barcode = barcode_scanner.getText().toString().toLowerCase().split("wid");
                    // The empty catch keeps the listener from throwing out of the text change.
                    try {
                        if (split_barcode.length > 1) {
                            if (split_barcode[1].contains("\n")) {
                                scanner.checkScanner();
                                barcode_scanner.getText().clear();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        };
    }

    /**
     * Server calls for shelves and parts. Each response updates the shared lists and views on the
     * main thread, where Retrofit's enqueue delivers its callbacks on Android.
     */
    private class DataActions {
        /**
         * Trims the barcode and accepts it only if it matches an entry in inv_parts_barcode
         * exactly, including case. In local mode the scan is sent to the server and the row marked
         * "+". In eshop mode a dialog asks for found, damaged or not found. check_item set to true
         * hides the first two choices.
         */
        public void checkPart(String barcode, boolean check_item) {

            barcode = barcode.trim();

            if (inv_parts_barcode.contains(barcode)) {

                // The shelf sent with the scan is whatever frame_name shows, which is the code
                // from the last successful shelf load.
                final String shelf = frame_name.getText().toString();
                final String device_build_number = Device.getSerialNumber(activity);

                if (check_category.equals("local")) {
                    APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
                    Call<InventoryScan> call = apiInterface.inventory_scan("AE-Android-App", device_build_number, shelf, barcode, SESSION_KEY, language_value);
                    call.enqueue(new Callback<InventoryScan>() {
                        @Override
                        public void onResponse(@NotNull Call<InventoryScan> call, @NotNull retrofit2.Response<InventoryScan> response) {
                            InventoryScan inventoryScanData = response.body();

                            if (inventoryScanData != null) {
                                if (inventoryScanData.STATUS.equals("SUCCESS")) {

                                    // A SUCCESS status that still carries errors is treated as a
                                    // rejection: the errors are shown and no row is marked.
                                    if (inventoryScanData.ERRORS != null && inventoryScanData.ERRORS.length != 0) {

                                        int arraySize = inventoryScanData.ERRORS.length;
                                        for (int errors = 0; errors < arraySize; errors++) {
                                            Snackbar.make(view, getString(R.string.error_text) + " " + inventoryScanData.ERRORS[errors], 3000)
                                                    .setAction("Action", null).show();
                                        }
                                    } else {
                                        // The row is found by the barcode the server returns, not
                                        // the scanned one. If the server returns a barcode that is
                                        // not in the list, indexOf gives -1 and nothing changes.
                                        int data_position = inv_parts_barcode.indexOf(inventoryScanData.PART.barcode);

                                        if (data_position != -1) {
                                            // Marking is idempotent. Scanning the same part twice
                                            // sets "+" again, so countScannedItems still counts it
                                            // once.
                                            inv_parts_in.set(data_position, "+");

                                            // A new adapter is built over the same lists, so the
                                            // updated "+" mark is shown.
                                            inv_list_adapter = new WarehouseListAdapter(WarehouseScan.this, inv_parts_name, inv_parts_barcode, inv_parts_code, inv_parts_rack, inv_parts_amount, inv_parts_owner, inv_parts_photo, inv_parts_in, inv_customer_name, inv_customer_surname);
                                            inv_list.setAdapter(inv_list_adapter);
                                            inv_list_adapter.notifyDataSetChanged();

                                            frame_count_parts.setVisibility(View.VISIBLE);
                                            frame_count_parts_inside.setText(String.valueOf(scanner.countScannedItems()));

                                        }
                                    }

                                    loader_text.setVisibility(View.GONE);
                                    avi.setVisibility(View.GONE);

                                } else {
                                    int arraySize = inventoryScanData.ERRORS.length;
                                    for (int errors = 0; errors < arraySize; errors++) {
                                        Snackbar.make(view, getString(R.string.error_text) + " " + inventoryScanData.ERRORS[errors], 3000)
                                                .setAction("Action", null).show();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(@NotNull Call<InventoryScan> call, @NotNull Throwable t) {
                            if (Device.IsConnected(activity)) {
                                Snackbar.make(view, getString(R.string.error_text) + " " + t.getMessage(), 3000)
                                        .setAction("Action", null).show();
                            } else {
                                Snackbar.make(view, getString(R.string.error_no_internet), 3000)
                                        .setAction("Action", null).show();
                            }
                        }
                    });
                } else {

                    // The loader is hidden at once, because the eshop path sends nothing until a
                    // button in the dialog is pressed.
                    loader_text.setVisibility(View.GONE);
                    avi.setVisibility(View.GONE);

                    View mView = LayoutInflater.from(c).inflate(R.layout.user_popup_eshop, null);
                    AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(c);
                    alertDialogBuilderUserInput.setView(mView);

                    Button button_found_ok = mView.findViewById(R.id.button_found_ok);
                    Button button_found_damaged = mView.findViewById(R.id.button_found_damaged);
                    Button button_not_found = mView.findViewById(R.id.button_not_found);

                    if (check_item) {
                        button_found_ok.setVisibility(View.GONE);
                        button_found_damaged.setVisibility(View.GONE);
                    }

                    final AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                    alertDialogAndroid.show();

                    // The dialog window is set to wrap its content after show().
                    final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    Window window = alertDialogAndroid.getWindow();
                    lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

                    if (window != null) {
                        window.setAttributes(lp);
                    }

                    // Lambdas may only capture effectively final locals, and barcode was
                    // reassigned by trim above, so a final copy is captured.
                    final String finalBarcode = barcode;
                    button_found_ok.setOnClickListener(v -> {
                        // Result 3 reports the part as found in order. The dialog closes without
                        // waiting for the response.
                        dataActions.sendItemStatus(device_build_number, finalBarcode, 3);

                        alertDialogAndroid.dismiss();
                    });

                    button_found_damaged.setOnClickListener(v -> {
                        // The index of the barcode in the part list selects the matching order id,
                        // since the eshop lists are filled in step.
                        int data_position = inv_parts_barcode.indexOf(finalBarcode);

                        // The barcode, result and the part's order id (the eshop lists are filled
                        // in lockstep, so its index in inv_parts_barcode selects it) are saved
                        // before the camera starts so that onActivityResult can read them back
                        // when the photo returns, with the photo's path below.
                        SharedPreferences pref =  getSharedPreferences("SavingDATA",MODE_PRIVATE);
                        SharedPreferences.Editor saving = pref.edit();
                        saving.putString("scan_damaged_barcode", finalBarcode);
                        saving.putInt("scan_damaged_result", 2);
                        saving.putString("scan_damaged_order", inv_order_id.get(data_position));
                        saving.apply();

                        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File photoFile = null;
                        try {
                            // createTempFile adds random characters between the prefix and ".jpg",
                            // so two photos taken within the same second still get different
                            // files. The prefix is "IMG_DAMAGED_" plus a yyyyMMdd_HHmmss
                            // timestamp.
                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                            String imageFileName = "IMG_DAMAGED_" + timeStamp + "_";
                            // getExternalFilesDir gives this app's own pictures directory on
                            // external storage.
                            File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                            photoFile = File.createTempFile(
                                    imageFileName,  /* prefix */
                                    ".jpg",         /* suffix */
                                    storageDir      /* directory */
                            );

                            imageFilePath = photoFile.getAbsolutePath();
                            // The editor was already applied once above; applying it again stores
                            // the photo path as soon as the file exists.
                            saving.putString("scan_damaged_photo", imageFilePath).apply();

                        } catch (IOException ex) {
                            // Error occurred while creating the File
                        }
                        // Continue only if the File was successfully created
                        if (photoFile != null) {
                            // The camera app receives a content Uri from FileProvider for the
                            // given authority instead of a raw file path, and writes the full-size
                            // photo to it.
                            Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), "eu.raldeza.raldeza.provider", photoFile);
                            pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                            // The result returns to onActivityResult with CAMERA_REQUEST. There
                            // the photo is uploaded, and the part is then reported with result 2.
                            startActivityForResult(pictureIntent,CAMERA_REQUEST);
                        }

                        // The dialog closes even if no file could be created and no camera was
                        // started.
                        alertDialogAndroid.dismiss();
                    });

                    button_not_found.setOnClickListener(v -> {
                        // Result 1 reports the part as not found.
                        dataActions.sendItemStatus(device_build_number, finalBarcode, 1);

                        alertDialogAndroid.dismiss();
                    });
                }
            } else {
                // Barcodes that are not on the loaded shelf are rejected locally, with no server
                // call.
                Snackbar.make(view, getString(R.string.this_barcode_not_in_tasks_list), 3000)
                        .setAction("Action", null).show();

                loader_text.setVisibility(View.GONE);
                avi.setVisibility(View.GONE);
            }
        }

        /**
         * Reports an eshop part status; this class uses 3 for found, 2 for damaged and 1 for not
         * found. On a clean success it shows the server messages and reloads the shelf shown in
         * frame_name, which rebuilds every list from the server. Any error keeps the lists
         * unchanged.
         */
        public void sendItemStatus(String device_build_number, String barcode, int result) {
            APIInterface apiInterface = APIClient2.getClient().create(APIInterface.class);
            Call<InventoryEshopScan> call = apiInterface.inventory_eshop_scan("AE-Android-App", device_build_number, barcode, result, language_value);
            call.enqueue(new Callback<InventoryEshopScan>() {
                @Override
                public void onResponse(@NotNull Call<InventoryEshopScan> call, @NotNull retrofit2.Response<InventoryEshopScan> response) {
                    InventoryEshopScan inventoryScanEshop = response.body();

                    if (inventoryScanEshop != null) {
                        try {
                            // Exceptions while reading the response, for example a missing STATUS
                            // or MESSAGES field, end in one error Snackbar instead of a crash.
                            if (inventoryScanEshop.STATUS.equals("SUCCESS")) {

                                if (inventoryScanEshop.ERRORS != null && inventoryScanEshop.ERRORS.length != 0) {

                                    int arraySize = inventoryScanEshop.ERRORS.length;
                                    for (int errors = 0; errors < arraySize; errors++) {
                                        Snackbar.make(view, getString(R.string.error_text) + " " + inventoryScanEshop.ERRORS[errors], 3000)
                                                .setAction("Action", null).show();
                                    }
                                } else {
                                    int messagesSize = inventoryScanEshop.MESSAGES.length;
                                    for (int messages = 0; messages < messagesSize; messages++) {
                                        Snackbar.make(view, inventoryScanEshop.MESSAGES[messages], 3000)
                                                .setAction("Action", null).show();
                                    }

                                    // Reloading after each status call lets the server decide
                                    // which eshop parts remain listed.
                                    dataActions.checkWarehouseEshop(frame_name.getText().toString());
                                }

                                loader_text.setVisibility(View.GONE);
                                avi.setVisibility(View.GONE);

                            } else {
                                int arraySize = inventoryScanEshop.ERRORS.length;
                                for (int errors = 0; errors < arraySize; errors++) {
                                    Snackbar.make(view, getString(R.string.error_text) + " " + inventoryScanEshop.ERRORS[errors], 3000)
                                            .setAction("Action", null).show();
                                }
                            }
                        } catch (Exception e) {
                            Snackbar.make(view, getString(R.string.error_text) + " " + e.getMessage(), 3000)
                                    .setAction("Action", null).show();
                        }
                    }
                }

                @Override
                public void onFailure(@NotNull Call<InventoryEshopScan> call, @NotNull Throwable t) {
                    if (Device.IsConnected(activity)) {
                        Snackbar.make(view, getString(R.string.error_text) + " " + t.getMessage(), 3000)
                                .setAction("Action", null).show();
                    } else {
                        Snackbar.make(view, getString(R.string.error_no_internet), 3000)
                                .setAction("Action", null).show();
                    }
                }
            });
        }

        /**
         * Loads a shelf for eshop work and keeps only parts whose job_category is "eshop". It also
         * fills the order and customer lists, but it does not touch SESSION_KEY or the done
         * button. It is called on a shelf scan in eshop mode, on pull-to-refresh and after each
         * successful status report.
         */
        public void checkWarehouseEshop(final String barcode) {
            final String device_build_number = Device.getSerialNumber(activity);

            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
            Call<InventoryGet> call = apiInterface.inventory_get("AE-Android-App", device_build_number, barcode, check_category, language_value);
            call.enqueue(new Callback<InventoryGet>() {
                @Override
                public void onResponse(@NotNull Call<InventoryGet> call, @NotNull retrofit2.Response<InventoryGet> response) {
                    InventoryGet inventoryData = response.body();
                    if (inventoryData != null) {
                        if (inventoryData.STATUS.equals("SUCCESS")) {

                            // The list and the shelf counter become visible, and the scanned
                            // counter resets to 0 for the new load.
                            swipe_list.setVisibility(View.VISIBLE);

                            frame_count.setVisibility(View.VISIBLE);
                            frame_count_parts.setVisibility(View.GONE);
                            frame_count_parts_inside.setText(String.valueOf(0));

                            // All twelve lists are cleared together so that their indexes stay
                            // aligned after the refill.
                            inv_parts_name.clear();
                            inv_parts_barcode.clear();
                            inv_parts_code.clear();
                            inv_parts_rack.clear();
                            inv_parts_condition.clear();
                            inv_parts_amount.clear();
                            inv_parts_owner.clear();
                            inv_parts_photo.clear();
                            inv_parts_in.clear();
                            inv_order_id.clear();
                            inv_customer_name.clear();
                            inv_customer_surname.clear();

                            if (inventoryData.STATUS.equals("SUCCESS")) {
                                frame_name.setText(barcode);

                                warning_body.setVisibility(View.GONE);

                                for (int z = 0; z < inventoryData.PARTS.size(); z++) {
                                    // Parts of other categories are skipped entirely, in every
                                    // list, so indexes still match.
                                    if (inventoryData.PARTS.get(z).job_category.equals("eshop")) {
                                        inv_parts_name.add(inventoryData.PARTS.get(z).name);
                                        inv_parts_barcode.add(inventoryData.PARTS.get(z).barcode);
                                        inv_parts_code.add(inventoryData.PARTS.get(z).code);
                                        inv_parts_rack.add(inventoryData.PARTS.get(z).rack);
                                        inv_parts_condition.add(inventoryData.PARTS.get(z).condition);
                                        inv_parts_amount.add(String.valueOf(inventoryData.PARTS.get(z).amount));
                                        inv_parts_owner.add(inventoryData.PARTS.get(z).owner.name);

                                        // Only the first photo's blob is kept. A part without
                                        // photos adds null, so inv_parts_photo keeps one entry per
                                        // part.
                                        if (inventoryData.PARTS.get(z).photos.size() > 0) {
                                            inv_parts_photo.add(inventoryData.PARTS.get(z).photos.get(0).blob);
                                        } else {
                                            inv_parts_photo.add(null);
                                        }

                                        // Every part starts unscanned. A reload therefore resets
                                        // all marks to "-".
                                        inv_parts_in.add("-");

                                        inv_order_id.add(inventoryData.PARTS.get(z).order_id);
                                        inv_customer_name.add(inventoryData.PARTS.get(z).customer_name);
                                        inv_customer_surname.add(inventoryData.PARTS.get(z).customer_surname);

                                    }
                                }

                                // The counter shows the number of parts after filtering. For
                                // example, if the server returns 10 parts of which 4 are "eshop",
                                // it shows 4.
                                frame_count_inside.setText("" + inv_parts_name.size());

                                inv_list_adapter = new WarehouseListAdapter(WarehouseScan.this, inv_parts_name, inv_parts_barcode, inv_parts_code, inv_parts_rack, inv_parts_amount, inv_parts_owner, inv_parts_photo, inv_parts_in, inv_customer_name, inv_customer_surname);
                                inv_list.setAdapter(inv_list_adapter);
                                inv_list_adapter.notifyDataSetChanged();

                                loader_text.setVisibility(View.GONE);
                                avi.setVisibility(View.GONE);
                            } else {
                                loader_text.setVisibility(View.GONE);
                                avi.setVisibility(View.GONE);

                                frame_name.setText(getString(R.string.action_scan));

                                frame_count.setVisibility(View.GONE);

                                warning_body.setVisibility(View.VISIBLE);
                            }

                            // Stops the pull-to-refresh spinner once a successful load is shown.
                            swipe_list.setRefreshing(false);
                        } else {
                            int arraySize = inventoryData.ERRORS.length;
                            for (int errors = 0; errors < arraySize; errors++) {
                                Snackbar.make(view, getString(R.string.error_text) + " " + inventoryData.ERRORS[errors], 3000)
                                        .setAction("Action", null).show();
                            }
                        }
                    } else {
                        // With no body, the screen returns to its start state and the list is
                        // hidden until a shelf loads again.
                        loader_text.setVisibility(View.GONE);
                        avi.setVisibility(View.GONE);

                        frame_name.setText(getString(R.string.action_scan));

                        frame_count.setVisibility(View.GONE);

                        warning_body.setVisibility(View.VISIBLE);

                        swipe_list.setVisibility(View.GONE);

                        swipe_list.setRefreshing(false);
                    }
                }

                @Override
                public void onFailure(@NotNull Call<InventoryGet> call, @NotNull Throwable t) {
                    if (Device.IsConnected(activity)) {
                        Snackbar.make(view, getString(R.string.error_text) + " " + t.getMessage(), 3000)
                                .setAction("Action", null).show();
                    } else {
                        Snackbar.make(view, getString(R.string.error_no_internet), 3000)
                                .setAction("Action", null).show();
                    }
                }
            });
        }

        /**
         * Loads a shelf for local inventory. On success it replaces all part lists and starts a
         * new session key. In eshop mode the shelf is loaded by checkWarehouseEshop instead.
         */
        public void checkWarehouse(final String barcode) {
            // In eshop mode every shelf code goes through the filtered eshop load instead, so its
            // order and customer data are filled.
            if (check_category.equals("eshop")) {
                checkWarehouseEshop(barcode);
                return;
            }
            final String device_build_number = Device.getSerialNumber(activity);

            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
            Call<InventoryGet> call = apiInterface.inventory_get("AE-Android-App", device_build_number, barcode, check_category, language_value);
            call.enqueue(new Callback<InventoryGet>() {
                @Override
                public void onResponse(@NotNull Call<InventoryGet> call, @NotNull retrofit2.Response<InventoryGet> response) {
                    InventoryGet inventoryData = response.body();

                    if (inventoryData != null) {

                        if (inventoryData.STATUS.equals("SUCCESS")) {

                            // Each successful local shelf load starts a new session key, so scans
                            // after a reload are sent under a different key than earlier ones.
                            SESSION_KEY = dataActions.generateRandomSessionKey(7);

                            swipe_list.setVisibility(View.VISIBLE);

                            // The shelf counter is shown and the scanned counter is reset to 0
                            // before the new rows are added.
                            frame_count.setVisibility(View.VISIBLE);
                            frame_count_parts.setVisibility(View.GONE);
                            frame_count_parts_inside.setText(String.valueOf(0));

                            // Only the nine part lists are cleared here; the order and customer
                            // lists keep what an earlier eshop load put in them.
                            inv_parts_name.clear();
                            inv_parts_barcode.clear();
                            inv_parts_code.clear();
                            inv_parts_rack.clear();
                            inv_parts_condition.clear();
                            inv_parts_amount.clear();
                            inv_parts_owner.clear();
                            inv_parts_photo.clear();
                            inv_parts_in.clear();

                            if (inventoryData.STATUS.equals("SUCCESS")) {
                                frame_name.setText(barcode);

                                // Local mode counts every part the server returns, with no
                                // category filter.
                                frame_count_inside.setText("" + inventoryData.PARTS.size());

                                warning_body.setVisibility(View.GONE);

                                // The done button appears only after a successful local shelf
                                // load, the only state in which finishing applies.
                                done_btn.setVisibility(View.VISIBLE);

                                for (int z = 0; z < inventoryData.PARTS.size(); z++) {
                                    inv_parts_name.add(inventoryData.PARTS.get(z).name);
                                    inv_parts_barcode.add(inventoryData.PARTS.get(z).barcode);
                                    inv_parts_code.add(inventoryData.PARTS.get(z).code);
                                    inv_parts_rack.add(inventoryData.PARTS.get(z).rack);
                                    inv_parts_condition.add(inventoryData.PARTS.get(z).condition);
                                    inv_parts_amount.add(String.valueOf(inventoryData.PARTS.get(z).amount));
                                    inv_parts_owner.add(inventoryData.PARTS.get(z).owner.name);

                                    if (inventoryData.PARTS.get(z).photos.size() > 0) {
                                        inv_parts_photo.add(inventoryData.PARTS.get(z).photos.get(0).blob);
                                    } else {
                                        inv_parts_photo.add(null);
                                    }

                                    // Every part starts as "-". A successful inventory_scan later
                                    // sets it to "+".
                                    inv_parts_in.add("-");
                                }

                                inv_list_adapter = new WarehouseListAdapter(WarehouseScan.this, inv_parts_name, inv_parts_barcode, inv_parts_code, inv_parts_rack, inv_parts_amount, inv_parts_owner, inv_parts_photo, inv_parts_in, inv_customer_name, inv_customer_surname);
                                inv_list.setAdapter(inv_list_adapter);
                                inv_list_adapter.notifyDataSetChanged();

                                loader_text.setVisibility(View.GONE);
                                avi.setVisibility(View.GONE);
                            } else {
                                loader_text.setVisibility(View.GONE);
                                avi.setVisibility(View.GONE);

                                frame_name.setText(getString(R.string.action_scan));

                                frame_count.setVisibility(View.GONE);

                                warning_body.setVisibility(View.VISIBLE);

                                done_btn.setVisibility(View.GONE);

                                swipe_list.setRefreshing(false);
                            }

                        } else {
                            // On a non-SUCCESS status each server error is shown in its own
                            // Snackbar, and the previous lists stay as they were.
                            int arraySize = inventoryData.ERRORS.length;
                            for (int errors = 0; errors < arraySize; errors++) {
                                Snackbar.make(view, getString(R.string.error_text) + " " + inventoryData.ERRORS[errors], 3000)
                                        .setAction("Action", null).show();
                            }
                        }
                    } else {
                        // With no body, the screen returns to its start state, with the list and
                        // done button hidden until another shelf loads.
                        loader_text.setVisibility(View.GONE);
                        avi.setVisibility(View.GONE);

                        frame_name.setText(getString(R.string.action_scan));

                        frame_count.setVisibility(View.GONE);

                        warning_body.setVisibility(View.VISIBLE);

                        swipe_list.setVisibility(View.GONE);

                        done_btn.setVisibility(View.GONE);

                        swipe_list.setRefreshing(false);
                    }
                }

                @Override
                public void onFailure(@NotNull Call<InventoryGet> call, @NotNull Throwable t) {
                    if (Device.IsConnected(activity)) {
                        Snackbar.make(view, getString(R.string.error_text) + " " + t.getMessage(), 3000)
                                .setAction("Action", null).show();
                    } else {
                        Snackbar.make(view, getString(R.string.error_no_internet), 3000)
                                .setAction("Action", null).show();
                    }
                }
            });
        }

        /**
         * Builds a key of the given length from 36 characters (A to Z and 0 to 9). Each character
         * is picked independently, so length 7 gives 36^7 = 78,364,164,096 possible keys.
         */
        public String generateRandomSessionKey(int length) {

            String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
            Random random = new Random();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < length; i++) {
                // nextInt(36) returns 0 to 35, always a valid index into the 36-character string.
                int character = random.nextInt(ALPHA_NUMERIC_STRING.length());
                builder.append(ALPHA_NUMERIC_STRING.charAt(character));
            }
            return builder.toString();
        }
    }
}
