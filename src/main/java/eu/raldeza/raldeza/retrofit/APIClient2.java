package eu.raldeza.raldeza.retrofit;

import retrofit2.Retrofit;

/**
 * The second name the screens use for the same backend client.
 */
public class APIClient2 {

    public static Retrofit getClient() {
        return APIClient.getClient();
    }
}
