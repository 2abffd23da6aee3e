/*
 * Robolectric tests drive the WarehouseScan screen against a Backend that TestHost starts fresh
 * for each test and that tearDown stops. The screen is opened either with a task's shelf and
 * category extras or with none. Helpers stand in for user input: camera-scanner results fed back
 * through the qr_code button, codes typed via WarehouseTest.typeCode, and buttons in the e-shop
 * choice dialog. Assertions read the screen (row count, row background colour, labels, snackbars)
 * and backend documents, which are copied while holding the backend's monitor so each check sees a
 * snapshot. Results arrive after the app's requests complete, so tests poll with TestHost.waitFor
 * before asserting.
 */
package eu.raldeza.raldeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import backend.Backend;
import eu.raldeza.raldeza.menu.cart.WarehouseScan;

import static eu.raldeza.raldeza.WarehouseTest.snackbars;
import static eu.raldeza.raldeza.WarehouseTest.text;
import static eu.raldeza.raldeza.WarehouseTest.typeCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J14 and J15: shelf inventory with a session key, and the e-shop part checks with the damaged-part photo. */
@RunWith(RobolectricTestRunner.class)
public class WarehouseScanTest {

    private Backend backend;
    /**
     * Set only by open; tearDown uses it without a null check, so every test must call open before
     * it ends.
     */
    private ActivityController<WarehouseScan> controller;
    private WarehouseScan activity;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Each test gets a newly started backend, and the device id is chosen before any activity
        // is created.
        backend = TestHost.start();
        TestHost.useDevice("robo-device-1");
    }

    @After
    public void tearDown() {
        // The activity is taken to destroyed before the backend it talks to is stopped.
        controller.pause().stop().destroy();
        backend.stop();
    }

    /** Opens WarehouseScan as TasksShelf does for a task's shelf (no extras: as the menus do). */
    private void open(String shelf, String category) {
        Intent intent = new Intent(app, WarehouseScan.class);
        // With a null shelf no extras are added at all, so the category argument is ignored;
        // setup() then runs the activity through create, start and resume.
        if (shelf != null) {
            intent.putExtra("tasks_shelf", shelf);
            intent.putExtra("tasks_category", category);
        }
        controller = Robolectric.buildActivity(WarehouseScan.class, intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)).setup();
        activity = controller.get();
    }

    /** The camera scanner returns this code. */
    private void cameraScan(String code) {
        // Clicking the scan button must start an activity for result, otherwise scan is null; that
        // same intent is answered with RESULT_OK and a SCAN_RESULT extra, as a scanner app would
        // return.
        activity.findViewById(R.id.qr_code).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    private int rows() {
        ListView list = activity.findViewById(R.id.inv_list);
        // The list has no adapter until the first load finishes, and that case counts as zero
        // rows.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private int background(int row) {
        ListView list = activity.findViewById(R.id.inv_list);
        // A fresh row view is built for the position, and its tasks_background must carry a
        // ColorDrawable or the cast fails; for example, a scanned part's row gives the parsed
        // colour of "#35b560".
        View view = list.getAdapter().getView(row, null, list).findViewById(R.id.tasks_background);
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private JsonObject state(String collection, String key, String value) {
        synchronized (backend) {
            // Returns null when no document in the collection has that value; the deep copy keeps
            // later backend changes out of the result.
            JsonObject found = Backend.find(backend.list(collection), key, value);
            return found == null ? null : found.deepCopy();
        }
    }

    /** The e-shop order position by its id. */
    private JsonObject position(int id) {
        synchronized (backend) {
            // Positions are searched order by order and matched on the id as a string; the first
            // match wins, and null means no order holds it.
            for (JsonElement order : backend.eshopOrders) {
                JsonObject p = Backend.find(order.getAsJsonObject().getAsJsonArray("positions"), "id", String.valueOf(id));
                if (p != null) {
                    return p.deepCopy();
                }
            }
            return null;
        }
    }

    /** Opens the e-shop choice dialog for a part by typing its code and presses one of its buttons. */
    private void choose(String code, int button) {
        typeCode(activity, code);
        // typeCode leaves the choice dialog that the typed part code opened as the latest dialog,
        // so the button is looked up in that dialog.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
    }

    @Test
    public void j14_countsTheShelfAndFinishesTheSession() throws Exception {
        open("WIDA-01", "local");
        // Shelf WIDA-01 in the local category loads two parts, which the count label repeats as
        // "2"; the done button appears only for this kind of session.
        TestHost.waitFor(() -> rows() == 2);
        assertEquals("WIDA-01", text(activity, R.id.frame_name));
        assertEquals("2", text(activity, R.id.frame_count_inside));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.done_btn).getVisibility());

        // Scanning a listed part raises the found counter to 1, colours its row (row 0) green and
        // records the code in the shelf's inventory session.
        cameraScan("A00000B111U01");
        TestHost.waitFor(() -> text(activity, R.id.frame_count_parts_inside).equals("1"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frame_count_parts).getVisibility());
        assertEquals(Color.parseColor("#35b560"), background(0)); // "+"
        assertEquals(Color.TRANSPARENT, background(1));
        JsonObject session = state("inventory_sessions", "shelf", "WIDA-01");
        assertEquals("[\"A00000B111U01\"]", session.get("scanned").toString());

        // A part that belongs to another shelf is refused with a snackbar and changes neither the
        // list nor the session.
        typeCode(activity, "A00000C201U01"); // on WIDA-02
        TestHost.waitFor(() -> snackbars(activity).contains(activity.getString(R.string.this_barcode_not_in_tasks_list)));

        // Finishing needs confirmation; the dialog title is compared literally.
        activity.findViewById(R.id.done_btn).performClick();
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ar norite baigti lentynos inventorizaciją?", ((TextView) done.findViewById(R.id.dialogTitle)).getText().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The snackbar appends the number of found parts, here " 1", and the screen returns to its
        // empty "scan" state with the warning shown.
        TestHost.waitFor(() -> snackbars(activity).contains(activity.getString(R.string.inventory_done_with_result) + " 1"));
        assertEquals(0, rows());
        assertEquals(activity.getString(R.string.action_scan), text(activity, R.id.frame_name));
        assertEquals(View.GONE, activity.findViewById(R.id.done_btn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.warning_body).getVisibility());

        // The session is looked up again by the key read from the earlier snapshot. The unscanned
        // part B112 lands in "missing", and task 301 records the shelf as finished.
        session = state("inventory_sessions", "sessionkey", Backend.str(session, "sessionkey"));
        assertTrue(session.get("finished").getAsBoolean());
        assertEquals("[\"A00000B112U01\"]", session.get("missing").toString());
        assertEquals("[\"WIDA-01\"]", state("inventory_tasks", "id", "301").get("finished_shelfs").toString());
    }

    @Test
    public void j14_asksForAShelfFirstAndRefusesUnknownShelves() throws Exception {
        // Without extras nothing is loaded, so a part scanned first is refused until a shelf is
        // given.
        open(null, null); // as the menus open it
        cameraScan("A00000B111U01");
        TestHost.waitFor(() -> snackbars(activity).contains(activity.getString(R.string.text_first_scan_shelf)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.warning_body).getVisibility());

        typeCode(activity, "WIDX-99");
        // An unknown shelf shows the backend's error after the error prefix and leaves the header
        // unchanged.
        TestHost.waitFor(() -> snackbars(activity).contains(activity.getString(R.string.error_text) + " Shelf WIDX-99 not found."));
        assertEquals(activity.getString(R.string.action_scan), text(activity, R.id.frame_name));

        // a shelf without parts loads empty; the session starts only with the first part found
        cameraScan("widb-02");
        // The header shows the shelf code exactly as scanned, in lower case, while the session
        // lookup below uses the upper-case name.
        TestHost.waitFor(() -> text(activity, R.id.frame_name).equals("widb-02"));
        assertEquals("0", text(activity, R.id.frame_count_inside));
        assertNull(state("inventory_sessions", "shelf", "WIDB-02"));
    }

    @Test
    public void j15_sendsEshopStatusesAndTheDamagedPartPhoto() throws Exception {
        // A camera activity is registered for ACTION_IMAGE_CAPTURE with the default category, so
        // the capture intent resolves to it, as asserted further down.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);

        open("WIDB-01", "eshop");
        TestHost.waitFor(() -> rows() == 3);
        // E-shop checks have no finish step, so the done button stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.done_btn).getVisibility());
        ListView list = activity.findViewById(R.id.inv_list);
        assertEquals(activity.getString(R.string.text_client) + ": O. J.", text(list.getAdapter().getView(0, null, list), R.id.part_customer));

        // "Found" sends status 3 for position 501 and removes the row, so 3 rows become 2.
        choose("A00000E520U01", R.id.button_found_ok);
        TestHost.waitFor(() -> rows() == 2);
        assertTrue(snackbars(activity).contains("Rear bumper (A00000E520U01), order 00012345: found."));
        assertEquals(3, position(501).get("inventory_status").getAsInt());

        // a long press offers only "not found"
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.button_found_ok).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.button_found_damaged).getVisibility());
        dialog.findViewById(R.id.button_not_found).performClick();
        TestHost.waitFor(() -> rows() == 1);
        // "Not found" from the long-press dialog sends status 1 for position 531.
        assertEquals(1, position(531).get("inventory_status").getAsInt());

        // the camera cancelled: nothing is sent
        choose("A00000F632U01", R.id.button_found_damaged);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, new Intent());
        // Any work the cancelled result posted runs before the checks, so an unchanged row count
        // and the missing status show that nothing was sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows());
        assertFalse(position(532).has("inventory_status"));

        choose("A00000F632U01", R.id.button_found_damaged);
        capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(camera, capture.intent.resolveActivity(app.getPackageManager()));
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes a 640×480 JPEG where the camera would, in the app's external pictures
        // folder under the name taken from the EXTRA_OUTPUT Uri.
        File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());

        // "Found damaged" sends status 2 and uploads the photo tagged with the order id and the
        // damaged-part category; the local file is deleted afterwards.
        TestHost.waitFor(() -> rows() == 0);
        assertTrue(snackbars(activity).contains("Door mirror, left (A00000F632U01), order 00012347: found damaged."));
        assertEquals(2, position(532).get("inventory_status").getAsInt());
        JsonObject upload = state("eshop_photos", "sku", "A00000F632U01");
        assertEquals("00012347", Backend.str(upload, "order_id"));
        assertEquals("part_photo_damaged_part", Backend.str(upload, "category"));
        assertFalse(photo.exists());
    }

    @Test
    public void j15_partCheckedMeanwhileIsRefusedUntilTheListIsPulled() throws Exception {
        open("WIDB-01", "eshop");
        TestHost.waitFor(() -> rows() == 3);
        // The position gets status 3 directly in the backend after the list has loaded, so the
        // screen still lists it as unchecked.
        synchronized (backend) { // checked from another device meanwhile
            Backend.find(backend.eshopOrders.get(0).getAsJsonObject().getAsJsonArray("positions"), "id", "501")
                    .addProperty("inventory_status", 3);
        }

        // The backend refuses the "not found" choice: the row stays, and status 3 is not
        // overwritten with 1.
        choose("A00000E520U01", R.id.button_not_found);
        TestHost.waitFor(() -> snackbars(activity).contains(
                activity.getString(R.string.error_text) + " Part A00000E520U01 has no e-shop order to check."));
        assertEquals(3, rows());
        assertEquals(3, position(501).get("inventory_status").getAsInt());

        // Only a refresh reloads the list, and the already checked part then drops out: 3 rows
        // become 2.
        WarehouseTest.pull(activity.findViewById(R.id.swipe_list));
        TestHost.waitFor(() -> rows() == 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void j14_listsPartsWhosePhotoIsNoImage() throws Exception {
        // Photos 1 and 3 get replaced blobs, one of them empty; both parts must still be listed in
        // order with their codes.
        synchronized (backend) {
            Backend.find(backend.photos, "id", "1").addProperty("blob", "");
            Backend.find(backend.photos, "id", "3").addProperty("blob", "bm90IGFuIGltYWdl");
        }
        open("WIDA-01", "local");
        TestHost.waitFor(() -> rows() == 2);
        ListView list = activity.findViewById(R.id.inv_list);
        assertEquals("A00000B111U01", text(list.getAdapter().getView(0, null, list), R.id.part_code));
        assertEquals("A00000B112U01", text(list.getAdapter().getView(1, null, list), R.id.part_code));
    }

    @Test
    public void j14_takesWholeShelfCodesAndLongCodesThatAreNoCards() throws Exception {
        open(null, null);
        EditText field = activity.findViewById(R.id.barcode_scanner);
        // the hardware scanner types the shelf code key by key, then its line break
        for (char key : "WIDA-01\n".toCharArray()) {
            field.append(String.valueOf(key));
        }
        TestHost.waitFor(() -> rows() == 2);
        assertEquals("WIDA-01", text(activity, R.id.frame_name));
        assertEquals("", field.getText().toString());

        cameraScan("A00000B111U01-2024-05"); // over 20 characters, no vCard
        // The long code is not read as a vCard and is refused as a code missing from this shelf's
        // list.
        TestHost.waitFor(() -> snackbars(activity).contains(activity.getString(R.string.this_barcode_not_in_tasks_list)));
    }

    @Test
    public void j15_anotherShelfAndARecreatedScreenSendTheDamagedPartsOrder() throws Exception {
        TestHost.registerCamera();
        open("WIDB-01", "eshop");
        TestHost.waitFor(() -> rows() == 3);
        // Scanning another shelf replaces the list with that shelf's single part, and the done
        // button stays hidden because the e-shop category is kept.
        cameraScan("WIDA-02");
        TestHost.waitFor(() -> text(activity, R.id.frame_name).equals("WIDA-02"));
        assertEquals(1, rows());
        assertEquals(View.GONE, activity.findViewById(R.id.done_btn).getVisibility());

        // the screen is recreated while the camera app is in front
        choose("A00000C201U01", R.id.button_found_damaged);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A red JPEG stands in for the camera's photo at the path the capture intent names.
        TestHost.jpeg(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()), Color.RED);
        // The wake lock taken last must be released when the old instance goes away during
        // recreation.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        activity = controller.recreate().get();
        assertFalse(lock.isHeld());
        // The result reaches the new instance, which still knows which part and order the photo
        // belongs to: position 503 gets status 2 and the upload carries order 00012346.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());

        TestHost.waitFor(() -> position(503).has("inventory_status"));
        assertEquals(2, position(503).get("inventory_status").getAsInt());
        assertEquals("00012346", Backend.str(state("eshop_photos", "sku", "A00000C201U01"), "order_id"));
    }
}
