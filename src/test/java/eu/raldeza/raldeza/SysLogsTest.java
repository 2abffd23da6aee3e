/*
 * Robolectric tests that drive the system log screen end to end against a replacement backend,
 * which is started before each test and stopped after it. Each test reaches the screen through
 * openLogs: the load screen, then the home menu, then its logs entry. The helpers then click rows,
 * pick calendar days through the CalendarView's own listener, open dialogs and tap pie slices at
 * computed points. Rows show no id, so they are checked by matching each row's created_at to the
 * backend's log list. Every read or change of that list happens inside synchronized (backend), and
 * waits idle the main looper until the loading spinner (avi) is gone.
 */
package eu.raldeza.raldeza;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import backend.Backend;
import eu.raldeza.raldeza.menu.InfoPart;
import eu.raldeza.raldeza.menu.cart.TasksShelf;
import eu.raldeza.raldeza.menu.developer.SysLogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J28: the system logs, opened from the home menu's logs entry. */
@RunWith(RobolectricTestRunner.class)
public class SysLogsTest {

    /**
     * Set in setUp and stopped in tearDown, so each test runs against the instance its own setUp
     * started.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // Must run before any activity is built, because start also points the app's backend
        // setting at this server.
        backend = TestHost.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void logsFromHomeMenuListRowsAndPieSliceFilters() throws Exception {
        // The row positions used below follow this order: position 0 is 1007, 2 is 1005, 3 is
        // 1004, 5 is 1002 and 6 is 1001.
        SysLogs logs = openLogs();

        // Today's logs of the company, newest first (MainLoad set the calendar to today).
        assertEquals(Arrays.asList(1007, 1006, 1005, 1004, 1003, 1002, 1001), rowIds(logs));
        assertEquals("Problem", rowText(logs, 0, R.id.sys_scrap_id));
        assertEquals("ID: 101 (45.00)", rowText(logs, 3, R.id.sys_scrap_id));
        assertEquals("Brake disc, front", rowText(logs, 3, R.id.sys_scrap_name));

        // A row opens its detail popup and is reported notified.
        clickRow(logs, 3);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Part removed from a client's cart", text(popup, R.id.popup_type_description));
        assertEquals("A00000B111U01", text(popup, R.id.popup_log_target_id));
        assertEquals("Rasa Kazlauskiene", text(popup, R.id.popup_created_by_name));
        // The notified report reaches the backend asynchronously, so the test waits until the
        // stored field changes instead of reading it at once.
        TestHost.waitFor(() -> logField(1004, "notified").equals("1"));
        assertEquals("8", logField(1004, "notified_by"));
        popup.dismiss();

        // The pie counts the logs per type; a tapped slice shows only that type.
        PieChart chart = openPie(logs);
        assertEquals(Arrays.asList("Added to cart=1", "Inventory note=1", "Inventory request=1",
                "Price request=2", "Problem=1", "Removed from cart=1"), slices(chart));
        tapSlice(chart, "Price request");
        // The slice tap reloads the list from the server, so the test waits until the row count
        // shrinks to the two Price request logs.
        TestHost.waitFor(() -> rowIds(logs).size() == 2);
        assertEquals(Arrays.asList(1002, 1001), rowIds(logs));
    }

    @Test
    public void calendarSliceAndFilterDialogChangeListAndPie() throws Exception {
        SysLogs logs = openLogs();

        // The calendar's day: yesterday has one log; the pie counts only it.
        Calendar day = Calendar.getInstance();
        // Calendar.add rolls over month and year, so this also works on the first day of a month.
        day.add(Calendar.DAY_OF_MONTH, -1);
        pickDay(logs, day);
        assertEquals(Arrays.asList(1008), rowIds(logs));
        // The title is the menu string, a newline, then year/month/day; Calendar.MONTH is zero
        // based, so month index 2 shows as 3.
        assertEquals(logs.getString(R.string.home_menu_9) + "\n(" + day.get(Calendar.YEAR) + "/"
                + (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DAY_OF_MONTH) + ")", text(logs, R.id.frame_name));
        assertEquals(Arrays.asList("User=1"), slices(openPie(logs)));
        // openPie leaves the stats dialog open; dismissing it keeps it from staying over the list
        // for the next steps.
        ShadowDialog.getLatestDialog().dismiss();

        // Back to today; the slice of the newest row's type leaves only that row.
        day.add(Calendar.DAY_OF_MONTH, 1);
        pickDay(logs, day);
        assertEquals(7, rowIds(logs).size());
        tapSlice(openPie(logs), "Problem");
        // Here the wait is for the spinner rather than a row count, because the expected result
        // also has to be read after the reload.
        TestHost.waitFor(() -> logs.findViewById(R.id.avi).getVisibility() == View.GONE);
        assertEquals(Arrays.asList(1007), rowIds(logs));
        ShadowDialog.getLatestDialog().dismiss();

        // The filter dialog shows the slice's choice; switching types on by their position and
        // "only unseen" on lists the unseen logs of those types (1006 was seen).
        clickFab(logs, R.id.sys_filter);
        Dialog filter = ShadowDialog.getLatestDialog();
        assertEquals("Price request", text(filter, R.id.filter_text0));
        assertTrue(((Switch) filter.findViewById(R.id.filter_switch4)).isChecked());
        assertFalse(((Switch) filter.findViewById(R.id.filter_switch0)).isChecked());
        filter.findViewById(R.id.filter_switch0).performClick();
        filter.findViewById(R.id.filter_switch7).performClick();
        filter.findViewById(R.id.filter_switch_unseen).performClick();
        closeAndReload(logs, filter);
        // The result is the Problem log plus the unseen Price request logs; 1006 is left out
        // because it was seen.
        assertEquals(Arrays.asList(1007, 1002, 1001), rowIds(logs));
        assertEquals(Arrays.asList("Price request=2", "Problem=1"), slices(openPie(logs)));
        ShadowDialog.getLatestDialog().dismiss();

        // A day without logs shows the empty notice and an empty pie.
        day.add(Calendar.DAY_OF_MONTH, 1);
        pickDay(logs, day);
        assertEquals(View.VISIBLE, logs.findViewById(R.id.warning_body).getVisibility());
        // With the list hidden, rowIds returns an empty list even if an adapter is still attached.
        assertEquals(View.GONE, logs.findViewById(R.id.syslog_list).getVisibility());
        assertEquals(new ArrayList<String>(), slices(openPie(logs)));
    }

    @Test
    public void priceRequestOpensInfoPartOnlyForItsUserAndInventoryRequestOpensTasksShelf() throws Exception {
        SysLogs logs = openLogs();

        // 1002 asks user 8 (this device's user) for a price.
        clickRow(logs, 5);
        Intent price = started(logs, InfoPart.class);
        assertEquals("A00000C305U01", price.getStringExtra("tasks_barcode"));
        assertEquals("user:New part, no price yet", price.getStringExtra("tasks_comment"));
        assertEquals(1002, price.getIntExtra("tasks_notif_id", 0));
        assertEquals(8, price.getIntExtra("tasks_notif_user_id", 0));
        assertTrue(price.getBooleanExtra("tasks_price", false));

        // 1001 asks user 7: refused with its message, nothing opens.
        clickRow(logs, 6);
        assertNull(started(logs, InfoPart.class));
        // The refusal is found by walking every shown TextView under the decor view, which also
        // covers a Snackbar's text.
        assertTrue(shownTexts(logs.getWindow().getDecorView()).contains(logs.getString(R.string.error_message_not_for_you)));

        // 1005 is an inventory request: its popup's icon opens TasksShelf for the shelf.
        clickRow(logs, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.sys_ico).performClick();
        Intent tasks = started(logs, TasksShelf.class);
        assertEquals("WIDA-01", tasks.getStringExtra("tasks_barcode"));
        assertEquals(1005, tasks.getIntExtra("tasks_notif_id", 0));
        // Unlike the price request's intent, this one carries no tasks_price extra at all.
        assertFalse(tasks.hasExtra("tasks_price"));
    }

    @Test
    public void logOfTypeAddedAfterTheTypesLoadedOpensItsPopup() throws Exception {
        SysLogs logs = openLogs();

        // The server adds a type and a log of it after the screen loaded the types.
        synchronized (backend) {
            // The type at index 4 is deep-copied, so its fields can be changed without changing
            // the original entry.
            JsonObject type = backend.syslogTypes.get(4).getAsJsonObject().deepCopy();
            type.addProperty("id", 10);
            type.addProperty("type", "part_sold");
            type.addProperty("description", "Part sold");
            backend.syslogTypes.add(type);
            // The log is a copy of 1007 with its own id and the new type.
            JsonObject log = Backend.find(backend.syslogs, "id", "1007").deepCopy();
            log.addProperty("id", 1009);
            log.addProperty("type", "part_sold");
            // Moving the time to 12:00 makes the copy the newest row and gives it a created_at
            // unique from 1007's, which rowIds needs to match it.
            log.addProperty("created_at", Backend.str(log, "created_at").replace("11:20:00", "12:00:00"));
            backend.syslogs.add(log);
        }
        // Picking today again reloads the logs; the list of types the screen loaded earlier has no
        // entry for part_sold.
        pickDay(logs, Calendar.getInstance());
        assertEquals(1009, (int) rowIds(logs).get(0));
        clickRow(logs, 0);
        assertEquals("Part sold", text(ShadowDialog.getLatestDialog(), R.id.popup_type_description));
    }

    @Test
    public void closedLogsReleaseTheirWakeLock() throws Exception {
        // The activity is built directly with no intent, so only the wake lock behaviour is
        // exercised.
        TestHost.useDevice("robo-device-2");
        ActivityController<SysLogs> logs = Robolectric.buildActivity(SysLogs.class).setup();
        TestHost.waitFor(() -> logs.get().findViewById(R.id.avi).getVisibility() == View.GONE);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The lock held while the screen is up must be released by the time the activity is
        // destroyed.
        logs.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    // ---- helpers ----

    /** MainLoad (as the login opens it) for robo-device-2, then the home menu's logs entry. */
    static SysLogs openLogs() throws Exception {
        // The serial is stored before MainLoad starts, because the app reads it when it sends its
        // requests.
        TestHost.useDevice("robo-device-2");
        Activity load = Robolectric.buildActivity(MainLoad.class).setup().get();
        // A one-slot array lets the lambda keep the intent, because started drains the queue and
        // would not find it again.
        Intent[] home = new Intent[1];
        TestHost.waitFor(() -> (home[0] = started(load, MainActivity.class)) != null);
        Activity main = Robolectric.buildActivity(MainActivity.class, home[0]).setup().get();
        ExpandableListView menu = main.findViewById(R.id.menu_list);
        // Eight groups are expected; the click below selects the group at position 7 with id 7,
        // passing no view.
        assertEquals(8, menu.getExpandableListAdapter().getGroupCount());
        menu.performItemClick(null, 7, 7);
        // The intent that the menu started is the one used to build SysLogs, so its extras reach
        // the screen.
        SysLogs logs = Robolectric.buildActivity(SysLogs.class, started(main, SysLogs.class)).setup().get();
        // Returns only after the first load has finished.
        TestHost.waitFor(() -> logs.findViewById(R.id.avi).getVisibility() == View.GONE);
        return logs;
    }

    /** Takes the activities started so far; the intent of the one of the class, or null. */
    static Intent started(Activity activity, Class<? extends Activity> type) {
        Intent found = null;
        // getNextStartedActivity removes each intent it returns, so this loop drains the whole
        // queue and keeps the last match; later calls see only activities started after this one.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Intents with no component are skipped and never match.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                found = i;
            }
        }
        return found;
    }

    /** The backend ids of the listed rows (rows show no id: matched by their created_at). */
    List<Integer> rowIds(SysLogs logs) {
        List<Integer> ids = new ArrayList<>();
        ListAdapter adapter = ((ListView) logs.findViewById(R.id.syslog_list)).getAdapter();
        // Returns an empty list when there is no adapter yet or the list is hidden, as it is on a
        // day with no logs.
        if (adapter == null || logs.findViewById(R.id.syslog_list).getVisibility() != View.VISIBLE) {
            return ids;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            synchronized (backend) {
                // This relies on each created_at being unique among the backend's logs.
                JsonObject log = Backend.find(backend.syslogs, "created_at", rowText(logs, i, R.id.sys_created_at));
                ids.add(Backend.num(log, "id"));
            }
        }
        return ids;
    }

    static String rowText(SysLogs logs, int position, int id) {
        ListView list = logs.findViewById(R.id.syslog_list);
        // getView with no convertView builds a new row, so rows that are off screen can be read
        // without scrolling.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void clickRow(SysLogs logs, int position) {
        ListView list = logs.findViewById(R.id.syslog_list);
        // The list is scrolled to the row and the looper idled so the row is laid out; the child
        // index is the position minus the first visible position.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " not laid out", row);
        // performItemClick calls the list's item click listener with the laid-out row, the same
        // path a real tap takes.
        list.performItemClick(row, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickFab(SysLogs logs, int id) {
        logs.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses the dialog's Close, which reloads the logs, and waits for the answer. */
    static void closeAndReload(SysLogs logs, Dialog dialog) throws Exception {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling runs the button's handler, which sends the reload request; the wait then lasts
        // until the spinner is hidden.
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.waitFor(() -> logs.findViewById(R.id.avi).getVisibility() == View.GONE);
    }

    /** Opens the calendar, picks the day as CalendarView reports a tapped day, and closes it. */
    static void pickDay(SysLogs logs, Calendar day) throws Exception {
        clickFab(logs, R.id.sys_calendar);
        Dialog dialog = ShadowDialog.getLatestDialog();
        CalendarView calendar = dialog.findViewById(R.id.log_calendar);
        // CalendarView keeps its listener in a delegate object, and the field may be declared on
        // the delegate's class or on one of its superclasses.
        Object delegate = field(CalendarView.class, calendar, "mDelegate");
        Class<?> type = delegate.getClass();
        Object listener = null;
        // Each failed lookup moves one superclass up, because getDeclaredField searches only the
        // class it is called on.
        while (listener == null && type != null) {
            try {
                listener = field(type, delegate, "mOnDateChangeListener");
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
        ((CalendarView.OnDateChangeListener) listener).onSelectedDayChange(calendar,
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        closeAndReload(logs, dialog);
    }

    static PieChart openPie(SysLogs logs) {
        clickFab(logs, R.id.sys_stats);
        // The stats dialog stays open; callers dismiss it themselves.
        return ShadowDialog.getLatestDialog().findViewById(R.id.chart);
    }

    /** The chart's slices as "label=value", sorted by label. */
    static List<String> slices(PieChart chart) throws Exception {
        // The chart's private data field is read, and only its single data set is used.
        PieDataSet set = ((PieData) field(PieChart.class, chart, "data")).getDataSet();
        List<String> slices = new ArrayList<>();
        for (int i = 0; i < set.getEntryCount(); i++) {
            // Each value is cast to int, so a count of 2.0 reads as "Price request=2".
            slices.add(set.getEntryForIndex(i).getLabel() + "=" + (int) set.getEntryForIndex(i).getY());
        }
        // Sorting by natural string order makes the comparison independent of the order of the
        // slices.
        slices.sort(null);
        return slices;
    }

    /** Taps the middle of the slice with the label, as a finger would. */
    static void tapSlice(PieChart chart, String label) throws Exception {
        // A zero width would mean the chart was never laid out, and then there would be nothing to
        // hit.
        assertTrue(chart.getWidth() > 0);
        // measureChart is called through reflection so that the centre and radius fields below
        // match the chart's current size.
        Method measure = PieChart.class.getDeclaredMethod("measureChart");
        measure.setAccessible(true);
        measure.invoke(chart);
        float cx = (Float) field(PieChart.class, chart, "centerX");
        float cy = (Float) field(PieChart.class, chart, "centerY");
        float radius = (Float) field(PieChart.class, chart, "radius");
        float rotation = (Float) field(PieChart.class, chart, "rotationAngle");
        PieDataSet set = ((PieData) field(PieChart.class, chart, "data")).getDataSet();
        float total = 0;
        for (int i = 0; i < set.getEntryCount(); i++) {
            total += set.getEntryForIndex(i).getY();
        }
        // Slices are laid out from the rotation angle, each sweeping value/total*360 degrees; for
        // values 2 and 1 at rotation 270, the first sweeps 240 with its middle at 390, and the
        // second starts at 510 with its middle at 570.
        float start = rotation;
        Double middle = null;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = set.getEntryForIndex(i).getY() / total * 360f;
            if (set.getEntryForIndex(i).getLabel().equals(label)) {
                middle = Math.toRadians(start + sweep / 2);
            }
            start += sweep;
        }
        assertNotNull(label, middle);
        // The point sits at 0.6 of the radius along the middle angle, so it lands well inside the
        // slice.
        float x = cx + (float) (radius * 0.6 * Math.cos(middle));
        float y = cy + (float) (radius * 0.6 * Math.sin(middle));
        long now = SystemClock.uptimeMillis();
        // A down event and an up event at the same point 50 ms apart make a tap rather than a
        // drag.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static Object field(Class<?> type, Object target, String name) throws Exception {
        // getDeclaredField finds only fields declared on the given type itself, and setAccessible
        // opens private ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** All texts shown in the view tree (e.g. a Snackbar's). */
    static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown leaves out the texts of hidden views, and the recursion visits every child
        // group.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private String logField(int id, String key) {
        // Reads under the backend's lock, like every other access to its lists.
        synchronized (backend) {
            JsonObject log = Backend.find(backend.syslogs, "id", String.valueOf(id));
            return Backend.str(log, key);
        }
    }
}
