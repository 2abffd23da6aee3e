/*
 * Robolectric tests cover placing parts on shelves (WarehouseInsert), the list of parts without a
 * shelf (WithoutShelf), inventory tasks (TasksShelf), the inventory menu, and the InfoPart and
 * WarehouseScan screens these lead to. The file also provides static helpers that
 * WarehouseScanTest imports: typing a code through the input dialog, reading a TextView's text,
 * collecting snackbar texts and firing a pull-to-refresh. Each test starts a fresh Backend through
 * TestHost, and every activity opened through open is recorded so tearDown can destroy them all
 * before stopping the backend. Backend state is read as deep copies made while holding the
 * backend's monitor.
 */
package eu.raldeza.raldeza;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import eu.raldeza.raldeza.menu.InfoPart;
import eu.raldeza.raldeza.menu.Inventory;
import eu.raldeza.raldeza.menu.WarehouseInsert;
import eu.raldeza.raldeza.menu.cart.TasksShelf;
import eu.raldeza.raldeza.menu.cart.WarehouseScan;
import eu.raldeza.raldeza.menu.cart.WithoutShelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J11-J13 and J16: putting parts on shelves, parts without a shelf, inventory tasks, the inventory menu. */
@RunWith(RobolectricTestRunner.class)
public class WarehouseTest {

    private Backend backend;
    /**
     * Several screens can be open in one test, for example WithoutShelf and WarehouseInsert
     * together, so every controller is kept here for tearDown.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        backend = TestHost.start();
        TestHost.useDevice("robo-device-1");
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : started) {
            c.pause().stop().destroy();
        }
        backend.stop();
    }

    /** Starts the activity with the intent the app (or the host) starts it with. */
    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        // setup() runs the activity to resumed, so its first requests start before the test
        // continues.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    /** Taps the FAB, types the text into the input dialog and presses "insert". */
    static void typeCode(android.app.Activity activity, String text) {
        // The button opens the code input dialog, and the latest dialog is assumed to be that one.
        activity.findViewById(R.id.in_code).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.userInputDialog)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the click; replies to requests still need
        // TestHost.waitFor in the caller.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(android.app.Activity activity, int id) {
        // Searching from the decor view finds ids anywhere in the window, not only in the content
        // view.
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Texts of the snackbars shown on the activity's screen. */
    static List<String> snackbars(android.app.Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A depth-first walk over the whole view tree collects every view with Material's snackbar
        // text id, in tree order. Tests check membership, so older snackbars still attached also
        // count.
        if (view.getId() == com.google.android.material.R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private JsonObject part(String barcode) {
        synchronized (backend) {
            // The barcode must exist in the backend; the copy stays as it was even if the app
            // changes the part later.
            return backend.findPart(barcode).deepCopy();
        }
    }

    @Test
    public void j11_putsScannedPartsOnTheCheckedShelf() throws Exception {
        WarehouseInsert activity = open(WarehouseInsert.class, new Intent(app, WarehouseInsert.class));

        // The shelf is given first, and the header shows it once the backend has accepted it.
        typeCode(activity, "WIDB-02");
        TestHost.waitFor(() -> text(activity, R.id.frame_name).equals("WIDB-02"));

        // the part's label scanned by the hardware scanner (a vCard)
        ((EditText) activity.findViewById(R.id.barcode_scanner)).setText(Backend.str(part("A00000D410U01"), "vcard"));
        ListView list = activity.findViewById(R.id.warehouse_list);
        TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Alternator", text(row, R.id.part_name));
        assertEquals("A00000D410U01", text(row, R.id.part_code));
        assertEquals("WIDB-02", text(row, R.id.part_shelf));
        // Once a part is listed the warning is hidden, and the backend now stores the part's shelf
        // as WIDB-02.
        assertEquals(View.GONE, activity.findViewById(R.id.warning_body).getVisibility());
        assertEquals("WIDB-02", Backend.str(part("A00000D410U01"), "shelf"));

        // a later look-up: the row's photo opens the part's info
        row.findViewById(R.id.part_photo).performClick();
        // The photo click starts InfoPart with the barcode as the only key, and opening that same
        // intent shows the shelf just stored.
        Intent look = shadowOf(activity).getNextStartedActivity();
        assertEquals("A00000D410U01", look.getStringExtra("tasks_barcode"));
        InfoPart info = open(InfoPart.class, look);
        TestHost.waitFor(() -> text(info, R.id.frame_barcode).equals("A00000D410U01"));
        assertEquals("WIDB-02", text(info, R.id.frame_shelf));
    }

    @Test
    public void j11_refusesAPartBeforeAShelfAndUnknownCodes() throws Exception {
        WarehouseInsert activity = open(WarehouseInsert.class, new Intent(app, WarehouseInsert.class));

        // Before any shelf is scanned the header shows this string, and the refusal message quotes
        // it as the shelf name.
        String noShelf = activity.getString(R.string.home_menu_3);
        typeCode(activity, "A00000D410U01");
        TestHost.waitFor(() -> snackbars(activity).contains("Shelf " + noShelf + " not found. Scan a shelf first."));

        typeCode(activity, "WIDX-99");
        // The message is compared literally, including its prefix, and the header keeps its
        // placeholder.
        TestHost.waitFor(() -> snackbars(activity).contains("Klaida: Shelf WIDX-99 not found."));
        assertEquals(noShelf, text(activity, R.id.frame_name));

        // A lower-case shelf code is accepted and shown as typed.
        typeCode(activity, "widb-02");
        TestHost.waitFor(() -> text(activity, R.id.frame_name).equals("widb-02"));
        typeCode(activity, "A00000Z999U01");
        TestHost.waitFor(() -> snackbars(activity).contains("Part A00000Z999U01 not found."));
        // An unknown part creates no list adapter and leaves the known part's shelf empty.
        assertEquals(null, ((ListView) activity.findViewById(R.id.warehouse_list)).getAdapter());
        assertEquals("", Backend.str(part("A00000D410U01"), "shelf"));
    }

    /** Pulls the list down: runs the refresh listener, as the layout does at the end of the gesture. */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        // The refresh listener is read from SwipeRefreshLayout's private mListener field by
        // reflection. Refreshing is switched on first so that the screen itself must switch it
        // off, which is checked further down.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void j12_listsPartsWithoutShelfUntilTheyArePlaced() throws Exception {
        WithoutShelf activity = open(WithoutShelf.class, new Intent(app, WithoutShelf.class));
        ListView list = activity.findViewById(R.id.nosheft_list);

        // The first pull loads the list: three parts without a shelf.
        pull(activity.findViewById(R.id.swipe_list));
        TestHost.waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Brake disc, front", text(row, R.id.part_name));
        assertEquals("A00000C305U01", text(row, R.id.part_code));
        assertEquals("1", text(row, R.id.count_items)); // the same code is on WIDA-01

        // Tapping the count opens InfoPart for that part's barcode.
        row.findViewById(R.id.count_items).performClick();
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoPart.class.getName(), info.getComponent().getClassName());
        assertEquals("A00000C305U01", info.getStringExtra("tasks_barcode"));

        // The part is placed through a second screen opened in the same test, while WithoutShelf
        // stays open.
        WarehouseInsert insert = open(WarehouseInsert.class, new Intent(app, WarehouseInsert.class));
        typeCode(insert, "WIDB-02");
        TestHost.waitFor(() -> text(insert, R.id.frame_name).equals("WIDB-02"));
        typeCode(insert, "A00000C305U01");
        TestHost.waitFor(() -> Backend.str(part("A00000C305U01"), "shelf").equals("WIDB-02"));

        // After the pull the placed part is gone, 3 rows become 2, and the screen has ended its
        // refreshing state.
        pull(activity.findViewById(R.id.swipe_list));
        TestHost.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("A00000D410U01", text(list.getAdapter().getView(0, null, list), R.id.part_code));
        assertEquals(false, ((SwipeRefreshLayout) activity.findViewById(R.id.swipe_list)).isRefreshing());

        // One part placed and another taken off its shelf meanwhile: as many rows, other parts.
        synchronized (backend) {
            backend.findPart("A00000D410U01").addProperty("shelf", "WIDB-02");
            backend.findPart("A00000C305U01").addProperty("shelf", "");
        }
        pull(activity.findViewById(R.id.swipe_list));
        // The row count stays at 2, so the wait checks the first row's code, which shows the list
        // contents were replaced and not only counted.
        TestHost.waitFor(() -> text(list.getAdapter().getView(0, null, list), R.id.part_code).equals("A00000C305U01"));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void j13_listsTasksAndOpensAShelfForInventory() throws Exception {
        TasksShelf activity = open(TasksShelf.class, new Intent(app, TasksShelf.class));
        ExpandableListView list = activity.findViewById(R.id.tasks_shelf_list);
        TestHost.waitFor(() -> list.getExpandableListAdapter() != null);

        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Two tasks are listed; group 1 is the e-shop task and group 0 has two shelves.
        assertEquals(2, adapter.getGroupCount());
        View group = adapter.getGroupView(1, false, null, list);
        assertEquals("E-shop stock check", text(group, R.id.shelf_name));
        assertEquals("Rasa Kazlauskiene", text(group, R.id.shelf_initiator));
        assertEquals("2024-05-06", text(group, R.id.shelf_date));
        assertEquals(2, adapter.getChildrenCount(0));
        assertEquals(View.GONE, activity.findViewById(R.id.warning_body).getVisibility());

        list.expandGroup(0);
        View child = adapter.getChildView(0, 1, true, null, list);
        assertEquals("WIDA-02", text(child, R.id.shelf_name));
        // Flat positions count group headers: with group 0 expanded, its header is 0 and its
        // children are 1 and 2, so shelf WIDA-02 (child 1) is at 2.
        list.performItemClick(child, 2, adapter.getChildId(0, 1));
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(WarehouseScan.class.getName(), scan.getComponent().getClassName());
        assertEquals("WIDA-02", scan.getStringExtra("tasks_shelf"));
        assertEquals("local", scan.getStringExtra("tasks_category"));
        Intent local = scan;

        list.expandGroup(1);
        // With both groups expanded, group 1's header follows group 0's two children at 3, so its
        // first child is at 4; no view is passed for this click.
        list.performItemClick(null, 4, adapter.getChildId(1, 0));
        scan = shadowOf(activity).getNextStartedActivity();
        assertEquals("WIDB-01", scan.getStringExtra("tasks_shelf"));
        assertEquals("eshop", scan.getStringExtra("tasks_category"));

        // Once that shelf's inventory is finished, a pull lists the task without it.
        WarehouseScan inventory = open(WarehouseScan.class, local);
        TestHost.waitFor(() -> inventory.findViewById(R.id.done_btn).getVisibility() == View.VISIBLE);
        inventory.findViewById(R.id.done_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> inventory.findViewById(R.id.done_btn).getVisibility() == View.GONE);
        pull(activity.findViewById(R.id.swipe_list));
        // After the pull, group 0 keeps only WIDA-01, because the finished shelf is left out.
        TestHost.waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == 1);
        assertEquals("WIDA-01", text(list.getExpandableListAdapter().getChildView(0, 0, true, null, list), R.id.shelf_name));
    }

    @Test
    public void j16_inventoryMenuOpensTasksAndShelfInventory() throws Exception {
        Inventory activity = open(Inventory.class, new Intent(app, Inventory.class));
        ListView list = activity.findViewById(R.id.inventory_list);
        // The menu has two entries, and the first label is compared literally.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Inventorizacijos užduotys", text(list.getAdapter().getView(0, null, list), R.id.list_m_text));

        // Position 0 opens TasksShelf and position 1 opens WarehouseScan without extras.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(TasksShelf.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(WarehouseScan.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void j11_listsAPartWhosePhotoIsNoImage() throws Exception {
        synchronized (backend) {
            // Photo 6's blob is emptied, and the part must still be listed with its code.
            Backend.find(backend.photos, "id", "6").addProperty("blob", "");
        }
        WarehouseInsert activity = open(WarehouseInsert.class, new Intent(app, WarehouseInsert.class));
        typeCode(activity, "WIDB-02");
        TestHost.waitFor(() -> text(activity, R.id.frame_name).equals("WIDB-02"));
        typeCode(activity, "A00000D410U01");
        ListView list = activity.findViewById(R.id.warehouse_list);
        TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("A00000D410U01", text(list.getAdapter().getView(0, null, list), R.id.part_code));
    }

    /** The camera scanner returns this code. */
    private static void cameraScan(android.app.Activity activity, String code) {
        // Same as WarehouseScanTest's scanner helper, but with the activity as a parameter so it
        // works for any screen with a qr_code button.
        activity.findViewById(R.id.qr_code).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(scan.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    @Test
    public void j11_takesWholeShelfCodesAndLongCodesThatAreNoCards() throws Exception {
        WarehouseInsert activity = open(WarehouseInsert.class, new Intent(app, WarehouseInsert.class));
        EditText field = activity.findViewById(R.id.barcode_scanner);

        // the hardware scanner types the shelf code key by key, then its line break
        for (char key : "WIDB-02\n".toCharArray()) {
            field.append(String.valueOf(key));
        }
        TestHost.waitFor(() -> text(activity, R.id.frame_name).equals("WIDB-02"));
        assertEquals("", field.getText().toString());

        // Without a TITLE line the card is not reduced to a part code, and the refusal quotes the
        // whole card text.
        String card = "BEGIN:VCARD\nN:Alternator\nORG:A00000Z999U01\nEND:VCARD"; // no TITLE
        field.setText(card);
        TestHost.waitFor(() -> snackbars(activity).contains("Part " + card + " not found."));
        String url = "https://parts.example.com/item/A00000Z999U01";
        // A long scanned web address is searched as it stands and refused with the whole address
        // in the message.
        cameraScan(activity, url);
        TestHost.waitFor(() -> snackbars(activity).contains("Part " + url + " not found."));
    }

    @Test
    public void j12_listsAtOpenAndSearchesALongCodeThatIsNoCard() throws Exception {
        WithoutShelf activity = open(WithoutShelf.class, new Intent(app, WithoutShelf.class));
        ListView list = activity.findViewById(R.id.nosheft_list);
        // This screen loads its three rows when it opens, with no pull needed.
        TestHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        String url = "https://parts.example.com/item/A00000C305U01";
        cameraScan(activity, url);
        // The refusal is shown with the error prefix and the full scanned text.
        TestHost.waitFor(() -> snackbars(activity).contains(activity.getString(R.string.error_text) + " Part " + url + " not found."));
    }

    @Test
    public void j11_j16_screensReleaseTheirWakeLockWhenClosed() {
        // The four screens are set up and destroyed in turn, and after each one the latest wake
        // lock must not be held; the screen's simple name labels a failure.
        for (Class<? extends android.app.Activity> type : List.of(WarehouseInsert.class, WithoutShelf.class, TasksShelf.class, Inventory.class)) {
            ActivityController<? extends android.app.Activity> c = Robolectric.buildActivity(type, new Intent(app, type)).setup();
            c.pause().stop().destroy();
            assertFalse(type.getSimpleName(), ShadowPowerManager.getLatestWakeLock().isHeld());
        }
    }
}
