/*
 * Drives the InfoPart screen under Robolectric against a backend started before every test,
 * opening it with the extras other screens pass: a barcode, a client id and name, or a price-task
 * flag. open builds the intent and keeps the controller, which tearDown winds down unless a test
 * has already done so and cleared it. Tests act through the screen's buttons and their dialogs,
 * idling the main looper so click handlers run. They then poll with TestHost.waitFor for text,
 * visibility or a message anywhere in the window, and read backend data under its lock.
 */
package eu.raldeza.raldeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

import backend.Backend;
import backend.StartApi;
import eu.raldeza.raldeza.menu.InfoPart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** InfoPart (jobs J6-J10), started as the home menu or the other screens start it. */
@RunWith(RobolectricTestRunner.class)
public class InfoPartTest {

    private Backend backend;
    /**
     * Stays null until open runs. A test that destroys the screen itself sets it back to null so
     * tearDown skips it.
     */
    private ActivityController<InfoPart> controller;
    private InfoPart activity;

    @Before
    public void setUp() throws Exception {
        backend = TestHost.start();
        TestHost.useDevice("robo-device-1");
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        backend.stop();
    }

    /** Starts InfoPart with the extras (name, value pairs) as the callers put them. */
    private void open(Object... extras) {
        // The extras come as name, value pairs. Boolean values go in as booleans and every other
        // value is cast to String; for example, ("tasks_price", true) becomes a boolean extra. An
        // odd count, or a value of another type, throws.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoPart.class);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        controller = Robolectric.buildActivity(InfoPart.class, intent).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void waitText(int id, String part) throws InterruptedException {
        // Waits until the text contains part, not until it equals it, because some fields hold
        // several lines.
        TestHost.waitFor(() -> text(id).contains(part));
    }

    private boolean shows(String part) {
        return shows(activity.getWindow().getDecorView(), part);
    }

    /**
     * Depth-first search of the view tree for any TextView whose text contains part. It is used
     * for messages whose view has no known id, such as snackbars.
     */
    private static boolean shows(View v, String part) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), part)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Clicks a FAB and returns the dialog it opened. */
    private AlertDialog dialogOf(int fab) {
        activity.findViewById(fab).performClick();
        // Idling lets the click handler build and show its dialog before the latest one is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void typeAndConfirm(AlertDialog dialog, int field, String value) {
        ((EditText) dialog.findViewById(field)).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int shownDrawable(int id) {
        // Returns the resource id the ImageView's drawable was created from, as recorded by the
        // Robolectric shadow, so rating images can be compared with drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void j6LooksUpByScannerTextCameraScanAndTypedCode() throws Exception {
        open();
        ((EditText) activity.findViewById(R.id.barcode_scanner)).setText(
                "BEGIN:VCARD\nVERSION:3.0\nN:Door mirror, right\nORG:A00000C201U01\nTITLE:8P1857410\nEND:VCARD");
        // The name field joins the vCard's N value and its TITLE in parentheses on a second line.
        waitText(R.id.frame_name, "Door mirror, right\n(8P1857410)");
        assertEquals("WIDA-02", text(R.id.frame_shelf));
        assertEquals("35.00", text(R.id.frame_price));
        assertEquals("A00000C201U01", text(R.id.frame_barcode));
        assertEquals("Right\nColour: Silver", text(R.id.frame_attributes));
        assertEquals("Glass cracked in the corner", text(R.id.frame_comments));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.block_line_7).getVisibility());
        assertEquals(R.drawable.rating_1, shownDrawable(R.id.rating_3));
        assertEquals(R.drawable.rating_0, shownDrawable(R.id.rating_4));
        // The scanner field is cleared once the lookup is made.
        assertEquals("", text(R.id.barcode_scanner));

        activity.findViewById(R.id.qr_code).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // The camera scan is started for a result with this request code. The test then returns a
        // SCAN_RESULT extra as a scanner app would.
        assertEquals(0x0000c0de, scan.requestCode);
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "WIDP-0107"));
        waitText(R.id.frame_name, "Rear bumper");
        assertEquals("Black", text(R.id.frame_attributes));
        assertEquals("Sold in the e-shop", text(R.id.frame_comments));

        // A typed code after another part: its attributes and comments alone.
        typeAndConfirm(dialogOf(R.id.in_code), R.id.userInputDialog, "A00000C305U01");
        waitText(R.id.frame_barcode, "A00000C305U01");
        assertEquals("280 mm", text(R.id.frame_attributes));
        assertEquals(activity.getString(R.string.text_comments_not_found), text(R.id.frame_comments));
        assertEquals(activity.getString(R.string.text_part_shelf_not_found), text(R.id.frame_shelf));
        // This part has no shelf and no comments, so their not-found strings show, and the prices
        // line shows the average-price label with "45 eur".
        assertEquals(activity.getString(R.string.text_average_price) + " 45 eur", text(R.id.frame_prices));
    }

    @Test
    public void unknownCodeShowsNotFound() throws Exception {
        open();
        typeAndConfirm(dialogOf(R.id.in_code), R.id.userInputDialog, "NO-SUCH-CODE");
        // For an unknown code the warning is shown, the name falls back to the home_menu_2 string,
        // and the data rows and photo are hidden.
        TestHost.waitFor(() -> activity.findViewById(R.id.warning_body).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.home_menu_2), text(R.id.frame_name));
        assertEquals(View.GONE, activity.findViewById(R.id.block_line_0).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.frame_photo).getVisibility());
    }

    @Test
    public void returningToScreenShowsAttributesAndCommentsOnce() throws Exception {
        open("tasks_barcode", "A00000B111U01");
        waitText(R.id.frame_price, "45.00");
        synchronized (backend) {
            backend.findPart("A00000B111U01").addProperty("price", "99.00");
        }
        // The full pause, stop, restart and resume makes the screen load again from the backend.
        // The price changed there shows up, and attributes and comments appear once rather than
        // being appended a second time.
        controller.pause().stop().restart().resume();
        waitText(R.id.frame_price, "99.00");
        assertEquals("280 mm\nSide: Front", text(R.id.frame_attributes));
        assertEquals("Light rust on the edge", text(R.id.frame_comments));
    }

    @Test
    public void j7CartButtonAddsPartToClientCart() throws Exception {
        open("tasks_barcode", "A00000B112U01", "tasks_client", "204", "tasks_client_name", "Garage Trio");
        waitText(R.id.frame_barcode, "A00000B112U01");
        AlertDialog dialog = dialogOf(R.id.in_cart);
        // The confirmation dialog names the client passed in tasks_client_name.
        assertTrue(((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString().contains("Garage Trio"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> shows(activity.getString(R.string.item_seccesful_register_to_client) + ": Garage Trio"));
        String cart;
        synchronized (backend) {
            // cartList renders every cart as JSON, so the check looks for the client's name and
            // the part's barcode in that text.
            cart = StartApi.cartList(backend).toString();
        }
        assertTrue(cart.contains("\"name\":\"Garage Trio\""));
        assertTrue(cart.contains("\"barcode\":\"A00000B112U01\""));
    }

    @Test
    public void cartAddRefusesPartAlreadyInThatCart() throws Exception {
        open("tasks_barcode", "A00000B111U01", "tasks_client", "202", "tasks_client_name", "Petras Jonaitis");
        waitText(R.id.frame_barcode, "A00000B111U01");
        // The part is already in this client's cart, so the request is refused with a message
        // naming the client.
        dialogOf(R.id.in_cart).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> shows("is already in the cart of Petras Jonaitis."));
        synchronized (backend) {
            // The cart is taken by its position in the backend list; it still holds two items.
            assertEquals(2, backend.carts.get(1).getAsJsonObject().getAsJsonArray("items").size());
        }
    }

    @Test
    public void j8EmailPutsPartInfoInOutbox() throws Exception {
        open("tasks_barcode", "A00000B112U01");
        waitText(R.id.frame_barcode, "A00000B112U01");
        typeAndConfirm(dialogOf(R.id.send_email), R.id.userInputDialog, "buyer@example.com");
        TestHost.waitFor(() -> shows(activity.getString(R.string.text_succesful_send_item_to_client) + ": buyer@example.com"));
        synchronized (backend) {
            assertEquals(1, backend.emailOutbox.size());
            JsonObject mail = backend.emailOutbox.get(0);
            assertEquals("buyer@example.com", mail.get("to").getAsString());
            // The mail body carries the part name and its price with currency.
            assertTrue(mail.get("body").getAsString().contains("Headlight, left"));
            assertTrue(mail.get("body").getAsString().contains("120.00 eur"));
        }
    }

    @Test
    public void emailNeedsLoadedPartAndValidAddress() throws Exception {
        open();
        // With no part loaded, send_email shows an error instead of opening its dialog.
        activity.findViewById(R.id.send_email).performClick();
        TestHost.waitFor(() -> shows(activity.getString(R.string.error_part_barcode_not_found)));

        // The WID code WIDP-0102 loads the same part whose barcode is A00000B112U01.
        typeAndConfirm(dialogOf(R.id.in_code), R.id.userInputDialog, "WIDP-0102");
        waitText(R.id.frame_barcode, "A00000B112U01");
        // The address has no "@", so it is refused with a message, and nothing reaches the e-mail
        // outbox.
        typeAndConfirm(dialogOf(R.id.send_email), R.id.userInputDialog, "buyer.example.com");
        TestHost.waitFor(() -> shows("Wrong e-mail address: buyer.example.com"));
        synchronized (backend) {
            assertEquals(0, backend.emailOutbox.size());
        }
    }

    @Test
    public void j9PriceTaskSavesPriceAndReloads() throws Exception {
        open("tasks_barcode", "A00000C305U01", "tasks_price", true);
        waitText(R.id.frame_barcode, "A00000C305U01");
        AlertDialog dialog = dialogOf(R.id.save_price);
        // currency_2 selects the currency that is stored as "gbp".
        dialog.findViewById(R.id.currency_2).performClick();
        // The entry "60" is saved in the backend as "60.00".
        typeAndConfirm(dialog, R.id.userInputPrice, "60");
        TestHost.waitFor(() -> shows(activity.getString(R.string.text_succesful_set_price)));
        synchronized (backend) {
            JsonObject part = backend.findPart("A00000C305U01");
            assertEquals("60.00", part.get("price").getAsString());
            assertEquals("gbp", part.get("currency").getAsString());
        }
        // Advancing the main looper clock by two seconds lets delayed work after the save run.
        // After that the screen shows the new price again, along with the part's attributes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitText(R.id.frame_price, "60.00");
        assertEquals("280 mm", text(R.id.frame_attributes));
    }

    @Test
    public void priceZeroIsRefused() throws Exception {
        open("tasks_barcode", "A00000D410U01", "tasks_price", true);
        waitText(R.id.frame_barcode, "A00000D410U01");
        // An empty entry counts as a zero price and is refused, so the stored price stays an empty
        // string.
        typeAndConfirm(dialogOf(R.id.save_price), R.id.userInputPrice, "");
        TestHost.waitFor(() -> shows("The price must be above 0."));
        synchronized (backend) {
            assertEquals("", backend.findPart("A00000D410U01").get("price").getAsString());
        }
    }

    @Test
    public void j10PhotoTapShowsPartGallery() throws Exception {
        open("tasks_barcode", "A00000B111U01");
        waitText(R.id.frame_barcode, "A00000B111U01");
        // Tapping the photo opens a gallery dialog. Its pager adapter arrives asynchronously,
        // holds this part's two photos, and the avi view is hidden once it is set.
        AlertDialog dialog = dialogOf(R.id.frame_photo);
        ViewPager pager = dialog.findViewById(R.id.view_pager);
        TestHost.waitFor(() -> pager.getAdapter() != null);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.GONE, dialog.findViewById(R.id.avi).getVisibility());
    }

    @Test
    public void leavingTheScreenReleasesItsWakeLock() {
        open();
        controller.pause().stop().destroy();
        // Cleared so tearDown does not destroy the activity a second time.
        controller = null;
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aLongWidCodeWithoutTitleIsLookedUpAsItIs() throws Exception {
        open();
        ((EditText) activity.findViewById(R.id.barcode_scanner)).setText("WIDP-0107 VW GOLF V 2006 REAR BUMPER BLACK");
        TestHost.waitFor(() -> activity.findViewById(R.id.warning_body).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.home_menu_2), text(R.id.frame_name));
    }
}
