/*
 * Robolectric tests for the PositionMarks screen, run against a Backend that TestHost starts for
 * each test. The tests search order positions by order number, by item code or by a scanned part
 * label. They also photograph a row's part and open PhotoInsert with a long press. Each search
 * goes through the in_code dialog helper and is wrapped in loaded, which waits until the list gets
 * a new adapter and the avi view is gone, so the assertions read the reloaded rows. The controller
 * field is set only by open, and tearDown uses it only when it is non-null.
 */
package eu.raldeza.raldeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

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

import java.time.Duration;

import backend.Backend;
import eu.raldeza.raldeza.menu.PhotoInsert;
import eu.raldeza.raldeza.menu.ecommerce.PositionMarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** PositionMarks (job J27): e-shop order positions, a photo for a position's part, PhotoInsert. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PositionMarksTest {

    /**
     * Started fresh in setUp and stopped in tearDown; tests read its parts and photos to check
     * what an upload stored.
     */
    private Backend backend;
    /**
     * Null until open runs; a test that destroys the screen itself sets it back to null so
     * tearDown does not destroy it twice.
     */
    private ActivityController<PositionMarks> controller;
    private PositionMarks activity;

    @Before
    public void setUp() throws Exception {
        backend = TestHost.start();
        // The device is chosen before any screen opens, so every test here runs as robo-device-1.
        TestHost.useDevice("robo-device-1");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The screen is taken through pause, stop and destroy before the backend stops.
            controller.pause().stop().destroy();
        }
        backend.stop();
    }

    @Test
    public void orderNumberItemCodeOrLabelListPositionsARowUploadsAPhotoALongPressOpensPhotoInsert() throws Exception {
        // The camera is registered before open, so it is in place when a row click later takes a
        // photo.
        TestHost.registerCamera();
        open();
        // The switch is off, so this is an order number search; it yields the two positions of
        // order 00012345, read back as rows 0 and 1.
        loaded(() -> search(false, "00012345"));
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("00012345-1", rowText(0, R.id.mark_numbering));
        assertEquals("#00012345", rowText(0, R.id.mark_order_id));
        assertEquals("A00000E520U01", rowText(0, R.id.mark_barcode));
        assertEquals("Headlight, left", rowText(1, R.id.mark_seller));

        // an item code; a tap on a row while it loads
        loaded(() -> {
            // The tap comes after the search is submitted but before the reload finishes, and the
            // reload must still end with the item code's single row; if no row view exists yet,
            // the tap is skipped.
            search(true, "A00000B112U01");
            shadowOf(Looper.getMainLooper()).idle();
            View row = row(0);
            if (row != null) {
                tap(row);
            }
        });
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("00012345-2", rowText(0, R.id.mark_numbering));

        // a scanned part label
        find(R.id.qr_code).performClick();
        // The QR button starts a scanner for a result; the intent captured here is answered below
        // with a vCard in SCAN_RESULT.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The card's ORG line holds an item code and TITLE holds another code; this label matches
        // position 00012346-1.
        String label = "BEGIN:VCARD\nVERSION:3.0\nN:Door mirror, right\nORG:A00000C201U01\nTITLE:8P1857410\nEND:VCARD";
        loaded(() -> shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", label)));
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("00012346-1", rowText(0, R.id.mark_numbering));

        // a row: a photo of the position's part, uploaded, then the positions are loaded again
        list().performItemClick(row(0), 0, 0);
        loaded(() -> {
            try {
                TestHost.takePhoto(activity, Color.rgb(10, 20, 200));
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so the failure is rethrown as an
                // AssertionError.
                throw new AssertionError(e);
            }
        });
        // After the upload, the backend holds two photos for the part with id 103.
        assertEquals(2, backend.photosOf(Backend.find(backend.parts, "id", "103")).size());
        assertEquals("00012346-1", rowText(0, R.id.mark_numbering));

        // a long press: PhotoInsert with that part
        ListView list = list();
        // The long-click listener is called directly, with no touch gesture.
        list.getOnItemLongClickListener().onItemLongClick(list, row(0), 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoInsert.class.getName(), started.getComponent().getClassName());
        // PhotoInsert is built from the started intent, so it receives the same extras the long
        // press put there.
        ActivityController<PhotoInsert> second = Robolectric.buildActivity(PhotoInsert.class, started).setup();
        PhotoInsert photoInsert = second.get();
        ListView parts = photoInsert.findViewById(R.id.detail_list);
        // Waits for PhotoInsert's own load: an adapter is set and its avi view is gone.
        TestHost.waitFor(() -> parts.getAdapter() != null && photoInsert.findViewById(R.id.avi).getVisibility() == View.GONE);
        assertEquals(1, parts.getAdapter().getCount());
        assertEquals("A00000C201U01", ((TextView) parts.getAdapter().getView(0, null, parts).findViewById(R.id.take_barcode)).getText().toString());
        // take_photo shows 2, which matches the backend's photo count checked above.
        assertEquals("2", ((TextView) parts.getAdapter().getView(0, null, parts).findViewById(R.id.take_photo)).getText().toString());
        // The second activity is destroyed here because tearDown handles only controller.
        second.pause().stop().destroy();
    }

    @Test
    public void anUnknownOrderShowsNothingFound() throws Exception {
        open();
        loaded(() -> search(false, "00099999"));
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(View.VISIBLE, find(R.id.warning_body).getVisibility());
        // The snackbar's text is compared literally, so a changed string resource fails this test.
        TestHost.waitForSnackbar(activity, "Tarp užsakymų pozicijų nieko nerasta");
    }

    // ---- helpers ----

    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PositionMarks.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // setup() runs create, start, resume and makes the activity visible; the activity is kept
        // for view lookups.
        controller = Robolectric.buildActivity(PositionMarks.class, intent).setup();
        activity = controller.get();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T find(int id) {
        // The unchecked cast lets callers assign the result to any View subtype; a wrong type
        // fails with ClassCastException at the call.
        return (T) activity.findViewById(id);
    }

    private ListView list() {
        return find(R.id.orders_list);
    }

    /** The search dialog: the switch on for an item code, off for an order number. */
    private void search(boolean item, String text) {
        // The in_code button opens the search dialog, which getLatestAlertDialog then returns.
        find(R.id.in_code).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Switch) dialog.findViewById(R.id.switch2)).setChecked(item);
        ((EditText) dialog.findViewById(R.id.userInputDialog)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Runs the action and waits until the positions have been loaded again. */
    private void loaded(Runnable action) throws InterruptedException {
        // Keeps the adapter from before the action, because a new adapter instance is what marks a
        // reload.
        Object before = list().getAdapter();
        action.run();
        long end = System.currentTimeMillis() + 10000;
        // Loops until the adapter differs from the one before, is non-null and avi is GONE; a
        // search that kept the same adapter would run into the 10-second limit.
        while (list().getAdapter() == before || list().getAdapter() == null || find(R.id.avi).getVisibility() != View.GONE) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the positions were not loaded again");
            }
            // idleFor moves the main looper's clock by 100 ms and runs due tasks; the 20 ms real
            // sleep lets work on other threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** A finger's quick tap in the middle of the view. */
    private static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre in window coordinates: a view at (0, 120) that is 480 wide and 60 high is tapped
        // at (240, 150).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        long t = SystemClock.uptimeMillis();
        // Down and up share one point, 50 ms apart, and are sent to the root view so it routes
        // them to the child as a real touch would be.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private View row(int position) {
        // Idling first runs pending layout, so the list's children exist.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = list();
        // getChildAt counts only the laid-out children, so the adapter position is offset by the
        // first visible one: with 3 first, position 5 is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String rowText(int position, int id) {
        // Only rows that are currently laid out can be read.
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    @Test
    public void leavingTheScreenReleasesItsWakeLock() {
        open();
        // The screen is ended here, and controller is cleared so tearDown skips it.
        controller.pause().stop().destroy();
        controller = null;
        // The wake lock created last must no longer be held once the screen is destroyed.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aLongVcardWithoutTitleIsLookedUpAsItIs() throws Exception {
        open();
        String card = "BEGIN:VCARD\nVERSION:3.0\nORG:A00000C201U01\nEND:VCARD";
        // Typing into barcode_scanner searches without the dialog; this card has ORG but no TITLE
        // and yields no rows.
        loaded(() -> ((EditText) find(R.id.barcode_scanner)).setText(card));
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(View.VISIBLE, find(R.id.warning_body).getVisibility());
    }
}
