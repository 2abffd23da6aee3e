/*
 * Gson model of the notified reply; Inventory checks STATUS against "SUCCESS".
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

public class SysItemNotified {

    @SerializedName("STATUS")
    public String STATUS;
    @SerializedName("ERRORS")
    public String[] ERRORS;

}
