/*
 * Gson target with a status, an ERRORS array, a single ErrorsDescription string and a LOGISTICS
 * string array.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

public class PostPartInfo {
    @SerializedName("STATUS")
    public String STATUS;
    @SerializedName("ERRORS")
    public String[] ERRORS;
    @SerializedName("ErrorsDescription")
    public String ErrorsDescription;

    @SerializedName("LOGISTICS")
    public String[] LOGISTICS;
}
