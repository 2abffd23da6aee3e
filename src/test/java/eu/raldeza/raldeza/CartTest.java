/*
 * Robolectric tests that drive the three cart screens, ClientCart, InsideCart and MainTasks,
 * against a Backend started for each test through TestHost, checking both what the screens show
 * and the JSON the backend holds afterwards. Activities are opened through open, which records
 * their controllers so tearDown can destroy them before stopping the backend. Input arrives as a
 * user's would: text set on the barcode_scanner field, codes typed into the in_code dialog, and
 * long presses and pull-to-refresh gestures dispatched as touch events. Backend data is read or
 * changed only while holding a lock on the backend object, and reads return deep copies.
 */
package eu.raldeza.raldeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import eu.raldeza.raldeza.menu.ClientCart;
import eu.raldeza.raldeza.menu.MainTasks;
import eu.raldeza.raldeza.menu.cart.InsideCart;
import eu.raldeza.raldeza.retrofit.APIClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17 client carts (ClientCart), J18 one buyer's cart (InsideCart), J19 parts to gather (MainTasks). */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

    /**
     * Row colour of a checked-in part, in the six-digit lowercase form that color() produces.
     */
    private static final String GREEN = "#35b560";

    private Backend backend;
    /**
     * Controllers of every activity opened through open, in opening order; tearDown destroys each
     * one.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // One backend per test: started here and stopped in tearDown only after all opened
        // activities are destroyed.
        backend = TestHost.start();
        TestHost.useDevice("robo-device-1");
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            // Pause, stop and destroy run each activity's teardown callbacks, the same path the
            // wake-lock test checks.
            c.pause().stop().destroy();
        }
        backend.stop();
    }

    @Test
    public void clientCartMarksSeenAndChecksPartsIn() throws Exception {
        ClientCart activity = open(ClientCart.class, new Intent(RuntimeEnvironment.getApplication(), ClientCart.class));
        ExpandableListView list = activity.findViewById(R.id.cart_list);
        // Two children mean two buyer groups, both collapsed, so child i is group i.
        TestHost.waitFor(() -> list.getExpandableListAdapter() != null && list.getChildCount() == 2);
        assertEquals("Garage One", text(list.getChildAt(0), R.id.client_name));
        // The first group's cart starts unseen and the second group's cart seen.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.client_seen).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.client_seen).getVisibility());

        // Tapping the buyer expands it and marks the cart seen.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // The click sends the seen mark: the backend's cart 201 is checked first, then the
        // indicator on screen, each with its own wait.
        TestHost.waitFor(() -> "yes".equals(cart(201).get("seen").getAsString()));
        TestHost.waitFor(() -> list.getChildAt(0).findViewById(R.id.client_seen).getVisibility() == View.VISIBLE);
        // row() searches only the list's current children, so this also shows the expanded group's
        // part is on screen.
        assertNotNull(row(list, "A00000B112U01"));

        // A scanned vCard label checks its part in.
        EditText scanner = activity.findViewById(R.id.barcode_scanner);
        // Setting the text is enough to start the scan; part 102's vCard text from the backend
        // stands in for the scanner's output.
        scanner.setText(part(102).get("vcard").getAsString());
        TestHost.waitFor(() -> "yes".equals(line(201, 102).get("checked_in").getAsString()));
        TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Headlight, left (A00000B112U01) checked in for Garage One.", ShadowToast.getTextOfLatestToast());
        assertEquals(GREEN, color(row(list, "A00000B112U01")));

        // A typed code that is in no cart shows its message.
        type(activity, "X00000NOPE");
        // An unknown code gives a snackbar made of the error_text string followed by a fixed
        // message.
        TestHost.waitFor(() -> TestHost.snackbarText(activity) != null);
        assertEquals(activity.getString(R.string.error_text) + " Nepavyko aptikti barkodo iš sąrašo", TestHost.snackbarText(activity));

        // A typed code checks its part in (Petras Jonaitis' cart, collapsed until then).
        type(activity, "A00000B111U01");
        // The code belongs to client 202's cart, whose group is still collapsed, and the check-in
        // still reaches the backend.
        TestHost.waitFor(() -> "yes".equals(line(202, 101).get("checked_in").getAsString()));

        // A long press on a row checks that part in.
        View alternator = rowAt(list, 2);
        // With group 0 expanded its two parts sit at flat positions 1 and 2, so position 2 is
        // client 201's second part, confirmed by its code before pressing.
        assertEquals("A00000D410U01", text(alternator, R.id.part_code));
        longPress(list, alternator);
        TestHost.waitFor(() -> "yes".equals(line(201, 105).get("checked_in").getAsString()));

        // On reload the seen mark and the checked-in rows hold.
        ClientCart again = open(ClientCart.class, new Intent(RuntimeEnvironment.getApplication(), ClientCart.class));
        ExpandableListView list2 = again.findViewById(R.id.cart_list);
        TestHost.waitFor(() -> list2.getExpandableListAdapter() != null && list2.getChildCount() == 2);
        assertEquals(View.VISIBLE, list2.getChildAt(0).findViewById(R.id.client_seen).getVisibility());
        // Expanding group 0 puts its two parts at flat positions 1 and 2 again, and both must now
        // be GREEN.
        list2.expandGroup(0);
        assertEquals(GREEN, color(rowAt(list2, 1)));
        assertEquals(GREEN, color(rowAt(list2, 2)));
        assertEquals("A00000D410U01", text(rowAt(list2, 2), R.id.part_code));
    }

    @Test
    public void insideCartListsOneBuyerAndChecksPartsIn() throws Exception {
        InsideCart activity = open(InsideCart.class, new Intent(RuntimeEnvironment.getApplication(), InsideCart.class)
                .putExtra("cart_buyer_select", "Garage One").putExtra("cart_buyer_id_select", "201"));
        ListView list = activity.findViewById(R.id.tasks_list);
        // Waits for both the adapter's count and the laid-out children, because the text checks
        // below read child views.
        TestHost.waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        assertEquals("Garage One", ((TextView) activity.findViewById(R.id.frame_name)).getText().toString());
        assertEquals("A00000B112U01", text(list.getChildAt(0), R.id.part_code));
        assertEquals("A00000D410U01", text(list.getChildAt(1), R.id.part_code));

        // A scanned vCard label checks its part in; the list reloads with the row turned.
        EditText scanner = activity.findViewById(R.id.barcode_scanner);
        scanner.setText(part(105).get("vcard").getAsString());
        TestHost.waitFor(() -> "yes".equals(line(201, 105).get("checked_in").getAsString()));
        // The row turns GREEN only after the list reloads, hence a wait of its own after the
        // backend check.
        TestHost.waitFor(() -> GREEN.equals(color(list.getChildAt(1))));
        assertEquals("Alternator (A00000D410U01) checked in for Garage One.", ShadowToast.getTextOfLatestToast());

        // A long press checks the other part in.
        longPress(list, list.getChildAt(0));
        // The first row is part 102 of client 201, checked in by the long press.
        TestHost.waitFor(() -> GREEN.equals(color(list.getChildAt(0))));
        assertEquals("yes", line(201, 102).get("checked_in").getAsString());
    }

    @Test
    public void mainTasksDropsPartCheckedInOnRefresh() throws Exception {
        MainTasks tasks = open(MainTasks.class, new Intent(RuntimeEnvironment.getApplication(), MainTasks.class));
        ListView list = tasks.findViewById(R.id.tasks_list);
        // Three parts still to gather across both carts, in adapter order; the adapter's items
        // compare equal to these names.
        TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals(List.of("Headlight, left", "Alternator", "Brake disc, front"), items(list));

        // Petras Jonaitis' brake disc is checked in on his cart screen.
        InsideCart cart = open(InsideCart.class, new Intent(RuntimeEnvironment.getApplication(), InsideCart.class)
                .putExtra("cart_buyer_select", "Petras Jonaitis").putExtra("cart_buyer_id_select", "202"));
        ListView cartList = cart.findViewById(R.id.tasks_list);
        TestHost.waitFor(() -> cartList.getChildCount() == 2);
        // The second row of client 202's cart is part 101.
        longPress(cartList, cartList.getChildAt(1));
        TestHost.waitFor(() -> "yes".equals(line(202, 101).get("checked_in").getAsString()));

        // MainTasks shows the check-in only after it reloads, which this refresh starts.
        pullToRefresh(tasks.findViewById(R.id.swipe_list));
        TestHost.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(List.of("Headlight, left", "Alternator"), items(list));
    }

    @Test
    public void scanRefusesPartOfAnotherCartOrCheckedInAlready() throws Exception {
        InsideCart garage = open(InsideCart.class, new Intent(RuntimeEnvironment.getApplication(), InsideCart.class)
                .putExtra("cart_buyer_select", "Garage One").putExtra("cart_buyer_id_select", "201"));
        // Both parts of client 201's cart must be on screen before typing.
        TestHost.waitFor(() -> ((ListView) garage.findViewById(R.id.tasks_list)).getChildCount() == 2);

        // Petras Jonaitis' part is not in Garage One's cart: refused, nothing checked in.
        type(garage, "A00000B111U01");
        TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Part A00000B111U01 is not in the cart of Garage One.", ShadowToast.getTextOfLatestToast());
        assertEquals("no", line(202, 101).get("checked_in").getAsString());
        // The loader (avi) must be hidden again after the refusal.
        assertEquals(View.GONE, garage.findViewById(R.id.avi).getVisibility());

        // A part checked in before is refused again.
        InsideCart petras = open(InsideCart.class, new Intent(RuntimeEnvironment.getApplication(), InsideCart.class)
                .putExtra("cart_buyer_select", "Petras Jonaitis").putExtra("cart_buyer_id_select", "202"));
        ListView list = petras.findViewById(R.id.tasks_list);
        TestHost.waitFor(() -> list.getChildCount() == 2);
        // Row 0 of client 202's cart starts in this colour, and the long press on it is refused.
        assertEquals("#d90429", color(list.getChildAt(0)));
        longPress(list, list.getChildAt(0));
        // Two toasts in all, the refusal on client 201's screen and this one, so the wait ends
        // only once the new toast is shown.
        TestHost.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Door mirror, right (A00000C201U01) was checked in already.", ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start and resume, so the returned activity is already visible.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    private JsonObject cart(int clientId) {
        synchronized (backend) {
            // deepCopy lets callers read the cart after the lock is released without seeing
            // changes made to the backend later.
            return Backend.find(backend.carts, "client_id", String.valueOf(clientId)).deepCopy();
        }
    }

    /**
     * The line for partId in the client's cart, or null if none matches; each call reads a fresh
     * copy.
     */
    private JsonObject line(int clientId, int partId) {
        for (JsonElement e : cart(clientId).getAsJsonArray("items")) {
            if (e.getAsJsonObject().get("part_id").getAsInt() == partId) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject part(int id) {
        synchronized (backend) {
            return Backend.find(backend.parts, "id", String.valueOf(id)).deepCopy();
        }
    }

    /**
     * Reads the adapter rather than the child views, so rows scrolled off screen are included.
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

    /** The list row showing the barcode, or null. */
    private static View row(ViewGroup list, String barcode) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView code = list.getChildAt(i).findViewById(R.id.part_code);
            if (code != null && barcode.equals(code.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Scrolls the list to the row at the flat position and returns that row's view. */
    private static View rowAt(ListView list, int position) {
        list.setSelection(position);
        // Idling the main looper runs the layout that setSelection asked for, so the row exists
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Children are indexed from the first visible position: position 2 with first visible
        // position 1 is child 1.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String color(View row) {
        int c = ((ColorDrawable) row.findViewById(R.id.tasks_background).getBackground()).getColor();
        // Drops the alpha byte and prints six hex digits, so 0xff35b560 becomes #35b560, equal to
        // GREEN.
        return String.format("#%06x", c & 0xffffff);
    }

    /** Types the code into the in_code dialog and confirms it. */
    private static void type(Activity activity, String code) {
        activity.findViewById(R.id.in_code).performClick();
        // The latest AlertDialog is the one the in_code click just opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.userInputDialog)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Pulls the list down by hand until the spinner starts. Robolectric draws no frames, so the
     * spinner's animation never ends; its end would call the refresh listener, which is called here.
     */
    private static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // Every event shares the down time t; event times step forward with the y coordinate.
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        // Ten moves from y 40 to 400 in steps of 40, far enough for the release at 400 to start
        // the spinner.
        for (int y = 40; y <= 400; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 400, 0));
        // isRefreshing shows the gesture passed the threshold; the listener is then called by
        // hand.
        assertTrue(swipe.isRefreshing());
        // mListener is SwipeRefreshLayout's private field that holds the refresh listener, read by
        // reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Presses on the row and holds it past the long-press timeout. */
    private static void longPress(ListView list, View row) {
        long t = SystemClock.uptimeMillis();
        // getLeft and getTop are in the list's coordinates, which is what list.dispatchTouchEvent
        // takes.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        list.dispatchTouchEvent(down);
        // Advancing the looper's clock 800 ms lets the posted long-press check run while the
        // finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // The release keeps down time t but carries the advanced clock as its event time.
        MotionEvent up = MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
        list.dispatchTouchEvent(up);
    }

    /**
     * NATIVE graphics mode makes Robolectric decode bitmaps for real, so the photo blobs set below
     * actually go through decoding.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void partsWhosePhotoIsNoImageAreListed() throws Exception {
        synchronized (backend) {
            // Photo 3 gets an empty blob and photo 6 a string that is not an image; every list
            // below must still reach its full row count.
            Backend.find(backend.photos, "id", "3").addProperty("blob", "");
            Backend.find(backend.photos, "id", "6").addProperty("blob", "bm90IGFuIGltYWdl");
        }
        ClientCart carts = open(ClientCart.class, new Intent(RuntimeEnvironment.getApplication(), ClientCart.class));
        ExpandableListView list = carts.findViewById(R.id.cart_list);
        TestHost.waitFor(() -> list.getExpandableListAdapter() != null && list.getChildCount() == 2);
        list.expandGroup(0);
        assertEquals("A00000B112U01", text(rowAt(list, 1), R.id.part_code));
        assertEquals("A00000D410U01", text(rowAt(list, 2), R.id.part_code));

        // The same parts in one buyer's cart and in the parts still to gather.
        InsideCart cart = open(InsideCart.class, new Intent(RuntimeEnvironment.getApplication(), InsideCart.class)
                .putExtra("cart_buyer_select", "Garage One").putExtra("cart_buyer_id_select", "201"));
        ListView cartList = cart.findViewById(R.id.tasks_list);
        // InsideCart and MainTasks must also list all their parts with the same photos.
        TestHost.waitFor(() -> cartList.getAdapter() != null && cartList.getChildCount() == 2);
        MainTasks tasks = open(MainTasks.class, new Intent(RuntimeEnvironment.getApplication(), MainTasks.class));
        ListView taskList = tasks.findViewById(R.id.tasks_list);
        TestHost.waitFor(() -> taskList.getAdapter() != null && taskList.getChildCount() == 3);
    }

    @Test
    public void cartScreensReleaseWakeLockWhenClosed() {
        // Each screen is created and fully destroyed in one chain; the latest wake lock the shadow
        // recorded must no longer be held by then.
        Robolectric.buildActivity(ClientCart.class, new Intent(RuntimeEnvironment.getApplication(), ClientCart.class)).setup().pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        Robolectric.buildActivity(InsideCart.class, new Intent(RuntimeEnvironment.getApplication(), InsideCart.class)
                .putExtra("cart_buyer_select", "Garage One").putExtra("cart_buyer_id_select", "201")).setup().pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        Robolectric.buildActivity(MainTasks.class, new Intent(RuntimeEnvironment.getApplication(), MainTasks.class)).setup().pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void cardWithoutTitleIsSentAsItIs() throws Exception {
        // A vCard with only an ORG field carrying a part code.
        String card = "BEGIN:VCARD\nVERSION:3.0\nORG:A00000B112U01\nEND:VCARD";
        ClientCart carts = open(ClientCart.class, new Intent(RuntimeEnvironment.getApplication(), ClientCart.class));
        TestHost.waitFor(() -> ((ExpandableListView) carts.findViewById(R.id.cart_list)).getExpandableListAdapter() != null);
        ((EditText) carts.findViewById(R.id.barcode_scanner)).setText(card);
        // ClientCart treats the card as an unknown code and shows its not-found snackbar.
        TestHost.waitForSnackbar(carts, carts.getString(R.string.error_text) + " Nepavyko aptikti barkodo iš sąrašo");

        InsideCart cart = open(InsideCart.class, new Intent(RuntimeEnvironment.getApplication(), InsideCart.class)
                .putExtra("cart_buyer_select", "Garage One").putExtra("cart_buyer_id_select", "201"));
        TestHost.waitFor(() -> ((ListView) cart.findViewById(R.id.tasks_list)).getChildCount() == 2);
        ((EditText) cart.findViewById(R.id.barcode_scanner)).setText(card);
        TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The refusal quotes the whole card text, so the card was used unchanged rather than
        // reduced to its ORG code; part 102's line stays unchecked.
        assertEquals("Part " + card + " is not in the cart of Garage One.", ShadowToast.getTextOfLatestToast());
        assertEquals("no", line(201, 102).get("checked_in").getAsString());
    }

    @Test
    public void refreshShowsOtherPartsOfSameCountAndEmptyList() throws Exception {
        MainTasks tasks = open(MainTasks.class, new Intent(RuntimeEnvironment.getApplication(), MainTasks.class));
        ListView list = tasks.findViewById(R.id.tasks_list);
        SwipeRefreshLayout swipe = tasks.findViewById(R.id.swipe_list);
        TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        InsideCart cart = open(InsideCart.class, new Intent(RuntimeEnvironment.getApplication(), InsideCart.class)
                .putExtra("cart_buyer_select", "Garage One").putExtra("cart_buyer_id_select", "201"));
        ListView cartList = cart.findViewById(R.id.tasks_list);
        SwipeRefreshLayout cartSwipe = cart.findViewById(R.id.swipe_list);
        TestHost.waitFor(() -> cartList.getAdapter().getCount() == 2);

        // The alternator leaves Garage One's cart and the rear bumper comes in: as many parts, other ones.
        synchronized (backend) {
            // Changes the second line of client 201's cart to part 107, so the counts stay at
            // three and two while the names change, and the lists must still update.
            Backend.find(backend.carts, "client_id", "201").getAsJsonArray("items").get(1).getAsJsonObject().addProperty("part_id", 107);
        }
        pullToRefresh(swipe);
        // Waiting until the spinner stops means the reload's result is on screen before the items
        // are read.
        TestHost.waitFor(() -> !swipe.isRefreshing());
        assertEquals(List.of("Headlight, left", "Rear bumper", "Brake disc, front"), items(list));
        pullToRefresh(cartSwipe);
        TestHost.waitFor(() -> !cartSwipe.isRefreshing());
        assertEquals(List.of("Headlight, left", "Rear bumper"), items(cartList));

        // Once every part is checked in, the list gives way to the empty warning.
        synchronized (backend) {
            // Marks every line of every cart checked in, leaving nothing to gather.
            for (JsonElement c : backend.carts) {
                for (JsonElement e : c.getAsJsonObject().getAsJsonArray("items")) {
                    e.getAsJsonObject().addProperty("checked_in", "yes");
                }
            }
        }
        pullToRefresh(swipe);
        TestHost.waitFor(() -> !swipe.isRefreshing());
        // An empty result swaps the list for the warning.
        assertEquals(View.VISIBLE, tasks.findViewById(R.id.warning_body).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // A part to gather again brings the list back.
        synchronized (backend) {
            // Reopening the first line of client 201's cart gives one part to gather again.
            Backend.find(backend.carts, "client_id", "201").getAsJsonArray("items").get(0).getAsJsonObject().addProperty("checked_in", "no");
        }
        pullToRefresh(swipe);
        TestHost.waitFor(() -> !swipe.isRefreshing());
        assertEquals(List.of("Headlight, left"), items(list));
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void failedLoadStopsLoadersAndSpinners() throws Exception {
        // APIClient.getClient rebuilds its Retrofit when this property differs from the current
        // base URL, so requests from here on go to port 1 on the loopback address, where the test
        // expects them to fail.
        System.setProperty(APIClient.BACKEND_URL_SETTING, "http://127.0.0.1:1/");
        ClientCart carts = open(ClientCart.class, new Intent(RuntimeEnvironment.getApplication(), ClientCart.class));
        InsideCart cart = open(InsideCart.class, new Intent(RuntimeEnvironment.getApplication(), InsideCart.class)
                .putExtra("cart_buyer_select", "Garage One").putExtra("cart_buyer_id_select", "201"));
        for (Activity activity : List.of(carts, cart)) {
            // After the failed load each screen must show its warning with both loading views
            // hidden, and a refresh must end its spinner too.
            TestHost.waitFor(() -> activity.findViewById(R.id.warning_body).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, activity.findViewById(R.id.avi).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.loader_text).getVisibility());
            SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_list);
            pullToRefresh(swipe);
            TestHost.waitFor(() -> !swipe.isRefreshing());
        }

        // A typed code whose request fails hides the loader again.
        type(cart, "A00000B112U01");
        // Runs the tasks posted by the dialog's confirm before waiting for the loader to hide.
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.waitFor(() -> cart.findViewById(R.id.avi).getVisibility() == View.GONE);
    }
}
