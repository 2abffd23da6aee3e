/*
 * Gson model of a location-sending reply: status plus error messages.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

public class SendLATLNG {

    @SerializedName("STATUS")
    public String STATUS;
    @SerializedName("ERRORS")
    public String[] ERRORS;

}
