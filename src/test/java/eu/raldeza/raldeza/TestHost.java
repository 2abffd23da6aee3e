package eu.raldeza.raldeza;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

    /**
     * A camera app that answers MediaStore.ACTION_IMAGE_CAPTURE (the app starts it only if one
     * resolves). Also drops FileProvider's cached paths: they hold an earlier test's files dir.
     */
    public static void registerCamera() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(camera);
        pm.addIntentFilterForActivity(camera, filter);
    }

    /**
     * The camera the activity started last writes a JPEG of that colour to its EXTRA_OUTPUT file
     * (a FileProvider uri of a file in getExternalFilesDir(Pictures)) and returns RESULT_OK.
     */
    public static void takePhoto(Activity activity, int color) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction())) {
            throw new AssertionError("the camera was not started");
        }
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()), color);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a small one-colour JPEG to the file. */
    public static File jpeg(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** Moves the clock on until a snackbar of the activity shows the text (queued ones come later). */
    public static void waitForSnackbar(Activity activity, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        List<String> seen = new ArrayList<>();
        while (!seen.contains(text)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no snackbar \"" + text + "\"; seen " + seen);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(10);
            collectSnackbars(activity.getWindow().getDecorView(), seen);
        }
    }

    private static void collectSnackbars(View view, List<String> seen) {
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            String shown = ((TextView) view).getText().toString();
            if (!seen.contains(shown)) {
                seen.add(shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectSnackbars(((ViewGroup) view).getChildAt(i), seen);
            }
        }
    }
}
