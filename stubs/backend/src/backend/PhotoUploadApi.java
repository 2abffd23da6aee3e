package backend;

import com.google.gson.JsonObject;

import java.util.Base64;

import static backend.Backend.find;
import static backend.Backend.num;
import static backend.Backend.str;

/**
 * The multipart part photo upload /media/photo/upload (PhotoInsert, PositionMarks): category,
 * blob (Base64 image), part_id; with photo_id and action "replace" the photo is replaced, without
 * action a new photo of the part is added (the part's first photo becomes its main one).
 * Answers {"RESULT":"SUCCESS","ERRORS":[]} or {"RESULT":"FAILED","ERRORS":[...]}.
 */
public class PhotoUploadApi {

    public static void register(Backend b) {
        b.route("/media/photo/upload", r -> upload(b, r));
    }

    static JsonObject upload(Backend b, Request r) {
        String serial = r.text("device");
        if (b.userOf(serial) == null) {
            return PhotoApi.result(b.refusal(serial));
        }
        String blob = r.text("blob");
        try {
            if (Base64.getMimeDecoder().decode(blob).length == 0) {
                return PhotoApi.result("No photo was sent.");
            }
        } catch (IllegalArgumentException e) {
            return PhotoApi.result("The photo is not Base64: " + e.getMessage());
        }
        JsonObject part = find(b.parts, "id", r.text("part_id"));
        if (part == null) {
            return PhotoApi.result("Part " + r.text("part_id") + " not found.");
        }
        String action = r.text("action");
        if (action.equals("replace")) {
            JsonObject photo = find(b.photos, "id", r.text("photo_id"));
            if (photo == null || !str(photo, "part_id").equals(str(part, "id"))) {
                return PhotoApi.result("Photo " + r.text("photo_id") + " of part " + str(part, "id") + " not found.");
            }
            photo.addProperty("blob", blob);
            return PhotoApi.result();
        }
        if (!action.isEmpty()) {
            return PhotoApi.result("Unknown action " + action + ".");
        }
        JsonObject photo = new JsonObject();
        photo.addProperty("id", Backend.nextId(b.photos));
        photo.addProperty("part_id", num(part, "id"));
        photo.addProperty("blob", blob);
        photo.addProperty("media_category", b.photosOf(part).isEmpty() ? "main" : "other");
        photo.addProperty("category", r.text("category"));
        b.photos.add(photo);
        return PhotoApi.result();
    }
}
