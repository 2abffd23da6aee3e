/*
 * Shows every buyer's ordered parts as an expandable list and lets the user confirm picked parts
 * by barcode, reporting each step to a remote API through Retrofit. onCreate first loads the saved
 * locale. Loading then sets up the window, views and listeners, a 2.5 s connection timer and a 1 s
 * focus loop. DataActions.refreshCart fetches the orders and flattens them into string-keyed maps,
 * plus four parallel scan lists that share one index per part. Scanned or typed text reaches
 * sendPartScanning through the field watcher, a manual dialog or a long press on a part row.
 * Expanding an order sends a one-time seen report, and onDestroy stops the timer, the focus loop
 * and the wake lock.
 */
package eu.raldeza.raldeza.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.wang.avi.AVLoadingIndicatorView;

import eu.raldeza.raldeza.R;
import eu.raldeza.raldeza.adapters.CartListAdapter;
import eu.raldeza.raldeza.json.ClientInfo;
import eu.raldeza.raldeza.json.ScanItem;
import eu.raldeza.raldeza.json.SeenCartItem;
import eu.raldeza.raldeza.json.SysItemNotified;
import eu.raldeza.raldeza.models.Device;
import eu.raldeza.raldeza.retrofit.APIClient;
import eu.raldeza.raldeza.retrofit.APIInterface;
import eu.raldeza.raldeza.scanner.AnyOrientationCaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The inner helpers Loading, DataActions and Scanner read and write this activity's fields
 * directly. They depend on onCreate having run in full before any network callback or listener
 * fires.
 */
public class ClientCart extends AppCompatActivity {

    /**
     * Set in onCreate before the layout is inflated, and handed to CartListAdapter on each
     * refresh.
     */
    Window window;
    private View view;
    private RelativeLayout warning_body, warning_internet;

    private Activity activity;
    private String language_value;

    /**
     * Static, like the two order maps, so the static Visual.openSameShalfOrders can reach it
     * without an activity instance.
     */
    static ExpandableListView cart_list;
    CartListAdapter cart_list_adapter;
    private SwipeRefreshLayout swipe_list;
    private TextView loader_text;
    private AVLoadingIndicatorView avi;

    private EditText barcode_scanner;

    /**
     * Scratch map for buyer-level values, refilled by each refreshCart response. Its keys carry
     * the group index as a prefix, for example "0_buyer_id", so lookups such as get(i +
     * "_buyer_seen") pick the right order.
     */
    private HashMap<String, String> orders_ListDataIn = new HashMap<String, String>();
    /**
     * Scratch map for part-level values with keys like "1_2_barcode" (group 1, part 2). It is
     * cleared at the start of every refreshCart response.
     */
    private HashMap<String, String> orders_ListDataInIn = new HashMap<String, String>();

    /**
     * Maps the group index as a string ("0", "1", ...) to that group's buyer fields. The adapter,
     * the expand listener and sendPartCheckIn look groups up this way.
     */
    private static HashMap<String, HashMap<String, String>> orders_ListData = new HashMap<>();
    /**
     * Maps keys of the form "<group>_child_<part>", such as "1_child_2", to the part fields that
     * sendPartScanning, the long-press listener and openSameShalfOrders read.
     */
    private static HashMap<String, HashMap<String, String>> orders_childListData = new HashMap<>();
    /**
     * Four parallel lists with one entry per part, in the order refreshCart visits them. The same
     * index gives that part's barcode, buyer id, group position and child position, so all four
     * must always be appended together.
     */
    private ArrayList<String> scanDataBarcodes = new ArrayList<String>();
    private ArrayList<String> scanDataClientsIDS = new ArrayList<String>();
    private ArrayList<String> scanDataGroupPOS = new ArrayList<String>();
    private ArrayList<String> scanDataChildPOS = new ArrayList<String>();

    private Timer timer;
    /**
     * Created with the default constructor during activity construction on the main thread, so
     * focusChecker runs on the UI thread and may touch views.
     */
    private Handler handler = new Handler();
    private Runnable focusChecker;
    /**
     * Acquired in prepareWindow with a 24-hour timeout and released in onDestroy only if it is
     * still held.
     */
    private PowerManager.WakeLock wl;


    /**
     * These helpers are plain field initialisers, so they all exist before onCreate runs.
     * loadVariables depends on this, because it registers scanner.barcode_text_changer.
     */
    private final Loading loading = new Loading();
    private final DataActions dataActions = new DataActions();
    private final Visual visual = new Visual();
    private final Scanner scanner = new Scanner();



    /*
    | ON CREATE DEFAULTS
    */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.window = this.getWindow();

        // Runs before setContentView so the inflated layout and every later getString resolve in
        // the saved language. It also sets language_value, which refreshCart, checkIntent and
        // sendPartScanning send to the API.
        this.getLocate(); //Need to load user locale!

        // Refers to the same window as the field above; only prepareWindow uses this local.
        Window window = this.getWindow();
        setContentView(R.layout.activity_carts);

        //INITS
        this.loading.prepareWindow(window);
        // Order matters here. prepareWindow sets activity, which the calls below use.
        // loadVariables binds the views that the timer, the focus loop and refreshCart touch, so
        // it must precede them.
        this.loading.loadVariables();
        this.loading.checkingThread();
        this.loading.checkingBarcodeFocusable();
        this.loading.checkIntent();

        // Starts the first asynchronous load. The list stays hidden behind the loader until the
        // response arrives.
        this.dataActions.refreshCart();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // ZXing parses the camera scanner's result. Any contents found are written into the
        // barcode field, so the field's TextWatcher decides whether a scan is processed.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        String scanContent = scanningResult.getContents();
        if (scanContent != null) {
            // Setting the text fires barcode_text_changer. Text without "END:VCARD" or a "wid"
            // followed by more text stays in the field and is not sent.
            barcode_scanner.setText(scanContent);
        }
    }
    /*
    | END
    */



    /**
     * Class that contains functions to control data from API and the cart lists
     */
    public class DataActions {

        /**
         * Function that loads cart, to get user orders table (Main function to call data from API)
         */
        public void refreshCart() {
            // The version string, device serial, fixed client tag and language go with each
            // request. The reply is handled on Retrofit's callback, and only its body drives the
            // list.
            String version_Name = "1.47";
            String device_build_number = Device.getSerialNumber(activity);
            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
            Call<ClientInfo> call = apiInterface.get_client_info("AE-Android-App", device_build_number, version_Name, language_value);
            call.enqueue(new Callback<ClientInfo>() {
                @Override
                public void onResponse(Call<ClientInfo> call, Response<ClientInfo> response) {
                    // A null body, such as from a non-2xx response, leaves listData null and falls
                    // through to the error branch below, which then shows no message.
                    ClientInfo userList = response.body();
                    List<ClientInfo.LISTDATA> listData = userList != null ? userList.LIST : null;

                    // Every list and map is emptied before refilling, so a refresh replaces all
                    // earlier orders and stale scan indexes can never point at parts that are
                    // gone.
                    ClientCart.orders_ListData.clear();
                    orders_ListDataIn.clear();
                    orders_ListDataInIn.clear();
                    orders_childListData.clear();

                    scanDataBarcodes.clear();
                    scanDataClientsIDS.clear();
                    scanDataGroupPOS.clear();
                    scanDataChildPOS.clear();

                    // STATUS must equal "SUCCESS" exactly; any other value, including different
                    // case, goes to the error branch.
                    if(userList != null && userList.STATUS.equals("SUCCESS"))
                    {
                        for(int i = 0; i<listData.size(); i++)
                        {
                            orders_ListDataIn.put(i + "_buyer_id", String.valueOf(listData.get(i).id));
                            orders_ListDataIn.put(i + "_buyer_names", String.valueOf(listData.get(i).name));

                            // Holds the number of parts in this buyer's cart, stored as a string,
                            // like every other map value.
                            orders_ListDataIn.put(i + "_buyer_items", String.valueOf(listData.get(i).CART.size()));
                            orders_ListDataIn.put(i + "_buyer_priority", String.valueOf(listData.get(i).priority));
                            orders_ListDataIn.put(i + "_buyer_seen", String.valueOf(listData.get(i).seen));

                            ArrayList<String> orderShelfs = new ArrayList<>();

                            for(int z = 0; z<listData.get(i).CART.size(); z++)
                            {
                                // Overwritten for each part, so after the loop it holds the
                                // created_at of the buyer's last cart entry.
                                orders_ListDataIn.put(i + "_buyer_created_at", listData.get(i).CART.get(z).created_at);

                                //ADD SHALFS TO MAIN LYST
                                if(!orderShelfs.contains(listData.get(i).CART.get(z).part_info.shelf.split("-")[0])){
                                    orderShelfs.add(listData.get(i).CART.get(z).part_info.shelf.split("-")[0]);
                                }

                                //ADDING SCAN DATA TO HIDDEN LISTS
                                scanDataClientsIDS.add(String.valueOf(listData.get(i).id));
                                // The barcode is trimmed here, and sendPartScanning trims input
                                // too, so surrounding spaces on either side never block a match.
                                scanDataBarcodes.add(listData.get(i).CART.get(z).part_info.barcode.trim());
                                scanDataGroupPOS.add(String.valueOf(i));
                                scanDataChildPOS.add(String.valueOf(z));

                                //COUNTING HOW MANY ORDERED PARTS ARE FROM THE SAME SHELF
                                int howManySameShelfs = 0;
                                try {
                                    String getFirstShelfPart = listData.get(i).CART.get(z).part_info.shelf.split("-")[0];
                                    String getSecondShelfPart;
                                    for (int loopCount1 = 0; loopCount1 < listData.size(); loopCount1++) {
                                        for (int loopCount2 = 0; loopCount2 < listData.get(loopCount1).CART.size(); loopCount2++) {
                                            getSecondShelfPart = listData.get(loopCount1).CART.get(loopCount2).part_info.shelf.split("-")[0];

                                            if (getFirstShelfPart.equals(getSecondShelfPart)) {
                                                howManySameShelfs++;
                                            }
                                        }
                                    }
                                } catch (Exception e){}

                                orders_ListDataInIn.put(i + "_" + z + "_part_id", listData.get(i).CART.get(z).part_info.part_id);
                                orders_ListDataInIn.put(i + "_" + z + "_part_names", listData.get(i).CART.get(z).part_info.part_name);
                                orders_ListDataInIn.put(i + "_" + z + "_barcode", listData.get(i).CART.get(z).part_info.barcode);
                                orders_ListDataInIn.put(i + "_" + z + "_shelf", listData.get(i).CART.get(z).part_info.shelf);
                                orders_ListDataInIn.put(i + "_" + z + "_shelf_same", String.valueOf(howManySameShelfs));
                                orders_ListDataInIn.put(i + "_" + z + "_part_code", listData.get(i).CART.get(z).part_info.part_code);
                                orders_ListDataInIn.put(i + "_" + z + "_part_checked_in", listData.get(i).CART.get(z).checked_in);

                                try {
                                    // Uses the first photo's blob. A missing or empty photo list
                                    // throws, and the catch stores "" instead.
                                    orders_ListDataInIn.put(i + "_" + z + "_part_photos", listData.get(i).CART.get(z).photos.get(0).blob);
                                } catch (Exception e){
                                    orders_ListDataInIn.put(i + "_" + z + "_part_photos", "");
                                }
                                orders_ListDataInIn.put(i + "_" + z + "_part_priority", listData.get(i).CART.get(z).priority);

                                //ADDING CHILD DATA TANGLED WITH MAIN CLIENT ID
                                ClientCart.orders_childListData.put(i + "_child_" + z, orders_ListDataInIn);
                            }

                            //JOIN SHELLS IN STRING AND ADD TO PARENT DATA
                            orders_ListDataIn.put(i + "_buyer_shelfs", String.join(",", orderShelfs));
                            ClientCart.orders_ListData.put("" + i, orders_ListDataIn);
                        }


                        // An empty but successful list hides the list and shows the warning panel
                        // instead of an empty adapter.
                        if(listData.size() > 0) {
                            ClientCart.cart_list.setVisibility(View.VISIBLE);
                            warning_body.setVisibility(View.GONE);

                            // A new adapter is built on every refresh from the freshly filled maps
                            // and then attached to the list.
                            cart_list_adapter = new CartListAdapter(ClientCart.this, ClientCart.orders_ListData, orders_childListData, window);
                            ClientCart.cart_list.setAdapter(cart_list_adapter);
                            cart_list_adapter.notifyDataSetChanged();
                        } else {
                            ClientCart.cart_list.setVisibility(View.GONE);
                            warning_body.setVisibility(View.VISIBLE);
                        }

                        swipe_list.setRefreshing(false);
                    }
                    else
                    {
                        // Shows one snackbar per server error. When the body was null, arraySize
                        // stays 0 and nothing is shown.
                        int arraySize = 0;
                        if(userList != null)
                        {
                            arraySize = userList.ERRORS.length;
                        }

                        for(int errors = 0; errors < arraySize; errors++) {
                            Snackbar.make(view, getString(R.string.error_text)+" "+userList.ERRORS[errors], 3000)
                                    .setAction("Action", null).show();
                        }
                    }

                    // Hides the first-load indicator and its text once a reply of any status
                    // arrives. Later refreshes find them already gone.
                    if(!(loader_text.getVisibility() == View.GONE) && !(avi.getVisibility() == View.GONE)) {
                        loader_text.setVisibility(View.GONE);
                        avi.setVisibility(View.GONE);
                    }
                    swipe_list.setRefreshing(false); //Load Stops
                }

                @Override
                public void onFailure(Call<ClientInfo> call, Throwable t)
                {
                    // Tells a failure with a live connection, showing the error message, apart
                    // from a lost connection, which gets the no-internet text. Both then show the
                    // warning panel and stop every loading indicator.
                    if(Device.IsConnected(activity)) {
                        Snackbar.make(view, getString(R.string.error_text)+" "+t.getMessage(), 3000)
                                .setAction("Action", null).show();
                    } else {
                        Snackbar.make(view, getString(R.string.error_no_internet), 3000)
                                .setAction("Action", null).show();
                    }

                    warning_body.setVisibility(View.VISIBLE);
                    loader_text.setVisibility(View.GONE);
                    avi.setVisibility(View.GONE);
                    swipe_list.setRefreshing(false); //Load Stops
                }
            });

            // Runs right after the request is queued, not when it finishes. The periodic check in
            // checkingThread sets the list back to unclickable every 2.5 s.
            cart_list.setClickable(true);
        }


        /**
         * Function that registers a user is received and seen the order (first time only)
         * @param groupPosition Main Group position number
         * @param clientSeenID Client ID
         */
        public void sendPartCheckIn(int groupPosition, String clientSeenID) {
            // Only orders whose seen flag is not yet "yes" are reported. After the first
            // successful call the flag is set locally, so expanding the same group again sends
            // nothing until a refresh reloads the server value.
            if(!ClientCart.orders_ListData.get(String.valueOf(groupPosition)).get(groupPosition+"_buyer_seen").equals("yes")) {
                String device_build_number = Device.getSerialNumber(activity);
                APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
                // Sends the fixed language "lt" rather than language_value.
                Call<SeenCartItem> call = apiInterface.seen_cart_item("AE-Android-App", device_build_number, clientSeenID, "lt");
                call.enqueue(new Callback<SeenCartItem>() {
                    @Override
                    public void onResponse(Call<SeenCartItem> call, Response<SeenCartItem> response) {
                        SeenCartItem seenList = response.body();

                        // Any non-null body counts as success; the reply's contents are not
                        // checked before the order is marked seen and the list redrawn.
                        if (seenList != null) {
                            ClientCart.orders_ListData.get(String.valueOf(groupPosition)).put(groupPosition + "_buyer_seen", "yes");
                            cart_list_adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(Call<SeenCartItem> call, Throwable t) {
                        try{
                            // The snackbar call is wrapped so that a failure to show it cannot
                            // throw out of the callback.
                            Snackbar.make(ClientCart.this.view, "Klaida: "+t.getMessage(), 3000)
                                    .setAction("Action", null).show();
                        } catch (Exception e){}
                    }
                });
            }
        }


        /**
         * Function that get scanned barcode, get group and children ID and confirm that part is taken
         * @param insertedBarcode String inserted or scanned barcode
         */
        public void sendPartScanning(String insertedBarcode) {
            // Linear search over the parallel scan lists for the first part whose trimmed barcode
            // equals the trimmed input. If two parts share a barcode, the earlier buyer and part
            // always win.
            int barcodePosition = -1, i;
            for(i=0; i<scanDataBarcodes.size(); i++) {
                Log.d("ZS_LOG", "PRINTING BARCODE ("+i+") => "+scanDataBarcodes.get(i));
                if(insertedBarcode.trim().equals(scanDataBarcodes.get(i).trim())) {
                    Log.d("ZS_LOG", "Nr1 => match found position => "+i);
                    barcodePosition = i;
                    break;
                }
            }

            Log.d("ZS_LOG", "Nr1 => scanned barcode => "+insertedBarcode);
            Log.d("ZS_LOG", "Nr1 => barcodePosition => "+barcodePosition);
            Log.d("ZS_LOG", "Nr1 => scanDataBarcodes array => "+scanDataBarcodes.toString());

            String checkBuyerId = "", groupIp = "", childIp = "";

            if(barcodePosition != -1) {
                checkBuyerId = scanDataClientsIDS.get(barcodePosition);
                groupIp = scanDataGroupPOS.get(barcodePosition);
                childIp = scanDataChildPOS.get(barcodePosition);

                // Marks the part checked in locally before the server answers. The mark stays even
                // if the server later rejects the scan, until the next refresh.
                ClientCart.orders_childListData.get(groupIp+"_child_" + childIp).put(groupIp+"_"+childIp+"_part_checked_in", "yes");
                cart_list_adapter.notifyDataSetChanged();

                // Opens the matched order's group so the newly checked part is visible.
                cart_list.expandGroup(Integer.parseInt(scanDataGroupPOS.get(barcodePosition)));
            } else {
                Snackbar.make(view, getString(R.string.error_text)+" Nepavyko aptikti barkodo iš sąrašo", 3000)
                        .setAction("Action", null).show();
            }

            Log.d("ZS_LOG", "Nr1 => sendPartScanning (barcode) => "+insertedBarcode);
            Log.d("ZS_LOG", "Nr1 => sendPartScanning (checkBuyerId) => "+checkBuyerId);
            Log.d("ZS_LOG", "Nr1 => sendPartScanning (groupIp) => "+groupIp);
            Log.d("ZS_LOG", "Nr1 => sendPartScanning (childIp) => "+childIp);
            Log.d("ZS_LOG", "---------------------------------");

            // The server call goes out only for a barcode found locally. It sends the matched
            // buyer id and the trimmed barcode, so unknown codes never reach the API.
            if(barcodePosition != -1) {
                String device_build_number = Device.getSerialNumber(activity);
                APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
                Call<ScanItem> call = apiInterface.scan_cart_item("AE-Android-App",
                        device_build_number, checkBuyerId, insertedBarcode.trim(), language_value);
                call.enqueue(new Callback<ScanItem>() {
                    @Override
                    public void onResponse(Call<ScanItem> call, Response<ScanItem> response) {
                        try {
                            ScanItem scanItem = response.body();

                            if (scanItem != null) {
                                // Both outcomes play the same 150 ms beep and show the server's
                                // TEXT. SCAN.STATUS only decides whether the loader is hidden
                                // inside the branch; it is hidden again after the try in any case.
                                if(scanItem.SCAN.STATUS) {
                                    ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                                    toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
                                    // The generator is released 200 ms later, after the 150 ms
                                    // tone has finished, which frees its native resources without
                                    // cutting the tone short.
                                    new Handler(Looper.getMainLooper()).postDelayed(toneGen::release, 200);

                                    Toast.makeText(activity, scanItem.SCAN.TEXT, Toast.LENGTH_SHORT).show();
                                } else {
                                    ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                                    toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
                                    new Handler(Looper.getMainLooper()).postDelayed(toneGen::release, 200);

                                    Toast.makeText(activity, scanItem.SCAN.TEXT, Toast.LENGTH_SHORT).show();
                                    avi.hide();
                                }
                            }
                        }catch (Exception e){
                            // An unexpected reply shape, such as a null SCAN, lands here and is
                            // shown as an error instead of crashing the callback.
                            Snackbar.make(view, getString(R.string.error_text)+e.getMessage(), 3000)
                                    .setAction("Action", null).show();
                        }
                        avi.hide();
                    }

                    @Override
                    public void onFailure(Call<ScanItem> call, Throwable t) {
                        // Same split as in refreshCart: the error text when a connection exists,
                        // the no-internet text when none does.
                        if(Device.IsConnected(activity)) {
                            Snackbar.make(view, getString(R.string.error_text)+t.getMessage(), 3000)
                                    .setAction("Action", null).show();
                        } else {
                            Snackbar.make(view, getString(R.string.error_no_internet), 3000)
                                    .setAction("Action", null).show();
                        }
                        avi.hide();
                    }
                });
            } else {
                // Reached when no local part matched; the loader started by the caller is stopped
                // and a fixed error message is shown.
                avi.hide();
                Snackbar.make(view, getString(R.string.error_text)+" Nepavyko aptikti barkodo iš sąrašo", 3000)
                        .setAction("Action", null).show();
            }
        }
    }




    /**
     * Class that control loading and initial process to prepare page content and data
     */
    private final class Loading {

        /**
         * Function that prepare activity window, its size and orientation
         */
        private void prepareWindow(Window window) {

            //Keeps the CPU awake while the app is in use.
            PowerManager powerManager = (PowerManager) ClientCart.this.getSystemService(POWER_SERVICE);
            // onDestroy releases the lock. The timeout is 86400000 ms, which is 24 hours, so the
            // CPU lock ends by then at the latest.
            ClientCart.this.wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Tag");
            ClientCart.this.wl.acquire(86400000);

            // activity must be set here, before loadVariables, checkIntent and refreshCart run,
            // because they pass it to Device and to the API helpers.
            ClientCart.this.activity = ClientCart.this;

            //Status bar colour and keeping the screen on
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Keeping the screen on pairs with the partial wake lock above, so the page stays
            // usable for long picking sessions.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(ClientCart.this.activity, R.color.logo_primary));

            //Changing Screen Orientation
            ClientCart.this.view = findViewById(android.R.id.content);
            // Tablets are locked to landscape and every other device to portrait, using
            // Device.IsTablet's judgement of the window.
            if (Device.IsTablet(window)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }


        /**
         * Function that initiate variables and prepare to fill it with parameters
         */
        private void loadVariables() {
            //Defaults
            ClientCart.this.view = findViewById(android.R.id.content);
            ClientCart.cart_list = findViewById(R.id.cart_list);
            ClientCart.this.swipe_list = findViewById(R.id.swipe_list);
            ClientCart.this.warning_body = findViewById(R.id.warning_body);
            ClientCart.this.avi = findViewById(R.id.avi);
            ClientCart.this.loader_text = findViewById(R.id.loader_text);
            ClientCart.this.warning_internet = findViewById(R.id.warning_internet);
            ClientCart.this.barcode_scanner = findViewById(R.id.barcode_scanner);
            // The watcher is attached before focus is requested, so text entered into the field
            // from the start is inspected.
            ClientCart.this.barcode_scanner.addTextChangedListener(scanner.barcode_text_changer);

            ClientCart.this.view.setFocusableInTouchMode(true);
            ClientCart.this.view.requestFocus();

            ClientCart.this.barcode_scanner.setFocusableInTouchMode(true);
            // The barcode field is focused last, so it, not the root view focused just above,
            // holds focus and receives key input.
            ClientCart.this.barcode_scanner.requestFocus();


            //Back Arrow button
            FloatingActionButton fab = findViewById(R.id.fab);
            fab.setOnClickListener(view -> ClientCart.this.finish());


            //QR Code Button
            FloatingActionButton qr_code = findViewById(R.id.qr_code);
            qr_code.setOnClickListener(view -> ClientCart.this.scanner.startScan());


            //Insert code manually
            FloatingActionButton in_code = findViewById(R.id.in_code);
            in_code.setOnClickListener(v -> {
                LayoutInflater layoutInflaterAndroid = LayoutInflater.from(ClientCart.this);
                // Inflated with a null parent, as is usual for dialog content; the EditText inside
                // supplies the typed barcode.
                View mView = layoutInflaterAndroid.inflate(R.layout.user_input_dialog_box, null);
                AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(ClientCart.this);
                alertDialogBuilderUserInput.setView(mView);
                final EditText userInputDialogEditText = mView.findViewById(R.id.userInputDialog);
                alertDialogBuilderUserInput
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.action_insert), (dialogBox, id) -> {
                            // sendPartScanning hides this loader when no barcode matches or when the
                            // request ends.
                            ClientCart.this.avi.show();
                            // The keyboard is hidden through the root view's window token before
                            // the typed text is sent for matching.
                            if (ClientCart.this.view != null) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(ClientCart.this.view.getWindowToken(), 0);
                                }
                            }
                            ClientCart.this.dataActions.sendPartScanning(userInputDialogEditText.getText().toString());
                        })
                        .setNegativeButton(getString(R.string.action_close),
                                (dialogBox, id) -> {
                                    if (ClientCart.this.view != null) {
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                        if (imm != null) {
                                            imm.hideSoftInputFromWindow(ClientCart.this.view.getWindowToken(), 0);
                                        }
                                    }
                                    dialogBox.cancel();
                                });
                AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
                alertDialogAndroid.show();
                // The dialog buttons exist only after show(), so their text colour can be set only
                // here.
                alertDialogAndroid.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#d90429"));
                alertDialogAndroid.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#d90429"));
            });


            //Mark the order as seen when its group is expanded
            ClientCart.cart_list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int i) {
                    Log.d("ZS_LOG", "onGroup Expand => "+i);
                    // Expanding a group reports it as seen, using that group's buyer id from
                    // orders_ListData. sendPartCheckIn skips groups already marked "yes".
                    ClientCart.this.dataActions.sendPartCheckIn(i, ClientCart.orders_ListData.get(String.valueOf(i)).get(i+"_buyer_id"));
                }
            });


            //Long-pressing an order item scans its barcode
            ClientCart.cart_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                    // Turns the flat row position into a packed group and child position. Only
                    // part rows, not buyer header rows, start a scan.
                    long packedPosition = ClientCart.cart_list.getExpandableListPosition(position);
                    int itemType = ExpandableListView.getPackedPositionType(packedPosition);
                    int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
                    int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);

                    if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                        // Rebuilds the same key scheme refreshCart used, for example group 0 and
                        // child 3 give "0_child_3" and "0_3_barcode", then runs the normal scan
                        // path with that barcode.
                        String BARCODE = ClientCart.orders_childListData.get(groupPosition + "_child_" + childPosition).get(groupPosition + "_" + childPosition + "_barcode");
                        ClientCart.this.dataActions.sendPartScanning(BARCODE);
                    }

                    // Returning false leaves the long press unconsumed, so other long-click
                    // handling can still run.
                    return false;
                }
            });


            ClientCart.this.swipe_list = findViewById(R.id.swipe_list);
            ClientCart.this.swipe_list
                    .setOnRefreshListener(() -> {
                        // A pull to refresh loads only when a connection exists; otherwise the
                        // spinner is stopped at once and the no-internet message shown.
                        if(Device.IsConnected(ClientCart.this.activity)) {
                            ClientCart.this.dataActions.refreshCart();
                        } else {
                            ClientCart.this.swipe_list.setRefreshing(false);
                            Snackbar.make(ClientCart.this.view, getString(R.string.error_no_internet), 3000)
                                    .setAction("Action", null).show();
                        }
                    });
        }


        /**
         * Function that runs the connection and clickability checks every 2.5 seconds
         */
        private void checkingThread() {
            // The Timer runs its task on a background thread, with no initial delay and then every
            // 2500 ms. Each tick hops to the UI thread because it changes views.
            ClientCart.this.timer = new Timer();
            ClientCart.this.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ClientCart.this.runOnUiThread(() -> {

                        //CHECKING INTERNET CONNECTION
                        if(Device.IsConnected(ClientCart.this.activity)) {
                            // Shows or hides the no-internet banner on each tick, so it follows
                            // the connection state within 2.5 s.
                            ClientCart.this.warning_internet.setVisibility(View.GONE);
                        } else {
                            ClientCart.this.warning_internet.setVisibility(View.VISIBLE);
                        }

                        //Checking clickability
                        ClientCart.cart_list.setClickable(false);
                    });

                }
            }, 0, 2500);
        }


        /**
         * Function that constantly checks if barcode field not focused or stuck by any other element
         */
        private void checkingBarcodeFocusable() {

            // The runnable reposts itself on the main-thread handler, so the check repeats until
            // onDestroy removes it. A dialog's EditText or any other view that takes focus loses
            // it back to the barcode field within about a second.
            ClientCart.this.focusChecker = new Runnable() {
                @Override
                public void run() {
                    if (!barcode_scanner.isFocused()) {
                        barcode_scanner.requestFocus();
                    }
                    // Recheck every 1000ms
                    ClientCart.this.handler.postDelayed(this, 1000);
                }
            };
            ClientCart.this.handler.post(focusChecker);
        }


        /**
         * Function that check notification intent data to confirm message is seen, to control the notifications
         */
        private void checkIntent() {
            Intent intent = getIntent();
            // The stored user id and the intent's user id both default to 0, so an intent without
            // extras on a device with no stored user id still matches and reports notification id
            // 0.
            int my_user_id = ClientCart.this.activity.getSharedPreferences("SavingDATA", MODE_PRIVATE).getInt("user_id", 0);
            int check_notify_id = intent.getIntExtra("tasks_notif_id", 0);
            int check_user_id = intent.getIntExtra("tasks_notif_user_id", 0);
            boolean check_notified = intent.getBooleanExtra("tasks_notified", false);

            // Either the notified flag or a matching user id is enough to tell the server the
            // notification was seen.
            if(check_notified || check_user_id == my_user_id) {
                String device_build_number = Device.getSerialNumber(activity);
                APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
                Call<SysItemNotified> call = apiInterface.sys_notified("AE-Android-App", device_build_number, check_notify_id, language_value);

                call.enqueue(new Callback<SysItemNotified>() {
                    @Override
                    public void onResponse(Call<SysItemNotified> call, Response<SysItemNotified> response) {
                        SysItemNotified notifList = response.body();

                        // Only failures are shown, one snackbar per server error. A successful
                        // reply and a network failure are both silent.
                        if (notifList == null || !notifList.STATUS.equals("SUCCESS")) {
                            int arraySize = 0;
                            if (notifList != null) {
                                arraySize = notifList.ERRORS.length;
                            }

                            for (int errors = 0; errors < arraySize; errors++) {
                                Snackbar.make(view, "" + notifList.ERRORS[errors], 2000)
                                        .setAction("Action", null).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<SysItemNotified> call, Throwable t) {
                    }
                });
            }
        }


        /**
         * Function that close keyboard if it is opened
         */
        private void closeKeyboard() {
            // Check if no view has focus:
            View view = activity.getCurrentFocus();
            // getCurrentFocus returns null when nothing in the window has focus, and then there is
            // no keyboard to hide.
            if (view != null) {
                InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

    }




    /**
     * Class that handles all functions that control UI content
     */
    public static class Visual {

        /**
         * Function that expands every order that has a part from the given shelf
         * @param shelfFirstNumber String that contains the first part of the shelf ID
         */
        public static void openSameShalfOrders(String shelfFirstNumber) {
            // Expands every group with at least one part whose shelf prefix equals the given
            // value. The inner bound is the total number of part entries across all groups, so
            // keys for parts a group lacks come back null. The resulting exception is caught and
            // logged, and the loop moves on.
            for(int i = 0; i<ClientCart.orders_ListData.size(); i++)
            {
                for(int c = 0; c<ClientCart.orders_childListData.size(); c++)
                {
                    try {
                        if( ClientCart.orders_childListData.get(i + "_child_" + c).get(i + "_" + c + "_shelf").split("-")[0].equals(shelfFirstNumber) ) {
                            cart_list.expandGroup(i);
                        }
                    } catch (Exception e) {
                        Log.d("ZS_LOG", "openSameShalfOrders Error => "+e.getMessage());
                    }
                }
            }
        }
    }



    /**
     * Class that handles all functions in regarding scanning and its process
     */
    private class Scanner {

        /**
         * Instance that monitors barcode changes and do the process
         */
        private final TextWatcher barcode_text_changer = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change to the field, including the clear done after a scan. The
                // cleared empty text matches neither marker, so that re-entry stops without
                // action.
                Log.d("ZS_LOG", "SCANNING => "+barcode_scanner.getText());

                // "END:VCARD" marks a complete vCard, so the whole buffered text is processed at
                // once.
                if(barcode_scanner.getText().toString().contains("END:VCARD")) {
                    ClientCart.this.scanner.checkScan();
                }
                else if(barcode_scanner.getText().toString().toLowerCase().contains("wid")) {

                    // Matching ignores case. "abcwid" splits to one element and waits for more
                    // input, while "abcwid12" splits to "abc" and "12" and goes to checkScan.
                    // loadScanResult then skips text containing "wid", so such input only beeps
                    // and is cleared.
                    String[] split_barcode = barcode_scanner.getText().toString().toLowerCase().split("wid");
                    try {
                        if(split_barcode.length > 1 && split_barcode[1] != null) {
                            ClientCart.this.scanner.checkScan();
                        }
                    }catch (Exception ignored){

                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        };


        /**
         * Function that starts the camera barcode scanner
         */
        private void startScan() {
            //instantiate ZXing integration class
            IntentIntegrator scanIntegrator = new IntentIntegrator(activity);

            //start scanning
            scanIntegrator.setCaptureActivity(AnyOrientationCaptureActivity.class);

            // The camera result comes back through onActivityResult. The scanner's own beep is
            // turned off and an image of the barcode is kept with the result.
            scanIntegrator.setOrientationLocked(false);
            scanIntegrator.setPrompt(getString(R.string.action_scan_barcode));
            scanIntegrator.setBeepEnabled(false);
            scanIntegrator.setBarcodeImageEnabled(true);
            scanIntegrator.initiateScan();
        }


        /**
         * Function that beeps, passes the scanned text on and clears the barcode field
         */
        private void checkScan() {
            try {
                // A failure to build the tone generator only loses the beep; the scan still goes
                // on.
                ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
                new Handler(Looper.getMainLooper()).postDelayed(toneGen::release, 200);
            } catch (Exception ignored){}


            // The whole field content is processed, then the field is emptied so the next scan
            // starts from a blank buffer.
            String scanContent = barcode_scanner.getText().toString();
            loadScanResult(scanContent); //sends data and loads future actions (API)

            ClientCart.this.scanner.clearScan();
        }


        /**
         * Function that clear barcode field after scanned
         */
        private void clearScan() {
            barcode_scanner.setText("");
        }


        /**
         * Function that extracts the barcode from the scanned text (the vCard ORG field for long content)
         * and sends it for confirmation
         * @param scanContent Scanned text
         */
        private void loadScanResult(String scanContent) {
            // Empty content and anything containing "wid" in any case are skipped, so no request
            // and no loader are started for them.
            if (scanContent != null && !scanContent.toLowerCase().contains("wid") && scanContent.length() != 0) {
                avi.show(); //starts loading anim

                String barcode;
                // Content longer than 35 characters that holds "TITLE" is read as a vCard. Only
                // the part after the last "BEGIN" is used, and the barcode is the text between
                // "ORG:" and "TITLE". "...BEGIN:VCARD ORG:12345 TITLE:x..." gives "12345 ", which
                // sendPartScanning trims. Other content is used as it is, like a short code.
                if(scanContent.length() > 35 && scanContent.contains("TITLE")) {

                    String[] saved_barcodes = scanContent.split("BEGIN");
                    // Only the last card is read, so when the buffer holds several vCards the most
                    // recent one supplies the barcode.
                    String last_card = saved_barcodes[saved_barcodes.length-1];

                    last_card = last_card.substring(last_card.indexOf("ORG:")+4);
                    barcode = last_card.substring(0, last_card.indexOf("TITLE"));
                } else {
                    barcode = scanContent;
                }

                // sendPartScanning hides the loader on every outcome, whether a match is found or
                // not.
                ClientCart.this.dataActions.sendPartScanning(barcode); // sends barcode to API for confirmation
                clearScan();
            }
        }

    }



    /*
    | LANGUAGE AND INTERNATIONALIZATION
    */
    private void setLocate(String lang, String country, int id) {
        Resources res  = getApplicationContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();

        // Changes the application-wide resource configuration, so later getString calls in this
        // process use the chosen language.
        conf.setLocale(new Locale(lang, country));
        res.updateConfiguration(conf, dm);

        // Saves the language id, code and country to the same preferences file getLocate reads, so
        // the choice survives restarts.
        SharedPreferences pref = getSharedPreferences("SavingDATA", MODE_PRIVATE);
        SharedPreferences.Editor saving = pref.edit();
        saving.putInt("language_id", id);
        saving.putString("language_value", lang);
        saving.putString("language_country", country);
        saving.apply();
    }

    private void getLocate () {
        SharedPreferences pref = getSharedPreferences("SavingDATA", MODE_PRIVATE);
        // Without saved values the defaults are id 0, "lt" and "LT". The stored values are applied
        // again on each start.
        int language_id = pref.getInt("language_id", 0);
        language_value = pref.getString("language_value", "lt");
        String language_country = pref.getString("language_country", "LT");
        setLocate(language_value, language_country, language_id);
    }
    /*
    | END
    */



    /*
    | NO TRANSITION ANIMATION
    */
    @Override
    public void onPause() {
        super.onPause();
        // Passing 0 for both animations removes the transition when this activity leaves the
        // foreground.
        overridePendingTransition(0, 0);
    }
    /*
    | END
    */


    /*
    | ON DESTROY
    */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the periodic connection check and the focus checker so they no longer touch this
        // activity's views, and lets the CPU sleep again.
        timer.cancel();
        handler.removeCallbacks(focusChecker); //Stops Focusing barcode field
        // isHeld is checked because the lock may already have ended through its 24-hour timeout,
        // and releasing a lock that is no longer held throws.
        if (wl.isHeld()) wl.release();
    }
    /*
    | END
    */
}
