package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import static backend.Backend.num;
import static backend.Backend.str;

/**
 * A part's photos (PhotoInsert's gallery): /media/photo/part/get.
 */
public class GalleryApi {

    public static void register(Backend b) {
        b.route("/media/photo/part/get", r -> gallery(b, r));
    }

    /**
     * Fields part_identifier (barcode or "wid" code), image_width, get_part_data, from_source,
     * return, photo_id, language (no device). PHOTOS: the part's photos, the main one first, or
     * only the photo photo_id when it is given; none for an unknown part.
     */
    static JsonObject gallery(Backend b, Request r) {
        JsonObject part = b.findPart(r.field("part_identifier"));
        String photoId = r.text("photo_id");
        JsonArray list = new JsonArray();
        if (part != null) {
            for (JsonObject photo : b.photosOf(part)) {
                if (!photoId.isEmpty() && !str(photo, "id").equals(photoId)) {
                    continue;
                }
                JsonObject p = new JsonObject();
                p.addProperty("id", num(photo, "id"));
                p.addProperty("blob", str(photo, "blob"));
                p.addProperty("media_category", str(photo, "media_category"));
                list.add(p);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("PHOTOS", list);
        return answer;
    }
}
