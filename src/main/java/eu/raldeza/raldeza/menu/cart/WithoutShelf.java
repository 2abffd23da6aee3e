/*
 * Shows the parts that have no shelf and lets the user look up a part by camera scan, a typed code
 * or a hardware scanner that types into a text field. Lookups and full-list loads go to the server
 * through Retrofit, and the replies fill five parallel string lists that one NoShelfListAdapter
 * displays. Each row's "same code" details are written to the "SavingDATA" preferences under keys
 * indexed by row and entry, and a row click reads them back into a popup. onCreate runs a fixed
 * sequence: restore locale, inflate layout, set up window and views, start a connectivity timer,
 * report a notification, then load the list. latest_barcode links search and refresh, so a swipe
 * repeats the last successful search instead of reloading everything.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.wang.avi.AVLoadingIndicatorView;

import eu.raldeza.raldeza.R;
import eu.raldeza.raldeza.adapters.NoShelfListAdapter;
import eu.raldeza.raldeza.adapters.PopupAdapter;
import eu.raldeza.raldeza.json.CheckWithoutShelf;
import eu.raldeza.raldeza.json.PartAbout;
import eu.raldeza.raldeza.json.SysItemNotified;
import eu.raldeza.raldeza.menu.WarehouseInsert;
import eu.raldeza.raldeza.models.Device;
import eu.raldeza.raldeza.retrofit.APIClient;
import eu.raldeza.raldeza.retrofit.APIInterface;
import eu.raldeza.raldeza.scanner.AnyOrientationCaptureActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen state lives in these fields and is shared by the three inner helper classes, which read
 * and write the activity's fields directly.
 */
public class WithoutShelf extends AppCompatActivity {
    private Activity activity;
    /**
     * The five lists run in parallel: index n in each one describes the same part, and all five go
     * together to NoShelfListAdapter.
     */
    private ArrayList<String> noshelf_part_name = new ArrayList<>();
    private ArrayList<String> noshelf_part_barcode = new ArrayList<>();
    private ArrayList<String> noshelf_part_code = new ArrayList<>();
    private ArrayList<String> noshelf_part_same = new ArrayList<>();
    private ArrayList<String> noshelf_part_shelf = new ArrayList<>();
    /**
     * Context for dialogs, layout inflation and preferences inside lambdas, where "this" would
     * mean something else.
     */
    private final Context c = this;
    private String language_value;
    private View view;
    private SwipeRefreshLayout swipe_list;
    ListView nosheft_list;
    NoShelfListAdapter noshelf_list_adapter;
    private TextView loader_text;
    private AVLoadingIndicatorView avi;
    private Timer timer;
    private PowerManager.WakeLock wakeLock;
    private RelativeLayout warning_internet;
    /**
     * Stays empty until a search succeeds; while it is empty, a swipe refresh reloads the full
     * list rather than repeating a search.
     */
    private String latest_barcode = "";
    private EditText barcode_scanner;
    /**
     * The helpers are inner classes, so creating them here is enough; their methods only touch
     * views after onCreate has bound them.
     */
    private final Loading loading = new Loading();
    private final DataActions dataActions = new DataActions();
    private final Scanner scanner = new Scanner();

    /**
     * The order matters. getLocate runs before setContentView so the layout inflates with the
     * stored language. prepareWindow sets activity and view, which loadVariables, checkIntent and
     * loadData all use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLocate();
        Window window = getWindow();
        setContentView(R.layout.activity_withoutsheft);
        loading.prepareWindow(window);
        loading.loadVariables();
        loading.checkingThread();
        loading.checkIntent();
        dataActions.loadData();
    }

    /**
     * Receives the camera scan started by Scanner.startScan; a null content, as from a cancelled
     * scan, leads to no action.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        String scanContent = scanningResult.getContents();
        if (scanContent != null) {
            try {
                // Plays a 150 ms pip in place of the library beep, which is off; if a tone
                // generator cannot be created the error is ignored and the scan still goes on.
                ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP,150);
            } catch (Exception ignore) { }
            String barcode;
            // For barcode data for shelf.
            if (scanContent.length() > 35 && scanContent.contains("TITLE")) {
                // Long scans with a "TITLE" are treated as contact-card text. Only the block after
                // the last "BEGIN" is used, and the barcode is everything between "ORG:" and
                // "TITLE". For example, "BEGIN:VCARD\nORG:A1B2\nTITLE:x\nEND:VCARD" is 38
                // characters and yields "A1B2\n", keeping the line break before TITLE. Scans of 35
                // characters or fewer, or without "TITLE", are used as they are.
                String[] saved_barcodes = scanContent.split("BEGIN");
                barcode = saved_barcodes[saved_barcodes.length - 1];
                barcode = barcode.substring(barcode.indexOf("ORG:") + 4);
                barcode = barcode.substring(0, barcode.indexOf("TITLE"));
            } else {
                barcode = scanContent;
            }
            // Saving part information.
            SharedPreferences pref = getApplicationContext().getSharedPreferences("SavingDATA", MODE_PRIVATE);
            SharedPreferences.Editor saving = pref.edit();
            saving.putString("part_barcode_info", scanContent);
            saving.putString("part_barcode", barcode);
            saving.apply();
            // The loader stays visible until the checkingSearch callback hides it.
            avi.setVisibility(View.VISIBLE);
            dataActions.checkingSearch(barcode);
        }
    }

    /**
     * Changes the application resources' locale and stores all three values, so the next getLocate
     * restores the same language.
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
     * On first run nothing is stored yet, so the defaults "lt", "LT" and id 0 apply.
     * language_value is also kept because every API call sends it.
     */
    private void getLocate() {
        SharedPreferences pref = getSharedPreferences("SavingDATA", MODE_PRIVATE);
        int language_id = pref.getInt("language_id", 0);
        language_value = pref.getString("language_value", "lt");
        String language_country = pref.getString("language_country", "LT");
        setLocate(language_value, language_country, language_id);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing 0 for both animations makes leaving the screen instant.
        overridePendingTransition(0, 0);
    }

    /**
     * Stops the five-second connectivity timer. The lock is released only if still held, because
     * its 24-hour timeout may already have freed it, and releasing a lock that is not held throws.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
        if (wakeLock.isHeld()) wakeLock.release();
    }

    /**
     * One-time setup steps, called from onCreate in the order shown there.
     */
    private class Loading {
        /**
         * Besides styling the window, it fills the activity and view fields that later steps and
         * callbacks rely on.
         */
        private void prepareWindow(Window window) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tag");
            // Released in onDestroy at the latest. The timeout is 86400000 ms, which is 24 hours.
            wakeLock.acquire(86400000L);
            activity = WithoutShelf.this;
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(WithoutShelf.this,R.color.logo_primary));
            view = findViewById(android.R.id.content);
            // Device.IsTablet decides the fixed orientation: landscape on tablets, portrait
            // otherwise.
            if (Device.IsTablet(window)) {
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        /**
         * Binds the views and wires every listener. It must run after prepareWindow, since the
         * focus calls at its end use view.
         */
        private void loadVariables() {
            barcode_scanner = findViewById(R.id.barcode_scanner);
            // A hardware scanner types its output into this field, and the watcher decides when a
            // full code has arrived.
            barcode_scanner.addTextChangedListener(scanner.barcode_text_changer);
            swipe_list = findViewById(R.id.swipe_list);
            nosheft_list = findViewById(R.id.nosheft_list);
            avi = findViewById(R.id.avi);
            loader_text = findViewById(R.id.loader_text);
            warning_internet = findViewById(R.id.warning_internet);

            FloatingActionButton fab = findViewById(R.id.fab);
            fab.setOnClickListener(clicked_view -> WithoutShelf.this.finish());

            FloatingActionButton qr_code = findViewById(R.id.qr_code);
            qr_code.setOnClickListener(clicked_view -> scanner.startScan());

            FloatingActionButton in_code = findViewById(R.id.in_code);
            // Manual entry sends the typed text to checkingSearch unchanged, with no contact-card
            // extraction and no preference saving; an empty entry is sent as well.
            in_code.setOnClickListener(v -> {
                View mView = LayoutInflater.from(c).inflate(R.layout.user_input_dialog_box, null);
                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(c);
                alertDialogBuilderUserInput.setView(mView);

                final EditText userInputDialogEditText = mView.findViewById(R.id.userInputDialog);
                alertDialogBuilderUserInput
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.action_insert), (dialogBox, which) -> {
                            // The keyboard is hidden through the root content view's window token,
                            // since the dialog's field may still hold focus.
                            if (view != null) {
                                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                }
                            }
                            avi.setVisibility(View.VISIBLE);
                            dataActions.checkingSearch(userInputDialogEditText.getText().toString());
                        })
                        .setNegativeButton(getString(R.string.action_close), (dialogBox, which) -> {
                            if (view != null) {
                                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                }
                            }
                            dialogBox.cancel();
                        });
                AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                alertDialogAndroid.show();

                // The buttons are coloured only after show(), because AlertDialog creates its
                // buttons when the dialog is shown.
                alertDialogAndroid.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#d90429"));
                alertDialogAndroid.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#d90429"));
            });

            // Offline, the spinner stops and a snackbar appears. Online, the last successful
            // search is repeated if there was one, and otherwise the full list is reloaded; either
            // callback stops the spinner.
            swipe_list.setOnRefreshListener(() -> {
                if(Device.IsConnected(activity)){
                    if (!latest_barcode.equals("")) {
                        dataActions.checkingSearch(latest_barcode);
                    } else {
                        dataActions.loadData();
                    }
                } else {
                    swipe_list.setRefreshing(false);
                    Snackbar.make(view,getString(R.string.error_no_internet),3000).setAction("Action", null).show();
                }
            });

            // Builds the popup for a row from preferences. For position 2 with a stored size of 3
            // it reads "noshelf_part_same_info_2_0" to "_2_2". Entries that are missing or not
            // valid JSON are skipped, so the popup can show fewer than the stored size.
            nosheft_list.setOnItemClickListener((parent, clicked_view, position, id) -> {
                View mView = LayoutInflater.from(c).inflate(R.layout.user_popup_list, null);
                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(c);
                alertDialogBuilderUserInput.setView(mView);
                SharedPreferences pref = c.getSharedPreferences("SavingDATA", MODE_PRIVATE);
                int popup_size = pref.getInt("noshelf_part_same_info_size_" + position, 0);
                ArrayList<String> noshelf_popup_part_name = new ArrayList<>();
                ArrayList<String> noshelf_popup_part_code = new ArrayList<>();
                ArrayList<String> noshelf_popup_part_shelf = new ArrayList<>();
                for(int z = 0; z < popup_size; z++) {
                    JSONObject obj = null;
                    String json_string = pref.getString("noshelf_part_same_info_" + position + "_" + z, "");
                    try {
                        obj = new JSONObject(json_string);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (obj != null) {
                        try {
                            noshelf_popup_part_name.add(obj.getString("name"));
                            noshelf_popup_part_code.add(obj.getString("code"));
                            noshelf_popup_part_shelf.add(obj.getString("shelf"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                ListView same_shelf_list = mView.findViewById(R.id.same_shelf_list);
                // This local shadows the activity's swipe_list and belongs to the popup layout;
                // its spinner is simply switched off.
                SwipeRefreshLayout swipe_list = mView.findViewById(R.id.swipe_list);
                swipe_list.setRefreshing(false);
                PopupAdapter popup_adapter = new PopupAdapter(WithoutShelf.this, noshelf_popup_part_name, noshelf_popup_part_code, noshelf_popup_part_shelf);
                same_shelf_list.setAdapter(popup_adapter);
                popup_adapter.notifyDataSetChanged();

                // A long press opens WarehouseInsert with that entry's shelf as "insert_shelf",
                // but only when connected. Returning false leaves the event unconsumed.
                same_shelf_list.setOnItemLongClickListener(((inner_parent, inner_view, inner_position, inner_id) -> {
                    if(Device.IsConnected(activity)){
                        Intent intent = new Intent(c, WarehouseInsert.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("insert_shelf", noshelf_popup_part_shelf.get(inner_position));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        c.startActivity(intent);
                    } else {
                        Snackbar.make(inner_view,getString(R.string.error_no_internet),3000).setAction("Action", null).show();
                    }
                    return false;
                }));

                // The popup has only a close button, and it cannot be dismissed by tapping
                // outside.
                alertDialogBuilderUserInput
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.action_close), (dialogBox, which) -> dialogBox.cancel());
                AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                alertDialogAndroid.show();
                alertDialogAndroid.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#d90429"));
                alertDialogAndroid.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#d90429"));
            });

            // The root view gets focus first and the scanner field last, so the field ends up
            // focused and a hardware scanner's keystrokes go into it.
            view.setFocusableInTouchMode(true);
            view.requestFocus();

            barcode_scanner.setFocusableInTouchMode(true);
            barcode_scanner.requestFocus();
        }

        /**
         * Checks connectivity immediately and every 5000 ms after that. The TimerTask runs on the
         * timer's own thread, so the banner change is posted to the UI thread.
         */
        private void checkingThread() {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> {
                        if(Device.IsConnected(activity)){
                            warning_internet.setVisibility(View.GONE);
                        } else {
                            warning_internet.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }, 0, 5000);
        }

        /**
         * Reports a notification as seen to the server when the intent says it came from one, or
         * when its user id matches the stored one. If neither extra nor a stored user_id exists,
         * both ids are 0, they match, and the call is made with notification id 0.
         */
        private void checkIntent() {
            Intent intent = getIntent();
            String device_build_number = "";
            SharedPreferences pref = activity.getSharedPreferences("SavingDATA", MODE_PRIVATE);
            int my_user_id = pref.getInt("user_id", 0);
            int check_notify_id = intent.getIntExtra("tasks_notif_id", 0);
            int check_user_id = intent.getIntExtra("tasks_notif_user_id", 0);
            boolean check_notified = intent.getBooleanExtra("tasks_notified", false);

            if (check_notified || (check_user_id == my_user_id)) {
                device_build_number = Device.getSerialNumber(activity);
                APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
                Call<SysItemNotified> notifCall = apiInterface.sys_notified("AE-Android-App", device_build_number, check_notify_id, language_value);
                notifCall.enqueue(new Callback<SysItemNotified>() {
                    @Override
                    public void onResponse(Call<SysItemNotified> call, Response<SysItemNotified> response) {
                        SysItemNotified notifList = response.body();
                        int arraySize;
                        // A successful report needs no feedback. On failure each server error
                        // becomes a snackbar, and a null body gives zero errors, so nothing is
                        // shown.
                        if(notifList != null && notifList.STATUS.equals("SUCCESS")) {
                            // Do nothing
                        } else {
                            arraySize = 0;
                            if (notifList != null) {
                                arraySize = notifList.ERRORS.length;
                            }
                            for (int errors = 0; errors < arraySize; errors++) {
                                Snackbar.make(view, "" + notifList.ERRORS[errors], 2000).setAction("Action", null).show();
                            }
                        }
                    }
                    // Network failures of this report are ignored silently.
                    @Override
                    public void onFailure(Call<SysItemNotified> call, Throwable t) { }
                });
            }
        }
    }

    /**
     * Server calls that fill the shared lists and the popup preferences; callbacks run on the main
     * thread, so they update views directly.
     */
    private class DataActions {
        /**
         * Builds a fresh set of lists in locals, so the displayed lists stay untouched until the
         * reply is checked.
         */
        public void loadData() {
            ArrayList<String> new_noshelf_part_name = new ArrayList<>();
            ArrayList<String> new_noshelf_part_barcode = new ArrayList<>();
            ArrayList<String> new_noshelf_part_code = new ArrayList<>();
            ArrayList<String> new_noshelf_part_photo = new ArrayList<>();
            ArrayList<String> new_noshelf_part_same = new ArrayList<>();
            ArrayList<String> new_noshelf_part_shelf = new ArrayList<>();
            SharedPreferences pref = activity.getSharedPreferences("SavingDATA", MODE_PRIVATE);
            SharedPreferences.Editor saving = pref.edit();
            String device_build_number = Device.getSerialNumber(activity);
            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
            // Each request carries a fixed app name, the device serial from Device.getSerialNumber
            // and the current language.
            Call<CheckWithoutShelf> call = apiInterface.without_shelf("AE-Android-App", device_build_number, language_value);

            call.enqueue(new Callback<CheckWithoutShelf>() {
                @Override
                public void onResponse(Call<CheckWithoutShelf> call, Response<CheckWithoutShelf> response) {
                    CheckWithoutShelf noshelf_data = response.body();
                    int arraySize;
                    if(noshelf_data != null && noshelf_data.STATUS.equals("SUCCESS")) {
                        for(int n = 0; n < noshelf_data.LIST.size(); n++) {
                            new_noshelf_part_name.add(noshelf_data.LIST.get(n).name);
                            new_noshelf_part_barcode.add(noshelf_data.LIST.get(n).barcode);
                            new_noshelf_part_code.add(noshelf_data.LIST.get(n).code);
                            // Only the first photo's blob is kept, or null when the part has no
                            // photos.
                            if (noshelf_data.LIST.get(n).photos.size() > 0) {
                                new_noshelf_part_photo.add(noshelf_data.LIST.get(n).photos.get(0).blob);
                            } else {
                                new_noshelf_part_photo.add(null);
                            }
                            new_noshelf_part_same.add(String.valueOf(noshelf_data.LIST.get(n).parts_with_same_code.size()));
                            // An empty shelf is stored as the text "null", which is how the list
                            // row receives it.
                            if (noshelf_data.LIST.get(n).shelf.equals("")) {
                                new_noshelf_part_shelf.add("null");
                            } else {
                                new_noshelf_part_shelf.add(String.valueOf(noshelf_data.LIST.get(n).shelf));
                            }
                            // One JSON object per part is reused for every same-code entry. Each
                            // put overwrites the three keys, and a serialized snapshot is saved
                            // for each index s.
                            JSONObject noshelf_part_same_info = new JSONObject();
                            for (int s = 0; s < noshelf_data.LIST.get(n).parts_with_same_code.size(); s++) {
                                try {
                                    noshelf_part_same_info.put("name", noshelf_data.LIST.get(n).parts_with_same_code.get(s).name);
                                    noshelf_part_same_info.put("code", noshelf_data.LIST.get(n).parts_with_same_code.get(s).code);
                                    if (noshelf_data.LIST.get(n).parts_with_same_code.get(s).shelf.equals("")) {
                                        // An empty shelf on a same-code entry is replaced by the
                                        // localized "without shelf" text before saving.
                                        noshelf_part_same_info.put("shelf", getString(R.string.text_without_shelf));
                                    } else {
                                        noshelf_part_same_info.put("shelf", noshelf_data.LIST.get(n).parts_with_same_code.get(s).shelf);
                                    }
                                    // The key combines row and entry: the second entry of part 0
                                    // goes to "noshelf_part_same_info_0_1", which the row-click
                                    // popup reads back.
                                    saving.putString("noshelf_part_same_info_"+n+"_"+s, String.valueOf(noshelf_part_same_info));
                                    saving.apply();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The stored count limits how many keys the popup reads. Keys left
                            // over from a larger earlier reply stay in preferences but are never
                            // read past this count.
                            saving.putInt("noshelf_part_same_info_size_"+ n, noshelf_data.LIST.get(n).parts_with_same_code.size());
                            saving.apply();
                        }
                        // The displayed lists are replaced only when nothing is shown yet or the
                        // new parts' barcodes differ from the shown ones. The popup details above
                        // are rewritten on every reply.
                        boolean compared = false;
                        if (noshelf_part_name.size() != 0 && !noshelf_part_barcode.equals(new_noshelf_part_barcode)) {
                            noshelf_part_name = new_noshelf_part_name;
                            noshelf_part_barcode = new_noshelf_part_barcode;
                            noshelf_part_code = new_noshelf_part_code;
                            noshelf_part_same = new_noshelf_part_same;
                            noshelf_part_shelf = new_noshelf_part_shelf;
                            compared = true;
                        } else if (noshelf_part_name.size() == 0) {
                            noshelf_part_name = new_noshelf_part_name;
                            noshelf_part_barcode = new_noshelf_part_barcode;
                            noshelf_part_code = new_noshelf_part_code;
                            noshelf_part_same = new_noshelf_part_same;
                            noshelf_part_shelf = new_noshelf_part_shelf;
                            compared = true;
                        }
                        // A new adapter is made because the fields now point to new list objects;
                        // notifying the old adapter would leave it showing the old lists.
                        if (compared) {
                            noshelf_list_adapter = new NoShelfListAdapter(WithoutShelf.this, noshelf_part_name, noshelf_part_barcode, noshelf_part_code, noshelf_part_same, noshelf_part_shelf);
                            nosheft_list.setAdapter(noshelf_list_adapter);
                            noshelf_list_adapter.notifyDataSetChanged();
                        }
                    } else {
                        // Any non-success reply ends here; a null body means zero errors, so only
                        // the loader and spinner change.
                        arraySize = 0;
                        if (noshelf_data != null) {
                            arraySize = noshelf_data.ERRORS.length;
                        }
                        for(int errors = 0; errors < arraySize; errors++) {
                            Snackbar.make(view, getString(R.string.error_text) + " " + noshelf_data.ERRORS[errors], 3000).setAction("Action", null).show();
                        }
                    }
                    // Both loader views are hidden only if both are still visible, and the swipe
                    // spinner is always stopped.
                    if (loader_text.getVisibility() != View.GONE && avi.getVisibility() != View.GONE) {
                        loader_text.setVisibility(View.GONE);
                        avi.setVisibility(View.GONE);
                    }
                    swipe_list.setRefreshing(false);
                }
                @Override
                public void onFailure(Call<CheckWithoutShelf> call, Throwable t) {
                    // Connectivity is checked again at failure time to choose between the
                    // no-internet text and the error message.
                    if(Device.IsConnected(activity)){
                        Snackbar.make(view, getString(R.string.error_text) + " " + t.getMessage() , 3000).setAction("Action", null).show();
                    } else {
                        Snackbar.make(view,getString(R.string.error_no_internet),3000).setAction("Action", null).show();
                    }
                    if (loader_text.getVisibility() != View.GONE && avi.getVisibility() != View.GONE) {
                        loader_text.setVisibility(View.GONE);
                        avi.setVisibility(View.GONE);
                    }
                    swipe_list.setRefreshing(false);
                }
            });
        }

        /**
         * Clears the five shared lists in place before sending, with "NO_SHELF" as the view type.
         * On success the same list objects are refilled and shown; otherwise they stay empty and
         * latest_barcode keeps its earlier value.
         */
        public void checkingSearch(String barcode) {
            String post_view = "NO_SHELF";
            noshelf_part_name.clear();
            noshelf_part_barcode.clear();
            noshelf_part_code.clear();
            noshelf_part_same.clear();
            noshelf_part_shelf.clear();
            SharedPreferences pref = activity.getSharedPreferences("SavingDATA", MODE_PRIVATE);
            SharedPreferences.Editor saving = pref.edit();
            String device_build_number = Device.getSerialNumber(activity);
            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
            Call<PartAbout> call = apiInterface.get_information_about_part("AE-Android-App", post_view, barcode, device_build_number, language_value);

            call.enqueue(new Callback<PartAbout>() {
                @Override
                public void onResponse(Call<PartAbout> call, Response<PartAbout> response) {
                    PartAbout noshelf_data = response.body();
                    int arraySize;
                    if(noshelf_data != null && noshelf_data.STATUS.equals("SUCCESS")) {
                        // Set only on success, so a later swipe refresh repeats the last search
                        // that worked.
                        latest_barcode = barcode;
                        for(int n = 0; n < noshelf_data.LIST.size(); n++) {
                            noshelf_part_name.add(noshelf_data.LIST.get(n).name);
                            noshelf_part_barcode.add(noshelf_data.LIST.get(n).barcode);
                            noshelf_part_code.add(noshelf_data.LIST.get(n).code);
                            noshelf_part_same.add(String.valueOf(noshelf_data.LIST.get(n).parts_with_same_code.size()));
                            if (noshelf_data.LIST.get(n).shelf.equals("")) {
                                noshelf_part_shelf.add("null");
                            } else {
                                noshelf_part_shelf.add(String.valueOf(noshelf_data.LIST.get(n).shelf));
                            }
                            JSONObject noshelf_part_same_info = new JSONObject();
                            for (int s = 0; s < noshelf_data.LIST.get(n).parts_with_same_code.size(); s++) {
                                try {
                                    noshelf_part_same_info.put("name", noshelf_data.LIST.get(n).parts_with_same_code.get(s).name);
                                    noshelf_part_same_info.put("code", noshelf_data.LIST.get(n).parts_with_same_code.get(s).code);
                                    if (noshelf_data.LIST.get(n).parts_with_same_code.get(s).shelf.equals("")) {
                                        noshelf_part_same_info.put("shelf", "Neturi lentynos");
                                    } else {
                                        noshelf_part_same_info.put("shelf", noshelf_data.LIST.get(n).parts_with_same_code.get(s).shelf);
                                    }
                                    // Uses the same key pattern as loadData, so the popup shows
                                    // whichever of the two wrote last for that row.
                                    saving.putString("noshelf_part_same_info_"+n+"_"+s, String.valueOf(noshelf_part_same_info));
                                    saving.apply();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            saving.putInt("noshelf_part_same_info_size_"+ n, noshelf_data.LIST.get(n).parts_with_same_code.size());
                            saving.apply();
                        }
                        noshelf_list_adapter = new NoShelfListAdapter(WithoutShelf.this, noshelf_part_name, noshelf_part_barcode, noshelf_part_code, noshelf_part_same, noshelf_part_shelf);
                        nosheft_list.setAdapter(noshelf_list_adapter);
                        noshelf_list_adapter.notifyDataSetChanged();
                    } else {
                        arraySize = 0;
                        if (noshelf_data != null) {
                            arraySize = noshelf_data.ERRORS.length;
                        }
                        for(int errors = 0; errors < arraySize; errors++) {
                            Snackbar.make(view, getString(R.string.error_text) + " " + noshelf_data.ERRORS[errors], 3000).setAction("Action", null).show();
                        }
                    }
                    // Unlike loadData, the loader views are hidden unconditionally.
                    loader_text.setVisibility(View.GONE);
                    avi.setVisibility(View.GONE);
                    swipe_list.setRefreshing(false);
                }
                @Override
                public void onFailure(Call<PartAbout> call, Throwable t) {
                    if(Device.IsConnected(activity)){
                        Snackbar.make(view, getString(R.string.error_text) + " " + t.getMessage() , 3000).setAction("Action", null).show();
                    } else {
                        Snackbar.make(view,getString(R.string.error_no_internet),3000).setAction("Action", null).show();
                    }
                    loader_text.setVisibility(View.GONE);
                    avi.setVisibility(View.GONE);
                    swipe_list.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Handles both camera scanning and input from a hardware scanner that types into
     * barcode_scanner.
     */
    private class Scanner {
        /**
         * Starts the ZXing capture screen with orientation unlocked and the library's beep off.
         * The result comes back through onActivityResult.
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
         * Reads the scanner field and ignores it when it is empty or contains "wid" in any letter
         * case. Other text goes through the same contact-card extraction as a camera scan, so
         * "ABC123" is searched as typed. Unlike a camera scan, nothing is saved to preferences.
         */
        public void checkScanner() {
            try {
                ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP,150);
            } catch (Exception ignore) { }
            String barcode;
            if(!barcode_scanner.getText().toString().toLowerCase().contains("wid") && barcode_scanner.getText().length() != 0) {
                // For barcode data for shelf.
                if (barcode_scanner.getText().length() > 35 && barcode_scanner.getText().toString().contains("TITLE")) {
                    String[] saved_barcodes = barcode_scanner.getText().toString().split("BEGIN");
                    barcode = saved_barcodes[saved_barcodes.length - 1];
                    barcode = barcode.substring(barcode.indexOf("ORG:") + 4);
                    barcode = barcode.substring(0, barcode.indexOf("TITLE"));
                } else {
                    barcode = barcode_scanner.getText().toString();
                }
                // The field is cleared before the search starts, so the next scan begins empty;
                // the resulting text change matches neither watcher branch.
                barcode_scanner.getText().clear();
                dataActions.checkingSearch(barcode);
            }
        }

        /**
         * Called on every keystroke from a hardware scanner. Text containing "END:VCARD" means a
         * whole contact card has arrived and is processed. Text containing "wid" is processed once
         * at least one character follows it.
         */
        private final TextWatcher barcode_text_changer = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (barcode_scanner.getText().toString().contains("END:VCARD")) {
                    avi.setVisibility(View.VISIBLE);
                    scanner.checkScanner();
                    barcode_scanner.getText().clear();
                } else if (barcode_scanner.getText().toString().toLowerCase().contains("wid")) {
                    // split drops trailing empty strings, so "wid" alone gives zero parts and
                    // nothing happens, while "wid1" gives two parts and the branch runs.
                    String[] split_barcode = barcode_scanner.getText().toString().toLowerCase().split("wid");
                    try {
                        // The length check keeps split_barcode[1] in range; any other exception
                        // from the branch is ignored.
                        if (split_barcode.length > 1 && split_barcode[1] != null) {
                            scanner.checkScanner();
                            barcode_scanner.getText().clear();
                        }
                    } catch (Exception ignore) { }
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        };
    }
}
