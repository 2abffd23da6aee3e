/*
 * Robolectric tests that walk the app's start path against a Backend. Login ties a device,
 * MainLoad accepts or refuses it, the home menu opens screens, and JobsService posts a
 * notification for an unseen cart. Activities opened through open are collected in started and
 * destroyed in tearDown once snackbars have timed out; tests that need the server set backend, and
 * tearDown stops it only when it is set. nextScreen reads the application's started-activity queue
 * and skips intents without a component. openNext waits for the next one, checks its class and
 * builds it. Later tests cover error paths, stored preferences, wake locks, permission requests,
 * task flags and service restart.
 */
package eu.raldeza.raldeza;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import eu.raldeza.raldeza.menu.ClientCart;
import eu.raldeza.raldeza.menu.InfoPart;
import eu.raldeza.raldeza.menu.PhotoInsert;
import eu.raldeza.raldeza.menu.RegisterPart;
import eu.raldeza.raldeza.menu.Settings;
import eu.raldeza.raldeza.menu.WarehouseInsert;
import eu.raldeza.raldeza.menu.cart.TasksShelf;
import eu.raldeza.raldeza.menu.cart.WarehouseScan;
import eu.raldeza.raldeza.menu.developer.SysLogs;
import eu.raldeza.raldeza.menu.ecommerce.PositionMarks;
import eu.raldeza.raldeza.notifications.JobsService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J1-J5: log in, register, device acceptance, home menu, new-cart notifications. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    /**
     * Controllers in opening order; each is destroyed in tearDown so screen timers and wake locks
     * end with the test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Stays null in killedServiceGetsItsIntentBack, which starts no server.
     */
    private Backend backend;

    @After
    public void tearDown() {
        // Lets shown Snackbars time out, then stops the screens' timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Destroys each collected screen only after the looper has idled.
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        // The null check covers the test that never starts a backend.
        if (backend != null) {
            backend.stop();
        }
    }

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create through resume; the controller is recorded before the activity is
        // returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** The next screen the app started, or null; skips the system's permission requests. */
    private Intent nextScreen() {
        Intent next;
        do {
            // Each call removes an intent from the application's queue, so a screen read here is
            // not returned again.
            next = shadowOf(app()).getNextStartedActivity();
        } while (next != null && next.getComponent() == null);
        return next;
    }

    private String nextStartedClass() {
        Intent next = nextScreen();
        // Returns null when nothing more was started.
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Waits for the next screen the app starts and opens it as the system would; checks its class. */
    private <T extends Activity> T openNext(Class<T> type) throws InterruptedException {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep what nextScreen returned; waitFor repeats
        // until an intent arrives.
        TestHost.waitFor(() -> (next[0] = nextScreen()) != null);
        // Fails if a different screen was started first.
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return open(type, next[0]);
    }

    private static String snackbarText(Activity activity) {
        // Material's snackbar_text view is searched in the decor view; it is null until a snackbar
        // shows.
        View text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private LoginActivity login(String email, String password, boolean remember) {
        // ACTION_MAIN starts the login screen as a launcher would.
        LoginActivity login = open(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        ((EditText) login.findViewById(R.id.edit_email)).setText(email);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.login_checkBox)).setChecked(remember);
        // The click starts the login; the activity is returned for snackbar checks.
        login.findViewById(R.id.button_login).performClick();
        return login;
    }

    /** MainLoad as LoginActivity starts it, for the device stored as custom_serial. */
    private MainLoad loader() {
        return open(MainLoad.class, new Intent(app(), MainLoad.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
    }

    private MainActivity home(String serial) throws InterruptedException {
        // The device is chosen before MainLoad runs, then the test waits for the home screen
        // MainLoad starts.
        TestHost.useDevice(serial);
        loader();
        return openNext(MainActivity.class);
    }

    private static void clickRow(ExpandableListView list, int flatPosition) {
        // Flat positions are offset by the first visible one, as getChildAt counts only laid-out
        // rows.
        View row = list.getChildAt(flatPosition - list.getFirstVisiblePosition());
        // performItemClick with the flat position and its id triggers the list's group and child
        // click handling.
        list.performItemClick(row, flatPosition, list.getItemIdAtPosition(flatPosition));
    }

    // ---- jobs ----

    @Test
    public void loginTiesNewDeviceWhichMainLoadAccepts() throws Exception {
        backend = TestHost.start();
        // new-phone-1 is not tied to any account until this login.
        TestHost.useDevice("new-phone-1");
        login("jonas@example.com", "jonas123", true);

        openNext(MainLoad.class);
        // Once MainLoad opens, the backend has tied the device to user 7.
        assertEquals(7, Backend.num(backend.device("new-phone-1"), "user_id"));
        openNext(MainActivity.class); // the device tied by the login is accepted

        // "remember": the login form is filled the next time
        LoginActivity again = open(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        // With remember on, the next login screen is filled with the email and password.
        assertEquals("jonas@example.com", text(again, R.id.edit_email));
        assertEquals("jonas123", text(again, R.id.edit_password));
        assertTrue(((CheckBox) again.findViewById(R.id.login_checkBox)).isChecked());
    }

    @Test
    public void registerButtonShowsThankYouToast() throws Exception {
        backend = TestHost.start();
        LoginActivity login = open(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        // The login screen's register button opens RegisterActivity.
        login.findViewById(R.id.button_register).performClick();

        RegisterActivity register = openNext(RegisterActivity.class);
        register.findViewById(R.id.button_register).performClick();
        // The toast text is compared literally.
        assertEquals("Ačiū. Susisieksime.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void acceptedDeviceStoresAccountAndOpensHome() throws Exception {
        backend = TestHost.start();
        TestHost.useDevice("robo-device-2");
        // MainLoad alone is enough to store the account details checked below.
        loader();
        openNext(MainActivity.class);

        SharedPreferences pref = app().getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
        assertEquals("Demo Auto Parts", pref.getString("user_company", null));
        assertEquals("Office tablet", pref.getString("user_device", null));
        assertEquals(8, pref.getInt("user_id", 0));
        // Permissions are stored as one list string, not as separate keys.
        assertEquals("[cart_view, warehouse_insert, photo_upload, syslog_view]", pref.getString("user_permissions", null));
        assertEquals("robo-device-2", pref.getString("user_serial", null));
    }

    @Test
    public void homeMenuOpensEachScreen() throws Exception {
        backend = TestHost.start();
        MainActivity home = home("robo-device-2");
        assertEquals("Demo Auto Parts", text(home, R.id.main_company));
        assertEquals("Office tablet", text(home, R.id.main_device));

        ExpandableListView menu = home.findViewById(R.id.menu_list);
        // robo-device-2 has syslog_view and gets 8 groups; robo-device-1 gets 7 in a later test.
        assertEquals(8, menu.getExpandableListAdapter().getGroupCount());
        // Ordered to match groups 1 to 7, so group n should open screens[n - 1].
        Class<?>[] screens = {InfoPart.class, WarehouseInsert.class, ClientCart.class, RegisterPart.class,
                PhotoInsert.class, PositionMarks.class, SysLogs.class};
        // While all groups are collapsed, flat position equals group index; each click starts one
        // screen, read off the queue.
        for (int group = 1; group <= 7; group++) {
            clickRow(menu, group);
            assertEquals(screens[group - 1].getName(), nextStartedClass());
        }
        // Expanding group 0 shifts flat positions, so 1 and 2 become its two children.
        clickRow(menu, 0); // expands the inventory group
        assertTrue(menu.isGroupExpanded(0));
        clickRow(menu, 1);
        assertEquals(TasksShelf.class.getName(), nextStartedClass());
        clickRow(menu, 2);
        assertEquals(WarehouseScan.class.getName(), nextStartedClass());

        home.findViewById(R.id.fab).performClick();
        assertEquals(Settings.class.getName(), nextStartedClass());
    }

    @Test
    public void priceTaskBarcodeIsForwardedToInfoPart() throws Exception {
        backend = TestHost.start();
        TestHost.useDevice("robo-device-1");
        // The price task's extras go to MainLoad; after home opens, InfoPart is started with the
        // same barcode and price flag.
        open(MainLoad.class, new Intent(app(), MainLoad.class)
                .putExtra("tasks_barcode", "A00000B111U01").putExtra("tasks_price", true));
        openNext(MainActivity.class);

        Intent info = nextScreen();
        assertEquals(InfoPart.class.getName(), info.getComponent().getClassName());
        assertEquals("A00000B111U01", info.getStringExtra("tasks_barcode"));
        assertTrue(info.getBooleanExtra("tasks_price", false));
    }

    @Test
    public void unseenCartPostsNotificationThatOpensClientCart() throws Exception {
        backend = TestHost.start();
        // The phone-state permission is granted before the home screen opens.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        home("robo-device-1");

        // Opening home starts JobsService; its intent is taken from the service queue.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(JobsService.class.getName(), service.getComponent().getClassName());
        Notification notification = runService(service);
        // The title carries the cart's client id, 201, and the text carries the client name.
        assertEquals("Naujas kliento krepšelis: 201", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Garage One", notification.extras.getString(Notification.EXTRA_TEXT));

        // Sending the notification's PendingIntent opens ClientCart.
        notification.contentIntent.send();
        assertEquals(ClientCart.class.getName(), nextStartedClass());
    }

    /**
     * Starts the service with the intent as the system does (onCreate, then onStartCommand, which
     * hands the intent to the service's worker thread) and waits for notification 2. The service
     * polls for a day; the notifications setting is turned off afterwards so its later passes only
     * sleep.
     */
    private Notification runService(Intent intent) throws InterruptedException {
        // Only create runs here; onStartCommand is called next with start id 1.
        JobsService service = Robolectric.buildIntentService(JobsService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // Notification id 2 is the new-cart notification waited for.
            TestHost.waitFor(() -> shadowOf(manager).getNotification(2) != null);
            return shadowOf(manager).getNotification(2);
        } finally {
            // commit writes synchronously, and the finally block runs even when waitFor fails.
            app().getSharedPreferences("SavingDATA", Context.MODE_PRIVATE).edit()
                    .putInt("settings_notifications", 0).commit();
        }
    }

    // ---- rules and error paths ----

    @Test
    public void newCartNotificationStaysWithCartSoundsOff() throws Exception {
        backend = TestHost.start();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        home("robo-device-1");
        // Cart sounds are turned off after home opens and before the service runs; the
        // notification must still be posted.
        app().getSharedPreferences("SavingDATA", Context.MODE_PRIVATE).edit().putInt("settings_sounds_1", 0).commit();

        Notification notification = runService(shadowOf(app()).getNextStartedService());
        assertEquals("Garage One", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void loginErrorsAreShown() throws Exception {
        backend = TestHost.start();
        TestHost.useDevice("new-phone-2");
        // An empty password fails in the form, and the test waits for its snackbar.
        LoginActivity login = login("jonas@example.com", "", false);
        TestHost.waitFor(() -> snackbarText(login) != null);
        assertEquals("Klaida: įveskite prisijungimus", snackbarText(login));
        // Three seconds of looper time let the first snackbar pass before the second login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        LoginActivity wrong = login("jonas@example.com", "wrong", false);
        TestHost.waitFor(() -> snackbarText(wrong) != null);
        assertEquals("Wrong e-mail or password.", snackbarText(wrong));
        // A wrong password opens no screen and does not tie new-phone-2.
        assertNull(nextStartedClass());
        assertNull(backend.device("new-phone-2"));
    }

    @Test
    public void loaderShowsRefusalAndUpdatePrompt() throws Exception {
        backend = TestHost.start();
        TestHost.useDevice("unknown-phone");
        MainLoad refused = loader();
        // Waits for text starting with "Device", then checks the whole refusal.
        TestHost.waitFor(() -> text(refused, R.id.warning_text).startsWith("Device"));
        assertEquals("Device unknown-phone is not registered. Log in with your account first.",
                text(refused, R.id.warning_text));
        assertEquals(View.VISIBLE, refused.findViewById(R.id.warning_body).getVisibility());

        // 1.48 is above the 1.47 version name that Settings shows, so MainLoad asks for an update
        // and opens no home.
        backend.app.addProperty("production_version", 1.48);
        TestHost.useDevice("robo-device-1");
        MainLoad old = loader();
        TestHost.waitFor(() -> old.findViewById(R.id.update_app_btn).getVisibility() == View.VISIBLE);
        // Both update strings are joined by a newline.
        assertEquals(old.getString(R.string.loading_new_version) + "\n" + old.getString(R.string.loading_please_update),
                text(old, R.id.warning_text));
        assertNull(nextStartedClass());
    }

    @Test
    public void logsEntryOnlyWithSyslogViewAndMenuRefusesOffline() throws Exception {
        backend = TestHost.start();
        MainActivity home = home("robo-device-1");
        ExpandableListView menu = home.findViewById(R.id.menu_list);
        // Seven groups for robo-device-1, one fewer than robo-device-2, whose permissions include
        // syslog_view.
        assertEquals(7, menu.getExpandableListAdapter().getGroupCount());

        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both mobile and Wi-Fi are set to disconnected, so no network is available.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        // With no network the menu shows error_no_internet and starts no screen.
        clickRow(menu, 1);
        TestHost.waitFor(() -> snackbarText(home) != null);
        assertEquals(home.getString(R.string.error_no_internet), snackbarText(home));
        assertNull(nextStartedClass());
    }

    @Test
    public void passwordIsNotKeptWithoutRemember() throws Exception {
        backend = TestHost.start();
        TestHost.useDevice("new-phone-3");
        SharedPreferences pref = app().getSharedPreferences("SavingDATA", Context.MODE_PRIVATE);
        pref.edit().putString("DEVICE_PASSWORD", "jonas123").commit(); // kept by an earlier "remember"
        // Remember is off, so the kept password is removed while the email is stored.
        login("jonas@example.com", "jonas123", false);

        openNext(MainLoad.class);
        assertEquals("jonas@example.com", pref.getString("DEVICE_EMAIL", null));
        assertNull(pref.getString("DEVICE_PASSWORD", null));
    }

    @Test
    public void screensAndServiceReleaseWakeLockOnDestroy() throws Exception {
        backend = TestHost.start();
        // Energy saving is turned off before each screen is built.
        app().getSharedPreferences("SavingDATA", Context.MODE_PRIVATE).edit().putInt("settings_energy", 0).commit();
        // For each screen, the latest wake lock is held after setup and released after destroy;
        // the class name labels any failure.
        for (Class<? extends Activity> type : List.of(LoginActivity.class, RegisterActivity.class, MainActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
            controller.pause().stop().destroy();
            assertFalse(type.getSimpleName(), ShadowPowerManager.getLatestWakeLock().isHeld());
        }
        // The service is only created, with no start command, and must hold and then release a
        // wake lock.
        IntentServiceController<JobsService> service = Robolectric.buildIntentService(JobsService.class, new Intent()).create();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void phoneStatePermissionIsAskedOncePerScreen() throws Exception {
        backend = TestHost.start();
        TestHost.useDevice("unknown-phone");
        // Three screens open with an unregistered device, each asking for the phone-state
        // permission.
        List<Activity> screens = List.of(open(LoginActivity.class, new Intent(Intent.ACTION_MAIN)),
                open(RegisterActivity.class, new Intent()), loader());
        // Waits until each screen has made one request.
        TestHost.waitFor(() -> screens.stream().allMatch(s -> shadowOf(s).getLastRequestedPermission() != null));
        List<Object> asked = new ArrayList<>();
        screens.forEach(s -> asked.add(shadowOf(s).getLastRequestedPermission()));

        Thread.sleep(6000); // the screens' timers tick again after 5 s
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < screens.size(); i++) {
            // assertSame passes only if the request object is unchanged, meaning no screen asked
            // again after the timers ticked.
            assertSame(screens.get(i).getLocalClassName(), asked.get(i), shadowOf(screens.get(i)).getLastRequestedPermission());
        }
    }

    @Test
    public void loaderOpensHomeInClearedTask() throws Exception {
        backend = TestHost.start();
        TestHost.useDevice("robo-device-1");
        // Both flags must be set; the mask keeps just those bits, so an intent with only NEW_TASK
        // would fail.
        int clear = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // A plain start and a price-task start must both open home in a cleared task.
        for (Intent start : List.of(new Intent(app(), MainLoad.class), new Intent(app(), MainLoad.class)
                .putExtra("tasks_barcode", "A00000B111U01").putExtra("tasks_price", true))) {
            open(MainLoad.class, start);
            Intent[] home = new Intent[1];
            TestHost.waitFor(() -> (home[0] = nextScreen()) != null);
            assertEquals(MainActivity.class.getName(), home[0].getComponent().getClassName());
            assertEquals(clear, home[0].getFlags() & clear);
        }
    }

    @Test
    public void killedServiceGetsItsIntentBack() {
        // notification_timer is 0; no server is needed for this test.
        Intent intent = new Intent(app(), JobsService.class).putExtra("notification_timer", 0);
        JobsService service = Robolectric.buildIntentService(JobsService.class, intent).create().get();
        // START_REDELIVER_INTENT means the system hands the same intent back if it kills the
        // service.
        assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(intent, 0, 1));
    }
}
