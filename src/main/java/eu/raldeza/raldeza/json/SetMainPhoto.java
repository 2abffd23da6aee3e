/*
 * Gson model of a set-main-photo reply: result plus error messages.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

public class SetMainPhoto {

    @SerializedName("RESULT")
    public String RESULT;
    @SerializedName("ERRORS")
    public String[] ERRORS;

}
