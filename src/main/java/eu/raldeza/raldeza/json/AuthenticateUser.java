/*
 * Gson target for an authentication reply whose keys use mixed case, unlike the upper-case keys of
 * the other responses here.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

public class AuthenticateUser {
    @SerializedName("Errors")
    public String[] Errors;

    /**
     * A missing key leaves this false.
     */
    @SerializedName("Authenticated")
    public boolean Authenticated;

@SerializedName("Messages")
    public String[] Messages;


}
