/*
 * Shows a searchable list of parts, opens the photo gallery of the chosen part, and lets the user
 * add, annotate, replace or delete photos, set the main photo, and edit the part's comment,
 * manufacturer and logistics data on a server through Retrofit calls. onCreate picks a tablet or
 * phone layout, then the Loading helper binds views, starts a connectivity timer and may start a
 * first search. DataActions.getData fills parallel part lists, a list click runs galleryUpdate to
 * fill parallel gallery lists and the pager, and the tab popups read both by index and post
 * changes before calling getData again. Camera, picker and barcode results all come back through
 * onActivityResult, which branches on the static CAMERA_REQUEST mode. All state lives in activity
 * fields shared by popups, network callbacks and the inner helper classes, so their order of calls
 * matters.
 */
package eu.raldeza.raldeza.menu;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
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
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.wang.avi.AVLoadingIndicatorView;

import eu.raldeza.raldeza.R;
import eu.raldeza.raldeza.adapters.GalleryAdapter;
import eu.raldeza.raldeza.adapters.GalleryAdapterMobile;
import eu.raldeza.raldeza.adapters.GalleryAdapterPhoto;
import eu.raldeza.raldeza.adapters.TakePhotoAdapter;
import eu.raldeza.raldeza.json.AddGalleryPhoto;
import eu.raldeza.raldeza.json.GetGallery;
import eu.raldeza.raldeza.json.GetManufacturers;
import eu.raldeza.raldeza.json.PartsBy;
import eu.raldeza.raldeza.json.PostPartInfo;
import eu.raldeza.raldeza.json.RemovePhoto;
import eu.raldeza.raldeza.json.SetMainPhoto;
import eu.raldeza.raldeza.json.SysItemNotified;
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
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity that holds all screen state; the inner helper classes (Loading, Visual, DataActions,
 * PhotoActions, DevicePlatform, Scanner) have no fields of their own and act directly on the
 * fields below.
 */
public class PhotoInsert extends AppCompatActivity {

    /**
     * The activity itself, used as the Context for inflaters, dialogs and adapters; unlike
     * activity below it is set at construction, so it is usable before loadVariables runs.
     */
    private final Context c = this;
    /**
     * Set at the top of loadVariables; Device.getSerialNumber, Device.IsConnected, closeKeyboard
     * and the barcode scanner all read it, so none of them may run before that call.
     */
    private Activity activity;


    private EditText edit_search;
    /**
     * Carries scanned text from onActivityResult to Scanner.checkScan, which reads it and then
     * empties it with clearScan.
     */
    private EditText qr_code_scanner;
    private ListView detail_list;

    private AVLoadingIndicatorView avi;

    /**
     * Content root of the activity; every Snackbar made through Visual.showSnackBar and most
     * direct Snackbar calls anchor on it.
     */
    private View view;
    /**
     * Gallery pager; its current item index is used as an index into gallery_ids by setMainPhoto
     * and by the photo-edit tab, so it must show an adapter built from the current gallery lists.
     */
    private ViewPager view_pager;
    /**
     * Created by checkingThread and cancelled in onDestroy.
     */
    private Timer timer;
    /**
     * Acquired in prepareWindow and released in onDestroy only if still held.
     */
    private PowerManager.WakeLock wl;
    private RelativeLayout warning_internet;
    private RelativeLayout warning_body;

    private SwipeRefreshLayout swipe_list;

    private TextView text_please;

    private Spinner dropdown_list;
    private Window window;

    /**
     * A new TakePhotoAdapter is built after each successful search.
     */
    private TakePhotoAdapter take_photo_adapter;
    /**
     * Built only on tablets, in galleryUpdate; on phones it stays null and the calls that notify
     * it throw and are caught.
     */
    private GalleryAdapter gallery_adapter;
    /**
     * Built only on phones, by DevicePlatform.loadListPhone, each time over the current gallery
     * lists.
     */
    private GalleryAdapterMobile gallery_adapter_mobile;
    private Button set_main_photo;

    /**
     * Tracks photo upload state: the fast-capture branch sets it to 1 while an upload runs and
     * every outcome of that upload sets it back to 0; galleryUpdate sets it to the number of
     * photos loaded, and refresh paths reset it to 0. When the camera is cancelled in fast mode, 0
     * means refresh now and 1 means an upload is still running.
     */
    private int gallery_processing_size = 0;

    /**
     * Drawing-cache snapshot taken when a contrast or mark button is pressed in the capture popup,
     * so its restore button can put the unedited look back; editPhoto writes it too but restores
     * from gallery_images instead.
     */
    private Bitmap original_copy;

    /**
     * Parallel lists filled by getData: index i in every part_* list describes the same part, in
     * server order. clearData empties them together and getData appends one entry per part to
     * each, so their lengths stay equal and a ListView position or selected_position can index any
     * of them.
     */
    private final ArrayList<String> part_id = new ArrayList<>();
    private final ArrayList<String> part_code = new ArrayList<>();
    private final ArrayList<String> part_barcode = new ArrayList<>();
    private final ArrayList<String> part_photo_count = new ArrayList<>();
    private final ArrayList<String> part_name = new ArrayList<>();
    private final ArrayList<String> part_auto_params = new ArrayList<>();
    private final ArrayList<String> part_updated_at = new ArrayList<>();

    /**
     * Editable fields of each part, stored as strings so the popups can prefill by comparing
     * against values such as "0", "1" to "5", "gr" or "cm".
     */
    private final ArrayList<String> part_edit_quality  = new ArrayList<>();
    private final ArrayList<String> part_edit_comment  = new ArrayList<>();
    private final ArrayList<String> part_edit_manufacturer_id = new ArrayList<>();
    private final ArrayList<String> part_edit_manufacturer_code = new ArrayList<>();
    private final ArrayList<String> part_edit_logist_height = new ArrayList<>();
    private final ArrayList<String> part_edit_logist_weight = new ArrayList<>();
    private final ArrayList<String> part_edit_logist_width = new ArrayList<>();
    private final ArrayList<String> part_edit_logist_length = new ArrayList<>();
    private final ArrayList<String> part_edit_logist_dimensions_unit = new ArrayList<>();
    private final ArrayList<String> part_edit_logist_weight_unit = new ArrayList<>();

    /**
     * Parallel gallery lists for the selected part: base64 photo data, photo id and media
     * category; pager item p maps to gallery_ids.get(p).
     */
    private final ArrayList<String> gallery_images = new ArrayList<>();
    private final ArrayList<Integer> gallery_ids = new ArrayList<>();
    private final ArrayList<String> gallery_main = new ArrayList<>();
    /**
     * Set together in galleryUpdate; a non-null selected_part_barcode is the check every tab
     * button makes before opening its popup.
     */
    private String selected_part_id;
    private String selected_part_barcode;
    /**
     * Index of the chosen part in the part_* lists, read by the tab popups to prefill their
     * fields.
     */
    private int selected_position;
    /**
     * Exists only in the phone layout and is looked up only there, so it is used only in phone
     * branches; on tablets it stays null.
     */
    private ConstraintLayout layout_gallery_container;
    /**
     * Absolute path of the temp file handed to the camera as EXTRA_OUTPUT; onActivityResult loads
     * the photo from it and then deletes the file.
     */
    private String imageFilePath;
    /**
     * Language code read by getLocate; passed as the last argument of every API call.
     */
    private String language_value;

    private final Loading loading = new Loading();
    private final Visual visual = new Visual();
    private final DataActions dataActions = new DataActions();
    private final PhotoActions photoActions = new PhotoActions();
    private final Scanner scanner = new Scanner();
    private final DevicePlatform devicePlatform = new DevicePlatform();

    public static final int PICK_IMAGE = 1;
    /**
     * Static and mutable: it is both the request code for every camera launch and the capture mode
     * read in onActivityResult, and it keeps its last value for the whole process. prepareWindow
     * also uses its current value as the request code of the camera permission request.
     */
    private static int CAMERA_REQUEST = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getLocate runs before setContentView so the chosen layout inflates with strings from the
        // stored locale.
        super.onCreate(savedInstanceState);

        getLocate();

        window = getWindow();
        // The same Device.IsTablet(window) test is repeated across the class to choose tablet or
        // phone branches, and it has to agree with the layout chosen here.
        if (Device.IsTablet(window)) {

        setContentView(R.layout.activity_photo_insert_tab);

        } else {
            setContentView(R.layout.activity_photo_insert);
            // The phone gallery area starts hidden and is shown by loadListPhone once a gallery is
            // loaded.
            layout_gallery_container = findViewById(R.id.layout_gallery_container);
            layout_gallery_container.setVisibility(View.GONE);
        }

        // Order matters: prepareWindow needs the window field, loadVariables binds the views and
        // sets activity, which the timer and notification check use, and prepareAdditionalData
        // goes last because it may start a search that reads dropdown_list and edit_search.
        loading.prepareWindow(window);
        loading.loadVariables();
        loading.checkingThread();
        loading.checkingNotified();
        loading.prepareAdditionalData();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The outer try catches any exception thrown while handling a result; the catch at the end
        // shows text_uploading_now and, on phones, reloads the pager with the main-photo button
        // visible.
        try {

        // Which branch runs below depends on the mode stored in CAMERA_REQUEST (100 = capture then
        // edit, 101 = fast capture), not on requestCode. A gallery pick (PICK_IMAGE) sets mode 100
        // before it starts, so the edit branch handles it. Any other request code is treated as a
        // barcode scan result.
        if (requestCode == PICK_IMAGE || requestCode == CAMERA_REQUEST) {

                // check if camera response contains any result
                if (CAMERA_REQUEST == 100 && resultCode != RESULT_CANCELED) {

                    // load popup
                    LayoutInflater layoutInflaterAndroid = LayoutInflater.from(c);
                    // Popup state lives in one-element arrays so the lambdas below can change it:
                    // photo_mark switches rectangle marking on and off, and selected_color holds
                    // the name of the current marking colour.
                    boolean[] photo_mark = {false};
                    boolean[] photo_bg = {false};
                    int[] photo_bg_on = {0};
                    String[] selected_color = {"standart"};
                    // Inflated with a null parent because the AlertDialog supplies the container
                    // when the view is set on it.
                    View mView = layoutInflaterAndroid.inflate(R.layout.user_popup_photo, null);
                    AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(c);
                    alertDialogBuilderUserInput.setView(mView);

                    // prepare views
                    ImageView popup_photo = mView.findViewById(R.id.popup_photo);

                    // In this popup the pager stays hidden and the single ImageView shows the
                    // captured or picked photo being edited.
                    ViewPager popup_photo_pager = mView.findViewById(R.id.popup_photo_pager);
                    popup_photo_pager.setVisibility(View.GONE);
                    popup_photo.setVisibility(View.VISIBLE);

                    RelativeLayout popup_tab_btn_1 = mView.findViewById(R.id.popup_tab_btn_1);
                    RelativeLayout popup_tab_btn_2 = mView.findViewById(R.id.popup_tab_btn_2);
                    RelativeLayout popup_tab_btn_3 = mView.findViewById(R.id.popup_tab_btn_3);
                    RelativeLayout popup_tab_btn_4 = mView.findViewById(R.id.popup_tab_btn_4);
                    RelativeLayout popup_tab_btn_5 = mView.findViewById(R.id.popup_tab_btn_5);
                    FloatingActionButton fab_restore = mView.findViewById(R.id.fab_restore);
                    FloatingActionButton fab_color = mView.findViewById(R.id.fab_color);
                    AVLoadingIndicatorView avi2 = mView.findViewById(R.id.avi2);

                    // Contrast button: hides the colour button, shows restore, switches marking
                    // off and applies the colour filter to the photo now shown.
                    popup_tab_btn_1.setOnClickListener(v -> {

                        fab_restore.setVisibility(View.VISIBLE);
                        fab_color.setVisibility(View.GONE);

                        // save original pic (not edited)
                        popup_photo.buildDrawingCache();
                        // The snapshot is taken before the filter is applied, so fab_restore can
                        // return to the look the photo had before this press.
                        original_copy = popup_photo.getDrawingCache();

                        // reset to default - button bg color
                        popup_tab_btn_2.setBackgroundColor(getResources().getColor(R.color.silver_dark));
                        popup_tab_btn_3.setBackgroundColor(getResources().getColor(R.color.silver_dark));
                        popup_tab_btn_4.setBackgroundColor(getResources().getColor(R.color.silver_dark));

                        // reset to default photo mark
                        photo_mark[0] = false;

                        // set contrast
                        photo_bg[0] = true;

                        // set clicked contrast button bg color
                        popup_tab_btn_1.setBackgroundColor(getResources().getColor(R.color.logo_primary));

                        // edit contrast
                        ColorMatrix cm = new ColorMatrix(new float[] {
                                1.171875f, 0, 0, 0, 0,
                                0, 1.171875f, 0, 0, 0,
                                0, 0, 1.191875f, 0, 0,
                                0, 0, 0, 1.455625f, 0
                        });

                        // set photo
                        BitmapDrawable drawable = (BitmapDrawable) popup_photo.getDrawable();
                        // getBitmap returns the bitmap currently set on the ImageView, which may
                        // already hold earlier edits, so each press applies the filter again on
                        // top of them.
                        Bitmap bitmap = drawable.getBitmap();
                        // A mutable ARGB_8888 copy is needed because a Canvas can only draw into a
                        // mutable bitmap, and the decoded bitmap in the view need not be mutable.
                        Bitmap drawableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                        Canvas canvas = new Canvas(drawableBitmap);

                        // The matrix scales red and green by 1.171875, blue by 1.191875 and alpha
                        // by 1.455625, clamped to 255. Example: red 100 becomes about 117, red 230
                        // would be about 269.5 and clamps to 255, and an opaque alpha of 255 stays
                        // 255. Pressing twice scales again, so red 100 reaches about 137.
                        Paint paint = new Paint();
                        paint.setColorFilter(new ColorMatrixColorFilter(cm));
                        // The copy is drawn onto itself through the filter, so the result replaces
                        // the copy's pixels before it is set on the view.
                        canvas.drawBitmap(drawableBitmap, 0, 0, paint);
                        popup_photo.setImageBitmap(drawableBitmap);

                    });

                    // Mark button: toggles rectangle marking; the colour button is shown so the
                    // marking colour can be changed while marking.
                    popup_tab_btn_2.setOnClickListener(v -> {

                        // save original pic (not edited)
                        popup_photo.buildDrawingCache();
                        original_copy = popup_photo.getDrawingCache();

                        fab_color.setVisibility(View.VISIBLE);

                        // reset to default - button bg color
                        popup_tab_btn_1.setBackgroundColor(getResources().getColor(R.color.silver_dark));
                        popup_tab_btn_3.setBackgroundColor(getResources().getColor(R.color.silver_dark));
                        popup_tab_btn_4.setBackgroundColor(getResources().getColor(R.color.silver_dark));

                        // First press turns marking on and highlights the button, a second press
                        // turns it off; the touch listener starts a rectangle only while
                        // photo_mark[0] is true.
                        if (!photo_mark[0]) {
                            photo_mark[0] = true;
                            popup_tab_btn_2.setBackgroundColor(getResources().getColor(R.color.logo_primary));
                        } else {
                            photo_mark[0] = false;
                            popup_tab_btn_2.setBackgroundColor(getResources().getColor(R.color.silver_dark));
                        }

                    });

                    // Upload button: sends the photo as now shown, with any contrast or
                    // rectangles, as a new gallery photo for the selected part.
                    popup_tab_btn_3.setOnClickListener(v -> {

                        // avi2 is the popup's own spinner; every outcome of the upload callback
                        // hides it again.
                        avi2.setVisibility(View.VISIBLE);

                        fab_color.setVisibility(View.GONE);

                        popup_tab_btn_1.setBackgroundColor(getResources().getColor(R.color.silver_dark));
                        popup_tab_btn_2.setBackgroundColor(getResources().getColor(R.color.silver_dark));
                        popup_tab_btn_4.setBackgroundColor(getResources().getColor(R.color.silver_dark));

                        photo_mark[0] = false;

                        popup_tab_btn_3.setBackgroundColor(getResources().getColor(R.color.logo_primary));

                        //save edited photo to the server


                        BitmapDrawable drawable = (BitmapDrawable) popup_photo.getDrawable();
                        Bitmap bitmap = drawable.getBitmap();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // Compressed as JPEG at quality 100 and encoded with NO_WRAP, so the
                        // request carries a single base64 string with no line breaks.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        String photo_base64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);

                        // The background task only builds and enqueues the call; Retrofit delivers
                        // the callbacks on the main thread, where the Snackbars and dialogs are
                        // shown.
                        AsyncTask.execute(() -> {
                            try {

                                String device_build_number = Device.getSerialNumber(activity);

                                APIInterface apiInterface = APIClient2.getClient().create(APIInterface.class);
                                // The two nulls fill the photo-id and action arguments; editPhoto
                                // passes a photo id and "replace" in these places to overwrite an
                                // existing photo instead.
                                Call<AddGalleryPhoto> call = apiInterface.add_gallery_photo("AE-Android-App", device_build_number, "partphoto", photo_base64, selected_part_id, null, null, language_value);

                                call.enqueue(new Callback<AddGalleryPhoto>() {
                                    @Override
                                    public void onResponse(@NonNull Call<AddGalleryPhoto> call, @NonNull Response<AddGalleryPhoto> response) {
                                        AddGalleryPhoto add_status = response.body();
                                        // Any RESULT other than "FAILED" counts as success; a null
                                        // body goes to the error branch.
                                        if (add_status != null && !add_status.RESULT.equals("FAILED")) {
                                            Snackbar.make(mView, getString(R.string.text_photo_uploaded_succesful), 3000).setAction("Action", null).show();


                                            // After a successful upload a yes/no dialog asks
                                            // whether to continue: yes starts another capture in
                                            // the same mode, no refreshes the part list. Both
                                            // choices close this popup through
                                            // popup_tab_btn_4.performClick.
                                            DialogInterface.OnClickListener dialogClickListener1 = (dialog, which) -> {
                                                switch (which){
                                                    case DialogInterface.BUTTON_POSITIVE:

                                                        Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                        if (pictureIntent.resolveActivity(getPackageManager()) != null) {

                                                            File photoFile = null;

                                                            try {

                                                                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                                                                String imageFileName = "IMG_" + timeStamp + "_";

                                                                File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                                                                photoFile = File.createTempFile(imageFileName, ".jpg", storageDir);
                                                                imageFilePath = photoFile.getAbsolutePath();

                                                                // Closes the current popup before the camera opens;
                                                                // the next result builds a fresh popup in
                                                                // onActivityResult.
                                                                popup_tab_btn_4.performClick();

                                                            } catch (IOException ex) {
                                                                // If the temp file cannot be made, the flow falls
                                                                // back to what "no" does: reset the counter, refresh
                                                                // the list, close the popup and show the error.
                                                                gallery_processing_size = 0;
                                                                dataActions.getData();
                                                                popup_tab_btn_4.performClick();
                                                                Snackbar.make(mView, getString(R.string.error_text) + " " + ex.getMessage(), 3000).setAction("Action", null).show();
                                                            }

                                                            if (photoFile != null) {
                                                                Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), "eu.raldeza.raldeza.provider", photoFile);
                                                                pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                                                                // CAMERA_REQUEST is still 100 here, so the next
                                                                // result comes back to this edit branch.
                                                                startActivityForResult(pictureIntent, CAMERA_REQUEST);
                                                                popup_tab_btn_4.performClick();
                                                            }

                                                        }

                                                        break;
                                                    case DialogInterface.BUTTON_NEGATIVE:
                                                        // The answer "no" ends the sequence: counter reset,
                                                        // list reloaded by getData, and the popup closed;
                                                        // the Snackbar anchors on the activity view because
                                                        // the popup is about to close.
                                                        gallery_processing_size = 0;
                                                        Snackbar.make(view, getString(R.string.text_please_wait_processing), 3000).setAction("Action", null).show();
                                                        dataActions.getData();
                                                        popup_tab_btn_4.performClick();
                                                        break;
                                                }
                                            };

                                            AlertDialog.Builder builder1 = new AlertDialog.Builder(PhotoInsert.this);
                                            builder1.setMessage(getString(R.string.text_do_you_want_countinue)).setPositiveButton("Taip", dialogClickListener1)
                                                    .setNegativeButton(getString(R.string.text_no), dialogClickListener1).show();

                                        } else {

                                            // One Snackbar per entry in ERRORS; with a null body
                                            // the count stays 0 and only the spinner is hidden.
                                            int arraySize = 0;
                                            if (add_status != null) arraySize = add_status.ERRORS.length;

                                            for (int e = 0; e < arraySize; e++) {
                                                Snackbar.make(mView, getString(R.string.error_text) + " " + add_status.ERRORS[e], 3000).setAction("Action", null).show();
                                            }
                                        }
                                        avi2.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onFailure(@NonNull Call<AddGalleryPhoto> call, @NonNull Throwable t) {
                                        Snackbar.make(mView, getString(R.string.error_text) + " " + t.getMessage(), 3000).setAction("Action", null).show();
                                        avi2.setVisibility(View.GONE);
                                    }
                                });
                            } catch (Exception e) {
                                // Reached when building or enqueueing the call throws on the
                                // background thread.
                                Snackbar.make(mView, getString(R.string.error_text) + " " + e.getMessage(), 3000).setAction("Action", null).show();
                            }
                        });

                    });

                    // A picker result carries a content Uri in data; a camera result has written
                    // the photo into the file at imageFilePath.
                    if (requestCode == PICK_IMAGE) {
                        try {
                            Uri uri = data.getData();
                            popup_photo.setImageURI(uri);
                        } catch (Exception e) {
                        }
                    }

                    // Only RESULT_OK loads the camera file; setImageURI decodes it into the view
                    // first, so the temp file can then be deleted. Exceptions are swallowed and
                    // leave the popup without a new photo.
                    if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
                        try {
                            Uri imageUri = Uri.fromFile(new File(imageFilePath));
                            popup_photo.setImageURI(imageUri);
                            photoActions.deleteFiles(imageFilePath);
                        } catch (Exception e) {
                        }
                    }

                    // restore photo from original copy
                    fab_restore.setOnClickListener(v -> {
                        // Puts back the snapshot taken by the last contrast or mark press; if
                        // neither was pressed, original_copy holds whatever an earlier popup
                        // stored.
                        popup_photo.setImageBitmap(original_copy);
                        fab_restore.setVisibility(View.GONE);
                    });

                    // Cycles the marking colour through six states: standart, colorful_0,
                    // colorful_1, colorful_2, colorful_3, colorful_4, then back to standart. The
                    // button tint shows the newly chosen colour; from the start, three presses
                    // select colorful_2.
                    fab_color.setOnClickListener(v -> {

                        switch (selected_color[0]) {
                            case "standart" :
                                selected_color[0] = "colorful_0";
                                fab_color.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorful_0)));
                                break;
                            case "colorful_0" :
                                selected_color[0] = "colorful_1";
                                fab_color.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorful_1)));
                                break;
                            case "colorful_1" :
                                selected_color[0] = "colorful_2";
                                fab_color.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorful_2)));
                                break;
                            case "colorful_2" :
                                selected_color[0] = "colorful_3";
                                fab_color.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorful_3)));
                                break;
                            case "colorful_3" :
                                selected_color[0] = "colorful_4";
                                fab_color.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorful_4)));
                                break;
                            case "colorful_4" :
                                selected_color[0] = "standart";
                                fab_color.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.logo_primary)));
                                break;
                        }

                    });

                    // Draws outlined rectangles on the photo while marking is on; a drag from
                    // press to release makes one rectangle, and later drags add more on top.
                    popup_photo.setOnTouchListener(new View.OnTouchListener() {
                        private float startX, startY;
                        private boolean isDrawing = false;
                        private Paint paint;
                        private Rect rect = new Rect();
                        private Bitmap baseBitmap, drawableBitmap;

                        // A new Paint on every press picks up a colour change made between
                        // rectangles; an unmatched name keeps logo_primary. The style is a 6-pixel
                        // outline, not a fill.
                        private void updatePaintColor() {
                            // Inicializuoti Paint objektą su šiuo metu pasirinkta spalva
                            paint = new Paint();
                            int color_id = R.color.logo_primary;
                            switch (selected_color[0]) {
                                case "colorful_0" : color_id = R.color.colorful_0;
                                    break;
                                case "colorful_1" : color_id = R.color.colorful_1;
                                    break;
                                case "colorful_2" : color_id = R.color.colorful_2;
                                    break;
                                case "colorful_3" : color_id = R.color.colorful_3;
                                    break;
                                case "colorful_4" : color_id = R.color.colorful_4;
                                    break;
                                case "standart" : color_id = R.color.logo_primary;
                                    break;
                            }
                            paint.setColor(getResources().getColor(color_id)); // Naudokite norimą spalvą arba pasirinkimą
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setStrokeWidth(6); // Nustatykite brūkšnio storį, jei reikia
                        }

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // The drawable is read on every event; while a drag is running it is
                            // the preview bitmap set by the previous event.
                            BitmapDrawable drawable = (BitmapDrawable) popup_photo.getDrawable();
                            Bitmap bitmap = drawable.getBitmap();

                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    // Outside marking mode a press does nothing, so later MOVE and
                                    // UP events are ignored too because isDrawing stays false.
                                    if (photo_mark[0]) {
                                        updatePaintColor(); // Atnaujinti Paint spalvą
                                        fab_restore.setVisibility(View.VISIBLE);
                                        // baseBitmap holds the image without the rectangle being
                                        // dragged; drawableBitmap is the working copy each MOVE
                                        // draws the preview on.
                                        baseBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                                        drawableBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                        popup_photo.setImageBitmap(drawableBitmap);

                                        // The inverted image matrix turns view coordinates into
                                        // bitmap pixels. Example: a 2000-pixel-wide bitmap shown
                                        // 1000 pixels wide has scale 0.5, so a touch at x = 300
                                        // maps to pixel 600.
                                        Matrix inverse = new Matrix();
                                        popup_photo.getImageMatrix().invert(inverse);

                                        float[] touchPoint = new float[] {event.getX(), event.getY()};
                                        inverse.mapPoints(touchPoint);
                                        startX = touchPoint[0];
                                        startY = touchPoint[1];
                                        isDrawing = true;
                                    }
                                    break;

                                case MotionEvent.ACTION_UP:
                                    if (isDrawing) {
                                        isDrawing = false;
                                        // Release commits the preview into the base, so the
                                        // finished rectangle stays and the next drag draws on top
                                        // of it.
                                        baseBitmap = drawableBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                        popup_photo.setImageBitmap(baseBitmap);
                                    }
                                    break;

                                case MotionEvent.ACTION_MOVE:
                                    if (isDrawing) {
                                        // Each MOVE starts again from the base copy, so only one
                                        // rectangle, from the press point to the current point,
                                        // shows during the drag instead of a trail.
                                        drawableBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                        Canvas canvas = new Canvas(drawableBitmap);

                                        // Transform touch coordinates using the ImageView inverse matrix
                                        Matrix inverse = new Matrix();
                                        popup_photo.getImageMatrix().invert(inverse);
                                        float[] touchPoint = new float[] {event.getX(), event.getY()};
                                        inverse.mapPoints(touchPoint);
                                        float currentX = touchPoint[0];
                                        float currentY = touchPoint[1];

                                        // Coordinates are cut to whole pixels; start and current
                                        // corners are passed as they come, whatever the drag
                                        // direction.
                                        rect.set((int) startX, (int) startY, (int) currentX, (int) currentY);
                                        canvas.drawRect(rect, paint);
                                        popup_photo.setImageBitmap(drawableBitmap);
                                    }
                                    break;
                            }

                            // Returning true consumes every event, so this view keeps receiving
                            // the MOVE and UP events of a drag.
                            return true;
                        }
                    });

                    // The dialog is created and shown before the cancel and close listeners are
                    // set, because those lambdas need alertDialogAndroid.
                    AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                    alertDialogAndroid.show();

                    // Cancel button: resets all button colours, switches marking off and closes
                    // the popup without uploading; the no-answer and post-capture paths also use
                    // it to close the popup.
                    popup_tab_btn_4.setOnClickListener(v -> {

                        // cancel
                        popup_tab_btn_1.setBackgroundColor(getResources().getColor(R.color.silver_dark));
                        popup_tab_btn_2.setBackgroundColor(getResources().getColor(R.color.silver_dark));
                        popup_tab_btn_3.setBackgroundColor(getResources().getColor(R.color.silver_dark));
                        photo_mark[0] = false;
                        popup_tab_btn_4.setBackgroundColor(getResources().getColor(R.color.logo_primary));

                        popup_tab_btn_5.setBackgroundColor(getResources().getColor(R.color.silver_dark));
                        alertDialogAndroid.dismiss();

                    });

                    // Close button: same reset and dismiss as cancel; only the highlighted button
                    // differs.
                    popup_tab_btn_5.setOnClickListener(v -> {

                        // close
                        popup_tab_btn_1.setBackgroundColor(getResources().getColor(R.color.silver_dark));
                        popup_tab_btn_2.setBackgroundColor(getResources().getColor(R.color.silver_dark));
                        popup_tab_btn_3.setBackgroundColor(getResources().getColor(R.color.silver_dark));
                        photo_mark[0] = false;
                        popup_tab_btn_4.setBackgroundColor(getResources().getColor(R.color.silver_dark));

                        popup_tab_btn_5.setBackgroundColor(getResources().getColor(R.color.logo_primary));
                        alertDialogAndroid.dismiss();

                    });

                    //Now we need to set the GUI of input dialog

                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    // This local window is the dialog's window and shadows the activity field of
                    // the same name.
                    Window window = alertDialogAndroid.getWindow();

                    // The dialog spans the full screen width and only as much height as its
                    // content needs.
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

                    if (window != null) {
                        window.setAttributes(lp);
                    }

                    // Set a color for a custom dialog
                    ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.black));
                    // A black background behind the photo.
                    alertDialogAndroid.getWindow().setBackgroundDrawable(colorDrawable);

                }

                // check if camera response contains any result
                if (CAMERA_REQUEST == 101) {

                    // In fast mode the popup view is inflated only as a holder for the ImageView
                    // that decodes the photo; no dialog from this branch is shown.
                    LayoutInflater layoutInflaterAndroid = LayoutInflater.from(c);
                    View mView = layoutInflaterAndroid.inflate(R.layout.user_popup_photo, null);
                    AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(c);
                    alertDialogBuilderUserInput.setView(mView);
                    ImageView popup_photo = mView.findViewById(R.id.popup_photo);
                    ViewPager pager = mView.findViewById(R.id.popup_photo_pager);

                    // Any result other than a cancel uploads the photo and reopens the camera; a
                    // cancel ends the capture loop and refreshes.
                    if (resultCode != RESULT_CANCELED) {

                        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
                            try {
                                Uri imageUri = Uri.fromFile(new File(imageFilePath));
                                popup_photo.setImageURI(imageUri);
                                photoActions.deleteFiles(imageFilePath);
                            } catch (Exception ignored) {
                            }
                        }

                        // save photo images to the server
                        BitmapDrawable drawable = (BitmapDrawable) popup_photo.getDrawable();
                        // Encoded the same way as in the edit popup: JPEG at quality 100, base64
                        // with NO_WRAP.
                        Bitmap bitmap = drawable.getBitmap();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        String photo_base64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);

                        // Set to 1 before the upload starts; success, error response, failure and
                        // exception each set it back to 0, so the cancel branch below can tell
                        // whether an upload is still running.
                        gallery_processing_size = 1;
                        AsyncTask.execute(() -> {
                            try {

                                String device_build_number = Device.getSerialNumber(activity);

                                APIInterface apiInterface = APIClient2.getClient().create(APIInterface.class);
                                Call<AddGalleryPhoto> call = apiInterface.add_gallery_photo("AE-Android-App", device_build_number, "partphoto", photo_base64, selected_part_id, null, null, language_value);

                                call.enqueue(new Callback<AddGalleryPhoto>() {
                                    @SuppressLint("SetTextI18n")
                                    @Override
                                    public void onResponse(@NonNull Call<AddGalleryPhoto> call, @NonNull Response<AddGalleryPhoto> response) {
                                        AddGalleryPhoto add_status = response.body();

                                        if (add_status != null && !add_status.RESULT.equals("FAILED")) {
                                            Snackbar.make(view, getString(R.string.text_photo_uploaded_succesful), 3000).setAction("Action", null).show();
                                            try {
                                                // On phones gallery_adapter is null and the call
                                                // throws; the exception is ignored.
                                                gallery_adapter.notifyDataSetChanged();
                                            } catch (Exception e) {
                                                //Nothing
                                            }
                                            gallery_processing_size = 0;
                                        } else {

                                            int arraySize = 0;
                                            if (add_status != null) arraySize = add_status.ERRORS.length;

                                            for (int e = 0; e < arraySize; e++) {
                                                Snackbar.make(view, getString(R.string.error_text) + " " + add_status.ERRORS[e], 3000).setAction("Action", null).show();
                                            }
                                            gallery_processing_size = 0;
                                        }
                                        avi.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onFailure(@NonNull Call<AddGalleryPhoto> call, @NonNull Throwable t) {
                                        Snackbar.make(view, getString(R.string.error_text) + " " + t.getMessage(), 3000).setAction("Action", null).show();
                                        avi.setVisibility(View.GONE);
                                        gallery_processing_size = 0;
                                    }
                                });
                            } catch (Exception e) {
                                Snackbar.make(view, getString(R.string.error_text) + " " + e.getMessage(), 3000).setAction("Action", null).show();
                                gallery_processing_size = 0;
                            }
                        });

                        // The camera opens again right away, without waiting for the upload, so
                        // the user can keep taking photos until cancelling the camera.
                        visual.openFastCapturing();

                    } else {
                        // Camera cancelled with no upload running: reload the part list and, on
                        // phones, rebuild the pager with the main-photo button hidden.
                        if (gallery_processing_size == 0) {
                            dataActions.getData();
                            if (!Device.IsTablet(window)) {
                                set_main_photo.setVisibility(View.GONE);
                                devicePlatform.loadListPhone();
                            } else {
                                dataActions.getData();
                            }
                        }
                        // Camera cancelled while an upload is still running: phones rebuild the
                        // pager from the current lists, tablets only report that an upload is in
                        // progress.
                        if (gallery_processing_size == 1) {
                            if (!Device.IsTablet(window)) {
                                set_main_photo.setVisibility(View.GONE);
                                devicePlatform.loadListPhone();
                            } else {
                                Snackbar.make(view, R.string.text_uploading_now, 3000).setAction("Action", null).show();
                            }
                        }
                    }

                }
        } else {
            // barcode scanner result
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            // Result of a barcode scan started by Scanner.startScan; the text goes into
            // qr_code_scanner, from which checkScan reads it.
            String scanContent = scanningResult.getContents();
            qr_code_scanner.setText(scanContent);
            scanner.checkScan();
        }

        } catch (Exception e) {
            // Any exception while handling a result ends here.
            Snackbar.make(view, R.string.text_uploading_now, 3000).setAction("Action", null).show();
            if (!Device.IsTablet(window)) {
                set_main_photo.setVisibility(View.VISIBLE);
                devicePlatform.loadListPhone();
             }

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // galerijos piešimas
        try {
            // gallery_adapter exists only on tablets after a gallery has loaded; in other cases
            // the call throws and the exception is ignored.
            gallery_adapter.notifyDataSetChanged();
        } catch (Exception e) {
            //Nothing
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // overridePendingTransition(0, 0) switches off the transition animation when the activity
        // is paused.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops the five-second connectivity checks from posting to a
        // destroyed activity; the wake lock is released only if its one-day timeout has not
        // already done so.
        timer.cancel();
        if (wl.isHeld()) wl.release();
    }

    /**
     * Sets the locale on the application resources and stores the language id, code and country in
     * the "SavingDATA" preferences, so the next getLocate restores them.
     */
    private void setLocate(String lang, String country, int id) {
        Resources res = getApplicationContext().getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.setLocale(new Locale(lang, country));
        res.updateConfiguration(conf, dm);
        SharedPreferences pref = getSharedPreferences("SavingDATA", Context.MODE_PRIVATE); // 0 - mode
        SharedPreferences.Editor saving = pref.edit();
        saving.putInt("language_id", id);
        saving.putString("language_value", lang);
        saving.putString("language_country", country);
        saving.apply();
    }

    /**
     * Falls back to language id 0, "lt" and "LT" when nothing is stored; passing them through
     * setLocate writes these defaults back on first run.
     */
    private void getLocate() {
        SharedPreferences pref = getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
        int language_id = pref.getInt("language_id", 0);
        language_value = pref.getString("language_value", "lt");
        String language_country = pref.getString("language_country", "LT");
        setLocate(language_value, language_country, language_id);
    }

    /**
     * One-time setup steps called in order from onCreate.
     */
    private class Loading {

        @SuppressLint("MissingPermission")
        private void prepareWindow(Window window) {

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Partial wake lock with a timeout of 24 × 60 × 60 × 1000 = 86,400,000 ms, so the
            // system releases it after at most one day; onDestroy releases it sooner.
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tag");
            wl.acquire(24 * 60 * 60 * 1000L);
            // The screen is kept on while the activity is visible; the flag is tied to this window
            // only.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(PhotoInsert.this, R.color.logo_primary));

            // check permissions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Each missing permission is requested on its own, with request codes of
                // CAMERA_REQUEST's current value, 110 and 120.
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{ Manifest.permission.CAMERA }, CAMERA_REQUEST);
                }
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 110);
                }
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{ android.Manifest.permission.READ_EXTERNAL_STORAGE }, 120);
                }
            }

            // different behavior TABLET/MOBILE
            if (Device.IsTablet(window)) {

                // landscape
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            } else {

                // portrait
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            }
        }

        /**
         * Binds views, sets the activity field and attaches every click listener of the screen;
         * must run after setContentView.
         */
        private void loadVariables() {

            // Assigned first because Device calls, closeKeyboard and the scanner use this field.
            activity = PhotoInsert.this;

            avi = findViewById(R.id.avi);
            view = findViewById(android.R.id.content);
            qr_code_scanner = findViewById(R.id.qr_code_scanner);

            swipe_list = findViewById(R.id.swipe_list);
            // Pull-to-refresh reruns the current search; getData stops the refresh indicator in
            // each of its outcomes.
            swipe_list.setOnRefreshListener(() -> {
                Snackbar.make(view, getString(R.string.text_please_wait_processing), 3000).setAction("Action", null).show();
                dataActions.getData();
            });

            view_pager = findViewById(R.id.view_pager);
            warning_internet = findViewById(R.id.warning_internet);
            warning_body = findViewById(R.id.warning_body);
            dropdown_list = findViewById(R.id.dropdown_list);
            // Reacts to a change of search type: with text already typed the keyboard is hidden,
            // with an empty search box it is forced open so the user can type.
            dropdown_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {

                    if (!edit_search.getText().toString().equals("")) {
                        InputMethodManager imm = (InputMethodManager) c.getSystemService(INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(edit_search.getWindowToken(), 0);
                        }
                    } else {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        }
                    }

                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    //nieko nedaro
                }
            });
            // Assigned after the dropdown listener but read by it only when it is called; the
            // dropdown adapter is set later in prepareAdditionalData, so no selection event comes
            // earlier.
            edit_search = findViewById(R.id.edit_search);

            set_main_photo = findViewById(R.id.set_main_photo);
            // Shows the spinner and asks setMainPhoto to mark the photo now on the pager;
            // setMainPhoto hides the spinner in both outcomes.
            set_main_photo.setOnClickListener(v -> {
                visual.showLoading(true);
                dataActions.setMainPhoto();
            });

            text_please = findViewById(R.id.text_please);

            // gallery popup : comment
            RelativeLayout tab_btn_1 = findViewById(R.id.tab_btn_1);
            // Comment popup: prefilled with the stored comment of the selected part and saved
            // through saveInformation.
            tab_btn_1.setOnClickListener(v -> {

                // selected_part_barcode is only non-null after galleryUpdate has run for a list
                // click.
                if (selected_part_barcode != null) {

                    // Create popup
                    LayoutInflater layoutInflaterAndroid = LayoutInflater.from(c);
                    View mView = layoutInflaterAndroid.inflate(R.layout.user_popup_edit, null);
                    AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(c);
                    alertDialogBuilderUserInput.setView(mView);

                    TextView pop_frame_name = mView.findViewById(R.id.frame_name);
                    TextView pop_text_comment = mView.findViewById(R.id.text_comment);
                    EditText pop_edit_comment = mView.findViewById(R.id.edit_comment);
                    Button pop_button_save = mView.findViewById(R.id.button_save);
                    Button pop_button_cancel = mView.findViewById(R.id.button_cancel);

                    // populate data to the popup
                    pop_frame_name.setText(getString(R.string.text_part_comment_insert));

                    pop_text_comment.setVisibility(View.VISIBLE);
                    pop_edit_comment.setVisibility(View.VISIBLE);

                    try {
                        // The check passes for any non-negative index; a stored empty comment
                        // leaves the field blank, and an index error shows a Snackbar instead of
                        // crashing.
                        if (selected_position == 0 || selected_position > 0) {
                            if (!part_edit_comment.get(selected_position).equals("")) pop_edit_comment.setText(part_edit_comment.get(selected_position));
                        }
                    } catch (Exception e) {
                        visual.showSnackBar(getString(R.string.error_text) + " " + e.getMessage(), 3000);
                    }

                    final AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                    alertDialogAndroid.show();

                    // Clicking the "save" button
                    pop_button_save.setOnClickListener(v1 -> {
                        // Only the comment is sent; rating, manufacturer and logistics are passed
                        // as null.
                        dataActions.saveInformation(selected_part_id, null, pop_edit_comment.getText().toString(), null, null, null);
                        alertDialogAndroid.dismiss();
                    });

                    // Clicking the "back" button
                    pop_button_cancel.setOnClickListener(v12 -> alertDialogAndroid.dismiss());

                    // White background for the edit popup.
                    ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.white));
                    alertDialogAndroid.getWindow().setBackgroundDrawable(colorDrawable);

                } else {
                    visual.showSnackBar(getString(R.string.error_not_selected_part), 3000);
                }

            });

            // gallery popup : manufacturer
            RelativeLayout tab_btn_2 = findViewById(R.id.tab_btn_2);
            // Manufacturer popup: a spinner of manufacturers loaded from the server plus a
            // manufacturer code field, saved through saveInformation.
            tab_btn_2.setOnClickListener(v -> {

                if (selected_part_barcode != null) {

                    // load popup
                    LayoutInflater layoutInflaterAndroid = LayoutInflater.from(c);
                    View mView = layoutInflaterAndroid.inflate(R.layout.user_popup_edit, null);
                    AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(c);
                    alertDialogBuilderUserInput.setView(mView);

                    TextView pop_frame_name = mView.findViewById(R.id.frame_name);
                    TextView pop_text_code = mView.findViewById(R.id.text_code);
                    EditText pop_edit_code = mView.findViewById(R.id.edit_code);
                    Spinner pop_select_brand = mView.findViewById(R.id.select_brand);
                    Button pop_button_save = mView.findViewById(R.id.button_save);
                    Button pop_button_cancel = mView.findViewById(R.id.button_cancel);

                    // populate data to the popup
                    pop_frame_name.setText(getString(R.string.text_part_manufacture_select));
                    // Held in an array so the spinner listener can write it. It receives
                    // the id of the chosen row's manufacturer, 0 for the placeholder row.
                    final int[] selected_manufacture_id = new int[1];

                    // Row 0 of list is a placeholder, so spinner row i matches list_id entry i -
                    // 1; list_id starts empty and is filled when the response arrives.
                    List<String> list = new ArrayList<>();
                    ArrayList<Integer> list_id = new ArrayList<>();
                    list.add(getString(R.string.text_part_not_select_manufacturer));

                    pop_text_code.setVisibility(View.VISIBLE);
                    pop_edit_code.setVisibility(View.VISIBLE);
                    pop_select_brand.setVisibility(View.VISIBLE);

                    // Prefills the code when the stored value is not empty.
                    if (selected_position == 0 || selected_position > 0) {
                        if (!part_edit_manufacturer_code.get(selected_position).equals("")) pop_edit_code.setText(part_edit_manufacturer_code.get(selected_position));
                    }

                    pop_select_brand.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                            // Child 0 is the view the spinner shows for the selected row; it is
                            // styled grey at 18 on every selection. Selecting row 3 stores
                            // list_id.get(2), and row 0 stores 0.
                            TextView selectedText = (TextView) adapterView.getChildAt(0);
                            // change the color
                            selectedText.setTextColor(getResources().getColor(R.color.silver_dark));
                            // change the size
                            selectedText.setTextSize(18);
                            // populate value
                            selected_manufacture_id[0] = i == 0 ? 0 : list_id.get(i - 1);
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                            //nieko nedaro
                        }
                    });

                    // The manufacturer list loads asynchronously, so the popup appears first with
                    // only the placeholder and fills in when the response arrives.
                    String device_build_number = Device.getSerialNumber(activity);
                    APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
                    Call<GetManufacturers> call = apiInterface.get_manufacturers("AE-Android-App", device_build_number, language_value);
                    call.enqueue(new Callback<GetManufacturers>() {
                        @Override
                        public void onResponse(@NonNull Call<GetManufacturers> call, @NonNull Response<GetManufacturers> response) {
                            GetManufacturers manufacturers_List = response.body();
                            // Only a STATUS of "SUCCESS" fills the spinner; otherwise, and on
                            // failure, it keeps only the placeholder and saving sends "0".
                            if (manufacturers_List != null && manufacturers_List.STATUS.equals("SUCCESS")) {

                                int manufacturer_count = manufacturers_List.MANUFACTURER.size();
                                for (int i = 0; i < manufacturer_count; i++) {
                                    list_id.add(manufacturers_List.MANUFACTURER.get(i).id);
                                    list.add(manufacturers_List.MANUFACTURER.get(i).name);
                                }

                                ArrayAdapter<String> brandAdapter = new ArrayAdapter<>(PhotoInsert.this, android.R.layout.simple_spinner_item, list);
                                brandAdapter.setDropDownViewResource(R.layout.simple_spinner_custom);
                                pop_select_brand.setAdapter(brandAdapter);

                                // A stored id is parsed and looked up in list_id; the match is
                                // shifted by one for the placeholder. Example: id 7 found at
                                // list_id index 3 selects row 4; an id not in the list gives -1
                                // and selects row 0.
                                if (!part_edit_manufacturer_id.get(selected_position).equals("")) {
                                    int position_list = list_id.indexOf(Integer.parseInt(part_edit_manufacturer_id.get(selected_position)));
                                    pop_select_brand.setSelection(position_list+1);
                                }

                            }

                        }
                        @Override
                        public void onFailure(@NonNull Call<GetManufacturers> call, @NonNull Throwable t) {
                        }
                    });

                    final AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                    alertDialogAndroid.show();

                    pop_button_save.setOnClickListener(v13 -> {
                        // The manufacturer id is sent as a string, "0" when the placeholder is
                        // chosen, along with the code; rating, comment and logistics are null.
                        dataActions.saveInformation(selected_part_id, null,null, String.valueOf(selected_manufacture_id[0]), pop_edit_code.getText().toString(), null);
                        alertDialogAndroid.dismiss();
                    });

                    // Clicking the "back" button
                    pop_button_cancel.setOnClickListener(v14 -> alertDialogAndroid.dismiss());

                    ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.white));
                    alertDialogAndroid.getWindow().setBackgroundDrawable(colorDrawable);

                } else {
                    visual.showSnackBar(getString(R.string.error_not_selected_part), 3000);
                }

            });

            // part popup : details
            RelativeLayout tab_btn_3 = findViewById(R.id.tab_btn_3);
            // Logistics popup: quality rating, weight with unit, three dimensions with unit, saved
            // as one combined logistics string. The whole body sits in a try, so an exception
            // shows a Snackbar instead of crashing.
            tab_btn_3.setOnClickListener(v -> {
                try {
                    if (selected_part_barcode != null) {

                        // load popup
                        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(c);

                        View mView = layoutInflaterAndroid.inflate(R.layout.user_popup_edit, null);
                        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(c);
                        alertDialogBuilderUserInput.setView(mView);

                        TextView pop_frame_name = mView.findViewById(R.id.frame_name);
                        Spinner pop_select_part_1 = mView.findViewById(R.id.select_part_1);

                        TextView pop_text_weight = mView.findViewById(R.id.text_weight);
                        EditText pop_edit_weight = mView.findViewById(R.id.edit_weight);

                        Spinner pop_select_part_2 = mView.findViewById(R.id.select_part_2);

                        TextView pop_text_data_1 = mView.findViewById(R.id.text_data_1);
                        EditText pop_edit_data_1 = mView.findViewById(R.id.edit_data_1);

                        TextView pop_text_data_2 = mView.findViewById(R.id.text_data_2);
                        EditText pop_edit_data_2 = mView.findViewById(R.id.edit_data_2);

                        TextView pop_text_data_3 = mView.findViewById(R.id.text_data_3);
                        EditText pop_edit_data_3 = mView.findViewById(R.id.edit_data_3);

                        // rating
                        final int[] rating_value = {0};
                        // Holds the number of lit stars, 0 to 5; it stays 0 when no star is set.
                        ConstraintLayout rating_bg = mView.findViewById(R.id.rating_bg);
                        ImageButton rating_1 = mView.findViewById(R.id.rating_1);
                        ImageButton rating_2 = mView.findViewById(R.id.rating_2);
                        ImageButton rating_3 = mView.findViewById(R.id.rating_3);
                        ImageButton rating_4 = mView.findViewById(R.id.rating_4);
                        ImageButton rating_5 = mView.findViewById(R.id.rating_5);

                        Button pop_button_save = mView.findViewById(R.id.button_save);
                        Button pop_button_cancel = mView.findViewById(R.id.button_cancel);

                        // populate data to the popup
                        pop_frame_name.setText(getString(R.string.text_part_transportation_info));

                        pop_select_part_1.setVisibility(View.VISIBLE);

                        pop_text_weight.setVisibility(View.VISIBLE);
                        pop_edit_weight.setVisibility(View.VISIBLE);

                        pop_edit_data_1.setVisibility(View.VISIBLE);
                        pop_edit_data_2.setVisibility(View.VISIBLE);
                        pop_edit_data_3.setVisibility(View.VISIBLE);

                        pop_text_data_1.setVisibility(View.VISIBLE);
                        pop_text_data_2.setVisibility(View.VISIBLE);
                        pop_text_data_3.setVisibility(View.VISIBLE);

                        pop_select_part_2.setVisibility(View.VISIBLE);

                        rating_bg.setVisibility(View.VISIBLE);

                        // A stored quality of "1" to "5" lights that many stars and sets
                        // rating_value; any other value leaves the stars as the layout has them
                        // and the rating at 0.
                        if (selected_position == 0 || selected_position > 0) {
                            if (part_edit_quality.get(selected_position).equals("1")) {
                                rating_1.setImageResource(R.drawable.rating_1);
                                rating_2.setImageResource(R.drawable.rating_0);
                                rating_3.setImageResource(R.drawable.rating_0);
                                rating_4.setImageResource(R.drawable.rating_0);
                                rating_5.setImageResource(R.drawable.rating_0);
                                rating_value[0] = 1;
                            }
                            if (part_edit_quality.get(selected_position).equals("2")) {
                                rating_1.setImageResource(R.drawable.rating_1);
                                rating_2.setImageResource(R.drawable.rating_1);
                                rating_3.setImageResource(R.drawable.rating_0);
                                rating_4.setImageResource(R.drawable.rating_0);
                                rating_5.setImageResource(R.drawable.rating_0);
                                rating_value[0] = 2;
                            }
                            if (part_edit_quality.get(selected_position).equals("3")) {
                                rating_1.setImageResource(R.drawable.rating_1);
                                rating_2.setImageResource(R.drawable.rating_1);
                                rating_3.setImageResource(R.drawable.rating_1);
                                rating_4.setImageResource(R.drawable.rating_0);
                                rating_5.setImageResource(R.drawable.rating_0);
                                rating_value[0] = 3;
                            }
                            if (part_edit_quality.get(selected_position).equals("4")) {
                                rating_1.setImageResource(R.drawable.rating_1);
                                rating_2.setImageResource(R.drawable.rating_1);
                                rating_3.setImageResource(R.drawable.rating_1);
                                rating_4.setImageResource(R.drawable.rating_1);
                                rating_5.setImageResource(R.drawable.rating_0);
                                rating_value[0] = 4;
                            }
                            if (part_edit_quality.get(selected_position).equals("5")) {
                                rating_1.setImageResource(R.drawable.rating_1);
                                rating_2.setImageResource(R.drawable.rating_1);
                                rating_3.setImageResource(R.drawable.rating_1);
                                rating_4.setImageResource(R.drawable.rating_1);
                                rating_5.setImageResource(R.drawable.rating_1);
                                rating_value[0] = 5;
                            }
                            // A stored "0" counts as no value and leaves the field empty.
                            if (!part_edit_logist_weight.get(selected_position).equals("0")) pop_edit_weight.setText(part_edit_logist_weight.get(selected_position));
                            if (!part_edit_logist_length.get(selected_position).equals("0")) pop_edit_data_1.setText(part_edit_logist_length.get(selected_position));
                            if (!part_edit_logist_width.get(selected_position).equals("0")) pop_edit_data_2.setText(part_edit_logist_width.get(selected_position));
                            if (!part_edit_logist_height.get(selected_position).equals("0")) pop_edit_data_3.setText(part_edit_logist_height.get(selected_position));
                        }

                        // Each star press lights every star up to and including itself and dims
                        // the rest; pressing star 3 sets the rating to 3.
                        rating_1.setOnClickListener(v15 -> {
                            rating_1.setImageResource(R.drawable.rating_1);
                            rating_2.setImageResource(R.drawable.rating_0);
                            rating_3.setImageResource(R.drawable.rating_0);
                            rating_4.setImageResource(R.drawable.rating_0);
                            rating_5.setImageResource(R.drawable.rating_0);
                            rating_value[0] = 1;
                        });

                        rating_2.setOnClickListener(v16 -> {
                            rating_1.setImageResource(R.drawable.rating_1);
                            rating_2.setImageResource(R.drawable.rating_1);
                            rating_3.setImageResource(R.drawable.rating_0);
                            rating_4.setImageResource(R.drawable.rating_0);
                            rating_5.setImageResource(R.drawable.rating_0);
                            rating_value[0] = 2;
                        });

                        rating_3.setOnClickListener(v17 -> {
                            rating_1.setImageResource(R.drawable.rating_1);
                            rating_2.setImageResource(R.drawable.rating_1);
                            rating_3.setImageResource(R.drawable.rating_1);
                            rating_4.setImageResource(R.drawable.rating_0);
                            rating_5.setImageResource(R.drawable.rating_0);
                            rating_value[0] = 3;
                        });

                        rating_4.setOnClickListener(v18 -> {
                            rating_1.setImageResource(R.drawable.rating_1);
                            rating_2.setImageResource(R.drawable.rating_1);
                            rating_3.setImageResource(R.drawable.rating_1);
                            rating_4.setImageResource(R.drawable.rating_1);
                            rating_5.setImageResource(R.drawable.rating_0);
                            rating_value[0] = 4;
                        });

                        rating_5.setOnClickListener(v19 -> {
                            rating_1.setImageResource(R.drawable.rating_1);
                            rating_2.setImageResource(R.drawable.rating_1);
                            rating_3.setImageResource(R.drawable.rating_1);
                            rating_4.setImageResource(R.drawable.rating_1);
                            rating_5.setImageResource(R.drawable.rating_1);
                            rating_value[0] = 5;
                        });

                        // Styles the selected row grey at 18 each time a row is chosen, like the
                        // manufacturer spinner.
                        pop_select_part_1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                                TextView selectedText = (TextView) adapterView.getChildAt(0);
                                // change the color
                                selectedText.setTextColor(getResources().getColor(R.color.silver_dark));
                                // change the size
                                selectedText.setTextSize(18);
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {
                                //nieko nedaro
                            }
                        });

                        pop_select_part_2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
                                TextView selectedText = (TextView) adapterView.getChildAt(0);
                                // change the color
                                selectedText.setTextColor(getResources().getColor(R.color.silver_dark));
                                // change the size
                                selectedText.setTextSize(18);
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {
                                //nieko nedaro
                            }
                        });

                        // Weight units: row 0 is a prompt, row 1 grams, row 2 kilograms; the save
                        // handler maps rows 1 and 2 back to "gr" and "kg".
                        List<String> mar_list = new ArrayList<>();
                        mar_list.add(getString(R.string.text_select_weight_pcs));
                        mar_list.add(getString(R.string.text_grams));
                        mar_list.add(getString(R.string.text_kilograms));

                        ArrayAdapter<String> matAdapter = new ArrayAdapter<>(PhotoInsert.this, android.R.layout.simple_spinner_item, mar_list);
                        matAdapter.setDropDownViewResource(R.layout.simple_spinner_custom);
                        pop_select_part_1.setAdapter(matAdapter);

                        // Only "gr" or "kg" preselect a row; any other stored unit leaves the
                        // prompt shown.
                        if (part_edit_logist_weight_unit.get(selected_position).equals("gr")) {
                            pop_select_part_1.setSelection(1);
                        }

                        if (part_edit_logist_weight_unit.get(selected_position).equals("kg")) {
                            pop_select_part_1.setSelection(2);
                        }

                        // Dimension units: row 0 prompt, then mm, cm and m in rows 1 to 3,
                        // matching the codes the save handler writes.
                        List<String> mar2_list = new ArrayList<>();
                        mar2_list.add(getString(R.string.text_please_select_mat));
                        mar2_list.add(getString(R.string.text_mm));
                        mar2_list.add(getString(R.string.text_cm));
                        mar2_list.add(getString(R.string.text_m));

                        ArrayAdapter<String> mat2Adapter = new ArrayAdapter<>(PhotoInsert.this, android.R.layout.simple_spinner_item, mar2_list);
                        mat2Adapter.setDropDownViewResource(R.layout.simple_spinner_custom);
                        pop_select_part_2.setAdapter(mat2Adapter);

                        // Stored "mm", "cm" or "m" preselect rows 1, 2 or 3; any other value
                        // leaves the prompt.
                        if (part_edit_logist_dimensions_unit.get(selected_position).equals("mm")) {
                            pop_select_part_2.setSelection(1);
                        }

                        if (part_edit_logist_dimensions_unit.get(selected_position).equals("cm")) {
                            pop_select_part_2.setSelection(2);
                        }

                        if (part_edit_logist_dimensions_unit.get(selected_position).equals("m")) {
                            pop_select_part_2.setSelection(3);
                        }

                        // populate data to the popup - END

                        final AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                        alertDialogAndroid.show();

                        // Clicking the "save" button
                        pop_button_save.setOnClickListener(v110 -> {

                            // Returns position of element selected in spinner
                            int mar_list_pos = pop_select_part_1.getSelectedItemPosition();
                            // A prompt row gives an empty unit code.
                            String mar_list_value = "";
                            int mar2_list_pos = pop_select_part_2.getSelectedItemPosition();
                            String mar2_list_value = "";

                            if (mar_list_pos == 1) mar_list_value = "gr";
                            if (mar_list_pos == 2) mar_list_value = "kg";

                            if (mar2_list_pos == 1) mar2_list_value = "mm";
                            if (mar2_list_pos == 2) mar2_list_value = "cm";
                            if (mar2_list_pos == 3) mar2_list_value = "m";

                            // Six fields joined with ";" in the order weight unit, weight,
                            // dimension unit, length, width, height. Example: kg, 2.5, cm, 30, 20,
                            // 10 gives "kg;2.5;cm;30;20;10"; with no units chosen it gives
                            // ";2.5;;30;20;10".
                            String logistics = mar_list_value + ";" + pop_edit_weight.getText().toString() + ";" + mar2_list_value + ";" + pop_edit_data_1.getText().toString() + ";" + pop_edit_data_2.getText().toString() + ";" + pop_edit_data_3.getText().toString();

                            // The rating goes as a string, "0" when no star was chosen; comment
                            // and manufacturer fields are null.
                            dataActions.saveInformation(selected_part_id, String.valueOf(rating_value[0]), null, null, null, logistics);
                            alertDialogAndroid.dismiss();
                        });

                        // Clicking the "back" button
                        pop_button_cancel.setOnClickListener(v111 -> alertDialogAndroid.dismiss());

                        ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.white));
                        alertDialogAndroid.getWindow().setBackgroundDrawable(colorDrawable);

                    } else {
                        visual.showSnackBar(getString(R.string.error_not_selected_part), 3000);
                    }
                } catch (Exception e) {
                    visual.showSnackBar(getString(R.string.error_text) + " " + e.getMessage(), 3000);
                }
            });

            // photo edit
            RelativeLayout tab_btn_4 = findViewById(R.id.tab_btn_4);
            tab_btn_4.setOnClickListener(v -> {

                // Needs a selected part and at least one loaded photo, since the current pager
                // item is used as an index into gallery_ids.
                if (selected_part_barcode != null && gallery_images.size() > 0) {

                    visual.showLoading(true);

                        APIInterface apiInterface = APIClient2.getClient().create(APIInterface.class);
                        // Asks for the gallery of the selected part, passing the id of the photo
                        // now on the pager.
                        Call<GetGallery> calls = apiInterface.get_gallery("AE-Android-App", selected_part_barcode, null, null, null, "json", gallery_ids.get(view_pager.getCurrentItem())+"", language_value);
                        calls.enqueue(new Callback<GetGallery>() {
                            @Override
                            public void onResponse(@NonNull Call<GetGallery> call, @NonNull Response<GetGallery> response) {
                                try {
                                    GetGallery galleryList = response.body();
                                    // The editor opens on the current pager item only when the
                                    // response lists at least one photo; otherwise only the
                                    // spinner is hidden.
                                    if (galleryList != null) {
                                        if (galleryList.PHOTOS.size() > 0) {
                                            photoActions.editPhoto(view_pager.getCurrentItem());
                                        }
                                    }
                                } catch (Exception e) {
                                    visual.showSnackBar(getString(R.string.error_text) + " " + e.getMessage(), 3000);
                                }
                                visual.showLoading(false);
                            }
                            @Override
                            public void onFailure(@NonNull Call<GetGallery> call, @NonNull Throwable t) {
                                visual.showLoading(false);
                                // On failure the message tells an offline device apart from other
                                // errors.
                                if (Device.IsConnected(activity)) {
                                    visual.showSnackBar(getString(R.string.error_text) + " " + t.getMessage(), 3000);
                                } else {
                                    visual.showSnackBar(getString(R.string.error_no_internet), 3000);
                                }
                            }
                        });

                } else {
                    visual.showSnackBar(getString(R.string.error_not_selected_photo_or_part), 3000);
                }
            });

            // photo insert
            RelativeLayout tab_btn_5 = findViewById(R.id.tab_btn_5);
            tab_btn_5.setOnClickListener(v -> {
                // Offers three choices: capture then edit, fast capture, or pick from the gallery.
                if (selected_part_barcode != null) {

                    AlertDialog.Builder pictureDialog = new AlertDialog.Builder(PhotoInsert.this);
                    pictureDialog.setTitle(getString(R.string.text_choose));
                    String[] pictureDialogItems = {getString(R.string.text_take_photo), getString(R.string.text_take_photo_fast), getString(R.string.text_select_from_gallery)};
                    pictureDialog.setItems(pictureDialogItems, (dialog, which) -> {
                        switch (which) {
                            case 0 :
                                // The mode is set before the launch because onActivityResult reads
                                // CAMERA_REQUEST when the result returns, and the launch itself
                                // uses it as request code.
                                CAMERA_REQUEST = 100;
                                // get photo
                                // create photo name and path
                                Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // If no camera app can handle the intent, nothing happens.
                                if (pictureIntent.resolveActivity(getPackageManager()) != null) {

                                    File photoFile = null;

                                    try {

                                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                                        String imageFileName = "IMG_" + timeStamp + "_";

                                        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                                        // createTempFile adds a unique number between the prefix
                                        // and ".jpg", so two photos taken within the same second
                                        // still get separate files in the app's own pictures
                                        // folder.
                                        photoFile = File.createTempFile(imageFileName, ".jpg", storageDir);
                                        imageFilePath = photoFile.getAbsolutePath();

                                    } catch (IOException ex) {
                                        // Error occurred while creating the File
                                    }

                                    // Continue only if the File was successfully created
                                    if (photoFile != null) {
                                        // The camera app gets a content Uri from the FileProvider,
                                        // so it can write to the app's file; the authority must
                                        // match the provider the app declares. If file creation
                                        // failed, photoFile stays null and the camera is not
                                        // started.
                                        Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), "eu.raldeza.raldeza.provider", photoFile);
                                        pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                                        // opens camera activity, depending on input value
                                        startActivityForResult(pictureIntent, CAMERA_REQUEST);
                                    }

                                }

                                break;

                            case 1 :
                                // get photo - fast
                                CAMERA_REQUEST = 101;

                                // create photo name and path
                                Intent pictureIntentFast = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // Same temp-file and launch steps as option 0, with mode 101 so
                                // the result goes to the fast-capture branch.
                                if (pictureIntentFast.resolveActivity(getPackageManager()) != null) {

                                    File photoFile = null;

                                    try {

                                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                                        String imageFileName = "IMG_" + timeStamp + "_";

                                        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                                        photoFile = File.createTempFile(imageFileName, ".jpg", storageDir);
                                        imageFilePath = photoFile.getAbsolutePath();

                                    } catch (IOException ex) {
                                        // Error occurred while creating the File
                                    }

                                    // Continue only if the File was successfully created
                                    if (photoFile != null) {
                                        Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), "eu.raldeza.raldeza.provider", photoFile);
                                        pictureIntentFast.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                                        // opens camera activity, depending on input value
                                        startActivityForResult(pictureIntentFast, CAMERA_REQUEST);
                                    }
                                }
                                break;

                            case 2 :
                                // The picker opens a chooser for any image type and returns a
                                // content Uri in the result data.
                                Intent intent = new Intent();
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);
                                // The PICK_IMAGE result is handled in the branch of the current
                                // capture mode, so the pick sets the mode whose popup shows it.
                                CAMERA_REQUEST = 100;
                                startActivityForResult(Intent.createChooser(intent, getString(R.string.text_select_photo)), PICK_IMAGE);
                                break;
                        }
                    });
                    pictureDialog.show();

                } else {
                    visual.showSnackBar(getString(R.string.error_not_selected_part), 3000);
                }

            });

            detail_list = findViewById(R.id.detail_list);
            // Tapping a part loads its gallery; the position is the index into the parallel part
            // lists.
            detail_list.setOnItemClickListener((adapterView, view, i, l) -> dataActions.galleryUpdate(i));

            ImageButton search_btn = findViewById(R.id.search_btn);
            // Search button: hides the keyboard, shows the spinner and runs getData with the
            // current type and text.
            search_btn.setOnClickListener(v -> {
                // hide keyboard
                InputMethodManager imm = (InputMethodManager) c.getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(edit_search.getWindowToken(), 0);
                }
                visual.showLoading(true);
                dataActions.getData();
            });

            FloatingActionButton fab = findViewById(R.id.fab);
            // The floating button closes the activity.
            fab.setOnClickListener(view -> finish());

            FloatingActionButton qr_code = findViewById(R.id.qr_code);
            qr_code.setOnClickListener(view -> {
                // Starts a barcode scan; its result returns through onActivityResult.
                scanner.startScan();
            });

            // Focus moves to the content root so no text field keeps it, and the keyboard is then
            // closed.
            view.setFocusableInTouchMode(true);
            view.requestFocus();

            visual.closeKeyboard();

        }

        /**
         * Fills the search-type dropdown and, when the activity was opened with a part id, starts
         * a search for it.
         */
        private void prepareAdditionalData() {

            // default values to specific dropdown lists
            List<String> list = new ArrayList<>();
            // Row order matters: getData maps these labels to search types, and row 2 (PART) is
            // selected by the intent path below and by scans.
            list.add("AUTO");
            list.add("EVENT");
            list.add("PART");

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(PhotoInsert.this, android.R.layout.simple_spinner_item, list);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            dropdown_list.setAdapter(dataAdapter);

            // activity intent
            Intent intent = getIntent();
            try {
                // When the extra is missing, getStringExtra gives null and toString throws; the
                // catch only logs, so the screen opens with no search. A non-empty id selects PART
                // and searches for it.
                String partID = intent.getStringExtra("partID").toString();
                if (!partID.equals("")) {
                    edit_search.setText(partID);
                    dropdown_list.setSelection(2);
                    dataActions.getData();
                }
            } catch (Exception e) {
                Log.d("ZS_LOG", "Klaida => "+ e.getMessage());
            }
        }

        /**
         * Reports a notification as handled to the server when the activity was opened from a task
         * notification.
         */
        private void checkingNotified() {

            // checking if notified
            Intent intent = getIntent();
            SharedPreferences prefs = getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
            int my_user_id = prefs.getInt("user_id", 0);
            int check_notify_id = intent.getIntExtra("tasks_notif_id", 0);

            int check_user_id = intent.getIntExtra("tasks_notif_user_id", 0);
            boolean check_notified = intent.getBooleanExtra("tasks_notified", false);
            // The call is made when the notified flag is set or the notification's user id equals
            // the stored user id. With no extras and no stored user id both ids are 0, so the call
            // is still sent, with notification id 0.
            if (check_notified || check_user_id == my_user_id) {

                String device_build_number = Device.getSerialNumber(activity);
                APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
                Call<SysItemNotified> call = apiInterface.sys_notified("AE-Android-App", device_build_number, check_notify_id, language_value);
                call.enqueue(new Callback<SysItemNotified>() {
                    @Override
                    public void onResponse(@NonNull Call<SysItemNotified> call, @NonNull Response<SysItemNotified> response) {
                        SysItemNotified notifList = response.body();
                        // Errors are shown one Snackbar each, for 2000 ms; a successful response
                        // shows nothing.
                        if (notifList == null || !notifList.STATUS.equals("SUCCESS")) {
                            int arraySize = 0;
                            if (notifList != null) {
                                arraySize = notifList.ERRORS.length;
                            }
                            for (int e = 0; e < arraySize; e++) {
                                visual.showSnackBar(notifList.ERRORS[e] + "", 2000);
                            }
                        }
                    }
                    @Override
                    public void onFailure(@NonNull Call<SysItemNotified> call, @NonNull Throwable t) {
                    }
                });
            }
         }

        private void checkingThread() {
            // The timer task runs at once and then every 5 × 1000 = 5000 ms on the timer's own
            // thread, so the view change is posted to the UI thread.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    // check if app is online
                    runOnUiThread(() -> {
                        if (Device.IsConnected(activity)) {
                            warning_internet.setVisibility(View.GONE);
                        } else {
                            warning_internet.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }, 0, 5 * 1000);
        }

    }

    /**
     * Small UI helpers shared by the rest of the class.
     */
    private class Visual {
        @SuppressLint("SetTextI18n")
        private void showSnackBar(String message, int showTime) {
            Snackbar.make(view, message, showTime).setAction("Action", null).show();
        }

        /**
         * true shows the main spinner and false hides it.
         */
        private void showLoading(boolean status) {
            if (status) avi.setVisibility(View.VISIBLE);
            if (!status) avi.setVisibility(View.GONE);
        }

        /**
         * Hides the keyboard for whichever view has focus; with no focused view nothing happens.
         */
        private void closeKeyboard() {
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        /**
         * Restarts the camera for fast capture with the same temp-file steps as the picture
         * dialog; CAMERA_REQUEST is still 101 when called from the fast branch, so the result
         * returns there and the loop continues.
         */
        private void openFastCapturing() {
            // opens fast capturing
            Intent pictureIntentFast = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (pictureIntentFast.resolveActivity(getPackageManager()) != null) {

                File photoFile = null;
                try {

                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                    String imageFileName = "IMG_" + timeStamp + "_";

                    File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    photoFile = File.createTempFile(imageFileName, ".jpg", storageDir);
                    imageFilePath = photoFile.getAbsolutePath();

                } catch (IOException ex) {
                    // Error occurred while creating the File
                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), "eu.raldeza.raldeza.provider", photoFile);
                    pictureIntentFast.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                    // opens camera activity, depending on input value
                    startActivityForResult(pictureIntentFast, CAMERA_REQUEST);
                }
            }
        }

    }

    /**
     * Network actions for parts and gallery photos; each success path that changes server data
     * ends by calling getData to reload the list.
     */
    private class DataActions {

        /**
         * Empties every part and gallery list together, keeping the parallel lists the same
         * length.
         */
        private void clearData() {
            // values
            part_id.clear();
            part_code.clear();
            part_barcode.clear();
            part_photo_count.clear();
            part_name.clear();
            part_updated_at.clear();
            part_auto_params.clear();
            part_edit_quality.clear();
            part_edit_comment.clear();
            part_edit_manufacturer_id.clear();
            part_edit_manufacturer_code.clear();
            part_edit_logist_height.clear();
            part_edit_logist_weight.clear();
            part_edit_logist_width.clear();
            part_edit_logist_length.clear();
            part_edit_logist_dimensions_unit.clear();
            part_edit_logist_weight_unit.clear();
            // galerija
            gallery_ids.clear();
            gallery_images.clear();
            gallery_main.clear();
        }

        /**
         * Runs a part search: shows the spinner, empties the lists, hides the gallery views, then
         * fills the lists from the server and rebuilds the part list.
         */
        private void getData() {
            visual.showLoading(true);
            dataActions.clearData();

            // Tablets show the hint text in place of the pager; phones hide the whole gallery
            // container.
            if (Device.IsTablet(window)) {

                text_please.setVisibility(View.VISIBLE);
                view_pager.setVisibility(View.GONE);
                set_main_photo.setVisibility(View.GONE);

            } else {

                view_pager.setVisibility(View.GONE);
                set_main_photo.setVisibility(View.GONE);
                layout_gallery_container.setVisibility(View.GONE);

            }

            //sarasas
            String selected_type = "";
            // Maps the dropdown label to the type sent to the server: AUTO to "car", EVENT to
            // "event", PART to "part"; any other label sends "".
            if (dropdown_list.getSelectedItem().toString().equals("AUTO")) selected_type = "car";
            if (dropdown_list.getSelectedItem().toString().equals("EVENT")) selected_type = "event";
            if (dropdown_list.getSelectedItem().toString().equals("PART")) selected_type = "part";

            String final_type = selected_type;
            // The background task only builds and enqueues the call; the search text is read from
            // edit_search when the task runs.
            AsyncTask.execute(() -> {

                try {
                    String device_build_number = Device.getSerialNumber(activity);
                    APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
                    Call<PartsBy> call = apiInterface.get_parts_by("AE-Android-App", device_build_number, final_type, edit_search.getText().toString(), "all", language_value);
                    call.enqueue(new Callback<PartsBy>() {
                        @Override
                        public void onResponse(@NonNull Call<PartsBy> call, @NonNull Response<PartsBy> response) {

                            PartsBy parts_List = response.body();
                            // Success requires a body with STATUS "SUCCESS"; otherwise each entry
                            // of ERRORS is shown.
                            if (parts_List != null && parts_List.STATUS.equals("SUCCESS")) {

                                // arba yra rezultatas, arba ne
                                if (parts_List.PARTS.size() > 0) {
                                    //rezultatas yra
                                    warning_body.setVisibility(View.GONE);

                                    if (Device.IsTablet(window)) {

                                        LinearLayout search_body = findViewById(R.id.search_body);
                                        search_body.setVisibility(View.VISIBLE);

                                    } else {
                                        layout_gallery_container.setVisibility(View.GONE);
                                    }

                                } else {
                                    //rezultato nera
                                    warning_body.setVisibility(View.VISIBLE);

                                    if (Device.IsTablet(window)) {

                                        LinearLayout search_body = findViewById(R.id.search_body);
                                        search_body.setVisibility(View.GONE);

                                    } else {
                                        layout_gallery_container.setVisibility(View.GONE);
                                    }

                                    visual.showSnackBar(getString(R.string.error_part_not_found) + dropdown_list.getSelectedItem().toString() + " " + edit_search.getText().toString() + getString(R.string.error_part_not_found_2), 3000);
                                }

                                // Each part adds one entry to every list in the same order,
                                // keeping index i aligned across them; numbers go in through
                                // String.valueOf so the popups can compare them as text.
                                for (int p = 0; p < parts_List.PARTS.size(); p++) {
                                    part_id.add(String.valueOf(parts_List.PARTS.get(p).id));
                                    part_code.add(parts_List.PARTS.get(p).code);
                                    part_barcode.add(parts_List.PARTS.get(p).barcode);
                                    part_photo_count.add(String.valueOf(parts_List.PARTS.get(p).photo_count));
                                    part_name.add(parts_List.PARTS.get(p).name);
                                    part_updated_at.add(parts_List.PARTS.get(p).updated_at);
                                    part_auto_params.add(parts_List.PARTS.get(p).auto_params);
                                    part_edit_quality.add(String.valueOf(parts_List.PARTS.get(p).editable.quality));
                                    part_edit_comment.add(parts_List.PARTS.get(p).editable.comment);
                                    part_edit_manufacturer_id.add(String.valueOf(parts_List.PARTS.get(p).editable.manufacturer_id));
                                    part_edit_manufacturer_code.add(parts_List.PARTS.get(p).editable.manufacturer_code);
                                    part_edit_logist_height.add(String.valueOf(parts_List.PARTS.get(p).editable.logistics.height));
                                    part_edit_logist_weight.add(String.valueOf(parts_List.PARTS.get(p).editable.logistics.weight));
                                    part_edit_logist_width.add(String.valueOf(parts_List.PARTS.get(p).editable.logistics.width));
                                    part_edit_logist_length.add(String.valueOf(parts_List.PARTS.get(p).editable.logistics.length));
                                    part_edit_logist_dimensions_unit.add(parts_List.PARTS.get(p).editable.logistics.dimensions_unit);
                                    part_edit_logist_weight_unit.add(parts_List.PARTS.get(p).editable.logistics.weight_unit);
                                }

                                // The adapter is rebuilt over the same list objects on every
                                // search.
                                take_photo_adapter = new TakePhotoAdapter(PhotoInsert.this, part_id, part_code, part_barcode, part_photo_count, part_name, part_auto_params, part_edit_quality);
                                detail_list.setAdapter(take_photo_adapter);
                                take_photo_adapter.notifyDataSetChanged();

                            } else {

                                int arraySize = 0;
                                if (parts_List != null) arraySize = parts_List.ERRORS.length;

                                for (int e = 0; e < arraySize; e++) {
                                    visual.showSnackBar(getString(R.string.error_text) + " " + parts_List.ERRORS[e], 3000);
                                }

                            }

                            // auto select first if only 1 item was returned
                            if (part_id.size() == 1 && Device.IsTablet(window)) {
                                // With exactly one result on a tablet, item 0 is clicked in code,
                                // so galleryUpdate(0) opens that part's gallery at once.
                                gallery_processing_size = 0;
                                detail_list.performItemClick(detail_list, 0 ,detail_list.getItemIdAtPosition(0));
                            }

                            // Spinner and pull-to-refresh indicator are stopped whichever path the
                            // response took.
                            visual.showLoading(false);
                            swipe_list.setRefreshing(false);
                        }

                        @Override
                        public void onFailure(@NonNull Call<PartsBy> call, @NonNull Throwable t) {
                            // Network failure: shows the error and stops both indicators.
                            visual.showSnackBar(getString(R.string.error_text) + " " + t.getMessage(), 3000);
                            visual.showLoading(false);
                            swipe_list.setRefreshing(false);
                        }
                    });
                } catch (Exception e) {
                    visual.showSnackBar(getString(R.string.error_text) + " " + e.getMessage(), 3000);
                    swipe_list.setRefreshing(false);
                }

            });
        }

        /**
         * Loads the photo gallery of the part at position; the selection fields are set at once,
         * before the request, so the tab popups work on this part even while its photos load.
         */
        private void galleryUpdate(int position) {
            visual.showLoading(true);
            selected_position = position;
            selected_part_id = part_id.get(position);
            selected_part_barcode = part_barcode.get(position);

                AsyncTask.execute(() -> {
                    try {
                        APIInterface apiInterface = APIClient2.getClient().create(APIInterface.class);
                        // Requests the gallery by the part's barcode with the fixed arguments as
                        // they stand; the photo-id argument is left empty where the photo-edit tab
                        // passes one.
                        Call<GetGallery> calls = apiInterface.get_gallery("AE-Android-App", part_barcode.get(position), "1000", "no", "elastic", "json", "", language_value);
                        calls.enqueue(new Callback<GetGallery>() {
                            @SuppressLint("SetTextI18n")
                            @Override
                            public void onResponse(@NonNull Call<GetGallery> call, @NonNull Response<GetGallery> response) {

                                GetGallery galleryList = response.body();

                                try {

                                        // If photos from an earlier gallery are still held, the
                                        // lists are emptied and the adapter notified first, so the
                                        // new photos are not appended after the old ones.
                                        if (galleryList != null && gallery_images.size() > 0) {
                                            gallery_ids.clear();
                                            gallery_images.clear();
                                            gallery_main.clear();

                                            if (Device.IsTablet(window)) {
                                                gallery_adapter.notifyDataSetChanged();
                                            } else {
                                                gallery_adapter_mobile.notifyDataSetChanged();
                                            }

                                            text_please.setVisibility(View.VISIBLE);
                                            view_pager.setVisibility(View.GONE);
                                            set_main_photo.setVisibility(View.GONE);
                                        }

                                    // Appends each photo's data, id and media category in the same
                                    // order; tablets then get a new GalleryAdapter on the pager,
                                    // phones go through loadListPhone.
                                    if (galleryList != null && galleryList.PHOTOS.size() > 0) {

                                            for (int p = 0; p < galleryList.PHOTOS.size(); p++) {
                                                String photo_blob = galleryList.PHOTOS.get(p).blob;
                                                int photo_id = galleryList.PHOTOS.get(p).id;
                                                String photo_main = galleryList.PHOTOS.get(p).media_category;

                                                gallery_images.add(photo_blob);
                                                gallery_ids.add(photo_id);
                                                gallery_main.add(photo_main);
                                            }

                                            if (Device.IsTablet(window)) {
                                                gallery_adapter = new GalleryAdapter(c, gallery_images, gallery_main);
                                                view_pager.setVisibility(View.VISIBLE);
                                                view_pager.setAdapter(gallery_adapter);
                                                gallery_adapter.notifyDataSetChanged();
                                                text_please.setVisibility(View.GONE);
                                            } else {
                                                devicePlatform.loadListPhone();
                                            }

                                        set_main_photo.setVisibility(View.VISIBLE);
                                        // Records how many photos were loaded.
                                        gallery_processing_size = galleryList.PHOTOS.size();
                                    }

                                    // With zero photos, the emptied gallery is shown with an
                                    // upload hint (on phones), and the main-photo button is hidden.
                                    if (galleryList != null && galleryList.PHOTOS.size() == 0) {

                                        if (!Device.IsTablet(window)) {
                                            devicePlatform.loadListPhone();
                                            text_please.setText(R.string.text_now_you_can_upload_photo);
                                        }

                                        text_please.setVisibility(View.VISIBLE);
                                        set_main_photo.setVisibility(View.GONE);
                                    }

                                // Any exception while filling the gallery only hides the spinner.
                                visual.showLoading(false);
                                } catch (Exception e) {
                                    visual.showLoading(false);
                                }
                            }

                            @Override
                            public void onFailure(@NonNull Call<GetGallery> call, @NonNull Throwable t) {
                                    // On failure the message tells an offline device apart from
                                    // other errors.
                                    if (Device.IsConnected(activity)) {
                                        visual.showSnackBar(getString(R.string.error_text) + " " + t.getMessage(), 3000);
                                    } else {
                                        visual.showSnackBar(getString(R.string.error_no_internet), 3000);
                                    }
                                    visual.showLoading(false);
                            }
                        });
                } catch (Exception e) {
                    visual.showSnackBar(getString(R.string.error_text) + " " + e.getMessage(), 3000);
                    visual.showLoading(false);
                }

                });
        }

        /**
         * Marks the photo now on the pager as main; the pager index selects the id, so item 2
         * sends gallery_ids.get(2).
         */
        private void setMainPhoto() {

            int position_photo = view_pager.getCurrentItem();
            int photo_id = gallery_ids.get(position_photo);

            String device_build_number = Device.getSerialNumber(activity);
            APIInterface apiInterface = APIClient2.getClient().create(APIInterface.class);
            Call<SetMainPhoto> call = apiInterface.set_main("AE-Android-App", device_build_number, String.valueOf(photo_id), language_value);
            call.enqueue(new Callback<SetMainPhoto>() {
                @Override
                public void onResponse(@NonNull Call<SetMainPhoto> call, @NonNull Response<SetMainPhoto> response) {
                    SetMainPhoto main_List = response.body();
                    // Success reloads the part list through getData, which also empties the
                    // gallery, so the part has to be chosen again unless a tablet search returns a
                    // single part.
                    if (main_List != null && main_List.RESULT.equals("SUCCESS")) {
                        visual.showSnackBar(getString(R.string.text_photo_was_selected_main), 3000);
                        dataActions.getData();
                    } else {
                        visual.showSnackBar(getString(R.string.error_text), 3000);
                    }
                    avi.setVisibility(View.GONE);
                }
                @Override
                public void onFailure(@NonNull Call<SetMainPhoto> call, @NonNull Throwable t) {
                    visual.showSnackBar(getString(R.string.error_text) + " " + t.getMessage(), 3000);
                    avi.setVisibility(View.GONE);
                }
            });

        }

        /**
         * Posts the edited fields of a part; each popup passes only its own fields and null for
         * the others.
         */
        private void saveInformation(String part_ids, String rating, String comment, String manufacturer_id, String manufacturer_code, String logistics) {
            visual.showLoading(true);

            String device_build_number = Device.getSerialNumber(activity);
            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
            Call<PostPartInfo> call = apiInterface.post_part_info("AE-Android-App", device_build_number, part_ids, rating, comment, manufacturer_id, manufacturer_code, logistics, language_value);
            call.enqueue(new Callback<PostPartInfo>() {
                @Override
                public void onResponse(@NonNull Call<PostPartInfo> call, @NonNull Response<PostPartInfo> response) {

                    PostPartInfo update_info = response.body();
                    if (update_info != null && update_info.STATUS.equals("SUCCESS")) {

                        // A STATUS of "SUCCESS" with no errors reloads the list; with errors they
                        // are shown together for 5000 ms; any other status shows nothing and only
                        // hides the spinner.
                        if (update_info.ERRORS.length == 0) {

                            visual.showSnackBar(getString(R.string.text_part_info_changed), 3000);
                            dataActions.getData();

                        } else {

                            // Arrays.toString joins the errors as "[a, b]".
                            visual.showSnackBar(getString(R.string.error_text) + " " + Arrays.toString(update_info.ERRORS), 5000);

                        }

                    }
                    visual.showLoading(false);
                }

                @Override
                public void onFailure(@NonNull Call<PostPartInfo> call, @NonNull Throwable t) {
                    visual.showLoading(false);
                }
            });

        }

    }

    /**
     * Editing of photos already in the gallery, plus temp-file cleanup.
     */
    private class PhotoActions {

        /**
         * Opens a popup that browses the gallery on a pager starting at position; the contrast and
         * mark buttons switch to a single ImageView for editing, and the edited image can replace
         * the original on the server or the photo can be deleted.
         */
        private void editPhoto(int position) {
            // load popup
            LayoutInflater layoutInflaterAndroid = LayoutInflater.from(c);
            boolean[] photo_mark = {false};
            boolean[] photo_bg = {false};
            int[] photo_bg_on = {0};
            // Index of the photo the popup works on, kept equal to the pager page; restore,
            // cancel-edit and the replace upload all use it.
            int[] photo_postion = {0};
            String[] selected_color = {"standart"};
            View mView = layoutInflaterAndroid.inflate(R.layout.user_popup_photo, null);
            AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(c);
            alertDialogBuilderUserInput.setView(mView);

            // specific settings for this popup
            ImageView popup_photo = mView.findViewById(R.id.popup_photo);

            ViewPager popup_photo_pager = mView.findViewById(R.id.popup_photo_pager);
            // The popup pager reads the same gallery_images list as the main pager.
            GalleryAdapterPhoto gallery_adapter_photo = new GalleryAdapterPhoto(c, gallery_images);
            popup_photo_pager.setVisibility(View.VISIBLE);
            popup_photo_pager.setAdapter(gallery_adapter_photo);
            popup_photo_pager.setCurrentItem(position);

            // set default image
            byte[] imageAsBytes = Base64.decode(gallery_images.get(popup_photo_pager.getCurrentItem()).getBytes(), Base64.DEFAULT);
            // The base64 data of the starting photo is decoded into the editing view at once, so
            // contrast and marking have a bitmap to work on.
            popup_photo.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
            photo_postion[0] = position;

            // rebind image after slide
            popup_photo_pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // nekeicia
                }
                @Override
                public void onPageSelected(int position) {
                    // Each page change decodes the new photo into the editing view and updates
                    // photo_postion, keeping both on the page shown.
                    byte[] imageAsBytes = Base64.decode(gallery_images.get(popup_photo_pager.getCurrentItem()).getBytes(), Base64.DEFAULT);
                    popup_photo.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
                    photo_postion[0] = position;
                }
                @Override
                public void onPageScrollStateChanged(int state) {
                    // nekeicia
                }
            });

            RelativeLayout popup_tab_btn_1 = mView.findViewById(R.id.popup_tab_btn_1);
            RelativeLayout popup_tab_btn_2 = mView.findViewById(R.id.popup_tab_btn_2);
            RelativeLayout popup_tab_btn_3 = mView.findViewById(R.id.popup_tab_btn_3);
            RelativeLayout popup_tab_btn_4 = mView.findViewById(R.id.popup_tab_btn_4);
            RelativeLayout popup_tab_btn_5 = mView.findViewById(R.id.popup_tab_btn_5);
            TextView popup_tab_4_text = mView.findViewById(R.id.popup_tab_4_text);
            FloatingActionButton fab_restore = mView.findViewById(R.id.fab_restore);
            FloatingActionButton fab_color = mView.findViewById(R.id.fab_color);
            AVLoadingIndicatorView avi2 = mView.findViewById(R.id.avi2);

            // Created before the listeners, because the upload and delete callbacks dismiss it
            // after their delay.
            final AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();

            // Contrast button: switches from the pager to the editing view, turns the fourth
            // button into cancel-edit and applies the same colour matrix as the capture popup.
            popup_tab_btn_1.setOnClickListener(v -> {

                popup_photo_pager.setVisibility(View.GONE);
                popup_photo.setVisibility(View.VISIBLE);

                fab_color.setVisibility(View.GONE);

                popup_tab_4_text.setText(getString(R.string.action_cancel_edit));

                fab_restore.setVisibility(View.VISIBLE);

                // save original pic (not edited)
                popup_photo.buildDrawingCache();
                original_copy = popup_photo.getDrawingCache();

                // reset to default - button bg color
                popup_tab_btn_2.setBackgroundColor(getResources().getColor(R.color.silver_dark));
                popup_tab_btn_3.setBackgroundColor(getResources().getColor(R.color.silver_dark));
                popup_tab_btn_4.setBackgroundColor(getResources().getColor(R.color.silver_dark));

                // reset to default photo mark
                photo_mark[0] = false;

                // set contrast
                photo_bg[0] = true;

                // set clicked contrast button bg color
                popup_tab_btn_1.setBackgroundColor(getResources().getColor(R.color.logo_primary));

                // edit contrast
                ColorMatrix cm = new ColorMatrix(new float[] {
                        1.171875f, 0, 0, 0, 0,
                        0, 1.171875f, 0, 0, 0,
                        0, 0, 1.191875f, 0, 0,
                        0, 0, 0, 1.455625f, 0
                });

                // set photo
                BitmapDrawable drawable = (BitmapDrawable) popup_photo.getDrawable();
                Bitmap bitmap = drawable.getBitmap();
                Bitmap drawableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(drawableBitmap);

                Paint paint = new Paint();
                paint.setColorFilter(new ColorMatrixColorFilter(cm));
                canvas.drawBitmap(drawableBitmap, 0, 0, paint);
                popup_photo.setImageBitmap(drawableBitmap);

            });

            // Mark button: switches to the editing view and toggles rectangle marking, like the
            // capture popup's mark button.
            popup_tab_btn_2.setOnClickListener(v -> {

                popup_photo_pager.setVisibility(View.GONE);
                popup_photo.setVisibility(View.VISIBLE);

                popup_tab_4_text.setText(getString(R.string.action_cancel_edit));

                fab_restore.setVisibility(View.VISIBLE);
                fab_color.setVisibility(View.VISIBLE);

                // reset to default - button bg color
                popup_tab_btn_1.setBackgroundColor(getResources().getColor(R.color.silver_dark));
                popup_tab_btn_3.setBackgroundColor(getResources().getColor(R.color.silver_dark));
                popup_tab_btn_4.setBackgroundColor(getResources().getColor(R.color.silver_dark));

                if (!photo_mark[0]) {
                    photo_mark[0] = true;
                    popup_tab_btn_2.setBackgroundColor(getResources().getColor(R.color.logo_primary));
                } else {
                    photo_mark[0] = false;
                    popup_tab_btn_2.setBackgroundColor(getResources().getColor(R.color.silver_dark));
                }

            });

            // Upload button: sends the edited image to replace the photo at photo_postion on the
            // server.
            popup_tab_btn_3.setOnClickListener(v -> {

                popup_tab_btn_1.setBackgroundColor(getResources().getColor(R.color.silver_dark));
                popup_tab_btn_2.setBackgroundColor(getResources().getColor(R.color.silver_dark));
                popup_tab_btn_4.setBackgroundColor(getResources().getColor(R.color.silver_dark));

                photo_mark[0] = false;

                popup_tab_btn_3.setBackgroundColor(getResources().getColor(R.color.logo_primary));

                avi2.setVisibility(View.VISIBLE);

                fab_color.setVisibility(View.GONE);

                // save photo images to the server


                BitmapDrawable drawable = (BitmapDrawable) popup_photo.getDrawable();
                Bitmap bitmap = drawable.getBitmap();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                // The image is compressed as JPEG at quality 100 and base64-encoded with NO_WRAP
                // before the id of the photo being edited is looked up.
                String photo_base64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);

                // id of the photo shown in this popup
                String photo_id = gallery_ids.get(photo_postion[0]) + "";

                AsyncTask.execute(() -> {
                    try {

                        String device_build_number = Device.getSerialNumber(activity);

                        APIInterface apiInterface = APIClient2.getClient().create(APIInterface.class);
                        // The photo id and "replace" make this an overwrite of the existing photo
                        // rather than a new upload.
                        Call<AddGalleryPhoto> call = apiInterface.add_gallery_photo("AE-Android-App", device_build_number, "partphoto", photo_base64, selected_part_id, photo_id, "replace", language_value);

                        call.enqueue(new Callback<AddGalleryPhoto>() {
                            @SuppressLint("SetTextI18n")
                            @Override
                            public void onResponse(@NonNull Call<AddGalleryPhoto> call, @NonNull Response<AddGalleryPhoto> response) {
                                AddGalleryPhoto add_status = response.body();
                                if (add_status != null) {
                                    Snackbar.make(mView, getString(R.string.text_edit_status) + " " + add_status.RESULT, 3000).show();

                                    // The RESULT is shown whatever its value; only "SUCCESS" waits
                                    // 3000 ms, then resets the counter, reloads the list and
                                    // closes the popup.
                                    if (add_status.RESULT.equals("SUCCESS")) {
                                        Handler handler = new Handler();
                                        handler.postDelayed(() -> {//photo upload is succesfull

                                            // get photo after changes

                                            gallery_processing_size = 0;
                                            visual.showSnackBar(getString(R.string.text_please_wait_processing), 3000);
                                            dataActions.getData();
                                            alertDialogAndroid.dismiss();

                                            }, 3000);
                                    }
                                }
                                avi2.setVisibility(View.GONE);
                            }
                            @Override
                            public void onFailure(@NonNull Call<AddGalleryPhoto> call, @NonNull Throwable t) {
                                // Duration 0 is Snackbar.LENGTH_LONG.
                                visual.showSnackBar(getString(R.string.error_text) + " " + t.getMessage(), 0);
                                avi2.setVisibility(View.GONE);
                            }
                        });
                    } catch (Exception e) {
                        visual.showSnackBar(getString(R.string.error_text) + " " + e.getMessage(), 0);
                    }
                });

            });

            // Delete button: removes the photo at the popup pager's current item, which matches
            // photo_postion since both change together on each page change.
            popup_tab_btn_5.setOnClickListener(v -> {
                avi2.setVisibility(View.VISIBLE);
                //send delete request for photo
                int position_photo = popup_photo_pager.getCurrentItem();
                int photo_id = gallery_ids.get(position_photo);

                String device_build_number = Device.getSerialNumber(activity);
                APIInterface apiInterface = APIClient2.getClient().create(APIInterface.class);
                Call<RemovePhoto> call = apiInterface.remove_photo("AE-Android-App", device_build_number, String.valueOf(photo_id), selected_part_id, language_value);
                call.enqueue(new Callback<RemovePhoto>() {
                    @Override
                    public void onResponse(@NonNull Call<RemovePhoto> call, @NonNull Response<RemovePhoto> response) {
                        RemovePhoto remove_List = response.body();
                        // Success is read from REMOVAL.STATUS; after 3000 ms the list is reloaded
                        // and the popup closed.
                        if (remove_List != null && remove_List.REMOVAL.STATUS.equals("SUCCESS")) {

                            visual.showSnackBar(getString(R.string.text_photo_deleted), 2000);

                            Handler handler = new Handler();
                            handler.postDelayed(() -> {

                                // get photo after changes

                                gallery_processing_size = 0;
                                visual.showSnackBar(getString(R.string.text_please_wait_processing), 3000);
                                dataActions.getData();
                                alertDialogAndroid.dismiss();

                            }, 3000);

                        } else {

                            visual.showSnackBar(getString(R.string.error_text), 3000);

                        }
                        avi2.setVisibility(View.GONE);
                    }
                    @Override
                    public void onFailure(@NonNull Call<RemovePhoto> call, @NonNull Throwable t) {
                        visual.showSnackBar(getString(R.string.error_text) + " " + t.getMessage(), 3000);
                        avi2.setVisibility(View.GONE);
                    }
                });
            });

            // restore photo from original copy
            fab_restore.setOnClickListener(v -> {

                // set image
                byte[] imageAsBytes2 = Base64.decode(gallery_images.get(photo_postion[0]).getBytes(), Base64.DEFAULT);
                // Restore decodes the original data again, so it drops the contrast and every
                // rectangle drawn since.
                popup_photo.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes2, 0, imageAsBytes2.length));

                fab_restore.setVisibility(View.GONE);
            });

            // Same six-state colour cycle as in the capture popup.
            fab_color.setOnClickListener(v -> {

                switch (selected_color[0]) {
                    case "standart" :
                        selected_color[0] = "colorful_0";
                        fab_color.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorful_0)));
                        break;
                    case "colorful_0" :
                        selected_color[0] = "colorful_1";
                        fab_color.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorful_1)));
                        break;
                    case "colorful_1" :
                        selected_color[0] = "colorful_2";
                        fab_color.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorful_2)));
                        break;
                    case "colorful_2" :
                        selected_color[0] = "colorful_3";
                        fab_color.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorful_3)));
                        break;
                    case "colorful_3" :
                        selected_color[0] = "colorful_4";
                        fab_color.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorful_4)));
                        break;
                    case "colorful_4" :
                        selected_color[0] = "standart";
                        fab_color.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.logo_primary)));
                        break;
                }

            });

            // Same rectangle drawing as in the capture popup: press sets the start corner in
            // bitmap pixels, each move redraws one preview rectangle from the base copy, release
            // commits it.
            popup_photo.setOnTouchListener(new View.OnTouchListener() {
                private float startX, startY;
                private boolean isDrawing = false;
                private Paint paint;
                private Rect rect = new Rect();
                private Bitmap baseBitmap, drawableBitmap;

                private void updatePaintColor() {
                    // Inicializuoti Paint objektą su šiuo metu pasirinkta spalva
                    paint = new Paint();
                    int color_id = R.color.logo_primary;
                    switch (selected_color[0]) {
                        case "colorful_0" : color_id = R.color.colorful_0;
                            break;
                        case "colorful_1" : color_id = R.color.colorful_1;
                            break;
                        case "colorful_2" : color_id = R.color.colorful_2;
                            break;
                        case "colorful_3" : color_id = R.color.colorful_3;
                            break;
                        case "colorful_4" : color_id = R.color.colorful_4;
                            break;
                        case "standart" : color_id = R.color.logo_primary;
                            break;
                    }
                    paint.setColor(getResources().getColor(color_id)); // Naudokite norimą spalvą arba pasirinkimą
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(6); // Nustatykite brūkšnio storį, jei reikia
                }

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    BitmapDrawable drawable = (BitmapDrawable) popup_photo.getDrawable();
                    Bitmap bitmap = drawable.getBitmap();

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (photo_mark[0]) {
                                updatePaintColor(); // Atnaujinti Paint spalvą
                                fab_restore.setVisibility(View.VISIBLE);
                                baseBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                                drawableBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                popup_photo.setImageBitmap(drawableBitmap);

                                Matrix inverse = new Matrix();
                                popup_photo.getImageMatrix().invert(inverse);

                                float[] touchPoint = new float[] {event.getX(), event.getY()};
                                inverse.mapPoints(touchPoint);
                                startX = touchPoint[0];
                                startY = touchPoint[1];
                                isDrawing = true;
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                            if (isDrawing) {
                                isDrawing = false;
                                baseBitmap = drawableBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                popup_photo.setImageBitmap(baseBitmap);
                            }
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if (isDrawing) {
                                drawableBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                Canvas canvas = new Canvas(drawableBitmap);

                                // Transform touch coordinates using the ImageView inverse matrix
                                Matrix inverse = new Matrix();
                                popup_photo.getImageMatrix().invert(inverse);
                                float[] touchPoint = new float[] {event.getX(), event.getY()};
                                inverse.mapPoints(touchPoint);
                                float currentX = touchPoint[0];
                                float currentY = touchPoint[1];

                                rect.set((int) startX, (int) startY, (int) currentX, (int) currentY);
                                canvas.drawRect(rect, paint);
                                popup_photo.setImageBitmap(drawableBitmap);
                            }
                            break;
                    }
                    return true;
                }
            });


            //Now we need to set the GUI of input dialog
            alertDialogAndroid.show();

            // The fourth button has two states read from its label: in edit mode it discards the
            // edits and returns to the pager; otherwise it closes the popup.
            popup_tab_btn_4.setOnClickListener(v -> {

                if (popup_tab_4_text.getText().toString().equals(getString(R.string.action_cancel_edit))) {
                    popup_tab_4_text.setText(getString(R.string.action_cancel));

                    // set image
                    byte[] imageAsBytes2 = Base64.decode(gallery_images.get(photo_postion[0]).getBytes(), Base64.DEFAULT);
                    // The unedited photo is decoded again before the pager is shown, so
                    // re-entering edit mode starts from the original.
                    popup_photo.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes2, 0, imageAsBytes2.length));

                    popup_photo_pager.setVisibility(View.VISIBLE);
                    popup_photo.setVisibility(View.GONE);
                    fab_color.setVisibility(View.GONE);

                    popup_tab_btn_1.setBackgroundColor(getResources().getColor(R.color.silver_dark));
                    popup_tab_btn_2.setBackgroundColor(getResources().getColor(R.color.silver_dark));
                    popup_tab_btn_3.setBackgroundColor(getResources().getColor(R.color.silver_dark));
                    popup_tab_btn_4.setBackgroundColor(getResources().getColor(R.color.silver_dark));

                    photo_mark[0] = false;

                } else {
                    alertDialogAndroid.dismiss();
                }

            });

            //Now we need to set the GUI of input dialog

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // The dialog's window, shadowing the activity field; sized to full width and content
            // height.
            Window window = alertDialogAndroid.getWindow();

            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

            if (window != null) {
                window.setAttributes(lp);
            }

            // Set a color for a custom dialog
            ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.black));
            alertDialogAndroid.getWindow().setBackgroundDrawable(colorDrawable);
        }

        /**
         * Deletes the file at the path if it exists and logs whether deletion worked; a missing
         * file is skipped.
         */
        private void deleteFiles(String uriPath) {
            File deleteFile = new File(uriPath);
            if (deleteFile.exists()){
                if (deleteFile.delete()){
                    Log.d("ZS_LOG", "File Deleted :" + uriPath);
                }else{
                    Log.d("ZS_LOG", "File not Deleted :" + uriPath);
                }
            }
        }
    }

    /**
     * Phone-only gallery display: shows the pager and its container and builds a new
     * GalleryAdapterMobile over the current gallery lists; on tablets layout_gallery_container is
     * null.
     */
    private class DevicePlatform {
        private void loadListPhone() {
            view_pager.setVisibility(View.VISIBLE);
            layout_gallery_container.setVisibility(View.VISIBLE);
            gallery_adapter_mobile = new GalleryAdapterMobile(c, gallery_images, gallery_main);
            view_pager.setAdapter(gallery_adapter_mobile);
            gallery_adapter_mobile.notifyDataSetChanged();
        }
    }

    /**
     * Barcode scanning and turning a scan into a part search.
     */
    private class Scanner {

        /**
         * Starts a ZXing scan with the app's capture activity, orientation unlocked and the
         * library beep off, since checkScan plays its own tone; the result returns through
         * onActivityResult.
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

        private void checkScan() {
            try {
                ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                // A 150 ms tone, released 200 ms later on the main looper so release comes after
                // the tone ends; a failure here is ignored and the scan is still processed.
                toneGen.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
                new Handler(Looper.getMainLooper()).postDelayed(toneGen::release, 200);
            } catch (Exception e) {
                //Nothing
            }

            // read scan
            String scanContent = qr_code_scanner.getText().toString();
            // The text is read back from qr_code_scanner, where onActivityResult put it, and the
            // field is emptied afterwards.
            loadScanResult(scanContent);

            // clear scan
            scanner.clearScan();
        }

        private void clearScan() {
            // clear scan
            qr_code_scanner.setText("");
        }

        private void loadScanResult(String scanContent) {
            if (scanContent != null) {

                String barcode = scanContent;

                // Text longer than 35 characters with "TITLE" is cut to the part after the last
                // "BEGIN", then from after "ORG:" up to "TITLE". Example: a long text ending in
                // "BEGIN ORG:P-42 TITLE" yields "P-42 ", keeping the space before TITLE. Without
                // "ORG:", indexOf gives -1 and the cut starts at index 3. Longer text without
                // "TITLE" is searched as it is, like a short code.
                if (scanContent.length() > 35 && scanContent.contains("TITLE")){
                    String[] saved_barcodes = scanContent.split("BEGIN");
                    barcode = saved_barcodes[saved_barcodes.length-1];
                    barcode = barcode.substring(barcode.indexOf("ORG:")+4);
                    barcode = barcode.substring(0, barcode.indexOf("TITLE"));
                }

                // Switches the search type to PART (row 2), puts the barcode in the search box,
                // resets the counter and runs the search.
                dropdown_list.setSelection(2);
                edit_search.setText(barcode);
                gallery_processing_size = 0;
                dataActions.getData();
            }
        }
    }

}
