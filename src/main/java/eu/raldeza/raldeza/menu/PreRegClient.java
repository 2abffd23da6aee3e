/*
 * Runs a pre-registration screen where the user enters contact details, ticks consent boxes, signs
 * on a pad and submits it all to a server, then confirms the phone number with a code typed into a
 * popup. onCreate first restores the saved locale into language_value, then picks a tablet or
 * phone layout and runs the inner Loading helper's four steps in order. prepareWindow must come
 * first because it sets activity, which the later steps pass to Device and SharedPreferences. The
 * inner Visual helper validates the form and builds the code popup. onDestroy stops the
 * connectivity timer and releases the wake lock that prepareWindow took.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.wang.avi.AVLoadingIndicatorView;

import eu.raldeza.raldeza.R;
import eu.raldeza.raldeza.json.AgreementsGet;
import eu.raldeza.raldeza.json.CandidateAdd;
import eu.raldeza.raldeza.json.PhoneConfirm;
import eu.raldeza.raldeza.json.SysItemNotified;
import eu.raldeza.raldeza.models.Device;
import eu.raldeza.raldeza.retrofit.APIClient;
import eu.raldeza.raldeza.retrofit.APIInterface;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every server call below passes the same fixed client string, the device serial from
 * Device.getSerialNumber and language_value, and reports its outcome only through Snackbars on the
 * content view.
 */
public class PreRegClient extends AppCompatActivity {

    /**
     * Refers to the same activity as the activity field below; this one is usable before
     * prepareWindow runs.
     */
    private final Context context = this;

    private final Loading loading = new Loading();
    private final Visual visual = new Visual();

    private View view;
    private AVLoadingIndicatorView avi;
    private SignaturePad mSignaturePad;
    private Button place_data;
    private Timer timer;
    /**
     * Acquired in prepareWindow and released in onDestroy if still held.
     */
    private PowerManager.WakeLock wl;

    private EditText set_pseudo, set_name_surname, set_gsm, set_address, set_email;
    private CheckBox check_1, check_2, check_3;
    private Button gms_code;

    private RelativeLayout warning_internet;

    /**
     * Stays null until prepareWindow runs, so every Loading step after it depends on that call
     * coming first.
     */
    private Activity activity;

    /**
     * Filled by getLocate before any layout is inflated, then sent as the language parameter of
     * every API call.
     */
    private String language_value;

    /**
     * Both boxes must be ticked before the form validates; their texts come from the agreements
     * response.
     */
    private CheckBox signature_pad_description, signature_pad_description2;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView so the locale it applies to the application resources is in
        // place when the layout's strings are inflated.
        getLocate();

        Window window = this.getWindow();

        if (Device.IsTablet(window)) {
            setContentView(R.layout.activity_pre_client_tab);
        } else {
            setContentView(R.layout.activity_pre_client);
        }

        // Each step relies on the one before it: loadVariables needs activity from prepareWindow,
        // and checkingThread touches warning_internet, which loadVariables binds.
        loading.prepareWindow(window);
        loading.loadVariables();
        loading.checkingThread();
        loading.checkIntent();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing 0 for both animations leaves the screen without a transition animation.
        overridePendingTransition(0, 0);
    }

    // App destroy
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the timer stops the 5-second connectivity task so it no longer posts work to
        // this destroyed activity.
        timer.cancel();
        if (wl.isHeld()) wl.release();
    }

    /**
     * Setup steps run once from onCreate; they write the outer activity's view and state fields
     * that Visual and the callbacks read later.
     */
    private class Loading {

        @SuppressLint("InvalidWakeLockTag")
        private void prepareWindow(Window window) {

            // A partial wake lock keeps the CPU running while the screen is open;
            // FLAG_KEEP_SCREEN_ON below keeps the display lit.
            wl = ((PowerManager) PreRegClient.this.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tag");
            // onDestroy releases the lock. The timeout caps the hold at 24 × 60 × 60 × 1000 =
            // 86,400,000 ms, after which the system releases the lock on its own.
            wl.acquire(24 * 60 * 60 * 1000L /*24 hours*/);

            activity = PreRegClient.this;

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.logo_primary));

            // Tablets are locked to landscape and phones to portrait, matching the layout chosen
            // in onCreate.
            if (Device.IsTablet(window)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

        }

        /**
         * Listeners registered here refer to fields such as set_pseudo and
         * signature_pad_description2 that are assigned further down; that works because the
         * lambdas run only after onCreate has finished binding every view.
         */
        private void loadVariables() {

            view = findViewById(android.R.id.content);

            // Avi
            avi = findViewById(R.id.avi);

            mSignaturePad = findViewById(R.id.signature_pad);
            // The listener callbacks are empty; signature state is checked only when validation
            // calls isEmpty.
            mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
                @Override
                public void onStartSigning() {}

                @Override
                public void onSigned() {}

                @Override
                public void onClear() {}
            });

            ImageView signature_erase = findViewById(R.id.signature_erase);

            // Erase signature button
            signature_erase.setOnClickListener(v -> {
                // Clearing the pad makes the form invalid, so the submit button goes back to grey
                // to match.
                mSignaturePad.clear();

                place_data.setBackgroundColor(getResources().getColor(R.color.grey));
            });

            place_data = findViewById(R.id.place_data);
            // The button starts grey and turns to the primary colour only when validation passes
            // or both consent boxes are ticked.
            place_data.setBackgroundColor(getResources().getColor(R.color.grey));

            // Place data button
            place_data.setOnClickListener(v -> {

                // isValidateForm also recolours the button, so a click on an invalid form leaves
                // it grey.
                if (visual.isValidateForm()) {

                    avi.show();

                    Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

                    // Base64.DEFAULT inserts line breaks into the encoded text; the server
                    // receives it in that form.
                    String base64 = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);

                    String device_build_number = Device.getSerialNumber(activity);

                    // Builds a comma-separated list of the ticked usage options without a leading
                    // comma. For example, ticking only boxes 1 and 3 gives
                    // "commercial_inquires,marketing_emails", and ticking only box 2 gives
                    // "notifications"; with none ticked the string stays empty.
                    String email_usage = "";

                    if (check_1.isChecked()) {
                        email_usage += "commercial_inquires";
                    }
                    if (check_2.isChecked()) {
                        if (!email_usage.equals("")) {
                            email_usage += ",notifications";
                        } else {
                            email_usage += "notifications";
                        }
                    }
                    if (check_3.isChecked()) {
                        if (!email_usage.equals("")) {
                            email_usage += ",marketing_emails";
                        } else {
                            email_usage += "marketing_emails";
                        }
                    }

                    // The two consent flags are sent as the strings "yes" or "no", not as
                    // booleans.
                    String sign = "no";
                    String sign2 = "no";

                    if (signature_pad_description.isChecked()) {
                        sign = "yes";
                    }

                    if (signature_pad_description2.isChecked()) {
                        sign2 = "yes";
                    }

                    APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
                    // The request is built from the current text of all five fields at the moment
                    // of the click; a later edit does not change an enqueued call.
                    Call<CandidateAdd> candidateCall = apiInterface.candidate_add("AE-Android-App", device_build_number, set_pseudo.getText().toString(), set_name_surname.getText().toString(), set_gsm.getText().toString(), set_address.getText().toString(), set_email.getText().toString(), email_usage, sign, sign2, base64, language_value);
                    candidateCall.enqueue(new Callback<CandidateAdd>() {

                        @Override
                        public void onResponse(Call<CandidateAdd> call, Response<CandidateAdd> response) {

                            CandidateAdd agreeList = response.body();

                            // A null body means the response could not be parsed into
                            // CandidateAdd, for example on an HTTP error, so the HTTP status
                            // message is shown instead.
                            if (agreeList != null) {
                                if (agreeList.STATUS.equals("SUCCESS")) {

                                    Snackbar.make(view, getString(R.string.text_data_succesful_send), 3000).setAction("Action", null).show();

                                    // Showing the code button lets the user reopen the popup after
                                    // closing it, since the popup is also opened right away below.
                                    gms_code.setVisibility(View.VISIBLE);

                                    avi.hide();
                                    visual.showCodePopup();

                                } else {

                                    avi.hide();

                                    Snackbar.make(view, getString(R.string.error_text) + " " + Arrays.toString(agreeList.ERRORS), 3000).setAction("Action", null).show();

                                }
                            } else {
                                avi.hide();

                                Snackbar.make(view, getString(R.string.error_text) + " " + response.message(), 3000).setAction("Action", null).show();
                            }

                        }

                        @Override
                        public void onFailure(Call<CandidateAdd> call, Throwable t) {
                            // A failed call is reported as a connectivity problem only when Device
                            // says the device is offline; otherwise the exception message is
                            // shown.
                            if (Device.IsConnected(activity)) {
                                Snackbar.make(view, getString(R.string.error_text) + " " + t.getMessage(), 3000).setAction("Action", null).show();
                            } else {
                                Snackbar.make(view, getString(R.string.error_no_internet), 3000).setAction("Action", null).show();
                            }

                            avi.hide();
                        }
                    });
                } else {

                    // The spinner was not shown on this path; hiding it only makes sure it is not
                    // left visible.
                    Snackbar.make(view, getString(R.string.text_empty_field_agree_with_rules), 3000).setAction("Action", null).show();

                    avi.hide();
                }

            });

            // Get warning internet connection layout
            warning_internet = findViewById(R.id.warning_internet);

            // Get input text
            set_pseudo = findViewById(R.id.set_pseudo);
            set_name_surname = findViewById(R.id.set_name_surname);
            set_gsm = findViewById(R.id.set_gsm);

            // GMS code
            gms_code = findViewById(R.id.gms_code);

            gms_code.setOnClickListener(v -> visual.showCodePopup());

            set_address = findViewById(R.id.set_address);
            set_email = findViewById(R.id.set_email);

            check_1 = findViewById(R.id.check_1);
            check_2 = findViewById(R.id.check_2);
            check_3 = findViewById(R.id.check_3);

            signature_pad_description = findViewById(R.id.signature_pad_description);

            // The button turns to the primary colour only when both boxes are ticked and name and
            // phone are non-empty; unticking either box turns it grey. The signature is not
            // checked here, so the colour can show ready while isValidateForm still rejects an
            // empty pad.
            signature_pad_description.setOnCheckedChangeListener((buttonView, isChecked) -> {

                // Reads signature_pad_description2, which is assigned a few lines below; the
                // listener does not run until the user toggles the box.
                if (signature_pad_description.isChecked() && signature_pad_description2.isChecked()) {
                    if (set_name_surname.getText().length() > 0 && set_gsm.getText().length() > 0) {
                        place_data.setBackgroundColor(getResources().getColor(R.color.logo_primary));
                    }
                } else {
                    place_data.setBackgroundColor(getResources().getColor(R.color.grey));
                }

            });

            signature_pad_description2 = findViewById(R.id.signature_pad_description2);

            // Same rule as the first box's listener, so the order in which the two boxes are
            // ticked does not matter.
            signature_pad_description2.setOnCheckedChangeListener((buttonView, isChecked) -> {

                if (signature_pad_description.isChecked() && signature_pad_description2.isChecked()) {
                    if (set_name_surname.getText().length() > 0 && set_gsm.getText().length() > 0) {
                        place_data.setBackgroundColor(getResources().getColor(R.color.logo_primary));
                    }
                } else {
                    place_data.setBackgroundColor(getResources().getColor(R.color.grey));
                }

            });

            String device_build_number = Device.getSerialNumber(activity);

            // Get all agreements list...
            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
            // The agreement texts arrive asynchronously, so the checkboxes show their layout text
            // until this response fills them in.
            Call<AgreementsGet> agreementsCall = apiInterface.get_agreements("AE-Android-App", device_build_number, language_value);
            agreementsCall.enqueue(new Callback<AgreementsGet>() {

                @Override
                public void onResponse(Call<AgreementsGet> call, Response<AgreementsGet> response) {

                    AgreementsGet agreeList = response.body();

                    if (agreeList != null && agreeList.STATUS.equals("SUCCESS")) {

                        check_1.setText(agreeList.EMAILS_USAGE_AGREEMENTS_SET.commercial_inquires);
                        check_2.setText(agreeList.EMAILS_USAGE_AGREEMENTS_SET.notifications);
                        check_3.setText(agreeList.EMAILS_USAGE_AGREEMENTS_SET.marketing_emails);

                        signature_pad_description.setText(agreeList.PERSONAL_DATA.MANAGER.agreement);
                        signature_pad_description2.setText(agreeList.PERSONAL_DATA.USER.agreement);

                    } else {

                        // With a null body arraySize stays 0, so nothing is shown; with a failure
                        // status each server error gets its own Snackbar.
                        int arraySize = 0;

                        if (agreeList != null) {
                            arraySize = agreeList.ERRORS.length;
                        }

                        for (int errors = 0; errors < arraySize; errors++) {
                            Snackbar.make(view, getString(R.string.error_text) + " " + agreeList.ERRORS[errors], 3000).setAction("Action", null).show();
                        }

                    }

                }

                @Override
                public void onFailure(Call<AgreementsGet> call, Throwable t) {
                    if (Device.IsConnected(activity)) {
                        Snackbar.make(view, getString(R.string.error_text) + " " + t.getMessage(), 3000).setAction("Action", null).show();
                    } else {
                        Snackbar.make(view, getString(R.string.error_no_internet), 3000).setAction("Action", null).show();
                    }
                }
            });

            FloatingActionButton fab = findViewById(R.id.fab);
            // Closing the screen goes through finish, so onDestroy cancels the timer and releases
            // the wake lock.
            fab.setOnClickListener(view -> finish());

        }

        /**
         * Runs on a background Timer thread from delay 0 with a 5000 ms period, so the warning
         * reflects connectivity within about five seconds of a change.
         */
        private void checkingThread() {

            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    // View visibility must be changed on the UI thread, so each tick posts the
                    // check there.
                    PreRegClient.this.runOnUiThread(() -> {

                        if (Device.IsConnected(activity)) {
                            warning_internet.setVisibility(View.GONE);
                        } else {
                            warning_internet.setVisibility(View.VISIBLE);
                        }

                    });

                }
            }, 0L, 5000L);

        }

        /**
         * Reads the notification extras from the launching intent and, when they apply to this
         * user, sends the notification id to sys_notified.
         */
        private void checkIntent() {

            Intent intent = getIntent();

            SharedPreferences preferences = activity.getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
            // 0 is the default when no user id has been saved.
            int my_user_id = preferences.getInt("user_id", 0);

            int check_notify_id = intent.getIntExtra("tasks_notif_id", 0);
            int check_user_id = intent.getIntExtra("tasks_notif_user_id", 0);
            boolean check_notified = intent.getBooleanExtra("tasks_notified", false);

            // Both the intent user id and the saved id default to 0, so if neither is present they
            // compare equal and the call is made with notify id 0.
            if (check_notified || check_user_id == my_user_id) {

                String device_build_number = Device.getSerialNumber(activity);
                APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
                Call<SysItemNotified> notifyCall = apiInterface.sys_notified("AE-Android-App", device_build_number, check_notify_id, language_value);
                notifyCall.enqueue(new Callback<SysItemNotified>() {

                    @Override
                    public void onResponse(Call<SysItemNotified> call, Response<SysItemNotified> response) {

                        SysItemNotified notifList = response.body();
                        // Errors are shown only for a failed status; a successful response and a
                        // network failure both produce no message.
                        if (notifList == null || !notifList.STATUS.equals("SUCCESS")) {

                            int arraySize = 0;

                            if (notifList != null) {
                                arraySize = notifList.ERRORS.length;
                            }

                            for (int errors = 0; errors < arraySize; errors++) {
                                Snackbar.make(view, "" + notifList.ERRORS[errors], 2000).setAction("Action", null).show();
                            }

                        }

                    }

                    @Override
                    public void onFailure(Call<SysItemNotified> call, Throwable t) {
                    }
                });

            }

        }

    }

    /**
     * UI helpers used by the submit flow: form validation and the phone-code popup.
     */
    private class Visual {

        /**
         * Builds a non-cancelable dialog, so the user must press one of its buttons to leave it;
         * the positive button sends the typed code together with the phone number currently in
         * set_gsm.
         */
        private void showCodePopup() {

            View mView = LayoutInflater.from(context).inflate(R.layout.user_popup_code, null);
            AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(context);
            alertDialogBuilderUserInput.setView(mView);

            final EditText userInputCodeEditText = mView.findViewById(R.id.userInputCode);

            alertDialogBuilderUserInput
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.action_activate), (dialogBox, id) -> {

                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                        if (inputManager != null) {
                            inputManager.hideSoftInputFromWindow(Objects.requireNonNull(PreRegClient.this.getCurrentFocus()).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }

                        // An empty input is sent as code 0; any other text is parsed as a decimal
                        // int.
                        int new_code;

                        if (userInputCodeEditText.getText().toString().equals("")) {
                            new_code = 0;
                        } else {
                            new_code = Integer.parseInt(userInputCodeEditText.getText().toString());
                        }

                        String device_build_number = Device.getSerialNumber(activity);

                        APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
                        Call<PhoneConfirm> confirmCall = apiInterface.phone_confirm("AE-Android-App", device_build_number, set_gsm.getText().toString(), new_code, language_value);
                        confirmCall.enqueue(new Callback<PhoneConfirm>() {

                            @Override
                            public void onResponse(Call<PhoneConfirm> call, Response<PhoneConfirm> response) {

                                PhoneConfirm verificationItem = response.body();

                                // On success every input, checkbox and the signature are reset so
                                // the next client starts from an empty form, and the code button
                                // is hidden again.
                                if (verificationItem != null && verificationItem.STATUS.equals("SUCCESS")) {

                                    set_pseudo.getText().clear();
                                    set_name_surname.getText().clear();
                                    set_gsm.getText().clear();
                                    set_address.getText().clear();
                                    set_email.getText().clear();

                                    check_1.setChecked(false);
                                    check_2.setChecked(false);
                                    check_3.setChecked(false);

                                    mSignaturePad.clear();

                                    signature_pad_description.setChecked(false);
                                    // Unticking the boxes fires their listeners, which also set
                                    // the button to grey.
                                    signature_pad_description2.setChecked(false);

                                    place_data.setBackgroundColor(getResources().getColor(R.color.grey));

                                    gms_code.setVisibility(View.GONE);

                                    Snackbar.make(view, getString(R.string.text_client_succesful_activated), 3000).setAction("Action", null).show();

                                } else {
                                    // Uses the server's error list when a body was parsed,
                                    // otherwise the HTTP status message.
                                    String details = verificationItem != null ? Arrays.toString(verificationItem.ERRORS) : response.message();
                                    Snackbar.make(view, getString(R.string.error_text) + " " + details, 3000).setAction("Action", null).show();
                                }

                            }

                            @Override
                            public void onFailure(Call<PhoneConfirm> call, Throwable t) {
                                if (Device.IsConnected(activity)) {
                                    Snackbar.make(view, getString(R.string.error_text) + " " + t.getMessage(), 3000).setAction("Action", null).show();
                                } else {
                                    Snackbar.make(view, getString(R.string.error_no_internet), 3000).setAction("Action", null).show();
                                }
                            }

                        });

                    })
                    .setNegativeButton(getString(R.string.action_close),
                            (dialogBox, id) -> {

                                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                                if (inputManager != null) {
                                    inputManager.hideSoftInputFromWindow(Objects.requireNonNull(PreRegClient.this.getCurrentFocus()).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                }

                                dialogBox.cancel();
                            });

            AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
            alertDialogAndroid.show();

            // getButton is called after show, because the dialog's buttons exist only once it has
            // been shown; both buttons get the same fixed text colour.
            Button b = alertDialogAndroid.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setTextColor(Color.parseColor("#d90429"));

            Button b2 = alertDialogAndroid.getButton(AlertDialog.BUTTON_NEGATIVE);
            b2.setTextColor(Color.parseColor("#d90429"));

        }

        /**
         * Counts how many of five required conditions fail: empty name, empty phone, empty
         * signature pad and each unticked consent box. The form is valid only when the count is 0.
         * For example, an empty name plus an unticked second box gives 2, so it returns false and
         * the button turns grey.
         */
        private boolean isValidateForm() {

            boolean isValidate = false;
            // Pseudo, address and email are not counted, so they may be left empty.
            int checking = 0;

            if (set_name_surname.getText().length() == 0) {
                ++checking;
            }

            if (set_gsm.getText().length() == 0) {
                ++checking;
            }

            if (mSignaturePad.isEmpty()) {
                ++checking;
            }

            if (!signature_pad_description.isChecked()) {
                ++checking;
            }

            if (!signature_pad_description2.isChecked()) {
                ++checking;
            }

            // Besides returning the result, this recolours the submit button so its colour matches
            // the latest validation.
            if (checking == 0) {
                isValidate = true;
                place_data.setBackgroundColor(getResources().getColor(R.color.logo_primary));
            } else {
                place_data.setBackgroundColor(getResources().getColor(R.color.grey));
            }

            return isValidate;

        }

    }

    /**
     * Changes the locale of the application-wide resources, not just this activity, and saves the
     * language id, code and country for the next launch.
     */
    private void setLocate(String lang, String country, int id) {
        Resources res = getApplicationContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.setLocale(new Locale(lang, country));
        // updateConfiguration applies the new locale to resources loaded after this call, which is
        // why getLocate runs before setContentView.
        res.updateConfiguration(conf, dm);

        // The same file and mode as used in checkIntent.
        SharedPreferences pref = getSharedPreferences("SavingDATA", MODE_PRIVATE);
        SharedPreferences.Editor saving = pref.edit();

        // The same "SavingDATA" file is read back by getLocate and by checkIntent.
        saving.putInt("language_id", id);
        saving.putString("language_value", lang);
        saving.putString("language_country", country);
        saving.apply();
    }

    /** Read the saved language from shared preferences and apply it */
    private void getLocate() {

        SharedPreferences pref = getSharedPreferences("SavingDATA", MODE_PRIVATE);

        int language_id = pref.getInt("language_id", 0);
        // Defaults to Lithuanian, language "lt" with country "LT" and id 0, when nothing has been
        // saved yet.
        language_value = pref.getString("language_value", "lt");
        String language_country = pref.getString("language_country", "LT");

        // Writes the values back through setLocate, so after the first launch the preferences
        // always hold a language, even if only the defaults.
        setLocate(language_value, language_country, language_id);

    }

}
