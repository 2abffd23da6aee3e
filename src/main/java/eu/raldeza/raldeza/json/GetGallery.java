/*
 * Gson target for a gallery response, whose PHOTOS list pairs an id with blob and original_blob
 * strings and a media_category label.
 */
package eu.raldeza.raldeza.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetGallery {
    @SerializedName("PHOTOS")
    public List<PHOTOS> PHOTOS = null;

    public class PHOTOS {
        /**
         * An absent id reads as 0.
         */
        @SerializedName("id")
        public int id;
        @SerializedName("blob")
        public String blob;
        @SerializedName("original_blob")
        public String original_blob;
        @SerializedName("media_category")
        public String media_category;

    }
}
