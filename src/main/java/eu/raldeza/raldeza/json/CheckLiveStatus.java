/*
 * Gson target for a liveness reply; LIVE is a primitive, so an absent key reads as false.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

public class CheckLiveStatus {
    @SerializedName("LIVE")
    public boolean LIVE;
    @SerializedName("MESSAGES")
    public String[] MESSAGES;
    @SerializedName("ERRORS")
    public String[] ERRORS;
}
