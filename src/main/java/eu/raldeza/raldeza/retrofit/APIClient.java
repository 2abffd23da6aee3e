package eu.raldeza.raldeza.retrofit;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds the Retrofit client for the backend. Its base URL is the system property
 * "raldeza.backend.url", by default the replacement backend on this machine (stubs/backend).
 * The scalars converter comes first, so the multipart String parts go out as plain text.
 * Callbacks run on the main thread, as on a device (Retrofit detects Android only on Dalvik).
 */
public class APIClient {

    public static final String BACKEND_URL_SETTING = "raldeza.backend.url";

    private static Retrofit retrofit = null;

    public static Retrofit getClient() {
        String url = System.getProperty(BACKEND_URL_SETTING, "http://localhost:8080/");
        if (retrofit == null || !retrofit.baseUrl().toString().equals(url)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                    .build();
        }
        return retrofit;
    }
}
