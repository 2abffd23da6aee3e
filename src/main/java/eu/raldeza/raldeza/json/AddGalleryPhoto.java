/*
 * Gson target for a response carrying a RESULT string and an ERRORS array.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

public class AddGalleryPhoto {
    @SerializedName("RESULT")
    public String RESULT;
    @SerializedName("ERRORS")
    public String[] ERRORS;

}
