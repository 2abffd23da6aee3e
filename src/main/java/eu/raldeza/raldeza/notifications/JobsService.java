/*
 * Runs a long polling loop on the IntentService worker thread that repeatedly checks connectivity
 * and asks a remote API for pending client carts. onCreate first applies the saved locale, reads
 * the stored device serial and takes a CPU wake lock; onDestroy releases it. Each pass of
 * onHandleIntent reads settings from the "SavingDATA" preferences. It then posts or cancels
 * notification id 1 based on the offline counter that checkIsConnected keeps, enqueues the API
 * request whose callback posts or cancels notification id 2, and sleeps one minute.
 */
package eu.raldeza.raldeza.notifications;

import android.Manifest;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import eu.raldeza.raldeza.R;
import eu.raldeza.raldeza.json.ClientInfo;
import eu.raldeza.raldeza.menu.ClientCart;
import eu.raldeza.raldeza.retrofit.APIClient;
import eu.raldeza.raldeza.retrofit.APIInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class JobsService extends IntentService {

  private final Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
  /**
   * Count of consecutive offline checks, shared by checkIsConnected and onHandleIntent: 0 means
   * the last check was online or nothing has been checked yet.
   */
  private int check_internet_zone = 0;

  /**
   * One-element holder for the connectivity message. checkIsConnected writes it and the id 1
   * notification reads it, so the text shown is whatever the most recent offline check set.
   */
  final String [] messageConnected = {""};

  String device_build_number = "";

  private NotificationManager notificationManager;
  private PowerManager.WakeLock wakeLock;
  private String language_value;



  public JobsService() {
    super("Notification Service");
    setIntentRedelivery(true);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must run before onHandleIntent, because it fills language_value, which the API request
    // sends, and sets the locale that getString uses for notification titles.
    getLocate();
    Log.d("ZS_LOG", "Start service onCreate");
    SharedPreferences pref = getApplicationContext().getSharedPreferences("SavingDATA", MODE_PRIVATE);
    // Falls back to an empty string when no serial has been stored; that value is then sent as-is
    // with every API request.
    device_build_number = pref.getString("user_serial", "" );

    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    if (null != powerManager) {
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getName());
      // 86400000 ms is 24 hours. The lock is released in onDestroy, or when the timeout ends first.
      wakeLock.acquire(86400000); // have a wakelock for 1 days
    }
    notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Checked with isHeld because the 24-hour timeout may already have released the lock.
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
  }


  /**
   * Wakes the screen only when it is off. Both locks are acquired with a timeout in milliseconds
   * and are not released here, so they expire on their own: 10 ms for the first offline check,
   * 60000 ms for posted notifications.
   */
  private void turnScreenOn(int expires_time) {

    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    if (pm != null) {
      boolean isScreenOn = pm.isScreenOn();
      if (!isScreenOn)
      {
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock:screen");
        wl.acquire(expires_time);

        PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock:cpu" );
        wl_cpu.acquire(expires_time);
      }
    }
  }



  private boolean checkIsConnected() {

    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    boolean state_mobile=false;
    boolean state_wifi=false;

    if (connectivityManager != null)
    {
      if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null)
      {
        state_mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
      }
      state_wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
    }
    boolean internet_status = state_mobile || state_wifi;

    // SET fail number zone
    if (!internet_status && check_internet_zone >= 1) {
      check_internet_zone = check_internet_zone+1;
      messageConnected[0] = "Nėra interneto ryšio.";
    }

    // SET pre-fail number zone
    if (!internet_status && check_internet_zone==0) {
      turnScreenOn(10);
      check_internet_zone = check_internet_zone+1;
      messageConnected[0] = "Tikrinamas interneto ryšys...";
    }
    // Reset internet count
    if (internet_status) {
      check_internet_zone = 0;
    }
    return internet_status;
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Returns START_REDELIVER_INTENT (set in the constructor), so a restart after the process is
    // killed brings the intent back.
    return super.onStartCommand(intent, flags, startId);
  }


  @Override
  protected void onHandleIntent(Intent intent) {

    SharedPreferences pref = getSharedPreferences("SavingDATA", MODE_PRIVATE);
    int time;
    if (intent != null) {
      // The default of 86400 passes, each followed by a 60-second sleep, keeps the loop running
      // for at least 60 days.
      time = intent.getIntExtra("notification_timer", 86400);
    } else {
      // A null intent carries no timer, so the loop does not run.
      time = 0;
    }
    Log.d("ZS_LOG", "Start service continue");
    for (int i = 0; i < time; i++) {

      // get value of settings from Preference Manager
      int settings_notifications        = pref.getInt("settings_notifications", 0);

      // sounds
      int settings_sounds_0             = pref.getInt("settings_sounds_0", 1);
      int settings_sounds_1             = pref.getInt("settings_sounds_1", 1);
      int settings_sounds_2             = pref.getInt("settings_sounds_2", 1);

      // Filters
      int max_array_size = pref.getInt("filters_list_size", 9);
      ArrayList<Integer> messages_load_filter = new ArrayList<>();
      for (int f = 0; f < max_array_size; f++) {
        messages_load_filter.add(pref.getInt("settings_filter_msg_"+f, 1));
      }


      // notify when open notification
      if( settings_notifications == 1) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // On API 26 and newer, a missing READ_PHONE_STATE grant returns from onHandleIntent,
          // ending all remaining passes rather than just this one.
          if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
          }
        }

        // Online means the counter was just reset to 0, so the stale "no internet" notification 1
        // is removed.
        if (checkIsConnected() && check_internet_zone==0) {

          NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
          if (notificationManager != null) {
            notificationManager.cancel(1);
          }
        }
        else {

          // Requires at least two consecutive offline checks, so a single dropped check only shows
          // the "checking" state and posts nothing.
          if (check_internet_zone > 1) {

            String CHANNEL_ID = "raldeza_channel_01"; // The id of the channel.

            // Called on every offline pass; registering an existing channel id again keeps the
            // channel the system already has.
            createNotificationChannel(CHANNEL_ID);

            NotificationCompat.Builder nb = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);

            nb.setContentText(messageConnected[0]);
            nb.setContentTitle(getString(R.string.app_full_name));
            nb.setSmallIcon(R.drawable.small_logo_white);

            nb.setPriority(NotificationCompat.PRIORITY_DEFAULT);


            // if sounds is enabled, set sound
            if (settings_sounds_0 == 1) {
              nb.setSound(alarmSound);
            }

            NotificationManager nm =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (nm != null) {
              nm.notify(1, nb.build()); // id 1 is notification of internet zone
            }
            Log.d("ZS_LOG", "Start service notify channel by notification => 1");

            // The notification turns the screen on for up to one minute, matching the sleep
            // between passes.
            turnScreenOn(60000);
          }
        }

        // HTTP Request and respond connection - RaldeZa retrofit
        String version_Name =  "1.47";
        APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);

        // Sends a fixed client name, the stored serial, the hard-coded version string and the
        // saved language code.
        Call<ClientInfo> call = apiInterface.get_client_info("AE-Android-App", device_build_number, version_Name, language_value);
        // enqueue returns at once, so the loop goes on to its sleep while the response is handled
        // in this callback later.
        call.enqueue(new Callback<ClientInfo>() {

          @Override
          public void onResponse(Call<ClientInfo> call, Response<ClientInfo> response) {

            // The body is null when the response carries no parsed result, in which case
            // notification 2 is left as it was.
            ClientInfo userList = response.body();
            if (userList != null) {


              List<ClientInfo.LISTDATA> LISTDATA = userList.LIST;
              Log.d("ZS_LOG", "Start service notify status => "+userList.STATUS);

              // Any STATUS other than "SUCCESS" leaves notification 2 untouched.
              if (userList.STATUS.equals("SUCCESS"))
              {

                // Entries are posted only while found_notification is false.
                boolean found_notification = false;

                Log.d("ZS_LOG", "Start service notify size => "+LISTDATA.size());
                for (int i = 0; i < LISTDATA.size(); i++) {

                  // Only entries whose seen flag is exactly "no" count as new carts; the first one
                  // found supplies the notification text and title.
                  if (LISTDATA.get(i).seen.equals("no")) {

                    Log.d("ZS_LOG", "Start service notify found no seen notification");

                    Intent clientCartIntent = new Intent(JobsService.this, ClientCart.class);
                    // These flags open ClientCart in a fresh task, since the intent comes from a
                    // service and not from an activity.
                    clientCartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    String CHANNEL_ID = "raldeza_channel_02"; // The id of the channel.
                    createNotificationChannel(CHANNEL_ID);
                    NotificationCompat.Builder nb = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);
                    if (!found_notification) {
                      nb.setContentText(LISTDATA.get(i).name);
                      nb.setContentTitle(getString(R.string.text_new_cart_from_client) +": "+ LISTDATA.get(i).id);
                      nb.setSmallIcon(R.drawable.small_logo_white);
                      // Request code 0 with FLAG_IMMUTABLE means the pending intent cannot be
                      // altered by whoever receives it.
                      nb.setContentIntent(PendingIntent.getActivity(JobsService.this, 0, clientCartIntent, PendingIntent.FLAG_IMMUTABLE));

                      nb.setPriority(NotificationCompat.PRIORITY_DEFAULT);


                      // if sounds is enabled, set sound
                      if (settings_sounds_1 == 1) {
                        nb.setSound(alarmSound);
                      }
                      // Later unseen entries in the same list still pass the seen check but skip
                      // this block, so a single id 2 notification is shown per response.
                      found_notification = true;

                      NotificationManager nm =
                          (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                      if (nm != null) {
                        nm.notify(2, nb.build()); // id 2 is notification of new cart
                      }
                      Log.d("ZS_LOG", "Start service notify channel by notification => 2");

                      turnScreenOn(60000);
                    }
                  }

                }

                // A successful response with no unseen entries clears any earlier new-cart
                // notification.
                if (!found_notification) {
                  NotificationManager nm =
                      (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                  if (nm != null) {
                    nm.cancel(2); // id 2 is notification of new cart
                  }
                }
              }
            }

          }

          @Override
          public void onFailure(Call<ClientInfo> call, Throwable t) {
          }
        });

      }



      // Stop for 1minute
      try {
        // Paces the loop at one pass per minute; an interruption is swallowed, so the loop simply
        // continues.
        Thread.sleep(60000);
      } catch (Exception ignored) {
      }

    }

  }

  //Channel creation
  private void createNotificationChannel(String channel_id) {

    Log.d("ZS_LOG", "Start service createNotificationChannel => "+channel_id);

    // Create the NotificationChannel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = "RaldeZa";
      String description = "RaldeZa pranešimų kanalas";
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel channel = new NotificationChannel(channel_id, name, importance);
      channel.setDescription(description);
      // Register the channel with the system; you can't change the importance
      // or other notification behaviors after this
      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(channel);

      Log.d("ZS_LOG", "Start service created channel => "+channel_id);
    }


  }



  /**
   * Updates the application's resources so getString in this process returns text in the chosen
   * language. It then writes the same values back to preferences, keeping the saved language in
   * step with the one applied.
   */
  private void setLocate(String lang, String country, int id) {
    Resources res = getApplicationContext().getResources();
    // Change locale settings in the app.
    DisplayMetrics dm = res.getDisplayMetrics();
    Configuration conf = res.getConfiguration();
    conf.setLocale(new Locale(lang, country));

    res.updateConfiguration(conf, dm);

    SharedPreferences pref = getSharedPreferences("SavingDATA", MODE_PRIVATE);

    //Save in local saving data
    SharedPreferences.Editor saving = pref.edit();
    saving.putInt("language_id", id);
    saving.putString("language_value", lang);
    saving.putString("language_country", country);
    saving.apply();
  }

  private void getLocate() {

    SharedPreferences pref = getSharedPreferences("SavingDATA", MODE_PRIVATE);
    //Load in local saving data
    int language_id = pref.getInt("language_id", 0);
    // Defaults to Lithuanian ("lt"/"LT", id 0) when no language has been saved.
    language_value = pref.getString("language_value", "lt");
    String language_country = pref.getString("language_country", "LT");
    setLocate(language_value, language_country, language_id);

  }


}
