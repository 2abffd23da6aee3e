package eu.raldeza.raldeza.models;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Window;

import androidx.core.content.ContextCompat;

import java.util.UUID;

/**
 * Holds only static helpers and is never instantiated.
 */
public abstract class Device {

    private static final String PHONE_STATE_PERMISSION = "android.permission.READ_PHONE_STATE";

    /**
     * Physical size comes from pixels divided by dots per inch. For example, 1200x1920 px at 240
     * dpi gives 5 x 8 in and a diagonal of about 9.4 in, so it counts as a tablet. The 7.0 in
     * bound is inclusive.
     */
    public static boolean IsTablet(Window window) {

        // Compute screen size
        DisplayMetrics dm = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float screenHeight = dm.heightPixels / dm.ydpi;
        float screenWidth = dm.widthPixels / dm.xdpi;
        double diagonalInches = Math.sqrt(screenWidth * screenWidth + screenHeight * screenHeight);
        return diagonalInches >= 7.0;
    }


    /**
     * Returns true when mobile data or Wi-Fi is connected or connecting, and false when no
     * ConnectivityManager is available.
     */
    public static boolean IsConnected(Activity activity) {

        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(activity.CONNECTIVITY_SERVICE);
        boolean state_mobile=false;
        boolean state_wifi=false;

        if (connectivityManager != null)
        {
            // Some devices have no mobile network, so this info can be null.
            if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null)
            {
                state_mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
            }
            state_wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
        }
        return state_mobile || state_wifi;
    }


    /**
     * Returns one identifier per install. The first value produced is stored under
     * "custom_serial", and every later call returns it without querying the platform again.
     */
    public static String getSerialNumber(Activity activity) {

        // Create a new preference, check for custom serial number
        SharedPreferences prefs = activity.getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
        String savedId = prefs.getString("custom_serial", null);

        // Ensure a serial number is associated with install through all of the app
        if (null != savedId) {
            return savedId;
        }

        // Create serial number
        String serial_number;

        // Get serial number for Android old devices
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            serial_number = Build.SERIAL;
        }


        // Get serial number for Android 8.0 to 9.0 (26 <= SDK <= 28)
        else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q))
        {
            if (checkPermission(activity)) // Check permission set to manifest
            {
                serial_number = Build.getSerial();
            } else {
                serial_number =  Build.SERIAL;
            }
        }

        // Get serial number for Android 10 and newer (SDK >= 29)
        else
        {
            if (checkPermission(activity)) // Check permission set to manifest
            {
                serial_number =  Settings.Secure.getString(activity.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            } else {
                serial_number =  Build.SERIAL;
            }
        }

        // If serial number is unknown, generate custom random serial number
        if (serial_number == null || serial_number.equalsIgnoreCase("unknown")) {
            serial_number = UUID.randomUUID().toString();
        }

        // Save serial number to permanent storage
        prefs.edit().putString("custom_serial", serial_number).apply();

        // Return out generated serial number
        return serial_number;
    }


    /**
     * True only when READ_PHONE_STATE is granted at runtime.
     */
    private static boolean checkPermission(Activity activity) {
        return
                ContextCompat.checkSelfPermission(activity, PHONE_STATE_PERMISSION) == PackageManager.PERMISSION_GRANTED;
    }

}
