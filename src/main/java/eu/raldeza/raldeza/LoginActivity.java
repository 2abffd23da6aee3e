/*
 * Shows a login form, fills it from the "SavingDATA" preferences when "remember" was ticked, and
 * posts the typed credentials plus a device serial to the authentication API through Retrofit. On
 * success it saves the email, the remember flag and, if ticked, the password, then starts
 * MainLoad; otherwise each server error appears in a snackbar. onCreate runs the Loading steps in
 * a fixed order: window and wake lock, then view binding and listeners, then a five-second timer
 * that watches connectivity and asks once for phone-state permission. onDestroy stops that timer
 * and releases the wake lock.
 */
package eu.raldeza.raldeza;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import eu.raldeza.raldeza.json.AuthenticateUser;
import eu.raldeza.raldeza.models.Device;
import eu.raldeza.raldeza.retrofit.APIClient2;
import eu.raldeza.raldeza.retrofit.APIInterface;

import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity{

    /**
     * Flipped by each tap on the eye icon; it picks which of the two input types the password
     * field gets next.
     */
    private boolean showingPassword = false;
    private Activity activity;
    private View view;
    private EditText edit_email;
    private EditText edit_password;
    private ImageView image_view_password;
    private Button button_login;
    private Button button_register;
    private ImageView photo_cover;
    private ImageView photo_field;
    private CheckBox login_checkBox;
    private RelativeLayout warning_internet;
    private Timer timer;
    private PowerManager.WakeLock wakeLock;
    /**
     * Set before the first permission request so the repeating timer asks at most once per
     * activity instance.
     */
    private boolean permission_asked = false;
    /**
     * Both helpers are inner classes that read and write the outer activity's fields, so they
     * share all view and state references.
     */
    private final Loading load = new Loading();
    private final Visual visual = new Visual();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Window window = getWindow();
        // Order matters: loadVariables needs the views from setContentView, and checkingThread
        // touches warning_internet and activity, which loadVariables assigns.
        load.prepareWindow(window);
        load.loadVariables();
        load.checkingThread();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing 0 for both animations removes the transition when this screen is left.
        overridePendingTransition(0,0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the five-second connectivity task so it no longer posts work to a destroyed
        // activity.
        timer.cancel();
        if (wakeLock.isHeld()) wakeLock.release();
    }

    private class Loading{

        private void prepareWindow(Window window){

            PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tag");
            // The timeout of 86400000 ms is 24 hours; if the lock is still held at onDestroy it is
            // released there.
            wakeLock.acquire(86400000);

            activity = LoginActivity.this;

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.logo_primary));
        }

        private void loadVariables(){


            activity = LoginActivity.this;
            view = findViewById(android.R.id.content);
            warning_internet = findViewById(R.id.warning_internet);
            photo_cover = findViewById(R.id.photo_cover);
            photo_field = findViewById(R.id.photo_field);
            button_login = findViewById(R.id.button_login);
            button_register = findViewById(R.id.button_register);
            edit_email = findViewById(R.id.edit_email);
            edit_password = findViewById(R.id.edit_password);
            login_checkBox = findViewById(R.id.login_checkBox);
            image_view_password = findViewById(R.id.image_view_password);

            final SharedPreferences pref = activity.getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);


            // The flag is stored as the text "true" or "false", written by String.valueOf at save
            // time, so a missing key counts as not remembered.
            if(pref.getString("DEVICE_REMEMBER","false").equals("true")){
                String email_saved = pref.getString("DEVICE_EMAIL","");
                String password_saved = pref.getString("DEVICE_PASSWORD","");

                edit_email.setText(email_saved);
                edit_password.setText(password_saved);
                login_checkBox.setChecked(true);
            }

            // Both images go through PicassoCircleTransformation before Picasso places them in
            // their views.
            Picasso.get().load(R.drawable.photo).transform(new PicassoCircleTransformation()).into(photo_field);
            Picasso.get().load(R.drawable.photo_cover).transform(new PicassoCircleTransformation()).into(photo_cover);

            image_view_password.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (!showingPassword) {
                        showingPassword = true;
                        edit_password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    } else {
                        showingPassword = false;
                        edit_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                }
            });

            button_login.setOnClickListener(view -> {

                String inputUser = edit_email.getText().toString();
                String inputPassword = edit_password.getText().toString();
                String device_build_number = Device.getSerialNumber(activity);

                // Sets the password field back to the masked input type on every login tap,
                // whatever the eye icon chose.
                edit_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                // An empty or "unknown" serial is replaced by a fixed placeholder, so the request
                // always carries a non-empty device id.
                if(device_build_number.equals("") || device_build_number.equals("unknown") ){
                    device_build_number = "apidevicetest";
                }

                if(!inputUser.equals("") && !inputPassword.equals("")){
                    // enqueue sends the call asynchronously; Retrofit on Android delivers
                    // onResponse and onFailure on the main thread, so the callbacks can touch
                    // views and preferences directly.
                    APIInterface apiInterface = APIClient2.getClient().create(APIInterface.class);
                    Call<AuthenticateUser> call = apiInterface.authenticate_user("AE-Android-App", inputUser, inputPassword, device_build_number);
                    call.enqueue(new Callback<AuthenticateUser>() {
                        @Override
                        public void onResponse(@NonNull Call<AuthenticateUser> call, @NonNull Response<AuthenticateUser> response) {
                            AuthenticateUser _Authenticate = response.body();
                            // Success needs all three checks: a parsed body, an empty Errors array
                            // and Authenticated set to true. A missing body, for example after an
                            // HTTP error, falls to the else branch.
                            if(_Authenticate != null && _Authenticate.Errors.length == 0 && _Authenticate.Authenticated){

                                Editor saving = pref.edit();

                                saving.putString("DEVICE_EMAIL", edit_email.getText().toString());
                                // The password is kept only for the "remember" pre-fill above, its only reader.
                                if(login_checkBox.isChecked())
                                    saving.putString("DEVICE_PASSWORD", edit_password.getText().toString());
                                else
                                    saving.remove("DEVICE_PASSWORD");
                                // Written last so the next launch's pre-fill check sees the same
                                // ticked state that decided whether the password was kept.
                                saving.putString("DEVICE_REMEMBER", String.valueOf(login_checkBox.isChecked()));

                                // apply writes asynchronously, so the next activity can start
                                // without waiting on disk.
                                saving.apply();

                                Intent intent = new Intent(getApplicationContext(), MainLoad.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(intent);
                            }else{
                                // Stays 0 when the body is null, so no snackbar is shown in that
                                // case; otherwise one snackbar is made per error, each with a 2000
                                // ms duration.
                                int er_length = 0;
                                if(_Authenticate != null)
                                    er_length = _Authenticate.Errors.length;
                                for(int errorIndex = 0;errorIndex < er_length;errorIndex++){
                                    Snackbar.make(view,"" + _Authenticate.Errors[errorIndex], 2000).setAction("Action", null).show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<AuthenticateUser> call, @NonNull Throwable t) {
                            // Network or parsing failures land here, and the throwable's message
                            // is appended to the fixed prefix.
                            Snackbar.make(view,"Klaida: " + t.getMessage(), 2000).setAction("Action", null).show();
                        }
                    });
                }else{
                    // Reached when either field is empty; no request is sent.
                    Snackbar.make(view,"Klaida: įveskite prisijungimus", 2000).setAction("Action", null).show();
                }
            });
            // Starts the register screen without an animation; this activity is not finished, so
            // it stays on the back stack.
            button_register.setOnClickListener(view -> {
                Intent i = new Intent(LoginActivity.this, RegisterActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            });
            // Moving focus to the root content view takes it off the text fields, giving
            // closeKeyboard a focused view whose window token it can use.
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            visual.closeKeyboard();
        }

        private void checkingThread(){
            timer = new Timer();
            // Runs at once and then every 5000 ms on the Timer's background thread, so the UI work
            // is posted with runOnUiThread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    runOnUiThread(() -> {
                        if(Device.IsConnected(activity)) {
                            warning_internet.setVisibility(View.GONE);
                            // The request happens only when the device is online, on API 23 or
                            // higher, the permission is not yet granted and no earlier request was
                            // made; 125 is the request code passed with it.
                            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) && !permission_asked) {
                                permission_asked = true;
                                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},125);
                            }
                        } else {
                            warning_internet.setVisibility(View.VISIBLE);
                        }
                    });

                }
            }, 0, 5000);
        }
    }

    private class Visual{

        private void closeKeyboard(){

            // hideSoftInputFromWindow needs a window token, so with no focused view nothing is
            // hidden.
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
