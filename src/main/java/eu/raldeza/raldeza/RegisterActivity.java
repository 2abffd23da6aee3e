/*
 * Registration screen. It holds a partial wake lock, keeps the screen on and colours the status
 * bar. The register button only shows a short toast and sends nothing. A timer started in onCreate
 * ticks every 5000 ms, starting at once, on the UI thread: it shows or hides the internet warning
 * and asks for READ_PHONE_STATE once. The timer and the wake lock are both released in onDestroy.
 */
package eu.raldeza.raldeza;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import eu.raldeza.raldeza.models.Device;

import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends AppCompatActivity {
    private Activity activity;
    private View view;

    private Button button_register;

    private RelativeLayout warning_internet;

    private Timer timer;
    private PowerManager.WakeLock wl;
    /**
     * Limits the permission request to one per activity instance, even after a denial.
     */
    private boolean permission_asked = false;

    /**
     * Loading holds no state; onCreate calls its steps in order, and the timer needs
     * warning_internet from loadVariables.
     */
    private final Loading loading = new Loading();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);
        Window window = getWindow();

        loading.prepareWindow(window);
        loading.loadVariables();
        loading.checkingThread();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Zero for both animations removes this activity's transition animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
        if (wl.isHeld()) wl.release();
    }

    private class Loading {
        private void prepareWindow(Window window) {
            // Always acquired here, with no setting to turn it off. onDestroy releases it, or its
            // 24 h timeout if that comes first.
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tag");
            wl.acquire(24 * 60 * 60 * 1000L /*1 day*/);

            // Set here because getColor below needs it before loadVariables runs.
            activity = RegisterActivity.this;
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.logo_primary));
        }

        private void loadVariables() {
            activity = RegisterActivity.this;
            view = findViewById(android.R.id.content);

            warning_internet = findViewById(R.id.warning_internet);
            button_register = findViewById(R.id.button_register);
            // Only shows a short toast; nothing is stored or sent.
            button_register.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(activity, "A\u010di\u016b. Susisieksime.", Toast.LENGTH_SHORT).show();
                }
            });
        }

        private void checkingThread() {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> {
                        // An offline tick only shows the warning; later ticks hide it again once a
                        // connection returns.
                        if (Device.IsConnected(activity)) {
                            warning_internet.setVisibility(View.GONE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED && !permission_asked) {
                                permission_asked = true;
                                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 125);
                            }
                        } else {
                            warning_internet.setVisibility(View.VISIBLE);
                        }

                    });
                }
            }, 0, 5000);
        }
    }
}
