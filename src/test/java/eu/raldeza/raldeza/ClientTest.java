/*
 * Drives three client screens under Robolectric against a backend object started before every
 * test: searching clients in RegisterPart, working on a client's cart in RegisterScan, and
 * pre-registering a new client in PreRegClient. Activities go through open, which records each
 * controller so tearDown can wind them down before the backend stops. Results arrive
 * asynchronously, so the tests poll with TestHost.waitFor. The backend's JSON collections are read
 * or changed only inside synchronized(backend) blocks, and the helpers hand back deep copies so
 * assertions never touch live data. Other helpers imitate a user: typing into fields and the
 * in_code dialog, swiping a row, signing the pad and pulling to refresh.
 */
package eu.raldeza.raldeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import eu.raldeza.raldeza.menu.InfoPart;
import eu.raldeza.raldeza.menu.PreRegClient;
import eu.raldeza.raldeza.menu.RegisterPart;
import eu.raldeza.raldeza.menu.Settings;
import eu.raldeza.raldeza.menu.cart.RegisterScan;
import eu.raldeza.raldeza.retrofit.APIClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20 find a client (RegisterPart), J21 fill a client's cart (RegisterScan), J22 pre-register a client (PreRegClient). */
@RunWith(RobolectricTestRunner.class)
public class ClientTest {

    /**
     * Started in setUp and stopped in tearDown. Its parts, carts, photos, candidates and smsOutbox
     * collections are shared with request handling, so tests read them under its monitor.
     */
    private Backend backend;
    /**
     * Every activity opened through open, in opening order. The wake-lock test builds its
     * activities directly and destroys them itself, so they are not listed here.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = TestHost.start();
        // Every test in this class runs under the same device id.
        TestHost.useDevice("robo-device-1");
    }

    @After
    public void tearDown() {
        // Each screen goes through pause, stop and destroy while the backend is still running; the
        // backend is stopped only after the loop ends.
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        backend.stop();
    }

    /**
     * The "garage" search returns three clients. Tapping the second one shows its blocking message
     * and starts nothing. Tapping the first starts RegisterScan with that client's name and id as
     * string extras.
     */
    @Test
    public void registerPartFindsClientsAndOpensTrustedOne() throws Exception {
        RegisterPart activity = open(RegisterPart.class, new Intent(RuntimeEnvironment.getApplication(), RegisterPart.class));
        ListView list = activity.findViewById(R.id.clients_list);
        ((EditText) activity.findViewById(R.id.edit_search)).setText("garage");
        // getChildCount counts laid-out rows, not adapter items. Waiting for both a non-null
        // adapter and three children means the rows exist before they are read by position.
        TestHost.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Garage One", text(list.getChildAt(0), R.id.client_name));
        assertEquals("Garage Debtor", text(list.getChildAt(1), R.id.client_name));
        assertEquals("Garage Trio", text(list.getChildAt(2), R.id.client_name));

        // An untrusted client shows its message and opens nothing.
        list.performItemClick(list.getChildAt(1), 1, 1);
        TestHost.waitFor(() -> TestHost.snackbarText(activity) != null);
        // The message is the error_text string followed by the client's own note in square
        // brackets.
        assertEquals(activity.getString(R.string.error_text) + " [Unpaid invoices: do not sell on credit]", TestHost.snackbarText(activity));
        // getNextStartedActivity removes the intent it returns. A null here proves the blocked tap
        // started nothing, so the next call sees only the trusted tap.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // A trusted client opens its cart.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterScan.class.getName(), started.getComponent().getClassName());
        assertEquals("Garage One", started.getStringExtra("list_client_name"));
        assertEquals("201", started.getStringExtra("list_client_id"));

        // A search with as many hits as the last one still shows, and opens, the new client.
        ((EditText) activity.findViewById(R.id.edit_search)).setText("Jonaitis");
        // This one-hit search makes the following "Trio" search return the same count as the one
        // before it. For that reason both waits also check the row's name, not just the count.
        TestHost.waitFor(() -> list.getChildCount() == 1 && "Petras Jonaitis".equals(text(list.getChildAt(0), R.id.client_name)));
        ((EditText) activity.findViewById(R.id.edit_search)).setText("Trio");
        TestHost.waitFor(() -> list.getChildCount() == 1 && "Garage Trio".equals(text(list.getChildAt(0), R.id.client_name)));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The click at position 0 must give id 204, not the id of the previous one-hit result.
        // This shows the click is resolved against the refreshed rows.
        assertEquals("204", shadowOf(activity).getNextStartedActivity().getStringExtra("list_client_id"));
    }

    /**
     * Covers opening a part by scanned label and by typed code, then fast registration straight
     * into the cart, then removal by swipe and confirmation.
     */
    @Test
    public void registerScanOpensPartAddsFastAndRemoves() throws Exception {
        RegisterScan activity = open(RegisterScan.class, new Intent(RuntimeEnvironment.getApplication(), RegisterScan.class)
                .putExtra("list_client_name", "Garage One").putExtra("list_client_id", "201"));
        ListView list = activity.findViewById(R.id.items_list);
        // Client 201's cart starts with two parts, listed by part code.
        TestHost.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
        assertEquals("A00000B112U01", text(list.getChildAt(0), R.id.part_code));
        assertEquals("A00000D410U01", text(list.getChildAt(1), R.id.part_code));

        // A scanned label opens the part for this client (the code cut from the vCard keeps its
        // line break; the backend trims codes).
        String vcard;
        synchronized (backend) {
            // The label text is taken from part 107's stored vcard, so the scanner field receives
            // exactly what a printed label holds.
            vcard = Backend.find(backend.parts, "id", "107").get("vcard").getAsString();
        }
        ((EditText) activity.findViewById(R.id.barcode_scanner)).setText(vcard);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoPart.class.getName(), started.getComponent().getClassName());
        assertEquals("A00000E520U01", started.getStringExtra("tasks_barcode").trim());
        assertEquals("201", started.getStringExtra("tasks_client"));

        // So does a typed code.
        type(activity, "A00000E520U01");
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoPart.class.getName(), started.getComponent().getClassName());
        assertEquals("A00000E520U01", started.getStringExtra("tasks_barcode"));
        assertEquals("201", started.getStringExtra("tasks_client"));
        // Only the typed path is checked for the client-name extra.
        assertEquals("Garage One", started.getStringExtra("tasks_client_name"));

        // With fast registration switched on in Settings, the code goes straight into the cart.
        Settings settings = open(Settings.class, new Intent(RuntimeEnvironment.getApplication(), Settings.class));
        // The switch is flipped on a separately opened Settings screen. After that, the next typed
        // code in RegisterScan goes to the cart instead of starting InfoPart.
        settings.findViewById(R.id.switch5).performClick();
        type(activity, "A00000E520U01");
        // The test first waits until part 107 appears in the backend cart. It then waits for the
        // success snackbar and for the adapter to reach three items, which shows the screen
        // reloaded.
        TestHost.waitFor(() -> line(201, 107) != null);
        TestHost.waitFor(() -> (activity.getString(R.string.item_seccesful_register_to_client) + ": Garage One").equals(TestHost.snackbarText(activity)));
        TestHost.waitFor(() -> list.getAdapter().getCount() == 3);
        // The adapter items compare equal to plain strings, so the list holds part names in cart
        // order with the new part last.
        assertEquals(List.of("Headlight, left", "Alternator", "Rear bumper"), items(list));

        // Swiping the first row and choosing erase removes it.
        swipeLeft(list, list.getChildAt(0));
        // A positive horizontal scroll means the row slid left to reveal its action buttons. The
        // erase button is the first child of the row's second child.
        assertTrue(list.getChildAt(0).getScrollX() > 0);
        ((ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(1)).getChildAt(0).performClick();
        // The confirmation title is built from the remove prompt, the client name and the cart
        // text, ending in a question mark.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.are_you_sure_to_remove_part_from) + " Garage One "
                + activity.getString(R.string.text_from_cart) + "?", ((TextView) dialog.findViewById(R.id.dialogTitle)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The first row was part 102. Confirming removes it from the backend cart, and the list
        // then drops to two names.
        TestHost.waitFor(() -> line(201, 102) == null);
        TestHost.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(List.of("Alternator", "Rear bumper"), items(list));
    }

    /**
     * Native graphics mode is used so the signature pad draws on real surfaces when sign sends its
     * touch stroke.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void preRegClientSendsFormAndConfirmsPhone() throws Exception {
        PreRegClient activity = open(PreRegClient.class, new Intent(RuntimeEnvironment.getApplication(), PreRegClient.class));
        // The consent labels arrive asynchronously, so the first one is awaited before the others
        // are read directly.
        TestHost.waitFor(() -> "Commercial inquiries".equals(text(activity, R.id.check_1)));
        assertEquals("Order and service notifications", text(activity, R.id.check_2));
        assertEquals("News and special offers", text(activity, R.id.check_3));
        assertEquals("I agree that Demo Auto Parts manages my personal data to serve my orders.", text(activity, R.id.signature_pad_description));
        assertEquals("I agree that my personal data is used to contact me about my orders.", text(activity, R.id.signature_pad_description2));

        // Without a signature the form is incomplete.
        fill(activity, R.id.set_name_surname, "Ona Petraitiene");
        fill(activity, R.id.set_gsm, "+37069999001");
        fill(activity, R.id.set_email, "ona@example.com");
        // Only the second usage box is ticked. That is why the stored candidate's email_usage
        // later starts with "notifications".
        activity.findViewById(R.id.check_2).performClick();
        activity.findViewById(R.id.signature_pad_description).performClick();
        activity.findViewById(R.id.signature_pad_description2).performClick();
        activity.findViewById(R.id.place_data).performClick();
        TestHost.waitFor(() -> TestHost.snackbarText(activity) != null);
        assertEquals(activity.getString(R.string.text_empty_field_agree_with_rules), TestHost.snackbarText(activity));
        // Without a signature the form is refused, and the backend's candidate list stays empty.
        assertEquals(0, candidates().size());

        // Once the pad is signed, the same submit creates a candidate and reveals gms_code for
        // entering the SMS code.
        sign(activity.findViewById(R.id.signature_pad));
        activity.findViewById(R.id.place_data).performClick();
        TestHost.waitFor(() -> activity.findViewById(R.id.gms_code).getVisibility() == View.VISIBLE);
        JsonObject candidate = candidates().get(0).getAsJsonObject();
        assertEquals("Ona Petraitiene", candidate.get("name").getAsString());
        assertEquals("notifications", candidate.getAsJsonArray("email_usage").get(0).getAsString());
        // The candidate stays unconfirmed until the correct code comes back.
        assertEquals("no", candidate.get("confirmed").getAsString());
        String sms;
        synchronized (backend) {
            assertEquals("+37069999001", backend.smsOutbox.get(0).get("to").getAsString());
            sms = backend.smsOutbox.get(0).get("text").getAsString();
        }
        // Every non-digit is removed from the SMS text. For example, "Code: 4821" becomes "4821".
        String code = sms.replaceAll("\\D", "");

        // A wrong code is refused.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The wrong code is always different from the real one: "1111", or "2222" when the real
        // code is "1111".
        String wrong = code.equals("1111") ? "2222" : "1111";
        ((EditText) dialog.findViewById(R.id.userInputCode)).setText(wrong);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> (activity.getString(R.string.error_text) + " [Wrong verification code.]").equals(TestHost.snackbarText(activity)));
        assertEquals("no", candidates().get(0).getAsJsonObject().get("confirmed").getAsString());

        // The code from the SMS confirms the phone, and the form is cleared.
        activity.findViewById(R.id.gms_code).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.userInputCode)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // gms_code is hidden once the phone is confirmed. The candidate is then marked "yes", and
        // the form is reset to an empty name and an unticked consent box.
        TestHost.waitFor(() -> activity.findViewById(R.id.gms_code).getVisibility() == View.GONE);
        assertEquals("yes", candidates().get(0).getAsJsonObject().get("confirmed").getAsString());
        assertEquals(activity.getString(R.string.text_client_succesful_activated), TestHost.snackbarText(activity));
        assertEquals("", text(activity, R.id.set_name_surname));
        assertTrue(!((CheckBox) activity.findViewById(R.id.signature_pad_description)).isChecked());
    }

    /**
     * A search with no hits shows warning_body and hides the list. With fast registration on,
     * failed cart additions come back as error snackbars and leave the backend cart unchanged.
     */
    @Test
    public void searchWithoutHitsAndFastAddRefusals() throws Exception {
        RegisterPart search = open(RegisterPart.class, new Intent(RuntimeEnvironment.getApplication(), RegisterPart.class));
        ((EditText) search.findViewById(R.id.edit_search)).setText("nobody");
        TestHost.waitFor(() -> search.findViewById(R.id.warning_body).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, search.findViewById(R.id.clients_list).getVisibility());

        Settings settings = open(Settings.class, new Intent(RuntimeEnvironment.getApplication(), Settings.class));
        // Fast registration is switched on before RegisterScan opens, so typed codes go straight
        // to the cart.
        settings.findViewById(R.id.switch5).performClick();
        RegisterScan activity = open(RegisterScan.class, new Intent(RuntimeEnvironment.getApplication(), RegisterScan.class)
                .putExtra("list_client_name", "Garage One").putExtra("list_client_id", "201"));
        TestHost.waitFor(() -> ((ListView) activity.findViewById(R.id.items_list)).getChildCount() == 2);
        String error = activity.getString(R.string.error_text);

        // An unknown code and a part already in the cart are refused; the cart keeps its two parts.
        type(activity, "X00000NOPE");
        TestHost.waitFor(() -> (error + " [Part X00000NOPE not found.]").equals(TestHost.snackbarText(activity)));
        type(activity, "A00000B112U01");
        TestHost.waitFor(() -> (error + " [Part A00000B112U01 is already in the cart of Garage One.]").equals(TestHost.snackbarText(activity)));
        synchronized (backend) {
            // The backend cart of client 201 still holds two items after both refusals.
            assertEquals(2, Backend.find(backend.carts, "client_id", "201").getAsJsonArray("items").size());
        }
    }

    // ---- helpers ----

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views are attached
        // and laid out before the test reads them.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        // The controller is recorded so tearDown can destroy it.
        opened.add(c);
        return c.get();
    }

    private com.google.gson.JsonArray candidates() {
        synchronized (backend) {
            // The copy is taken under the lock. Callers can then inspect it after the lock is
            // released while the backend keeps changing the original.
            return backend.candidates.deepCopy();
        }
    }

    /**
     * Returns a copy of the cart line for partId in the cart of clientId, or null when that cart
     * has no such line. part_id is compared as an int.
     */
    private JsonObject line(int clientId, int partId) {
        synchronized (backend) {
            JsonObject cart = Backend.find(backend.carts, "client_id", String.valueOf(clientId));
            for (JsonElement e : cart.getAsJsonArray("items")) {
                if (e.getAsJsonObject().get("part_id").getAsInt() == partId) {
                    return e.getAsJsonObject().deepCopy();
                }
            }
            return null;
        }
    }

    /**
     * Reads the adapter rather than the child views, so the result also includes items that are
     * not laid out as rows.
     */
    private static List<Object> items(ListView list) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i));
        }
        return items;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Types into a form field as a user does, the field taking the focus (Robolectric's
     * getCurrentFocus only reports a focus it was told of).
     */
    private static void fill(Activity activity, int id, String value) {
        EditText field = activity.findViewById(id);
        field.requestFocus();
        shadowOf(activity).setCurrentFocus(field);
        field.setText(value);
    }

    /** Types the code into the in_code dialog and confirms it. */
    private static void type(Activity activity, String code) {
        // in_code opens the manual-entry dialog. The code is typed into userInputDialog and
        // confirmed with the positive button.
        activity.findViewById(R.id.in_code).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.userInputDialog)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the confirm button, so callers can check
        // started activities straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags a finger from the row's right edge to its left. */
    private static void swipeLeft(ListView list, View row) {
        // All events share the down time t. Event times step by 20 ms, and the up event comes 250
        // ms after the down.
        long t = SystemClock.uptimeMillis();
        // The swipe runs along the row's vertical centre, measured in the list's coordinates.
        float y = row.getTop() + row.getHeight() / 2f;
        // The finger starts 10 px inside the right edge and moves 25 px left ten times, 250 px in
        // all. On a 1080 px row, x goes from 1070 to 820.
        float x = row.getWidth() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            x -= 25;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Draws a stroke across the pad. */
    private static void sign(View pad) {
        // The stroke runs from 10% to 90% of the width in eight moves, with y alternating between
        // 30% and 70% of the height. For example, i=1 gives (0.2w, 0.3h) and i=2 gives (0.3w,
        // 0.7h); the stroke lifts at (0.9w, 0.5h).
        long t = SystemClock.uptimeMillis();
        float w = pad.getWidth();
        float h = pad.getHeight();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.1f, h * 0.5f, 0));
        for (int i = 1; i <= 8; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE,
                    w * (0.1f + i * 0.1f), h * (0.5f + (i % 2 == 0 ? 0.2f : -0.2f)), 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, w * 0.9f, h * 0.5f, 0));
    }

    /**
     * Photo 3 gets an empty blob and photo 6 gets data that is not an image. The cart must still
     * list both parts, with the second row showing its code.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void registerScanListsPartsWhosePhotoIsNoImage() throws Exception {
        synchronized (backend) {
            Backend.find(backend.photos, "id", "3").addProperty("blob", "");
            Backend.find(backend.photos, "id", "6").addProperty("blob", "bm90IGFuIGltYWdl");
        }
        RegisterScan activity = open(RegisterScan.class, new Intent(RuntimeEnvironment.getApplication(), RegisterScan.class)
                .putExtra("list_client_name", "Garage One").putExtra("list_client_id", "201"));
        ListView list = activity.findViewById(R.id.items_list);
        TestHost.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
        assertEquals("A00000D410U01", text(list.getChildAt(1), R.id.part_code));
    }

    /**
     * Each screen is built, set up and destroyed on its own line. getLatestWakeLock returns the
     * most recently created lock, so each assertion checks the screen just closed, provided it
     * created one.
     */
    @Test
    public void clientScreensReleaseWakeLockWhenClosed() {
        Robolectric.buildActivity(RegisterPart.class, new Intent(RuntimeEnvironment.getApplication(), RegisterPart.class)).setup().pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        Robolectric.buildActivity(RegisterScan.class, new Intent(RuntimeEnvironment.getApplication(), RegisterScan.class)
                .putExtra("list_client_name", "Garage One").putExtra("list_client_id", "201")).setup().pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        Robolectric.buildActivity(PreRegClient.class, new Intent(RuntimeEnvironment.getApplication(), PreRegClient.class)).setup().pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void registerPartTapDuringSearchShowsShownClientsMessage() throws Exception {
        RegisterPart activity = open(RegisterPart.class, new Intent(RuntimeEnvironment.getApplication(), RegisterPart.class));
        ListView list = activity.findViewById(R.id.clients_list);
        ((EditText) activity.findViewById(R.id.edit_search)).setText("garage");
        TestHost.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3);

        // A new search is sent; the untrusted client is tapped before it answers.
        ((EditText) activity.findViewById(R.id.edit_search)).setText("garag");
        list.performItemClick(list.getChildAt(1), 1, 1);
        TestHost.waitForSnackbar(activity, activity.getString(R.string.error_text) + " [Unpaid invoices: do not sell on credit]");
    }

    /**
     * A vCard with no TITLE line is not reduced to its ORG code. The whole text, BEGIN and END
     * lines included, becomes the tasks_barcode extra.
     */
    @Test
    public void registerScanTakesCardWithoutTitleAsItIs() throws Exception {
        RegisterScan activity = open(RegisterScan.class, new Intent(RuntimeEnvironment.getApplication(), RegisterScan.class)
                .putExtra("list_client_name", "Garage One").putExtra("list_client_id", "201"));
        String card = "BEGIN:VCARD\nVERSION:3.0\nORG:A00000E520U01\nEND:VCARD";
        ((EditText) activity.findViewById(R.id.barcode_scanner)).setText(card);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoPart.class.getName(), started.getComponent().getClassName());
        assertEquals(card, started.getStringExtra("tasks_barcode"));
    }

    /**
     * A refresh that brings the same count of other parts must still redraw the list. A refresh
     * whose request fails must still turn the spinner off.
     */
    @Test
    public void registerScanShowsOtherPartsOfSameCountAndStopsSpinnerOnFailure() throws Exception {
        RegisterScan activity = open(RegisterScan.class, new Intent(RuntimeEnvironment.getApplication(), RegisterScan.class)
                .putExtra("list_client_name", "Garage One").putExtra("list_client_id", "201"));
        ListView list = activity.findViewById(R.id.items_list);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_list);
        TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // The alternator leaves the cart and the rear bumper comes in: as many parts, other ones.
        synchronized (backend) {
            // The second cart line is pointed at part 107 directly in the backend, so the cart
            // still holds two lines.
            Backend.find(backend.carts, "client_id", "201").getAsJsonArray("items").get(1).getAsJsonObject().addProperty("part_id", 107);
        }
        pull(swipe);
        // The screen's own 5 s poll may answer with the old cart first, so wait for the new one.
        TestHost.waitFor(() -> !swipe.isRefreshing() && items(list).equals(List.of("Headlight, left", "Rear bumper")));

        // A pull whose request fails stops the spinner too.
        System.setProperty(APIClient.BACKEND_URL_SETTING, "http://127.0.0.1:1/");
        pull(swipe);
        TestHost.waitFor(() -> !swipe.isRefreshing());
    }

    /** Starts a pull to refresh as the layout's gesture does: the spinner on, then its listener. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // SwipeRefreshLayout has no public way to fire its refresh listener, so the private
        // mListener field is read by reflection. If the library renames the field, this throws
        // NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
