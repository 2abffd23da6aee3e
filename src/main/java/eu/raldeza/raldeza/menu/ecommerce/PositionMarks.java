/*
 * Lists order positions fetched from a server, filtered by order number or item barcode, and lets
 * the user photograph a position's part and upload that photo. Filters come from three places:
 * text written into the barcode_scanner field (which a ZXing camera scan also fills), the manual
 * entry dialog, and the stored FILTER/FILTER_BY pair reused by swipe refresh. Every query goes
 * through DataActions.loadData, which empties six parallel lists, requests positions and rebinds
 * the list adapter. Tapping a row stores its part id in pickedID and starts the camera on a temp
 * file. onActivityResult then base64-encodes that JPEG, uploads it with pickedID, reloads the list
 * and deletes the file. onCreate must restore the locale, set the layout and run the Loading steps
 * in order, since later steps use the activity, view and widgets set by earlier ones.
 */
package eu.raldeza.raldeza.menu.ecommerce;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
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

import eu.raldeza.raldeza.R;
import eu.raldeza.raldeza.adapters.PositionOrderAdapter;
import eu.raldeza.raldeza.adapters.PositionsMarkAdapter;
import eu.raldeza.raldeza.json.AddGalleryPhoto;
import eu.raldeza.raldeza.json.PositionsMark;
import eu.raldeza.raldeza.json.SysItemNotified;
import eu.raldeza.raldeza.menu.PhotoInsert;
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
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The four inner helper classes hold no state of their own and read and write this activity's
 * fields, so they all share one set of widgets, filters and lists.
 */
public class PositionMarks extends AppCompatActivity {

    /**
     * Created in checkingThread and cancelled in onDestroy, which expects it to be non-null, so
     * onCreate has to reach checkingThread.
     */
    private Timer timer;
    /**
     * Partial wake lock, acquired in prepareWindow with a one-day timeout and released in
     * onDestroy if still held.
     */
    private PowerManager.WakeLock wl;

    private AVLoadingIndicatorView avi;
    private TextView loader_text;
    private RelativeLayout warning_internet, warning_body;
    private ListView orders_list;

    private PositionOrderAdapter positionOrderAdapter;
    private SwipeRefreshLayout swipe_list;
    private Activity activity;
    private EditText barcode_scanner;
    private android.view.Window window;
    private String language_value;

    private View view;

    /**
     * The last query sent by loadData, reused by swipe refresh and by the reload after a photo
     * upload; FILTER_BY is set to "order" or "item", and both start empty until the first search.
     */
    private String FILTER = "";
    private String FILTER_BY = "";

    /**
     * Starts at 100, which prepareWindow also uses as the camera permission request code;
     * openFastCapturing changes it to 101, and because the field is static the new value lasts for
     * the rest of the process.
     */
    private static int CAMERA_REQUEST = 100;
    /**
     * Part id of the last tapped row, sent with the uploaded photo; static, so it is shared by
     * every instance of this activity.
     */
    private static String pickedID = "";
    private AlertDialog alertDialogAndroid;
    /**
     * Absolute path of the temp JPEG made by openFastCapturing, read when the camera returns and
     * deleted after the upload; each capture overwrites it, so only one pending photo is tracked.
     */
    private String imageFilePath;
    /**
     * Request code that onActivityResult keeps out of scan parsing, next to CAMERA_REQUEST.
     */
    public static final int PICK_IMAGE = 1;

    /**
     * Six parallel lists filled together in loadData, so index i in every list describes the same
     * position; the row click reads the part id list by the clicked index, which is why the lists
     * must stay the same length and in response order.
     */
    final ArrayList<String> new_orders_position_has_photo = new ArrayList<String>();
    final ArrayList<String> new_orders_position_shop_order_id = new ArrayList<String>();
    final ArrayList<String> new_orders_position_barcode = new ArrayList<String>();
    final ArrayList<String> new_orders_position_partid = new ArrayList<String>();
    final ArrayList<String> new_orders_position_numbering_label = new ArrayList<String>();
    final ArrayList<String> new_orders_position_seller_name = new ArrayList<String>();

    /**
     * Inner helper objects created with the activity; they call each other through these fields,
     * e.g. Scanner calls dataActions.loadData.
     */
    private final Loading loading    = new Loading();
    private final Scanner scanner    = new Scanner();
    private final DataActions dataActions = new DataActions();
    private final Visual visual = new Visual();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored locale is applied before setContentView so the layout is inflated with
        // resources in the saved language; it also sets language_value, which every API call
        // sends.
        getLocate();

        window = getWindow();
        // Loading.prepareWindow sets the same layout a second time, so the views found later come
        // from that second inflation.
        setContentView(R.layout.activity_ecommerce_marks);

        // Order matters: prepareWindow sets activity and view, loadVariables finds the widgets and
        // attaches listeners, checkingThread starts the connectivity timer, and checkIntent may
        // show Snackbars on view.
        loading.prepareWindow(window);
        loading.loadVariables();
        loading.checkingThread();
        loading.checkIntent();
    }

//////////////////////////////// SYSTEM ////////////////////////////////////////////////////
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try{
            // Every result that is not a photo request is read as a ZXing scan; writing the
            // content into barcode_scanner hands it to barcode_text_changer, which only starts a
            // lookup when the text holds "END:VCARD" or has something after "wid".
            if(requestCode != PICK_IMAGE && requestCode != CAMERA_REQUEST){
                IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                String scanContent = scanningResult.getContents();
                if(scanContent != null) {
                    barcode_scanner.setText(scanContent);
                }
            }

            // Tests the static field, not the incoming code, so the upload branch only opens after
            // openFastCapturing has set it to 101; the inner check then limits it to an OK camera
            // result.
            if(CAMERA_REQUEST == 101){
                if (resultCode == Activity.RESULT_CANCELED) {
                    // Do nothing
                } else {
                    if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {

                        // The camera app wrote the full-size image into this file through the
                        // FileProvider URI passed as EXTRA_OUTPUT, so the result Intent itself is
                        // not read.
                        File photoFile = new File(imageFilePath);

                        // Konvertuokite failą į Bitmap
                        Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                        if (bitmap != null) {
                            // Konvertuojame Bitmap į baitų masyvą
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            // Re-encodes at quality 100 and turns the whole image into one base64
                            // string without line breaks, which is sent as a single request field.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                            String photo_base64 = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);

                            Snackbar.make(view, "Nuotrauką siunčiama į serverį", 3000).setAction("Action", null).show();

                            // The request is built on a background thread; enqueue then runs the
                            // network call asynchronously and Retrofit on Android delivers the
                            // callbacks on the main thread, where the Snackbars and views are
                            // touched.
                            AsyncTask.execute(() -> {
                                try{
                                    String device_build_number = Device.getSerialNumber(activity);

                                    APIInterface apiInterface = APIClient2.getClient().create(APIInterface.class);
                                    // Uploads the photo as type "partphoto" for the part in
                                    // pickedID, in the current language; the two null arguments
                                    // are left empty for this kind of upload.
                                    Call<AddGalleryPhoto> call = apiInterface.add_gallery_photo("AE-Android-App", device_build_number, "partphoto", photo_base64, pickedID, null,null, language_value);
                                    call.enqueue(new Callback<AddGalleryPhoto>() {
                                        @Override
                                        public void onResponse(Call<AddGalleryPhoto> call, Response<AddGalleryPhoto> response) {
                                            AddGalleryPhoto add_status = response.body();
                                            // A missing body or RESULT "FAILED" counts as a
                                            // failure; each server error gets its own Snackbar,
                                            // and a null body shows none because array_Size stays
                                            // 0.
                                            if(add_status == null || add_status.RESULT.equals("FAILED")) {
                                                int array_Size = 0;
                                                if(add_status != null){
                                                    array_Size = add_status.ERRORS.length;
                                                }
                                                for(int errors = 0; errors < array_Size; errors++) {
                                                    Snackbar.make(view, getString(R.string.error_text)+ " " + add_status.ERRORS[errors], 3000).setAction("Action", null).show();
                                                }

                                                // The temp file is deleted on every response and on
                                                // network failure, so each photo is uploaded at most
                                                // once.
                                                visual.deleteFiles(imageFilePath);

                                            }else{
                                                Snackbar.make(view, getString(R.string.text_photo_uploaded_succesful), 3000).setAction("Action", null).show();

                                                try{
                                                    // Reloads with the last filter so the list reflects
                                                    // the new photo; the file is deleted whether or not
                                                    // the reload throws.
                                                    dataActions.loadData(FILTER, FILTER_BY);
                                                    visual.deleteFiles(imageFilePath);
                                                }catch (Exception e){
                                                    visual.deleteFiles(imageFilePath);
                                                }
                                            }

                                            // Hides the loading indicator on both outcomes of the
                                            // response.
                                            avi.setVisibility(View.GONE);
                                        }
                                        @Override
                                        public void onFailure(Call<AddGalleryPhoto> call, Throwable t) {
                                            Snackbar.make(view, getString(R.string.error_text)+ " " + t.getMessage(), 3000).setAction("Action", null).show();
                                            avi.setVisibility(View.GONE);
                                            visual.deleteFiles(imageFilePath);
                                        }
                                    });

                                }catch (Exception e){
                                    // Reports exceptions thrown while building or sending the
                                    // request, such as from Device.getSerialNumber.
                                    Snackbar.make(view, getString(R.string.error_text)+ " " + e.getMessage(), 3000).setAction("Action", null).show();
                                }
                            });
                        } else {
                            // Bitmap nepavyko sukurti
                            Log.e("Bitmap Error", "Nepavyko sukurti Bitmap iš failo.");
                        }
                    }
                }
            }

        }catch (Exception ignored){}
    }

    /////////////////////////////// SYSTEM PRIVATE FUNCTIONS AND LOCALISATION ///////////////////////////////
    private void setLocate(String lang, String contry, int id) {
        // Changes the locale of the application's resources in place and then stores the values so
        // the next start uses them.
        Resources res = getApplicationContext().getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        conf.setLocale(new Locale(lang, contry)); // API 17+ only.
        res.updateConfiguration(conf, dm);

        // Writes back under "SavingDATA"; apply() saves asynchronously, so the values are visible
        // in memory at once but reach disk later.
        SharedPreferences pref = getSharedPreferences("SavingDATA", MODE_PRIVATE);
        SharedPreferences.Editor saving = pref.edit();
        saving.putInt("language_id", id);
        saving.putString("language_value", lang);
        saving.putString("language_country", contry);
        saving.apply();
    }

    private void getLocate() {
        // With nothing stored, the defaults are id 0, language "lt" and country "LT"; these are
        // then saved by setLocate.
        SharedPreferences pref    = getSharedPreferences("SavingDATA", MODE_PRIVATE);
        int language_id           = pref.getInt("language_id", 0);
        language_value            = pref.getString("language_value", "lt");
        String language_country   = pref.getString("language_country", "LT");

        setLocate(language_value, language_country, language_id);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Passing 0 for both animations removes the transition when the activity is left.
        this.overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the five-second connectivity polling; the wake lock is released only if held,
        // because its one-day timeout may already have released it.
        timer.cancel();
        if (wl.isHeld()) wl.release();
    }

    private class Visual{
        /**
         * Setting CAMERA_REQUEST to 101 here is what later lets onActivityResult upload the
         * picture; the row's id reaches the upload through pickedID, set by the click listener.
         */
        private void openFastCapturing(final String partID) {
            // intent to capture image
          CAMERA_REQUEST = 101;

          // If no app can handle ACTION_IMAGE_CAPTURE nothing happens and no file is created.
          Intent pictureIntentFast = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                  // Tikriname, ar yra kamera arba galerija, galinti priimti rezultatus
                  if (pictureIntentFast.resolveActivity(getPackageManager()) != null) {
                      // Sukuriame failą, kuriame norime išsaugoti nuotrauką
                      File photoFile = null;
                      try {
                          // The name uses the time to the second; createTempFile adds its own
                          // unique digits, so two captures within the same second still get
                          // different files.
                          String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                          String imageFileName = "IMG_" + timeStamp + "_";
                          // App-specific pictures folder on external storage, the same tree the
                          // FileProvider URI below must expose.
                          File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                          photoFile = File.createTempFile(imageFileName, ".jpg", storageDir);
                          imageFilePath = photoFile.getAbsolutePath();
                      } catch (IOException ex) {
                          // Klaida kuriant failą
                      }

                      if (photoFile != null) {
                          // The authority string has to match a FileProvider declared for this
                          // app, or getUriForFile throws and the camera is not started.
                          Uri photoURI = FileProvider.getUriForFile(getApplicationContext(),
                                  "eu.raldeza.raldeza.provider",
                                  photoFile);
                          pictureIntentFast.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                          // When creating the file fails with IOException, photoFile stays null
                          // and the camera is not opened.
                          startActivityForResult(pictureIntentFast, CAMERA_REQUEST);
                      }
          }
    }

        /**
         * Deletes the file if it exists and only logs the outcome; a missing path is skipped
         * silently.
         */
        private void deleteFiles(String path) {
            File file = new File(path);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (deleted) {
                    Log.d("ZS_LOG","File Deleted :" + path);
                } else {
                    Log.d("ZS_LOG","File not Deleted :" + path);
                }
            }
        }
    }


    private class DataActions {
        /**
         * Shows the loader, hides the empty-result warning and then runs one asynchronous query;
         * results and failures are handled only in the callbacks.
         */
        private void loadData(String filter, String filter_by) {
            avi.setVisibility(View.VISIBLE);
            loader_text.setVisibility(View.VISIBLE);
            warning_body.setVisibility(View.GONE);

            // The lists are emptied before the request, so each response fills them from nothing
            // instead of appending. The adapter built in onResponse reads these same list objects,
            // so the list lets go of the old adapter first.
            orders_list.setAdapter(null);
            new_orders_position_has_photo.clear();
            new_orders_position_shop_order_id.clear();
            new_orders_position_barcode.clear();
            new_orders_position_partid.clear();
            new_orders_position_numbering_label.clear();
            new_orders_position_seller_name.clear();

            Log.d("ZS_LOG", "PositionMarks => before Request");
            String device_build_number = Device.getSerialNumber(activity);

            APIInterface apiInterface = APIClient2.getClient().create(APIInterface.class);
            // filter is the order number or barcode text and filter_by says which ("order" or
            // "item"); both may be empty, e.g. on a swipe before any search.
            Call<PositionsMark> call = apiInterface.positions_mark(filter, filter_by, "AE-Android-App", device_build_number, language_value);
            call.enqueue(new Callback<PositionsMark>() {
                @Override
                public void onResponse(Call<PositionsMark> call, Response<PositionsMark> response) {
                    PositionsMark orders_data = response.body();
                    Log.d("ZS_LOG", "PositionMarks => onResponse");

                    // A null body or a STATUS other than "SUCCESS" shows the warning panel; the
                    // lists stay empty, so the adapter set below shows no rows.
                    if (orders_data == null || !orders_data.STATUS.equals("SUCCESS")) {
                        warning_body.setVisibility(View.VISIBLE);
                        Snackbar.make(view, "Tarp užsakymų pozicijų nieko nerasta", 3000).setAction("Action", null).show();
                    } else {
                        if (orders_data.ORDERS.size() > 0) {
                            // Orders and their positions are flattened in response order, e.g. two
                            // orders with 3 and 1 positions give 4 rows, and row 3 is the first
                            // position of the second order.
                            for (int p = 0; p < orders_data.ORDERS.size(); p++) {
                                for (int po = 0; po < orders_data.ORDERS.get(p).POSITIONS.size(); po++) {
                                    new_orders_position_has_photo.add(orders_data.ORDERS.get(p).POSITIONS.get(po).seller_name);
                                    new_orders_position_shop_order_id.add(orders_data.ORDERS.get(p).POSITIONS.get(po).shop_order_id);
                                    new_orders_position_barcode.add(orders_data.ORDERS.get(p).POSITIONS.get(po).barcode);
                                    new_orders_position_partid.add(orders_data.ORDERS.get(p).POSITIONS.get(po).part_id);
                                    new_orders_position_numbering_label.add(orders_data.ORDERS.get(p).POSITIONS.get(po).numbering_label);
                                    new_orders_position_seller_name.add(orders_data.ORDERS.get(p).POSITIONS.get(po).part_name);
                                }
                            }
                            warning_body.setVisibility(View.GONE);
                        } else {
                            warning_body.setVisibility(View.VISIBLE);
                            Snackbar.make(view, "Tarp užsakymų pozicijų nieko nerasta", 3000).setAction("Action", null).show();
                        }
                    }
                    // A new adapter is built on every response, including empty ones, so old rows
                    // disappear; it gets five of the lists, while the part id list is only read by
                    // the click listeners.
                    PositionsMarkAdapter positionsMarkAdapter = new PositionsMarkAdapter(PositionMarks.this, new_orders_position_has_photo, new_orders_position_shop_order_id, new_orders_position_barcode, new_orders_position_numbering_label, new_orders_position_seller_name);
                    orders_list.setAdapter(positionsMarkAdapter);
                    positionsMarkAdapter.notifyDataSetChanged();

                    loader_text.setVisibility(View.GONE);
                    avi.setVisibility(View.GONE);
                    // Stops the pull-to-refresh spinner whatever the result.
                    swipe_list.setRefreshing(false);
                }
                @Override
                public void onFailure(Call<PositionsMark> call, Throwable t) {
                    Log.d("ZS_LOG", "PositionMarks => onFailure");
                    // Shows either the error message from the failure or the no-internet text,
                    // depending on the connection check at the moment of failure.
                    if(Device.IsConnected(activity)){
                        Snackbar.make(view, getString(R.string.error_text)+ " " + t.getMessage(), 3000).setAction("Action", null).show();
                    }else{
                        Snackbar.make(view, getString(R.string.error_no_internet), 3000).setAction("Action", null).show();
                    }

                    // The loader and its text are hidden only when both are still showing.
                    if (loader_text.getVisibility() != View.GONE && avi.getVisibility() != View.GONE) {
                        loader_text.setVisibility(View.GONE);
                        avi.setVisibility(View.GONE);
                    }

                    swipe_list.setRefreshing(false);
                }
            });
        }
    }

    private class Scanner{
        /**
         * Opens the ZXing scanner in AnyOrientationCaptureActivity without beeping; the result
         * comes back through onActivityResult into barcode_scanner.
         */
        private void startScan(){
            IntentIntegrator scanIntegrator = new IntentIntegrator(activity);
            scanIntegrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
            scanIntegrator.setOrientationLocked(false);
            scanIntegrator.setPrompt(getString(R.string.action_scan_barcode)); // prompt message
            scanIntegrator.setBeepEnabled(false); //disable beeping
            scanIntegrator.setBarcodeImageEnabled(true);
            scanIntegrator.initiateScan();
        }

        private void checkScan(){
            // Plays a 150 ms pip and releases the generator 200 ms later, after the tone has
            // ended; any failure to create the tone is ignored so the scan still proceeds.
            try {
                ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                toneGen.startTone(ToneGenerator.TONE_CDMA_PIP,150);
                new Handler(Looper.getMainLooper()).postDelayed(toneGen::release, 200);
            } catch (Exception e) {}

            // Reads, looks up and then clears the field; clearing fires the TextWatcher again with
            // empty text, which holds neither marker and so does nothing.
            String scanContent = barcode_scanner.getText().toString();
            loadScanResult(scanContent);
            scanner.clearScan();
        }

        private void clearScan(){
            barcode_scanner.setText("");
        }

        private void loadScanResult(String scanContent){
            // Text containing "wid" in any letter case is dropped here, so the "wid" path of the
            // TextWatcher only ends with the field being cleared; empty text is dropped too.
            if(scanContent != null && !scanContent.toLowerCase().contains("wid") && scanContent.length() != 0) {
                String barcode;
                // More than 35 characters with "TITLE" is treated as a vCard. The last block after
                // "BEGIN" is kept, and the text between "ORG:" and "TITLE" becomes the barcode; for
                // example "BEGIN:VCARD ORG:A12TITLE:x END:VCARD" gives "A12". Longer text without
                // "TITLE" is used as it is, like a short code. A missing "ORG:" makes the cut
                // start at index 3.
                if (scanContent.length() > 35 && scanContent.contains("TITLE")) {
                    String[] saved_barcodes = scanContent.split("BEGIN");
                    // Only the last block after "BEGIN" is kept, so when several vCards arrive
                    // together the newest one is used.
                    barcode = saved_barcodes[saved_barcodes.length - 1];
                    barcode = barcode.substring(barcode.indexOf("ORG:") + 4);
                    barcode = barcode.substring(0, barcode.indexOf("TITLE"));
                    Log.d("ZS_LOG", "SCAN PROCESSING => " + barcode);
                } else {
                    barcode = scanContent;
                    Log.d("ZS_LOG", "SCAN PROCESSED => " + barcode);
                }

                Log.d("ZS_LOG", "SCAN FIND ORDER LOCATION => " + barcode);
                // A scanned code is always searched as an item, and it is stored so refreshes
                // repeat the same search.
                FILTER = barcode;
                FILTER_BY = "item";
                dataActions.loadData(FILTER, FILTER_BY);
            }
        }

        /**
         * Runs on every change to barcode_scanner, so text that arrives piece by piece is checked
         * after each change until one of the two markers appears.
         */
        private final TextWatcher barcode_text_changer = new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A vCard is only processed once its closing "END:VCARD" has arrived, so a partly
                // entered card starts no lookup.
                if(barcode_scanner.getText().toString().contains("END:VCARD")){
                    Log.d("ZS_LOG", "SCAN TEXT CHANGED => checkScan");
                    scanner.checkScan();
                }else{
                    if(barcode_scanner.getText().toString().toLowerCase().contains("wid")){
                        Log.d("ZS_LOG", "SCAN TEXT CHANGED => countinue");
                        // split drops trailing empty parts, so "abcwid" gives one part and waits,
                        // while "abcwidx" or "widx" gives two parts and triggers checkScan.
                        String[] split_barcode = barcode_scanner.getText().toString().toLowerCase().split("wid");
                        try {
                            if(split_barcode.length > 1 && split_barcode[1] != null){
                                scanner.checkScan();
                            }
                        }catch(Exception ignored) {}
                    }
                }
            }
        };
    }

    private class Loading{
        /**
         * Sets up the window, wake lock, permissions, Snackbar anchor and orientation; it has to
         * run before loadVariables because activity and view are assigned here.
         */
        private void prepareWindow(android.view.Window window_local){
            setContentView(R.layout.activity_ecommerce_marks);

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tag");
            // 24*60*60*1000 = 86,400,000 ms, which is one day. The lock is released by this
            // timeout, or sooner in onDestroy.
            wl.acquire(24*60*60*1000L);

            // Used by later steps and callbacks as the Context for API helpers, dialogs and the
            // scanner.
            activity    = PositionMarks.this;

            window_local.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Keeps the screen on while this activity is visible, in addition to the partial wake
            // lock above.
            window_local.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window_local.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window_local.setStatusBarColor(ContextCompat.getColor(activity, R.color.logo_primary));

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Camera, write and read storage permissions are requested separately with codes
                // 100, 110 and 120, so up to three prompts may appear on API 23 and later.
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

            // Root content view, used as the anchor for every Snackbar and for hiding the
            // keyboard.
            view = findViewById(android.R.id.content);

            // Tablets are locked to landscape and other devices to portrait.
            if(Device.IsTablet(window_local)){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }else{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        private void loadVariables(){
            loader_text               = findViewById(R.id.loader_text);
            avi                       = findViewById(R.id.avi);
            warning_internet          = findViewById(R.id.warning_internet);
            warning_body              = findViewById(R.id.warning_body);
            swipe_list                = findViewById(R.id.swipe_list);
            orders_list               = findViewById(R.id.orders_list);
            barcode_scanner           = findViewById(R.id.barcode_scanner);

            // Attaches the scanner watcher so any text reaching the field is checked for the vCard
            // or "wid" markers.
            barcode_scanner.addTextChangedListener(scanner.barcode_text_changer);

            // Pull-to-refresh repeats the last search; before any search both filters are empty
            // strings.
            swipe_list.setOnRefreshListener(() -> {
                dataActions.loadData(FILTER, FILTER_BY);
            });

            // i indexes the part id list, which lines up with the adapter rows; pickedID is set
            // before the camera starts because the upload reads it.
            orders_list.setOnItemClickListener( (adapterView, view, i, l) -> {
                pickedID = new_orders_position_partid.get(i);
                visual.openFastCapturing(new_orders_position_partid.get(i));
            });

            orders_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Long press opens PhotoInsert for the pressed row's part id instead of the
                    // quick camera capture.
                    final Intent intent = new Intent(getApplicationContext(), PhotoInsert.class);
                    // setFlags below replaces every flag set here, so only FLAG_ACTIVITY_NO_ANIMATION
                    // stays in effect.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("partID", new_orders_position_partid.get(i).toString());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    return true;
                }
            });

            FloatingActionButton fab = findViewById(R.id.fab);
            fab.setOnClickListener(view -> {
                // The back button only finishes this activity.
                finish();
            });

            FloatingActionButton qr_code = findViewById(R.id.qr_code);
            qr_code.setOnClickListener(view -> {
                scanner.startScan();
            });

            FloatingActionButton in_code = findViewById(R.id.in_code);
            in_code.setOnClickListener(v -> {
                // Manual search dialog; tablets and phones use different layouts that both provide
                // the title, input field and switch.
                LayoutInflater layoutInflaterAndroid = LayoutInflater.from(activity);

                View mView;
                if(Device.IsTablet(window)){
                    mView = layoutInflaterAndroid.inflate(R.layout.user_input_dialog_box_with_choose, null);
                }else{
                    mView = layoutInflaterAndroid.inflate(R.layout.user_input_dialog_box_with_choose_mobile, null);
                }

                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(activity);
                alertDialogBuilderUserInput.setView(mView);

                // A one-element array lets the listeners change the mode: 1 searches by order
                // number, 0 by item barcode; the switch off means order, on means barcode.
                final int[] isOrder = {1};

                final TextView dialogTitle = mView.findViewById(R.id.dialogTitle);
                final EditText userInputDialogEditText = mView.findViewById(R.id.userInputDialog);
                final Switch switcher = mView.findViewById(R.id.switch2);

                dialogTitle.setText("Įveskite užsakymo numerį: ");
                userInputDialogEditText.setHint("Pvz: 00012345");

                switcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()  {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked) {
                            dialogTitle.setText("Įveskite barkodą: ");
                            userInputDialogEditText.setHint("Pvz: A00000B111U01");
                            isOrder[0] = 0;
                        }else {
                            dialogTitle.setText("Įveskite užsakymo numerį: ");
                            userInputDialogEditText.setHint("Pvz: 00012345");
                            isOrder[0] = 1;
                        }
                    }
                });

                alertDialogBuilderUserInput
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.action_insert), (dialogBox, id) -> {
                            // Hides the keyboard before starting the search so the results are not
                            // covered.
                            avi.show();
                            if(view != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if(imm != null){
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                }
                            }

                            // The typed text is sent as it is, without trimming, and may be empty.
                            FILTER = userInputDialogEditText.getText().toString();
                            if(isOrder[0] == 1){
                                FILTER_BY = "order";
                            }else{
                                FILTER_BY = "item";
                            }

                            dataActions.loadData(FILTER, FILTER_BY);

                        })
                        .setNegativeButton(getString(R.string.action_close), (dialogBox, id) -> {
                            if(view != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if(imm != null){
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                }
                            }
                            dialogBox.cancel();
                        });

                // A new dialog is built on each tap; this local variable is separate from the
                // field of the same name, which stays unassigned here.
                AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                alertDialogAndroid.show();
                // getButton returns the buttons only after show(), so the colours are set
                // afterwards.
                alertDialogAndroid.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#d90429"));
                alertDialogAndroid.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#d90429"));
            });

            // Initial state before any search: loaders hidden and the empty-result warning shown.
            avi.setVisibility(View.GONE);
            loader_text.setVisibility(View.GONE);
            warning_body.setVisibility(View.VISIBLE);

            // Focuses the scanner field so text entered into the window lands there without a tap
            // and reaches the TextWatcher.
            barcode_scanner.setFocusableInTouchMode(true);
            barcode_scanner.requestFocus();
        }

        private void checkingThread(){
            // Fires immediately and then every 5000 ms on the Timer thread; the view change is
            // posted to the UI thread because views may only be touched there.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> {
                        if (Device.IsConnected(activity))
                        {
                            warning_internet.setVisibility(View.GONE);
                        } else {
                            warning_internet.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }, 0, 5000);
        }

        private void checkIntent(){
            Intent intent = getIntent();
            // A missing stored user id reads as 0, the same default as a missing intent extra, so
            // an intent without notification extras still matches and sends notify id 0.
            int my_user_id = activity.getSharedPreferences("SavingDATA", MODE_PRIVATE).getInt("user_id", 0);

            int check_notify_id = intent.getIntExtra("tasks_notif_id", 0);
            int check_user_id = intent.getIntExtra("tasks_notif_user_id", 0);

            boolean check_notified = intent.getBooleanExtra("tasks_notified", false);

            // Marks the notification as seen on the server when the intent says it came from a
            // notification or is addressed to the stored user.
            if(check_notified || check_user_id == my_user_id){
                String device_build_number = Device.getSerialNumber(activity);

                APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
                Call<SysItemNotified> call = apiInterface.sys_notified("AE-Android-App", device_build_number, check_notify_id, language_value);
                call.enqueue(new Callback<SysItemNotified>() {

                    @Override
                    public void onResponse(Call<SysItemNotified> call, Response<SysItemNotified> response) {
                        SysItemNotified notifList = response.body();
                        // Server errors are shown one Snackbar each; a network failure is ignored
                        // without feedback.
                        if(notifList == null || !notifList.STATUS.equals("SUCCESS")){
                            int array_Size = 0;
                            if(notifList != null){
                                array_Size = notifList.ERRORS.length;
                            }

                            for(int errors = 0; errors < array_Size; errors++) {
                                Snackbar.make(view, notifList.ERRORS[errors] + "", 2000).setAction("Action", null).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<SysItemNotified> call, Throwable t) { }
                });
            }
        }
    }
}
