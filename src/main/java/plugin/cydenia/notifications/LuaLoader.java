package plugin.cydenia.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.cydenia.utils.BL_Events;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the Lua interface for a Corona runtime task.
 */
@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    /**
     * -1 means no Lua registry reference is held; onExiting sets it back to this.
     */
    private int fListener = -1;
    
    private static final String PLUGIN_VERSION = "plugin.cydenia.notifications 1.01";
    
    private static final String TAG = "plugin.notifications 1.01";

    /**
     * Shared by all instances. AlarmReceiver reads it only once, when that class loads.
     */
    static boolean debug_mode;

    /**
     * Counter for alarm identities. schedule increments it before use, so the first alarm is 1,
     * and cancel_all resets it to 0. It is only changed inside runnables posted to the UI thread,
     * and kept in "<package>.ALARMS", so that a restarted app goes on from the last identity
     * instead of replacing alarms still pending.
     */
    private int intent_index = 0;

    /**
     * Uses the same "<package>.PREFERENCES" file as AlarmReceiver; clearing it also removes every
     * message that a reboot would schedule again.
     */
    private static void clearSharedPreferences(Context context) {

        if (context != null) {
            try { 
                    // SharedPreferences file name
                    final String PREFERENCES_FILE = context.getPackageName() + ".PREFERENCES";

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

    private static String readStringFromSharedPreferences(Context context, String key) {

        String value = null;

        if (context != null) {
                try {
                        // SharedPreferences file name
                        final String PREFERENCES_FILE = context.getPackageName() + ".PREFERENCES";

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
    
    private static void removeFromSharedPreferences(Context context, String key) {

        if (context != null) {
            try {
                    // SharedPreferences file name
                    final String PREFERENCES_FILE = context.getPackageName() + ".PREFERENCES";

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

    private static void saveStringToSharedPreferences(Context context, String key, String value) {

            if (context != null) {
                    try {
                            // SharedPreferences file name
                            final String PREFERENCES_FILE = context.getPackageName() + ".PREFERENCES";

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

    /**
     * Null status, code name or message are left out of the map, so Lua sees those fields as
     * absent. "action" is always put.
     */
    private static void sendToCorona(String event, String action, String status, String code_name, String mess) {
            Map<String, String> coronaEvent = new HashMap<String, String>();

            coronaEvent.put("action", action);
            if (status != null) {
                    coronaEvent.put("status", status);
            }
            if (code_name != null) {
                    coronaEvent.put("real_name", code_name);
            }
            if (mess != null) {
                    coronaEvent.put("value", mess);
            }
            BL_Events.sendRuntimeEvent(event, coronaEvent);
    }    

    /** Converts a Java Object to a String. */
    private static String valueOf(Object value) { return (value == null) ? "null" : value.toString(); }
    

    
    /**
     * Creates a new Lua interface to this plugin.
     */
    @SuppressWarnings("unused")
    public LuaLoader() {
      // Set up this plugin to listen for Corona runtime events to be received by methods
      // onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
      CoronaEnvironment.addRuntimeListener(this);
    }
    
	@Override
	public int invoke(LuaState L) {
	  NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
	      
	      new schedule(),
	      new cancel_all(),
              new SetDebugMode()
	  };
	 
	  // Argument 1 is the module name passed by require(); the functions are registered under that
	  // name.
	  String libName = L.toString( 1 );
	  L.register( libName, luaFunctions );
          
          // Returning 1 indicates that the Lua require() function will return the above Lua library
	  return 1;
	}
    
@Override
  public void onLoaded(CoronaRuntime runtime)
  {
      print_debug("onLoaded");
            
  }

  @Override
  public void onStarted(CoronaRuntime runtime)
  {
     print_debug("onStarted");
     
  }

  @Override
  public void onSuspended(CoronaRuntime runtime)
  {
     print_debug("onSuspended");
     
  }

  @Override
  public void onResumed(CoronaRuntime runtime)
  {
            print_debug("onResumed");
  }

  @Override
  public void onExiting(CoronaRuntime runtime)
  {
        print_debug("onExiting");
		CoronaLua.deleteRef( runtime.getLuaState(), fListener );
		fListener = -1;
  }

            
    /**
     * Implements the Lua function (namespace.functionName) called from Lua.
     */
    private class schedule implements NamedJavaFunction {
        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "schedule";
        }
        
               
        @Override
        public int invoke(LuaState L) {
            print_debug("schedule");
            
            // Arguments: 1 is the delay in seconds, 2 the text (may contain "###"), 3 the message
            // index, 4 the category. 1 and 3 must be numbers (a fraction is cut to an integer);
            // a missing 2 or 4 becomes "". The index becomes the suffix of the msg_N and time_N
            // keys, and after reboot only 0 through 13 are scheduled again.
            final int delay_seconds = L.checkInteger(1);
            final String text = L.checkString(2, "");
            final String msg_index = Integer.toString(L.checkInteger(3));
            final String category = L.checkString(4, "");
			
            // pointer to current corona activity
            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            
            if (activity == null) {
                
                print_debug("No activity");
                L.pushBoolean(false);
                
            } else {
            
                // The alarm is set later on the UI thread, so the true pushed below only means the
                // work was queued.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // App package name
                    	Context context = CoronaEnvironment.getApplicationContext();
	                    String package_name = context.getPackageName();
	             	    print_debug("package: " + package_name);
	                    String notification_title = "";
	                    // Notification title
	                    int res = context.getResources().getIdentifier("notification_title", "string", package_name);
	                        if (res != 0) {
	                            notification_title = context.getResources().getString(res);
	                    } else {
	                            notification_title = "Hi";
	                    }
				
				        print_debug("title: " + notification_title);

                        //global index for intents
                        SharedPreferences alarm_ids = context.getSharedPreferences(package_name + ".ALARMS", Context.MODE_PRIVATE);
                        intent_index = alarm_ids.getInt("intent_index", 0) + 1;
                        alarm_ids.edit().putInt("intent_index", intent_index).commit();
                        final String intent_index_str = Integer.toString(intent_index);
                        print_debug("intent_index = " + Integer.toString(intent_index)); 
                        
                        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                        Intent alarmIntent = new Intent(CoronaEnvironment.getApplicationContext(), AlarmReceiver.class);
                        alarmIntent.putExtra("text", text);
                        alarmIntent.putExtra("title", notification_title);
                        alarmIntent.putExtra("msg_index", msg_index);
                        alarmIntent.putExtra("category", category);
                        alarmIntent.setData(Uri.parse("custom://" + intent_index_str));
				    	alarmIntent.setAction(intent_index_str);
                        // Request code 0 is shared by all alarms; only the data and action set
                        // above keep them apart.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        Calendar cal = Calendar.getInstance();
                        // The delay is counted from now, so "60" fires one minute after this call.
                        cal.add(Calendar.SECOND, delay_seconds);
                        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                        
                        print_debug("cal.getTimeInMillis() : " + Long.toString(cal.getTimeInMillis())); 
                        
                        // Stored so AlarmReceiver can set the alarm again after reboot, at the same
                        // time in milliseconds, and delete it after delivery. Scheduling the same
                        // message index again overwrites both entries.
                        saveStringToSharedPreferences(activity, "msg_" + msg_index, text);
                        saveStringToSharedPreferences(activity, "time_" + msg_index, Long.toString(cal.getTimeInMillis()));
                        
                    }
                });
                 
                L.pushBoolean(true);
            }
           
            // Return 1 indicate to LuaState that one value has been pushed onto the top of the Lua for this function.
            return 1;
        }
    }

    private class cancel_all implements NamedJavaFunction {
        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         * @return Returns the name of the custom Lua function.
         */
        @SuppressWarnings("unused")
		@Override
        public String getName() {
            return "cancel_all";
        }
        
               
        @SuppressWarnings("unused")
		@Override
        public int invoke(LuaState L) {
            
            print_debug("cancel_all");
            
            final String alarm_count = L.checkString(1, "");
            
            // pointer to current corona activity
            final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            
            if (activity == null) {
                
                print_debug("No activity");
                L.pushBoolean(false);
                
            } else {
            
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        
                        // Without a count, every alarm set since the last cancel_all is cancelled.
                        SharedPreferences alarm_ids = activity.getSharedPreferences(activity.getPackageName() + ".ALARMS", Context.MODE_PRIVATE);
                        int last_intent_index = alarm_count.isEmpty() ? alarm_ids.getInt("intent_index", 0) : Integer.parseInt(alarm_count);

                        // Reset, so the next schedule call starts again at 1.
                        intent_index = 0;
                        alarm_ids.edit().clear().commit();
                        
                        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                        // Removes notifications already shown, and clearing preferences stops a
                        // reboot from scheduling them again. Alarms still pending are cancelled in
                        // the loop.
                        notificationManager.cancelAll();
                        
                        clearSharedPreferences(activity);
                        
                        for (int i=1; i<=last_intent_index; i++) {
	                        print_debug("cancel_all alarms = " + Integer.toString(i)); 

	                        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
	                        Intent alarmIntent = new Intent(CoronaEnvironment.getApplicationContext(), AlarmReceiver.class);
	                        alarmIntent.setData(Uri.parse("custom://" + Integer.toString(i))); 
					    	alarmIntent.setAction(Integer.toString(i));
	                        // am.cancel finds the alarm only if this Intent matches the scheduled
	                        // one in component, data and action; extras play no part.
	                        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	                        am.cancel(pendingIntent);
                        }
                    }
                });
                
                L.pushBoolean(true);
            }
           
            // Return 1 indicate to LuaState that one value has been pushed onto the top of the Lua for this function.
            return 1;
        }
    }

    private class SetDebugMode implements NamedJavaFunction {
        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         * @return Returns the name of the custom Lua function.
         */
	@Override
        public String getName() {
            return "SetDebugMode";
        }
        
               
	@Override
        public int invoke(LuaState L) {
	  
          // A new value reaches AlarmReceiver only if set before that class is first loaded.
          debug_mode = L.checkBoolean(1);

          // Pushes no return value to Lua.
          return 0;
        }
    }

}
