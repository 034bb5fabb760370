/*
 * Posts scheduled local notifications and restores pending ones after a device reboot. When an
 * alarm fires, onReceive gets the message text and index, shows a notification, and deletes that
 * index's msg_N and time_N entries from the package's ".PREFERENCES" file. On BOOT_COMPLETED it
 * reads the same file back, pairs each msg_N with its time_N, and sets a new alarm that returns to
 * this receiver. Each private helper opens that one preferences file, and any exception is printed
 * instead of thrown.
 */
package plugin.cydenia.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.ansca.corona.CoronaActivity;

import java.util.HashMap;
import java.util.Map;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Read from LuaLoader.debug_mode once, when this class is first initialized in the process; a
     * later change there is not seen here.
     */
    private static boolean debug_mode = LuaLoader.debug_mode;
    
    private static final String TAG = "plugin.notifications.AR 1.01";

    /**
     * Removes every key in the preferences file, including all msg_N and time_N entries; commit
     * writes synchronously before returning.
     */
    private static void clearSharedPreferences(Context context) {

        if (context != null) {
            try {
                    // SharedPreferences file name
                    final String PREFERENCES_FILE = context.getPackageName() + ".PREFERENCES";
                    
                    final String package_name = context.getPackageName();
                    print_debug("clearSharedPreferences " + package_name);

                    SharedPreferences sharedPref = context.getSharedPreferences(
                    PREFERENCES_FILE, Context.MODE_PRIVATE);

                    if (sharedPref != null) {
                            sharedPref.edit().clear().commit();
                    }

            } catch (Exception ex) {
                    print_debug(
                    "Exception clearSharedPreferences");
                    ex.printStackTrace();
            }
        }
    }    

    private static void print_debug(String m) {
        
        if (debug_mode) {
            System.out.println(TAG + ": " + m);
        }
    }

    /**
     * Returns null when the context is null, the key is absent, or the read throws, for example
     * when the stored value is not a String.
     */
    private static String readStringFromSharedPreferences(Context context, String key) {

        String value = null;

        if (context != null) {
                try {
                        // SharedPreferences file name
                        final String PREFERENCES_FILE = context.getPackageName() + ".PREFERENCES";

                        final String package_name = context.getPackageName();
        				print_debug("readStringFromSharedPreferences " + package_name);
                        SharedPreferences sharedPref = context.getSharedPreferences(
                        PREFERENCES_FILE, Context.MODE_PRIVATE);

                        if (sharedPref != null) {
                                value = sharedPref.getString(key, null);
                        }

                } catch (Exception ex) {
        				print_debug(
                        "Exception readStringFromSharedPreferences");
                        ex.printStackTrace();
                }
        }

        return value;
    }        
    
    /**
     * Removing a key that is not present changes nothing.
     */
    private static void removeFromSharedPreferences(Context context, String key) {

        if (context != null) {
            try {
                    // SharedPreferences file name
                    final String PREFERENCES_FILE = context.getPackageName() + ".PREFERENCES";
                    
                    final String package_name = context.getPackageName();
    				print_debug("removeFromSharedPreferences " + package_name);

                    SharedPreferences sharedPref = context.getSharedPreferences(
                    PREFERENCES_FILE, Context.MODE_PRIVATE);

                    if (sharedPref != null) {
                            sharedPref.edit().remove(key).commit();
                    }

            } catch (Exception ex) {
    				print_debug(
                    "Exception removeFromSharedPreferences");
                    ex.printStackTrace();
            }
        }
    }    	

    /**
     * Overwrites any value already stored under the key.
     */
    private static void saveStringToSharedPreferences(Context context, String key, String value) {

            if (context != null) {
                    try {
                            // SharedPreferences file name
                            final String PREFERENCES_FILE = context.getPackageName() + ".PREFERENCES";

                            final String package_name = context.getPackageName();
            				print_debug("saveStringToSharedPreferences " + package_name);

                            SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);

                             if (sharedPref != null) {
                                     sharedPref.edit().putString(key, value) .commit(); 
                             } 
                           
                    } catch (Exception ex) {

            				print_debug("Exception saveStringToSharedPreferences");
                            ex.printStackTrace();
                }
            }
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String package_name;
        String notification_title;
        // Called when an alarm fires and after the device has booted
      try {
    	  // The title comes from the app's notification_title string resource, not from the
    	  // intent's "title" extra; getIdentifier returns 0 when no such resource exists, which
    	  // selects the fallback.
    	  package_name = context.getPackageName();
	      // Notification title
	      int res = context.getResources().getIdentifier("notification_title", "string", package_name);
	          if (res != 0) {
	              notification_title = context.getResources().getString(res);
	      } else {
	              notification_title = "Hi";
	      }

          print_debug("onReceive " + notification_title);
          
          // Alarms do not survive a reboot, so this branch rebuilds them from the stored entries;
          // every other intent is treated as a fired alarm.
          if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
              print_debug("StartUpBootReceiver BOOT_COMPLETED " + intent.getAction());
        	  String stringValue;
              long wake_up_time_ms = 0;
              final String PREFERENCES_FILE = context.getPackageName() + ".PREFERENCES"; 
              
              SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        	  Map<String,?> keys = sharedPreferences.getAll();

        	  Map<Integer, String> msgs_arr = new HashMap<Integer, String>();
        	  Map<Integer, String> wake_time_arr = new HashMap<Integer, String>();
        	  Map<Integer, String> msg_index_arr = new HashMap<Integer, String>();

        	  // Each key is split at "_": "msg_3" gives name "msg" and index 3, and time_N keys
        	  // are skipped because they are read with their msg_N. A key with no "_" or a
        	  // non-numeric suffix throws, and the outer catch then ends the reboot pass at that
        	  // point.
        	  for(Map.Entry<String,?> entry : keys.entrySet()){
        	         print_debug("map values" + entry.getKey() + ": " + entry.getValue().toString());
                         String[] items = entry.getKey().split("_");
                         String name = items[0];
                         int key = Integer.parseInt(items[1]);
                        if (name.equals("msg")) {
                            stringValue = entry.getValue().toString();
                            msgs_arr.put(key, stringValue);
                            stringValue = readStringFromSharedPreferences(context, "time_" + items[1]);
                            wake_time_arr.put(key, stringValue);
                            stringValue = items[1];
                            msg_index_arr.put(key, stringValue);
                      }
        	  }
        
                  // Only indices 0 through 13 are looked up, so a message stored under a higher or
                  // negative index is not scheduled again.
                  int max_intent_index = 13;
                  for(int i=0; i<=max_intent_index; i++) {
                      if (msgs_arr.get(i) != null) {
                          String msg_str = msgs_arr.get(i);
                          // The stored value is the time the message was scheduled for, in
                          // milliseconds; a time already past fires at once. A missing time entry
                          // makes parseLong throw, which ends the whole loop.
                          wake_up_time_ms = Long.parseLong(wake_time_arr.get(i));
                          // msg_index_arr holds the same suffix text as key i, so this parses back
                          // to i.
                          int msg_index_int = Integer.parseInt(msg_index_arr.get(i));
                          
                          print_debug("i is null  = " + Integer.toString(i));
                          print_debug("msg_str  = " + msg_str);
                          print_debug("wake_up_time  = " + wake_time_arr.get(i));
                          print_debug("msg_index  = " + msg_index_arr.get(i));
                          
                            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                            alarmIntent.putExtra("text", msg_str);
                            alarmIntent.putExtra("title", notification_title);
                            alarmIntent.putExtra("msg_index", Integer.toString(msg_index_int));
                            alarmIntent.setData(Uri.parse("custom://" + Integer.toString(msg_index_int))); 
                            alarmIntent.setAction(Integer.toString(msg_index_int));
                            // All these PendingIntents share request code 0 and differ only by
                            // data and action. With FLAG_UPDATE_CURRENT, a match that already
                            // exists takes the new extras and does not become a second alarm.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            am.set(AlarmManager.RTC_WAKEUP, wake_up_time_ms, pendingIntent);                                                    
                      } else
                              print_debug("i is null  = " + Integer.toString(i));
                  }
        	  } else {
        
                // This is the fired-alarm branch. A missing "text" extra makes the split below
                // throw, so no notification is shown and the stored entries stay in place.
                String theText = intent.getStringExtra("text");
        	    print_debug("onReceive.text  = " + theText);
                print_debug("onReceive.title  = " + notification_title);
        	    String msg_index_str = intent.getStringExtra("msg_index");
        	    print_debug("onReceive.msg_index_str  = " + msg_index_str);
        	    
        		String[] results;
        		String delimiter = "###";
        		 
        		// split takes a regular expression, and "###" contains no special characters. For
        		// example, "Lunch###Dinner" gives ["Lunch", "Dinner"]: the collapsed notification
        		// shows "Lunch" and the expanded inbox lists both lines.
        		results = theText.split(delimiter);
        
        	    Intent notificationIntent = new Intent(context, CoronaActivity.class);
                // CLEAR_TOP together with SINGLE_TOP brings a running CoronaActivity forward
                // instead of stacking a new one.
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    			
    			// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent built for this same
    			// activity intent.
    			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    			// Resolves to 0 when the app has no drawable with this name.
    			int icon_id = context.getResources().getIdentifier("corona_statusbar_icon_default", "drawable", package_name);
    			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(icon_id).setContentTitle(notification_title).setContentIntent(contentIntent).setContentText(results[0]).setAutoCancel(true).setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                inboxStyle.setBigContentTitle(notification_title);
                for (String str : results) {
                         inboxStyle.addLine(str);
                }
                mBuilder.setStyle(inboxStyle);
    			final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    			// The fixed id 1001 means each delivered message replaces the one still showing
    			// instead of adding a second notification.
    			mNotificationManager.notify(1001, mBuilder.build());
        
                // Deleting both entries stops a reboot from scheduling this message again. A
                // missing "msg_index" extra makes the keys "msg_null" and "time_null".
                removeFromSharedPreferences(context, "msg_" + msg_index_str);
                removeFromSharedPreferences(context, "time_" + msg_index_str);
        	  }
      } catch(Exception ex) {
		  // Any exception from either branch ends up here. The message prints only in debug mode,
		  // but the stack trace always prints.
		  print_debug(
          "Exception onReceive");
          ex.printStackTrace();
      }
    }
}
