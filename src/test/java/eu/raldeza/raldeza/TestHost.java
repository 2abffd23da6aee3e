package eu.raldeza.raldeza;

import android.content.Context;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import eu.raldeza.raldeza.retrofit.APIClient;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the host does before the app runs in a test: the replacement backend on a free port with
 * the app's backend setting pointed at it, and the manifest's Picasso provider created (Robolectric
 * creates providers only on first use). Also waits for the app's backend calls.
 */
public final class TestHost {

    private TestHost() {
    }

    public static Backend start() throws Exception {
        Backend backend = Backend.start(0);
        System.setProperty(APIClient.BACKEND_URL_SETTING, backend.url());
        Robolectric.setupContentProvider(PicassoProvider.class);
        return backend;
    }

    /** Stores the device serial the app sends (Device.getSerialNumber reads it from custom_serial). */
    public static void useDevice(String serial) {
        RuntimeEnvironment.getApplication().getSharedPreferences("SavingDATA", Context.MODE_PRIVATE)
                .edit().putString("custom_serial", serial).commit();
    }

    /** The text of the Snackbar shown in the activity, or null when none is shown. */
    public static String snackbarText(android.app.Activity activity) {
        android.view.View text = activity.getWindow().getDecorView()
                .findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : ((android.widget.TextView) text).getText().toString();
    }

    /** Idles the main looper until the condition holds (Retrofit posts its callbacks there). */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
