/*
 * Drives the PhotoInsert screen under Robolectric against a backend started by TestHost. Each test
 * opens the screen, searches by car, event, part code or scan, taps result rows and works the tab
 * buttons and their popups. It then checks the screen's views and the parts and photos the backend
 * holds. The waiting helpers run the main looper until the view R.id.avi is hidden or the list
 * gets a new adapter, and sleep in between so answers handled off the main thread can arrive.
 * Gallery checks sample each pager page's centre pixel against expected colours. setUp and
 * tearDown start and stop the backend around every test.
 */
package eu.raldeza.raldeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.time.Duration;
import java.util.List;

import backend.Backend;
import eu.raldeza.raldeza.menu.PhotoInsert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PhotoInsert (jobs J23-J26): find parts, take and upload photos, manage them, edit part details. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoInsertTest {

    /**
     * Positions in the search-type spinner R.id.dropdown_list that search() selects: 0 searches by
     * car, 1 by event and 2 by part code or barcode.
     */
    private static final int AUTO = 0;
    private static final int EVENT = 1;
    private static final int PART = 2;

    private Backend backend;
    private ActivityController<PhotoInsert> controller;
    private PhotoInsert activity;

    /**
     * The property must be set before any spinner is built, so it comes first.
     */
    @Before
    public void setUp() throws Exception {
        // a spinner tells its listener of a selection after its layout, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        backend = TestHost.start();
        // Every test runs as this device unless it switches device itself, as the blocked-device
        // test does before open().
        TestHost.useDevice("robo-device-1");
    }

    @After
    public void tearDown() {
        // The controller is null when a test never opened the screen or already destroyed it,
        // which avoids a second destroy.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        backend.stop();
        // Cleared so the real-selection behaviour does not leak into test classes that run after
        // this one.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void searchByCarEventPartOrScanListsPartsAndARowShowsItsPhotos() throws Exception {
        open();
        search(AUTO, "501");
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("A00000B111U01", rowText(0, R.id.take_barcode));
        assertEquals("2", rowText(0, R.id.take_photo));
        assertEquals("VW Golf V 1.9 TDI 2006 Headlight, left", rowText(1, R.id.take_name));

        // Row 0 shows two photos and row 1 one, so the pager holds one page per photo, in the
        // backend's order.
        tapRow(0);
        assertGallery(Color.parseColor("#b03a2e"), Color.parseColor("#2e86c1"));
        tapRow(1);
        assertGallery(Color.parseColor("#f1c40f"));

        search(EVENT, "79");
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("A00000D411U01", rowText(1, R.id.take_barcode));

        search(PART, "1K0615301");
        assertEquals(2, list().getAdapter().getCount());

        // The scan button starts an activity for result; the test answers it with a vCard in the
        // SCAN_RESULT extra. The single row found carries the card's ORG value as its barcode.
        find(R.id.qr_code).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        String vcard = "BEGIN:VCARD\nVERSION:3.0\nN:Door mirror, right\nORG:A00000C201U01\nTITLE:8P1857410\nEND:VCARD";
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", vcard));
        waitLoaded();
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("A00000C201U01", rowText(0, R.id.take_barcode));
        tapRow(0);
        assertGallery(Color.parseColor("#27ae60"));
    }

    @Test
    public void photosTakenWithEditInFastSeriesOrPickedFromGalleryAreUploadedAndShown() throws Exception {
        // Registered before open(), ahead of the camera actions below.
        TestHost.registerCamera();
        open();
        search(PART, "A00000C201U01");
        tapRow(0);
        assertGallery(Color.parseColor("#27ae60"));

        // camera, then the edit popup: contrast (shows in the gallery), a marked rectangle, upload;
        // "no" to another photo ends it
        choosePhotoAction(0);
        // A grey of 100 per channel, after the contrast button, is later found in the gallery as
        // about rgb(117, 117, 119).
        TestHost.takePhoto(activity, Color.rgb(100, 100, 100));
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        popup.findViewById(R.id.popup_tab_btn_1).performClick();
        popup.findViewById(R.id.popup_tab_btn_2).performClick();
        // Drags from (5, 5) to (40, 40) in the popup photo's own coordinates to mark a rectangle.
        drag(popup.findViewById(R.id.popup_photo), 5, 5, 40, 40);
        popup.findViewById(R.id.popup_tab_btn_3).performClick();
        // Part 103 starts with one photo, so a count of 2 means the upload has reached the
        // backend.
        TestHost.waitFor(() -> photosOf(103).size() == 2);
        // The screen replaces the edit popup with a dialog asking for another photo; its negative
        // button ends the series, after which the list reloads.
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != popup);
        reloaded(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick());
        assertEquals("2", rowText(0, R.id.take_photo));

        // fast series: two photos, then the camera is closed
        tapRow(0);
        choosePhotoAction(1);
        // In a fast series each photo is uploaded without an edit popup, so the count rises by one
        // per shot: 3, then 4.
        TestHost.takePhoto(activity, Color.rgb(0, 0, 200));
        TestHost.waitFor(() -> photosOf(103).size() == 3);
        TestHost.takePhoto(activity, Color.rgb(0, 200, 0));
        TestHost.waitFor(() -> photosOf(103).size() == 4);
        // The second upload's answer must reach the screen before the camera request that follows
        // it can be read.
        settle();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Cancelling the camera closes the series, and the screen then reloads its list.
        reloaded(() -> shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null));
        assertEquals("4", rowText(0, R.id.take_photo));

        // gallery pick: the edit popup, upload
        tapRow(0);
        choosePhotoAction(2);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picked image is a plain red JPEG written to the app's cache, handed back as a file
        // URI.
        File picked = TestHost.jpeg(new File(activity.getCacheDir(), "picked.jpg"), Color.rgb(200, 0, 0));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AlertDialog pickPopup = ShadowAlertDialog.getLatestAlertDialog();
        pickPopup.findViewById(R.id.popup_tab_btn_3).performClick();
        TestHost.waitFor(() -> photosOf(103).size() == 5);
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != pickPopup);
        reloaded(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick());
        tapRow(0);
        // The seeded photo comes first, followed by the four new ones in upload order; the
        // contrast-edited grey is matched within assertColor's tolerance.
        assertGallery(Color.parseColor("#27ae60"), Color.rgb(117, 117, 119), Color.rgb(0, 0, 200),
                Color.rgb(0, 200, 0), Color.rgb(200, 0, 0));
    }

    @Test
    public void editedPhotoReplacesTheOldOneSetMainAndDeleteShowInTheGallery() throws Exception {
        int red = Color.parseColor("#b03a2e");
        // The contrast-edited form of #2e86c1 (46, 134, 193); assertColor allows it a small
        // difference.
        int brighterBlue = Color.rgb(54, 157, 230);
        open();
        search(AUTO, "501");
        tapRow(0);
        assertGallery(red, Color.parseColor("#2e86c1"));

        // the second photo, with contrast, replaces the old one
        pager().setCurrentItem(1, false);
        find(R.id.tab_btn_4).performClick();
        waitLoaded();
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        editor.findViewById(R.id.popup_tab_btn_1).performClick();
        reloaded(() -> editor.findViewById(R.id.popup_tab_btn_3).performClick());
        // Still two photos: the edited one replaces the old one instead of being added.
        assertEquals(2, photosOf(101).size());
        tapRow(0);
        assertGallery(red, brighterBlue);

        // set main
        pager().setCurrentItem(1, false);
        reloaded(() -> find(R.id.set_main_photo).performClick());
        // Photo 2 becomes main and is then shown on page 0; the imageStatus view on that page
        // marks it.
        assertEquals("main", Backend.str(Backend.find(backend.photos, "id", "2"), "media_category"));
        tapRow(0);
        assertGallery(brighterBlue, red);
        assertEquals(View.VISIBLE, pageView(pager(), 0).findViewById(R.id.imageStatus).getVisibility());

        // delete the shown photo
        pager().setCurrentItem(1, false);
        find(R.id.tab_btn_4).performClick();
        waitLoaded();
        AlertDialog deleting = ShadowAlertDialog.getLatestAlertDialog();
        reloaded(() -> deleting.findViewById(R.id.popup_tab_btn_5).performClick());
        // Photo 1 is gone from the backend and the row's photo count drops from 2 to 1.
        assertEquals(null, Backend.find(backend.photos, "id", "1"));
        assertEquals("1", rowText(0, R.id.take_photo));
        tapRow(0);
        assertGallery(brighterBlue);
    }

    @Test
    public void commentManufacturerAndCodeRatingAndSizesAreSavedAndReadBack() throws Exception {
        open();
        search(PART, "A00000C201U01");
        tapRow(0);

        find(R.id.tab_btn_1).performClick();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        EditText comment = popup.findViewById(R.id.edit_comment);
        assertEquals("Glass cracked in the corner", comment.getText().toString());
        comment.setText("Mirror glass replaced");
        reloaded(() -> popup.findViewById(R.id.button_save).performClick());
        // The popup starts with the part's stored comment; saving writes the first entry of the
        // part's comments array.
        assertEquals("Mirror glass replaced", Backend.str(firstComment(103), "text"));

        // manufacturer: the list from the backend, the last one chosen, and a code
        Spinner brand = openManufacturer();
        // Seven entries come from the backend, and the one last saved for this part is
        // preselected.
        assertEquals(7, brand.getAdapter().getCount());
        assertEquals("Valeo", brand.getSelectedItem());
        // Spinner position 6 is stored as manufacturer_id 8, as the check below shows; the
        // placeholder at position 0 is stored as 0 in the test further down.
        brand.setSelection(6);
        // Idling lets the spinner report the new selection to its listener before the code is
        // typed and saved.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog manufacturer = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) manufacturer.findViewById(R.id.edit_code)).setText("MH-4410");
        reloaded(() -> manufacturer.findViewById(R.id.button_save).performClick());
        JsonObject part = Backend.find(backend.parts, "id", "103");
        assertEquals(8, Backend.num(part, "manufacturer_id"));
        assertEquals("MH-4410", Backend.str(part, "manufacturer_code"));

        // rating and transport sizes
        find(R.id.tab_btn_3).performClick();
        AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
        // The weight field starts from the part's stored logistics weight of 2.
        assertEquals("2", ((EditText) sizes.findViewById(R.id.edit_weight)).getText().toString());
        sizes.findViewById(R.id.rating_5).performClick();
        ((Spinner) sizes.findViewById(R.id.select_part_1)).setSelection(1);
        ((EditText) sizes.findViewById(R.id.edit_weight)).setText("900");
        ((Spinner) sizes.findViewById(R.id.select_part_2)).setSelection(1);
        ((EditText) sizes.findViewById(R.id.edit_data_1)).setText("300");
        ((EditText) sizes.findViewById(R.id.edit_data_2)).setText("200");
        ((EditText) sizes.findViewById(R.id.edit_data_3)).setText("150");
        // Lets both spinner selections reach their listeners before saving; without it the old
        // units could be sent.
        shadowOf(Looper.getMainLooper()).idle();
        reloaded(() -> sizes.findViewById(R.id.button_save).performClick());
        assertEquals(5, Backend.num(part, "quality"));
        // Compared as a string, so the key order of the stored logistics object matters too.
        assertEquals("{\"weight\":900,\"length\":300,\"width\":200,\"height\":150,\"weight_unit\":\"gr\",\"dimensions_unit\":\"mm\"}",
                part.get("logistics").toString());

        // read back from a new search
        search(PART, "A00000C201U01");
        tapRow(0);
        find(R.id.tab_btn_1).performClick();
        assertEquals("Mirror glass replaced", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_comment)).getText().toString());
        brand = openManufacturer();
        assertEquals("Mahle", brand.getSelectedItem());
        assertEquals("MH-4410", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edit_code)).getText().toString());
        find(R.id.tab_btn_3).performClick();
        AlertDialog readBack = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("900", ((EditText) readBack.findViewById(R.id.edit_weight)).getText().toString());
        assertEquals(1, ((Spinner) readBack.findViewById(R.id.select_part_1)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) readBack.findViewById(R.id.select_part_2)).getSelectedItemPosition());
        assertEquals("150", ((EditText) readBack.findViewById(R.id.edit_data_3)).getText().toString());
    }

    @Test
    public void missingSelectionNothingFoundAndAPartWithoutPhotosAreShown() throws Exception {
        open();
        // With no row tapped, tab 1 and tab 4 only show error snackbars.
        find(R.id.tab_btn_1).performClick();
        TestHost.waitForSnackbar(activity, activity.getString(R.string.error_not_selected_part));
        find(R.id.tab_btn_4).performClick();
        TestHost.waitForSnackbar(activity, activity.getString(R.string.error_not_selected_photo_or_part));

        // An unknown part code shows the warning view and an empty list, and the snackbar names
        // the search type and text.
        search(PART, "A00000Z999U01");
        assertEquals(View.VISIBLE, find(R.id.warning_body).getVisibility());
        assertEquals(0, list().getAdapter().getCount());
        TestHost.waitForSnackbar(activity, "Detalė nerasta: PART A00000Z999U01. Patikrinkite paieškos duomenis.");

        // A part without photos, tapped after one with photos, shows none of the first's.
        search(EVENT, "79");
        tapRow(0);
        assertEquals(1, pager().getAdapter().getCount());
        tapRow(1);
        assertEquals(0, pager().getAdapter().getCount());

        // A successful search hides the warning again.
        search(PART, "A00000D411U01");
        assertEquals(View.GONE, find(R.id.warning_body).getVisibility());
        assertEquals("0", rowText(0, R.id.take_photo));
        tapRow(0);
        assertEquals(0, pager().getAdapter().getCount());
        assertEquals(activity.getString(R.string.text_now_you_can_upload_photo), ((TextView) find(R.id.text_please)).getText().toString());
        assertEquals(View.GONE, find(R.id.set_main_photo).getVisibility());
        find(R.id.tab_btn_4).performClick();
        TestHost.waitForSnackbar(activity, activity.getString(R.string.error_not_selected_photo_or_part));
    }

    @Test
    public void aRefusedDeviceGetsTheBackendsReason() throws Exception {
        // The backend refuses this device, so no adapter is ever set and the snackbar carries the
        // backend's own message after the screen's error prefix.
        TestHost.useDevice("blocked-device-1");
        open();
        search(AUTO, "501");
        assertEquals(null, list().getAdapter());
        TestHost.waitForSnackbar(activity, "Klaida: This device is blocked. Ask the administrator to accept it.");
    }

    @Test
    public void placeholderManufacturerSavesNoneAndSizesThatAreNotWholeNumbersAreRefused() throws Exception {
        open();
        search(PART, "A00000C201U01");
        tapRow(0);
        Spinner brand = openManufacturer();
        // Position 0 is the placeholder; saving it stores manufacturer_id 0.
        brand.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog manufacturer = ShadowAlertDialog.getLatestAlertDialog();
        reloaded(() -> manufacturer.findViewById(R.id.button_save).performClick());
        JsonObject part = Backend.find(backend.parts, "id", "103");
        assertEquals(0, Backend.num(part, "manufacturer_id"));

        tapRow(0);
        find(R.id.tab_btn_3).performClick();
        AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
        sizes.findViewById(R.id.rating_1).performClick();
        ((EditText) sizes.findViewById(R.id.edit_weight)).setText("2.5");
        sizes.findViewById(R.id.button_save).performClick();
        TestHost.waitForSnackbar(activity, "Klaida: [The weight must be a whole number: 2.5]");
        assertEquals(3, Backend.num(part, "quality"));
        assertEquals(2, Backend.num(part.getAsJsonObject("logistics"), "weight"));
    }

    // ---- helpers ----

    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoInsert.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // setup() runs the activity to resumed and visible; the controller is kept so tearDown can
        // close it.
        controller = Robolectric.buildActivity(PhotoInsert.class, intent).setup();
        activity = controller.get();
    }

    /**
     * The cast is unchecked, so a wrong target type fails with ClassCastException where the result
     * is used.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T find(int id) {
        return (T) activity.findViewById(id);
    }

    private ListView list() {
        return find(R.id.detail_list);
    }

    /**
     * Waits until the view R.id.avi is hidden, which every helper here takes as the end of a load.
     */
    private void waitLoaded() throws InterruptedException {
        TestHost.waitFor(() -> find(R.id.avi).getVisibility() == View.GONE);
    }

    private ViewPager pager() {
        return find(R.id.view_pager);
    }

    /**
     * Runs the action and waits until the part list has been loaded again; the clock moves on
     * meanwhile, for the screen's delayed reloads.
     */
    private void reloaded(Runnable action) throws InterruptedException {
        // Each reload sets a new adapter on the list, so identity with this reference tells
        // whether one has happened yet.
        Object before = list().getAdapter();
        action.run();
        // Gives up after 10 s of wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        while (list().getAdapter() == before || find(R.id.avi).getVisibility() != View.GONE) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the part list was not loaded again");
            }
            // Moves the looper clock 100 ms per round so delayed posts fire; the 20 ms sleep gives
            // answers from outside the main thread time to arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Tab 2, once the manufacturers have come: its spinner. */
    private Spinner openManufacturer() throws InterruptedException {
        find(R.id.tab_btn_2).performClick();
        // The dialog is read at once, but the spinner's adapter comes only when the manufacturers
        // arrive; idling then lets the preselection apply.
        Spinner brand = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.select_brand);
        TestHost.waitFor(() -> brand.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return brand;
    }

    /**
     * Throws if part partId is missing or has no comments.
     */
    private JsonObject firstComment(int partId) {
        JsonObject part = Backend.find(backend.parts, "id", String.valueOf(partId));
        return part.getAsJsonArray("comments").get(0).getAsJsonObject();
    }

    /** Lets the answer to a request the backend has just handled reach the screen. */
    private static void settle() throws InterruptedException {
        // Ten rounds of idling and 30 ms sleeps, about 300 ms in all, with no condition to wait
        // on.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    private void search(int type, String text) throws InterruptedException {
        ((Spinner) find(R.id.dropdown_list)).setSelection(type);
        ((EditText) find(R.id.edit_search)).setText(text);
        find(R.id.search_btn).performClick();
        waitLoaded();
    }

    /**
     * Idles first so the list has laid out its rows; getChildAt indexes visible children only.
     * With the first visible position at 0, row 1 is child 1, and a row scrolled out of view gives
     * null.
     */
    private View row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = list();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private void tapRow(int position) throws InterruptedException {
        ListView list = list();
        // Clicks through the ListView, so the screen's item listener receives the row view, its
        // position and its adapter id.
        list.performItemClick(row(position), position, list.getItemIdAtPosition(position));
        waitLoaded();
    }

    /** The gallery pager shows one page per colour, in this order. */
    private void assertGallery(int... colors) {
        // Checks the gallery container is visible and has one pager page per colour, then compares
        // each page's bitmap in order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, find(R.id.layout_gallery_container).getVisibility());
        ViewPager pager = find(R.id.view_pager);
        assertEquals(colors.length, pager.getAdapter().getCount());
        for (int i = 0; i < colors.length; i++) {
            assertColor(colors[i], pageBitmap(pager, i));
        }
        // Returns to page 0, so later calls that set page 1 start from the same state.
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bitmap pageBitmap(ViewPager pager, int page) {
        ImageView image = pageView(pager, page).findViewById(R.id.imageView);
        // Fails with ClassCastException if the image holds anything but a BitmapDrawable.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** The page view the pager shows when it is on that page. */
    private static View pageView(ViewPager pager, int page) {
        pager.setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int c = 0; c < pager.getChildCount(); c++) {
            View child = pager.getChildAt(c);
            if (child.getLeft() == pager.getScrollX()) {
                return child;
            }
        }
        throw new AssertionError("page " + page + " not shown");
    }

    /**
     * Compares only the centre pixel, by the sum of the red, green and blue differences, with
     * alpha ignored. Expected (117, 117, 119) against actual (120, 115, 119) gives 3 + 2 + 0 = 5,
     * which passes; anything from 30 up fails.
     */
    private static void assertColor(int expected, Bitmap bitmap) {
        int actual = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        int distance = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue("colour " + Integer.toHexString(actual) + " instead of " + Integer.toHexString(expected), distance < 30);
    }

    private List<JsonObject> photosOf(int partId) {
        // Reads while holding the backend's monitor, the same one
        // aRecycledRowShowsTheRatingOfItsOwnPart holds while changing a part.
        synchronized (backend) {
            return backend.photosOf(Backend.find(backend.parts, "id", String.valueOf(partId)));
        }
    }

    /** Tab 5, then the item of the choice dialog (0 photo, 1 fast series, 2 gallery). */
    private void choosePhotoAction(int item) {
        find(R.id.tab_btn_5).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's list gets the click with no row view; position and id are both the item
        // index.
        choice.getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends down, move and up at t, t + 10 and t + 20 ms, coordinates relative to the view, with
     * no intermediate points.
     */
    private static void drag(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    @Test
    public void aRecycledRowShowsTheRatingOfItsOwnPart() throws Exception {
        // Part 102 gets quality 0 before the screen loads, so its row must show five empty stars.
        synchronized (backend) {
            Backend.find(backend.parts, "id", "102").addProperty("quality", 0);
        }
        open();
        search(AUTO, "501");
        // Row 0 (quality 4) is handed to the adapter again for row 1 (quality 0), as a scrolled
        // list does.
        View recycled = list().getAdapter().getView(1, row(0), list());
        // Constant states are compared because each drawable lookup returns a new instance, while
        // instances of the same resource share a constant state.
        Drawable.ConstantState empty = activity.getDrawable(R.drawable.rating_0).getConstantState();
        for (int id : new int[] {R.id.part_rate_1, R.id.part_rate_2, R.id.part_rate_3, R.id.part_rate_4, R.id.part_rate_5}) {
            assertEquals(empty, ((ImageView) recycled.findViewById(id)).getDrawable().getConstantState());
        }
    }

    @Test
    public void leavingTheScreenReleasesItsWakeLock() {
        open();
        controller.pause().stop().destroy();
        // Nulled so tearDown does not destroy the activity a second time.
        controller = null;
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aLongScanWithoutTitleIsSearchedAsItIs() throws Exception {
        open();
        find(R.id.qr_code).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A plain string, not a vCard, with no title: it goes into the search field unchanged, and
        // finding no part shows the warning.
        String code = "A00000C201U01 8P1857410 DOOR MIRROR RIGHT";
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        waitLoaded();
        assertEquals(code, ((EditText) find(R.id.edit_search)).getText().toString());
        assertEquals(View.VISIBLE, find(R.id.warning_body).getVisibility());
    }
}
