/*
 * Gson model of an email-sending reply: status plus error messages.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

public class SendEmail {

    @SerializedName("STATUS")
    public String STATUS;
    @SerializedName("ERRORS")
    public String[] ERRORS;

}
